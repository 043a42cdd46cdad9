/*
 * Shows an age-range picker once, before the main screen, and stores the lower bound of the chosen
 * range in shared preferences under "userAge". On later launches, onCreate finds that key and goes
 * straight to MainActivity. The picker's positions 1 to 8 map through two parallel arrays to a
 * stored number and a label. One placeholder position blocks agreement and makes the picker flash
 * instead. The policy text gets a tappable span through makeLinks, and a tap opens the privacy URL
 * through openLink.
 */
package com.valdario

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.shawnlin.numberpicker.NumberPicker

class AgePickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_age_picker)
        val sharedPrefs = getSharedPreferences(MainActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        if (!sharedPrefs.contains("userAge")) {
            // The two arrays are parallel: picker value v reads index v-1, so both must stay eight
            // long to match minValue 1 and maxValue 8. The value 0 marks the "- -" placeholder at
            // position 4, which is also the initial selection.
            val ageValues = arrayOf(1, 9, 13, 0, 18, 26, 41, 65)
            val displayedValues = arrayOf("1-8", "9-12", "13-17", "- -", "18-25", "26-40", "41-64", "65+")
            val agePicker = findViewById<NumberPicker>(R.id.agePicker)
            agePicker.minValue = 1
            agePicker.maxValue = 8
            agePicker.displayedValues = displayedValues
            agePicker.value = 4
            findViewById<TextView?>(R.id.btnIAgree)?.setOnClickListener { _ ->
                val ageSelected: Int = ageValues[agePicker.value - 1]
                Log.d("AGE_PICKER", "USER AGE: $ageSelected")
                if (ageSelected == 0) {
                    // While the placeholder is selected, nothing is saved. The alpha runs 7 passes
                    // (1 plus repeatCount 6) of 80 ms each, reversing each time, so the picker
                    // blinks for about 560 ms and ends fully visible.
                    ObjectAnimator.ofFloat(agePicker, View.ALPHA, 0f, 1f).apply {
                        duration = 80
                        repeatMode = ValueAnimator.REVERSE
                        repeatCount = 6
                        start()
                    }
                } else {
                    // Saving the key before finishing makes the next launch take the else branch
                    // below.
                    getSharedPreferences(MainActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putInt("userAge", ageSelected).apply()
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            }
            findViewById<TextView>(R.id.txtPolicyAgreementDescription).also {
                // The format argument and the link text are the same string, so makeLinks can find
                // that string inside the description.
                it.text = getString(R.string.txt_policy_agreement_description, getString(R.string.txt_privacy_and_terms))
                makeLinks(
                    it,
                    Pair(getString(R.string.txt_privacy_and_terms), View.OnClickListener { view ->
                        view.context?.getString(R.string.privacyPolicyUrl)?.let { openLink(it) }
                    })
                )
            }
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Each link text is searched in the TextView's current text, starting one past the previous
     * match, so links must be passed in the order they appear in the text.
     */
    fun makeLinks(textView: TextView, vararg links: Pair<String, View.OnClickListener>) {
        val spannableString = SpannableString(textView.text)
        var startIndexOfLink = -1
        for (link in links) {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    // Resetting the selection to offset 0 and invalidating clears the highlight
                    // that LinkMovementMethod leaves on the tapped span before the caller's
                    // listener runs.
                    Selection.setSelection(textView.text as Spannable, 0)
                    view.invalidate()
                    link.second.onClick(view)
                }
            }
            startIndexOfLink = textView.text.toString().indexOf(link.first, startIndexOfLink + 1)
            spannableString.setSpan(
                clickableSpan,
                startIndexOfLink,
                startIndexOfLink + link.first.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // Without LinkMovementMethod, taps would not reach the ClickableSpans.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.setText(spannableString, TextView.BufferType.SPANNABLE)
    }


    /**
     * When no installed app handles ACTION_VIEW for the URL, startActivity throws. The exception
     * is only printed, so the tap has no visible effect.
     */
    private fun openLink(link: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
