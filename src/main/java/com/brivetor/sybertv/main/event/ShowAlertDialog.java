/*
 * Text for the front screen's dialog; the tests expect HTML markup to be rendered, not shown.
 */
package com.brivetor.sybertv.main.event;

public class ShowAlertDialog {
    public final String text;

    public ShowAlertDialog(String text) {
        this.text = text;
    }
}
