/*
 * Plain stand-in for the engine's process table of Wine/Box64 guest processes: no guest runs in
 * this build, so there are no child processes to list.
 */
package com.caltania.core;

import java.util.ArrayList;

public abstract class ProcessHelper {
    public enum PState { RUNNING, SLEEPING, STOPPED, ZOMBIE, DEAD }

    public static class PStat {
        public final String name;
        public final String cmdline;
        public final PState state;
        public final boolean guestProcess;

        public PStat(String name, String cmdline, PState state, boolean guestProcess) {
            this.name = name;
            this.cmdline = cmdline;
            this.state = state;
            this.guestProcess = guestProcess;
        }
    }

    public static ArrayList<PStat> getChildProcesses() {
        return new ArrayList<>();
    }
}
