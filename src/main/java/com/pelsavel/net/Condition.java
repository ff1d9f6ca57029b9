package com.pelsavel.net;

/** Link long-click listener: isMet({TextView, String url}) returns true when it took the click. */
public interface Condition {
    boolean isMet(Object[] args);
}
