package com.pelsavel.net;

/** The Runnable posted for a long press; runs the task set last. */
class DeferredRunnable implements Runnable {
    private LongPressTask task;

    void setTask(Object[] args) {
        task = (LongPressTask) args[0];
    }

    @Override
    public void run() {
        if (task != null) {
            task.run();
        }
    }
}
