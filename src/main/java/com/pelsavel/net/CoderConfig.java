package com.pelsavel.net;

/** Makes encoders: createencoder({byte[] key}). */
class CoderConfig {
    BaseConnection createencoder(Object[] args) {
        return new BaseConnection((byte[]) args[0]);
    }
}
