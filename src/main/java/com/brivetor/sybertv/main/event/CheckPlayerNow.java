package com.brivetor.sybertv.main.event;

/** Asks the player in front to answer with a NowPlayer event. */
public class CheckPlayerNow {
}
