// Stand-in for the native streaming client program PrironoClient, which the service starts as
// "./PrironoClient -dalvikport:N" in its client folder (prirono.client.android.dalvik.ClientLauncher).
// The streaming network behind the real program can't be had: this one serves the media file
// beside it (media.*) over loopback HTTP as the URL of every stream it opens.
// It runs with the JDK's source launcher (see the PrironoClient script beside it) and:
// - opens its OSA port on 127.0.0.1 and reports it on the dalvik port:
//   <e id="1" cmd="open" type="dalvik" osaport="P" sendnwevents="false"/> (DalvikSession reads it);
// - answers the XML that prirono.osa2 sends on the OSA port: prirono-connect, and per channel id
//   open (pull), playertype, listen, play, stop2 and close;
// - exits when the dalvik connection ends or is closed.
// Every message on both ports is an XML element followed by a zero byte.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PrironoClient {
    /** The longest time a live channel keeps behind its live position. */
    static final long DVR_WINDOW_SECONDS = 3600;

    /** Live channels are taken to be received from this moment on. */
    static final long startMillis = System.currentTimeMillis();

    static final InetAddress loopback = InetAddress.getLoopbackAddress();

    /** The HTTP paths handed out as stream URLs; only these are served. */
    static final Set<String> served = ConcurrentHashMap.newKeySet();

    static File media;
    static HttpServer http;
    static PrintWriter log;

    public static void main(String[] args) throws Exception {
        int dalvikPort = -1;
        for (String arg : args) {
            if (arg.startsWith("-dalvikport:")) {
                dalvikPort = Integer.parseInt(arg.substring("-dalvikport:".length()));
            }
        }
        if (dalvikPort <= 0) {
            System.err.println("usage: PrironoClient -dalvikport:PORT");
            System.exit(2);
        }
        log = new PrintWriter(new FileWriter("PrironoClient.log"), true);
        File[] found = new File(".").listFiles((dir, name) -> name.startsWith("media."));
        media = found == null || found.length == 0 ? null : found[0];
        log("media file: " + media);

        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", PrironoClient::serveMedia);
        http.start();

        final ServerSocket osa = new ServerSocket(0, 50, loopback);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = osa.accept();
                    new Thread(() -> serveOsa(socket)).start();
                } catch (IOException e) {
                    log("OSA port closed: " + e);
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        log("OSA port " + osa.getLocalPort() + ", HTTP port " + http.getAddress().getPort());

        try (Socket dalvik = new Socket(loopback, dalvikPort)) {
            OutputStream out = dalvik.getOutputStream();
            send(out, xml("e", "", "id", "1", "cmd", "open", "type", "dalvik",
                    "osaport", "" + osa.getLocalPort(), "sendnwevents", "false"));
            InputStream in = new BufferedInputStream(dalvik.getInputStream());
            for (String message; (message = read(in)) != null; ) {
                log("dalvik <- " + message);
                Element node = parse(message);
                if (node != null && "close".equals(node.getAttribute("cmd"))) {
                    break;
                }
            }
        } catch (IOException e) {
            log("dalvik port: " + e);
        }
        log("dalvik connection ended, exiting");
        System.exit(0);
    }

    /** One stream channel opened on an OSA connection. */
    static final class Channel {
        final String link;
        final boolean live;
        final String path;

        Channel(String link, URI uri) {
            this.link = link;
            // A link whose path has a "vod" (or "ond") folder is on demand, any other is live.
            String folders = "/" + uri.getPath() + "/";
            this.live = !folders.contains("/vod/") && !folders.contains("/ond/");
            String name = media.getName();
            this.path = "/" + uri.getRawAuthority() + uri.getRawPath() + name.substring(name.lastIndexOf('.'));
        }
    }

    /** Answers the requests of one OSA connection until it ends. */
    static void serveOsa(Socket socket) {
        Map<String, Channel> channels = new HashMap<>();
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (String message; (message = read(in)) != null; ) {
                log("osa <- " + message);
                Element node = parse(message);
                if (node == null) {
                    continue;
                }
                if (node.getTagName().equals("prirono-connect")) {
                    String versions = node.getAttribute("supportedversions");
                    if (Arrays.asList(versions.split("[ ,]+")).contains("v1")) {
                        send(out, xml("prirono-accept", "", "version", "v1"));
                    } else {
                        // Without a problem child the Java side reports a version mismatch.
                        send(out, xml("prirono-deny", ""));
                    }
                } else if (node.getTagName().equals("e")) {
                    try {
                        handle(out, channels, node);
                    } catch (RuntimeException e) {
                        log("failed on " + message + ": " + e);
                    }
                }
            }
        } catch (IOException e) {
            log("OSA connection: " + e);
        }
        log("OSA connection ended");
    }

    static void handle(OutputStream out, Map<String, Channel> channels, Element node) throws IOException {
        String id = node.getAttribute("id");
        String cmd = node.getAttribute("cmd");
        Channel channel = channels.get(id);
        if (cmd.equals("open")) {
            String link = node.getAttribute("unexpandedoctolink");
            URI uri = null;
            try {
                uri = new URI(link);
            } catch (Exception e) {
                log("bad link " + link + ": " + e);
            }
            if (!"pull".equals(node.getAttribute("type"))) {
                close(out, channels, id, problem(null, "unknowntype", node.getAttribute("type")));
            } else if (media == null) {
                close(out, channels, id, problem("StreamNotAvailable", "nomedia", link));
            } else if (uri == null || uri.getRawAuthority() == null || uri.getRawPath() == null || uri.getRawPath().length() < 2) {
                close(out, channels, id, problem("StreamNotAvailable", "notfound", link));
            } else {
                channels.put(id, new Channel(link, uri));
                send(out, xml("e", "", "id", id, "cmd", "isopen", "protocol2", "true"));
            }
        } else if (channel == null) {
            log("no open channel " + id + " for " + cmd);
        } else if (cmd.equals("playertype")) {
            // The first offered player that plays a plain HTTP file, else the first offered one.
            String player = null;
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && ((Element) child).getTagName().equals("player")) {
                    Element offered = (Element) child;
                    if (player == null || offered.getAttribute("name").equals("androidmediaplayer")) {
                        player = offered.getAttribute("id");
                    }
                    if (offered.getAttribute("name").equals("androidmediaplayer")) {
                        break;
                    }
                }
            }
            // The served file can be seeked in by the player itself; live channels have no seek.
            send(out, xml("e", "", "id", id, "cmd", "selplayertype", "player", player,
                    "nativeseek", "" + !channel.live, "osaseek", "false", "cuepoints", "false"));
        } else if (cmd.equals("listen")) {
            if (channel.live) {
                send(out, xml("e", "", "id", id, "cmd", "listeninfo", "type", "live",
                        "minlatency", "0", "maxlatency", "" + keptSeconds() * 1000));
            } else {
                long duration = durationMillis(media);
                send(out, xml("e", "", "id", id, "cmd", "listeninfo", "type", "ond",
                        "duration", duration < 0 ? null : "" + duration));
            }
        } else if (cmd.equals("play")) {
            play(out, id, channel, node);
        } else if (cmd.equals("stop2")) {
            send(out, xml("e", "", "id", id, "cmd", "isstopped2", "pid", node.getAttribute("pid")));
        } else if (cmd.equals("close")) {
            channels.remove(id);
            send(out, xml("e", "", "id", id, "cmd", "close"));
        } else {
            log("ignored " + cmd + " on channel " + id);
        }
    }

    /**
     * Answers a play with the URL of the media, or, when a live seek asks for more than the channel
     * keeps, stops it with a "tooold" problem.
     */
    static void play(OutputStream out, String id, Channel channel, Element node) throws IOException {
        String pid = node.getAttribute("pid");
        Element liveSeek = child(node, "liveseek");
        Element ondSeek = child(node, "ondseek");
        if (channel.live && (liveSeek != null || ondSeek != null && "mt".equals(ondSeek.getAttribute("scale")))) {
            long kept = keptSeconds();
            // extralatency is in seconds behind live; starttime a moment in milliseconds; a media
            // time (what the player's seek asks for) counts milliseconds from the channel's start.
            long asked = 0;
            try {
                if (liveSeek == null) {
                    asked = (System.currentTimeMillis() - startMillis - Long.parseLong(ondSeek.getAttribute("value"))) / 1000;
                } else if (liveSeek.hasAttribute("extralatency")) {
                    asked = Long.parseLong(liveSeek.getAttribute("extralatency"));
                } else if (liveSeek.hasAttribute("starttime")) {
                    asked = (System.currentTimeMillis() - Long.parseLong(liveSeek.getAttribute("starttime"))) / 1000;
                }
            } catch (NumberFormatException e) {
                log("bad liveseek, playing live: " + e);
            }
            if (asked > kept) {
                // Arguments: the link, the age of the newest packet, the age of the oldest packet,
                // the latency of the live position and the asked latency, in seconds; the Java side
                // takes oldest - latency - newest as the largest latency it may ask for.
                send(out, xml("e", problem(null, "tooold", channel.link, "0", "" + kept, "0", "" + asked),
                        "id", id, "cmd", "isstopped2", "pid", pid));
                return;
            }
        }
        served.add(channel.path);
        String url = "http://" + loopback.getHostAddress() + ":" + http.getAddress().getPort() + channel.path;
        long duration = channel.live ? -1 : durationMillis(media);
        // The served file always starts at its beginning, so the offset of the URL is 0.
        send(out, xml("e", "", "id", id, "cmd", "url", "pid", pid, "playerurl", url,
                "duration", duration < 0 ? null : "" + duration, "seekoffset", "0", "playafterbuffer", "false"));
    }

    static void close(OutputStream out, Map<String, Channel> channels, String id, String problem) throws IOException {
        channels.remove(id);
        send(out, xml("e", problem, "id", id, "cmd", "close"));
    }

    static long keptSeconds() {
        return Math.min(DVR_WINDOW_SECONDS, (System.currentTimeMillis() - startMillis) / 1000);
    }

    /** A problem element with one item; msgs names the description key, if any. */
    static String problem(String msgs, String problemId, String... args) {
        StringBuilder pargs = new StringBuilder();
        for (String arg : args) {
            pargs.append(xml("parg", "", "arg", arg));
        }
        return xml("problem", xml("pitem", pargs.toString(), "problemid", problemId), "msgs", msgs);
    }

    /** Serves the media file (whole, or the asked byte range) on the paths handed out as URLs. */
    static void serveMedia(HttpExchange exchange) throws IOException {
        try (HttpExchange x = exchange) {
            String method = x.getRequestMethod();
            log("http " + method + " " + x.getRequestURI());
            if (!served.contains(x.getRequestURI().getRawPath()) || !(method.equals("GET") || method.equals("HEAD"))) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(media.toPath());
            int from = 0;
            int to = data.length - 1;
            int status = 200;
            String range = x.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
                String[] bounds = range.substring(6).trim().split("-", 2);
                try {
                    if (bounds[0].isEmpty()) {
                        from = data.length - Integer.parseInt(bounds[1]);
                    } else {
                        from = Integer.parseInt(bounds[0]);
                        if (!bounds[1].isEmpty()) {
                            to = Math.min(to, Integer.parseInt(bounds[1]));
                        }
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    from = -1;
                }
                if (from < 0 || from > to) {
                    x.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    x.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            x.getResponseHeaders().set("Content-Type", contentType(media.getName()));
            x.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (method.equals("HEAD")) {
                x.getResponseHeaders().set("Content-Length", "" + (to - from + 1));
                x.sendResponseHeaders(status, -1);
            } else {
                x.sendResponseHeaders(status, to - from + 1);
                x.getResponseBody().write(data, from, to - from + 1);
            }
        }
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "wav": return "audio/x-wav";
            case "mp3": return "audio/mpeg";
            case "ogg": return "application/ogg";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            default: return "application/octet-stream";
        }
    }

    /** The play time of a PCM WAV file in milliseconds (from its byte rate and data size); -1 otherwise. */
    static long durationMillis(File file) {
        try {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.limit() < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
                return -1; // not "RIFF" ... "WAVE"
            }
            long byteRate = -1;
            for (int at = 12; at + 8 <= wav.limit(); at += 8 + ((wav.getInt(at + 4) + 1) & ~1)) {
                int chunk = wav.getInt(at);
                if (chunk == 0x20746d66) { // "fmt "
                    byteRate = wav.getInt(at + 16) & 0xffffffffL;
                } else if (chunk == 0x61746164 && byteRate > 0) { // "data"
                    return (wav.getInt(at + 4) & 0xffffffffL) * 1000 / byteRate;
                }
            }
        } catch (IOException e) {
            log("reading " + file + ": " + e);
        }
        return -1;
    }

    static Element child(Element node, String name) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ((Element) child).getTagName().equals(name)) {
                return (Element) child;
            }
        }
        return null;
    }

    /** An element with the given inner XML and attributes (name, value, ...); null values are left out. */
    static String xml(String name, String inner, String... attributes) {
        StringBuilder b = new StringBuilder("<").append(name);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                b.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
            }
        }
        return inner.isEmpty() ? b.append("/>").toString() : b.append('>').append(inner).append("</").append(name).append('>').toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Element parse(String message) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            log("unparsable message " + message + ": " + e);
            return null;
        }
    }

    /** Reads one message: the bytes up to a zero byte; null at the end of the stream. */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1; ) {
            if (c == 0) {
                return bytes.toString(StandardCharsets.UTF_8);
            }
            bytes.write(c);
        }
        return null;
    }

    static void send(OutputStream out, String message) throws IOException {
        log("-> " + message);
        synchronized (out) {
            out.write(message.getBytes(StandardCharsets.UTF_8));
            out.write(0);
            out.flush();
        }
    }

    static synchronized void log(String line) {
        if (log != null) {
            log.println(System.currentTimeMillis() - startMillis + " ms " + line);
        }
    }
}
