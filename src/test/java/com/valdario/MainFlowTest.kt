/*
 * Runs MainActivity's loading screen to its end with an age already stored. Along the way it
 * checks the progress text, the removal of the progress view and the permission asked once the ad
 * closes. It then reads how tall the banner container became, which depends on the consent answer.
 */
package com.valdario

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.dorririx.IABTCF_GDPR_APPLIES_KEY
import com.dorririx.IABTCF_VALUE_GDPR_APPLIES
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainFlowTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun storedAge() {
        // isShowingAd is static, so it is cleared before each test.
        ReflectionHelpers.setStaticField(AppOpenManager::class.java, "isShowingAd", false)
        // With an age stored, consent setup runs with age 30.
        app.getSharedPreferences(MainActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("userAge", 30).commit()
    }

    /** Runs MainActivity's loading to its end; gives the banner container's height. */
    private fun loadMain(): Int {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val progress = activity.findViewById<TextView>(R.id.progres)
        looper.idleFor(Duration.ofMillis(1500))
        // After 1.5 s the progress reads a two-digit percent from 10 to 99.
        assertTrue(progress.text.toString(), progress.text.matches(Regex("[1-9]\\d/100%")))

        // Three more seconds reach 100%, after which the progress view is gone from the layout.
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals("100/100%", progress.text.toString())
        assertNull(activity.findViewById<View>(R.id.progres))
        // The ad shown at the end of loading, once closed, has AppOpenManager ask for notifications.
        assertArrayEquals(
            arrayOf("android.permission.POST_NOTIFICATIONS"),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        return activity.findViewById<View>(R.id.bannerContainer).height
    }

    @Test
    fun loadingShowsAdThenConsentOpensBanner() {
        // Robolectric's default screen is 160 dpi, so the 50 dp banner height is 50 × 160 / 160 =
        // 50 px.
        assertEquals(50 * app.resources.displayMetrics.densityDpi / 160, loadMain())
    }

    @Test
    fun bannerStaysClosedWithoutConsent() {
        // GDPR applies but no TCF choices are stored, so the answer allows no ads and the
        // container stays 0 px tall.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt(IABTCF_GDPR_APPLIES_KEY, IABTCF_VALUE_GDPR_APPLIES).commit()
        assertEquals(0, loadMain())
    }
}
