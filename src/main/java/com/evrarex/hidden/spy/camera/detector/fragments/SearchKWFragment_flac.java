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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evrarex.hidden.spy.camera.detector.AutoLoadListView;
import com.evrarex.hidden.spy.camera.detector.Music;
import com.evrarex.hidden.spy.camera.detector.PageViewModel;
import com.evrarex.hidden.spy.camera.detector.R;
import com.evrarex.hidden.spy.camera.detector.Utils;
import com.evrarex.hidden.spy.camera.detector.adapter.KWAdapter;
import com.evrarex.hidden.spy.camera.detector.dialog.DownloadDialog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchKWFragment_flac extends Fragment {

    private PageViewModel pageViewModel;
    private static final String ARG_SECTION_NUMBER = "section_number";
    public SwipeRefreshLayout swipe;
    public AutoLoadListView listView;
    public KWAdapter adapter;
    public String q;

    public static SearchKWFragment_flac newInstance(int index) {
        SearchKWFragment_flac fragment = new SearchKWFragment_flac();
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
                Music music = adapter.getItem(position);
                getMp3Url(music);
            }
        });
        listView.setOnLoadListener(new AutoLoadListView.OnLoadListener() {
            @Override
            public void onLoad() {
                getLoad();
            }
        });

        adapter = new KWAdapter(getActivity());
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

    public void getList(String q) {
        swipe.setRefreshing(true);
        OkHttpUtils.get()
                .url("http://search.kuwo.cn/r.s?client=kt&all=" + Uri.encode(q) + "&pn=0&rn=100&uid=YOUR_KUWO_UID&ver=kwplayer_ar_99.99.99.99&vipver=1&ft=music&cluster=0&strategy=2012&encoding=utf8&rformat=json&vermerge=1&mobi=1")
                .addHeader("user-agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build()
                .execute(new Callback<List<Music>>() {
                    @Override
                    public List<Music> parseNetworkResponse(okhttp3.Response response, int id) throws Exception {
                        JSONObject json = new JSONObject(response.body().string());
                        List<Music> list = new ArrayList<>();
                        JSONArray data = json.getJSONArray("abslist");
                        if (data != null && data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                Music music = new Music();
                                JSONObject item = data.getJSONObject(i);
                                music.setSongid(item.getString("MUSICRID").replace("MUSIC_", ""));
                                music.setSongname(item.getString("SONGNAME"));
                                music.setArtistname(item.getString("ARTIST"));
                                music.setDuration(Integer.parseInt(item.getString("DURATION")));
                                music.setTime(Utils.formatTime("mm:ss", music.getDuration() * 1000));
                                list.add(music);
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

    public void getLoad() {
        OkHttpUtils.get()
                .url("http://search.kuwo.cn/r.s?client=kt&all=" + Uri.encode(q) + "&pn=" + adapter.getPageNo() + "&rn=100&uid=YOUR_KUWO_UID&ver=kwplayer_ar_99.99.99.99&vipver=1&ft=music&cluster=0&strategy=2012&encoding=utf8&rformat=json&vermerge=1&mobi=1")
                .addHeader("user-agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build()
                .execute(new Callback<List<Music>>() {
                    @Override
                    public List<Music> parseNetworkResponse(okhttp3.Response response, int id) throws Exception {
                        JSONObject json = new JSONObject(response.body().string());
                        List<Music> list = new ArrayList<>();
                        JSONArray data = json.getJSONArray("abslist");
                        if (data != null && data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                Music music = new Music();
                                JSONObject item = data.getJSONObject(i);
                                music.setSongid(item.getString("MUSICRID").replace("MUSIC_", ""));
                                music.setSongname(item.getString("SONGNAME"));
                                music.setArtistname(item.getString("ARTIST"));
                                music.setDuration(Integer.parseInt(item.getString("DURATION")));
                                music.setTime(Utils.formatTime("mm:ss", music.getDuration() * 1000));
                                list.add(music);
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
                        listView.onLoadComplete();
                        if (response.size() > 0)
                            adapter.addPage(response);
                    }
                });
    }

    public void getMp3Url(final Music music) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("loading");
        progressDialog.show();
        OkHttpUtils.get()
                .url("http://www.kuwo.cn/url?format=flac&rid=" + music.getSongid() + "&response=url&type=convert_url3&br=2000kmp3&from=web&t=1575964755748&reqId=f5f45551-1b22-11ea-9621-9fa471ffaaa8")
                .addHeader("user-agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build()
                .execute(new Callback<Music>() {
                    @Override
                    public Music parseNetworkResponse(okhttp3.Response response, int id) throws Exception {
                        JSONObject json = new JSONObject(response.body().string());
                        String url = json.getString("url");
                        if (!TextUtils.isEmpty(url)) {
                            music.setMp3url(url);
                        }
                        return music;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        if (!isAdded()) {
                            return;
                        }
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(), "There is no music", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResponse(Music response, int id) {
                        if (!isAdded()) {
                            return;
                        }
                        progressDialog.dismiss();
                        if (!TextUtils.isEmpty(response.getMp3url())) {
                            DownloadDialog.newInstance(response).show(getFragmentManager(), "download");
                        }
                    }
                });
    }

}
