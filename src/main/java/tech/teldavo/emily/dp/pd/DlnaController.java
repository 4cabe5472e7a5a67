/*
 * The main screen's DLNA control point, on plain sockets and HTTP: an SSDP M-SEARCH scan for
 * MediaRenderer devices (address, port and search time from the settings that DlnaRendererService
 * reads, plus dlna.search.ms, default 3000), their device descriptions, the AVTransport and
 * RenderingControl actions, and a small HTTP file server (Range requests) that hands local files to
 * the renderer from the dlna.host address. Calls run in order on one worker thread; results and
 * errors come back through the Listener on the main thread.
 */
package tech.teldavo.emily.dp.pd;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each public action queues one Task through run() onto the single worker thread, so scans, pushes
 * and transport calls reach the renderer one at a time, in call order. A task returns a Runnable
 * for the Listener, or null to mean onDone(action), and run() posts that through the main-thread
 * Handler; any exception thrown becomes onError instead. push() of a local path starts the file
 * server, whose accept thread and per-connection threads run beside the worker rather than on it.
 */
public class DlnaController {

    /** A renderer found by scan(); toString() is its friendly name, for a spinner's ArrayAdapter. */
    public static class Device {
        /**
         * avTransportUrl is set on every Device because describe() throws without one;
         * renderingControlUrl is null when the description lists no RenderingControl service. Both
         * are absolute URLs, resolved against URLBase or the description's location.
         */
        public final String name, avTransportUrl, renderingControlUrl;

        Device(String name, String avTransportUrl, String renderingControlUrl) {
            this.name = name;
            this.avTransportUrl = avTransportUrl;
            this.renderingControlUrl = renderingControlUrl;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Called on the main thread. */
    public interface Listener {
        /** A scan ended; an empty list means none was found. */
        void onDevices(List<Device> devices);
        /** An action succeeded: "push", "Play", "Pause", "Stop" or "Seek". */
        void onDone(String action);
        void onPosition(long positionMs, long durationMs);
        void onVolume(int volume);
        void onError(String action, String message);
    }

    /**
     * Runs on the worker with the Device captured when the action was queued; it returns the
     * Runnable to post to the main thread, or null so that run() reports onDone(action).
     */
    private interface Task {
        Runnable run(Device device) throws Exception;
    }

    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because setDevice() and run() may be called from different threads; run() copies it
     * when an action is queued, so a later setDevice() does not change actions already waiting.
     */
    private volatile Device device;
    /**
     * Guarded by this object's monitor: serve() and release() are synchronized and are the only
     * places that write it.
     */
    private ServerSocket fileServer;
    /**
     * A file's index in this list is the first path segment of its URL, and entries are never
     * removed, so a URL handed out stays bound to the same file; sendFile() reads it under the
     * same monitor.
     */
    private final List<File> served = new ArrayList<>();

    public DlnaController(Listener listener) {
        this.listener = listener;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    public void scan() {
        // scan needs no selected device; run() lets the "scan" action through with a null one.
        run("scan", d -> {
            InetSocketAddress ssdp = DlnaRendererService.ssdpAddress();
            List<Device> found = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // Bound to the same local address the file server uses, on an ephemeral port, so
            // unicast replies come back to this socket.
            try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(DlnaRendererService.localHost(), 0))) {
                // MX: 2 lets renderers delay their answer up to two seconds, which fits inside the
                // default 3000 ms listening window.
                byte[] q = ("M-SEARCH * HTTP/1.1\r\nHOST: " + ssdp.getHostString() + ":" + ssdp.getPort()
                        + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + DlnaRendererService.DEVICE + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(q, q.length, ssdp));
                long end = System.currentTimeMillis() + Integer.getInteger("dlna.search.ms", 3000);
                byte[] buf = new byte[2048];
                // The remaining time is recomputed before each receive, so the scan listens no
                // longer than the window however many replies arrive; with 3000 ms and a reply at
                // 1200 ms, the next receive waits at most 1800 ms.
                for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                    s.setSoTimeout((int) left);
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        s.receive(p);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    // The buffer is reused for every reply, so only the first getLength() bytes of
                    // this datagram are decoded.
                    String location = DlnaRendererService.header(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8), "LOCATION");
                    // A LOCATION already described, such as a repeated reply, is skipped, so each
                    // description is fetched once.
                    if (location == null || !seen.add(location)) continue;
                    try {
                        // describe() runs here on the worker with 5 s timeouts per fetch, so a
                        // slow renderer can make the whole scan last longer than the listening
                        // window.
                        found.add(describe(location));
                    } catch (Exception e) {
                        // not a usable renderer: left out of the list
                    }
                }
            }
            // found is filled only on the worker and then handed to the main thread once the loop
            // ends.
            return () -> listener.onDevices(found);
        });
    }

    /** Sends a URL, or a local file path served by the file server, to the device and plays it. */
    public void push(String urlOrPath, String title) {
        run("push", d -> {
            boolean local = !urlOrPath.matches("(?i)[a-z][a-z0-9+.-]*://.*");
            String url = local ? serve(new File(urlOrPath)) : urlOrPath;
            // For a remote URL the name for MIME guessing comes from its path; String.valueOf
            // turns a missing path into the text "null".
            String name = local ? new File(urlOrPath).getName() : String.valueOf(Uri.parse(url).getPath());
            String mime = URLConnection.guessContentTypeFromName(name);
            // Without a title the last path segment is used, so "/media/song.mp3" becomes
            // "song.mp3".
            String t = title == null || title.isEmpty() ? name.substring(name.lastIndexOf('/') + 1) : title;
            // The UPnP class follows the guessed MIME: image types become photos, audio types
            // music tracks, and anything else or unknown a video item.
            String cls = mime == null ? "videoItem" : mime.startsWith("image/") ? "imageItem.photo" : mime.startsWith("audio/") ? "audioItem.musicTrack" : "videoItem";
            String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                    + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>"
                    + DlnaRendererService.esc(t) + "</dc:title><upnp:class>object.item." + cls + "</upnp:class><res protocolInfo=\"http-get:*:"
                    + (mime == null ? "*" : mime) + ":*\">" + DlnaRendererService.esc(url) + "</res></item></DIDL-Lite>";
            // The DIDL-Lite text is escaped as a whole because it travels as the text of
            // CurrentURIMetaData; the URL inside it was already escaped once, and the receiving
            // side unescapes one level when it reads the element.
            avTransport(d, "SetAVTransportURI", "<CurrentURI>" + DlnaRendererService.esc(url) + "</CurrentURI><CurrentURIMetaData>"
                    + DlnaRendererService.esc(didl) + "</CurrentURIMetaData>");
            // Play is sent in the same task only after SetAVTransportURI returned 200, so a
            // rejected URI throws before any Play; the null result reports onDone("push").
            avTransport(d, "Play", "<Speed>1</Speed>");
            return null;
        });
    }

    public void play() {
        run("Play", d -> avTransport(d, "Play", "<Speed>1</Speed>"));
    }

    public void pause() {
        run("Pause", d -> avTransport(d, "Pause", ""));
    }

    public void stop() {
        run("Stop", d -> avTransport(d, "Stop", ""));
    }

    public void seek(long positionMs) {
        // Negative targets are clamped to 0 and the fraction of a second is dropped: 90500 ms is
        // sent as "0:01:30".
        run("Seek", d -> avTransport(d, "Seek", "<Unit>REL_TIME</Unit><Target>" + DlnaRendererService.time(Math.max(0, positionMs)) + "</Target>"));
    }

    /** Polls GetPositionInfo into onPosition (a time the renderer leaves out counts as 0). */
    public void getPosition() {
        run("GetPositionInfo", d -> {
            String r = soap(d.avTransportUrl, DlnaRendererService.AVT, "GetPositionInfo", "<InstanceID>0</InstanceID>");
            // A missing tag or a value that is not H:MM:SS, such as NOT_IMPLEMENTED, is reported
            // as 0 by ms().
            long position = ms(tag(r, "RelTime")), duration = ms(tag(r, "TrackDuration"));
            return () -> listener.onPosition(position, duration);
        });
    }

    /** Sets the volume, kept within 0..100, and reports it through onVolume. */
    public void setVolume(int volume) {
        // Clamped on the caller's thread before queuing: 150 is sent as 100, -5 as 0, and onVolume
        // reports the clamped value.
        int v = Math.max(0, Math.min(100, volume));
        run("SetVolume", d -> {
            soap(renderingControl(d), DlnaRendererService.RC, "SetVolume", "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + v + "</DesiredVolume>");
            return () -> listener.onVolume(v);
        });
    }

    public void getVolume() {
        run("GetVolume", d -> {
            // tag() returns "" when CurrentVolume is absent, so parseInt throws and the action
            // ends in onError.
            int v = Integer.parseInt(tag(soap(renderingControl(d), DlnaRendererService.RC, "GetVolume",
                    "<InstanceID>0</InstanceID><Channel>Master</Channel>"), "CurrentVolume").trim());
            return () -> listener.onVolume(v);
        });
    }

    /** Stops the worker and the file server. */
    public synchronized void release() {
        // shutdownNow() drops queued actions so they never run and interrupts the running one.
        worker.shutdownNow();
        try {
            // Closing the socket makes accept() throw, which ends the accept loop; connections
            // already being served carry on in their own threads.
            if (fileServer != null) fileServer.close();
        } catch (IOException ignored) {
        }
        fileServer = null;
    }

    private void run(String action, Task task) {
        // Read once here, on the caller's thread, so the task sees the device selected when the
        // action was requested.
        Device d = device;
        worker.execute(() -> {
            try {
                // Every action except "scan" fails with an IOException while no device is
                // selected, and that reaches the Listener as onError.
                if (d == null && !action.equals("scan")) throw new IOException("未选择投屏设备");
                Runnable result = task.run(d);
                // Results go through the main-thread Handler, so Listener calls arrive on the main
                // thread in the order the worker finished them.
                main.post(result != null ? result : () -> listener.onDone(action));
            } catch (Exception e) {
                // Falls back to toString() for exceptions without a message, such as a
                // NullPointerException, so onError gets text either way.
                main.post(() -> listener.onError(action, e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        });
    }

    /**
     * Fetches and parses one device description and returns the renderer it lists; any failure
     * throws, which scan() takes as "not a usable renderer".
     */
    static Device describe(String location) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        Document doc = DlnaRendererService.xml(read(c.getInputStream()));
        NodeList base = doc.getElementsByTagName("URLBase");
        URL root = new URL(base.getLength() > 0 && !base.item(0).getTextContent().trim().isEmpty() ? base.item(0).getTextContent().trim() : location);
        String avt = null, rc = null;
        NodeList services = doc.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element s = (Element) services.item(i);
            // A service without serviceType or controlURL makes item(0) null and throws here,
            // which drops the whole device from the scan.
            String type = s.getElementsByTagName("serviceType").item(0).getTextContent();
            String control = new URL(root, s.getElementsByTagName("controlURL").item(0).getTextContent().trim()).toString();
            // When several services match, the last one listed wins.
            if (type.contains(":AVTransport:")) avt = control;
            if (type.contains(":RenderingControl:")) rc = control;
        }
        if (avt == null) throw new IOException("no AVTransport: " + location);
        // Takes the first friendlyName in the document, which is the root device's when embedded
        // devices follow it.
        return new Device(doc.getElementsByTagName("friendlyName").item(0).getTextContent().trim(), avt, rc);
    }

    /**
     * Returns null so it can serve directly as a Task result, which run() reports as
     * onDone(action).
     */
    private static Runnable avTransport(Device d, String action, String args) throws IOException {
        soap(d.avTransportUrl, DlnaRendererService.AVT, action, "<InstanceID>0</InstanceID>" + args);
        return null;
    }

    private static String renderingControl(Device d) throws IOException {
        if (d.renderingControlUrl == null) throw new IOException("该设备不支持音量控制");
        return d.renderingControlUrl;
    }

    /** Posts one SOAP action and returns the response body; a fault or HTTP error throws. */
    private static String soap(String controlUrl, String service, String action, String args) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(controlUrl).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The SOAPACTION value is the quoted service URN and action joined by '#', the form the
        // renderer side expects.
        c.setRequestProperty("SOAPACTION", "\"" + service + "#" + action + "\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(DlnaRendererService.envelope("<u:" + action + " xmlns:u=\"" + service + "\">" + args + "</u:" + action + ">")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode() sends the request and waits for the status; only 200 counts as
        // success.
        int code = c.getResponseCode();
        if (code == 200) return read(c.getInputStream());
        String body = c.getErrorStream() != null ? read(c.getErrorStream()) : "";
        // A UPnP fault is turned into a message carrying its errorCode and errorDescription, for
        // example 402 and Invalid Args from the app's own renderer; any other failure reports only
        // the HTTP status.
        throw new IOException(body.contains("UPnPError")
                ? "投屏设备返回错误 " + tag(body, "errorCode") + " " + tag(body, "errorDescription")
                : "投屏设备返回 HTTP " + code);
    }

    private static String tag(String xml, String name) {
        // Matches the first element of that name with or without a namespace prefix and returns
        // its text up to the next '<', so "<u:CurrentVolume>35</u:" gives "35"; an absent element
        // gives "".
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)<").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static long ms(String time) {
        // Only H:MM:SS with an optional fraction is parsed: "0:01:30.500" gives 90500, while
        // "NOT_IMPLEMENTED" or "" gives 0.
        return time.matches("\\d+:\\d+:\\d+(\\.\\d+)?") ? DlnaRendererService.parseTime(time) : 0;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies until read() returns -1 (or 0), and the stream is closed by
            // try-with-resources either way.
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    // ===== File server =====

    /** The URL under which the file server hands this file out, starting the server on first use. */
    private synchronized String serve(File file) throws IOException {
        // Only existing regular files are accepted; a missing path fails the push with
        // FileNotFoundException.
        if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        if (fileServer == null) {
            // Bound to localHost() on an ephemeral port, so the URL below names the address the
            // renderer has to reach.
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(DlnaRendererService.localHost()));
            fileServer = server;
            // The accept thread holds its own server reference, so it stops when that socket is
            // closed even after release() has cleared the field.
            new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        // Each connection gets its own thread, so a renderer can fetch several
                        // ranges at once.
                        Socket s = server.accept();
                        new Thread(() -> sendFile(s), "dlna-file").start();
                    } catch (IOException e) {
                        // closed by release()
                    }
                }
            }, "dlna-files").start();
        }
        // contains() compares File paths, so pushing the same path again reuses its index: the
        // first file served gets a URL like "/0/a%20b.mp4".
        if (!served.contains(file)) served.add(file);
        // The encoded name is only for the renderer's benefit; sendFile() picks the file by the
        // index alone.
        return "http://" + fileServer.getInetAddress().getHostAddress() + ":" + fileServer.getLocalPort() + "/"
                + served.indexOf(file) + "/" + Uri.encode(file.getName());
    }

    private void sendFile(Socket socket) {
        try (Socket s = socket) {
            String head = DlnaRendererService.readHead(s.getInputStream());
            String[] line = head.split(" ");
            // The request target "/1/song.mp3" selects index 1; a target without a leading number
            // matches nothing.
            Matcher m = Pattern.compile("^/(\\d+)/").matcher(line.length > 1 ? line[1] : "");
            File f = null;
            synchronized (this) {
                // An index past the end of the list leaves f null, which answers 404.
                if (m.find() && Integer.parseInt(m.group(1)) < served.size()) f = served.get(Integer.parseInt(m.group(1)));
            }
            OutputStream out = s.getOutputStream();
            // A file deleted since it was served also gets 404.
            if (f == null || !f.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // For an empty file, to is -1, so a plain GET gets 200 with Content-Length 0 and any
            // range gets 416.
            long length = f.length(), from = 0, to = length - 1;
            String range = DlnaRendererService.header(head, "Range");
            Matcher r = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
            boolean partial = r.find();
            if (partial) {
                // A suffix range counts from the end: "bytes=-500" on a 2000-byte file gives
                // 1500..1999, and a suffix longer than the file starts at 0.
                if (r.group(1).isEmpty()) {
                    from = Math.max(0, length - Long.parseLong(r.group(2)));
                } else {
                    from = Long.parseLong(r.group(1));
                    // The end is clamped to the last byte: "bytes=100-" and "bytes=100-99999" on a
                    // 2000-byte file both give 100..1999.
                    if (!r.group(2).isEmpty()) to = Math.min(to, Long.parseLong(r.group(2)));
                }
                // A start past the end, such as "bytes=5000-" on a 2000-byte file, gets 416 with
                // the full length in Content-Range.
                if (from > to) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            String mime = URLConnection.guessContentTypeFromName(f.getName());
            out.write(("HTTP/1.1 " + (partial ? "206 Partial Content" : "200 OK") + "\r\nContent-Type: "
                    + (mime != null ? mime : "application/octet-stream") + "\r\nContent-Length: " + (to - from + 1)
                    + "\r\nAccept-Ranges: bytes\r\n" + (partial ? "Content-Range: bytes " + from + "-" + to + "/" + length + "\r\n" : "")
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // A HEAD request gets the same headers with no body.
            if (line[0].equals("HEAD")) return;
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                in.seek(from);
                byte[] buf = new byte[64 * 1024];
                // Each read asks for no more than the bytes still due, and the loop ends early if
                // the file has shrunk since its length was read.
                for (long left = to - from + 1; left > 0; ) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the renderer hung up, which it does after each range it needs
        }
    }
}
