/*
 * The answer to CheckPlayerNow; CheckOnline sends its id, time and type to the backend.
 */
package com.brivetor.sybertv.main.event;

public class NowPlayer {
    public final String id;
    public final long time;
    public final String type;

    public NowPlayer(String id, long time, String type) {
        this.id = id;
        this.time = time;
        this.type = type;
    }
}
