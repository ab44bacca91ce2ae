/*
 * Callback that receives a finished list of offers, integer progress updates, or notice that the
 * work was cancelled.
 */
package com.samsung.samsungupick.interfaces;

import com.samsung.samsungupick.models.Offer;

import java.util.ArrayList;

public interface OnAPIResultListener {

    void onPostExecution(ArrayList<Offer> offers);

    void onProgress(Integer id);

    void onCancelled();
}
