package com.valdario

import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * ProcessLifecycleOwner is started once a process and keeps its observers, so this class holds one
 * test and runs in its own JVM (surefire reuses no fork).
 */
@RunWith(RobolectricTestRunner::class)
class ForegroundAdTest {
    private fun backgroundAndBack(controller: ActivityController<Activity>) {
        controller.pause().stop()
        // ProcessLifecycleOwner sends the process's pause and stop 700 ms after the last activity's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.restart()
        // Delivers the process's start to the manager's observer and runs any shown ad's posted
        // close.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun comingBackShowsLoadedAdUnlessTurnedOff() {
        val manager = UIApplication.appOpenManager!!
        // Turned off before the first start, so the first return shows nothing.
        manager.dontShowAppOpenAd = true
        // Starts ProcessLifecycleOwner through androidx.startup, as the manifest's provider does
        // on a device.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()

        backgroundAndBack(controller)
        // A shown ad, once closed, has AppOpenManager ask for notifications on the activity.
        assertNull(shadowOf(activity).lastRequestedPermission)

        // The same activity comes back again, now with ads allowed.
        manager.dontShowAppOpenAd = false
        backgroundAndBack(controller)
        assertArrayEquals(
            arrayOf("android.permission.POST_NOTIFICATIONS"),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }
}
