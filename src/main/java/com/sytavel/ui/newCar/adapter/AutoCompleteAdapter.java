package com.sytavel.ui.newCar.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Suggestion adapter for AutoCompleteTextView fields; filtering is ArrayAdapter's (the typed
 * text matches the start of an item or of one of its words).
 */
public class AutoCompleteAdapter extends ArrayAdapter<String> {

    public AutoCompleteAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
    }
}
