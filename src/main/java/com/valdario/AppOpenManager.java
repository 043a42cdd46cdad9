/*
 * Keeps one app open ad loaded and shows it when the process returns to the foreground or when a
 * caller asks. The constructor registers for activity callbacks and process lifecycle events and
 * starts the first load. The activity start and resume callbacks track the current activity, which
 * hosts the ad. A loaded ad counts as available for four hours; after it is dismissed or fails to
 * show, it is cleared, a new load begins and notification permission is requested.
 */
package com.valdario;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private Activity currentActivity;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    /**
     * Static, so it is shared by every instance; while true, showAdIfAvailable refuses to show a
     * second ad.
     */
    private static boolean isShowingAd = false;
    private static final String LOG_TAG = "AppOpenManager";
    private AppOpenAd appOpenAd = null;
    private final UIApplication uiApplication;
    /**
     * Milliseconds since the epoch when the held ad loaded; stays 0 until a load first succeeds.
     */
    private long loadTime = 0;
    /**
     * Only onStart checks this flag; direct calls to showAdIfAvailable ignore it.
     */
    public boolean dontShowAppOpenAd = false;

    public AppOpenManager(UIApplication uiApplication) {
        this.uiApplication = uiApplication;
        uiApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // The load is asynchronous, so isAdAvailable stays false until onAdLoaded runs, and show
        // requests before then take the can't-show path.
        fetchAd();
    }

    private void askForNotificationPermission() {
        // Returns without asking below API 33, when no activity is current, when the permission is
        // already granted, or when a rationale should be shown first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || this.currentActivity == null || this.currentActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED || this.currentActivity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            return;
        }
        // The answer arrives in that activity's onRequestPermissionsResult with request code 500.
        ActivityCompat.requestPermissions(this.currentActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 500);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // The app came to the foreground.
        if (!dontShowAppOpenAd) {
            showAdIfAvailable(null);
        }
    }

    public void showAdIfAvailable(final AppOpenInterface appOpenInterface) {
        // If any condition fails, the caller still gets appOpenDismissed at once so its flow
        // continues, and a load is started.
        if (!isShowingAd && isAdAvailable() && this.currentActivity != null) {
            Log.d(LOG_TAG, "Will show ad.");
            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    if (appOpenInterface != null) {
                        appOpenInterface.appOpenDismissed();
                    }
                    // The ad must be cleared before fetchAd, which returns early while a fresh ad
                    // is still held.
                    AppOpenManager.this.appOpenAd = null;
                    AppOpenManager.isShowingAd = false;
                    AppOpenManager.this.fetchAd();
                    AppOpenManager.this.askForNotificationPermission();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // An ad that failed to show is not shown again; a new one is fetched.
                    AppOpenManager.this.appOpenAd = null;
                    AppOpenManager.this.fetchAd();
                    AppOpenManager.this.askForNotificationPermission();
                    if (appOpenInterface != null) {
                        appOpenInterface.appOpenDismissed();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // The flag is set when the ad appears, not when show is called, so an ad that
                    // never displays leaves it false.
                    AppOpenManager.isShowingAd = true;
                    if (appOpenInterface != null) {
                        appOpenInterface.appOpenShowed();
                    }
                }
            };
            this.appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            // Shows on whichever activity was last started or resumed.
            this.appOpenAd.show(this.currentActivity);
            return;
        }
        if (appOpenInterface != null) {
            appOpenInterface.appOpenDismissed();
        }
        Log.d(LOG_TAG, "Can not show ad.");
        fetchAd();
    }

    public void fetchAd() {
        // A null or expired ad lets a new load start, and a successful load replaces the stale
        // one.
        if (isAdAvailable()) {
            return;
        }
        this.loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd appOpenAd) {
                AppOpenManager.this.appOpenAd = appOpenAd;
                // isAdAvailable measures the ad's age from this time.
                AppOpenManager.this.loadTime = new Date().getTime();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }
        };
        AdRequest adRequest = getAdRequest();
        AppOpenAd.load(this.uiApplication, this.uiApplication.getString(R.string.AdMobAppOpenAdUnitID), adRequest, this.loadCallback);
    }

    private boolean wasLoadTimeLessThanNHoursAgo(long hours) {
        // Example: with 4 hours the limit is 14,400,000 ms, so an elapsed 14,399,999 ms gives true
        // and 14,400,000 gives false; with loadTime still 0 the elapsed time is the whole epoch
        // time, so the result is false.
        return new Date().getTime() - this.loadTime < hours * DateUtils.HOUR_IN_MILLIS;
    }

    public boolean isAdAvailable() {
        return this.appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4L);
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Another activity may already be current, as when the age picker finishes behind MainActivity.
        if (this.currentActivity == activity) {
            this.currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Both resume and start set this field, so the activity that last started or resumed is
        // current.
        this.currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * appOpenDismissed also means no ad was shown, so a caller can go on from that one callback in
     * every case.
     */
    public interface AppOpenInterface {
        void appOpenDismissed();

        void appOpenShowed();
    }
}
