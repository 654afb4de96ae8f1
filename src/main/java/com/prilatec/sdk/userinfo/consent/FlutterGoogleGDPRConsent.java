/*
 * Connects a GoogleGDPRConsent helper to Dart over a Flutter MethodChannel. initChannel creates
 * the channel once and routes each incoming method name to the matching wrapper, which forwards to
 * the helper and replies through result. setListener registers callbacks that push consent and
 * form events back to Dart as invokeMethod calls on the same channel. Each callback uses mChannel
 * directly, so initChannel must run before any callback fires. Form errors reach Dart as one
 * formatted string holding the message and the code.
 */
package com.prilatec.sdk.userinfo.consent;

import android.app.Activity;

import com.prilatec.sdk.LogUtil;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterGoogleGDPRConsent {
    /**
     * Kept so the dismissal callback can reach the application context for Consent.
     */
    private Activity activity;
    /**
     * The Dart side must open its channel under this exact name.
     */
    public final String channelNm = "com.bidmad.sdk.GoogleGDPR/Flutter";
    /**
     * Null until initChannel runs, and every listener callback reads it.
     */
    private MethodChannel mChannel;
    private GoogleGDPRConsent googleGDPRConsent;

    public FlutterGoogleGDPRConsent(Activity activity) {
        this.activity = activity;
        // The helper is private, assigned only here, and never reassigned, so it is non-null for
        // the whole life of this object.
        googleGDPRConsent = new GoogleGDPRConsent(activity);
    }

    public void setListener() {
        if(googleGDPRConsent != null) {
            googleGDPRConsent.setListener(new GoogleGDPRListener() {
                @Override
                public void onConsentInfoUpdateSuccess() {
                    mChannel.invokeMethod("onConsentInfoUpdateSuccess", null);
                }

                @Override
                public void onConsentInfoUpdateFailure(FormError formError) {
                    // For example, message "Timeout" with code 2 becomes "Error [Message :
                    // Timeout][Code : 2]".
                    mChannel.invokeMethod("onConsentInfoUpdateFailure", "Error [Message : " + formError.getMessage()+ "][Code : " + formError.getErrorCode()+ "]");
                }

                @Override
                public void onConsentFormLoadSuccess() {
                    mChannel.invokeMethod("onConsentFormLoadSuccess", null);
                }

                @Override
                public void onConsentFormLoadFailure(FormError formError) {
                    mChannel.invokeMethod("onConsentFormLoadFailure", "Error [Message : " + formError.getMessage()+ "][Code : " + formError.getErrorCode()+ "]");
                }

                @Override
                public void onConsentFormDismissed(FormError formError) {
                    // A dismissal without an error arrives as a null FormError. Sending a fixed
                    // text in that case avoids calling getMessage on null.
                    if (formError == null) {
                        mChannel.invokeMethod("onConsentFormDismissed", "FormError Instance is Null");
                    } else {
                        mChannel.invokeMethod("onConsentFormDismissed", "Error [Message : " + formError.getMessage()+ "][Code : " + formError.getErrorCode()+ "]");
                    }
                    // On any dismissal, stored GDPR consent is set to false only at consent
                    // status 3 with no consent obtained yet.
                    if(ConsentInformation.ConsentStatus.OBTAINED == getConsentStatus()) {
                        // The GDPR flag is written only when isConsentObtain reports false, so
                        // consent already obtained is left unchanged.
                        Consent consent = new Consent(activity.getApplicationContext());
                        if( !consent.isConsentObtain()) {
                            consent.setGdprConsent(false);
                        }
                    }
                }
            });
        }
    }

    public void setDebug(String testDeviceId, boolean isTestEurope) {
        if(googleGDPRConsent != null) {
            googleGDPRConsent.setDebug(testDeviceId, isTestEurope);
        }
    }

    public void requestConsentInfoUpdate() {
        if(googleGDPRConsent != null) {
            googleGDPRConsent.requestConsentInfoUpdate();
        }
    }

    public boolean isConsentFormAvailable() {
        if(googleGDPRConsent != null) {
            return googleGDPRConsent.isConsentFormAvailable();
        }
        return false;
    }

    /**
     * Unlike the other wrappers, this has no null check and relies on the constructor having set
     * the helper. The int it returns is the same ConsentStatus value compared with OBTAINED in the
     * dismissal callback.
     */
    public int getConsentStatus() {
        return googleGDPRConsent.getConsentStatus();
    }

    public void loadForm() {
        if(googleGDPRConsent != null) {
            googleGDPRConsent.loadForm();
        }
    }

    public void showForm() {
        if(googleGDPRConsent != null) {
            googleGDPRConsent.showForm();
        }
    }

    public void reset() {
        if(googleGDPRConsent != null) {
            googleGDPRConsent.reset();
        }
    }

    public void initChannel(BinaryMessenger flutterEngine) {
        // Repeated calls keep the first channel and handler, so a different messenger passed later
        // is ignored.
        if (mChannel == null) {
            mChannel = new MethodChannel(flutterEngine, channelNm);
            mChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                @Override
                public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                    LogUtil.write_Log("FlutterReward", "call.method = " + call.method);
                    switch (call.method) {
                        case "setListener":
                            setListener();
                            // The reply is sent right away. Consent events arrive later as
                            // separate invokeMethod calls from the registered callbacks.
                            result.success(null);
                            break;
                        case "setDebug":
                            // Both values are read from the Dart call's arguments. isTestEurope is
                            // unboxed from Boolean, so a missing or null value throws before
                            // setDebug runs, and result.success is never reached.
                            setDebug(
                                (String) call.argument("testDeviceId"),
                                (Boolean) call.argument("isTestEurope")
                            );
                            result.success(null);
                            break;
                        case "requestConsentInfoUpdate":
                            // success(null) is sent as soon as the helper call returns. The
                            // listener callbacks are the only shown way for the outcome of the
                            // update to reach Dart.
                            requestConsentInfoUpdate();
                            result.success(null);
                            break;
                        // Only these two cases reply with a value, the others with null;
                        // unknown method names get notImplemented.
                        case "isConsentFormAvailable":
                            result.success(isConsentFormAvailable());
                            break;
                        case "getConsentStatus":
                            result.success(getConsentStatus());
                            break;
                        case "loadForm":
                            loadForm();
                            result.success(null);
                            break;
                        case "showForm":
                            // Form display results are not returned here. They come back through
                            // onConsentFormDismissed when setListener has been called.
                            showForm();
                            result.success(null);
                            break;
                        case "reset":
                            reset();
                            // After reset, a new requestConsentInfoUpdate is the shown way to
                            // fetch consent state again before isConsentFormAvailable or
                            // getConsentStatus is used.
                            result.success(null);
                            break;
                        default:
                            result.notImplemented();
                            break;
                    }
                }
            });
        }
    }
}
