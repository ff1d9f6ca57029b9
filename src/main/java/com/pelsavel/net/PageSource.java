package com.pelsavel.net;

/** Gives the host to use next. */
public interface PageSource {
    PageEntry fetchPage(Object[] args);
}
