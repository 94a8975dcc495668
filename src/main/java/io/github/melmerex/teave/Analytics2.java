/*
 * Starts App Center with its Analytics and Crashes services for an application and forwards named
 * events to Analytics, so logEvent relies on init having started App Center first.
 */
package io.github.melmerex.teave;

import android.app.Application;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

/**
 * App Center analytics for the app list screens, with the same secret and services as
 * FileChooser.
 */
public class Analytics2 {
    public static void init(Application application) {
        AppCenter.start(application, "<APP_SECRET>", Analytics.class, Crashes.class);
    }

    public static void logEvent(String event) {
        Analytics.trackEvent(event);
    }
}
