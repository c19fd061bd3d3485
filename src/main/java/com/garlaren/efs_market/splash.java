/*
 * Shows the splash layout, animates the slogan, and closes itself after 2000 ms through a delayed
 * `Handler` post. For Arabic the slogan gets Arabic text; otherwise the logo is swapped for `icon`
 * and the slogan is hidden.
 */
package com.garlaren.efs_market;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


            StartAnimations();

        // The delayed `finish` is independent of the animation, so the screen closes after 2000 ms
        // whether or not the animation has ended.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                finish();
            }
        }, 2000);


    }




    private void StartAnimations() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
        anim.reset();

        Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.alpha);
        anim2.reset();

        // Of the three loaded animations, only this translate one is started.
        Animation trans = AnimationUtils.loadAnimation(this, R.anim.translate);
        trans.reset();

        TextView slogan = findViewById(R.id.slog);
        ImageView logoimage = findViewById(R.id.logo);
        Globals globals = Globals.getInstance();
        if (globals.GetPref("lang",this).equals("arabic")) {

            slogan.setText("تسوق من المتاجر من حولك");
        }
        else {
            // The English case swaps the logo and hides the slogan, though the translate animation
            // is still started on the hidden view.
            logoimage.setImageResource(R.drawable.icon);
            slogan.setVisibility(View.GONE);


        }


        // Clearing first makes the animation always start from its beginning.
        slogan.clearAnimation();
        slogan.startAnimation(trans);


    }




}
