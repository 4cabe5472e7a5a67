/*
 * Runs as a foreground service that mirrors the screen over WebRTC to one peer, which connects
 * over a plain TCP socket used for signaling. onStartCommand first tears down any earlier session.
 * Given a MediaProjection result intent, it then builds the WebRTC factory, screen capturer and
 * video track on the main thread and starts a background thread that listens on a fixed port. Once
 * a client connects, the main thread builds the peer connection, sets the bitrate window and
 * creates an offer trimmed to H.264, which is sent as a Base64 line. The socket thread then reads
 * the answer and ICE candidates line by line and posts them back to the main thread. stopWebRtc
 * closes the sockets first, to unblock that thread, and then frees the WebRTC objects; it runs on
 * every start and on destroy.
 */
package tech.teldavo.emily.dp.pd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class ScreenCastService extends Service {
    private static final String TAG = "WebRtcSender";
    private static final String CHANNEL_ID = "ScreenCastChannel";

    /**
     * Fixed TCP port the signaling server listens on.
     */
    private static final int PORT = 8888;

    private PeerConnectionFactory factory;
    /**
     * Created only after a client connects and null before that, which is why the posted answer
     * and ICE handlers check it.
     */
    private PeerConnection peerConnection;
    private VideoTrack videoTrack;
    private EglBase eglBase;
    private VideoCapturer videoCapturer;
    private VideoSource videoSource;
    private SurfaceTextureHelper surfaceTextureHelper;

    /**
     * The three socket fields are assigned on the signaling thread and closed by stopWebRtc from
     * the main thread.
     */
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private DataOutputStream outputStream;

    /**
     * Cleared by stopWebRtc so the read loop stops, and so the catch block logs the closed socket
     * as a normal exit instead of an error.
     */
    private boolean isRunning = false;

    /**
     * WebRTC setup and every peer-connection call from the socket thread are posted here, so they
     * run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("屏幕镜像运行中")
                .setContentText("正在通过 WebRTC 推流...")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .build();
        // Goes to the foreground as soon as the service is created, before any capture starts.
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand called, force cleaning up old resources first.");
        // Any earlier session is torn down first, so a repeated start replaces the session instead
        // of opening a second server socket.
        stopWebRtc();
        // Streaming starts only when both extras are present; the value of resultCode is not used
        // here, and only the data intent reaches the capturer.
        if (intent != null && intent.hasExtra("resultCode") && intent.hasExtra("data")) {
            Intent data = intent.getParcelableExtra("data");
            startWebRtc(data);
        }
        // With START_NOT_STICKY, the service is not recreated with a null intent after being
        // killed.
        return START_NOT_STICKY;
    }

    private void startWebRtc(Intent data) {
        Log.d(TAG, "★ startWebRtc 开始执行");

        // 1. 标记服务开启
        isRunning = true;

        // 2. 主线程初始化 WebRTC Factory
        mainHandler.post(() -> {
            // Everything in this runnable runs later, so startWebRtc returns before the factory
            // exists. The same EGL context is handed to both codec factories and to the
            // SurfaceTextureHelper.
            eglBase = EglBase.create();

            PeerConnectionFactory.InitializationOptions initializationOptions =
                    PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                            .createInitializationOptions();
            PeerConnectionFactory.initialize(initializationOptions);

            // 强制 H.264 编码
            DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                    eglBase.getEglBaseContext(),
                    true,  // enableIntelVp8Encoder
                    true   // enableH264HighProfile
            ) {
                @Override
                public VideoEncoder createEncoder(VideoCodecInfo info) {
                    // Every H.264 request is replaced by one with a fixed profile-level-id and the
                    // L1T3 scalability mode, so the requested codec's own parameters are dropped;
                    // other codecs pass through unchanged.
                    if ("H264".equalsIgnoreCase(info.name)) {
                        // 以固定的 profile-level-id 和 L1T3 可伸缩模式创建 H.264 编码器
                        Map<String, String> params = new HashMap<>();
                        params.put("profile-level-id", "42e01f");
                        List<String> scalabilityModes = new ArrayList<>();
                        scalabilityModes.add("L1T3");
                        return super.createEncoder(new VideoCodecInfo("H264", params, scalabilityModes));
                    }
                    return super.createEncoder(info);
                }
            };

            factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                    .createPeerConnectionFactory();

            // 3. 屏幕捕获配置
            videoCapturer = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    Log.d(TAG, "MediaProjection stopped by system");
                    // When the system stops the projection the whole service stops, and onDestroy
                    // then runs stopWebRtc.
                    stopSelf();
                }
            });

            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
            videoSource = factory.createVideoSource(videoCapturer.isScreencast());

            // The capturer must be initialized with the helper and the source's observer before
            // startCapture, so frames flow into videoSource.
            videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(), videoSource.getCapturerObserver());

            // 以 1920x1080、60 帧采集
            videoCapturer.startCapture(1920, 1080, 60);
            // The track exists before the signaling thread starts, because the peer connection
            // built after a client connects adds this track.
            videoTrack = factory.createVideoTrack("video0", videoSource);

            // 5. 开启 Socket 线程等待连接
            new Thread(this::startSignalingServer).start();
        });
    }

    /**
     * Runs on its own thread. It binds, blocks in accept for a single client, posts the
     * peer-connection setup to the main thread, then reads lines until the stream ends, an
     * exception is thrown, or isRunning is cleared. Only one client is accepted per session.
     */
    private void startSignalingServer() {
        try {
            serverSocket = new ServerSocket();
            // Reusing the address lets a restarted session bind the port again soon after the
            // previous socket closed.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(PORT));

            Log.d(TAG, "★ ServerSocket created, waiting for TV...");
            // Blocks until a client connects. If stopWebRtc closes serverSocket first, accept
            // throws, and the outer catch sees isRunning already false.
            clientSocket = serverSocket.accept();
            Log.d(TAG, "★ TV Connected: " + clientSocket.getInetAddress().getHostAddress());

            outputStream = new DataOutputStream(clientSocket.getOutputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

            mainHandler.post(() -> {
                // 1. 创建配置
                PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(new ArrayList<>());
                rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

                peerConnection = factory.createPeerConnection(rtcConfig, pcObserver);

                peerConnection.addTrack(videoTrack, Collections.singletonList("stream0"));

                // 遍历发送端，寻找视频轨道 (RtpSender)
                for (RtpSender sender : peerConnection.getSenders()) {
                    if (sender.track() != null && sender.track().kind().equals("video")) {

                        // 1. 获取当前参数
                        RtpParameters parameters = sender.getParameters();

                        // 2. 检查是否存在编码层
                        if (parameters.encodings != null && !parameters.encodings.isEmpty()) {

                            // 3. 设置最大码率 (单位：bps)
                            for (RtpParameters.Encoding encoding : parameters.encodings) {
                                // Every encoding of the video sender gets the same window of 5 to
                                // 15 Mbps.
                                encoding.maxBitrateBps = 15_000_000;
                                encoding.minBitrateBps = 5_000_000;
                            }

                            // 4. 应用参数
                            sender.setParameters(parameters);
                            Log.d(TAG, "★ 已设置最大码率为 15Mbps");
                        }
                    }
                }

                // 4. 创建并发送 Offer
                peerConnection.createOffer(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {

                        // The offer is filtered before setLocalDescription, so the local
                        // description and the one sent to the peer match.
                        String filteredSdp = filterSdpToH264(sessionDescription.description);
                        SessionDescription filteredSessionDesc = new SessionDescription(SessionDescription.Type.OFFER, filteredSdp);

                        peerConnection.setLocalDescription(new SdpObserver() {
                            @Override public void onSetSuccess() {
                                Log.d(TAG, "★ Local SDP set, sending to TV");

                                // NO_WRAP keeps the multi-line SDP on a single line, because
                                // messages on the socket are separated by newlines.
                                String encodedSdp = Base64.encodeToString(
                                        filteredSessionDesc.description.getBytes(StandardCharsets.UTF_8),
                                        Base64.NO_WRAP
                                );

                                sendSignal("SDP:" + encodedSdp);
                            }
                            @Override public void onCreateSuccess(SessionDescription s) {}
                            @Override public void onCreateFailure(String s) {}
                            @Override public void onSetFailure(String s) {}
                        }, filteredSessionDesc);
                    }
                    @Override public void onSetSuccess() {}
                    @Override public void onCreateFailure(String s) { Log.e(TAG, "Create offer failed: " + s); }
                    @Override public void onSetFailure(String s) { Log.e(TAG, "Set local desc failed: " + s); }
                }, new MediaConstraints());
            });

            // ----------------------------------------------------------------
            // 1. 信令监听循环 (Signaling Listener)
            // ----------------------------------------------------------------
            String line;
            // Each message is one line with a four-character prefix; lines with any other prefix
            // are ignored.
            while (isRunning && (line = reader.readLine()) != null) {
                if (line.startsWith("SDP:")) {
                    // --- 收到 TV 回复的 Answer SDP ---
                    try {
                        String encodedSdp = line.substring(4);
                        // Invalid Base64 throws here and is caught just below, so one bad answer
                        // line does not end the loop.
                        byte[] bytes = Base64.decode(encodedSdp, Base64.NO_WRAP);
                        String rawSdp = new String(bytes, StandardCharsets.UTF_8);
                        Log.d(TAG, "★ 收到 Answer SDP，长度: " + rawSdp.length());

                        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, rawSdp);

                        // Posted to the main thread; the null check covers a session stopped
                        // before the post runs.
                        mainHandler.post(() -> {
                            if (peerConnection != null) {
                                peerConnection.setRemoteDescription(new SdpObserver() {
                                    @Override public void onSetSuccess() { Log.d(TAG, "★ 远端 Answer 设置成功"); }
                                    @Override public void onCreateSuccess(SessionDescription s) {}
                                    @Override public void onCreateFailure(String s) { Log.e(TAG, "设置远端 SDP 失败: " + s); }
                                    @Override public void onSetFailure(String s) { Log.e(TAG, "设置远端 SDP 异常: " + s); }
                                }, answer);
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "★ Answer Base64 解码失败", e);
                    }

                } else if (line.startsWith("ICE:")) {
                    // --- 收到 ICE Candidate ---
                    String[] parts = line.substring(4).split(",");
                    // The fields arrive as sdpMid,sdpMLineIndex,sdp, the same order onIceCandidate
                    // writes. A line with fewer than three parts or a non-numeric index throws
                    // into the outer catch, which ends signaling.
                    IceCandidate ice = new IceCandidate(parts[0], Integer.parseInt(parts[1]), parts[2]);

                    mainHandler.post(() -> {
                        if (peerConnection != null) {
                            peerConnection.addIceCandidate(ice);
                        }
                    });
                }
            }

        } catch (Exception e) {
            // isRunning decides whether the exception is reported as an error or as the expected
            // result of stopWebRtc closing the socket.
            if (isRunning) {
                Log.e(TAG, "Signaling error", e);
            } else {
                // 这是预期的正常流程
                Log.d(TAG, "Signaling loop exited cleanly (Socket closed by stopWebRtc)");
            }
        }
    }

    /**
     * Rewrites the offer so its video m-line lists only the first H.264 payload type found, plus
     * any payload type whose fmtp has apt pointing at it. Inside the video section, lines for
     * other payloads are dropped; lines outside it pass through. Example: m=video 9
     * UDP/TLS/RTP/SAVPF 96 97 102 103, with 102 as H264 and a=fmtp:103 apt=102, becomes m=video 9
     * UDP/TLS/RTP/SAVPF 102 103.
     */
    private String filterSdpToH264(String sdp) {
        StringBuilder filteredSdp = new StringBuilder();
        String[] lines = sdp.split("\r\n");
        String h264PayloadType = null;

        // 1. 动态寻找：遍历查找支持 H.264 的 Payload Type
        for (String line : lines) {
            // 寻找 rtpmap 行，例如：a=rtpmap:108 H264/90000
            if (line.startsWith("a=rtpmap:") && line.toUpperCase().contains("H264/")) {
                // 提取冒号后面的第一个数字段，即为当前场景下的 H264 PT
                String[] parts = line.split(" ");
                // The payload type is the first token without its prefix: a=rtpmap:108 H264/90000
                // gives 108.
                h264PayloadType = parts[0].replace("a=rtpmap:", "").trim();
                break; // 找到第一个 H.264 流即可跳出
            }
        }

        // With no H.264 in the offer, the SDP is used unchanged.
        if (h264PayloadType == null) {
            Log.e(TAG, "★ SDP 中未找到 H264 编码，直接返回原始 SDP");
            return sdp;
        }

        Log.d(TAG, "★ 找到 H264 Payload Type: " + h264PayloadType);

        // Set from the m=video line until the next m= line; rtxPayloadTypes collects the
        // retransmission payload types kept on the new m-line.
        boolean isVideoSection = false;
        List<String> rtxPayloadTypes = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("m=video")) {
                isVideoSection = true;
                String[] parts = line.split(" ");
                StringBuilder newMLine = new StringBuilder();

                // 保留前三段：m=video, 端口号, 协议
                newMLine.append(parts[0]).append(" ").append(parts[1]).append(" ").append(parts[2]);
                newMLine.append(" ").append(h264PayloadType); // 加入找到的 H.264 PT

                // 2. 关联解析：查找并保留 RTX (重传机制)。找到这条 PT 的流正在被哪个 PT 重传
                for (int i = 0; i < parts.length; i++) {
                    String pt = parts[i];
                    if (pt.equals(h264PayloadType)) continue; // 已经加了

                    // 检查其他行是否有 a=fmtp:重传PT apt=主要PT
                    boolean isRtxForH264 = false;
                    for (String checkLine : lines) {
                        // A payload type is kept as retransmission for H.264 when its fmtp line
                        // names the H.264 type after apt=.
                        if (checkLine.startsWith("a=fmtp:" + pt + " ") && checkLine.contains("apt=" + h264PayloadType)) {
                            isRtxForH264 = true;
                            break;
                        }
                    }
                    if (isRtxForH264) {
                        newMLine.append(" ").append(pt);
                        rtxPayloadTypes.add(pt);
                    }
                }
                // The rebuilt m-line replaces the original; continue skips the generic append
                // below.
                filteredSdp.append(newMLine.toString()).append("\r\n");
                continue;
            }

            if (isVideoSection) {
                // 保留与当前 H.264 和它的 RTX 相关的属性
                // rtpmap/fmtp 行的 PT（例如 a=rtpmap:97 rtx/90000 中的 97）是否为上面保留的 RTX
                boolean isRtxLine = (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:"))
                        && rtxPayloadTypes.contains(line.substring(line.indexOf(':') + 1).split(" ")[0]);
                // An rtpmap line stays if it names the kept type, any H264 encoding, or a kept
                // retransmission type.
                if (line.startsWith("a=rtpmap:")) {
                    if (!line.contains(h264PayloadType + " ") && !line.toUpperCase().contains("H264/") && !isRtxLine) continue;
                } else if (line.startsWith("a=rtcp-fb:")) {
                    // Feedback lines stay only for the H.264 type; feedback for other payloads is
                    // dropped.
                    if (!line.contains(h264PayloadType + " ")) continue;
                } else if (line.startsWith("a=fmtp:")) {
                    if (!line.contains(h264PayloadType + " ") && !isRtxLine) continue;

                    // The profile-level-id is rewritten to the same value the encoder factory
                    // forces, so the offer matches what the encoder produces.
                    if (line.startsWith("a=fmtp:" + h264PayloadType + " ") && line.contains("profile-level-id=")) {
                        // 强制设置为 Baseline Profile，Level 3.1 (42e01f)
                        line = line.replaceAll("profile-level-id=[0-9a-fA-F]+", "profile-level-id=42e01f");
                    }
                } else if (line.startsWith("m=")) {
                    // The next m= line ends the video section; it still falls through and is
                    // appended unchanged.
                    isVideoSection = false;
                }
            }
            filteredSdp.append(line).append("\r\n");
        }
        return filteredSdp.toString();
    }

    /**
     * Appends the newline that separates messages. It does nothing before a client connects, and a
     * write error is only logged.
     */
    private void sendSignal(String msg) {
        try {
            if (outputStream != null) {
                outputStream.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "Send signal error", e);
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID, "Screen Cast Channel", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    private void stopWebRtc() {
        Log.d(TAG, "★ stopWebRtc 开始清理...");
        // Cleared before the sockets close, so the signaling thread's catch treats the resulting
        // exception as a normal exit.
        isRunning = false; // 运行标志位归零

        // ============================================
        // 1. 先关底层 Socket 流（通知阻塞的 reader.readLine() 报错）
        // ============================================
        try { if (outputStream != null) outputStream.close(); } catch (Exception ignored) {}
        try { if (clientSocket != null) clientSocket.close(); } catch (Exception ignored) {}
        try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignored) {}

        // Nulling the stream turns any later sendSignal into a no-op.
        outputStream = null;
        clientSocket = null;
        serverSocket = null;

        // ============================================
        // 2. 再清理 WebRTC 相关对象
        // ============================================
        if (videoCapturer != null) {
            // Any failure of stopCapture is ignored, so the rest of teardown still runs.
            try { videoCapturer.stopCapture(); } catch (Exception ignored) {}
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (peerConnection != null) {
            peerConnection.dispose(); // close() 之后释放原生对象，须在 factory 之前
            peerConnection = null;
        }

        // Objects are freed in reverse order of creation: track, source and texture helper before
        // the factory that made them, and the EGL context last, since the helper and codec
        // factories were built on it.
        if (videoTrack != null) {
            videoTrack.dispose();
            videoTrack = null;
        }

        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }

        if (factory != null) {
            factory.dispose();
            factory = null;
        }

        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }

        Log.d(TAG, "★ stopWebRtc 清理完成");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping by the system, or from MediaProjection.onStop, still frees the sockets and
        // native objects.
        stopWebRtc();
    }


    /**
     * Every local ICE candidate is sent as ICE:sdpMid,sdpMLineIndex,sdp, the same format the read
     * loop parses for remote candidates.
     */
    private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override public void onIceCandidate(IceCandidate candidate) {
            sendSignal("ICE:" + candidate.sdpMid + "," + candidate.sdpMLineIndex + "," + candidate.sdp);
        }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Log.d(TAG, "ICE State: " + newState);
        }
        @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
        @Override public void onAddStream(MediaStream m) {}
        @Override public void onRemoveStream(MediaStream m) {}
        @Override public void onDataChannel(DataChannel d) {}
        // Renegotiation does nothing here, so the only offer is the one created after the client
        // connects.
        @Override public void onRenegotiationNeeded() {}
        @Override public void onIceConnectionReceivingChange(boolean b) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] i) {}
        @Override public void onAddTrack(RtpReceiver r, MediaStream[] m) {}
    };
}
