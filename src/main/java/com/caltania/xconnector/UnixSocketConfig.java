/* Plain stand-in for the engine's unix socket address of the X server. */
package com.caltania.xconnector;

public class UnixSocketConfig {
    public final String path;

    public UnixSocketConfig(String path) {
        this.path = path;
    }
}
