package com.evrarex.hidden.spy.camera.detector.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evrarex.hidden.spy.camera.detector.AutoLoadListView;
import com.evrarex.hidden.spy.camera.detector.Music;
import com.evrarex.hidden.spy.camera.detector.PageViewModel;
import com.evrarex.hidden.spy.camera.detector.R;
import com.evrarex.hidden.spy.camera.detector.adapter.SharedAdapter;
import com.evrarex.hidden.spy.camera.detector.dialog.DownloadDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchSharedFragment extends Fragment {

    private PageViewModel pageViewModel;
    private static final String ARG_SECTION_NUMBER = "section_number";
    public SwipeRefreshLayout swipe;
    public AutoLoadListView listView;
    public SharedAdapter adapter;
    public String q;

    public static SearchSharedFragment newInstance(int index) {
        SearchSharedFragment fragment = new SearchSharedFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);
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
                getList(q);
            }
        });

        listView = root.findViewById(R.id.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DownloadDialog.newInstance(adapter.getItem(position)).show(getFragmentManager(), "download");
            }
        });
        listView.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
            @Override
            public void onLoad() {
                load();
            }
        });

        adapter = new SharedAdapter(getActivity());

        listView.setAdapter(adapter);
        pageViewModel.getText().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {

            }
        });
        return root;
    }

    private boolean isLoaded = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isLoaded = true;
    }

    public void search(String q) {
        if (isLoaded) {
            this.q = q;
            getList(q);
        }
    }

    // null once the server reports no further page
    public String pageToken = "";

    public void getList(String q) {
        swipe.setRefreshing(true);
        pageToken = "";
        OkHttpUtils.get()
                .url("https://backend.amoyshare.com:8081/web/free-mp3-finder/query?q=" + Uri.encode(q) + "&type=4shared&pageToken=" + pageToken)
                .build()
                .execute(new Callback<List<Music>>() {
                    @Override
                    public List<Music> parseNetworkResponse(okhttp3.Response response, int id) throws Exception {
                        List<Music> list = new ArrayList<>();
                        JSONObject resdata = new JSONObject(response.body().string());
                        if (resdata.has("data")) {
                            JSONObject data = resdata.getJSONObject("data");
                            if (data.has("items")) {
                                JSONArray items = data.getJSONArray("items");
                                if (items != null && items.length() > 0) {
                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject item = items.getJSONObject(i);
                                        Music music = new Music();
                                        music.setSongname(item.getString("title"));
                                        music.setArtistname("");
                                        music.setTime("");
                                        music.setDuration(0);
                                        music.setMp3url("https://backend.amoyshare.com:8081/web" + item.getString("downloadurl"));
                                        list.add(music);
                                    }
                                }
                            }
                            if (data.has("pageIndex")) {
                                JSONObject pageIndex = data.getJSONObject("pageIndex");
                                Object obj = pageIndex.get("nextPageToken");
                                if (!"null".equals(obj.toString())) {
                                    pageToken = "" + obj;
                                } else {
                                    pageToken = null;
                                }
                            }
                        }
                        return list;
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
                        adapter.clear();
                        adapter.addPage(response);
                        listView.smoothScrollToPosition(0);
                    }
                });
    }

    public void load() {
        if (pageToken == null) {
            listView.onLoadComplete();
            return;
        }
        OkHttpUtils.get()
                .url("https://backend.amoyshare.com:8081/web/free-mp3-finder/query?q=" + Uri.encode(q) + "&type=4shared&pageToken=" + pageToken)
                .build()
                .execute(new Callback<List<Music>>() {
                    @Override
                    public List<Music> parseNetworkResponse(okhttp3.Response response, int id) throws Exception {
                        List<Music> list = new ArrayList<>();
                        JSONObject resdata = new JSONObject(response.body().string());
                        if (resdata.has("data")) {
                            JSONObject data = resdata.getJSONObject("data");
                            if (data.has("items")) {
                                JSONArray items = data.getJSONArray("items");
                                if (items != null && items.length() > 0) {
                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject item = items.getJSONObject(i);
                                        Music music = new Music();
                                        music.setSongname(item.getString("title"));
                                        music.setArtistname("");
                                        music.setTime("");
                                        music.setDuration(0);
                                        music.setMp3url("https://backend.amoyshare.com:8081/web" + item.getString("downloadurl"));
                                        list.add(music);
                                    }
                                }
                            }
                            if (data.has("pageIndex")) {
                                JSONObject pageIndex = data.getJSONObject("pageIndex");
                                Object obj = pageIndex.get("nextPageToken");
                                if (!"null".equals(obj.toString())) {
                                    pageToken = "" + obj;
                                } else {
                                    pageToken = null;
                                }
                            }
                        }
                        return list;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        listView.onLoadComplete();
                    }

                    @Override
                    public void onResponse(List<Music> response, int id) {
                        adapter.addPage(response);
                        listView.onLoadComplete();
                    }
                });
    }
}
