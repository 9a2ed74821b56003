// Stand-in backend server: the users' accounts. The seed's users (user.<uin>.name/password) can log
// in; any other name makes a new account on its first login, as the app's own server registers a
// user. A login answers the uin and a new login key, which then stands for the user's session (an
// older key has expired). Request 3001 (AccountProto.LoginRequest) in the envelope; a wrong password
// answers result 1. Requests 3002-3005 (the logged-in user's profile, its update, the password, the
// phone) need that session and answer the result codes below; an avatar is kept as a file the server
// serves under /files/.
package com.xmodlite.server;

import com.google.protobuf.ByteString;
import com.proto.model.AccountProto;
import com.proto.model.ForumProto;
import com.proto.model.RequestProto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class Accounts {

    /** Result codes of requests 3002-3005, as the app's account pages show them. */
    static final int NO_USER = 1001, EXPIRED = 1002, NOT_LOGGED_IN = 1004, NICKNAME_TAKEN = 1005, BAD_VALUE = 1006,
            NICKNAME_NOT_ALLOWED = 1007, WRONG_PASSWORD = 1026, PHONE_TAKEN = 1028, NICKNAME_TOO_LONG = 1029,
            NICKNAME_TOO_SHORT = 1030, AVATAR_TYPE = 1031, AVATAR_TOO_LARGE = 1032, AVATAR_UNREADABLE = 1033;
    static final int AVATAR_MAX_BYTES = 2 << 20;

    static final class User {
        final long uin;
        final String name;
        String password, nickname, headUrl = "", phone = "";
        int sex;

        User(long uin, String name, String password) {
            this.uin = uin;
            this.name = name;
            this.password = password;
            this.nickname = name;
        }
    }

    /** A request refused with its result code. */
    static final class Refused extends Exception {
        final int code;

        Refused(int code) {
            super("result " + code);
            this.code = code;
        }
    }

    private final Catalog c;
    private final Map<String, User> byName = new HashMap<>();
    private final Map<Long, String> keys = new HashMap<>();
    private long lastUin = 30000;
    private int avatars;

    Accounts(Catalog c) {
        this.c = c;
        for (Catalog.Rec r : c.all("user")) byName.put(r.s("name"), new User(r.id, r.s("name"), r.s("password")));
    }

    /** The user's login, or null for a wrong password. */
    synchronized AccountProto.LoginResponse login(AccountProto.LoginRequest q) {
        User user = byName.computeIfAbsent(q.getUserName(), name -> new User(++lastUin, name, q.getPassword()));
        if (!user.password.equals(q.getPassword())) return null;
        String key = UUID.randomUUID().toString();
        keys.put(user.uin, key);
        return AccountProto.LoginResponse.newBuilder().setUin(user.uin).setLoginKey(key).setNickname(user.nickname)
                .setHeadUrl(user.headUrl).setSexValue(user.sex).build();
    }

    /** Requests 3002 profile, 3003 update, 3004 password (no body) and 3005 phone: the reply's body. */
    synchronized ByteString serve(RequestProto.Request req) throws Refused, IOException {
        RequestProto.RequestHeader h = req.getHeader();
        if (h.getUin() == 0 || h.getLoginKey().isEmpty()) throw new Refused(NOT_LOGGED_IN);
        User user = null;
        for (User u : byName.values()) if (u.uin == h.getUin()) user = u;
        if (user == null) throw new Refused(NO_USER);
        if (!h.getLoginKey().equals(keys.get(user.uin))) throw new Refused(EXPIRED);
        switch (h.getRequestId()) {
            case 3003:
                update(user, AccountProto.UpdateUserInfoRequest.parseFrom(req.getData()));
                break;
            case 3004:
                AccountProto.ChangePasswordRequest p = AccountProto.ChangePasswordRequest.parseFrom(req.getData());
                if (!user.password.equals(p.getOldPassword())) throw new Refused(WRONG_PASSWORD);
                if (!p.getNewPassword().matches("\\S{6,16}")) throw new Refused(BAD_VALUE);
                user.password = p.getNewPassword();
                return ByteString.EMPTY;
            case 3005:
                String phone = AccountProto.BindPhoneRequest.parseFrom(req.getData()).getPhone();
                if (!phone.matches("\\+?\\d{7,15}")) throw new Refused(BAD_VALUE);
                for (User u : byName.values()) if (u != user && phone.equals(u.phone)) throw new Refused(PHONE_TAKEN);
                user.phone = phone;
                break;
        }
        return AccountProto.Profile.newBuilder().setUin(user.uin).setUserName(user.name).setNickname(user.nickname)
                .setSexValue(user.sex).setHeadUrl(user.headUrl).setPhone(user.phone).build().toByteString();
    }

    /**
     * A nickname of 2 to 20 letters, digits, '_', '-' or spaces that no other user has; a sex; an
     * avatar, a JPG or PNG of at most 2 MiB. All is checked before any of it is kept.
     */
    private void update(User user, AccountProto.UpdateUserInfoRequest q) throws Refused, IOException {
        String nickname = q.getNickname().trim();
        if (!q.getNickname().isEmpty()) {
            int n = nickname.codePointCount(0, nickname.length());
            if (n > 20) throw new Refused(NICKNAME_TOO_LONG);
            if (n < 2) throw new Refused(NICKNAME_TOO_SHORT);
            if (!nickname.matches("[\\p{L}\\p{N}_ -]+")) throw new Refused(NICKNAME_NOT_ALLOWED);
            for (User u : byName.values()) if (u != user && u.nickname.equalsIgnoreCase(nickname)) throw new Refused(NICKNAME_TAKEN);
        }
        if (q.getSex() == ForumProto.SexType.UNRECOGNIZED) throw new Refused(BAD_VALUE);
        String headUrl = null;
        if (q.hasAvatar()) {
            ForumProto.AvatarPayload a = q.getAvatar();
            byte[] data = a.getContent().toByteArray();
            boolean png = a.getFileType() == ForumProto.FileType.FT_PNG;
            if (!png && a.getFileType() != ForumProto.FileType.FT_JPG) throw new Refused(AVATAR_TYPE);
            if (data.length > AVATAR_MAX_BYTES) throw new Refused(AVATAR_TOO_LARGE);
            boolean readable = png ? data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G'
                    : data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
            if (!readable) throw new Refused(AVATAR_UNREADABLE);
            File f = new File(c.dir, "avatar_" + user.uin + "_" + (++avatars) + (png ? ".png" : ".jpg"));
            Files.write(f.toPath(), data);
            headUrl = c.url(f.getName());
        }
        if (!nickname.isEmpty()) user.nickname = nickname;
        if (q.getSex() != ForumProto.SexType.XXSex_None) user.sex = q.getSexValue();
        if (headUrl != null) user.headUrl = headUrl;
    }

    /** The key of the user's session; null for a user who never logged in here. */
    synchronized String key(long uin) {
        return keys.get(uin);
    }

    /** The user's nickname; "User <uin>" for a user the server does not know. */
    synchronized String nickname(long uin) {
        for (User user : byName.values()) if (user.uin == uin) return user.nickname;
        return "User " + uin;
    }
}
