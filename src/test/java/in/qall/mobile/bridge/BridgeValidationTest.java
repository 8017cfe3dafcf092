package in.qall.mobile.bridge;

import static org.junit.Assert.*;

import in.qall.mobile.bridge.BridgeValidation.*;
import in.qall.mobile.store.SessionMeta;
import java.util.*;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** Accepted shapes and rejection messages of the bridge checks. */
public class BridgeValidationTest {
    private static final BridgeValidation V = BridgeValidation.INSTANCE;
    private static final String SECRET = "abcdefghijklmnop_-.+/=";
    private static final String TOKEN = "abcdefghijklmnopqrst";
    private static final String SITE = "https://site.example";
    private static final String OFF_SITE = "downloadUrl must be on the Norvel site.";
    private static final Map<String, Object> SIGN_IN = map("extension", " 101 ", "secret", SECRET,
            "pbxUrl", "https://PBX.Example.com:8443/", "integrationDocumentId", "doc_1-A");
    private static final Map<String, Object> DATA = map("apiBase", " https://Api.Example.com/v1// ",
            "token", TOKEN, "callbacksPath", "/app/cb?tab=1");
    private static final Map<String, Object> EXPORT = map("id", "a", "status", "done", "done", 3.0,
            "total", 10, "downloadUrl", SITE + "/f");

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> with(Map<String, Object> base, Object... kv) {
        Map<String, Object> m = new HashMap<>(base);
        m.putAll(map(kv));
        return m;
    }

    private static void rejects(String message, ThrowingRunnable r) {
        assertEquals(message, assertThrows(BridgeValidation.Invalid.class, r).getMessage());
    }

    private static void badSignIn(String message, String key, Object value) {
        rejects(message, () -> V.session(with(SIGN_IN, key, value)));
    }

    private static void badData(String message, String key, Object value) {
        rejects(message, () -> V.dataSession(with(DATA, key, value), false));
    }

    private static void badExport(String message, String key, Object value) {
        rejects(message, () -> V.exportProgress(List.of(with(EXPORT, key, value)), SITE, false));
    }

    private static void badPush(String message, String key, String value) {
        Map<String, String> m = new HashMap<>(Map.of("export", "e1", "status", "done"));
        m.put(key, value);
        rejects(message, () -> V.exportPush(m, SITE));
    }

    private static void badUrl(String message, String url, String origin) {
        rejects(message, () -> V.downloadUrl(url, origin, false));
    }

    @Test
    public void session() {
        assertEquals(new Session(new SessionMeta("101", "https://PBX.Example.com:8443", "pbx.example.com",
                32472136800000L, "doc_1-A", null, "Asha", "AB12"), SECRET), V.session(with(SIGN_IN, "name", " Asha\n",
                "integrationName", "", "pbxSn", " AB12 ", "expiresAt", "2999-01-01T00:00:00+02:00")));
        assertEquals(Long.valueOf(32472144000000L),
                V.session(with(SIGN_IN, "expiresAt", "2999-01-01T00:00:00Z")).getMeta().getExpiresAtMs());
        assertNull(V.session(with(SIGN_IN, "pbxSn", "  ")).getMeta().getPbxSn());

        rejects("The sign-in must be an object.", () -> V.session("x"));
        badSignIn("extension must be a string.", "extension", 101);
        badSignIn("extension must not be empty.", "extension", "  ");
        badSignIn("extension is too long.", "extension", "123456789012345678901");
        badSignIn("The extension must be digits only.", "extension", "10a");
        badSignIn("The signature is not in the expected format.", "secret", "short");
        badSignIn("The PBX address is not a valid URL.", "pbxUrl", "https://a b");
        badSignIn("The PBX address must use https.", "pbxUrl", "http://pbx.example");
        badSignIn("The PBX address must not contain a user name or password.", "pbxUrl", "https://u:p@pbx.example");
        badSignIn("The PBX address must not have a query or fragment.", "pbxUrl", "https://pbx.example/#x");
        badSignIn("The PBX address has no host.", "pbxUrl", "https://bad_host.example");
        badSignIn("The integration id is not in the expected format.", "integrationDocumentId", "doc 1");
        badSignIn("name must be a string.", "name", 5);
        badSignIn("pbxSn must be a string.", "pbxSn", 1234);
        badSignIn("The PBX serial number must be 4-32 letters and digits.", "pbxSn", "AB1");
        badSignIn("expiresAt must be an ISO-8601 string or null.", "expiresAt", 5L);
        badSignIn("expiresAt is too long.", "expiresAt", "2".repeat(65));
        badSignIn("expiresAt is not an ISO-8601 time.", "expiresAt", "tomorrow");
        badSignIn("The sign-in has already expired.", "expiresAt", "2000-01-01T00:00:00Z");
    }

    @Test
    public void dataSession() {
        assertEquals(new DataSession("https://Api.Example.com/v1", TOKEN, null, "Acme1", "/app/cb?tab=1"),
                V.dataSession(with(DATA, "company", " Acme1 "), false));
        assertNull(V.dataSession(with(DATA, "company", " "), false).getCompany());
        assertEquals("http://LOCALHOST:8080", V.dataSession(with(DATA, "apiBase", "http://LOCALHOST:8080/"), true).getApiBase());

        rejects("The data session must be an object.", () -> V.dataSession(List.of(), false));
        badData("apiBase is not a valid URL.", "apiBase", "https://a b");
        badData("apiBase has no host.", "apiBase", "api.example.com");
        badData("apiBase must use https.", "apiBase", "http://localhost");
        rejects("apiBase must use https.", () -> V.dataSession(with(DATA, "apiBase", "http://api.example"), true));
        badData("apiBase must not contain a user name or password.", "apiBase", "https://u@api.example");
        badData("apiBase must not have a query or fragment.", "apiBase", "https://api.example/?a=1");
        badData("token must be a string.", "token", null);
        badData("The token is not in the expected format.", "token", " " + TOKEN);
        badData("company must be a string or null.", "company", 7);
        badData("company must be letters and digits, at most 64.", "company", "Acme Inc");
        badData("callbacksPath must be a string.", "callbacksPath", null);
    }

    @Test
    public void dialAndTelNumber() throws Exception {
        assertEquals("+15550100000", V.dialNumber(" +1 (555) 010-0000 "));
        assertEquals("*#21#", V.dialNumber("*#21#"));
        rejects("The number must be a string.", () -> V.dialNumber(5550100));
        rejects("The number is too long.", () -> V.dialNumber("5" + " ".repeat(64)));
        rejects("\"1+2\" is not a number the phone can dial.", () -> V.dialNumber("1+2"));
        rejects("\"" + "x".repeat(40) + "\" is not a number the phone can dial.", () -> V.dialNumber("x".repeat(50)));

        assertEquals("+15550100", V.telNumber(" TEL:+1-555-0100;ext=12 "));
        assertEquals("+15550100", V.telNumber("tel://%2B1555%2f0100?x=1"));
        assertEquals("5550100", V.telNumber("tel:555/0100,,12"));
        rejects("There is no number in the link.", () -> V.telNumber(null));
        rejects("Not a phone link.", () -> V.telNumber("sms:5550100"));
        rejects("\"%2e\" is not a number the phone can dial.", () -> V.telNumber("tel:%252e"));
    }

    @Test
    public void callbackClaim() {
        assertEquals(new CallbackClaim("5550100", "Acme"), V.callbackClaim(map("number", "555-0100", "company", " Acme ")));
        assertNull(V.callbackClaim(map("number", "5550100", "company", "")).getCompany());
        rejects("The claim must be an object.", () -> V.callbackClaim(null));
        rejects("The number must be a string.", () -> V.callbackClaim(map("company", "Acme")));
        rejects("company must be a string or null.", () -> V.callbackClaim(map("number", "5550100", "company", 1)));
        rejects("company must be letters and digits, at most 64.", () -> V.callbackClaim(map("number", "5550100", "company", "a".repeat(65))));
    }

    @Test
    public void wrapUp() {
        assertEquals(new WrapUp(0, null), V.wrapUp(map("count", 0, "customer", " \t")));
        assertEquals(new WrapUp(1000, "Bob"), V.wrapUp(map("count", 1000.0, "customer", " Bo\nb ")));
        rejects("The wrap-up state must be an object.", () -> V.wrapUp("3"));
        rejects("count must be a number.", () -> V.wrapUp(map("count", "3")));
        for (Object bad : new Object[] {2.5, -1, 1001L, Double.NaN, Double.POSITIVE_INFINITY}) {
            rejects("count must be a whole number from 0 to 1000.", () -> V.wrapUp(map("count", bad)));
        }
        rejects("customer is too long.", () -> V.wrapUp(map("count", 1, "customer", "c".repeat(129))));
    }

    @Test
    public void exportProgress() {
        Map<String, Object> rich = with(EXPORT, "status", "running", "title", " Calls\u0007 ", "fileName", "x/y\\z.csv",
                "finishedAt", 12.9, "startedHere", true);
        List<ExportProgress> list = V.exportProgress(List.of(rich,
                with(EXPORT, "id", "b", "status", "queued", "fileName", "..", "finishedAt", Double.NaN),
                with(EXPORT, "error", " boom ", "downloadUrl", SITE + "/g?x=1")), SITE, false);
        assertEquals(List.of(new ExportProgress("a", "", "", "done", 3, 10, null, SITE + "/g?x=1", "boom", false, null),
                new ExportProgress("b", "", "", "queued", 3, 10, null, SITE + "/f", null, false, null)), list);
        assertEquals(new ExportProgress("a", "Calls", "", "running", 3, 10, "x_y_z.csv", SITE + "/f", null, true, 12L),
                V.exportProgress(List.of(rich), SITE, false).get(0));

        rejects("setExportProgress needs a list of exports.", () -> V.exportProgress(map(), SITE, false));
        rejects("setExportProgress takes at most 50 exports.", () -> V.exportProgress(Collections.nCopies(51, EXPORT), SITE, false));
        rejects("Each export must be an object.", () -> V.exportProgress(List.of("a"), SITE, false));
        badExport("The export id must be a string.", "id", null);
        badExport("That is not an export id.", "id", "a b");
        badExport("status must be queued, running, done or failed.", "status", "cancelled");
        badExport("startedHere must be true or false.", "startedHere", "yes");
        badExport("done must be a number.", "done", null);
        badExport("done must be a whole number from 0 to 1,000,000,000.", "done", 2.5);
        badExport("total must be a whole number from 0 to 1,000,000,000.", "total", 1_000_000_001L);
        badExport(OFF_SITE, "downloadUrl", "https://other.example/f");
    }

    @Test
    public void exportPush() {
        Map<String, String> p = Map.of("export", "e1", "status", "cancelled", "url", " /files/1?x=2 ",
                "done", " 4 ", "file_name", "../r.csv", "error", "");
        assertEquals(new ExportProgress("e1", "", "", "cancelled", 4, 0, ".._r.csv", SITE + "/files/1?x=2", null, false, null),
                V.exportPush(p, SITE + "/"));
        assertNull(V.exportPush(p, null).getDownloadUrl());

        badPush("status must be queued, running, done, failed or cancelled.", "status", "paused");
        badPush("url must be a path on the Norvel site.", "url", "//evil.example/f");
        badPush("done must be a whole number.", "done", "1.5");
    }

    @Test
    public void downloadUrlAndId() {
        assertEquals("https://SITE.example:443/f?x=1", V.downloadUrl("https://SITE.example:443/f?x=1", SITE, false));
        assertEquals("http://10.0.2.2:8080/f", V.downloadUrl("http://10.0.2.2:8080/f", "http://10.0.2.2:8080", true));
        rejects("downloadUrl must be a string.", () -> V.downloadUrl(1, SITE, false));
        badUrl("downloadUrl must be 1-2048 characters.", "", SITE);
        badUrl("downloadUrl must be 1-2048 characters.", SITE + "/" + "f".repeat(2028), SITE);
        badUrl("downloadUrl has characters an address can't have.", SITE + "/a b", SITE);
        badUrl("downloadUrl is not a valid address.", SITE + "/%zz", SITE);
        badUrl("downloadUrl must use https.", "http://site.example/f", "http://site.example");
        badUrl("downloadUrl must be a plain address.", "https://u@site.example/f", SITE);
        badUrl("downloadUrl must be a plain address.", SITE + "/f#top", SITE);
        badUrl(OFF_SITE, SITE + ":8443/f", SITE);
        badUrl(OFF_SITE, SITE + "/f", null);

        assertEquals(Long.valueOf(42), V.downloadId("42"));
        assertNull(V.downloadId("abc-1"));
        rejects("The download id must be a string.", () -> V.downloadId(42));
        rejects("That is not a download id the app gave.", () -> V.downloadId(""));
        rejects("That is not a download id the app gave.", () -> V.downloadId("4_2"));
    }

    @Test
    public void qchatAndCallbacksPath() {
        for (String ok : new String[] {"/app/qchat", "/app/qchat?room=1", "/app/qchat/room"}) assertEquals(ok, V.qchatPath(ok));
        rejects("A Qchat link must open Qchat.", () -> V.qchatPath("/app/qchatx"));
        rejects("callbacksPath must be a path on the Norvel site.", () -> V.qchatPath("app/qchat"));

        assertEquals("/a/../b?x=1", V.callbacksPath("/a/../b?x=1"));
        rejects("callbacksPath must be a string.", () -> V.callbacksPath(1));
        rejects("callbacksPath must be 1-512 characters.", () -> V.callbacksPath(""));
        rejects("callbacksPath must be 1-512 characters.", () -> V.callbacksPath("/" + "p".repeat(512)));
        rejects("callbacksPath must be a path on the Norvel site.", () -> V.callbacksPath("//evil.example"));
        for (String bad : new String[] {"/a b", "/a\u0007b", "/a\\b", "/a#b"}) {
            rejects("callbacksPath has characters a path can't have.", () -> V.callbacksPath(bad));
        }
        rejects("callbacksPath is not a valid path.", () -> V.callbacksPath("/%zz"));
    }
}
