/*
 * Drives UMPHelper.setupGDPRConsent against the UMP classes in stubs and records every answer it
 * gives. choose writes the IAB TCF strings that stand for the person's choices, and the tests
 * check which answer constant follows from them. The tests also cover a failed update and a stored
 * consent that answers before the main looper runs.
 */
package com.dorririx

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UMPHelperTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Runs one consent setup to its end; the answers given before the main looper ran come first. */
    private fun setup(testDevice: String = "", answersBeforeLooper: Int = 0): List<Int> {
        val answers = mutableListOf<Int>()
        UMPHelper.setupGDPRConsent(activity, 30, testDevice) { answers.add(it) }
        // A stored consent answers synchronously. A fresh setup waits on the work the UMP classes
        // post to the main looper, which only idle() runs.
        assertEquals(answersBeforeLooper, answers.size)
        shadowOf(Looper.getMainLooper()).idle()
        return answers
    }

    /**
     * Each TCF string holds one character per purpose or vendor, where '1' means chosen. An empty
     * vendor string means Google is not chosen.
     */
    private fun choose(purposeConsents: String, purposeLI: String, googleConsent: Boolean, googleLI: Boolean) {
        // The vendor strings count from 1, so Google's bit is GOOGLE_ID - 1 zeros followed by a 1.
        val google = "0".repeat(GOOGLE_ID - 1) + "1"
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putInt(IABTCF_GDPR_APPLIES_KEY, IABTCF_VALUE_GDPR_APPLIES)
            .putString(ConsentKeys.PREF_PURPOSE_CONSENT, purposeConsents)
            .putString(ConsentKeys.PREF_PURPOSE_LEGITIMATE_INTERESTS, purposeLI)
            .putString(ConsentKeys.PREF_VENDOR_CONSENT, if (googleConsent) google else "")
            .putString(ConsentKeys.PREF_VENDOR_LEGITIMATE_INTERESTS, if (googleLI) google else "")
            .commit()
    }

    @Test
    fun personOutsideGdprGetsAllAds() {
        // With no GDPR flag, no choices and no test device, the single answer is all ads.
        assertEquals(listOf(UMPHelper.AGREE_WITH_ALL_CONSENTS), setup())
    }

    @Test
    fun gdprAnswerFollowsTheChosenPurposes() {
        // All ten purposes are given by consent, and Google has consent.
        choose("1111111111", "", googleConsent = true, googleLI = false)
        assertEquals(listOf(UMPHelper.AGREE_WITH_ALL_CONSENTS), setup("test-device"))

        // Purpose 1 by consent, the basic purposes by legitimate interest, no profile (3 and 4).
        choose("1000000000", "0100001011", googleConsent = true, googleLI = true)
        // Consent stored by the first setup answers at once, from the newly written choices. The
        // list still holds one entry, so the update that follows adds no answer.
        assertEquals(listOf(UMPHelper.NON_PERSONALIZED_ADS), setup("test-device", answersBeforeLooper = 1))

        // Legitimate interest counts only with Google's own.
        choose("1000000000", "0100001011", googleConsent = true, googleLI = false)
        assertEquals(listOf(UMPHelper.DO_NOT_CONSENT), setup("test-device", answersBeforeLooper = 1))
    }

    @Test
    fun failedUpdateIsConsentError() {
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no active network the update fails, and UMPHelper answers CONSENT_ERROR.
        assertEquals(listOf(UMPHelper.CONSENT_ERROR), setup())
    }

    @Test
    fun storedConsentAnswersOnceUntilReset() {
        choose("1111111111", "", googleConsent = true, googleLI = false)
        setup("test-device")
        // Stored consent answers at once; the update that follows gives no second answer.
        assertEquals(1, setup("test-device", answersBeforeLooper = 1).size)

        // After reset nothing is stored, so the next setup answers only after the looper runs.
        UMPHelper.resetGDPRConsentState()
        assertEquals(listOf(UMPHelper.AGREE_WITH_ALL_CONSENTS), setup("test-device"))
    }
}
