package com.pelsavel.net;

class RuntimeState {
    static boolean flag;
}
