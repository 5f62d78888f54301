package com.torlarex.mutiaudiortc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part, to try a call by hand (README): reads lines "method json" from standard
 * input and calls RtcSdk's static method of that name, as Unity would. Meanwhile it keeps the main
 * looper and its clock running, and prints RtcSdk's log lines; UnityPlayer prints what Unity
 * receives. End of input ends it. The test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    private int printed;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        reader.start();
        while (reader.isAlive() || !lines.isEmpty()) {
            String line = lines.poll();
            if (line != null && !line.isEmpty()) {
                String[] call = line.split(" ", 2);
                if (call[0].equals("initSDK")) {
                    RtcSdk.initSDK(activity, call[1]);
                } else {
                    RtcSdk.class.getMethod(call[0], String.class).invoke(null, call[1]);
                }
            }
            pump();
        }
        for (int i = 0; i < 50; i++) {
            pump();
        }
    }

    private void pump() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(RtcSdk.class.getCanonicalName());
        for (; printed < logs.size(); printed++) {
            System.out.println(logs.get(printed).msg);
        }
    }
}
