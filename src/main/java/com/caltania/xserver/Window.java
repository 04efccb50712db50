/* Plain stand-in for an X window of the engine's X server: its name, class, size and children. */
package com.caltania.xserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field is fixed except the children list, which getChildren hands out directly, so callers
 * add or remove children in place; nothing here links a child back to its parent.
 */
public class Window {
    private final String name;
    private final String className;
    private final int width;
    private final int height;
    private final List<Window> children = new ArrayList<>();

    public Window(String name, String className, int width, int height) {
        this.name = name;
        this.className = className;
        this.width = width;
        this.height = height;
    }

    public List<Window> getChildren() {
        return children;
    }

    /**
     * Both sides must be positive, so the 0×0 root window that WindowManager creates is never
     * renderable, and neither is a 10×0 window.
     */
    public boolean isRenderable() {
        return width > 0 && height > 0;
    }

    public boolean isDesktopWindow() {
        return false;
    }

    public boolean isConsoleWindow() {
        return false;
    }

    public boolean isSurface() {
        return false;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }
}
