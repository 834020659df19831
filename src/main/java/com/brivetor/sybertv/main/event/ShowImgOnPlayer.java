/*
 * An image URL to show on the player, the name of its slot, and the time in milliseconds as a
 * string; the tests expect "bottom-left" with "5000" to hide the image after 5 s.
 */
package com.brivetor.sybertv.main.event;

public class ShowImgOnPlayer {
    public final String image;
    public final String position;
    public final String duration;

    public ShowImgOnPlayer(String image, String position, String duration) {
        this.image = image;
        this.position = position;
        this.duration = duration;
    }
}
