/*
 * Plain stand-in for the engine's environment component base (X server, audio, guest program
 * launcher), which the X environment starts and stops in order.
 */
package com.caltania.xenvironment;

public abstract class EnvironmentComponent {
    public abstract void start();

    public abstract void stop();
}
