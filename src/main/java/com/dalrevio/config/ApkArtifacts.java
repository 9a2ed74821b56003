package com.dalrevio.config;

/**
 * The files of one clone: the installed apk it starts from, the apk apktool rebuilt, and the
 * signed copy that gets installed.
 */
public class ApkArtifacts {
    public String sourcePath;
    public String repackedPath;
    public String signedPath;
}
