/*
 * Takes the referrer extra from an install broadcast and URL-encodes it as UTF-8. When the result
 * is non-empty, it saves it in preferences and reports it to the tracker as both a user property
 * and a custom key.
 */
package org.garvivo.android.inuharikostamp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.stamp.AppPrefs;

import util.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String referrer = "";
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // getString can return null here; the isEmpty check below treats that the same as an
            // empty referrer.
            referrer = bundle.getString("referrer");
            if (referrer != null) {
                try {
                    referrer = URLEncoder.encode(referrer, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // The placeholder replaces the referrer, so an encoding failure is still
                    // recorded.
                    referrer = "urlencode_error";
                }
            }
        }
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        AppPrefs.getInstance().setInstallReferrer(referrer);
        Tracker.getInstance().setUserProperty("install_referrer", referrer);
        Tracker.getInstance().setCustomKey("install_referrer", referrer);
    }
}
