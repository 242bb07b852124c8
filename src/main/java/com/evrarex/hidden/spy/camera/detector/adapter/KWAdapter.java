package com.evrarex.hidden.spy.camera.detector.adapter;

import android.content.Context;

/** KW counts its pages from 0. */
public class KWAdapter extends MusicAdapter {

    public KWAdapter(Context context) {
        super(context);
    }
}
