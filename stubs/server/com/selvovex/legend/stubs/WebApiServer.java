/*
 * Stand-in for the maker's web API (wp-json/), which can't be had here: a small HTTP server on
 * 127.0.0.1 from the JDK's com.sun.net.httpserver. It keeps the users who sign up, signs them in,
 * answers password reset requests, and lists and serves the firmware images found in a folder.
 * Start it alone with: WebApiServer <port> <firmware folder>.
 */
package com.selvovex.legend.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves the app's sign-up, sign-in, password-reset and firmware calls on a loopback HttpServer
 * that the constructor starts, keeping users in memory and images in a folder. The three user
 * routes parse the body into a string map and run one synchronized handler over the shared users
 * list, and every JSON route writes its Reply through answer. The firmware list reads each image's
 * header for its version and date and points at /firmware/, where each download first waits on the
 * latch set by holdDownloads for up to 30 seconds.
 */
public class WebApiServer {
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final File firmwareFolder;
    private final List<Map<String, String>> users = new ArrayList<>();
    private volatile CountDownLatch downloadsHeld = new CountDownLatch(0);

    public WebApiServer(int port, File firmwareFolder) throws IOException {
        this.firmwareFolder = firmwareFolder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wp-json/jwt-auth/v1/token", exchange -> answer(exchange, login(body(exchange))));
        server.createContext("/wp-json/wp/v2/users/register", exchange -> answer(exchange, register(body(exchange))));
        server.createContext("/wp-json/wp/v2/users/lostpassword", exchange -> answer(exchange, lostPassword(body(exchange))));
        server.createContext("/wp-json/acf/v3/pages/2829", exchange -> answer(exchange, reply(200, Map.of("acf", firmwareList()))));
        server.createContext("/firmware/", this::download);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WebApiServer server = new WebApiServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Web API stand-in at " + server.apiRoot());
    }

    /** What Constants.API.apiRootURL is set to. */
    public String apiRoot() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/wp-json/";
    }

    public void stop() {
        server.stop(0);
    }

    /** As over a slow link: firmware downloads wait until releaseDownloads(), for half a minute at most. */
    public void holdDownloads() {
        downloadsHeld = new CountDownLatch(1);
    }

    public void releaseDownloads() {
        downloadsHeld.countDown();
    }

    private static final class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply reply(int status, Object body) {
        return new Reply(status, body);
    }

    private static Reply message(int status, String message) {
        return reply(status, Map.of("code", status, "message", message));
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> body(HttpExchange exchange) {
        Map<String, String> body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
        return body == null ? Map.of() : body;
    }

    private void answer(HttpExchange exchange, Reply reply) throws IOException {
        send(exchange, reply.status, "application/json", gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** A user by name or email. */
    private Map<String, String> user(String login) {
        return users.stream().filter(u -> u.get("username").equalsIgnoreCase(login) || u.get("email").equalsIgnoreCase(login))
                .findFirst().orElse(null);
    }

    private synchronized Reply register(Map<String, String> request) {
        String name = request.getOrDefault("username", ""), email = request.getOrDefault("email", ""),
                password = request.getOrDefault("password", "");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) return message(400, "Username, email and password are required.");
        if (user(name) != null || user(email) != null) return message(409, "Username or email already exists.");
        users.add(Map.of("username", name, "email", email, "password", password));
        return message(200, "User '" + name + "' registration was successful.");
    }

    private synchronized Reply login(Map<String, String> request) {
        Map<String, String> user = user(request.getOrDefault("username", ""));
        if (user == null || !user.get("password").equals(request.get("password"))) {
            return message(403, "The username or password you entered is incorrect.");
        }
        // The token is a random UUID rather than the signed JWT that the JWT auth plugin issues.
        return reply(200, Map.of("token", UUID.randomUUID().toString(), "user_email", user.get("email"),
                "user_nicename", user.get("username").toLowerCase(), "user_display_name", user.get("username")));
    }

    private synchronized Reply lostPassword(Map<String, String> request) {
        Map<String, String> user = user(request.getOrDefault("user_login", ""));
        if (user == null) return message(404, "There is no account with that username or email address.");
        // Nothing is sent, and only the reply text names the account's email.
        return message(200, "A password reset link has been sent to " + user.get("email") + ".");
    }

    /** The images in the folder, newest first; a name with "beta" in it is a beta. */
    private Map<String, List<Map<String, String>>> firmwareList() throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        File[] files = firmwareFolder.listFiles(File::isFile);
        List<Map<String, String>> latest = new ArrayList<>(), beta = new ArrayList<>();
        Map<String, Integer> dates = new HashMap<>();
        for (File file : files == null ? new File[0] : files) {
            // The image header: version at bytes 17 to 20, a little-endian date at 21 to 24
            byte[] header = Arrays.copyOf(Files.readAllBytes(file.toPath()), 25);
            int date = ByteBuffer.wrap(header, 21, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            Map<String, String> item = new LinkedHashMap<>();
            item.put("version", header[17] + "." + header[18] + "." + header[19] + "." + header[20]);
            item.put("file", "http://127.0.0.1:" + server.getAddress().getPort() + "/firmware/" + file.getName());
            item.put("date", format.format(new Date(date * 1000L)));
            dates.put(item.get("file"), date);
            beta.add(item);
            if (!file.getName().contains("beta")) latest.add(item);
        }
        Comparator<Map<String, String>> newestFirst = Comparator.comparing(item -> -dates.get(item.get("file")));
        latest.sort(newestFirst);
        beta.sort(newestFirst);
        return Map.of("firmware_latest", latest, "firmware_beta", beta, "lux_firmware_latest", List.of(), "lux_firmware_beta", List.of());
    }

    private void download(HttpExchange exchange) throws IOException {
        try {
            downloadsHeld.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        File file = new File(firmwareFolder, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }
}
