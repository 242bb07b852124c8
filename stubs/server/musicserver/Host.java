/*
 * The host's part of a run under Robolectric, for tests and the README's start run: hands the app a client that
 * sends every request to the MusicServer stand-in (keeping path and query), plays the role of the device's media
 * engine for the songs it serves, and runs the main looper until the app shows a result.
 */
package musicserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class Host {

    /** Where the app's Shared page fetches songs from; the stand-in serves them under /web too. */
    private static final String SHARED_SONGS = "https://backend.amoyshare.com:8081/web/songs/";

    private Host() {
    }

    /** Sends every request to the server, keeping path and query. */
    public static Interceptor toServer(final MusicServer server) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(server.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        };
    }

    public static void pointAppAt(final MusicServer server) {
        OkHttpUtils.initClient(new OkHttpClient.Builder().addInterceptor(toServer(server)).build());
        for (MusicServer.Song song : server.songs) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(song.seconds * 1000, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.songUrl(song)), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SHARED_SONGS + song.id + ".mp3"), info);
        }
    }

    /** Runs the main looper until done holds, for at most ten seconds; returns whether it held. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }
}
