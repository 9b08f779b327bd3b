/*
 * Immutable pair of a perk's code and its display label; both are fixed at construction and only
 * read afterwards.
 */
package com.jalvivio.client.android.app.activity;

/**
 * One selectable perk row of the enrolment and edit-account forms, copied from the enrolment
 * config's selection values. The code is the perk's number as text.
 */
public class PerksItem {
    private final String code;
    private final String label;

    public PerksItem(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
