package com.pelsavel.net;

import java.io.IOException;

class CloseTask implements Runnable {

    final SelectorLoop owner;

    CloseTask(SelectorLoop loop) {
        this.owner = loop;
    }

    @Override
    public void run() {
        try {
            SelectorLoop.selectorOf(new Object[]{owner}).close();
        } catch (IOException ignored) {
        }
    }
}
