/*
 * Keeps App.isAppForeground as a short pulse. It turns true when the activity that was last paused
 * resumes again, or when the splash screen resumes. A task on the App handler sets it back to
 * false 600 ms later. Pausing any activity other than the splash screen also clears it.
 */
package com.welrerel.gushi;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import common.log.logger.AppLogger;

class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    final App app;
    /**
     * Both names start empty, so the first resume can set the flag only through the splash check.
     */
    String pausedActivityName = "";
    String resumedActivityName = "";

    ActivityLifecycleTracker(App app) {
        this.app = app;
    }


    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        resumedActivityName = activity.getLocalClassName();
        // Example: pausing MainActivity for the home screen and reopening it gives equal names and
        // sets the flag. Going from MainActivity to a detail screen gives different names and
        // leaves the flag alone.
        boolean backToApp = resumedActivityName.equals(pausedActivityName) || "SplashActivity".equals(activity.getClass().getSimpleName());
        if (backToApp) {
            App.isAppForeground = true;
            app.handler.postDelayed(
                    () -> {
                        App.isAppForeground = false;
                        AppLogger.debug("重置回到应用状态");
                    },
                    600
            );
            AppLogger.debug("回到应用");
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        pausedActivityName = activity.getLocalClassName();
        if (!"SplashActivity".equals(activity.getClass().getSimpleName())) {
            App.isAppForeground = false;
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
}
