/*
 * Packs a conference ID, a member number, a flag and an operation code. A YlsConferenceManager
 * background mute call can then run as a Callable, and its result is returned unchanged.
 */
package com.jaltalin.linkus.service.conference;

import java.util.concurrent.Callable;

// Runs one of two conference operations taking a boolean flag, chosen by kind.
public final class ConferenceFlagCallable implements Callable {

    public final String conferenceId;

    public final String number;

    public final int kind;

    public final boolean enabled;

    public ConferenceFlagCallable(final String conferenceId, final String number, final int kind, final boolean enabled) {
        this.kind = kind;
        this.conferenceId = conferenceId;
        this.number = number;
        this.enabled = enabled;
    }

    @Override
    public final Object call() {
        // Kind 0 applies the flag to all members, and every other kind applies it to the one
        // member; enabled is passed straight through.
        switch (this.kind) {
            case 0:
                return YlsConferenceManager.doMuteAllConferenceMember(this.conferenceId, this.number, this.enabled);
            default:
                return YlsConferenceManager.doMuteConferenceMember(this.conferenceId, this.number, this.enabled);
        }
    }
}
