/*
 * Callback that receives the clicked view, its list position and whether the click was long.
 */
package com.garlaren.efs_market;

import android.view.View;

public interface ItemClickListener {
    void onClick(View view, int position, boolean isLongClick);
}
