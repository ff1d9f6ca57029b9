/*
 * A subtype of DownloadException with no members of its own, so callers can catch proxy failures
 * apart from other download failures.
 */
package com.pelsavel.net;

public class ProxyException extends DownloadException {

}
