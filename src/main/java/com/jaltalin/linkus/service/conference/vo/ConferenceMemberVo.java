/*
 * Describes one entry of a conference member list: number, original number, display name, photo,
 * status and mute state. It also has a tag that separates NORMAL members from DELETE and ADD
 * entries, and a deletable flag. Fields start as empty strings, 0, false or NORMAL, so the shorter
 * constructors leave them at those defaults.
 */
package com.jaltalin.linkus.service.conference.vo;

import android.text.TextUtils;

import com.jaltalin.linkus.service.login.YlsLoginManager;

import java.io.Serializable;
import java.util.Objects;

public class ConferenceMemberVo implements Serializable{

    private String name = "";
    private String number = "";
    private String originalNumber = "";
    private String photoUri = "";
    private int status = 0;
    private boolean mute = false;
    private MemberTag tag = MemberTag.NORMAL;
    private boolean deleteAble = false;

    public ConferenceMemberVo(String number, String originalNumber, int status, boolean mute) {
        this.number = number;
        this.originalNumber = originalNumber;
        this.status = status;
        this.mute = mute;

        // displayName is always empty at this point, so name takes originalNumber, and a null
        // originalNumber makes name null.
        String displayName = "";
        this.name = TextUtils.isEmpty(displayName) ? originalNumber : displayName;
    }

    /**
     * Leaves name empty, status 0, mute false and the tag NORMAL.
     */
    public ConferenceMemberVo(String number, String originalNumber) {
        this.number = number;
        this.originalNumber = originalNumber;
    }

    /**
     * Builds an entry that carries only a tag, so its name and numbers stay empty strings.
     */
    public ConferenceMemberVo(MemberTag tag) {
        this.tag = tag;
    }

    /**
     * Compares the number with the logged-in extension from YlsLoginManager through
     * Objects.equals. A null on one side gives false instead of throwing.
     */
    public boolean isSelf() {
        return Objects.equals(number, YlsLoginManager.getInstance().getMyExtension());
    }

    public enum MemberTag {
        NORMAL,
        DELETE,
        ADD
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getOriginalNumber() {
        return originalNumber;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public int getStatus() {
        return status;
    }

    public boolean isMute() {
        return mute;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOriginalNumber(String originalNumber) {
        this.originalNumber = originalNumber;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public MemberTag getTag() {
        return tag;
    }

    public void setTag(MemberTag tag) {
        this.tag = tag;
    }

    public boolean isDeleteAble() {
        return deleteAble;
    }

    public void setDeleteAble(boolean deleteAble) {
        this.deleteAble = deleteAble;
    }

    /**
     * The label reads ConferenceMemberModel, and tag and deleteAble are left out.
     */
    @Override
    public String toString() {
        return "ConferenceMemberModel{" +
                "name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", originalNumber='" + originalNumber + '\'' +
                ", photoUri='" + photoUri + '\'' +
                ", status=" + status +
                ", mute=" + mute +
                '}';
    }
}
