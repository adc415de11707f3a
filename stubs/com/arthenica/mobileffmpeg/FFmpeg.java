// Stand-in for mobile-ffmpeg (not served by any registry): runs the machine's own ffmpeg program.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpeg {
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, Process> RUNNING = new HashMap<>();
    private static final Set<Long> CANCELLED = new HashSet<>();

    /** Starts the command on a background thread and returns its id at once. */
    public static long executeAsync(String command, ExecuteCallback callback) {
        long id = IDS.incrementAndGet();
        List<String> cmd = split("ffmpeg -hide_banner -nostdin " + command);
        new Thread(() -> {
            int rc;
            try {
                Process p;
                synchronized (RUNNING) {
                    // Runs the ffmpeg program found on the host machine as a child process and
                    // discards its output. mobile-ffmpeg instead runs its bundled ffmpeg inside
                    // the app's own process.
                    p = new ProcessBuilder(cmd).redirectErrorStream(true)
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                    RUNNING.put(id, p);
                }
                rc = p.waitFor();
            } catch (IOException e) {
                rc = 1;
            } catch (InterruptedException e) {
                rc = 255;
            }
            synchronized (RUNNING) {
                RUNNING.remove(id);
                if (CANCELLED.remove(id)) {
                    rc = 255;
                }
            }
            int code = rc;
            new Handler(Looper.getMainLooper()).post(() -> callback.apply(id, code));
        }, "ffmpeg-" + id).start();
        return id;
    }

    /** Kills every running command; their callbacks get 255. */
    public static void cancel() {
        synchronized (RUNNING) {
            CANCELLED.addAll(RUNNING.keySet());
            for (Process p : RUNNING.values()) {
                p.destroy();
            }
        }
    }

    /** Splits on whitespace, honouring (and removing) single and double quotes. */
    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("(?:[^\\s\"']+|\"[^\"]*\"|'[^']*')+").matcher(s);
        while (m.find()) {
            out.add(m.group().replaceAll("\"([^\"]*)\"|'([^']*)'", "$1$2"));
        }
        return out;
    }
}
