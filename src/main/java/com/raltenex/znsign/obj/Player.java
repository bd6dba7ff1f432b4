/*
 * Mutable holder for one user's profile. Strings default to empty, the id to zero and the notice
 * flag to false, while the avatar bitmap and the userinfo reference start null. Each getter
 * returns the stored field directly, and each setter replaces it with no checks, so a null passed
 * in is kept.
 */
package com.raltenex.znsign.obj;

import android.graphics.Bitmap;

public class Player {
    private String emailphone = "";
    private String nickname = "";
    /**
     * Zero until setUserid is called, so zero means no id has been assigned yet.
     */
    private int userid = 0;
    private boolean isautonotice = false;
    private String avatar = "";
    /**
     * Set separately from the avatar string, so the bitmap and the string can fall out of step.
     */
    private Bitmap avatarbit;
    /**
     * Null until setUserinfo is called.
     */
    private ObjUserinfo userinfo;


    public ObjUserinfo getUserinfo() {
        return userinfo;
    }

    public void setUserinfo(ObjUserinfo userinfo) {
        this.userinfo = userinfo;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isIsautonotice() {
        return isautonotice;
    }

    public void setIsautonotice(boolean isautonotice) {
        this.isautonotice = isautonotice;
    }

    public String getEmailphone() {
        return emailphone;
    }

    public void setEmailphone(String emailphone) {
        this.emailphone = emailphone;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Bitmap getAvatarbit() {
        return avatarbit;
    }

    public void setAvatarbit(Bitmap avatarbit) {
        this.avatarbit = avatarbit;
    }
}
