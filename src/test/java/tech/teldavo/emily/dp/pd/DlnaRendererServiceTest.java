/*
 * Drives the renderer service directly over HTTP with hand-built SOAP envelopes. It checks
 * transport state, volume and fault replies, and the start and stop lifecycle. useLoopback and
 * recorder are shared with the controller and activity tests. useLoopback reserves free loopback
 * ports and publishes them as the dlna system properties. recorder turns each renderer report into
 * one string in a list, so a test can assert the exact sequence of reports.
 */
package tech.teldavo.emily.dp.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The renderer over loopback, driven by a test-side SOAP client. */
@RunWith(RobolectricTestRunner.class)
public class DlnaRendererServiceTest {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Synchronized because the renderer may call the callback on its own threads.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    DlnaRendererService service;
    int port;

    /** Points the DLNA settings at free loopback ports. */
    static int useLoopback() throws Exception {
        // Binding port 0 lets the system pick free TCP and UDP ports. Both sockets close when the
        // try block ends, so the service can bind those ports afterwards.
        try (ServerSocket tcp = new ServerSocket(0, 1, LOOPBACK); DatagramSocket udp = new DatagramSocket(0, LOOPBACK)) {
            System.setProperty("dlna.host", "127.0.0.1");
            // The UDP port goes into dlna.ssdp as host:port.
            System.setProperty("dlna.ssdp", "127.0.0.1:" + udp.getLocalPort());
            System.setProperty("dlna.http.port", "" + tcp.getLocalPort());
            System.setProperty("dlna.search.ms", "500");
            // The TCP port is the renderer's HTTP port, which tests use in control and description
            // URLs.
            return tcp.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        port = useLoopback();
        service = DlnaRendererService.getInstance(RuntimeEnvironment.getApplication());
        service.setCallback(recorder(events));
        service.start();
    }

    /** A renderer callback that writes each report into events. */
    static DlnaRendererService.Callback recorder(List<String> events) {
        return new DlnaRendererService.Callback() {
            public void onMediaReceived(String url, String title, String from, String mime) {
                // One string per push, url|title|sender|mime. The assertions in the other tests
                // compare against this format.
                events.add(url + "|" + title + "|" + from + "|" + mime);
            }
            public void onPlayStateChanged(int state) { events.add("state " + state); }
            public void onVolumeChanged(int volume) { events.add("volume " + volume); }
            // Only the word error is recorded, so tests count faults but cannot see their message.
            public void onError(String message) { events.add("error"); }
            // Log lines are dropped so they never appear in events.
            public void onLog(String level, String message) { }
        };
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** Sends one action to the renderer that useLoopback placed. */
    static String soap(String service, String action, String args) throws Exception {
        // The path is /<service>/control, for example /AVTransport/control. The port is read from
        // the property, so it follows the latest useLoopback call.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("dlna.http.port") + "/" + service + "/control").openConnection();
        c.setDoOutput(true);
        // The action element carries the service's namespace and InstanceID 0, followed by any
        // extra arguments. envelope then wraps it in the SOAP body.
        c.getOutputStream().write(DlnaRendererService.envelope("<u:" + action + " xmlns:u=\"urn:schemas-upnp-org:service:"
                + service + ":1\"><InstanceID>0</InstanceID>" + args + "</u:" + action + ">").getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream on error codes, so a fault body is read
        // from the error stream instead. The result starts with the status code, for example "500
        // <...>".
        return code + " " + read(code == 200 ? c.getInputStream() : c.getErrorStream());
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte until -1 and decodes the whole body once at the end, so multibyte
        // UTF-8 characters are never split.
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toString("UTF-8");
    }

    @Test
    public void transportInfoFollowsPauseAndPlay() throws Exception {
        soap("AVTransport", "Pause", "");
        // GetTransportInfo reports the state as element text. Pause makes it PAUSED_PLAYBACK and
        // Play returns it to PLAYING.
        assertTrue(soap("AVTransport", "GetTransportInfo", "").contains(">PAUSED_PLAYBACK<"));
        soap("AVTransport", "Play", "<Speed>1</Speed>");
        assertTrue(soap("AVTransport", "GetTransportInfo", "").contains(">PLAYING<"));
        // Only the two state changes are reported. The info queries add nothing to events.
        assertEquals(List.of("state 2", "state 1"), events);
    }

    @Test
    public void malformedRequestsGetFaultsAndErrors() throws Exception {
        // A non-numeric volume gets fault 402, and an action sent to a service that lacks it gets
        // fault 401.
        assertTrue(soap("RenderingControl", "SetVolume", "<DesiredVolume>loud</DesiredVolume>").contains("<errorCode>402</errorCode>"));
        assertTrue(soap("RenderingControl", "Play", "").contains("<errorCode>401</errorCode>"));
        // Each of the two faults also produced one error report.
        assertEquals(List.of("error", "error"), events);
        // The service still answers normally after the faults.
        assertTrue(soap("RenderingControl", "GetVolume", "").startsWith("200"));
    }

    @Test
    public void startTwiceIsHarmlessAndStopFreesThePort() throws Exception {
        // The second start is called on an already running service, and it must still report
        // running.
        service.start();
        assertTrue(service.isRunning());
        service.stop();
        assertFalse(service.isRunning());
        // The JDK frees a listening port once the thread blocked in accept() has left it.
        for (int i = 0; ; i++) {
            try {
                new ServerSocket(port, 1, LOOPBACK).close();
                break;
            } catch (java.net.BindException e) {
                // Gives up after 100 retries of 20 ms, about 2 s, and rethrows the last bind
                // failure.
                if (i == 100) throw e;
                Thread.sleep(20);
            }
        }
    }
}
