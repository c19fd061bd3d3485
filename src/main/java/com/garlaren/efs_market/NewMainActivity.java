/*
 * Activity that only inflates activity_new_main on creation and holds no state.
 */
package com.garlaren.efs_market;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class NewMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
    }
}
