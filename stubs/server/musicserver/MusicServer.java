/*
 * Stand-in for the music servers the app calls and that can't be had here: the KG search and tracker APIs, the KW
 * search and url APIs, the Shared query API and the song files. One HTTP server on 127.0.0.1 (a free port) that
 * holds a song catalogue read from a text file (one "title|artist|seconds" a line) and computes every answer from
 * the request. Tests and the README's start run hand the app a client that sends every request here (Host).
 */
package musicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicServer {

    public static final int SHARED_PAGE_SIZE = 10;
    private static final Pattern SONG_FILE = Pattern.compile("(/web)?/songs/(\\d+)\\.mp3");

    public static class Song {
        public final int id;
        public final String title;
        public final String artist;
        public final int seconds;
        public final String hash;

        Song(int id, String title, String artist, int seconds) {
            this.id = id;
            this.title = title;
            this.artist = artist;
            this.seconds = seconds;
            this.hash = md5(id + "|" + title + "|" + artist).toUpperCase(Locale.ROOT);
        }

        /** The song file: made from the song, one line repeated for about 100 bytes a second. */
        public byte[] bytes() {
            // A real song file would hold MP3 audio, but this one is only a text line repeated.
            // Under Robolectric, ShadowMediaPlayer takes each song's length from the MediaInfo
            // that Host registers for the song's url, not from these bytes.
            byte[] line = (title + " - " + artist + "\n").getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[seconds * 100];
            for (int i = 0; i < out.length; i++) {
                out[i] = line[i % line.length];
            }
            return out;
        }
    }

    public final List<Song> songs = new ArrayList<>();
    private final HttpServer http;

    public MusicServer(Path catalogue) throws IOException {
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f.length == 3) {
                songs.add(new Song(songs.size() + 1, f[0].trim(), f[1].trim(), Integer.parseInt(f[2].trim())));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String songUrl(Song song) {
        return "http://127.0.0.1:" + port() + "/songs/" + song.id + ".mp3";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        byte[] body;
        Matcher file = SONG_FILE.matcher(path);
        Song song = file.matches() ? find(file.group(2)) : null;
        try {
            if (path.equals("/api/v3/search/song")) {
                body = kgSearch(q).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/i/v2/")) {
                body = kgTracker(q).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/r.s")) {
                body = kwSearch(q).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/url")) {
                Song known = find(q.get("rid"));
                body = new JSONObject().put("url", known == null ? "" : songUrl(known)).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/web/free-mp3-finder/query")) {
                body = shared(q).toString().getBytes(StandardCharsets.UTF_8);
            } else if (song != null) {
                body = song.bytes();
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private JSONObject kgSearch(Map<String, String> q) throws Exception {
        JSONArray info = new JSONArray();
        for (Song song : page(q.get("keyword"), Integer.parseInt(q.get("page")) - 1, Integer.parseInt(q.get("pagesize")))) {
            info.put(new JSONObject().put("songname", song.title).put("singername", song.artist)
                    .put("duration", song.seconds).put("hash", song.hash));
        }
        return new JSONObject().put("status", 1).put("data", new JSONObject().put("info", info));
    }

    /** The song's url when key is the key of a known hash; else an answer without "url". */
    private JSONObject kgTracker(Map<String, String> q) throws Exception {
        for (Song song : songs) {
            if (song.hash.equals(q.get("hash")) && md5(song.hash + "kgcloudv2").equals(q.get("key"))) {
                return new JSONObject().put("status", 1).put("url", new JSONArray().put(songUrl(song)));
            }
        }
        return new JSONObject().put("status", 2).put("error", "no such song");
    }

    private JSONObject kwSearch(Map<String, String> q) throws Exception {
        JSONArray list = new JSONArray();
        for (Song song : page(q.get("all"), Integer.parseInt(q.get("pn")), Integer.parseInt(q.get("rn")))) {
            list.put(new JSONObject().put("MUSICRID", "MUSIC_" + song.id).put("SONGNAME", song.title)
                    .put("ARTIST", song.artist).put("DURATION", String.valueOf(song.seconds)));
        }
        return new JSONObject().put("abslist", list);
    }

    /** Pages of SHARED_PAGE_SIZE; the token is the offset of the next page, "" the first, null after the last. */
    private JSONObject shared(Map<String, String> q) throws Exception {
        String token = q.getOrDefault("pageToken", "");
        int pageNo = token.isEmpty() ? 0 : Integer.parseInt(token) / SHARED_PAGE_SIZE;
        JSONArray items = new JSONArray();
        for (Song song : page(q.get("q"), pageNo, SHARED_PAGE_SIZE)) {
            items.put(new JSONObject().put("title", song.title).put("downloadurl", "/songs/" + song.id + ".mp3"));
        }
        int next = (pageNo + 1) * SHARED_PAGE_SIZE;
        Object nextToken = next < matching(q.get("q")).size() ? String.valueOf(next) : JSONObject.NULL;
        return new JSONObject().put("data", new JSONObject().put("items", items)
                .put("pageIndex", new JSONObject().put("nextPageToken", nextToken)));
    }

    private List<Song> matching(String keyword) {
        String k = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        List<Song> out = new ArrayList<>();
        for (Song song : songs) {
            if (song.title.toLowerCase(Locale.ROOT).contains(k) || song.artist.toLowerCase(Locale.ROOT).contains(k)) {
                out.add(song);
            }
        }
        return out;
    }

    private List<Song> page(String keyword, int pageNo, int size) {
        List<Song> all = matching(keyword);
        int from = Math.min(Math.max(pageNo, 0) * size, all.size());
        return all.subList(from, Math.min(from + size, all.size()));
    }

    private Song find(String id) {
        for (Song song : songs) {
            if (String.valueOf(song.id).equals(id)) {
                return song;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
