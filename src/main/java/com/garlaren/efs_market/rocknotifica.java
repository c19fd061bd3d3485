/*
 * An activity that only shows the activity_rocknotifica layout and has no behavior of its own.
 */
package com.garlaren.efs_market;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class rocknotifica extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rocknotifica);
    }
}
