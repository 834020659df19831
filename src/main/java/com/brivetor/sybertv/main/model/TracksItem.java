package com.brivetor.sybertv.main.model;

/**
 * One entry of the subtitle track list: subName is the language code ("-" for No Subtitle) and
 * subNameFull the name shown.
 */
public class TracksItem {

    private String subName;
    private String subNameFull;

    public TracksItem(String subName, String subNameFull) {
        this.subName = subName;
        this.subNameFull = subNameFull;
    }

    public String getSubNameFull() {
        return subNameFull;
    }
}
