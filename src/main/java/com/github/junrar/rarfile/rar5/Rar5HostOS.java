/*
 * Maps RAR5 host OS codes to WINDOWS for 0 and UNIX for 1.
 */
package com.github.junrar.rarfile.rar5;

public enum Rar5HostOS {
    WINDOWS(0L),
    UNIX(1L);

    private final long value;

    Rar5HostOS(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    /**
     * Any other code returns null rather than throwing.
     */
    public static Rar5HostOS findHostOS(long value) {
        for (Rar5HostOS hostOS : Rar5HostOS.values()) {
            if (hostOS.value == value) {
                return hostOS;
            }
        }
        return null;
    }
}
