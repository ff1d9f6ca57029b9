/*
 * An unchecked IllegalStateException subtype declaring no members of its own.
 */
package com.pelsavel.net;

public class SslStateException extends IllegalStateException {
}
