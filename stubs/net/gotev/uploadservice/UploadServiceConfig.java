/*
 * Stand-in, written for this app, for the Android upload service 4.x (net.gotev.uploadservice), which no
 * registry here serves: only the members that Bridge calls. It keeps the settings that uploads use.
 */
package net.gotev.uploadservice;

import android.app.Application;

public final class UploadServiceConfig {

    private static Application context;
    private static String defaultNotificationChannel;
    private static boolean debug;

    private UploadServiceConfig() {
    }

    public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
        UploadServiceConfig.context = context;
        UploadServiceConfig.defaultNotificationChannel = defaultNotificationChannel;
        UploadServiceConfig.debug = debug;
    }

    public static Application getContext() {
        return context;
    }

    public static String getDefaultNotificationChannel() {
        return defaultNotificationChannel;
    }

    public static boolean isDebug() {
        return debug;
    }
}
