/*
 * Gathers user consent through the User Messaging Platform and maps it to one of four ad-serving
 * codes handed to the caller's callback. setupGDPRConsent requests a consent update and shows the
 * form when required. It also evaluates consent stored from the previous session right away.
 * handleConsentCases makes the decision and sets a shared flag, so later paths skip a second
 * decision. The decision reads IAB TCF strings kept in the default SharedPreferences, treating
 * each as 1-based positions where '1' means granted.
 */
package com.dorririx

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.preference.PreferenceManager

import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

object UMPHelper {
    @Suppress("PrivatePropertyName")
    private const val TAG = "UMPHelper_TAG"
    /**
     * Set once handleConsentCases delivers a decision; it blocks further decisions and the
     * update-failure error until the next setupGDPRConsent call clears it.
     */
    private var isRequestingAdsStarted = false

    /**
     * Assigned in setupGDPRConsent; canRequestAds and resetGDPRConsentState throw
     * UninitializedPropertyAccessException if called before it.
     */
    private lateinit var consentInformation: ConsentInformation

    /**
     * Result codes passed to adsHandler: full consent, non-personalized ads only, no ads consent,
     * or a consent error.
     */
    const val AGREE_WITH_ALL_CONSENTS = 1
    const val NON_PERSONALIZED_ADS = 2
    const val DO_NOT_CONSENT = 3
    const val CONSENT_ERROR = 4

    fun setupGDPRConsent(
        activity: Activity,
        userAge: Int,
        testDeviceHashedID: String = "",
        adsHandler: (Int) -> Unit,
    ) {
        // Cleared so that a new setup can deliver a decision again.
        isRequestingAdsStarted = false

        val consentRequestParameters =
            if (testDeviceHashedID.isEmpty()) {
                // Users under 16 are tagged as under the age of consent; for example, an age of 15
                // sets the tag and 16 does not.
                ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(userAge < 16)
                        .build()
            } else {
                // A non-empty hashed test device ID makes the platform treat this device as
                // located in the EEA, so the form can be tested from anywhere.
                val debugSettings = ConsentDebugSettings.Builder(activity)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                        .addTestDeviceHashedId(testDeviceHashedID)
                        .build()

                ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(userAge < 16)
                        .setConsentDebugSettings(debugSettings)
                        .build()
            }

        consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        consentInformation.requestConsentInfoUpdate(
            activity,
            consentRequestParameters,
            {
                // Runs once the update succeeds; a load or show error yields CONSENT_ERROR,
                // otherwise the new consent is evaluated, which does nothing if a decision was
                // already delivered.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { loadAndShowError ->
                    loadAndShowError?.let {
                        Log.w(
                            TAG,
                            String.format("%s: %s", it.errorCode, it.message)
                        )
                        // Consent gathering failed.
                        adsHandler(CONSENT_ERROR)
                    } ?: handleConsentCases(activity, adsHandler)
                }

            },
            {
                // Consent gathering failed.
                Log.w(
                    TAG,
                    String.format("%s: %s", it.errorCode, it.message)
                )

                // If stored consent already allowed ads, the failed update does not override that
                // decision.
                if (!isRequestingAdsStarted) {
                    adsHandler(CONSENT_ERROR)
                }
            }
        )

        // Runs right away, before the asynchronous update returns, so consent from the previous
        // session can deliver a decision early; when it does, the later evaluation finds the flag
        // set and returns.
        handleConsentCases(activity, adsHandler)
    }

    private fun handleConsentCases(
        context: Context,
        adsHandler: (Int) -> Unit
    ) {
        // While canRequestAds is false nothing is delivered here, so the caller gets no code from
        // this path.
        if (isRequestingAdsStarted) return
        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (canRequestAds()) {
            isRequestingAdsStarted = true

            // Where GDPR does not apply, full consent is reported without reading the purpose
            // strings.
            if (!isGDPRUser(context)) {
                adsHandler(AGREE_WITH_ALL_CONSENTS)
                return
            }

            when {
                // Personalized ads are checked first; for example, if purposes 1, 3 and 4 are
                // granted but purpose 2 has neither consent nor legitimate interest, both checks
                // fail and the result is DO_NOT_CONSENT.
                canShowPersonalizedAds(context) -> adsHandler(AGREE_WITH_ALL_CONSENTS)
                canShowAnyAds(context) -> adsHandler(NON_PERSONALIZED_ADS)
                else -> adsHandler(DO_NOT_CONSENT)
            }
        }
    }

    private fun canRequestAds(): Boolean {
        return consentInformation.canRequestAds()
    }

    /**
     * Clears the stored consent state; setupGDPRConsent must have run first.
     */
    fun resetGDPRConsentState() {
        consentInformation.reset()
    }

    private fun isGDPRUser(context: Context): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key reads as 0, so the user counts as non-GDPR unless the stored value equals
        // 1.
        return sharedPreferences.getInt(IABTCF_GDPR_APPLIES_KEY, IABTCF_VALUE_GDPR_DOES_NOT_APPLY)
                .equals(IABTCF_VALUE_GDPR_APPLIES)
    }

    private fun canShowAnyAds(context: Context): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        // Missing keys read as empty strings, which makes every position check false and the
        // result false.
        val purposeConsents = sharedPref.getString(ConsentKeys.PREF_PURPOSE_CONSENT, "") ?: ""
        val vendorConsents = sharedPref.getString(ConsentKeys.PREF_VENDOR_CONSENT, "") ?: ""
        val vendorLI = sharedPref.getString(ConsentKeys.PREF_VENDOR_LEGITIMATE_INTERESTS, "") ?: ""
        val purposeLI =
            sharedPref.getString(ConsentKeys.PREF_PURPOSE_LEGITIMATE_INTERESTS, "") ?: ""

        val hasGoogleConsent = hasAttribute(vendorConsents, GOOGLE_ID)
        val hasGoogleLI = hasAttribute(vendorLI, GOOGLE_ID)

        // Non-personalized ads need consent for purpose 1 plus Google vendor consent. Each of
        // purposes 2, 7, 9 and 10 must also be granted, either by consent or by legitimate
        // interest, with the matching Google vendor flag.
        return hasConsentFor(
            listOf(ConsentKeys.STORE_ACCESS_ID),
            purposeConsents,
            hasGoogleConsent
        ) &&
                hasConsentOrLegitimateInterestFor(
                    listOf(
                        ConsentKeys.BASIC_ADS_ID,
                        ConsentKeys.MEASURE_AD_PERFORMANCE,
                        ConsentKeys.APPLY_MARKET_RESEARCH,
                        ConsentKeys.DEVELOP_AND_IMPROVE_PRODUCTS
                    ),
                    purposeConsents,
                    purposeLI,
                    hasGoogleConsent,
                    hasGoogleLI
                )
    }

    private fun canShowPersonalizedAds(context: Context): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        val purposeConsents = sharedPref.getString(ConsentKeys.PREF_PURPOSE_CONSENT, "") ?: ""
        val vendorConsents = sharedPref.getString(ConsentKeys.PREF_VENDOR_CONSENT, "") ?: ""
        val vendorLI = sharedPref.getString(ConsentKeys.PREF_VENDOR_LEGITIMATE_INTERESTS, "") ?: ""
        val purposeLI =
            sharedPref.getString(ConsentKeys.PREF_PURPOSE_LEGITIMATE_INTERESTS, "") ?: ""

        val hasGoogleConsent = hasAttribute(vendorConsents, GOOGLE_ID)
        val hasGoogleLI = hasAttribute(vendorLI, GOOGLE_ID)

        // Same as canShowAnyAds, except that purposes 3 and 4 also need explicit consent rather
        // than legitimate interest.
        return hasConsentFor(
            listOf(
                ConsentKeys.STORE_ACCESS_ID,
                ConsentKeys.CREATE_PERSONALISED_ADS_PROFILE,
                ConsentKeys.SELECT_PERSONALISED_ADS
            ),
            purposeConsents,
            hasGoogleConsent
        ) &&
                hasConsentOrLegitimateInterestFor(
                    listOf(
                        ConsentKeys.BASIC_ADS_ID,
                        ConsentKeys.MEASURE_AD_PERFORMANCE,
                        ConsentKeys.APPLY_MARKET_RESEARCH,
                        ConsentKeys.DEVELOP_AND_IMPROVE_PRODUCTS
                    ),
                    purposeConsents,
                    purposeLI,
                    hasGoogleConsent,
                    hasGoogleLI
                )
    }

    private fun hasAttribute(input: String, index: Int): Boolean {
        // Positions are 1-based: for input "1011", index 3 reads '1' and returns true, index 2
        // returns false, and index 5 fails the length check.
        return input.length >= index && input[index - 1] == '1'
    }

    private fun hasConsentFor(
        purposes: List<Int>,
        purposeConsent: String,
        hasVendorConsent: Boolean
    ): Boolean {
        purposes.forEach {
            if (!hasAttribute(purposeConsent, it)) {
                return false
            }
        }
        // Passing every purpose is not enough, because the vendor must also consent; an empty
        // purpose list returns that flag alone.
        return hasVendorConsent
    }

    private fun hasConsentOrLegitimateInterestFor(
        purposes: List<Int>,
        purposeConsent: String,
        purposeLI: String,
        hasVendorConsent: Boolean,
        hasVendorLI: Boolean
    ): Boolean {
        purposes.forEach {
            val purposeLIBool = hasAttribute(purposeLI, it)
            val purposeConsentBool = hasAttribute(purposeConsent, it)

            // A purpose passes on either basis, but a basis counts only when the vendor holds it
            // too: purpose consent with vendor consent, or purpose legitimate interest with vendor
            // legitimate interest.
            val hasConsent = purposeConsentBool && hasVendorConsent
            val hasLegitimateInterest = purposeLIBool && hasVendorLI

            if (!(hasConsent || hasLegitimateInterest)) {
                return false
            }
        }
        // Reached only when no purpose failed, so an empty list returns true.
        return true
    }
}

/**
 * Holds the TCF SharedPreferences key names read by the consent checks; the numbers are positions
 * within those strings.
 */
object ConsentKeys {
    const val PREF_PURPOSE_CONSENT = "IABTCF_PurposeConsents"
    const val PREF_VENDOR_CONSENT = "IABTCF_VendorConsents"
    const val PREF_VENDOR_LEGITIMATE_INTERESTS = "IABTCF_VendorLegitimateInterests"
    const val PREF_PURPOSE_LEGITIMATE_INTERESTS = "IABTCF_PurposeLegitimateInterests"

    /**
     * User's consent for Purpose 1: Store and/or access information on a device
     */
    const val STORE_ACCESS_ID = 1

    /**
     * User's consent for Purpose 2: Select basic ads
     */
    const val BASIC_ADS_ID = 2

    /**
     * User's consent for Purpose 3: Create a personalised ads profile
     */
    const val CREATE_PERSONALISED_ADS_PROFILE = 3

    /**
     * User's consent for Purpose 4: Select personalised ads
     */
    const val SELECT_PERSONALISED_ADS = 4

    /**
     * User's consent for Purpose 7: Measure ad performance
     */
    const val MEASURE_AD_PERFORMANCE = 7

    /**
     * User's consent for Purpose 9: Apply market research to generate audience insights
     */
    const val APPLY_MARKET_RESEARCH = 9

    /**
     * User's consent for Purpose 10: Develop and improve products
     */
    const val DEVELOP_AND_IMPROVE_PRODUCTS = 10
}

/**
 * Vendor whose consent and legitimate interest are checked in the vendor strings.
 */
const val GOOGLE_ID = 755
/**
 * Key and values read by isGDPRUser to decide whether GDPR applies.
 */
const val IABTCF_GDPR_APPLIES_KEY = "IABTCF_gdprApplies"
const val IABTCF_VALUE_GDPR_APPLIES = 1
const val IABTCF_VALUE_GDPR_DOES_NOT_APPLY = 0
