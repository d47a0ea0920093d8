// Stand-in for the AppBrain ad SDK, which the registry does not serve: it shows no ads and does nothing.
package com.appbrain;

public class AppBrain {
    public static void addTestDevice(String deviceId) {
    }
}
