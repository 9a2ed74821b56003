// Stand-in for the cloud storage SDK: the obfuscated UpCompletionHandler, told once when an upload ends.
package com.g.a.c;

import com.g.a.b.k;

import org.json.JSONObject;

public interface f {
    /** response is the server's JSON reply on success, null otherwise. */
    void a(String key, k info, JSONObject response);
}
