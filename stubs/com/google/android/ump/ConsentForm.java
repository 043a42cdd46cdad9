// Stand-in for Google's User Messaging Platform ConsentForm: no registry here serves the SDK.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
