/*
 * One conference room as kept in the conference table: row id, room id, name, host, last update
 * time, whether this user is in the meeting, and the members. The members are stored as JSON text
 * in the member column; members2JsonStr writes that text from the member list and string2List reads
 * it back. Serializable for CommonUtil.deepClone; the natural order puts the most recently updated
 * room first.
 */
package com.jaltalin.linkus.service.conference.vo;

import android.text.TextUtils;

import com.jaltalin.linkus.service.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one conference room with its members kept twice, as memberList and as the JSON text in
 * member, and the two are not linked: members2JsonStr rebuilds member from memberList and
 * string2List rebuilds memberList from member. After changing one side, call the matching method
 * before the other side is read or stored. Sorting a list of rooms puts the one with the largest
 * numeric updateTime first.
 */
public class ConferenceVo implements Serializable, Comparable<ConferenceVo> {

    private Long id;
    private String conferenceId;
    private String name;
    private String admin;
    private String updateTime;
    private int inMeeting;
    private String member;
    /**
     * Neither conversion method reads or writes this field; only its getter and setter touch it.
     */
    private String originalMember;
    /**
     * Starts as an empty list, so members2JsonStr on a new object writes "[]" rather than failing.
     */
    private List<ConferenceMemberVo> memberList = new ArrayList<>();

    /**
     * 成员列表转为 member 文本
     */
    public void members2JsonStr() {
        // The array is created outside the try, so if a put fails, member still gets the entries
        // added before the failure.
        JSONArray array = new JSONArray();
        try {
            for (ConferenceMemberVo vo : memberList) {
                JSONObject object = new JSONObject();
                object.put("number", vo.getNumber());
                object.put("originalNumber", vo.getOriginalNumber());
                object.put("name", vo.getName());
                object.put("status", vo.getStatus());
                object.put("mute", vo.isMute());
                // The tag is stored as its enum constant name, the form that string2List turns
                // back into a MemberTag with valueOf.
                object.put("tag", vo.getTag().name());
                array.put(object);
            }
        } catch (JSONException e) {
            LogUtil.e(e, "members2JsonStr");
        }
        member = array.toString();
    }

    /**
     * member 文本转为成员列表
     */
    public void string2List() {
        List<ConferenceMemberVo> list = new ArrayList<>();
        // A null or empty member gives an empty list, which replaces whatever memberList held.
        if (!TextUtils.isEmpty(member)) {
            try {
                JSONArray array = new JSONArray(member);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Missing keys fall back to "" for the numbers, 0 for status and false for
                    // mute.
                    ConferenceMemberVo vo = new ConferenceMemberVo(object.optString("number"), object.optString("originalNumber"),
                            object.optInt("status"), object.optBoolean("mute"));
                    vo.setName(object.optString("name"));
                    // A record with no tag key becomes NORMAL.
                    vo.setTag(ConferenceMemberVo.MemberTag.valueOf(object.optString("tag", ConferenceMemberVo.MemberTag.NORMAL.name())));
                    list.add(vo);
                }
            } catch (JSONException e) {
                // On malformed text, the members parsed before the error are kept in the new list.
                LogUtil.e(e, "string2List");
            }
        }
        // The list is replaced as a whole, never merged with the old one.
        memberList = list;
    }

    @Override
    public int compareTo(ConferenceVo other) {
        // The arguments are swapped to get descending order: with updateTime "200" and "100", the
        // "200" room comes first.
        return Long.compare(other.updateTimeMillis(), updateTimeMillis());
    }

    private long updateTimeMillis() {
        // A null or empty updateTime counts as 0, so such rooms sort last; any other value must be
        // a decimal long.
        return TextUtils.isEmpty(updateTime) ? 0 : Long.parseLong(updateTime);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAdmin() {
        return admin;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getInMeeting() {
        return inMeeting;
    }

    public void setInMeeting(int inMeeting) {
        this.inMeeting = inMeeting;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public String getOriginalMember() {
        return originalMember;
    }

    public void setOriginalMember(String originalMember) {
        this.originalMember = originalMember;
    }

    public List<ConferenceMemberVo> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<ConferenceMemberVo> memberList) {
        this.memberList = memberList;
    }

    @Override
    public String toString() {
        return "ConferenceVo{" +
                "id=" + id +
                ", conferenceId='" + conferenceId + '\'' +
                ", name='" + name + '\'' +
                ", admin='" + admin + '\'' +
                ", updateTime='" + updateTime + '\'' +
                ", inMeeting=" + inMeeting +
                ", memberList=" + memberList +
                '}';
    }
}
