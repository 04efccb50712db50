/*
 * Plain stand-in for the engine's X11 server, which serves the Wine session's windows. Nothing
 * connects in this build: the window tree holds only the empty root window.
 */
package com.caltania.xserver;

import java.util.concurrent.locks.ReentrantLock;

public class XServer {
    public enum Lockable { WINDOW_MANAGER }

    public final Keyboard keyboard = new Keyboard();
    public final WindowManager windowManager = new WindowManager();
    private final ReentrantLock windowManagerLock = new ReentrantLock();

    public XLock lock(Lockable lockable) {
        windowManagerLock.lock();
        return windowManagerLock::unlock;
    }
}
