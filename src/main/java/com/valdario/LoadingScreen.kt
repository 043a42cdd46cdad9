/*
 * Lays a loading view over an activity's content and counts down a limit read from resources,
 * showing percent progress as it goes. At the end it asks the app-open manager to show an ad, and
 * it notifies the registered listeners when that ad is dismissed. initStartInterstitial must run
 * first, because it sets the lateinit fields the timer reads. Listeners are read at dismissal
 * time, so any listener added before then is notified.
 */
package com.valdario

import android.annotation.SuppressLint
import android.app.Activity
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class LoadingScreen {
    private lateinit var activity: Activity
    private lateinit var loadingScreen: View
    private lateinit var progressTv: TextView
    private lateinit var rootView: ViewGroup
    private var isPaused = false
    private var timer: CountDownTimer? = null
    var maxTime: Long = 0

    /**
     * These listeners are called only from the app-open dismissal callback.
     */
    private val loadingScreenListeners = ArrayList<LoadingScreenListener>()

    fun addLoadingScreenListener(loadingScreenListener: LoadingScreenListener) {
        loadingScreenListeners.add(loadingScreenListener)
    }

    fun initStartInterstitial(activity: Activity) {
        this.activity = activity
        loadingScreen = View.inflate(this.activity, R.layout.loading, null)
        // Swallow clicks so the views underneath stay untouchable while loading
        loadingScreen.setOnClickListener {

        }
        isPaused = false
        rootView = activity.window.decorView.findViewById(android.R.id.content)
        rootView.addView(loadingScreen)
        // The overlay is added before this lookup, so the window search can find the progress view
        // inside the inflated loading layout.
        this.progressTv = activity.findViewById<TextView>(R.id.progres)
        maxTime = activity.resources.getInteger(R.integer.loadingScreenMaxWaitTimeMillis).toLong()
        timer = object :
            CountDownTimer(maxTime, 100L) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                // A closed screen ends the countdown, which lets the activity go.
                if (activity.isDestroyed) {
                    cancel()
                    return
                }
                // For example, with maxTime 5000 and 2000 ms left, (3000 / 5000) * 100 gives 60,
                // shown as "60/100%". In the last half second the label reads 100, because
                // onFinish updates no text.
                val percentageNumber = ((maxTime - millisUntilFinished).toFloat() / maxTime) * 100
                val progress = if (millisUntilFinished < 500) "100/100%" else "${percentageNumber.toInt()}/100%"
                progressTv.text = progress
            }

            override fun onFinish() {
                if (activity.isDestroyed) return
                UIApplication.appOpenManager?.showAdIfAvailable(object : AppOpenManager.AppOpenInterface{
                    override fun appOpenShowed() {
                    }

                    override fun appOpenDismissed() {
                        for (loadingScreenListener in loadingScreenListeners) {
                            loadingScreenListener.loadingFinished()
                        }
                    }
                })
                // The overlay is removed 500 ms after the countdown ends, whatever happens with
                // the ad.
                rootView.postDelayed({
                    rootView.removeView(loadingScreen)
                }, 500)
            }
        }
        timer?.start()
    }
    interface LoadingScreenListener {
        fun loadingFinished()
    }
}
