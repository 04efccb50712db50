/* Plain stand-in for the engine's Windows process record, as its winhandler reports it. */
package com.caltania.winhandler;

public class ProcessInfo {
    public final String name;

    public ProcessInfo(String name) {
        this.name = name;
    }
}
