// Stand-in for the cloud storage SDK: the obfuscated ResponseInfo, how an upload ended.
package com.g.a.b;

public final class k {
    /** The HTTP status; -1 when the server could not be reached, -2 when the upload was cancelled. */
    public final int a;
    /** Why the upload failed ("cancelled by user" when cancelled); null on success. */
    public final String e;

    public k(int statusCode, String error) {
        this.a = statusCode;
        this.e = error;
    }

    @Override
    public String toString() {
        return "{status:" + a + ", error:" + e + "}";
    }
}
