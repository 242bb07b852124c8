/*
 * Hosts the search screen: a three-tab ViewPager of source fragments, one search field with a
 * button, and a MediaPlayer that fragments reach through getMediaPlayer(). A search from the
 * keyboard's search action or from the button trims the text and passes it to each attached
 * fragment of the three source types, so every source runs the same query. The player is created
 * in onCreate and released in onDestroy, so it exists only while the activity lives.
 */
package com.evrarex.hidden.spy.camera.detector;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evrarex.hidden.spy.camera.detector.fragments.SearchKGFragment;
import com.evrarex.hidden.spy.camera.detector.fragments.SearchKWFragment_flac;
import com.evrarex.hidden.spy.camera.detector.fragments.SearchSharedFragment;

public class MainActivity extends AppCompatActivity {

    private static final String[] TITLES = {"KG", "KW FLAC", "Shared"};

    private MediaPlayer mediaPlayer;
    private EditText etSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mediaPlayer = new MediaPlayer();

        ViewPager pager = findViewById(R.id.pager);
        // There are three pages, so a limit of 2 keeps all of them attached from any position, and
        // search() finds every fragment even when only one is on screen.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0 and 1 pick their own fragment, and any other position, here only 2,
                // gets the Shared one.
                if (position == 0) {
                    return new SearchKGFragment();
                }
                if (position == 1) {
                    return SearchKWFragment_flac.newInstance(2);
                }
                return SearchSharedFragment.newInstance(3);
            }

            @Override
            public int getCount() {
                // The page count comes from TITLES, so adding a title adds a page, and getItem
                // gives that page another Shared fragment unless it gets its own branch.
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });

        etSearch = findViewById(R.id.et_search);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    // Returning true consumes the search action; other editor actions return false
                    // and get default handling.
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.bt_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    private void search() {
        String q = etSearch.getText().toString().trim();
        // Fragments of other types are skipped, and a query that is empty after trim is still
        // passed on.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchKGFragment) {
                ((SearchKGFragment) fragment).search(q);
            } else if (fragment instanceof SearchKWFragment_flac) {
                ((SearchKWFragment_flac) fragment).search(q);
            } else if (fragment instanceof SearchSharedFragment) {
                ((SearchSharedFragment) fragment).search(q);
            }
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }
}
