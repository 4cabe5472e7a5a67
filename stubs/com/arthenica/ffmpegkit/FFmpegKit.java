// Replacement for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves: runs Debian's ffmpeg program.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FFmpegKit {
    private static final Map<Long, FFmpegSession> RUNNING = new ConcurrentHashMap<>();

    /** Runs ffmpeg with the arguments of command (quoted parts kept whole) on a new thread, then calls back. */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback callback) {
        FFmpegSession session = new FFmpegSession(split(command));
        RUNNING.put(session.getSessionId(), session);
        new Thread(() -> {
            session.run();
            RUNNING.remove(session.getSessionId());
            callback.apply(session);
        }, "ffmpeg-" + session.getSessionId()).start();
        return session;
    }

    /** Ends the ffmpeg process of that session. */
    public static void cancel(long sessionId) {
        FFmpegSession session = RUNNING.get(sessionId);
        if (session != null) session.cancel();
    }

    static List<String> split(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = new StringBuilder();
        boolean quoted = false, any = false;
        for (char c : command.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) args.add(arg.toString());
                arg.setLength(0);
                any = false;
            } else {
                arg.append(c);
                any = true;
            }
        }
        if (any) args.add(arg.toString());
        return args;
    }
}
