/*
 * Keeps one growing list of Music rows and a count of the pages added. addPage appends rows and
 * counts a page, clear empties the list and resets the count, and both notify the ListView so it
 * redraws. The fragments read getPageNo() to choose the next request, and subclasses change only
 * that number.
 */
package com.evrarex.hidden.spy.camera.detector.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrarex.hidden.spy.camera.detector.Music;
import com.evrarex.hidden.spy.camera.detector.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one source's search results, page by page. getPageNo() is the next page in 0-based
 * numbering; a source that counts from 1 overrides it.
 */
public class MusicAdapter extends BaseAdapter {

    private final Context context;
    private final List<Music> list = new ArrayList<>();
    /**
     * Counts pages, not rows, since the last clear; it is protected so subclasses can offset it.
     */
    protected int pages = 0;

    public MusicAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        list.clear();
        pages = 0;
        notifyDataSetChanged();
    }

    public void addPage(List<Music> page) {
        list.addAll(page);
        pages++;
        notifyDataSetChanged();
    }

    public int getPageNo() {
        return pages;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Music getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same id names a different song after clear() and a new search.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is passed and inflates item_music only when none is.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_music, parent, false);
        }
        Music music = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_songname)).setText(music.getSongname());
        ((TextView) convertView.findViewById(R.id.tv_artist)).setText(music.getArtistname());
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(music.getTime());
        return convertView;
    }
}
