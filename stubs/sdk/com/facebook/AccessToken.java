// Stand-in for the Facebook SDK: the signed-in user's token; the callers never log in, so there is none.
package com.facebook;

import java.util.Set;

public class AccessToken {
    private static AccessToken current;
    private final Set<String> permissions;

    AccessToken(Set<String> permissions) {
        this.permissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
