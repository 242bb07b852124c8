/*
 * Offsets MusicAdapter's page count by one, so a fresh or cleared list asks for page 1, then 2.
 */
package com.evrarex.hidden.spy.camera.detector.adapter;

import android.content.Context;

/** KG counts its pages from 1. */
public class KGAdapter extends MusicAdapter {

    public KGAdapter(Context context) {
        super(context);
    }

    @Override
    public int getPageNo() {
        return pages + 1;
    }
}
