/*
 * A screen that only records itself: onCreate stores the live instance in the static fa, and each
 * new instance replaces the one before it.
 */
package com.belbenor.backgroundchanger;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Keeps itself in fa, so that cortar can finish it.
 */
public class EraseActivity extends AppCompatActivity {
    public static Activity fa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fa = this;
    }
}
