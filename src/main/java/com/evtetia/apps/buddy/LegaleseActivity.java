package com.evtetia.apps.buddy;

/**
 * Shows the privacy policy and the terms of use, as the FAQ screen shows its text.
 */
public class LegaleseActivity extends FAQActivity {

    @Override
    protected int layoutId() {
        return R.layout.activity_legalese;
    }
}
