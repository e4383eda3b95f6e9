package com.sytavel.utils;

import android.content.Context;

/**
 * Preferences of the seller wizard.
 */
public class PreferencesManager {

    private static final String PREFERENCES = "PreferencesManager";
    private static final String KEY_SELLER_VERSION_LIBELLE = "sellerVersionLibelle";

    /** Stores the version label chosen in the seller wizard; "" means none. */
    public static void setSellerVersionLibelle(String libelle, Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_SELLER_VERSION_LIBELLE, libelle)
                .apply();
    }

    /** The stored version label, "" when none. */
    public static String getSellerVersionLibelle(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_SELLER_VERSION_LIBELLE, "");
    }
}
