/* Plain stand-in for the engine's X server lock handle, released by try-with-resources. */
package com.caltania.xserver;

public interface XLock extends AutoCloseable {
    @Override
    void close();
}
