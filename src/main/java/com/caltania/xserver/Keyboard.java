/*
 * Plain stand-in for the engine's X keyboard, which injects keys into the Wine session. With no
 * session in this build, sent keys and text go nowhere.
 */
package com.caltania.xserver;

public class Keyboard {
    public void sendKey(XKeycode keycode) {}

    public void sendText(String text) {}
}
