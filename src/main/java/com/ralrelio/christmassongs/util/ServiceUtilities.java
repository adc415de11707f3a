/*
 * Tells whether MusicService is running by scanning the ActivityManager's running services for its
 * class name.
 */
package com.ralrelio.christmassongs.util;

import android.app.ActivityManager;
import android.content.Context;

import com.ralrelio.christmassongs.MusicService;

public class ServiceUtilities {
    /**
     * Whether MusicService is running in this app.
     */
    public static boolean MusicServiceRunning(Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list; a match on the class name alone returns true.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MusicService.class.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }
}
