/* Plain stand-in for the engine's X window manager: just the root of the window tree. */
package com.caltania.xserver;

public class WindowManager {
    public final Window rootWindow = new Window("", "", 0, 0);
}
