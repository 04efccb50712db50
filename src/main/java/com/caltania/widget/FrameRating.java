package com.caltania.widget;

/** The runtime's performance HUD; containers store the chosen mode by its ordinal (hudMode). */
public abstract class FrameRating {
    public enum Mode { DISABLED, SIMPLE, FULL }
}
