/* Plain stand-in for the engine's X11 protocol request handler. */
package com.caltania.xserver;

public class XClientRequestHandler {}
