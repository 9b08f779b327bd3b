/*
 * Plain ListView subclass whose own type lets the sign-up form recognise its perks list; it adds
 * no behaviour.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list view of the sign-up form's perks (R.id.perks in signup_activity); SignUpActivity tells
 * it apart from the form's text fields when it marks a field in error.
 */
public class RewardsListView extends ListView {

    /**
     * The two-argument constructor is the one the layout inflater calls when it builds the view
     * from XML.
     */
    public RewardsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
