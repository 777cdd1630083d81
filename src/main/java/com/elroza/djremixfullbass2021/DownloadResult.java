package com.elroza.djremixfullbass2021;

/**
 * What a download fetched: the URL and its bytes.
 */
final class DownloadResult {
    final String url;
    final byte[] data;

    DownloadResult(String url, byte[] data) {
        this.url = url;
        this.data = data;
    }
}
