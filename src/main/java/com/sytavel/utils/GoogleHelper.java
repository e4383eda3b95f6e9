package com.sytavel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sytavel.webservice.DataContext;

/**
 * Keeps the push-notification registration token.
 */
public class GoogleHelper {

    private static final String PREFERENCES = "GoogleHelper";
    private static final String KEY_REGISTRATION_ID = "registrationId";

    private static String registrationId;

    /** The token in memory, else the stored one, else null. */
    public static String getGCMRegistrationId() {
        if (registrationId != null) {
            return registrationId;
        }
        Context context = DataContext.getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_REGISTRATION_ID, null);
    }

    public static void setGCMRegistrationId(String id) {
        registrationId = id;
    }

    /** Stores the token so that it survives a restart; needs DataContext to be initialised. */
    public static void storeRegistrationId(String id) {
        Context context = DataContext.getContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_REGISTRATION_ID, id);
        editor.apply();
    }
}
