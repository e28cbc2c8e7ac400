/*
 * Shows the game's main screen as a text view with the app name, and records that view in the
 * static rootView before making it the content view.
 */
package com.my.evolution2.nativelibrary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The game's main screen. The engine that fills it is not part of this project: a plain view
 * stands in for the engine's view.
 */
public class Evo2Activity extends Activity
{
    /** The view the game draws in; Evo2LibraryApplication.getSafeInsets reads its insets. */
    public static View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(R.string.app_name);
        // rootView is static, so it holds the view of the most recently created screen; each new
        // onCreate replaces it.
        rootView = view;
        setContentView(view);
    }
}
