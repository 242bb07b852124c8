package com.evrarex.hidden.spy.camera.detector.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.evrarex.hidden.spy.camera.detector.MainActivity;
import com.evrarex.hidden.spy.camera.detector.Music;
import com.evrarex.hidden.spy.camera.detector.R;
import com.evrarex.hidden.spy.camera.detector.Utils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import okhttp3.Call;

public class DownloadDialog extends DialogFragment {

    private Music music;


    private TextView tvArtist;
    private TextView tvSongname;
    private ImageView ivClose;
    private InterstitialAd mInterstitialAd;
    public MediaPlayer player;

    public static DownloadDialog newInstance(Music music) {

        Bundle args = new Bundle();
        args.putSerializable("music", music);
        DownloadDialog fragment = new DownloadDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_download, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        music = (Music) getArguments().getSerializable("music");
        isShow = true;

    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        mHandler.removeCallbacks(mPublishRunnable);
        isShow = false;

    }

    public TextView tvOpen;
    public ProgressBar progress_download;
    public LinearLayout ll_play;
    public ProgressBar progress_loading;
    public SeekBar seek_play;
    public ImageView iv_play;
    public TextView tvTime;
    public TextView tvTimeMax;
    private TextView tvQulity;
    public Button btDownload;
    public boolean isDownload = false;
    private LinearLayout llOpen;

    public boolean isShow = false;

    private void initView(View view) {
        ivClose = view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeCallbacks(mPublishRunnable);
                player.reset();
                isShow = false;
                if (isDownload) {
                    Toast.makeText(getActivity(), "Downloading in the background...", Toast.LENGTH_LONG).show();
                }
                dismiss();
            }
        });

        iv_play = view.findViewById(R.id.iv_play);
        iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                    iv_play.setImageResource(R.mipmap.play_icon);

                } else {
                    player.start();
                    iv_play.setImageResource(R.mipmap.pause_icon);
                }
            }
        });
        progress_download = view.findViewById(R.id.progress_download);
        seek_play = view.findViewById(R.id.seek_play);
        seek_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                player.seekTo(seekBar.getProgress());
            }
        });
        ll_play = view.findViewById(R.id.ll_play);
        progress_loading = view.findViewById(R.id.progress_loading);
        tvTime = view.findViewById(R.id.tv_time);
        tvTimeMax = view.findViewById(R.id.tv_time_max);
        tvQulity = view.findViewById(R.id.tv_qulity);
        tvOpen = view.findViewById(R.id.tv_open);
        llOpen = view.findViewById(R.id.ll_open);
        llOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadFile != null) {
                    if (!downloadFile.exists()) {
                        Toast.makeText(getActivity(), "Mp3 files don't exist", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + "provider", downloadFile);

                    Intent intent = new Intent();//创建Intent对象
                    intent.setAction(Intent.ACTION_VIEW);//设置Intent action属性
                    intent.setDataAndType(uri, "audio/mpeg");//设置Intent data属性
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//给所设置文件的处理程序授予临时的读取权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//SDK>=21(Android 5.0)
                        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    }
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {//如果一个Activity可以匹配Intent
                        startActivity(intent);//启动Activity
                    } else {
                        Toast.makeText(getActivity(), "No app installed to play this file", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        player = ((MainActivity) getActivity()).getMediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                ll_play.setVisibility(View.VISIBLE);
                progress_loading.setVisibility(View.GONE);
                iv_play.setImageResource(R.mipmap.pause_icon);
                tvTime.setText(Utils.formatTime("mm:ss", mediaPlayer.getCurrentPosition()));
                tvTimeMax.setText(Utils.formatTime("mm:ss", mediaPlayer.getDuration()));
                mediaPlayer.start();
                seek_play.setProgress(0);
                seek_play.setMax(mediaPlayer.getDuration());
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                return false;
            }
        });


        tvSongname = view.findViewById(R.id.tv_songname);
        tvArtist = view.findViewById(R.id.tv_artist);

        if (music != null) {
            if (!TextUtils.isEmpty(music.getMp3url())) {
                tvSongname.setText(music.getSongname());
                tvArtist.setText(music.getArtistname());
                player.reset();
                try {
                    player.setDataSource(music.getMp3url());
                    player.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        btDownload = view.findViewById(R.id.bt_download);
        btDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();

                    AdRequest adRequest = new AdRequest.Builder().build();
                    InterstitialAd.load(getActivity(), "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                            mInterstitialAd = interstitialAd;
                            if (isShow) {
                                mInterstitialAd.show(getActivity());
                            }

                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            mInterstitialAd = null;
                        }
                    });

            }
        });
        mHandler.post(mPublishRunnable);
    }

    public File downloadFile;

    public void startDownload() {
        Log.d("zaib", music.getMp3url());
        btDownload.setVisibility(View.GONE);
        progress_download.setVisibility(View.VISIBLE);
        isDownload = true;
        String songname;
        if (TextUtils.isEmpty(music.getArtistname())) {
            songname = music.getSongname();
        } else {
            songname = music.getSongname() + " - " + music.getArtistname();
        }
        songname = toFileName(songname);
        if (!songname.endsWith(".mp3") && !songname.endsWith(".m4a") && !songname.endsWith(".flac")) {
            songname += ".mp3";
        }
        final Context context = getActivity().getApplicationContext();
        OkHttpUtils

                .get()

                .url(music.getMp3url())
                .addHeader("User-Agent", WebSettings.getDefaultUserAgent(getActivity()))
                .build()
                .execute(new FileCallBack(Utils.getSongDir(), songname) {
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        progress_download.setProgress((int) (100 * progress));
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (isShow) {
                            isDownload = false;
                            Toast.makeText(getActivity(), "Only You Can Play Song Online You Can't Download Song Because If Download Song It Aganist Of Google policy Thank You ❤❤", Toast.LENGTH_LONG).show();
                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            btDownload.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        if (response != null && response.exists()) {
                            downloadFile = response;
                            // 最后通知图库更新
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(response));
                            context.sendBroadcast(intent);
                        }
                        if (isShow) {
                            Toast.makeText(getActivity(), "jahah", Toast.LENGTH_SHORT).show();
                            isDownload = false;
                            Toast.makeText(getActivity(), "The download is complete", Toast.LENGTH_LONG).show();
                            tvOpen.setVisibility(View.VISIBLE);

                            progress_download.setVisibility(View.GONE);
                            //去评分相关
                            if (new Random().nextInt(10) == 1) {
                                if (Utils.getScoreStatus(getActivity()) == 0) {
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage("Give us a five-star review on Google play?")
                                            .setPositiveButton("Yes,I do", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Utils.launchAppDetail(getActivity(), getActivity().getPackageName());
                                                    Utils.setScoreStatus(getActivity());
                                                }
                                            })
                                            .setNegativeButton("No", null)
                                            .create()
                                            .show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onAfter(int id) {
                    }
                });
    }

    private static String toFileName(String name) {
        return name.replaceAll("[/\\\\\\u0000]", "_");
    }

    public Handler mHandler = new Handler();
    public Runnable mPublishRunnable = new Runnable() {
        @Override
        public void run() {
            if (player.isPlaying()) {
                if (player.getCurrentPosition() <= player.getDuration()) {
                    seek_play.setProgress(player.getCurrentPosition());
                    tvTime.setText(Utils.formatTime("mm:ss", player.getCurrentPosition()));
                    tvTimeMax.setText(Utils.formatTime("mm:ss", player.getDuration()));

                }
            }
            mHandler.postDelayed(mPublishRunnable, 100);
        }
    };
}
