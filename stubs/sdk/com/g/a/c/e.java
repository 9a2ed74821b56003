// Stand-in for the cloud storage SDK: the obfuscated UpCancellationSignal, asked between the chunks of an upload.
package com.g.a.c;

public interface e {
    /** True stops the upload; it then ends with "cancelled by user". */
    boolean a();
}
