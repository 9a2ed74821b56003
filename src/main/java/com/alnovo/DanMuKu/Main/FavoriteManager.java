/*
 * Keeps a set of blocked user ids in SharedPrefs as one comma-separated string, under a key that
 * carries the logged-in account's uin, so each account has its own set. Each call reads the whole
 * set again, and add and remove write all of it back.
 */
package com.alnoVo.DanMuKu.Main;

import com.alnoVo.Utils.AccountStore;
import com.garrofen.utils.prefs.SharedPrefs;

import java.util.HashSet;
import java.util.Set;

/** The users whom the logged-in user has blocked in private chat, kept on the phone. */
public class FavoriteManager {

    private static final FavoriteManager instance = new FavoriteManager();

    public static FavoriteManager getInstance() {
        return instance;
    }

    public synchronized boolean contains(long uin) {
        return read().contains(String.valueOf(uin));
    }

    public synchronized void add(long uin) {
        Set<String> users = read();
        users.add(String.valueOf(uin));
        write(users);
    }

    public synchronized void remove(long uin) {
        Set<String> users = read();
        users.remove(String.valueOf(uin));
        write(users);
    }

    private static String key() {
        return "CHAT_BLOCKED_USERS_" + AccountStore.getUin();
    }

    private static Set<String> read() {
        Set<String> users = new HashSet<String>();
        // A missing or empty entry splits into one empty piece, which the isEmpty check drops, so
        // the set starts empty.
        for (String uin : SharedPrefs.getString(key(), "").split(",")) {
            if (!uin.isEmpty()) {
                users.add(uin);
            }
        }
        return users;
    }

    private static void write(Set<String> users) {
        SharedPrefs.putString(key(), String.join(",", users));
    }
}
