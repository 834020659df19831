/*
 * An EventBus message that closes the front player screen; the tests post "-" and expect no toast.
 */
package com.brivetor.sybertv.main.event;

public class KillPlayer {
    public final String text;

    public KillPlayer(String text) {
        this.text = text;
    }
}
