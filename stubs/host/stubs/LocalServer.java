/*
 * Stand-in for the web servers the app talks to (feeds, OPML, artwork, audio, remote content): an HTTP server on
 * this machine's loopback address that serves the files a run or a test puts in its folder. The app's URLs name
 * localhost:8765 (res/values/strings.xml); tests that pass URLs themselves may use any free port.
 * It also stands in for the podcast directories' search APIs, searching the RSS feeds (*.xml, *.rss) of its folder:
 * /search?entity=podcastEpisode|podcast&limit=N&term=T (iTunes style: {"results": [...]}) and
 * /api/1.0/search/byterm?q=T, /api/1.0/search/episodes?q=T (Podcast Index style: {"feeds": [...]}, {"items": [...]}).
 * A feed or episode matches when every word of the term (split at anything not a letter or digit, as "+" or
 * spaces) is in its title or description, case ignored.
 * It stands in for the payment service of listen rewards too, and never pays: a payout request (PayPal style,
 * /v1/payments/payouts) is always refused with 403 and an error object that has no "batch_header". The rewards
 * configuration and an access token are files the run or test serves.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class LocalServer implements AutoCloseable {
    public static final int APP_PORT = 8765;
    private final HttpServer server;
    private final Path root;

    public LocalServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + path;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/search") || path.startsWith("/api/1.0/search/")) {
            send(exchange, search(path, exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        if (path.startsWith("/v1/payments/payouts")) {
            byte[] refusal = "{\"name\":\"NOT_AUTHORIZED\",\"message\":\"Payouts are refused: the payment service is a stand-in that never pays.\"}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, refusal.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(refusal);
            }
            return;
        }
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".wav") ? "audio/wav" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".json") ? "application/json" : "application/xml";
        send(exchange, Files.readAllBytes(file), type);
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The search answer: the feeds of the folder whose channel (entity=podcast, byterm) or items match the term. */
    private String search(String path, String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String[] words = query.getOrDefault(path.equals("/search") ? "term" : "q", "").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        boolean itunes = path.equals("/search"), podcasts = itunes ? "podcast".equals(query.get("entity")) : path.endsWith("/byterm");
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        List<String> results = new ArrayList<>();
        List<Path> feeds;
        try (Stream<Path> files = Files.walk(root)) {
            feeds = files.filter(f -> f.toString().endsWith(".xml") || f.toString().endsWith(".rss")).sorted().toList();
        }
        for (Path file : feeds) {
            Element channel;
            try {
                channel = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getElementsByTagName("channel").item(0);
            } catch (Exception notAFeed) {
                continue;
            }
            if (channel == null) continue;
            String feedUrl = url(root.relativize(file).toString().replace('\\', '/')), title = text(channel, "title"), link = text(channel, "link"),
                    about = text(channel, "description"), image = channel.getElementsByTagName("itunes:image").getLength() > 0
                    ? ((Element) channel.getElementsByTagName("itunes:image").item(0)).getAttribute("href")
                    : channel.getElementsByTagName("image").getLength() > 0 ? text((Element) channel.getElementsByTagName("image").item(0), "url") : "";
            if (podcasts) {
                if (matches(words, title + " " + about) && results.size() < limit) {
                    results.add(itunes ? json("collectionName", title, "feedUrl", feedUrl, "artworkUrl600", image, "collectionViewUrl", link, "description", about)
                            : json("title", title, "url", feedUrl, "image", image, "link", link, "description", about));
                }
                continue;
            }
            NodeList items = channel.getElementsByTagName("item");
            for (int i = 0; i < items.getLength() && results.size() < limit; i++) {
                Element item = (Element) items.item(i);
                String name = text(item, "title"), description = text(item, "description");
                if (!matches(words, name + " " + description)) continue;
                NodeList enclosure = item.getElementsByTagName("enclosure");
                String media = enclosure.getLength() > 0 ? ((Element) enclosure.item(0)).getAttribute("url") : "";
                ZonedDateTime date = date(text(item, "pubDate"));
                long seconds = seconds(text(item, "itunes:duration"));
                results.add(itunes ? json("trackName", name, "episodeUrl", media, "description", description, "trackTimeMillis", seconds * 1000,
                        "releaseDate", date == null ? null : DateTimeFormatter.ISO_INSTANT.format(date.toInstant()), "feedUrl", feedUrl,
                        "collectionName", title, "artworkUrl60", image, "collectionViewUrl", link)
                        : json("title", name, "enclosureUrl", media, "description", description, "duration", seconds,
                        "datePublished", date == null ? 0 : date.toEpochSecond(), "feedTitle", title, "feedUrl", feedUrl, "feedImage", image));
            }
        }
        return "{\"" + (itunes ? "results" : podcasts ? "feeds" : "items") + "\":[" + String.join(",", results) + "]}";
    }

    /** An RFC 822 date, or null when there is none (or it cannot be read). */
    private static ZonedDateTime date(String text) {
        try {
            return ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /** An itunes:duration ("H:MM:SS", "MM:SS" or seconds) in seconds; 0 when there is none (or it cannot be read). */
    private static long seconds(String text) {
        long seconds = 0;
        try {
            for (String part : text.split(":")) seconds = part.isBlank() ? seconds : seconds * 60 + Long.parseLong(part.trim());
            return seconds;
        } catch (NumberFormatException unreadable) {
            return 0;
        }
    }

    private static boolean matches(String[] words, String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : words) if (!word.isEmpty() && !lower.contains(word)) return false;
        return true;
    }

    /** The text of the parent's first child element named tag, or "". */
    private static String text(Element parent, String tag) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (tag.equals(n.getNodeName())) return n.getTextContent().trim();
        }
        return "";
    }

    /** A JSON object of the name/value pairs given (null values left out, numbers as numbers). */
    private static String json(Object... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] == null) continue;
            out.append(out.length() > 1 ? "," : "").append('"').append(pairs[i]).append("\":");
            if (pairs[i + 1] instanceof Number) {
                out.append(pairs[i + 1]);
                continue;
            }
            out.append('"');
            for (char c : pairs[i + 1].toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
        return out.append('}').toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
