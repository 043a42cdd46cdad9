/*
 * Once loading finishes, MainActivity reads the age stored in its preferences and passes it to
 * UMPHelper's GDPR consent setup. If the answer allows ads, the activity measures the banner size
 * for the banner container and animates the container open to that height. A missing age reads as
 * 0, and any other consent answer leaves the container closed.
 */
package com.valdario

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.dorririx.UMPHelper
import com.dorririx.getBannerAdSize
import com.dorririx.scaleAnim

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        LoadingScreen().apply {
            addLoadingScreenListener(object : LoadingScreen.LoadingScreenListener {
                override fun loadingFinished() {
                    val userAge = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).getInt("userAge", 0)
                    UMPHelper.setupGDPRConsent(this@MainActivity, userAge) { consent ->
                        // Only an answer that allows ads opens the banner container.
                        if (consent == UMPHelper.AGREE_WITH_ALL_CONSENTS || consent == UMPHelper.NON_PERSONALIZED_ADS) {
                            val container = findViewById<FrameLayout>(R.id.bannerContainer)
                            // getBannerAdSize can give null, and then nothing opens. Otherwise
                            // scaleAnim takes the height in dp: MainFlowTest expects 50 dp to
                            // become 50 × densityDpi / 160 px.
                            getBannerAdSize(container)?.let { scaleAnim(this@MainActivity, container, it.height) }
                        }
                    }
                }
            })
            initStartInterstitial(this@MainActivity)
        }
    }

    companion object {
        const val SHARED_PREFS_NAME = "com.valdario.prefs"
    }
}
