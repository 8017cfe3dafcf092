/*
 * Packs a conference ID and a member number with an operation code. A YlsConferenceManager
 * background kick, invite or reinvite can then run wherever a Callable is accepted, and that
 * method's result is returned untouched.
 */
package com.jaltalin.linkus.service.conference;

import java.util.concurrent.Callable;

// Runs one of three two-string conference operations, chosen by kind.
public final class ConferenceDispatchCallable implements Callable {

    public final int kind;

    public final String conferenceId;

    public final String number;

    public ConferenceDispatchCallable(final int kind, final String conferenceId, final String number) {
        this.kind = kind;
        this.conferenceId = conferenceId;
        this.number = number;
    }

    @Override
    public final Object call() {
        // Any kind other than 0 or 1 reinvites, so kind 2 and kind 7 both call
        // doReInviteConferenceMember.
        switch (this.kind) {
            case 0:
                return YlsConferenceManager.doKickConferenceMember(this.conferenceId, this.number);
            case 1:

                return YlsConferenceManager.doInviteConferenceMember(this.conferenceId, this.number);
            default:

                return YlsConferenceManager.doReInviteConferenceMember(this.conferenceId, this.number);
        }
    }
}
