/*
 * Declares a FileProvider subclass that adds nothing to the library's behaviour.
 */
package com.renmetix.wapdam.mp3.tubidy.songily.music.aresmp3.waptrick.sonic;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
