/*
 * Drives MainActivity's bridge the way the web page would, and sends HTTP requests as a
 * collaborator device would. call posts one plugin message and idles the main looper until an
 * answer arrives; data and json unwrap that answer, and http returns status and body for any
 * response code.
 */
package com.torleza.groupe_musiciens;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Plays the web code in tests: messages to MainActivity's bridge, and a collaborator's HTTP calls. */
final class WebCode {

    /**
     * setup() runs the activity through create, start and resume, so each WebCode has its own
     * bridge with the plugin registered.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final BlockingQueue<JSObject> answers = new LinkedBlockingQueue<>();
    /**
     * Plugin events go here instead of answers, so they never end a call's wait.
     */
    final BlockingQueue<JSObject> events = new LinkedBlockingQueue<>();

    /** Calls TorlezaNative.method({key: value, …}) and waits for its answer, idling the main looper. */
    JSObject call(String method, Object... options) throws Exception {
        JSONObject given = new JSONObject();
        // options alternate key and value; an odd count throws before anything is sent.
        for (int i = 0; i < options.length; i += 2) given.put((String) options[i], options[i + 1]);
        activity.postMessage(new JSONObject().put("pluginId", "TorlezaNative").put("methodName", method).put("options", given).toString(),
                message -> (message.has("eventName") ? events : answers).add(message));
        // Idling the main looper runs the callbacks posted there; the loop gives up after about 20
        // seconds.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            JSObject answer = answers.poll(10, TimeUnit.MILLISECONDS);
            if (answer != null) return answer;
        }
        throw new AssertionError("Pas de réponse à " + method);
    }

    /** The answer's data, or its reject message when it failed. */
    JSONObject data(String method, Object... options) throws Exception {
        JSObject answer = call(method, options);
        // A failed answer carries its reason under error, so a rejection becomes data the test can
        // read.
        return answer.getBoolean("success") ? answer.getJSONObject("data") : answer.getJSONObject("error");
    }

    /** The JSON text that the method resolves under "json". */
    JSONObject json(String method, Object... options) throws Exception {
        return new JSONObject(data(method, options).getString("json"));
    }

    record Reply(int status, String body) {
        JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    /** A collaborator's request to http://127.0.0.1:port/path. */
    static Reply http(String method, int port, String path, String token, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        conn.setRequestMethod(method);
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        // Statuses of 400 or more are read from the error stream, which may be null, and then the
        // body is empty.
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new Reply(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
