/*
 * Starts AgePickerActivity in Robolectric and checks four things. The agree button refuses the
 * picker's starting row and stores a picked age. An age already stored sends the user straight to
 * MainActivity. The policy text carries a single link that opens the privacy URL.
 */
package com.valdario

import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.shawnlin.numberpicker.NumberPicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgePickerActivityTest {
    /**
     * This is the same preferences file MainActivity reads the age from.
     */
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences(MainActivity.SHARED_PREFS_NAME, Context.MODE_PRIVATE)

    @Test
    fun placeholderRowIsRefusedAndPickedAgeIsStored() {
        val activity = Robolectric.buildActivity(AgePickerActivity::class.java).setup().get()
        val agree = activity.findViewById<TextView>(R.id.btnIAgree)

        // The picker starts on a row that gives no age, so a click stores nothing, starts nothing
        // and keeps the activity open.
        agree.performClick()
        assertFalse(prefs.contains("userAge"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)

        // Row 6 is stored as age 26.
        activity.findViewById<NumberPicker>(R.id.agePicker).value = 6
        agree.performClick()
        assertEquals(26, prefs.getInt("userAge", -1))
        // Once an age is stored, the activity starts MainActivity and finishes itself.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun storedAgeGoesStraightToMain() {
        // commit writes synchronously, so the age is there before the activity's onCreate reads
        // it.
        prefs.edit().putInt("userAge", 18).commit()
        val activity = Robolectric.buildActivity(AgePickerActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun policyLinkOpensPrivacyUrl() {
        val activity = Robolectric.buildActivity(AgePickerActivity::class.java).setup().get()
        val description = activity.findViewById<TextView>(R.id.txtPolicyAgreementDescription)
        val text = description.text as Spanned
        // single() fails unless the text holds exactly one clickable span. Its covered text must
        // be the privacy-and-terms string.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals(
            activity.getString(R.string.txt_privacy_and_terms),
            text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString()
        )

        // Clicking the span starts an ACTION_VIEW intent whose data is the policy URL string.
        link.onClick(description)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(activity.getString(R.string.privacyPolicyUrl), opened.dataString)
    }
}
