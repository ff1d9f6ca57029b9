package com.pelsavel.net;

import javax.net.ssl.SSLEngineResult;

class StatusOrdinalMap {

    static final int[] $SwitchMap$javax$net$ssl$SSLEngineResult$HandshakeStatus;

    static final int[] $SwitchMap$javax$net$ssl$SSLEngineResult$Status;

    static {
        $SwitchMap$javax$net$ssl$SSLEngineResult$HandshakeStatus = new int[SSLEngineResult.HandshakeStatus.values().length];
        try {
            $SwitchMap$javax$net$ssl$SSLEngineResult$HandshakeStatus[SSLEngineResult.HandshakeStatus.NEED_UNWRAP.ordinal()] = 1;

        } catch (NoSuchFieldError localNoSuchFieldError1) {
        }
        try {
            $SwitchMap$javax$net$ssl$SSLEngineResult$HandshakeStatus[SSLEngineResult.HandshakeStatus.NEED_WRAP.ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError2) {
        }
        try {
            $SwitchMap$javax$net$ssl$SSLEngineResult$HandshakeStatus[SSLEngineResult.HandshakeStatus.NEED_TASK.ordinal()] = 3;
        } catch (NoSuchFieldError localNoSuchFieldError3) {
        }
        $SwitchMap$javax$net$ssl$SSLEngineResult$Status = new int[SSLEngineResult.Status.values().length];
        try {
            $SwitchMap$javax$net$ssl$SSLEngineResult$Status[SSLEngineResult.Status.OK.ordinal()] = 1;

        } catch (NoSuchFieldError localNoSuchFieldError4) {
        }
        try {
            $SwitchMap$javax$net$ssl$SSLEngineResult$Status[SSLEngineResult.Status.BUFFER_OVERFLOW.ordinal()] = 2;

        } catch (NoSuchFieldError localNoSuchFieldError5) {
        }
        try {
            $SwitchMap$javax$net$ssl$SSLEngineResult$Status[SSLEngineResult.Status.BUFFER_UNDERFLOW.ordinal()] = 3;

        } catch (NoSuchFieldError localNoSuchFieldError6) {
        }
        try {
            $SwitchMap$javax$net$ssl$SSLEngineResult$Status[SSLEngineResult.Status.CLOSED.ordinal()] = 4;
        } catch (NoSuchFieldError localNoSuchFieldError7) {
        }
    }

}
