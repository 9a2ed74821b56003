// Stand-in backend server: the users' accounts. The seed's users (user.<uin>.name/password) can log
// in; any other name makes a new account on its first login, as the app's own server registers a
// user. A login answers the uin and a new login key, which then stands for the user's session (an
// older key has expired). Request 3001 (AccountProto.LoginRequest) in the envelope; a wrong password
// answers result 1.
package com.xmodlite.server;

import com.proto.model.AccountProto;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class Accounts {

    static final class User {
        final long uin;
        final String name, password;

        User(long uin, String name, String password) {
            this.uin = uin;
            this.name = name;
            this.password = password;
        }
    }

    private final Map<String, User> byName = new HashMap<>();
    private final Map<Long, String> keys = new HashMap<>();
    private long lastUin = 30000;

    Accounts(Catalog c) {
        for (Catalog.Rec r : c.all("user")) byName.put(r.s("name"), new User(r.id, r.s("name"), r.s("password")));
    }

    /** The user's login, or null for a wrong password. */
    synchronized AccountProto.LoginResponse login(AccountProto.LoginRequest q) {
        User user = byName.computeIfAbsent(q.getUserName(), name -> new User(++lastUin, name, q.getPassword()));
        if (!user.password.equals(q.getPassword())) return null;
        String key = UUID.randomUUID().toString();
        keys.put(user.uin, key);
        return AccountProto.LoginResponse.newBuilder().setUin(user.uin).setLoginKey(key).setNickname(user.name).build();
    }

    /** The key of the user's session; null for a user who never logged in here. */
    synchronized String key(long uin) {
        return keys.get(uin);
    }
}
