// Stand-in for the cloud storage SDK: the obfuscated FileRecorder, where resumable uploads keep their
// state. The stand-in sends each file in one request, so it only makes the folder.
package com.g.a.c.a;

import java.io.File;
import java.io.IOException;

public final class a_2 {

    public a_2(String directory) throws IOException {
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + directory);
        }
    }
}
