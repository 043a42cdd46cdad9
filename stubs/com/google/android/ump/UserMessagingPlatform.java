// Stand-in for Google's User Messaging Platform: no registry here serves the SDK, and the consent
// service is not rebuilt. The consent status outlives the process in a preferences file of its
// own; the person's choices (the IAB TCF strings in the default preferences) are left to the
// caller. Answers come on the main looper and need an active network.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final int STATUS_UNKNOWN = 0;
    private static final int STATUS_NOT_REQUIRED = 1;
    private static final int STATUS_REQUIRED = 2;
    private static final int STATUS_OBTAINED = 3;
    private static final int ERROR_CODE_INTERNET = 2;
    private static final String STATUS_KEY = "consentStatus";

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new StoredConsentInformation(context.getApplicationContext());
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        Context context = activity.getApplicationContext();
        onMainLooper(() -> {
            if (status(context) != STATUS_REQUIRED) {
                listener.onConsentFormDismissed(null);
            } else if (!hasNetwork(context)) {
                listener.onConsentFormDismissed(new FormError(ERROR_CODE_INTERNET, "No active network."));
            } else {
                // Here a required form is never shown: the status turns to obtained at once with
                // no choice made. The real User Messaging Platform shows the consent form to the
                // person instead.
                setStatus(context, STATUS_OBTAINED);
                listener.onConsentFormDismissed(null);
            }
        });
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("user_messaging_platform", Context.MODE_PRIVATE);
    }

    private static int status(Context context) {
        return preferences(context).getInt(STATUS_KEY, STATUS_UNKNOWN);
    }

    private static void setStatus(Context context, int status) {
        preferences(context).edit().putInt(STATUS_KEY, status).apply();
    }

    private static boolean hasNetwork(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static void onMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class StoredConsentInformation implements ConsentInformation {
        private final Context context;

        StoredConsentInformation(Context context) {
            this.context = context;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            onMainLooper(() -> {
                if (!hasNetwork(context)) {
                    onFailure.onConsentInfoUpdateFailure(new FormError(ERROR_CODE_INTERNET, "No active network."));
                    return;
                }
                ConsentDebugSettings debugSettings = parameters.consentDebugSettings;
                boolean inEea = debugSettings != null
                        && debugSettings.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
                if (status(context) != STATUS_OBTAINED) {
                    // Whether consent is required depends here only on the debug geography passed
                    // in. The real service also decides from where the device is.
                    setStatus(context, inEea ? STATUS_REQUIRED : STATUS_NOT_REQUIRED);
                }
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public boolean canRequestAds() {
            int status = status(context);
            return status == STATUS_OBTAINED || status == STATUS_NOT_REQUIRED;
        }

        @Override
        public void reset() {
            setStatus(context, STATUS_UNKNOWN);
        }
    }
}
