/*
 * Animates a container's height open and finds an anchored adaptive banner size from a view's
 * width. scaleAnim grows the container from zero to a dp height, converted to pixels by dpToPixel.
 * getBannerAdSize turns the view's pixel width, or the screen width if the view has none yet, into
 * dp for the ads SDK.
 */
package com.dorririx

import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.ViewGroup
import android.view.WindowManager

import com.google.android.gms.ads.AdSize

fun scaleAnim(context: Context, container: ViewGroup, heightDp: Int) {
    if (heightDp > 0) {
        // Animates from 0 px to the target height; at 480 dpi, 50 dp becomes 50 × 480 / 160 = 150
        // px.
        val anim = ValueAnimator.ofInt(0, dpToPixel(context, heightDp).toInt())
        anim.addUpdateListener { valueAnimator ->
            val value = valueAnimator.animatedValue as Int
            val layoutParams = container.layoutParams
            layoutParams.height = value
            // Assigning the params back is what makes the view lay itself out again at each
            // frame's height.
            container.layoutParams = layoutParams
        }
        anim.duration = 350
        anim.start()
    }
}

private fun dpToPixel(context: Context, dp: Int): Float {
    val metrics = context.resources.displayMetrics
    return dp * (metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat())
}

fun getBannerAdSize(view: ViewGroup?): AdSize? {
    view?.let {

        val display: Display?
        val outMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = it.context?.display
            display?.getRealMetrics(outMetrics)
        } else {
            val manager = it.context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            display = manager.defaultDisplay
            display.getMetrics(outMetrics)
        }

        val displayDensity: Float = outMetrics.density

        var adWidthPixels: Float = it.width.toFloat()

        // The width is 0 before the view is laid out, so the display width is used instead.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Converts pixels to dp: 1080 px at density 2.625 gives 411.
        val adWidth = (adWidthPixels / displayDensity).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(it.context, adWidth)
    }

    return null
}
