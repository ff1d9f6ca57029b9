package com.pelsavel.net;

/**
 * Resolves a string value from passed arguments.
 */
public interface ValueResolver
{
    /**
     * Returns resolved value.
     *
     * @param args Resolver arguments
     * @return Resolved value
     */
    String resolve(Object[] args);
}
