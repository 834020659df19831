/*
 * Holds a vod id and a playback position in milliseconds; the tests expect it from a closing
 * player screen.
 */
package com.brivetor.sybertv.main.event;

public class UpdateTimeLastPlayedEvent {
    public final int id;
    public final long timeLastPlayed;

    public UpdateTimeLastPlayedEvent(int id, long timeLastPlayed) {
        this.id = id;
        this.timeLastPlayed = timeLastPlayed;
    }
}
