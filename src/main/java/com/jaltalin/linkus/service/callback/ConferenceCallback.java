/*
 * Conference-room events: a member's status changed (0 ringing, 1 joined, 2 left, 3 muted,
 * 4 unmuted, 5 missed call, 6 dropped), or the current room is no longer in a consistent state.
 */
package com.jaltalin.linkus.service.callback;

import com.jaltalin.linkus.service.conference.vo.ConferenceVo;

public interface ConferenceCallback {
    void onConferenceStatusChange(String conferenceId, String number, int status);

    void onConferenceException(ConferenceVo conferenceVo);
}
