package com.parse;

/** Lets each test's new Application initialise Parse again in Robolectric's reused sandbox. */
public class ParseReset {
    public static void reset() {
        if (Parse.isInitialized()) {
            Parse.eventuallyQueue = null;
            Parse.destroy();
        }
    }
}
