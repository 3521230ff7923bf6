/*
 * Exposes native operations as static methods on a class that cannot be instantiated, and loading
 * the class runs the static block, so Seq.touch() and _init() complete before any native method
 * runs.
 */
package com.talnorix.tailnet;

import go.Seq;

public abstract class Tailnet {

    private Tailnet() {}

    /**
     * The body is empty, so a call only forces class loading, which runs the static initializer
     * below.
     */
    public static void touch() {}
    private native static void _init();

    // Loads the Go runtime and registers the native bindings.
    static {
        Seq.touch();
        _init();
    }

    public native static void start(
        String stateDir,
        String hostname,
        String authKey
    ) throws java.lang.Exception;

    public native static void stop();

    public native static String status();

    public native static String peers();

    public native static long forward(String address) throws java.lang.Exception;

    public native static void expose(long localPort, long publicPort) throws java.lang.Exception;

    public native static void setCrashFile(String path) throws java.lang.Exception;

    public native static void setInterfaces(String list);
}
