package com.alnoVo.Model;

import java.io.Serializable;

/**
 * The signed-in user's profile; stored by AccountStore.
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String email;
    private String username;
    private String nickname;
    private int sex;
    private String bHeadImg;
    private String sHeadImg;

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setsHeadImg(String sHeadImg) {
        this.sHeadImg = sHeadImg;
    }

    /** 1, 2 or 3 as the profile screen shows them; 0 when not set. */
    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setbHeadImg(String bHeadImg) {
        this.bHeadImg = bHeadImg;
    }

    /** The large avatar's URL. */
    public String getbHeadImg() {
        return bHeadImg;
    }

    /** The small avatar's URL. */
    public String getsHeadImg() {
        return sHeadImg;
    }
}
