package com.pelsavel.net;

class RuntimeFlags {
    static boolean debug;
}
