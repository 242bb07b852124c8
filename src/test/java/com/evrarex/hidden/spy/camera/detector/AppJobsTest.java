/*
 * Drives the app through MainActivity under Robolectric against a local MusicServer that holds a
 * 105-song catalogue written to a temporary file. start() builds the server and the activity, then
 * picks the three source fragments out of the fragment manager. The helpers type a query, refresh,
 * scroll to the end, tap a row or hold requests back, and most waits go through Host.idleUntil
 * with the result asserted. Tests read fragment and dialog fields such as adapter, swipe, listView
 * and isDownload directly, so those must stay visible to this package.
 */
package com.evrarex.hidden.spy.camera.detector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.evrarex.hidden.spy.camera.detector.dialog.DownloadDialog;
import com.evrarex.hidden.spy.camera.detector.fragments.SearchKGFragment;
import com.evrarex.hidden.spy.camera.detector.fragments.SearchKWFragment_flac;
import com.evrarex.hidden.spy.camera.detector.fragments.SearchSharedFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import com.zhy.http.okhttp.OkHttpUtils;

import musicserver.Host;
import musicserver.MusicServer;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the app, driven through MainActivity against the MusicServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * A fresh folder for each test holds the catalogue file and is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MusicServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SearchKGFragment kg;
    private SearchKWFragment_flac kw;
    private SearchSharedFragment shared;

    /** 105 songs "Song n" by "Singer n", 100 + n seconds long: more than one page on every source. */
    @Before
    public void start() throws Exception {
        // Each line is name|artist|seconds, so n = 7 gives "Song 7|Singer 7|107", which the KG and
        // KW tests expect to show as "01:47".
        List<String> lines = new ArrayList<>();
        for (int n = 1; n <= 105; n++) {
            lines.add("Song " + n + "|Singer " + n + "|" + (100 + n));
        }
        Path catalogue = tmp.newFile().toPath();
        Files.write(catalogue, lines);
        server = new MusicServer(catalogue);
        Host.pointAppAt(server);
        // setup() creates, starts and resumes the activity. The loop below relies on the pager
        // having attached its fragments by then; a null kg, kw or shared would make later tests
        // fail with a NullPointerException.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchKGFragment) {
                kg = (SearchKGFragment) f;
            } else if (f instanceof SearchKWFragment_flac) {
                kw = (SearchKWFragment_flac) f;
            } else if (f instanceof SearchSharedFragment) {
                shared = (SearchSharedFragment) f;
            }
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Searches through the keyboard's search action rather than the button. It returns only after
     * all three pages stop refreshing, so callers can count rows at once.
     */
    private void search(String q) throws Exception {
        EditText field = activity.findViewById(R.id.et_search);
        field.setText(q);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Host.idleUntil(this::noPageRefreshing));
    }

    /**
     * Treats a hidden refresh spinner on every source as the sign that each search has answered or
     * failed.
     */
    private boolean noPageRefreshing() {
        return !kg.swipe.isRefreshing() && !kw.swipe.isRefreshing() && !shared.swipe.isRefreshing();
    }

    private static void refresh(SwipeRefreshLayout swipe) throws Exception {
        // Reads the OnRefreshListener from SwipeRefreshLayout's private mListener field and calls
        // it, which runs a fragment's refresh without a drag gesture; the helper depends on that
        // field name.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Scrolls to the last row and waits for the next page. */
    private static void scrollToEnd(ListView list, int expectedRows) throws Exception {
        // Selecting the last row makes it visible, which starts AutoLoadListView's load.
        // expectedRows is the total after that page arrives, for example 105 after KG's page 2.
        list.setSelection(list.getCount() - 1);
        assertTrue(Host.idleUntil(() -> list.getCount() == expectedRows));
    }

    private DownloadDialog pick(ListView list, int row) throws Exception {
        // Clicks through the ListView so the fragment's item-click handling runs. It then waits
        // until the "download" fragment exists and has built its Dialog.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(Host.idleUntil(() -> dialog() != null && dialog().getDialog() != null));
        return dialog();
    }

    /** Holds every request back for 300 ms, so that the user acts before its answer. */
    private void holdRequests() {
        // Replaces the app's OkHttp client. Interceptors run in the order they are added, so each
        // call first parks its thread for 300 ms and only then goes on to Host.toServer(server).
        OkHttpUtils.initClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            LockSupport.parkNanos(300_000_000L);
            return chain.proceed(chain.request());
        }).addInterceptor(Host.toServer(server)).build());
    }

    /** Lets held answers reach the app. */
    private static void awaitHeldAnswers() throws Exception {
        // 500 ms outlasts the 300 ms hold, and idling the main looper then delivers the callbacks
        // that the finished requests posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first row, then leaves the app (back on the loading dialog, back again) before the song's address comes. */
    private void pickThenLeave(ListView list) throws Exception {
        // Holding requests first keeps the song's address from arriving before the activity is
        // destroyed. The test then checks that the late answer reaching a destroyed activity
        // throws nothing.
        holdRequests();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowDialog.getLatestDialog().cancel();
        controller.pause().stop().destroy();
        awaitHeldAnswers();
    }

    private DownloadDialog dialog() {
        // Finds the dialog by its fragment tag, so this returns null before any pick and after a
        // dismissal.
        return (DownloadDialog) activity.getSupportFragmentManager().findFragmentByTag("download");
    }

    /**
     * Downloads the first KG song and waits for isDownload to turn false. The failed-download test
     * shows that this also happens when the download fails.
     */
    private DownloadDialog downloadFirstSong() throws Exception {
        search("song");
        final DownloadDialog d = pick(kg.listView, 0);
        d.btDownload.performClick();
        assertTrue(Host.idleUntil(() -> !d.isDownload));
        return d;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Page titles follow TITLES in pager order, and non-null lists show that each fragment built
     * its view during setup().
     */
    @Test
    public void startShowsSearchFieldAndThreePages() {
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("KG", pager.getAdapter().getPageTitle(0));
        assertEquals("KW FLAC", pager.getAdapter().getPageTitle(1));
        assertEquals("Shared", pager.getAdapter().getPageTitle(2));
        assertNotNull(kg.listView);
        assertNotNull(kw.listView);
        assertNotNull(shared.listView);
    }

    /**
     * Uses the button path and waits on the KG row count instead of the refresh spinners. "song 7"
     * matches Song 7 and Songs 70 to 79, which makes 11 rows, and 107 s shows as "01:47".
     */
    @Test
    public void searchButtonFillsKgRows() throws Exception {
        ((EditText) activity.findViewById(R.id.et_search)).setText("song 7");
        activity.findViewById(R.id.bt_search).performClick();
        assertTrue(Host.idleUntil(() -> kg.adapter.getCount() == 11));
        View row = kg.adapter.getView(0, null, kg.listView);
        assertEquals("Song 7", ((TextView) row.findViewById(R.id.tv_songname)).getText().toString());
        assertEquals("Singer 7", ((TextView) row.findViewById(R.id.tv_artist)).getText().toString());
        assertEquals("01:47", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
    }

    /**
     * After one good search, stopping the server makes every refresh fail, and each page must then
     * show no rows rather than keep its old ones.
     */
    @Test
    public void failedSearchEmptiesEveryPage() throws Exception {
        search("song");
        server.stop();
        refresh(kg.swipe);
        refresh(kw.swipe);
        refresh(shared.swipe);
        assertTrue(Host.idleUntil(this::noPageRefreshing));
        assertEquals(0, kg.adapter.getCount());
        assertEquals(0, kw.adapter.getCount());
        assertEquals(0, shared.adapter.getCount());
    }

    /**
     * The first KG page holds 100 rows, so reaching the end loads page 2 with the remaining 5, and
     * Song 101 lands at index 100.
     */
    @Test
    public void kgListEndAppendsPageTwo() throws Exception {
        search("song");
        assertEquals(100, kg.adapter.getCount());
        scrollToEnd(kg.listView, 105);
        assertEquals("Song 101", kg.adapter.getItem(100).getSongname());
    }

    /**
     * Covers a normal pick, the no-music toast for an id the server doesn't know, and leaving
     * while a request is under way.
     */
    @Test
    public void kgPickOpensDialogOrToastsNoMusic() throws Exception {
        search("song");
        DownloadDialog d = pick(kg.listView, 0);
        assertEquals("Song 1", text(d.getDialog(), R.id.tv_songname));
        d.getDialog().findViewById(R.id.iv_close).performClick();

        Music unknown = new Music();
        // getMp3Url is called directly with an id that is not in the catalogue, so the list is
        // bypassed.
        unknown.setSongid("0123456789ABCDEF0123456789ABCDEF");
        kg.getMp3Url(unknown);
        assertTrue(Host.idleUntil(() -> ShadowToast.showedToast("There is no music")));

        pickThenLeave(kg.listView);
    }

    @Test
    public void kwSearchFillsRowsFromAbslist() throws Exception {
        search("song 7");
        assertEquals(11, kw.adapter.getCount());
        Music first = kw.adapter.getItem(0);
        // KW rows keep the catalogue number as song id, so Song 7 gets "7".
        assertEquals("7", first.getSongid());
        assertEquals("Song 7", first.getSongname());
        assertEquals("Singer 7", first.getArtistname());
        assertEquals("01:47", first.getTime());
    }

    @Test
    public void kwListEndAppendsPnOne() throws Exception {
        // KW also pages by 100; in its 0-based count the second request is page 1.
        search("song");
        assertEquals(100, kw.adapter.getCount());
        scrollToEnd(kw.listView, 105);
        assertEquals("Song 101", kw.adapter.getItem(100).getSongname());
    }

    /**
     * An unknown id gives no usable address. The progress dialog must then close, and no download
     * dialog may appear.
     */
    @Test
    public void kwPickOpensDialogAndEmptyUrlOpensNone() throws Exception {
        search("song");
        Music unknown = new Music();
        unknown.setSongid("999");
        kw.getMp3Url(unknown);
        // The progress dialog that getMp3Url just showed is captured before idling, so a later
        // dialog cannot take its place in the check.
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(Host.idleUntil(() -> !progress.isShowing()));
        assertNull(dialog());

        assertEquals("Song 1", text(pick(kw.listView, 0).getDialog(), R.id.tv_songname));
        dialog().getDialog().findViewById(R.id.iv_close).performClick();

        pickThenLeave(kw.listView);
    }

    @Test
    public void sharedSearchFillsRowsAndKeepsToken() throws Exception {
        search("song");
        // Shared pages hold SHARED_PAGE_SIZE rows, and the fragment keeps the server's next-page
        // token, "10" after the first page.
        assertEquals(MusicServer.SHARED_PAGE_SIZE, shared.adapter.getCount());
        assertEquals("Song 1", shared.adapter.getItem(0).getSongname());
        assertEquals("https://backend.amoyshare.com:8081/web/songs/1.mp3", shared.adapter.getItem(0).getMp3url());
        assertEquals("10", shared.pageToken);
    }

    @Test
    public void sharedListEndFollowsTokenUntilNull() throws Exception {
        search("song");
        // Each load at the end of the list adds 10 rows, going from 20 up to 100. The next load
        // brings the last 5 rows and a null token.
        for (int rows = 20; rows <= 100; rows += 10) {
            scrollToEnd(shared.listView, rows);
        }
        scrollToEnd(shared.listView, 105);
        assertEquals("Song 105", shared.adapter.getItem(104).getSongname());
        assertNull(shared.pageToken);
        // With a null token, load() must append nothing, so the count stays 105.
        shared.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(105, shared.adapter.getCount());
    }

    @Test
    public void sharedPickOpensDialogThatPlaysItsUrl() throws Exception {
        search("song");
        DownloadDialog d = pick(shared.listView, 0);
        assertEquals("Song 1", text(d.getDialog(), R.id.tv_songname));
        // The play bar appears only after the preview for the row's own address has loaded.
        assertTrue(Host.idleUntil(() -> d.ll_play.getVisibility() == View.VISIBLE));
    }

    @Test
    public void previewPlaysPausesAndSeeks() throws Exception {
        search("song");
        DownloadDialog d = pick(kg.listView, 0);
        // Once the play bar shows, the spinner is hidden and the maximum time is Song 1's 101 s
        // shown as "01:41".
        assertTrue(Host.idleUntil(() -> d.ll_play.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, d.progress_loading.getVisibility());
        assertEquals("01:41", d.tvTimeMax.getText().toString());
        assertTrue(d.player.isPlaying());
        assertEquals(R.mipmap.pause_icon, shadowOf(d.iv_play.getDrawable()).getCreatedFromResId());

        // The same button toggles pause and play and swaps its icon between pause_icon and
        // play_icon.
        d.iv_play.performClick();
        assertFalse(d.player.isPlaying());
        assertEquals(R.mipmap.play_icon, shadowOf(d.iv_play.getDrawable()).getCreatedFromResId());
        d.iv_play.performClick();
        assertTrue(d.player.isPlaying());

        // The test sets the progress, then calls onStopTrackingTouch as a finished drag would, and
        // the idle lets the seek reach the player before the position check.
        d.seek_play.setProgress(30000);
        shadowOf(d.seek_play).getOnSeekBarChangeListener().onStopTrackingTouch(d.seek_play);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, d.player.getCurrentPosition());

        // Closing the dialog must also stop the preview.
        d.getDialog().findViewById(R.id.iv_close).performClick();
        assertFalse(d.player.isPlaying());
    }

    @Test
    public void downloadSavesSongWhileAdsAnswerNoFill() throws Exception {
        DownloadDialog d = downloadFirstSong();
        assertTrue(ShadowToast.showedToast("The download is complete"));
        // The file is named "<song> - <artist>.mp3" in getSongDir(), and its bytes must equal the
        // song the server served.
        File file = new File(Utils.getSongDir(), "Song 1 - Singer 1.mp3");
        assertArrayEquals(server.songs.get(0).bytes(), Files.readAllBytes(file.toPath()));
        assertEquals(100, d.progress_download.getProgress());
        assertEquals(View.VISIBLE, d.tvOpen.getVisibility());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(file.getAbsolutePath(), scan.getData().getPath());
        // The new file is announced to the media scanner with its path, and a single download must
        // start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedDownloadToastsAndBringsButtonBack() throws Exception {
        search("song");
        final DownloadDialog d = pick(kg.listView, 0);
        // Stopping the server after the pick makes only the download fail. The button hides while
        // the download runs and returns afterwards, and two toasts have been shown by then.
        server.stop();
        d.btDownload.performClick();
        assertEquals(View.GONE, d.btDownload.getVisibility());
        assertTrue(Host.idleUntil(() -> !d.isDownload));
        assertEquals(View.VISIBLE, d.btDownload.getVisibility());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void openStartsPlayerOrToasts() throws Exception {
        DownloadDialog d = downloadFirstSong();
        // Open is tried in three cases: first with no app for audio/mpeg, then with a registered
        // content-scheme audio player, then after the file is deleted.
        View open = d.getDialog().findViewById(R.id.ll_open);
        open.performClick();
        assertEquals("No app installed to play this file", ShadowToast.getTextOfLatestToast());

        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("audio/mpeg");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, filter);
        open.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("audio/mpeg", started.getType());
        // The file goes out through a content authority made of the package name plus "provider",
        // not as a file path.
        assertEquals("com.evrarex.hidden.spy.camera.detectorprovider", started.getData().getAuthority());

        assertTrue(d.downloadFile.delete());
        open.performClick();
        assertEquals("Mp3 files don't exist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeDuringDownloadToastsAndDismisses() throws Exception {
        search("song");
        DownloadDialog d = pick(kg.listView, 0);
        holdRequests(); // the download still runs when the dialog closes
        d.btDownload.performClick();
        d.getDialog().findViewById(R.id.iv_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog());
        assertTrue(ShadowToast.showedToast("Downloading in the background..."));
        // Closing removes the dialog, but the file still grows to the song's full size.
        File file = new File(Utils.getSongDir(), "Song 1 - Singer 1.mp3");
        assertTrue(Host.idleUntil(() -> file.length() == server.songs.get(0).bytes().length));
        awaitHeldAnswers(); // the download's end reaches the closed dialog

        // A second download then has to outlive a recreated activity and still finish.
        d = pick(kg.listView, 1);
        d.btDownload.performClick();
        controller.recreate(); // the screen turns while the download runs
        File second = new File(Utils.getSongDir(), "Song 2 - Singer 2.mp3");
        assertTrue(Host.idleUntil(() -> second.length() == server.songs.get(1).bytes().length));
        awaitHeldAnswers();
    }

    /** The prompt comes after 1 in 10 downloads, until the user agreed once. */
    @Test
    public void ratePromptOpensStoreAndIsRemembered() throws Exception {
        final DownloadDialog d = downloadFirstSong();
        // The loop keeps downloading, at most 200 times, until an AlertDialog is the latest
        // dialog.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            d.btDownload.performClick();
            assertTrue(Host.idleUntil(() -> !d.isDownload));
        }
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Give us a five-star review on Google play?", text(prompt, android.R.id.message));
        // The score status is 0 until the user agrees; the positive button opens the store page
        // for the app's package and stores 1.
        assertEquals(0, Utils.getScoreStatus(activity));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.evrarex.hidden.spy.camera.detector", store.getDataString());
        assertEquals(1, Utils.getScoreStatus(activity));

        // After 40 more downloads no new prompt may appear, so the latest dialog is still the same
        // one.
        for (int i = 0; i < 40; i++) {
            d.btDownload.performClick();
            assertTrue(Host.idleUntil(() -> !d.isDownload));
        }
        assertEquals(prompt, ShadowDialog.getLatestDialog());
    }
}
