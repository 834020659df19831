/*
 * Posted on the main thread by TVCarService.onStatus for each status report from the TVCar
 * library. The status is always "yes" there, the flag comes from the library's show value, and the
 * text is what the library reports.
 */
package com.brivetor.sybertv.main.event;

public class TvcarShowProcessBar {
    public final String status_TvcarShowProcessBar;
    public final boolean show_TvcarShowProcessBar;
    public final String text_TvcarShowProcessBar;

    public TvcarShowProcessBar(String status_TvcarShowProcessBar, boolean show_TvcarShowProcessBar, String text_TvcarShowProcessBar) {
        this.status_TvcarShowProcessBar = status_TvcarShowProcessBar;
        this.show_TvcarShowProcessBar = show_TvcarShowProcessBar;
        this.text_TvcarShowProcessBar = text_TvcarShowProcessBar;
    }
}
