/*
 * Stand-in for the radio station's servers, which can't be had here: the channel list, the
 * channels' logos, their Icecast and SHOUTcast streams with status pages, the track history API
 * and the like API, all on one port of localhost.
 *
 *   java stubs/RadioServer.java [port]      (default 8000, as in src/main/assets/link)
 *
 * Each channel has a short playlist whose track moves on every 20 s; each stream counts the
 * listeners connected now and the peak; votes are counted per track and client address.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class RadioServer {
    static final long TRACK_MS = 20000;
    static final int METAINT = 8192;
    static final int MAX_LISTENERS = 100;

    /** title, description, site, whether it has the history and like APIs, playlist */
    static final Object[][] CHANNELS = {
            {"Park FM", "Music from the park, day and night.", "http://www.radiopark.example/", true,
                    new String[]{"Ada Lines - Morning Park", "The Benches - Green Alley", "Cora Vale - Fountain Song"}},
            {"Park Talk", "Talk and news from the park.", "http://talk.radiopark.example/", false,
                    new String[]{"Park Talk - Morning News", "Park Talk - Garden Hour"}},
            {"Park Test", "A channel whose only stream lacks its encoding.", "http://test.radiopark.example/", false,
                    new String[]{"Test - Tone"}},
    };
    /** channel, type, format, bitrate, encoding (null: left out of the list) */
    static final Object[][] STREAMS = {
            {0, "icecast", "MP3", 128, "utf-8"},
            {0, "shoutcast1", "AAC", 48, "utf-8"},
            {1, "icecast", "MP3", 32, "utf-8"},
            {2, "icecast", "MP3", 64, null},
    };

    static final long START = System.currentTimeMillis();
    static final AtomicInteger[] LISTENERS = new AtomicInteger[STREAMS.length];
    static final AtomicInteger[] PEAKS = new AtomicInteger[STREAMS.length];
    static final Map<Integer, int[]> VOTES = new ConcurrentHashMap<>();
    static final Set<String> VOTERS = ConcurrentHashMap.newKeySet();
    static String base;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        for (int i = 0; i < STREAMS.length; i++) {
            LISTENERS[i] = new AtomicInteger();
            PEAKS[i] = new AtomicInteger();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", RadioServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Radio station stand-in on " + base + "/channels");
    }

    static void handle(HttpExchange exchange) {
        try (OutputStream out = exchange.getResponseBody()) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher m;
            if (path.equals("/channels")) {
                send(exchange, "application/json", channelList().getBytes(StandardCharsets.UTF_8));
            } else if ((m = match("/logo/(\\d+)\\.png", path)) != null && channel(m) != null) {
                send(exchange, "image/png", png(Integer.parseInt(m.group(1)) * 0.29f));
            } else if ((m = match("/cover/(\\d+)\\.png", path)) != null && track(Integer.parseInt(m.group(1))) != null) {
                send(exchange, "image/png", png(Integer.parseInt(m.group(1)) * 0.13f + 0.5f));
            } else if ((m = match("/stream/(\\d+)", path)) != null && stream(m) != null) {
                stream(exchange, Integer.parseInt(m.group(1)));
            } else if ((m = match("/stream/(\\d+)/status\\.xsl", path)) != null && "icecast".equals(stream(m)[1])) {
                int s = Integer.parseInt(m.group(1));
                // Icecast's status.xsl lists every mount point on the server with more fields in a
                // table; this stub shows only this stream's channel title and its current and peak
                // listener counts.
                send(exchange, "text/html", ("<html><body><h3>" + CHANNELS[(int) STREAMS[s][0]][0] + "</h3>"
                        + "<p>Current Listeners: " + LISTENERS[s] + "</p><p>Peak Listeners: " + PEAKS[s]
                        + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if ((m = match("/stream/(\\d+)/7\\.html", path)) != null && "shoutcast1".equals(stream(m)[1])) {
                int s = Integer.parseInt(m.group(1));
                int channel = (int) STREAMS[s][0];
                // SHOUTcast v1's 7.html gives current listeners, stream status, peak, maximum,
                // unique listeners, bitrate and song title in that order; this stub repeats the
                // current count as the unique count and always reports the stream as up.
                send(exchange, "text/html", ("<html><body>" + LISTENERS[s] + ",1," + PEAKS[s] + "," + MAX_LISTENERS + ","
                        + LISTENERS[s] + "," + STREAMS[s][3] + "," + title(channel) + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else if ((m = match("/history/(\\d+)", path)) != null && channel(m) != null) {
                int id = trackId(Integer.parseInt(m.group(1)));
                send(exchange, "application/json", ("{\"results\":[{\"all_music_id\":" + id + ",\"img_medium_url\":\""
                        + base + "/cover/" + id + ".png\"}]}").getBytes(StandardCharsets.UTF_8));
            } else if ((m = match("/api/(\\d+)/music/(\\d+)/(like|dislike)/", path)) != null && method.equals("POST")
                    && channel(m) != null && track(Integer.parseInt(m.group(2))) != null) {
                int id = Integer.parseInt(m.group(2));
                int[] votes = VOTES.computeIfAbsent(id, k -> new int[2]);
                boolean first = VOTERS.add(id + " " + exchange.getRemoteAddress().getAddress().getHostAddress());
                String answer;
                synchronized (votes) {
                    if (first) votes[m.group(3).equals("like") ? 0 : 1]++;
                    answer = "{\"up\":" + votes[0] + ",\"down\":" + votes[1] + (first ? "" : ",\"result\":\"already voted\"") + "}";
                }
                send(exchange, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static Object[] channel(Matcher m) {
        int c = Integer.parseInt(m.group(1));
        return c < CHANNELS.length ? CHANNELS[c] : null;
    }

    static Object[] stream(Matcher m) {
        int s = Integer.parseInt(m.group(1));
        return s < STREAMS.length ? STREAMS[s] : null;
    }

    static String[] playlist(int channel) {
        return (String[]) CHANNELS[channel][4];
    }

    static int trackIndex(int channel) {
        return (int) ((System.currentTimeMillis() - START) / TRACK_MS % playlist(channel).length);
    }

    static String title(int channel) {
        return playlist(channel)[trackIndex(channel)];
    }

    /** Unique per track: the channel's number times 100 plus the track's place, from 1. */
    static int trackId(int channel) {
        return channel * 100 + trackIndex(channel) + 1;
    }

    static String track(int id) {
        int channel = id / 100;
        int index = id % 100 - 1;
        return channel < CHANNELS.length && index >= 0 && index < playlist(channel).length ? playlist(channel)[index] : null;
    }

    static String channelList() {
        StringBuilder json = new StringBuilder("[");
        for (int c = 0; c < CHANNELS.length; c++) {
            Object[] channel = CHANNELS[c];
            json.append(c > 0 ? "," : "").append("{\"title\":\"").append(channel[0])
                    .append("\",\"logo_url\":\"").append(base).append("/logo/").append(c).append(".png\"")
                    .append(",\"description\":\"").append(channel[1]).append("\",\"url\":\"").append(channel[2]).append('"');
            if ((boolean) channel[3]) {
                json.append(",\"history_url\":\"").append(base).append("/history/").append(c)
                        .append("\",\"api_url\":\"").append(base).append("/api/").append(c).append('"');
            }
            json.append(",\"channels\":[");
            String separator = "";
            for (int s = 0; s < STREAMS.length; s++) {
                Object[] stream = STREAMS[s];
                if ((int) stream[0] != c) continue;
                json.append(separator).append("{\"stream_url\":\"").append(base).append("/stream/").append(s)
                        .append("\",\"s_type\":\"").append(stream[1]).append("\",\"s_format\":\"").append(stream[2])
                        .append("\",\"bitrate\":\"").append(stream[3]).append('"');
                if (stream[4] != null) json.append(",\"encoding\":\"").append(stream[4]).append('"');
                json.append('}');
                separator = ",";
            }
            json.append("]}");
        }
        return json.append(']').toString();
    }

    static byte[] png(float hue) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(hue % 1, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** An endless stream at the stream's bitrate; its bytes are silence, not real audio. */
    static void stream(HttpExchange exchange, int s) throws IOException {
        int channel = (int) STREAMS[s][0];
        int bytesPerTenth = (int) STREAMS[s][3] * 1000 / 8 / 10;
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().add("Content-Type", STREAMS[s][2].equals("MP3") ? "audio/mpeg" : "audio/aac");
        if (metadata) exchange.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        int now = LISTENERS[s].incrementAndGet();
        PEAKS[s].accumulateAndGet(now, Math::max);
        try {
            String sent = null;
            int untilMark = METAINT;
            while (true) {
                int left = bytesPerTenth;
                while (left > 0) {
                    int n = metadata ? Math.min(left, untilMark) : left;
                    out.write(new byte[n]);
                    left -= n;
                    untilMark -= n;
                    if (metadata && untilMark == 0) {
                        String title = title(channel);
                        byte[] text = title.equals(sent) ? new byte[0]
                                : ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                        sent = title;
                        int blocks = (text.length + 15) / 16;
                        out.write(blocks);
                        out.write(java.util.Arrays.copyOf(text, blocks * 16));
                        untilMark = METAINT;
                    }
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            LISTENERS[s].decrementAndGet();
        }
    }
}
