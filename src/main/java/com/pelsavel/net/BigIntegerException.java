/*
 * An exception whose message is the decimal text of a held BigInteger, built on each getMessage
 * call, so a null value makes getMessage throw NullPointerException.
 */
package com.pelsavel.net;

import java.math.BigInteger;

public class BigIntegerException extends TextException {
    private final BigInteger value;

    public BigIntegerException(BigInteger value) {
        this.value = value;
    }

    @Override
    public String getMessage() {
        return value.toString();
    }
}
