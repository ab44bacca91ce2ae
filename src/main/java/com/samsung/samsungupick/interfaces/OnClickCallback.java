/*
 * Click callback that passes the clicked view together with its position index.
 */
package com.samsung.samsungupick.interfaces;

import android.view.View;

public interface OnClickCallback {

    public void onClick(View v, int position);

}
