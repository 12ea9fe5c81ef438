/*
 * STAND-IN, not part of the app. It stands in for the app's back end, which is not available here:
 * the sign-in service (accounts file, password check, guest sessions, tokens, relay address and
 * region), the update check (a version and an APK given at start) and the relay, with simulated
 * peers: an online desktop peer whose Filesystem is a real folder, whose SystemInfo is this
 * machine's, whose RemoteDesktop frames are drawn from its input, plus Terminal, SharedNetwork and
 * Registry that are only advertised; and an offline peer.
 *
 *   java stubs/standin/StandInServer.java [--http 8787] [--relay 8788] [--accounts stubs/accounts.txt]
 *        [--files DIR] [--region NAME] [--update-version N --update-apk FILE] [--desktop refuse|stop]
 *
 * HTTP: POST /login {email,password} or {guest:true}; GET /session and POST /logout with
 * "Authorization: Bearer TOKEN"; GET /update, GET /update.apk.
 * Relay (TCP, one JSON object a line): the app sends {type:hello,token,device_id,device,files,network},
 * {type:services,files,network} and {type:send,to,msg}; the relay sends {type:peers,peers:[...]}
 * and {type:msg,from,msg}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class StandInServer {
    public static final int CHUNK = 32 * 1024;

    /** A simulated device of the mesh. */
    public static class Peer {
        public final String id, name, os;
        public volatile boolean online;
        public final Path folder;
        public final List<Map<String, Object>> resources = new ArrayList<>();
        // remote desktop: its screen, the session asked for, and what its input did
        public final int screenWidth = 320, screenHeight = 200;
        public volatile int pointerX, pointerY, sessionWidth, sessionHeight, bitrate, starts;
        public volatile boolean sessionOn, buttonDown;
        public final StringBuilder typed = new StringBuilder();
        public final List<Integer> keys = new CopyOnWriteArrayList<>();
        /** Each press and release with the point where it happened: "down x,y", "up x,y". */
        public final List<String> buttons = new CopyOnWriteArrayList<>();

        Peer(String id, String name, String os, boolean online, Path folder) {
            this.id = id; this.name = name; this.os = os; this.online = online; this.folder = folder;
        }
    }

    public final Map<String, Peer> peers = new ConcurrentHashMap<>();
    /** token -> account; guests too. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** What each app device announced: device id -> {device, files, network}. */
    public final Map<String, Map<String, Object>> announced = new ConcurrentHashMap<>();
    public volatile String desktopMode = "";
    public volatile Integer updateVersion;
    public volatile Path updateApk;

    private final Path accounts;
    private final String region;
    private final HttpServer http;
    private final ServerSocket relay;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public StandInServer(int httpPort, int relayPort, Path accounts, String region) throws IOException {
        this.accounts = accounts;
        this.region = region;
        relay = new ServerSocket(relayPort, 50, InetAddress.getLoopbackAddress());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handleHttp);
        http.start();
        Thread t = new Thread(this::acceptLinks, "relay");
        t.setDaemon(true);
        t.start();
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        try { relay.close(); } catch (IOException ignored) { }
        for (Link l : links) l.close();
    }

    /** Adds a peer; a desktop peer ("Filesystem" on [folder]) advertises all its services. */
    public Peer addPeer(String id, String name, String os, boolean online, Path folder) {
        Peer p = new Peer(id, name, os, online, folder);
        if (folder != null) {
            String[][] res = {{"fs", "Home", "Filesystem"}, {"sys", "System", "SystemInfo"}, {"rd", "Screen", "RemoteDesktop"},
                {"term", "Shell", "Terminal"}, {"net", "LAN", "SharedNetwork"}, {"reg", "Registry", "Registry"}};
            for (String[] r : res) p.resources.add(obj("id", id + "-" + r[0], "name", r[1], "resource_type", r[2]));
        }
        peers.put(id, p);
        broadcastPeers();
        return p;
    }

    public void setOnline(String id, boolean online) {
        peers.get(id).online = online;
        broadcastPeers();
    }

    // ---- sign-in and update -------------------------------------------------------------

    private void handleHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        try {
            switch (path) {
                case "/login": {
                    Map<?, ?> body = (Map<?, ?>) Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    String account;
                    if (Boolean.TRUE.equals(body.get("guest"))) {
                        account = "guest-" + HexFormat.of().formatHex(bytes(3));
                    } else {
                        account = checkPassword(String.valueOf(body.get("email")), String.valueOf(body.get("password")));
                        if (account == null) { reply(ex, 401, obj("error", "Wrong e-mail or password")); return; }
                    }
                    String newToken = HexFormat.of().formatHex(bytes(24));
                    sessions.put(newToken, account);
                    reply(ex, 200, session(newToken, account, host));
                    return;
                }
                case "/session":
                    if (token == null || !sessions.containsKey(token)) reply(ex, 401, obj("error", "Session expired"));
                    else reply(ex, 200, session(token, sessions.get(token), host));
                    return;
                case "/logout":
                    if (token != null) sessions.remove(token);
                    reply(ex, 200, obj("ok", true));
                    return;
                case "/update":
                    if (updateVersion == null) { ex.sendResponseHeaders(204, -1); ex.close(); return; }
                    reply(ex, 200, obj("version", updateVersion, "url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/update.apk"));
                    return;
                case "/update.apk": {
                    byte[] apk = Files.readAllBytes(updateApk);
                    ex.sendResponseHeaders(200, apk.length);
                    try (OutputStream out = ex.getResponseBody()) { out.write(apk); }
                    return;
                }
                default:
                    reply(ex, 404, obj("error", "not found"));
            }
        } catch (Exception e) {
            reply(ex, 400, obj("error", String.valueOf(e.getMessage())));
        }
    }

    /** The account of [email] when [password] matches its SHA-256 in the accounts file, else null. */
    private String checkPassword(String email, String password) throws Exception {
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        for (String line : Files.readAllLines(accounts)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && f[0].equalsIgnoreCase(email.trim()) && f[1].equalsIgnoreCase(hash)) return f[0];
        }
        return null;
    }

    private Map<String, Object> session(String token, String account, String host) {
        return obj("token", token, "account", account, "relay_host", host, "relay_port", relay.getLocalPort(), "region", region);
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static void reply(HttpExchange ex, int code, Object body) throws IOException {
        byte[] b = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    // ---- relay --------------------------------------------------------------------------

    /** One app connected to the relay. */
    private class Link {
        final Socket socket;
        final Writer out;
        String deviceId;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(Object message) {
            try {
                out.write(Json.write(message));
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            links.remove(this);
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    private void acceptLinks() {
        while (!relay.isClosed()) {
            try {
                Socket s = relay.accept();
                Link link = new Link(s);
                Thread t = new Thread(() -> serve(link), "relay-link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Link link) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(link.socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                Map<?, ?> m = (Map<?, ?>) Json.parse(line);
                switch (String.valueOf(m.get("type"))) {
                    case "hello":
                        if (!sessions.containsKey(String.valueOf(m.get("token")))) {
                            link.send(obj("type", "error", "reason", "bad token"));
                            link.close();
                            return;
                        }
                        link.deviceId = String.valueOf(m.get("device_id"));
                        announced.put(link.deviceId, obj("device", m.get("device"), "files", m.get("files"), "network", m.get("network")));
                        links.add(link);
                        link.send(peerList());
                        break;
                    case "services":
                        if (link.deviceId != null) announced.get(link.deviceId).putAll(obj("files", m.get("files"), "network", m.get("network")));
                        break;
                    case "send":
                        Peer p = peers.get(String.valueOf(m.get("to")));
                        if (link.deviceId != null && p != null && p.online) {
                            try {
                                handle(link, p, (Map<?, ?>) m.get("msg"));
                            } catch (Exception e) {
                                e.printStackTrace(); // one bad message leaves the link up
                            }
                        }
                        break;
                    default:
                }
            }
        } catch (Exception e) {
            // the app went away
        } finally {
            link.close();
        }
    }

    private Map<String, Object> peerList() {
        List<Object> list = new ArrayList<>();
        for (Peer p : peers.values()) list.add(obj("id", p.id, "name", p.name, "os", p.os, "online", p.online, "resources", p.resources));
        return obj("type", "peers", "peers", list);
    }

    private void broadcastPeers() {
        for (Link l : links) l.send(peerList());
    }

    private void answer(Link link, Peer peer, String cmd, Map<String, Object> data) {
        link.send(obj("type", "msg", "from", peer.id, "msg", obj("cmd", cmd, "data", data)));
    }

    /** What the desktop peer does with one message of the app. */
    private void handle(Link link, Peer peer, Map<?, ?> msg) throws Exception {
        Map<?, ?> d = (Map<?, ?>) msg.get("data");
        Object res = d.get("resource_id");
        switch (String.valueOf(msg.get("cmd"))) {
            case "RequestEntries":
                answer(link, peer, "EntriesResponse", listing(peer, res, d.get("request_id"), (String) d.get("path")));
                break;
            case "CreateDirectory": {
                String path = (String) d.get("path");
                Files.createDirectories(resolve(peer, path));
                answer(link, peer, "EntriesResponse", listing(peer, res, null, parentOf(path)));
                break;
            }
            case "DeleteEntryRequest": {
                Path target = resolve(peer, (String) d.get("path"));
                boolean ok = !target.equals(peer.folder) && Files.exists(target);
                if (ok) try (Stream<Path> all = Files.walk(target)) {
                    for (Path p : all.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) Files.delete(p);
                }
                answer(link, peer, "DeleteEntryResponse", obj("request_id", d.get("request_id"), "resource_id", res, "ok", ok));
                break;
            }
            case "FileDownloadRequest": {
                byte[] data = Files.readAllBytes(resolve(peer, (String) d.get("file_path")));
                int total = Math.max(1, (data.length + CHUNK - 1) / CHUNK);
                for (int i = 0; i < total; i++) {
                    byte[] part = Arrays.copyOfRange(data, i * CHUNK, Math.min(data.length, (i + 1) * CHUNK));
                    answer(link, peer, "FileChunk", obj("transfer_id", d.get("transfer_id"), "resource_id", res, "index", i,
                        "total", total, "data", Base64.getEncoder().encodeToString(part)));
                }
                break;
            }
            case "FileUploadChunk": {
                String dir = (String) d.get("path");
                Path file = resolve(peer, dir + "/" + new File((String) d.get("name")).getName());
                int index = ((Number) d.get("index")).intValue();
                byte[] part = Base64.getDecoder().decode((String) d.get("data"));
                if (index == 0) Files.write(file, part);
                else Files.write(file, part, StandardOpenOption.APPEND);
                if (index + 1 == ((Number) d.get("total")).intValue()) answer(link, peer, "EntriesResponse", listing(peer, res, null, dir));
                break;
            }
            case "RequestSystemInfo":
                answer(link, peer, "SystemInfoResponse", systemInfo(res));
                break;
            case "RemoteDesktopStart":
                if (desktopMode.equals("refuse")) {
                    answer(link, peer, "RemoteDesktopError", obj("resource_id", res, "reason", "refused"));
                    break;
                }
                boolean original = Boolean.TRUE.equals(d.get("original_size"));
                peer.sessionWidth = original ? peer.screenWidth : peer.screenWidth / 2;
                peer.sessionHeight = original ? peer.screenHeight : peer.screenHeight / 2;
                peer.bitrate = ((Number) d.get("bitrate_bps")).intValue();
                peer.sessionOn = true;
                peer.starts++;
                answer(link, peer, "RemoteDesktopStarted", obj("resource_id", res, "width", peer.screenWidth, "height", peer.screenHeight));
                answer(link, peer, "RemoteDesktopFrame", frame(peer, res));
                if (desktopMode.equals("stop")) {
                    peer.sessionOn = false;
                    answer(link, peer, "RemoteDesktopError", obj("resource_id", res, "reason", "stopped"));
                }
                break;
            case "RemoteDesktopStop":
                peer.sessionOn = false;
                break;
            case "RemoteDesktopInput":
                if (!peer.sessionOn) break;
                input(peer, (Map<?, ?>) d.get("event"));
                answer(link, peer, "RemoteDesktopFrame", frame(peer, res));
                break;
            default:
        }
    }

    /** The folder of [path] ("/" is the peer's folder); nothing outside that folder. */
    private static Path resolve(Peer peer, String path) throws IOException {
        Path p = peer.folder.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!p.startsWith(peer.folder)) throw new IOException("outside the shared folder: " + path);
        return p;
    }

    private static String parentOf(String path) {
        String p = path.replaceAll("/+$", "");
        int i = p.lastIndexOf('/');
        return i <= 0 ? "/" : p.substring(0, i);
    }

    private static Map<String, Object> listing(Peer peer, Object res, Object requestId, String path) throws IOException {
        List<Object> entries = new ArrayList<>();
        try (Stream<Path> files = Files.list(resolve(peer, path))) {
            for (Path f : files.sorted().toArray(Path[]::new)) {
                boolean dir = Files.isDirectory(f);
                entries.add(obj("name", f.getFileName().toString(), "size", dir ? 0L : Files.size(f), "is_dir", dir));
            }
        }
        return obj("request_id", requestId, "resource_id", res, "path", path, "entries", entries);
    }

    /** This machine's figures. */
    private static Map<String, Object> systemInfo(Object res) throws IOException {
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        Path procUptime = Path.of("/proc/uptime");
        long uptime = Files.exists(procUptime)
            ? (long) Double.parseDouble(Files.readString(procUptime).split(" ")[0])
            : ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
        double load = Math.max(0, os.getCpuLoad());
        return obj("resource_id", res, "hostname", InetAddress.getLocalHost().getHostName(),
            "os", System.getProperty("os.name") + " " + System.getProperty("os.version"),
            "cpu_usage", load * 100, "cpu_cores", Runtime.getRuntime().availableProcessors(),
            "used_memory", os.getTotalMemorySize() - os.getFreeMemorySize(), "total_memory", os.getTotalMemorySize(), "uptime", uptime);
    }

    private static void input(Peer peer, Map<?, ?> event) {
        Map<?, ?> e;
        if ((e = (Map<?, ?>) event.get("MouseMove")) != null) {
            peer.pointerX = Math.max(0, Math.min(peer.screenWidth - 1, ((Number) e.get("x")).intValue()));
            peer.pointerY = Math.max(0, Math.min(peer.screenHeight - 1, ((Number) e.get("y")).intValue()));
        } else if (event.get("MouseDown") != null) {
            peer.buttonDown = true;
            peer.buttons.add("down " + peer.pointerX + "," + peer.pointerY);
        } else if (event.get("MouseUp") != null) {
            peer.buttonDown = false;
            peer.buttons.add("up " + peer.pointerX + "," + peer.pointerY);
        } else if ((e = (Map<?, ?>) event.get("KeyPress")) != null) {
            int key = ((Number) e.get("keyval")).intValue();
            peer.keys.add(key);
            synchronized (peer.typed) {
                switch (key) {
                    case 0xFF08: if (peer.typed.length() > 0) peer.typed.setLength(peer.typed.length() - 1); break;
                    case 0xFF0D: peer.typed.append('\n'); break;
                    case 0xFF09: peer.typed.append('\t'); break;
                    case 0xFF1B: peer.typed.append('\u001b'); break;
                    default: peer.typed.appendCodePoint(key >= 0x01000000 ? key - 0x01000000 : key);
                }
            }
        }
    }

    /**
     * A BGRA frame at the session's size: a dark blue screen, a block for each typed character
     * (its grey the character's code) along the top, and the pointer as a 5x5 square, white, or
     * red while the button is down.
     */
    private static Map<String, Object> frame(Peer peer, Object res) {
        int w = peer.sessionWidth, h = peer.sessionHeight;
        byte[] px = new byte[w * h * 4];
        for (int i = 0; i < w * h; i++) { px[i * 4] = (byte) 0x60; px[i * 4 + 1] = 0x20; px[i * 4 + 2] = 0x10; px[i * 4 + 3] = (byte) 0xFF; }
        String typed;
        synchronized (peer.typed) { typed = peer.typed.toString(); }
        for (int c = 0; c < typed.length() && c * 4 + 3 < w; c++) {
            int grey = typed.charAt(c) & 0xFF;
            for (int y = 1; y < 4; y++) for (int x = 0; x < 3; x++) fill(px, w, c * 4 + x, y, grey, grey, grey);
        }
        int cx = peer.pointerX * w / peer.screenWidth, cy = peer.pointerY * h / peer.screenHeight;
        for (int y = cy - 2; y <= cy + 2; y++) for (int x = cx - 2; x <= cx + 2; x++) {
            if (x >= 0 && y >= 0 && x < w && y < h) fill(px, w, x, y, 255, peer.buttonDown ? 0 : 255, peer.buttonDown ? 0 : 255);
        }
        return obj("resource_id", res, "width", w, "height", h, "bgra", Base64.getEncoder().encodeToString(px));
    }

    private static void fill(byte[] px, int w, int x, int y, int r, int g, int b) {
        int o = (y * w + x) * 4;
        px[o] = (byte) b; px[o + 1] = (byte) g; px[o + 2] = (byte) r; px[o + 3] = (byte) 0xFF;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The plain JSON that the stand-in reads and writes. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        /**
         * Any text after the first value is ignored in this stub, unlike a parser that keeps to
         * the JSON standard, which rejects trailing text.
         */
        static Object parse(String text) { return new Json(text).value(); }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    skip();
                    String k = string();
                    // The character after a key is skipped without being looked at, so any
                    // character serves as the separator in this stub, whereas standard JSON
                    // requires a colon.
                    skip();
                    i++; // ':'
                    m.put(k, value());
                    skip();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(value()); skip(); } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            // A leading plus sign passes here, since Double.parseDouble accepts it, while the JSON
            // grammar allows no leading plus.
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            double n = Double.parseDouble(s.substring(start, i));
            return n == Math.rint(n) && Math.abs(n) < 1e15 ? (Object) (long) n : (Object) n;
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    // Any other escaped character is kept as it is. That covers quote, backslash
                    // and slash, but it also accepts escapes such as a backslash before x, which
                    // standard JSON rejects.
                    default: b.append(e);
                }
            }
            i++;
            return b.toString();
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < ' ') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            if (o instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (o instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object e : (List<?>) o) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(e));
                }
                return b.append(']').toString();
            }
            return String.valueOf(o);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        StandInServer server = new StandInServer(
            Integer.parseInt(opt.getOrDefault("--http", "8787")), Integer.parseInt(opt.getOrDefault("--relay", "8788")),
            Path.of(opt.getOrDefault("--accounts", "stubs/accounts.txt")), opt.getOrDefault("--region", "local"));
        Path files = Path.of(opt.getOrDefault("--files", "target/desktop-files")).toAbsolutePath();
        Files.createDirectories(files);
        server.desktopMode = opt.getOrDefault("--desktop", "");
        if (opt.containsKey("--update-version")) {
            server.updateVersion = Integer.parseInt(opt.get("--update-version"));
            server.updateApk = Path.of(opt.get("--update-apk"));
        }
        server.addPeer("desktop", "Workstation", "Linux", true, files);
        server.addPeer("laptop", "Old laptop", "Windows", false, null);
        System.out.println("stand-in: sign-in http://localhost:" + server.httpPort() + ", relay port " + server.relay.getLocalPort()
            + ", desktop files in " + files);
    }
}
