/*
 * Builds a table that maps each ArgsType constant's ordinal to a case number from 1 to 4. Ordinals
 * that are never assigned stay 0, and a constant that is missing at run time is skipped because
 * its NoSuchFieldError is caught and ignored.
 */
package com.pelsavel.net;

class ArgTypeOrdinals {

    static final int[] ordinals = new int[ArgsType.values().length];

    static {
        try {
            ordinals[ArgsType.ARGS_LONG_INT_REF.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            ordinals[ArgsType.ARGS_LONG_INT.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            ordinals[ArgsType.ARGS_INT_INT.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            ordinals[ArgsType.ARGS_MB_INT_INT.ordinal()] = 4;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
    }
}
