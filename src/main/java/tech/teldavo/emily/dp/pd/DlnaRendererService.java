/*
 * The app's own DLNA media renderer, on plain sockets, shared by the process through getInstance.
 * While started it answers SSDP M-SEARCH for a MediaRenderer, serves its device description and
 * the AVTransport and RenderingControl SOAP actions a controller sends, and reports them through
 * the Callback (on its socket threads): a pushed URL with its DIDL-Lite title and MIME and the
 * sender's address, each play state (1 playing, 2 paused, 3 stopped) and each volume. It plays
 * nothing itself. A malformed request gets a SOAP fault and onError.
 *
 * Settings (Java system properties, read on start; the README names them):
 * dlna.ssdp      SSDP address:port, default the standard group 239.255.255.250:1900
 * dlna.host      address the HTTP server binds and advertises, default the first non-loopback IPv4
 * dlna.http.port HTTP port, default 0 (any free port)
 */
package tech.teldavo.emily.dp.pd;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * getInstance() holds one renderer per process on the application context. start() opens an SSDP
 * socket and an HTTP server, each served by its own thread, and every HTTP connection gets a
 * further thread. control() is synchronized, so actions from parallel connections update the
 * transport state one at a time. Callback methods run on these socket threads, and each reader
 * copies the volatile callback before checking it for null.
 */
public class DlnaRendererService {

    public interface Callback {
        void onMediaReceived(String url, String title, String from, String mime);
        void onPlayStateChanged(int state);
        void onVolumeChanged(int volume);
        void onError(String message);
        void onLog(String level, String message);
    }

    static final String DEVICE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    /**
     * Space-padded so that contains(" " + action + " ") matches whole action names only: " Play "
     * matches, while "Pla" never does; the same order is used for the SCPD action list.
     */
    private static final String AVT_ACTIONS = " SetAVTransportURI Play Pause Stop Seek GetPositionInfo GetTransportInfo ";
    private static final String RC_ACTIONS = " SetVolume GetVolume ";

    private static DlnaRendererService instance;

    private final Context context;
    /**
     * Random for each instance, so a controller sees a new device identity after every app
     * restart.
     */
    private final String uuid = "uuid:" + UUID.randomUUID();
    /**
     * Volatile because it is set from the UI side and read from the socket threads.
     */
    private volatile Callback callback;
    private volatile boolean running;
    private DatagramSocket ssdp;
    private ServerSocket http;
    private WifiManager.MulticastLock multicastLock;

    // Transport state; position is in ms, counted from playStart while playing.
    private String uri = "", meta = "", state = "NO_MEDIA_PRESENT";
    /**
     * position holds the milliseconds reached at playStart (an elapsedRealtime() reading), and
     * position() adds the time since then while PLAYING.
     */
    private long position, playStart;
    private int volume = 50;

    private DlnaRendererService(Context context) {
        this.context = context;
    }

    public static synchronized DlnaRendererService getInstance(Context context) {
        // Holds the application context so the shared instance does not keep the calling component
        // alive.
        if (instance == null) instance = new DlnaRendererService(context.getApplicationContext());
        return instance;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void clearCallback(Callback callback) {
        // Clears only when the given callback is still the registered one, so a screen going away
        // does not remove a callback a newer screen has set.
        if (this.callback == callback) this.callback = null;
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        // A second start() while running does nothing.
        if (running) return;
        try {
            InetSocketAddress group = ssdpAddress();
            // A dlna.http.port of 0 lets the system pick a free port; location() reads the port
            // actually bound.
            http = new ServerSocket(Integer.getInteger("dlna.http.port", 0), 50, InetAddress.getByName(localHost()));
            // For a multicast group the socket joins it on the SSDP port and a Wi-Fi multicast
            // lock is held, since Android's Wi-Fi otherwise filters incoming multicast; any other
            // address is bound directly.
            if (group.getAddress().isMulticastAddress()) {
                MulticastSocket m = new MulticastSocket(group.getPort());
                ssdp = m;
                m.joinGroup(group.getAddress());
                multicastLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createMulticastLock("dlna");
                multicastLock.acquire();
            } else {
                ssdp = new DatagramSocket(group);
            }
            // The threads get the sockets opened by this start(), because stop() later clears the
            // fields.
            DatagramSocket udp = ssdp;
            ServerSocket server = http;
            new Thread(() -> serveSsdp(udp), "dlna-ssdp").start();
            new Thread(() -> serveHttp(server), "dlna-http").start();
            // Set only after both sockets are open and both threads started; any failure before
            // this leaves running false.
            running = true;
            log("I", "DLNA 接收端已启动：" + location());
        } catch (IOException | RuntimeException e) {
            // stop() closes whatever was opened and releases the lock before the failure is
            // reported.
            stop();
            Callback cb = callback;
            if (cb != null) cb.onError("DLNA 接收端启动失败：" + e.getMessage());
        }
    }

    /**
     * Closing the sockets makes the pending receive and accept throw, and both loops end once
     * their socket reports closed; a repeated call finds null fields and does nothing more.
     */
    public synchronized void stop() {
        running = false;
        close(ssdp);
        close(http);
        ssdp = null;
        http = null;
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        multicastLock = null;
    }

    // ===== SSDP =====

    private void serveSsdp(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String st = header(msg, "ST");
                // Only M-SEARCH requests with an ST header are answered; NOTIFY messages and other
                // datagrams are ignored.
                if (!msg.startsWith("M-SEARCH") || st == null) continue;
                // A search for ssdp:all gets a single reply, as a MediaRenderer.
                if (st.equals("ssdp:all")) st = DEVICE;
                if (!(st.equals(DEVICE) || st.equals(AVT) || st.equals(RC) || st.equals("upnp:rootdevice") || st.equals(uuid))) continue;
                // The USN is the bare uuid when the uuid itself was searched for, and uuid::ST
                // otherwise; the reply goes back by unicast to the sender's address.
                byte[] out = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location()
                        + "\r\nSERVER: Android UPnP/1.0 DLNADOC/1.50\r\nST: " + st
                        + "\r\nUSN: " + (st.equals(uuid) ? uuid : uuid + "::" + st) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                // closed by stop(), or one bad datagram
            }
        }
    }

    private String location() {
        ServerSocket s = http;
        // Empty while no HTTP server is open.
        return s == null ? "" : "http://" + s.getInetAddress().getHostAddress() + ":" + s.getLocalPort() + "/description.xml";
    }

    // ===== HTTP: description, SCPD and SOAP control =====

    private void serveHttp(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> handle(s), "dlna-http-conn").start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String head = readHead(in);
            String[] line = head.split(" ");
            String path = line.length > 1 ? line[1] : "";
            String length = header(head, "Content-Length");
            // A missing Content-Length means no body; a non-numeric one throws, and the request is
            // logged and closed without a reply.
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
            // Reads until the body is full or the stream ends; an early end leaves the rest as
            // zero bytes, which then fail to parse as XML.
            for (int n = 0, r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; n += r) ;
            OutputStream out = s.getOutputStream();
            if (path.equals("/description.xml")) {
                // The app's label becomes the friendlyName, manufacturer and modelName shown to
                // controllers.
                String name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
                reply(out, "200 OK", "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                        + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + DEVICE
                        + "</deviceType><friendlyName>" + esc(name) + "</friendlyName><manufacturer>" + esc(name)
                        + "</manufacturer><modelName>" + esc(name) + "</modelName><UDN>" + uuid + "</UDN><serviceList>"
                        + service(AVT, "AVTransport") + service(RC, "RenderingControl") + "</serviceList></device></root>");
            } else if (path.equals("/AVTransport.xml") || path.equals("/RenderingControl.xml")) {
                StringBuilder actions = new StringBuilder();
                // The SCPD lists action names only, with no arguments or state variables.
                for (String a : (path.startsWith("/AV") ? AVT_ACTIONS : RC_ACTIONS).trim().split(" ")) {
                    actions.append("<action><name>").append(a).append("</name></action>");
                }
                reply(out, "200 OK", "<?xml version=\"1.0\" encoding=\"utf-8\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                        + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>" + actions
                        + "</actionList><serviceStateTable/></scpd>");
            } else if (line[0].equals("POST") && (path.equals("/AVTransport/control") || path.equals("/RenderingControl/control"))) {
                String service = path.startsWith("/AV") ? AVT : RC;
                String action = "?";
                try {
                    // Takes the first child of the envelope whose name ends in "Body", then that
                    // element's first child element as the action, and cuts the prefix, so
                    // "u:Play" becomes "Play".
                    Element act = child(child(xml(new String(body, StandardCharsets.UTF_8)).getDocumentElement(), "Body"), "");
                    action = act.getNodeName().substring(act.getNodeName().indexOf(':') + 1);
                    Map<String, String> args = new HashMap<>();
                    for (Node n = act.getFirstChild(); n != null; n = n.getNextSibling()) {
                        // Arguments are keyed by their element names as sent, and text nodes
                        // between them are skipped.
                        if (n instanceof Element) args.put(n.getNodeName(), n.getTextContent());
                    }
                    // The action must belong to the service whose path was posted, so SetVolume
                    // sent to /AVTransport/control is rejected as 401 Invalid Action.
                    if (!(service.equals(AVT) ? AVT_ACTIONS : RC_ACTIONS).contains(" " + action + " ")) {
                        throw new IllegalStateException("不支持的操作 " + action);
                    }
                    log("D", action + " ← " + s.getInetAddress().getHostAddress());
                    reply(out, "200 OK", envelope("<u:" + action + "Response xmlns:u=\"" + service + "\">"
                            + control(action, args, s.getInetAddress().getHostAddress()) + "</u:" + action + "Response>"));
                } catch (Exception e) {
                    // IllegalArgumentException covers missing arguments, bad times and
                    // NumberFormatException from parseInt, which extends it, and these answer 402
                    // Invalid Args; any other failure, such as unparsable XML or an unknown
                    // action, answers 401.
                    boolean badArgs = e instanceof IllegalArgumentException;
                    Callback cb = callback;
                    if (cb != null) cb.onError("无效的投屏请求（" + action + "）：" + e.getMessage());
                    reply(out, "500 Internal Server Error", envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                            + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + (badArgs ? 402 : 401)
                            + "</errorCode><errorDescription>" + (badArgs ? "Invalid Args" : "Invalid Action")
                            + "</errorDescription></UPnPError></detail></s:Fault>"));
                }
            } else {
                reply(out, "404 Not Found", "");
            }
        } catch (IOException | RuntimeException e) {
            log("W", "HTTP: " + e);
        }
    }

    /**
     * Builds a service entry whose SCPD and control paths are exactly the ones handle() serves.
     */
    private static String service(String type, String name) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + name
                + "</serviceId><SCPDURL>/" + name + ".xml</SCPDURL><controlURL>/" + name
                + "/control</controlURL><eventSubURL>/" + name + "/event</eventSubURL></service>";
    }

    /** Runs one SOAP action and returns its response arguments; bad arguments throw IllegalArgumentException. */
    private synchronized String control(String action, Map<String, String> args, String from) {
        Callback cb = callback;
        switch (action) {
            case "SetAVTransportURI": {
                // Setting a URI resets position to 0 and the state to STOPPED without calling
                // onPlayStateChanged; only onMediaReceived reports it.
                uri = need(args, "CurrentURI");
                meta = args.containsKey("CurrentURIMetaData") ? args.get("CurrentURIMetaData") : "";
                position = 0;
                state = "STOPPED";
                String title = "", mime = "";
                try {
                    Document didl = xml(meta);
                    // The factory is not namespace-aware by default, so "dc:title" matches the
                    // element by its prefixed name as written.
                    title = didl.getElementsByTagName("dc:title").item(0).getTextContent();
                    // protocolInfo "http-get:*:video/mp4:*" splits into four parts and part 2 is
                    // the MIME; a "*" there is reported as "".
                    String[] info = ((Element) didl.getElementsByTagName("res").item(0)).getAttribute("protocolInfo").split(":");
                    mime = info.length > 2 && !info[2].equals("*") ? info[2] : "";
                } catch (Exception ignored) {
                    // no or partial DIDL-Lite: the screen guesses the title from the URL
                }
                if (cb != null) cb.onMediaReceived(uri, title, from, mime);
                return "";
            }
            case "Play":
                return playState("PLAYING", 1);
            case "Pause":
                return playState("PAUSED_PLAYBACK", 2);
            case "Stop":
                // playState() first folds the elapsed time into position, then position is reset
                // to 0.
                playState("STOPPED", 3);
                position = 0;
                return "";
            case "Seek":
                // Seek moves position and restarts the clock but keeps the state, so while PLAYING
                // the count carries on from the target.
                position = parseTime(need(args, "Target"));
                playStart = SystemClock.elapsedRealtime();
                return "";
            case "GetPositionInfo": {
                // TrackDuration is reported as 0:00:00 since this renderer plays nothing and knows
                // no length.
                String t = time(position());
                return "<Track>1</Track><TrackDuration>0:00:00</TrackDuration><TrackMetaData>" + esc(meta)
                        + "</TrackMetaData><TrackURI>" + esc(uri) + "</TrackURI><RelTime>" + t + "</RelTime><AbsTime>"
                        + t + "</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
            }
            case "GetTransportInfo":
                return "<CurrentTransportState>" + state + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "SetVolume":
                // Not clamped to any range; a non-numeric value throws NumberFormatException,
                // which handle() answers with 402.
                volume = Integer.parseInt(need(args, "DesiredVolume").trim());
                if (cb != null) cb.onVolumeChanged(volume);
                return "";
            // Only GetVolume reaches this branch, because handle() admits only listed actions and
            // every other listed action has its own case.
            default: // GetVolume
                return "<CurrentVolume>" + volume + "</CurrentVolume>";
        }
    }

    private String playState(String newState, int code) {
        // Folds the time played so far into position before the state changes: playing from 10000
        // ms and pausing 4000 ms later stores 14000, and the count then stops.
        position = position();
        playStart = SystemClock.elapsedRealtime();
        state = newState;
        Callback cb = callback;
        if (cb != null) cb.onPlayStateChanged(code);
        return "";
    }

    private long position() {
        return position + (state.equals("PLAYING") ? SystemClock.elapsedRealtime() - playStart : 0);
    }

    /**
     * A missing argument throws IllegalArgumentException, which handle() answers with 402 Invalid
     * Args.
     */
    private static String need(Map<String, String> args, String name) {
        String v = args.get(name);
        if (v == null) throw new IllegalArgumentException("缺少参数 " + name);
        return v;
    }

    /** The first child element whose name ends with the given suffix ("" for any). */
    private static Element child(Node parent, String suffix) {
        // With an empty suffix any element matches, so whitespace text nodes before the element
        // are skipped.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().endsWith(suffix)) return (Element) n;
        }
        // No matching element throws IllegalStateException, which handle() answers with 401.
        throw new IllegalStateException("空的 SOAP 消息");
    }

    private void log(String level, String message) {
        Callback cb = callback;
        if (cb != null) cb.onLog(level, message);
    }

    private static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    // ===== Shared with DlnaController: settings, HTTP and SOAP text =====

    static InetSocketAddress ssdpAddress() {
        String[] s = System.getProperty("dlna.ssdp", "239.255.255.250:1900").split(":");
        return new InetSocketAddress(s[0], Integer.parseInt(s[1]));
    }

    static String localHost() {
        String host = System.getProperty("dlna.host");
        if (host != null) return host;
        try {
            // Takes the first address without ':' (an IPv4 address) on the first interface that is
            // up and not loopback, in the order the system lists them; no match or an error gives
            // 127.0.0.1.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr.getHostAddress().indexOf(':') < 0) return addr.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return "127.0.0.1";
    }

    /** The value of a header line in an HTTP or SSDP message, or null. */
    static String header(String message, String name) {
        Matcher m = Pattern.compile("^" + name + ":[ \\t]*(.*?)\\s*$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(message);
        return m.find() ? m.group(1) : null;
    }

    /** Reads an HTTP request's line and headers, up to the blank line. */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c, match = 0;
        while (match < 4 && (c = in.read()) >= 0) {
            head.write(c);
            // match counts how much of "\r\n\r\n" has been seen: an even count expects '\r', an
            // odd one '\n', and a mismatch restarts at 1 on '\r' or else at 0. "\r\n\r\r\n\r\n"
            // goes 1, 2, 3, 1, 2, 3, 4 and stops, leaving any body unread in the stream.
            match = (c == (match % 2 == 0 ? '\r' : '\n')) ? match + 1 : (c == '\r' ? 1 : 0);
        }
        return head.toString("UTF-8");
    }

    private static void reply(OutputStream out, String status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        // Content-Length counts the UTF-8 bytes, and every reply closes the connection.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml; charset=\"utf-8\"\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    static Document xml(String text) throws Exception {
        // A new default factory and builder are made for each call.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    static String esc(String s) {
        // '&' is replaced first so the entities added after it are not escaped twice; the result
        // fits element text and double-quoted attributes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Parses a UPnP time H:MM:SS[.fff] into ms. */
    static long parseTime(String t) {
        String[] p = t.trim().split(":");
        if (p.length != 3) throw new IllegalArgumentException("时间格式错误 " + t);
        // Hours and minutes are whole numbers and the seconds may have a fraction: "1:02:03.5"
        // gives 3720000 + 3500 = 3723500 ms; any other number of fields throws
        // IllegalArgumentException.
        return (Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60) * 1000 + Math.round(Double.parseDouble(p[2]) * 1000);
    }

    static String time(long ms) {
        long s = ms / 1000;
        // Fractions of a second are dropped and hours are not wrapped: 3723500 ms gives "1:02:03".
        return String.format(java.util.Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
