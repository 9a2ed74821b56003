// Stand-in for the cloud storage SDK: the obfuscated UploadOptions. The stand-in uses the progress
// handler and the cancellation signal; extra parameters, MIME type and CRC check do not apply to it.
package com.g.a.c;

import java.util.Map;

public final class i {
    final g progressHandler;
    final e cancellationSignal;

    public i(Map<String, String> params, String mimeType, boolean checkCrc, g progressHandler, e cancellationSignal) {
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
