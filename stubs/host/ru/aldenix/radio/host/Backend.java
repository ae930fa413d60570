/*
 * Stand-in for the app's backend (radio.example and stream-host.example), which no machine here
 * can reach: one small HTTP server on loopback, which the app reaches through the JVM's own proxy
 * setting. Its songs come from catalogue.txt beside it; each station's schedule walks the
 * catalogue, one song per slot of SLOT_MILLIS. Stream and song audio is a generated tone (WAV).
 */
package ru.aldenix.radio.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class Backend {
    public static final long SLOT_MILLIS = 60_000;
    /** Station ids 1 to STATIONS are known. */
    private static final int STATIONS = 3;
    private static final int RATE = 8000;

    /** Every URL asked for, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final List<String[]> catalogue = new ArrayList<>();
    private static HttpServer server;

    /** Starts the server once and points the JVM's HTTP proxy setting at it. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    Backend.class.getResourceAsStream("/catalogue.txt"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isEmpty()) catalogue.add(line.split("\t"));
                }
            }
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", Backend::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "backend");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri.toString());
        String host = uri.getHost() == null ? "" : uri.getHost();
        String path = uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        try {
            if (host.equals("radio.example") && path.matches("/api/station/\\d+/air-info")) {
                long id = Long.parseLong(path.split("/")[3]);
                if (id < 1 || id > STATIONS) {
                    send(exchange, 404, "{\"error\": \"unknown station\"}");
                    return;
                }
                int index = songAt(id, slotNow());
                send(exchange, 200, new JSONObject().put("last_song_name", name(index))
                        .put("last_song_download_link", url(index)).toString());
            } else if (host.equals("stream-host.example") && path.equals("/get.php") && query.containsKey("playlist")) {
                int limit = Integer.parseInt(query.get("limit"));
                int page = Integer.parseInt(query.get("page"));
                long id = Long.parseLong(query.get("station_id"));
                JSONArray list = new JSONArray();
                long first = slotNow() - 1 - (long) (page - 1) * limit;
                for (long slot = first; slot > first - limit && slot >= 0; slot--) {
                    list.put(new JSONObject().put("name", name(songAt(id, slot))));
                }
                send(exchange, 200, list.toString());
            } else if (host.equals("radio.example") && path.equals("/api/music/search")) {
                String q = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                if (q.isEmpty()) {
                    send(exchange, 200, "{\"error\": \"empty query\"}");
                    return;
                }
                JSONArray response = new JSONArray().put(0);
                for (int i = 0; i < catalogue.size(); i++) {
                    String text = name(i).toLowerCase(Locale.ROOT);
                    boolean all = true;
                    for (String word : q.split("\\s+")) all &= text.contains(word);
                    if (all) {
                        response.put(new JSONObject().put("artist", catalogue.get(i)[0])
                                .put("title", catalogue.get(i)[1]).put("url", url(i)));
                    }
                }
                send(exchange, 200, new JSONObject().put("response", response.put(0, response.length() - 1)).toString());
            } else if (host.equals("stream-host.example") && path.startsWith("/radio/")) {
                stream(exchange, path.hashCode());
            } else if (host.equals("radio.example") && path.matches("/music/\\d+\\.wav")) {
                int index = Integer.parseInt(path.replaceAll("\\D", ""));
                byte[] wav = wav(2 * RATE, 220 + 20 * index, 0);
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, wav.length);
                exchange.getResponseBody().write(wav);
            } else {
                send(exchange, 404, "{\"error\": \"not found\"}");
            }
        } catch (Exception e) {
            send(exchange, 500, "{\"error\": \"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    /** An endless WAV: a header that announces ~37 hours of audio, then a tone until the client goes. */
    private static void stream(HttpExchange exchange, int seed) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(wav(0, 0, Integer.MAX_VALUE - 44));
            for (long second = 0; ; second++) {
                byte[] tone = wav(RATE, 330 + Math.floorMod(seed + second, 5) * 55, 0);
                out.write(tone, 44, tone.length - 44);
            }
        } catch (IOException gone) {
            // the player closed the stream
        }
    }

    /** A 16-bit mono WAV of the given samples of a sine tone; dataSize overrides the header's size. */
    private static byte[] wav(int samples, int hertz, int dataSize) {
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        int size = dataSize > 0 ? dataSize : 2 * samples;
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(2 * RATE)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * i / RATE)));
        }
        return b.array();
    }

    private static long slotNow() {
        return System.currentTimeMillis() / SLOT_MILLIS;
    }

    private static int songAt(long station, long slot) {
        return (int) Math.floorMod(slot + station * 7, (long) catalogue.size());
    }

    private static String name(int index) {
        return catalogue.get(index)[0] + " - " + catalogue.get(index)[1];
    }

    private static String url(int index) {
        return "http://radio.example/music/" + index + ".wav";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
