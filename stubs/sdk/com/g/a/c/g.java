// Stand-in for the cloud storage SDK: the obfuscated UpProgressHandler.
package com.g.a.c;

public interface g {
    /** percent is the fraction of the file sent, 0 to 1. */
    void a(String key, double percent);
}
