/* Plain stand-in for the engine's X keycodes: the keys the virtual keyboard sends. */
package com.caltania.xserver;

public enum XKeycode {
    KEY_ESC, KEY_TAB, KEY_GRAVE, KEY_SPACE, KEY_BKSP, KEY_ENTER, KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT
}
