/*
 * An immutable result that AudioItemDownloader passes to DownloadListener.onResult.
 */
package com.ixlerel.dev5820.app753271;

/**
 * The local file of a loaded item; null when loading failed.
 */
final class AudioItemResult {
    final String file;

    AudioItemResult(String file) {
        this.file = file;
    }
}
