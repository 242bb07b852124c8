/*
 * Lets the user search a remote song catalogue, scroll through the results and get a playable link
 * for a tapped song. search() stores the query and calls getList, which reloads the first page
 * into the adapter. Pull-to-refresh repeats getList with the stored query, and reaching the end of
 * the list calls getLoad, which appends the page the adapter reports as next. Tapping a row calls
 * getMp3Url, which asks for the track URL and opens a DownloadDialog when one comes back. All
 * requests use the view fields set up in onCreateView, and isLoaded holds back search() until
 * those views exist.
 */
package com.evrarex.hidden.spy.camera.detector.fragments;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evrarex.hidden.spy.camera.detector.AutoLoadListView;
import com.evrarex.hidden.spy.camera.detector.Music;
import com.evrarex.hidden.spy.camera.detector.PageViewModel;
import com.evrarex.hidden.spy.camera.detector.R;
import com.evrarex.hidden.spy.camera.detector.Utils;
import com.evrarex.hidden.spy.camera.detector.adapter.KGAdapter;
import com.evrarex.hidden.spy.camera.detector.dialog.DownloadDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchKGFragment extends Fragment {

    private PageViewModel pageViewModel;

    /**
     * The last query passed through search(); refresh and load-more reuse it, so it is null until
     * search() has run once.
     */
    public String q;
    public KGAdapter adapter;
    public AutoLoadListView listView;
    public SwipeRefreshLayout swipe;
    /**
     * Set in onActivityCreated, which runs after onCreateView, so search() calls made before then
     * are dropped rather than queued.
     */
    private boolean isLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ViewModel is scoped to this fragment; its text is observed below, but the observer
        // does nothing.
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main, container, false);
        swipe = root.findViewById(R.id.swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads the first page of the stored query and replaces the current
                // rows.
                getList(q);
            }
        });
        listView = root.findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Music m = adapter.getItem(position);
                getMp3Url(m);
            }
        });
        listView.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
            @Override
            public void onLoad() {
                getLoad();
            }
        });
        // A new adapter is made each time the view is created; it keeps the loaded rows and
        // supplies the page number that getLoad requests.
        adapter = new KGAdapter(getActivity());
        listView.setAdapter(adapter);
        pageViewModel.getText().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {

            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views and adapter were built in onCreateView, so from here search() can use swipe
        // and adapter.
        isLoaded = true;
    }

    public void search(String q) {
        if (isLoaded) {
            this.q = q;
            getList(q);
        }
    }

    /**
     * Shows the refresh spinner and requests page 1 with up to 100 results. The reply replaces the
     * adapter contents, and an error empties them.
     */
    public void getList(String q) {
        swipe.setRefreshing(true);
        // Uri.encode percent-escapes the query, so "love song" is sent as "love%20song".
        String url = "http://mobilecdn.kugou.com/api/v3/search/song?keyword=" + Uri.encode(q) + "&page=1&pagesize=100&format=json";
        OkHttpUtils.get().url(url).addHeader("referer", "http://m.kugou.com/v2/static/html/search.html")
                .addHeader("user-agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build().execute(new Callback<List<Music>>() {
            @Override
            public List<Music> parseNetworkResponse(Response response, int id) throws Exception {
                String jsonString = response.body().string();
                JSONObject jo = new JSONObject(jsonString);
                ArrayList<Music> aus = new ArrayList<Music>();
                // A status other than 1, or a reply without data.info, yields an empty list and
                // not an error, so onResponse clears the adapter and shows no rows.
                if (jo.getInt("status") == 1) {
                    if (jo.has("data") && jo.getJSONObject("data").has("info")) {
                        JSONArray ja = jo.getJSONObject("data").getJSONArray("info");
                        if (ja != null && ja.length() > 0) {
                            for (int i = 0; i < ja.length(); i++) {
                                // getString and getInt throw when a key is missing, so one
                                // malformed entry fails the whole page instead of being skipped.
                                JSONObject o = ja.getJSONObject(i);
                                Music au = new Music();
                                au.setSongname(o.getString("songname"));
                                au.setArtistname(o.getString("singername"));
                                // The reply gives duration in seconds. Multiplying by 1000 turns
                                // 215 into 215000 ms, and both the "mm:ss" label and the stored
                                // duration use that millisecond value.
                                au.setTime(Utils.formatTime("mm:ss", o.getInt("duration") * 1000));
                                au.setDuration(o.getInt("duration") * 1000);
                                // The hash is kept as the song id; getMp3Url sends it as the
                                // lookup key for the track URL.
                                au.setSongid(o.getString("hash"));
                                aus.add(au);
                            }
                        }
                    }
                }
                return aus;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                swipe.setRefreshing(false);
                adapter.clear();
            }

            @Override
            public void onResponse(List<Music> response, int id) {
                swipe.setRefreshing(false);
                // Clearing before addPage makes a new search replace the old rows; scrolling to 0
                // then shows the first result.
                adapter.clear();
                adapter.addPage(response);
                listView.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * Requests the page number the adapter reports, for the same stored query, without the refresh
     * spinner. Results are appended, not swapped in, and both callbacks call onLoadComplete so the
     * list always leaves its loading state.
     */
    public void getLoad() {
        String url = "http://mobilecdn.kugou.com/api/v3/search/song?keyword=" + Uri.encode(q) + "&page=" + adapter.getPageNo() + "&pagesize=100&format=json";
        OkHttpUtils.get().url(url).addHeader("referer", "http://m.kugou.com/v2/static/html/search.html")
                .addHeader("user-agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build().execute(new Callback<List<Music>>() {
            @Override
            public List<Music> parseNetworkResponse(Response response, int id) throws Exception {
                String jsonString = response.body().string();
                JSONObject jo = new JSONObject(jsonString);
                ArrayList<Music> aus = new ArrayList<Music>();
                if (jo.getInt("status") == 1) {
                    if (jo.has("data") && jo.getJSONObject("data").has("info")) {
                        JSONArray ja = jo.getJSONObject("data").getJSONArray("info");
                        if (ja != null && ja.length() > 0) {
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject o = ja.getJSONObject(i);
                                Music au = new Music();
                                au.setSongname(o.getString("songname"));
                                au.setArtistname(o.getString("singername"));
                                au.setTime(Utils.formatTime("mm:ss", o.getInt("duration") * 1000));
                                au.setDuration(o.getInt("duration") * 1000);
                                au.setSongid(o.getString("hash"));
                                aus.add(au);
                            }
                        }
                    }
                }
                return aus;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                listView.onLoadComplete();
            }

            @Override
            public void onResponse(List<Music> response, int id) {
                // An empty page is not added, so the adapter's contents stay as they were when the
                // results run out.
                if (response.size() > 0) {
                    adapter.addPage(response);
                }
                listView.onLoadComplete();
            }
        });
    }

    /**
     * Shows a progress dialog, then asks for the play URL using the song hash and a key built from
     * it by Utils.getKey. The parser writes the URL into the same Music object it was given and
     * returns it, so the tapped item itself carries mp3url afterwards.
     */
    public void getMp3Url(final Music music) {
        final ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage("loading");
        pd.show();
        String url = "http://trackercdn.kugou.com/i/v2/?hash=" + music.getSongid() + "&key=" + Utils.getKey(music.getSongid()) + "&pid=3&behavior=play&cmd=25&version=8990";
        OkHttpUtils.get().url(url)
                .addHeader("user-agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build().execute(new Callback<Music>() {
            @Override
            public Music parseNetworkResponse(Response response, int id) throws Exception {
                String jsonString = response.body().string();
                JSONObject jo = new JSONObject(jsonString);
                JSONArray ja = jo.getJSONArray("url");
                // Only the first entry of the url array is used. An empty array leaves mp3url as
                // it was, and onResponse then reports no music if it is still empty.
                if (ja != null && ja.length() > 0) {
                    music.setMp3url(ja.get(0).toString());
                }
                return music;
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                e.printStackTrace();
                // The fragment may have been detached while the request was in flight, and then
                // getActivity() would no longer give a usable context for the toast, so the
                // callback returns early.
                if (!isAdded()) {
                    return;
                }
                pd.dismiss();
                Toast.makeText(getActivity(), "There is no music", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Music response, int id) {
                if (!isAdded()) {
                    return;
                }
                pd.dismiss();
                // A null or empty URL counts as no result and shows a toast; otherwise a
                // DownloadDialog for this song is shown under the tag "download".
                if (!TextUtils.isEmpty(response.getMp3url())) {
                    DownloadDialog dg = DownloadDialog.newInstance(response);
                    dg.show(getFragmentManager(), "download");
                } else {
                    Toast.makeText(getActivity(), "There is no music", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
