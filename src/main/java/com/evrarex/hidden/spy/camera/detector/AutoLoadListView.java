/*
 * Turns list scrolling into page requests, one at a time. The constructor makes the view its own
 * scroll listener, and onScroll calls the OnLoadListener when the last row is visible. isLoading
 * then blocks further calls until the owner calls onLoadComplete().
 */
package com.evrarex.hidden.spy.camera.detector;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its OnLoadListener for the next page once its last row shows,
 * and not again until onLoadComplete().
 */
public class AutoLoadListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadListener {
        void onLoad();
    }

    private OnLoadListener onLoadListener;
    private boolean isLoading = false;

    public AutoLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void onLoadComplete() {
        isLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount > 0 stops an empty list from asking, because there 0 + 0 >= 0 holds. With
        // rows 5 to 9 of 10 visible, 5 + 5 >= 10 and a load starts.
        if (!isLoading && onLoadListener != null && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            isLoading = true;
            onLoadListener.onLoad();
        }
    }
}
