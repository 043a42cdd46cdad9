/*
 * Tests the AppOpenManager that UIApplication creates for each test's application, using the
 * AppOpenAd in stubs. That AppOpenAd loads on the main looper when a network is active. Its show
 * reports showed at once and posts dismissed to the main looper. A recorder logs what the manager
 * tells its caller, and the looper is idled or stepped to order the load, show and dismiss steps.
 */
package com.valdario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {
    private final List<String> told = new ArrayList<>();
    private final AppOpenManager.AppOpenInterface recorder = new AppOpenManager.AppOpenInterface() {
        @Override
        public void appOpenDismissed() {
            told.add("dismissed");
        }

        @Override
        public void appOpenShowed() {
            told.add("showed");
        }
    };
    /**
     * Robolectric builds a new application for each test, so each test gets a manager of its own.
     */
    private final AppOpenManager manager = UIApplication.Companion.getAppOpenManager();

    @Before
    public void noAdShowing() {
        // isShowingAd is static and so outlives each test's manager, so it is set false before
        // each test.
        ReflectionHelpers.setStaticField(AppOpenManager.class, "isShowingAd", false);
    }

    /** Starts an activity, and with it the main looper, which answers the load of UIApplication's manager. */
    private static Activity startActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadedAdShowsOnceAndIsFetchedAgain() {
        // The earlier activity is destroyed after the new one became current, and the manager must
        // still show on the new one.
        ActivityController<Activity> previous = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = startActivity();
        // The activity left behind goes away after another became current.
        previous.pause().stop().destroy();
        idle();
        assertTrue(manager.isAdAvailable());

        manager.showAdIfAvailable(recorder);
        // The first call shows and reports showed, with the ad's dismiss posted. The second call
        // finds an ad showing and is answered dismissed at once. runOneTask then delivers the
        // posted dismiss as the third entry.
        manager.showAdIfAvailable(recorder);
        assertEquals(List.of("showed", "dismissed"), told);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(List.of("showed", "dismissed", "dismissed"), told);
        // The shown ad is gone; the next one is on its way.
        assertFalse(manager.isAdAvailable());
        idle();
        assertTrue(manager.isAdAvailable());
        // Closing the ad makes the manager request the notification permission on the current
        // activity.
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void nothingIsShownOrAskedWithoutACurrentActivity() {
        // With only one activity the ad shows. Destroying that activity mid-show still lets idle()
        // deliver the dismiss, and a new ad loads after it.
        ActivityController<Activity> only = Robolectric.buildActivity(Activity.class).setup();
        idle();
        manager.showAdIfAvailable(recorder);
        // The only activity goes away while the ad is on screen.
        only.pause().stop().destroy();
        idle();
        assertEquals(List.of("showed", "dismissed"), told);
        assertTrue(manager.isAdAvailable());

        // With no current activity, the call is answered dismissed without showing, and the loaded
        // ad is kept.
        manager.showAdIfAvailable(recorder);
        assertEquals(List.of("showed", "dismissed", "dismissed"), told);
        // Kept for an activity to show on.
        assertTrue(manager.isAdAvailable());
    }

    @Test
    public void failedLoadLeavesNothingToShow() {
        // With no active network the load fails, so no ad is kept.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        startActivity();
        assertFalse(manager.isAdAvailable());

        manager.showAdIfAvailable(recorder);
        // With no ad, the caller hears only dismissed.
        assertEquals(List.of("dismissed"), told);
    }

    @Test
    public void adLoadedOverFourHoursAgoIsNotAvailable() {
        startActivity();
        assertTrue(manager.isAdAvailable());
        long loadTime = ReflectionHelpers.getField(manager, "loadTime");
        // 4 × 3,600,000 = 14,400,000 ms. Moving loadTime that far back makes the ad at least four
        // hours old, and isAdAvailable then refuses it.
        ReflectionHelpers.setField(manager, "loadTime", loadTime - 4 * 3600000L);
        assertFalse(manager.isAdAvailable());
    }
}
