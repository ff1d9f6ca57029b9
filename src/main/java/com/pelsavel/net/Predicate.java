package com.pelsavel.net;

/** Link click listener: handle({TextView, String url}) returns true when it took the click. */
public interface Predicate {
    boolean handle(Object[] args);
}
