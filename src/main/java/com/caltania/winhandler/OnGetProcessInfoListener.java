/* Plain stand-in for the engine's winhandler callback: one call per listed Windows process. */
package com.caltania.winhandler;

public interface OnGetProcessInfoListener {
    void onGetProcessInfo(int index, int count, ProcessInfo processInfo);
}
