/*
 * Carries the index of the chosen row in TracksAdapter; index 0 is No Subtitle in the tests.
 */
package com.brivetor.sybertv.main.event;

public class SelectTracksEvent {
    public final int position;

    public SelectTracksEvent(int position) {
        this.position = position;
    }
}
