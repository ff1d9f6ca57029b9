package com.pelsavel.net;

enum ArgsType {
    ARGS_LONG_INT_REF,
    ARGS_LONG_INT,
    ARGS_INT_INT,
    ARGS_MB_INT_INT
}
