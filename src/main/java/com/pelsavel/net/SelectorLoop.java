package com.pelsavel.net;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * NioReactor on a Selector, looping on its own daemon thread until a CloseTask closes the
 * selector. Each pass runs the scheduled tasks, hands ready keys to their SelectableHandler and
 * ticks every handler's timer.
 */
class SelectorLoop implements NioReactor, Runnable {

    private final Selector selector;
    private final ConcurrentLinkedQueue tasks = new ConcurrentLinkedQueue();
    private final Thread thread;

    SelectorLoop() throws IOException {
        selector = Selector.open();
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }

    static Selector selectorOf(Object[] args) {
        return ((SelectorLoop) args[0]).selector;
    }

    @Override
    public SelectionKey register(Object[] args) throws ClosedChannelException {
        SelectableChannel channel = (SelectableChannel) args[0];
        selector.wakeup();
        return channel.register(selector, (Integer) args[1], args[2]);
    }

    @Override
    public void close(Object[] args) throws ClosedChannelException {
        if (!selector.isOpen()) {
            throw new ClosedChannelException();
        }
        tasks.add(args[0]);
        selector.wakeup();
    }

    @Override
    public SelectionKey lookup(Object[] args) throws ClosedChannelException {
        return ((SelectableChannel) args[0]).keyFor(selector);
    }

    @Override
    public void submit(Object[] args) throws ClosedChannelException {
        if (Thread.currentThread() == thread) {
            ((Runnable) args[0]).run();
        } else {
            close(args);
        }
    }

    @Override
    public void run() {
        try {
            while (selector.isOpen()) {
                selector.select(1000);
                for (Runnable task; (task = (Runnable) tasks.poll()) != null; ) {
                    task.run();
                }
                if (!selector.isOpen()) {
                    return;
                }
                Iterator ready = selector.selectedKeys().iterator();
                while (ready.hasNext()) {
                    SelectionKey key = (SelectionKey) ready.next();
                    ready.remove();
                    ((SelectableHandler) key.attachment()).invoke(new Object[]{key});
                }
                for (Object key : selector.keys().toArray()) {
                    ((SelectableHandler) ((SelectionKey) key).attachment()).onTimer(new Object[0]);
                }
            }
        } catch (IOException | ClosedSelectorException e) {
            // the selector is gone, and so is the loop
        }
    }
}
