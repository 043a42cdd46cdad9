/*
 * Runs on an xhdpi screen 320 dp wide, so each dp is 2 px. It checks that getBannerAdSize measures
 * the container's width in dp and that scaleAnim turns its dp height into pixels.
 */
package com.dorririx

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** xhdpi: 2 px a dp, 320 dpi; the screen is 320 dp wide. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-xhdpi")
class ScaleAnimationTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The container starts 0 px wide, with a layout height of 7 px that scaleAnim may change.
     */
    private val container = FrameLayout(activity).apply { layoutParams = ViewGroup.LayoutParams(0, 7) }

    @Test
    fun bannerSizeTakesTheContainerWidthInDp() {
        // Before layout the container is 0 px wide, and the size is the screen's 320 dp.
        assertEquals(320, getBannerAdSize(container)!!.width)
        container.layout(0, 0, 400, 0)
        // 400 px at 2 px a dp is 200 dp.
        assertEquals(200, getBannerAdSize(container)!!.width)
        assertNull(getBannerAdSize(null))
    }

    @Test
    fun scaleAnimGrowsToTheHeightInPixels() {
        // A height of 0 leaves the 7 px in layoutParams as it was.
        scaleAnim(activity, container, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(7, container.layoutParams.height)

        scaleAnim(activity, container, 50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // 50 dp × 2 px a dp gives 100 px once a second of idling lets the animation end.
        assertEquals(100, container.layoutParams.height)
    }
}
