/*
 * Declares the native conference-room entry points of the SDK library. The Block methods wait for
 * the PBX's answer; a ResultVo carries the code (0 = OK) and the answer text.
 */
package com.jaltalin.linkus.nativecode;

import com.jaltalin.linkus.service.base.vo.ResultVo;

public class YlsConference {

    static {
        System.loadLibrary("iconv");
        System.loadLibrary("xml2");
        System.loadLibrary("webrtc");
        System.loadLibrary("ylsdk");
    }

    /** Members of a room as "number:status:flag" entries joined by "-". */
    public static native ResultVo getConferenceInfoBlock(String conferenceId, String requestFlag);

    /** Ids of the rooms that are running, joined by "-". */
    public static native ResultVo getConferenceStatusBlock();

    /** Starts a room; the answer text is the new room's id. */
    public static native ResultVo startConferenceBlock(String name, String[] members);

    public static native int endConferenceBlock(String conferenceId, String myExtension);

    public static native int inviteConferenceMemberBlock(String conferenceId, String number);

    public static native int kickConferenceMemberBlock(String conferenceId, String number);

    public static native int muteConferenceMemberBlock(String conferenceId, String number, boolean muted);

    public static native int muteAllConferenceMemberBlock(String conferenceId, String number, boolean muted);

    public static native int reinviteConferenceMemberBlock(String conferenceId, String number);

    public static native int returnConferenceBlock(String conferenceId, String myNumber);
}
