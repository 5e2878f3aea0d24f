package com.meldenex.carwrapper.android;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashSet;

/**
 * Lets a pro user choose which selectors the store lists.
 */
public class CustomizeSettingsSelectorsActivity extends AppCompatActivity {

    /**
     * The ids of the selectors the store shows to a pro user. A null items means no choice was
     * made, and every selector is shown.
     */
    public static class VisibleSelectors {
        public HashSet<Long> items;

        public VisibleSelectors(HashSet<Long> items) {
            this.items = items;
        }
    }
}
