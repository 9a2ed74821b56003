// Stand-in for LoopMe: why an ad could not load (the SDK's obfuscated LoopMeError).
package com.loopme;

public class x {
    private final String message;

    public x(String message) {
        this.message = message;
    }

    /** The error message. */
    public String a() {
        return message;
    }
}
