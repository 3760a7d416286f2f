package com.quatatec.remotepollclient.mac;

/**
 * Keeps macOS App Nap from slowing the process down while it polls.
 */
public class MacProcessInfoUtils {

    /**
     * NSActivityUserInitiatedAllowingIdleSystemSleep: user-initiated work, while the system may
     * still sleep when idle.
     */
    private static final long ACTIVITY_OPTIONS = 0x00FFFFFFL & ~(1L << 20);

    /**
     * The activity token; the activity lasts as long as it is held.
     */
    private static MacProxy activity;

    /**
     * Begins an activity of NSProcessInfo's processInfo with the given reason and keeps it.
     *
     * @param reason The reason given for the activity
     */
    public static void beginActivityWithOptions (String reason) {
        MacClient client = MacClient.getInstance();
        MacProxy processInfo = client.sendProxy("NSProcessInfo", "processInfo");
        MacProxy reasonString = client.sendProxy("NSString", "stringWithUTF8String:", reason);

        activity = processInfo.sendProxy("beginActivityWithOptions:reason:", ACTIVITY_OPTIONS, reasonString);
        // The token is autoreleased, so it is retained to keep the activity going.
        activity.send("retain");
    }
}
