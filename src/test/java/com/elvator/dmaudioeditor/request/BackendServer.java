package com.elvator.dmaudioeditor.request;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Starts stubs/server/backend.py once per test JVM on a free loopback port and points the app's
 * setting (system property dmae.server) at it, before HttpMethods reads it.
 */
public final class BackendServer {
    private static String base;

    public static synchronized String start() throws Exception {
        if (base != null) return base;
        File script = new File(System.getProperty("basedir", "."), "stubs/server/backend.py");
        Process p = new ProcessBuilder("python3", script.getPath(), "--port", "0", "--task-seconds", "1")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        String line = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
        base = line.substring(line.indexOf("http://"));
        System.setProperty("dmae.server", base);
        // the stand-in's object store takes any key: these only fill AEApplication's BSY settings
        System.setProperty("dmae.bsy.key", "standin-key");
        System.setProperty("dmae.bsy.secret", "standin-secret");
        return base;
    }

    /** A test's own admin call, e.g. admin("account", "loginname", "tom", "password", "pw"). */
    public static String admin(String what, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(start() + "/admin/" + what).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
