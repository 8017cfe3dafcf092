/*
 * Access to the conference table, implemented by ConferenceDaoImpl: insert or replace a room (its
 * row id comes back), delete by room id or all, read one room by its id or all rooms.
 */
package com.jaltalin.linkus.service.wcdb;

import com.jaltalin.linkus.service.conference.vo.ConferenceVo;

import java.util.List;

public interface ConferenceDao {
    Long insertConference(ConferenceVo conference);

    void deleteByConferenceId(String conferenceId);

    void deleteAllConferences();

    ConferenceVo getByConferenceId(String conferenceId);

    List<ConferenceVo> getAllConferences();
}
