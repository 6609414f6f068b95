// Stands in for the billing web server, which can't be had: the call history API
// (callHistoryApi.jsp, used by CallHistoryProvider), the rate lookup (clientRate.jsp, used by
// CheckRatesHTTPTask) and a session-checked form POST (used by HTTPCookieTask). It answers from
// its own users, calls, rates and sessions and from the request. It listens on 127.0.0.1.
package com.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingServer {
    public static final String HISTORY_PATH = "/welcome/api/callHistoryApi.jsp";
    public static final String RATE_PATH = "/welcome_ovhAPI/api/clientRate.jsp";
    /** Form POST checked against a session cookie and its one-time password ("otp" parameter). */
    public static final String POST_PATH = "/welcome/api/verifyOtp.jsp";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern SESSION = Pattern.compile("JSESSIONID=([^;\\s]+)");

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> calls = new ConcurrentHashMap<>();
    private final Map<String, String> rates = new ConcurrentHashMap<>();
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public void addUser(String user, String password) {
        passwords.put(user, password);
        calls.putIfAbsent(user, new CopyOnWriteArrayList<String[]>());
    }

    /** A call of user that started at start ("yyyy-MM-dd HH:mm:ss") and lasted seconds. */
    public void addCall(String user, String destination, String country, String start, int seconds, String amount) {
        String end = LocalDateTime.parse(start, TIME).plusSeconds(seconds).format(TIME);
        calls.get(user).add(new String[]{start, end, destination, country, amount, String.valueOf(seconds)});
    }

    /** The rate of numbers that begin with prefix (digits). */
    public void addRate(String prefix, String rate) {
        rates.put(prefix, rate);
    }

    /** Opens a session for user whose POST must carry otp; returns the JSESSIONID value. */
    public String issueSession(String user, String otp) {
        String id = token();
        sessions.put(id, new String[]{user, otp});
        return id;
    }

    /** Listens on 127.0.0.1:port; port 0 takes any free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            if (path.equals(HISTORY_PATH)) {
                history(ex, query);
            } else if (path.equals(RATE_PATH)) {
                rate(ex, query);
            } else if (path.equals(POST_PATH) && ex.getRequestMethod().equals("POST")) {
                post(ex);
            } else {
                reply(ex, 404, "status=not_found");
            }
        } finally {
            ex.close();
        }
    }

    /** Without a password: a fresh nonce. With one: the user's calls in from_time..to_time. */
    private void history(HttpExchange ex, Map<String, String> q) throws IOException {
        String user = q.getOrDefault("user", "");
        String password = passwords.get(user);
        if (!q.containsKey("password")) {
            if (password == null) {
                reply(ex, 200, "status=invalid_user");
                return;
            }
            String nonce = token();
            nonces.put(nonce, user);
            reply(ex, 200, "status=success,nonce=" + nonce);
            return;
        }
        String nonce = q.getOrDefault("nonce", "");
        // A nonce is good for one attempt.
        if (password == null || !user.equals(nonces.remove(nonce))
                || !md5(nonce + user + password).equals(q.get("password"))) {
            reply(ex, 401, "status=authentication_failed");
            return;
        }
        LocalDateTime from, to;
        try {
            from = LocalDateTime.parse(q.get("from_time"), TIME);
            to = LocalDateTime.parse(q.get("to_time"), TIME);
        } catch (RuntimeException e) {
            reply(ex, 400, "status=invalid_period");
            return;
        }
        StringBuilder json = new StringBuilder("[");
        for (String[] c : calls.get(user)) {
            LocalDateTime start = LocalDateTime.parse(c[0], TIME);
            if (start.isBefore(from) || start.isAfter(to)) continue;
            if (json.length() > 1) json.append(',');
            json.append("{\"starttime\":").append(quote(c[0])).append(",\"endTime\":").append(quote(c[1]))
                    .append(",\"originaldestinationalias\":").append(quote(c[2]))
                    .append(",\"countryname\":").append(quote(c[3])).append(",\"callamount\":").append(quote(c[4]))
                    .append(",\"callduration\":").append(c[5]).append('}');
        }
        reply(ex, 200, json.append(']').toString());
    }

    /** The rate of the longest known prefix of dialedNumber, for a known username. */
    private void rate(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!passwords.containsKey(q.getOrDefault("username", ""))) {
            reply(ex, 200, "status=invalid_user");
            return;
        }
        String digits = q.getOrDefault("dialedNumber", "").replaceAll("\\D", "");
        for (int i = digits.length(); i > 0; i--) {
            String rate = rates.get(digits.substring(0, i));
            if (rate != null) {
                reply(ex, 200, "status=success,prefix=" + digits.substring(0, i) + ",rate=" + rate);
                return;
            }
        }
        reply(ex, 200, "status=no_rate");
    }

    /** Checks the JSESSIONID cookie against an issued session and the posted otp against it. */
    private void post(HttpExchange ex) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = SESSION.matcher(cookie == null ? "" : cookie);
        String[] session = m.find() ? sessions.get(m.group(1)) : null;
        if (session == null) {
            reply(ex, 200, "status=invalid_session");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!session[1].equals(params(body).get("otp"))) {
            reply(ex, 200, "status=invalid_otp");
            return;
        }
        reply(ex, 200, "status=success,user=" + session[0]);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private String token() {
        return new BigInteger(128, random).toString(16);
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
