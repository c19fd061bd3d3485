/*
 * Builds the app's loading dialog: ctor makes it indeterminate and non-cancelable, and onCreate,
 * which runs when the dialog is first shown, swaps in the dialog_loading layout and writes the
 * stored text into it.
 */
package com.garlaren.efs_market;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's loading box: a spinner with a text, not cancelable. ctor does not show it.
 */
public final class customloading extends ProgressDialog {

    private final String text;

    private customloading(Context context, String text) {
        super(context);
        this.text = text;
    }

    public static ProgressDialog ctor(Context context, String text) {
        customloading dialog = new customloading(context, text);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The text is applied only after setContentView, because loading_text exists only once
        // this layout is in place.
        setContentView(R.layout.dialog_loading);
        ((TextView) findViewById(R.id.loading_text)).setText(text);
    }
}
