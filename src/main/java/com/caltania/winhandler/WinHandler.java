/*
 * Plain stand-in for the engine's winhandler connection into the running Wine session. No Wine
 * session runs in this build, so it never becomes initialized and lists no processes.
 */
package com.caltania.winhandler;

import java.util.concurrent.CopyOnWriteArrayList;

public class WinHandler {
    private final CopyOnWriteArrayList<OnGetProcessInfoListener> processInfoObservers = new CopyOnWriteArrayList<>();

    public void addProcessInfoObserver(OnGetProcessInfoListener listener) {
        processInfoObservers.add(listener);
    }

    public void removeProcessInfoObserver(OnGetProcessInfoListener listener) {
        processInfoObservers.remove(listener);
    }

    public boolean isInitialized() {
        return false;
    }

    public void listProcesses() {}
}
