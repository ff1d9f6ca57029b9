/*
 * An IOException subtype with only the implicit no-argument constructor and no message.
 */
package com.pelsavel.net;

import java.io.IOException;

public class DownloadException extends IOException {
}
