/*
 * An EventBus message whose text the player tests expect the front screen to toast before it
 * finishes.
 */
package com.brivetor.sybertv.main.event;

public class KillApp {
    public final String text;

    public KillApp(String text) {
        this.text = text;
    }
}
