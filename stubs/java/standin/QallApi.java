/*
 * Stand-in for the Qall web API (the data session's apiBase) and the Qall web origin
 * (AppPrefs.origin), servers that can't be had here: an HTTPS server on 127.0.0.1 that answers the
 * app from the data it is started with and from what it is sent. Its certificate (made once with the
 * JDK's keytool, for the address 127.0.0.1) is the one the machine's https connections trust, as a
 * phone trusts the real server's; the app's release build takes no plain http. Every API call needs
 * "Authorization: Bearer <token>" (401 otherwise, 403 for a forbidden token); the origin's
 * app/android/latest.json and the APK it names need none.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class QallApi {
    private static SSLContext tls;
    private final HttpsServer server;
    private final String token;
    private final Set<String> forbidden = new HashSet<>();
    /** The claimed number's digits -> holder: the claiming Bearer token, or who holds it on another phone. */
    private final Map<String, String> claims = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final List<JSONObject> presences = new ArrayList<>();
    private JSONObject summary, presence;
    private int hold, wrapUps;
    private String wrapUpCustomer, updateAt, updateTarget, updateBy, version;
    private File apk;

    /**
     * data: "summary" (the widget summary), "hold_seconds", "wrap_ups" (count) and
     * "wrap_up_customer", "update" ({at, target, by}), "claimed" ({number: who holds it on another
     * phone}), "forbidden" ([tokens]), "app" ({version, file: path of the APK file}).
     */
    public static QallApi start(String token, JSONObject data) {
        try {
            return new QallApi(token, data);
        } catch (IOException | JSONException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private QallApi(String token, JSONObject data) throws IOException, JSONException, GeneralSecurityException, InterruptedException {
        this.token = token;
        summary = data.optJSONObject("summary");
        hold = data.optInt("hold_seconds");
        wrapUps = data.optInt("wrap_ups");
        wrapUpCustomer = data.optString("wrap_up_customer", null);
        JSONObject update = data.optJSONObject("update");
        if (update != null) askUpdate(update.getString("at"), update.getString("target"), update.optString("by", null));
        JSONObject claimed = data.optJSONObject("claimed");
        JSONArray numbers = claimed == null ? null : claimed.names();
        for (int i = 0; numbers != null && i < numbers.length(); i++) claims.put(digits(numbers.getString(i)), claimed.getString(numbers.getString(i)));
        JSONArray tokens = data.optJSONArray("forbidden");
        for (int i = 0; tokens != null && i < tokens.length(); i++) forbidden.add(tokens.getString(i));
        JSONObject app = data.optJSONObject("app");
        if (app != null) app(app.getString("version"), new File(app.getString("file")));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Both the apiBase and the origin: https://127.0.0.1:port */
    public String base() { return "https://127.0.0.1:" + server.getAddress().getPort(); }

    /**
     * The key and certificate for 127.0.0.1, made on first use; https connections trust it from then
     * on. Both ends use Conscrypt, Android's TLS provider (Robolectric puts it first, and the JDK's
     * own TLS doesn't start beside it).
     */
    private static synchronized SSLContext tls() throws IOException, GeneralSecurityException, InterruptedException {
        if (tls != null) return tls;
        File file = File.createTempFile("qall-api", ".p12");
        file.delete();
        file.deleteOnExit();
        char[] pass = "standin".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "api", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "standin").redirectErrorStream(true).start();
        String said = new String(keytool.getInputStream().readAllBytes(), UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + said);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { store.load(in, pass); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX", "Conscrypt");
        keys.init(store, pass);
        store.setCertificateEntry("trusted", store.getCertificate("api"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "Conscrypt");
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS", "Conscrypt");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return tls = context;
    }

    public void stop() { server.stop(0); }

    public synchronized void summary(JSONObject summary) { this.summary = summary; }

    public synchronized void hold(int seconds) { hold = seconds; }

    /** Pending wrap-ups stay until whoever plays the web app wraps them up: wrapUps(0, null). */
    public synchronized void wrapUps(int count, String customer) { wrapUps = count; wrapUpCustomer = customer; }

    /** Asks for an update in the presence answer; a null at stops asking. */
    public synchronized void askUpdate(String at, String target, String by) { updateAt = at; updateTarget = target; updateBy = by; }

    /** Another phone's user (who) holds the claim on number; a null who lets it go. */
    public synchronized void claimedByOther(String number, String who) {
        if (who == null) claims.remove(digits(number)); else claims.put(digits(number), who);
    }

    public synchronized void forbid(String token) { forbidden.add(token); }

    /** The newest app on the origin: its version and the APK file served for it. */
    public synchronized void app(String version, File apk) { this.version = version; this.apk = apk; }

    /** The last body posted to /presence/device, or null. */
    public synchronized JSONObject lastPresence() { return presence; }

    /** Every body posted to /presence/device, in order. */
    public synchronized List<JSONObject> presences() { return new ArrayList<>(presences); }

    public synchronized Map<String, String> claims() { return new LinkedHashMap<>(claims); }

    /** "METHOD uri status" of each request, in order. */
    public synchronized List<String> log() { return new ArrayList<>(log); }

    private String apkPath() { return "/app/android/qall-" + version + ".apk"; }

    private static String digits(String number) { return number.replaceAll("\\D", ""); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/app/")) {
                if (version != null && path.equals("/app/android/latest.json")) reply(ex, 200, new JSONObject().put("version", version).put("apk", apkPath()));
                else if (version != null && path.equals(apkPath())) send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                else error(ex, 404, "Not found.");
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            if (bearer != null && forbidden.contains(bearer)) { error(ex, 403, "Your role can't do that."); return; }
            if (!token.equals(bearer)) { error(ex, 401, "Sign in again."); return; }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (ex.getRequestMethod() + " " + path) {
                case "POST /calls/callback-queue/claim" -> claim(ex, bearer, new JSONObject(body(ex)));
                case "DELETE /calls/callback-queue/claim" -> release(ex, bearer, q);
                case "POST /presence/device" -> presence(ex, new JSONObject(body(ex)));
                case "GET /users/me/ringing" -> reply(ex, 200, data(new JSONObject().put("hold_seconds", hold)));
                case "GET /call-wrap-ups/pending" -> pending(ex);
                case "GET /calls/widget-summary" -> summary(ex, bearer, q);
                default -> error(ex, 404, "Not found.");
            }
        } catch (JSONException | RuntimeException e) {
            try { error(ex, 400, String.valueOf(e.getMessage())); } catch (JSONException | IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private void claim(HttpExchange ex, String holder, JSONObject b) throws IOException, JSONException {
        String number = b.optString("number"), key = digits(number), held = claims.get(key);
        if (key.isEmpty()) { error(ex, 422, "A number is needed."); return; }
        if (held != null && !held.equals(holder)) { error(ex, 409, held + " is already calling them."); return; }
        claims.put(key, holder);
        reply(ex, 200, data(new JSONObject().put("number", number).put("company", b.opt("company")).put("since", b.opt("since"))));
    }

    private void release(HttpExchange ex, String holder, Map<String, String> q) throws IOException, JSONException {
        String key = digits(q.getOrDefault("number", "")), held = claims.get(key);
        if (held == null) error(ex, 404, "Nobody holds that number.");
        else if (!held.equals(holder)) error(ex, 409, held + " is calling them.");
        else { claims.remove(key); send(ex, 204, null, null); }
    }

    private void presence(HttpExchange ex, JSONObject b) throws IOException, JSONException {
        if (b.optJSONObject("data") == null) { error(ex, 422, "data is needed."); return; }
        presence = b;
        presences.add(b);
        JSONObject d = new JSONObject();
        if (updateAt != null) d.put("update", new JSONObject().put("at", updateAt).put("target", updateTarget).put("by", updateBy));
        reply(ex, 200, data(d));
    }

    private void pending(HttpExchange ex) throws IOException, JSONException {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < wrapUps; i++) {
            rows.put(new JSONObject().put("id", i + 1).put("customer_name", i == 0 ? wrapUpCustomer : null));
        }
        reply(ex, 200, new JSONObject().put("data", rows));
    }

    /** The summary cut to the company and limit asked for; an owed row is busy while its number is claimed. */
    private void summary(HttpExchange ex, String holder, Map<String, String> q) throws IOException, JSONException {
        if (summary == null) { error(ex, 404, "No summary."); return; }
        JSONObject s = new JSONObject(summary.toString()), d = s.optJSONObject("data") != null ? s.getJSONObject("data") : s;
        int limit = Integer.parseInt(q.getOrDefault("limit", "5")), more = d.optInt("owed_more");
        String company = q.get("company");
        JSONArray owed = d.optJSONArray("owed"), kept = new JSONArray();
        for (int i = 0; owed != null && i < owed.length(); i++) {
            JSONObject o = owed.getJSONObject(i);
            if (company != null && o.has("company") && !company.equals(o.optString("company"))) continue;
            if (kept.length() >= limit) { more++; continue; }
            String held = claims.get(digits(o.optString("mobile_number")));
            if (held != null) {
                JSONObject busy = new JSONObject().put("kind", "calling").put("mine", held.equals(holder));
                o.put("busy", held.equals(holder) ? busy : busy.put("user", new JSONObject().put("name", held)));
            }
            kept.put(o);
        }
        d.put("owed", kept).put("owed_more", more).put("generated_at", Instant.now().toString()).put("timezone", q.get("timezone"));
        reply(ex, 200, s);
    }

    private static JSONObject data(JSONObject d) throws JSONException { return new JSONObject().put("data", d); }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }

    private void error(HttpExchange ex, int code, String message) throws IOException, JSONException {
        reply(ex, code, new JSONObject().put("error", new JSONObject().put("message", message)));
    }

    private void reply(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json", body.toString().getBytes(UTF_8));
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        log.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + code);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
