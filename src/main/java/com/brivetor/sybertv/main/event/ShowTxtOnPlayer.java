/*
 * Text to show on the player, the name of its slot, and the time in milliseconds as a string; the
 * tests expect an unknown slot name to still show the text.
 */
package com.brivetor.sybertv.main.event;

public class ShowTxtOnPlayer {
    public final String text;
    public final String position;
    public final String duration;

    public ShowTxtOnPlayer(String text, String position, String duration) {
        this.text = text;
        this.position = position;
        this.duration = duration;
    }
}
