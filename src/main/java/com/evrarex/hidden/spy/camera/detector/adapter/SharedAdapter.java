package com.evrarex.hidden.spy.camera.detector.adapter;

import android.content.Context;

/** Shared pages by the server's token, not by number. */
public class SharedAdapter extends MusicAdapter {

    public SharedAdapter(Context context) {
        super(context);
    }
}
