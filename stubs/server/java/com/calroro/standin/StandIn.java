// Stand-in for the Lumenfield services the app reaches over HTTPS: accounts and sessions, the AI
// camera allowance and studio, credits and plans, billing (which never takes a payment) and Google
// sign-in on lumenfield.example, and credit-grant notices on credits-app.example. brightvale.example
// and downloads.example go to Updates. One HTTPS server on 127.0.0.1:443 serves all four names.
package com.calroro.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * One HTTPS server whose handle method dispatches on the request's Host header; the accounts,
 * sessions, tokens, pages and outbox below are plain collections guarded by this object's monitor,
 * which handle, outbox and the Ledger helpers (which lock on the instance) all take before
 * touching them.
 */
public final class StandIn {
    /** A mail the service sent: the address, the subject and the link in it. */
    public static final class Mail {
        public final String to, subject, link;

        Mail(String to, String subject, String link) { this.to = to; this.subject = subject; this.link = link; }
    }

    /**
     * ORIGIN prefixes the links put in mails and the billing page addresses; CLIENT_ID is handed
     * out by device_start and must come back as the token's aud claim in device_finish.
     */
    private static final String ORIGIN = "https://lumenfield.example", CLIENT_ID = "lumenfield-standin.apps.example";
    private static final String TERMS = "2026-10", LEGAL = "2026-01", EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    /**
     * CAMERA_COST is what one acknowledged studio result takes once free photos are used up;
     * MINIMUM_AGE is only reported in state and in the agreement error.
     */
    private static final int CAMERA_COST = 10, MINIMUM_AGE = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Makes the next studio result come back mirrored top to bottom: a change of framing the app must refuse. */
    public volatile boolean mirrorNextResult;

    private final HttpsServer server;
    private final ExecutorService pool;
    /**
     * Serves the two update hosts; handle passes them over before reading the body or taking the
     * lock.
     */
    public final Updates updates = new Updates();
    /**
     * Searched linearly and case-insensitively by find; nothing is ever removed, so ids taken from
     * the list size stay unique.
     */
    private final List<Account> accounts = new ArrayList<>();
    private final List<Mail> outbox = new ArrayList<>();
    /**
     * Keyed by the session cookie's value; sessions are never dropped.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    /**
     * Token maps: a verification token is removed when used, a reset token only after a valid new
     * password is set, and a notice token only by a DELETE.
     */
    private final Map<String, Account> verifications = new HashMap<>(), notices = new HashMap<>(), resets = new HashMap<>();
    /** Billing pages by path: what a checkout or portal address shows. */
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Shared grant-id counter, pre-incremented by Ledger.grant, so ids start at 1 and rise across
     * all accounts; notice cursors compare against these ids.
     */
    long grants;

    /**
     * Amount is signed: grants are positive, camera charges are -CAMERA_COST.
     */
    record Usage(String kind, int amount) {}

    static final class Account {
        final long id;
        final String email, username;
        String password;
        /**
         * Epoch seconds of verification; 0 means unverified, which signedIn refuses and state
         * reports as verification_pending.
         */
        long verifiedAt;
        /**
         * credits is the spendable balance, funded the total granted; the free photos are spent
         * before any credits.
         */
        int credits, funded, freePhotos = 3;
        /** Credit grants as {id, amount}, oldest first. */
        final List<long[]> grants = new ArrayList<>();
        /** Newest first. */
        final List<Usage> usage = new ArrayList<>();
        /** Studio results as "id:sha256", waiting for ack or reject, and those already charged. */
        final Set<String> pending = new HashSet<>(), charged = new HashSet<>();

        Account(long id, String email, String username, String password) {
            this.id = id; this.email = email; this.username = username; this.password = password;
        }
    }

    /**
     * The CSRF token is fixed for the session's life; nonce is set by device_start and cleared by
     * a successful device_finish.
     */
    private static final class Session {
        final String csrf = random();
        Account account;
        String nonce;
    }

    /** An error answer: its status and the message the app shows as it is. */
    private static final class Reply extends Exception {
        final int status;

        /**
         * The message becomes the body's "error" field and status the HTTP status.
         */
        Reply(int status, String message) { super(message); this.status = status; }
    }

    private StandIn() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stand-in.keystore"))) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        // "TLS", not "SunJSSE": pinning the provider fails once Robolectric has installed Conscrypt.
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; only the server's key matters
        // here.
        context.init(factory.getKeyManagers(), null, null);
        // Loopback port 443 with backlog 0, which lets the system choose the queue length.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // Daemon threads keep a forgotten server from holding the test JVM open.
        pool = Executors.newFixedThreadPool(8, task -> { Thread thread = new Thread(task, "stand-in"); thread.setDaemon(true); return thread; });
        server.setExecutor(pool);
        // The root context catches every path on every host.
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandIn start() throws Exception { return new StandIn(); }

    /**
     * stop(0) does not wait for open exchanges, and shutdownNow interrupts pool threads still
     * running one.
     */
    public void stop() { server.stop(0); pool.shutdownNow(); }

    /**
     * Synchronized with handle and returns a copy, so a test can index it while the server keeps
     * adding mails.
     */
    public synchronized List<Mail> outbox() { return new ArrayList<>(outbox); }

    /** The account with this email, for the tests that change its allowance as the service's staff would. */
    Account account(String email) {
        // Callers must hold the monitor, as Ledger does; an unknown email throws rather than
        // returning null.
        Account account = find(email, true);
        if (account == null) throw new IllegalArgumentException("No account " + email);
        return account;
    }

    private Account find(String value, boolean byEmail) {
        // The first case-insensitive match on the chosen field wins.
        for (Account account : accounts) if ((byEmail ? account.email : account.username).equalsIgnoreCase(value)) return account;
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Drops a trailing port, so "lumenfield.example:443" matches; a missing header becomes
        // "null" through String.valueOf and ends in the 404 branch.
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        if (host.equals("brightvale.example") || host.equals("downloads.example")) { updates.handle(exchange); return; }
        // The body is read before locking, so no network read happens while the shared state is
        // held.
        byte[] body = exchange.getRequestBody().readAllBytes();
        Object answer;
        int status = 200;
        synchronized (this) {
            try {
                if (host.equals("lumenfield.example")) answer = lumenfield(exchange, body);
                else if (host.equals("credits-app.example")) answer = notices(exchange);
                else throw new Reply(404, "Unknown host.");
            } catch (Reply reply) {
                // A Reply keeps its own status and message.
                status = reply.status; answer = error(reply.getMessage());
            } catch (Exception exception) {
                // Any other exception, such as malformed JSON, becomes 400 with the exception's
                // text.
                status = 400; answer = error("Bad request: " + exception);
            }
        }
        try {
            // Only a notice-token revocation answers null; length -1 sends 204 with no body.
            if (answer == null) { exchange.sendResponseHeaders(204, -1); return; }
            byte[] bytes = answer.toString().getBytes(UTF_8);
            // String answers are HTML pages, everything else JSON.
            exchange.getResponseHeaders().set("Content-Type", (answer instanceof String ? "text/html" : "application/json") + "; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            // Closed in finally so the exchange is released even when writing fails.
            exchange.close();
        }
    }

    private static JSONObject error(String message) { return new JSONObject(Map.of("error", message)); }

    private Object lumenfield(HttpExchange exchange, byte[] body) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        // Resolved before routing, so every lumenfield answer, errors included, carries the
        // session cookie and CSRF header.
        Session session = session(exchange);
        // GET routes need no CSRF token.
        if (method.equals("GET")) switch (path) {
            case "/native-account-api.php": case "/beta-api.php": return state(session);
            case "/verify-email.php": return verify(query(exchange).get("token"));
            case "/reset-password.php": return resetPage(query(exchange).get("token"));
            case "/ai-camera-api.php": return allowance(signedIn(session, "Sign in to use the AI camera."));
            // Answers signed-out requests too, with authenticated false.
            case "/ai-design-api.php": return credits(session);
            default:
                // Billing pages are matched by exact path as stored by billing.
                if (pages.containsKey(path)) return "<!doctype html><title>Lumenfield billing</title><p>" + pages.get(path);
                throw new Reply(404, "Not found.");
        }
        if (!method.equals("POST")) throw new Reply(405, "Method not allowed.");
        // The browser's form: the link's token is the secret, so no CSRF header comes with it.
        if (path.equals("/reset-password.php")) return resetPassword(fields(new String(body, UTF_8)));
        // A POST must echo the token from an earlier answer on the same session: a first request
        // without a cookie gets a fresh session whose token it could not have sent, and is refused
        // with 403.
        if (!session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) throw new Reply(403, "Your session expired. Try again.");
        // An empty body counts as an empty object, so action is "" and ends in Unknown action.
        JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, UTF_8));
        String action = request.optString("action");
        switch (path) {
            case "/native-account-api.php":
                if (action.equals("signup")) return signup(session, request);
                break;
            case "/beta-api.php":
                // The identifier is trimmed, the password is compared as sent.
                if (action.equals("password_login")) return login(session, request.optString("identifier").trim(), request.optString("password"));
                if (action.equals("password_reset_request")) return reset(request.optString("email").trim());
                break;
            case "/ai-camera-api.php":
                // Without workflow=studio-v1 in the query the request falls through to Unknown
                // action.
                if ("studio-v1".equals(query(exchange).get("workflow"))) return studio(signedIn(session, "Sign in to use the AI camera."), action, request);
                break;
            case "/ai-billing-api.php": return billing(signedIn(session, "Sign in to manage billing."), action, request);
            case "/native-google.php": return google(session, action, request);
            case "/ai-credit-notifications.php": return noticeToken(signedIn(session, "Sign in to get credit notices."));
            default: throw new Reply(404, "Not found.");
        }
        throw new Reply(400, "Unknown action.");
    }

    /** The session named by the request's cookie, or a new signed-out one whose cookie is set. */
    private Session session(HttpExchange exchange) {
        String id = null, cookies = exchange.getRequestHeaders().getFirst("Cookie");
        // If several session cookies are sent, the last one wins.
        if (cookies != null) for (String cookie : cookies.split(";")) if (cookie.trim().startsWith("session=")) id = cookie.trim().substring(8);
        Session session = id == null ? null : sessions.get(id);
        if (session == null) {
            // An absent or unknown id, such as one from a stopped server, gets a new session and a
            // new cookie.
            sessions.put(id = random(), session = new Session());
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/; Secure; HttpOnly");
        }
        exchange.getResponseHeaders().set("X-CSRF-Token", session.csrf);
        return session;
    }

    private static Account signedIn(Session session, String message) throws Reply {
        // A signed-up but unverified session has an account yet still gets 401 here.
        if (session.account == null || session.account.verifiedAt == 0) throw new Reply(401, message);
        return session.account;
    }

    private static JSONObject versions() throws JSONException {
        return new JSONObject().put("terms", LEGAL).put("beta_terms", LEGAL).put("privacy", LEGAL);
    }

    /**
     * auth_state is signed_out, verification_pending or signed_in; verified_at is 0 while pending.
     */
    private static JSONObject state(Session session) throws JSONException {
        Account account = session.account;
        return new JSONObject()
                .put("auth_state", account == null ? "signed_out" : account.verifiedAt == 0 ? "verification_pending" : "signed_in")
                .put("account", account == null ? JSONObject.NULL : new JSONObject().put("id", account.id)
                        .put("verified_at", account.verifiedAt).put("email", account.email).put("username", account.username))
                .put("legal", new JSONObject().put("minimum_age", MINIMUM_AGE).put("versions", versions()));
    }

    /** Checks that the request agrees to the current legal versions and confirms the age. */
    private static void agreed(JSONObject request) throws Exception {
        if (!request.optBoolean("legal_agreed") || !request.optBoolean("age_confirmed")) throw new Reply(422, "Agree to the terms and confirm you are " + MINIMUM_AGE + " or older.");
        // The sent versions must have exactly the current keys with equal values; an extra or
        // missing key fails, while versions copied from a GET of state pass.
        JSONObject sent = request.optJSONObject("legal_versions"), current = versions();
        boolean same = sent != null && sent.length() == current.length();
        for (Iterator<String> keys = current.keys(); same && keys.hasNext(); ) {
            String key = keys.next();
            same = current.getString(key).equals(sent.optString(key));
        }
        if (!same) throw new Reply(409, "Our terms have changed. Review them and try again.");
    }

    /**
     * Checks run in order: agreement, email, username, password length, then email and username
     * clashes, so the first failing rule decides the message.
     */
    private JSONObject signup(Session session, JSONObject request) throws Exception {
        agreed(request);
        String email = request.optString("email").trim(), username = request.optString("username").trim(), password = request.optString("password");
        if (!email.matches(EMAIL)) throw new Reply(422, "Enter a valid email address.");
        if (username.isEmpty()) throw new Reply(422, "Choose a username.");
        checkPassword(password);
        if (find(email, true) != null) throw new Reply(409, "An account with that email already exists.");
        if (find(username, false) != null) throw new Reply(409, "That username is taken.");
        Account account = new Account(accounts.size() + 1, email, username, password);
        accounts.add(account);
        // The session is signed in at once, but signedIn keeps refusing it until the mailed link
        // is opened.
        session.account = account;
        String token = random();
        // One-time token; the same string goes into the mailed link.
        verifications.put(token, account);
        outbox.add(new Mail(email, "Verify your Lumenfield email", ORIGIN + "/verify-email.php?token=" + token));
        return new JSONObject().put("message", "Check your email to verify your account.");
    }

    private static void checkPassword(String password) throws Reply {
        if (password.length() < 8) throw new Reply(422, "Use a password of at least 8 characters.");
    }

    private String verify(String token) throws Reply {
        // Removing the token makes a second visit to the link answer 404.
        Account account = token == null ? null : verifications.remove(token);
        if (account == null) throw new Reply(404, "This link is invalid or was already used.");
        account.verifiedAt = now();
        return "<!doctype html><title>Email verified</title><p>Your email is verified. You can return to the app.";
    }

    private JSONObject login(Session session, String identifier, String password) throws Exception {
        // An email match is tried before a username match; an unverified account can sign in and
        // is reported as verification_pending.
        Account account = find(identifier, true);
        if (account == null) account = find(identifier, false);
        if (account == null || !account.password.equals(password)) throw new Reply(401, "Incorrect email, username or password.");
        session.account = account;
        return state(session);
    }

    private JSONObject reset(String email) throws Exception {
        // The answer is the same whether or not an account exists; only a malformed address is
        // refused.
        if (!email.matches(EMAIL)) throw new Reply(422, "Enter a valid email address.");
        Account account = find(email, true);
        if (account != null) {
            String token = random();
            resets.put(token, account);
            outbox.add(new Mail(account.email, "Reset your Lumenfield password", ORIGIN + "/reset-password.php?token=" + token));
        }
        return new JSONObject().put("message", "If an account exists for that email, a reset link is on its way.");
    }

    private Account resetAccount(String token) throws Reply {
        // Looked up, not removed, so the form page and the form post can both use it.
        Account account = token == null ? null : resets.get(token);
        if (account == null) throw new Reply(404, "This link is invalid or was already used.");
        return account;
    }

    /** The reset link's page: a new-password form that posts back here with the token. */
    private String resetPage(String token) throws Reply {
        // Called for its check only: a bad token throws 404 before any form is built.
        resetAccount(token);
        return "<!doctype html><title>Reset your password</title><form method=post action=/reset-password.php>"
                + "<input type=hidden name=token value=" + token + "><label>New password <input type=password name=password minlength=8 required></label>"
                + "<button>Change password</button></form>";
    }

    /** Sets the new password from the reset form; the token is good once. */
    private String resetPassword(Map<String, String> form) throws Reply {
        Account account = resetAccount(form.get("token"));
        // Checked before the token is removed, so a too-short password leaves the link usable for
        // another try.
        checkPassword(form.getOrDefault("password", ""));
        account.password = form.get("password");
        resets.remove(form.get("token"));
        return "<!doctype html><title>Password changed</title><p>Your password is changed. You can return to the app and sign in.";
    }

    private static JSONObject allowance(Account account) throws JSONException {
        // can_capture reflects credits only: 3 free photos and 0 credits give remaining 3 and
        // can_capture false.
        return new JSONObject().put("remaining", account.freePhotos).put("unlimited", false)
                .put("can_capture", account.credits >= CAMERA_COST).put("camera_cost", CAMERA_COST);
    }

    private JSONObject studio(Account account, String action, JSONObject request) throws Exception {
        // The key ack and reject work on: the request's id plus the checksum the generate answer
        // returned.
        String key = request.optString("id") + ":" + request.optString("sha256");
        switch (action) {
            case "generate": case "compose": {
                // Generating charges nothing; it is refused only when both free photos and credits
                // fall short.
                if (account.freePhotos == 0 && account.credits < CAMERA_COST) throw new Reply(402, "AI limit reached.");
                // Each side 1 to 9999 with no leading zero: "1080x1440" matches, "0x10" does not.
                Matcher size = Pattern.compile("([1-9]\\d{0,3})x([1-9]\\d{0,3})").matcher(request.optString("size"));
                BufferedImage photo = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(request.optString("jpeg"))));
                // Undecodable base64 throws before this check and ends as 400 through handle,
                // while bytes ImageIO cannot read give 422.
                if (!size.matches() || photo == null || request.optString("id").isEmpty()) throw new Reply(422, "Send the photo's id, size and JPEG.");
                boolean mirror = mirrorNextResult;
                // The flag applies to exactly one result and is cleared under the lock.
                mirrorNextResult = false;
                byte[] jpeg = render(photo, Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)), action.equals("compose"), mirror);
                // Hex SHA-256 of the bytes actually sent, so the app's ack has to echo this
                // checksum.
                String checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jpeg));
                account.pending.add(request.optString("id") + ":" + checksum);
                return new JSONObject().put("image", Base64.getEncoder().encodeToString(jpeg)).put("sha256", checksum);
            }
            case "ack": {
                int charged = 0;
                // A repeated ack of a charged result returns credits_charged 0 without charging
                // again.
                if (!account.charged.contains(key)) {
                    if (!account.pending.contains(key)) throw new Reply(409, "That photo result is unknown or was already discarded.");
                    // Free photos go first; with none left and 25 credits, the ack leaves 15 and
                    // reports credits_charged 10.
                    if (account.freePhotos > 0) account.freePhotos--;
                    else if (account.credits >= CAMERA_COST) {
                        account.credits -= charged = CAMERA_COST;
                        account.usage.add(0, new Usage("camera_enhancement", -CAMERA_COST));
                    } else throw new Reply(402, "AI limit reached.");
                    account.pending.remove(key);
                    account.charged.add(key);
                }
                return allowance(account).put("credits_charged", charged).put("balance", account.credits);
            }
            case "reject":
                // Removing an unknown key is not an error; the allowance is returned either way.
                account.pending.remove(key);
                return allowance(account);
            default: throw new Reply(400, "Unknown action.");
        }
    }

    /**
     * Draws the photo at exactly w x h and encodes it as JPEG. An enhancement lifts contrast and
     * warmth a little and keeps the framing; a composition fix instead recomposes the photo's area
     * of the frame (inside the letterbox grey at its edges): it crops 80% of that area so the
     * subject (where it differs most from its mean brightness) sits on the nearest thirds, and
     * draws the crop back into the same area.
     */
    private static byte[] render(BufferedImage photo, int w, int h, boolean compose, boolean mirror) throws IOException {
        int width = photo.getWidth(), height = photo.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // With mirror set the destination's top and bottom swap, which flips the drawing
        // vertically.
        graphics.drawImage(photo, 0, mirror ? h : 0, w, mirror ? 0 : h, 0, 0, width, height, null);
        if (compose) {
            int[] pixels = photo.getRGB(0, 0, width, height, null, 0, width);
            int left = 0, top = 0, right = width, bottom = height;
            while (bottom - top > 1 && letterbox(pixels, width, left, top, right, top + 1)) top++;
            while (bottom - top > 1 && letterbox(pixels, width, left, bottom - 1, right, bottom)) bottom--;
            while (right - left > 1 && letterbox(pixels, width, left, top, left + 1, bottom)) left++;
            while (right - left > 1 && letterbox(pixels, width, right - 1, top, right, bottom)) right--;
            // The double cast keeps the pixel count from overflowing int; the mean is built as a
            // running sum of luma divided by count.
            double mean = 0, total = 0, sumX = 0, sumY = 0, count = (right - left) * (double) (bottom - top);
            for (int y = top; y < bottom; y++) for (int x = left; x < right; x++) mean += luma(pixels[y * width + x]) / count;
            for (int y = top; y < bottom; y++) for (int x = left; x < right; x++) {
                // Weight is distance from the mean brightness, and the centroid is measured from
                // the trimmed area's corner.
                double weight = Math.abs(luma(pixels[y * width + x]) - mean);
                total += weight; sumX += weight * (x - left); sumY += weight * (y - top);
            }
            // 80% of the area, at least 1: a 1000-wide area gives an 800-wide crop.
            int cropWidth = Math.max(1, (right - left) * 4 / 5), cropHeight = Math.max(1, (bottom - top) * 4 / 5);
            // A perfectly flat area has total 0 and falls back to its centre.
            int x = left + third(total == 0 ? (right - left) / 2.0 : sumX / total, right - left, cropWidth);
            int y = top + third(total == 0 ? (bottom - top) / 2.0 : sumY / total, bottom - top, cropHeight);
            // The trimmed edges are scaled from photo to output size: top 30 of a 300-high photo
            // at h 600 gives 60.
            int areaTop = top * h / height, areaBottom = bottom * h / height;
            // The crop is stretched back over the area it came from, so the letterbox bands keep
            // their place; with mirror the y edges are flipped as above.
            graphics.drawImage(photo, left * w / width, mirror ? h - areaTop : areaTop, right * w / width, mirror ? h - areaBottom : areaBottom, x, y, x + cropWidth, y + cropHeight, null);
        }
        graphics.dispose();
        // Tone is applied only to enhancements; a composition keeps the drawn colours.
        if (!compose) {
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            for (int index = 0; index < pixels.length; index++) {
                int pixel = pixels[index];
                // Red gains 6, green 2 and blue loses 4 after the contrast step; tone masks its
                // input, so the higher bits of the shifted pixel do not matter.
                pixels[index] = tone(pixel >> 16, 6) << 16 | tone(pixel >> 8, 2) << 8 | tone(pixel, -4);
            }
            image.setRGB(0, 0, w, h, pixels, 0, w);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", output);
        return output.toByteArray();
    }

    /** Whether the strip [x0, x1) x [y0, y1) is the app's plain #303030 letterbox grey, give or take JPEG noise. */
    private static boolean letterbox(int[] pixels, int width, int x0, int y0, int x1, int y1) {
        long off = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) {
            int pixel = pixels[y * width + x];
            off += Math.abs((pixel >> 16 & 255) - 0x30) + Math.abs((pixel >> 8 & 255) - 0x30) + Math.abs((pixel & 255) - 0x30);
        }
        // The limit is 12 per pixel summed over its three channels, so a 100-pixel strip passes
        // with a total distance up to 1200.
        return off <= 12L * (x1 - x0) * (y1 - y0);
    }

    /** 8% more contrast around mid-grey, then a shift: warmer with +red and -blue. */
    private static int tone(int channel, int shift) {
        // For 200 with shift 6: 72 x 1.08 = 77.76, plus 134 gives 211.76, rounded to 212 and
        // clamped to 0..255.
        return Math.max(0, Math.min(255, Math.round(((channel & 255) - 128) * 1.08f + 128 + shift)));
    }

    /**
     * The weights sum to 256, so white maps to (255 x 256) >> 8 = 255.
     */
    private static int luma(int pixel) { return ((pixel >> 16 & 255) * 54 + (pixel >> 8 & 255) * 183 + (pixel & 255) * 19) >> 8; }

    /** Where a crop of `crop` starts so that `centre` falls on its nearer third line. */
    private static int third(double centre, int size, int crop) {
        // A centre 700 into a size of 1000 with an 800 crop is past the middle, so the line is
        // 533.3 and the start 167, clamped to 0..200.
        double line = centre < size / 2.0 ? crop / 3.0 : crop * 2 / 3.0;
        return (int) Math.max(0, Math.min(size - crop, Math.round(centre - line)));
    }

    private static JSONObject plan(String id, String name, int credits, int price, int regular) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("monthly_credits", credits).put("price_cents", price)
                .put("currency", "USD").put("interval", "month").put("checkout_ready", true).put("planned_regular_price_cents", regular);
    }

    private static JSONArray plans() throws JSONException {
        // Prices are in cents; the same list is shown by credits and searched by checkout.
        return new JSONArray().put(plan("starter", "Starter", 300, 499, 699)).put(plan("studio", "Studio", 1200, 1499, 1999));
    }

    private static JSONObject credits(Session session) throws JSONException {
        Account account = session.account;
        // Signed-out or unverified callers get zero balances, a null wallet, no usage and portal
        // and top-up not ready, but still the plans.
        boolean in = account != null && account.verifiedAt > 0;
        JSONArray usage = new JSONArray();
        if (in) for (Usage entry : account.usage) usage.put(new JSONObject().put("kind", entry.kind()).put("amount", entry.amount()));
        return new JSONObject().put("authenticated", in).put("balance", in ? account.credits : 0).put("unlimited_credits", false)
                .put("wallet_balance", in ? account.credits : JSONObject.NULL).put("plan_balance", 0).put("free_balance", 0)
                .put("free_reset_at", LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond())
                .put("funded_credits", in ? account.funded : 0).put("plans", plans()).put("billing_terms_version", TERMS)
                .put("portal_ready", in).put("topup_ready", in).put("usage", usage);
    }

    /** Billing answers with a page address; the page only says the plan is unpaid. */
    private JSONObject billing(Account account, String action, JSONObject request) throws Exception {
        String page, text;
        if (action.equals("checkout")) {
            JSONObject plan = null;
            JSONArray plans = plans();
            // Matched by id; an unknown plan leaves null and ends in 409.
            for (int index = 0; index < plans.length(); index++) if (plans.getJSONObject(index).getString("id").equals(request.optString("plan"))) plan = plans.getJSONObject(index);
            if (plan == null) throw new Reply(409, "That plan is not available.");
            if (!request.optBoolean("terms_agreed") || !TERMS.equals(request.optString("terms_version"))) throw new Reply(422, "Agree to the current subscription terms.");
            // Exactly 32 lowercase hex digits, the same shape random() produces.
            if (!request.optString("request_id").matches("[0-9a-f]{32}")) throw new Reply(422, "Invalid checkout request.");
            // The random path is what a later GET serves from pages; no credits or plan change.
            page = "/billing/checkout/" + random();
            text = plan.getString("name") + " for " + account.email + ": not paid.";
        } else if (action.equals("portal")) {
            page = "/billing/portal/" + random();
            text = account.email + " has no subscription.";
        } else throw new Reply(400, "Unknown action.");
        pages.put(page, text);
        return new JSONObject().put("url", ORIGIN + page);
    }

    private JSONObject google(Session session, String action, JSONObject request) throws Exception {
        if (action.equals("device_start")) {
            // Starting sign-in requires the same legal agreement as signup; a new nonce replaces
            // any earlier one on this session.
            agreed(request);
            session.nonce = random();
            return new JSONObject().put("client_id", CLIENT_ID).put("nonce", session.nonce);
        }
        if (!action.equals("device_finish")) throw new Reply(400, "Unknown action.");
        // An unsigned JWT from the sign-in service stand-in: header.payload.
        String[] parts = request.optString("id_token").split("\\.");
        // The payload is decoded from URL-safe base64 with no signature check; a token without a
        // dot yields empty claims and fails the checks below.
        JSONObject claims = parts.length < 2 ? new JSONObject() : new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), UTF_8));
        String email = claims.optString("email");
        if (!CLIENT_ID.equals(claims.optString("aud")) || session.nonce == null || !session.nonce.equals(claims.optString("nonce"))
                || !claims.optBoolean("email_verified") || !email.matches(EMAIL)) throw new Reply(401, "Google sign-in could not be verified.");
        // Clearing the nonce stops the same token from finishing a second time on this session.
        session.nonce = null;
        Account account = find(email, true);
        if (account == null) {
            // A new account is named after the address's local part, then numbered: ada, ada2,
            // ada3 while taken; its random password is unknown to the user, so password sign-in
            // needs a reset first.
            String name = email.substring(0, email.indexOf('@')), username = name;
            for (int number = 2; find(username, false) != null; number++) username = name + number;
            accounts.add(account = new Account(accounts.size() + 1, email, username, random()));
        }
        // Signing in this way also verifies an existing unverified account.
        if (account.verifiedAt == 0) account.verifiedAt = now();
        session.account = account;
        return state(session);
    }

    private JSONObject noticeToken(Account account) throws JSONException {
        String token = random();
        notices.put(token, account);
        // The cursor is the newest grant's id (0 with none), so polling after it yields only later
        // grants; expires_at is 30 days ahead in epoch seconds.
        return new JSONObject().put("token", token).put("cursor", account.grants.isEmpty() ? 0 : account.grants.get(account.grants.size() - 1)[0])
                .put("expires_at", now() + 30L * 24 * 3600);
    }

    /** credits-app.example: the grants after a cursor for a notice token, or the token's revocation. */
    private Object notices(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestURI().getPath().equals("/ai-credit-notifications.php")) throw new Reply(404, "Not found.");
        String token = exchange.getRequestHeaders().getFirst("X-Pexure-Credit-Notice");
        Account account = token == null ? null : notices.get(token);
        if (account == null) throw new Reply(401, "Unknown credit notice token.");
        // Revocation answers 204; other tokens of the account stay valid.
        if (exchange.getRequestMethod().equals("DELETE")) { notices.remove(token); return null; }
        // Missing after means 0, which lists every grant; a non-number throws and ends as 400.
        long after = Long.parseLong(query(exchange).getOrDefault("after", "0"));
        JSONArray items = new JSONArray();
        // Grants are listed oldest first, as they were added.
        for (long[] grant : account.grants) if (grant[0] > after) items.put(new JSONObject().put("id", grant[0]).put("amount", grant[1]));
        return new JSONObject().put("items", items);
    }

    /**
     * The raw query is used so each value is decoded exactly once, in fields.
     */
    private static Map<String, String> query(HttpExchange exchange) { return fields(exchange.getRequestURI().getRawQuery()); }

    /** The fields of a query string or a URL-encoded form. */
    private static Map<String, String> fields(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped, a repeated name keeps its last
            // value, and only values are decoded, '+' becoming a space.
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
        }
        return values;
    }

    private static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // 16 random bytes give 32 lowercase hex characters, used for session ids, CSRF values,
        // tokens, nonces and page paths.
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Epoch seconds, the unit of verified_at and expires_at.
     */
    private static long now() { return System.currentTimeMillis() / 1000; }
}
