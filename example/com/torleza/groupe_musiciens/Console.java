/*
 * The console: plays the web code's part. It starts MainActivity under Robolectric (the host), gives the device
 * an ANDROID_ID, then sends each line of standard input as a web message
 * {"pluginId":"TorlezaNative","methodName":…,"options":{…}} and prints, one JSON line each, every answer,
 * every plugin event, every activity that the app starts and every print job that the spooler ran.
 * When Android's "install unknown apps" screen is started, it plays the user and allows installs.
 * It ends once standard input has ended and every call has answered.
 * Start (from the project's root): mvn -q test-compile && java @target/console.args
 */
package com.torleza.groupe_musiciens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.torleza.stubs.PrintSpooler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Console {

    private static final String END = "\u0000fin";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String androidId = String.format(Locale.US, "%016x", new SecureRandom().nextLong());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        }, "console-stdin");
        reader.setDaemon(true);
        reader.start();

        AtomicInteger pending = new AtomicInteger();
        boolean ended = false;
        while (!ended || pending.get() > 0) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (END.equals(line)) {
                ended = true;
            } else if (line != null && !line.trim().isEmpty()) {
                pending.incrementAndGet();
                activity.postMessage(line, message -> {
                    System.out.println(message);
                    if (!message.has("eventName")) pending.decrementAndGet();
                });
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
                System.out.println(new JSObject().put("activite", describe(started)));
                if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                }
            }
            for (PrintSpooler.Job job = PrintSpooler.JOBS.poll(); job != null; job = PrintSpooler.JOBS.poll()) {
                System.out.println(new JSObject().put("impression", new JSObject().put("travail", job.name)
                        .put("format", job.mediaSize.getId()).put("orientation", job.mediaSize.isPortrait() ? "portrait" : "paysage")
                        .put("octets", job.bytes.length)));
            }
        }
    }

    private static JSObject describe(Intent intent) {
        JSObject out = new JSObject().put("action", intent.getAction()).put("data", intent.getDataString()).put("type", intent.getType());
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) out.put("titre", String.valueOf(intent.getCharSequenceExtra(Intent.EXTRA_TITLE))).put("intent", describe(inner));
        return out;
    }
}
