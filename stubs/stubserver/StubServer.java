/*
 * Stand-in for the app's own server, which cannot be had here: the REST API at AllerenApp.getApi() (/api),
 * getIvApi() (/iv) and getpTel() (/ptel), and Amazon S3 at AllerenApp.getS3Endpoint() (/s3), all on one port of
 * 127.0.0.1, on the JDK's HTTP server and fastjson. The data lives in memory (data()), seeded from
 * stubs/stubserver/seed.json (relative to the working directory; "{base}" in it becomes http://127.0.0.1:<port>).
 * Replies are {success, message, data}. Every /api, /iv and /ptel call needs HTTP basic auth of an account (401 with
 * a Basic challenge otherwise); GET /api/files/<name> and GET /s3/<bucket>/<key> (public-read objects) are open; an
 * S3 PUT needs a key id handed out by an S3AccessToken call.
 *
 * Seed, for tests (ids are 24 hex characters, "...101" below stands for 5f1a00000000000000000101):
 * - account ...001, username "demo", password "demo1234", referralCode DEMO42, balance 10.0,
 *   tests {"1.1":2,"2.1":3,"3":1} (conversations SponsorPay, dialpad Tapjoy, interviews).
 * - phones: ...101 +14155550100 "Work" (US, active, subscription); ...102 +14155550101 "Old line" (US, expired);
 *   ...103 +447700900123 "London" (country "UK", active, on demand, balance 3.5).
 * - events on +14155550100: with +14155550111 texts ...201 (in) and ...202 (out, "Yes, see you at noon.", latest),
 *   all read; with +14155550122 a call ...203, an unread voicemail ...204 and an unread text ...205
 *   "Call me back when you can." (the newest event, timestamp 1765200200000).
 * - blocked number +14155550199 (_id ...501); contacts ...301 "Alice Example" [+14155550111] and
 *   ...302 "Bob Example" [+14155550122, +14155550123].
 * - interview subscription _id ...401 "Ask the chef", ringMusic {base}/api/files/interview-ring.mp3 (30 bytes).
 * - countries: US (has areas: 415, 212), GB (no areas, confirmTermsOfService), CA (no numbers, so never listed).
 * - available numbers: US +14155550150 and +14155550151 (San Francisco, area 415, near 37.7749,-122.4194),
 *   +12125550160 (New York, 212); GB +447700900150 (London), +447700900160 (Manchester).
 * - number packages: US us_30days (subscriptionId us_sub_30days), us_sub_30days, us_ondemand;
 *   GB gb_30days (subscriptionId gb_sub_30days), gb_sub_30days, gb_7days.
 * - credit packages credits_5 (value 5) and credits_10 (value 10).
 * - account ...002, username "fresh", password "fresh1234", holds no number, so GET /api/numbers/free offers it the
 *   free package free_us_7days with the first available US number; POST /api/buy/numberPackage claims it with
 *   transactionId "FREE;<offer id>".
 * - coupons: FREE5 (type creditPackage: package coupon_credits_5, value 5, once per account);
 *   NUMBER30 (type numberPackage: offer for US, package offer_us_30days); any other code is refused with message
 *   "Code is invalid.", a redeemed one with "Code has already been redeemed." (refusals carry no type); a text
 *   from a number the account does not hold is refused with "Unknown number <number>."; PUT/DELETE of a phone the
 *   account does not hold with "Unknown number.".
 * POST /api/buy/numberPackage buys a new number (number, name) or extends one (phoneId) with packageId, paid by a
 * store transactionId (accepted once), or "REFERRAL;<code>" of a numberPackage coupon (its packages), or a free offer.
 * The live state also collects: endedSessions, notificationPings, purchases, freeNumbers, capabilityTokens, s3Credentials and
 * s3 ("bucket/key" -> {contentType, acl, acc, bytes (base64)}).
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    /** Fields a client may change with PUT /api/phones/{id}. */
    private static final String[] SETTINGS = {"name", "voicemail", "forwardTo", "rings", "vibrates", "notifications", "sendToVoicemail"};
    private static StubServer running;

    private final String base;
    private JSONObject data;
    private long lastId;

    /** Starts the server on 127.0.0.1:port, or returns the one already running. */
    public static synchronized StubServer start(int port) {
        if (running == null) {
            try {
                running = new StubServer(port);
            } catch (Exception e) {
                throw new IllegalStateException("Could not start the server on port " + port, e);
            }
        }
        return running;
    }

    private StubServer(int port) throws IOException {
        base = "http://127.0.0.1:" + port;
        reset();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String prefix : new String[]{"/api", "/iv", "/ptel", "/s3"}) http.createContext(prefix, this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Drops every change and reloads the seed. */
    public synchronized void reset() {
        try {
            String seed = new String(Files.readAllBytes(Paths.get("stubs/stubserver/seed.json")), StandardCharsets.UTF_8);
            data = JSON.parseObject(seed.replace("{base}", base));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the seed", e);
        }
    }

    /** The live state, one JSON array or object per seed key. */
    public JSONObject data() {
        return data;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctx = ex.getHttpContext().getPath(), method = ex.getRequestMethod();
            List<String> s = new ArrayList<>();
            for (String p : ex.getRequestURI().getPath().substring(ctx.length()).split("/")) if (!p.isEmpty()) s.add(p);
            synchronized (this) {
                if (ctx.equals("/s3")) {
                    s3(ex, method, String.join("/", s), body);
                } else if (method.equals("GET") && ctx.equals("/api") && s.size() == 2 && s.get(0).equals("files")) {
                    String file = data.getJSONObject("files").getString(s.get(1));
                    if (file == null) send(ex, 404, "text/plain", "Not found".getBytes());
                    else send(ex, 200, s.get(1).endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream", Base64.getDecoder().decode(file));
                } else {
                    JSONObject acc = account(ex.getRequestHeaders().getFirst("Authorization"));
                    if (acc == null) {
                        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stubserver\"");
                        json(ex, fail("Unauthorized."), 401);
                    } else {
                        Map<String, String> p = form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
                        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                        // A form without a charset is ISO-8859-1, as the app's HTTP client sends it.
                        if (type.contains("x-www-form-urlencoded")) p.putAll(form(new String(body, StandardCharsets.ISO_8859_1),
                                Charset.forName(type.contains("charset=") ? type.replaceAll(".*charset=([^;]+).*", "$1") : "ISO-8859-1")));
                        String call = method + " " + ctx + "/" + String.join("/", s);
                        JSONObject reply = api(call, s, p, body, acc);
                        json(ex, reply == null ? fail("No such call: " + call) : reply, reply == null ? 404 : 200);
                    }
                }
            }
        } catch (Exception e) {
            json(ex, fail(e.toString()), 500);
        } finally {
            ex.close();
        }
    }

    /** Answers call r ("METHOD /prefix/path") of account acc, or null for no such call; a refusal is a 200 with
     *  {success: false, message}, which is what the app's handlers read. */
    private JSONObject api(String r, List<String> s, Map<String, String> p, byte[] body, JSONObject acc) throws Exception {
        String id = acc.getString("id");
        long now = System.currentTimeMillis();
        if (r.equals("GET /api/")) return ok(acc);
        if (r.equals("GET /api/phones")) return ok(mine("phones", id));
        JSONObject phone = s.size() > 1 && s.get(0).equals("phones") ? find(mine("phones", id), "id", s.get(1)) : null;
        if (r.matches("(PUT|DELETE) /api/phones/[^/]+")) {
            if (phone == null) return fail("Unknown number.");
            if (r.startsWith("DELETE")) data.getJSONArray("phones").remove(phone);
            else {
                JSONObject sent = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                for (String k : SETTINGS) if (sent.containsKey(k)) phone.put(k, sent.get(k));
            }
            return ok(phone);
        }
        if (r.matches("POST /api/phones/[^/]+/events/read/[^/]+")) {
            if (phone == null) return fail("Unknown number.");
            int n = 0;
            for (Object o : mine("events", id)) {
                JSONObject e = (JSONObject) o;
                if (phone.getString("number").equals(e.getString("number")) && s.get(4).equals(e.getString("otherNumber"))
                        && e.getBooleanValue("unread")) {
                    e.put("unread", false);
                    n++;
                }
            }
            return ok(n);
        }
        if (r.matches("GET /api(/phones/[^/]+)?/S3AccessToken")) {
            if (s.size() > 1 && phone == null) return fail("Unknown number.");
            JSONObject c = new JSONObject(), result = new JSONObject(), token = new JSONObject();
            c.put("AccessKeyId", "ASIA" + newId().toUpperCase());
            c.put("SecretAccessKey", newId() + newId());
            c.put("SessionToken", newId() + newId() + newId());
            c.put("Expiration", now + 3600000);
            c.put("acc", id);
            data.getJSONArray("s3Credentials").add(c);
            token.put("Credentials", c);
            result.put("GetSessionTokenResult", token);
            return ok(result);
        }
        if (r.matches("GET /api/events(/\\d+)?")) {
            long since = s.size() > 1 ? Long.parseLong(s.get(1)) : Long.MIN_VALUE;
            JSONArray events = mine("events", id);
            events.removeIf(o -> ((JSONObject) o).getLongValue("timestamp") <= since);
            events.sort(Comparator.comparingLong(o -> ((JSONObject) o).getLongValue("timestamp")));
            return ok(events);
        }
        if (r.equals("GET /api/numbers/blocked")) return ok(mine("blockedNumbers", id));
        if (r.equals("GET /api/contacts")) return ok(mine("contacts", id));
        if (r.equals("POST /api/contacts")) {
            JSONArray sent = JSON.parseArray(p.get("contacts")), added = new JSONArray();
            // new contacts come with their numbers as a list, not as its text
            for (Object o : sent) if (((JSONObject) o).get("numbers") instanceof String) return fail("Numbers must be a list.");
            for (Object o : sent) {
                JSONObject c = contact((JSONObject) o, new JSONObject());
                c.put("id", newId());
                c.put("acc", id);
                data.getJSONArray("contacts").add(c);
                added.add(c);
            }
            return ok(added);
        }
        if (r.matches("PUT /api/contacts/[^/]+")) {
            JSONObject c = find(mine("contacts", id), "id", s.get(1));
            return c == null ? fail("Unknown contact.") : ok(contact(JSON.parseObject(new String(body, StandardCharsets.UTF_8)), c));
        }
        if (r.equals("GET /api/creditPackages")) return ok(data.getJSONArray("creditPackages"));
        if (r.matches("GET /api/coupons/[^/]+")) {
            JSONObject c = find(data.getJSONArray("coupons"), "code", s.get(1));
            if (c == null) return fail("Code is invalid.");
            if (c.getJSONArray("redeemedBy").contains(id)) return fail("Code has already been redeemed.");
            return ok(c.get("data")).fluentPut("type", c.getString("type"));
        }
        if (r.equals("POST /api/buy/creditPackage")) {
            String tx = p.getOrDefault("transactionId", "");
            JSONArray packages = data.getJSONArray("creditPackages");
            JSONObject coupon = null;
            if (tx.startsWith("REFERRAL;")) {
                coupon = coupon(tx, "creditPackage", id);
                if (coupon == null) return fail("Code is invalid.");
                packages = coupon.getJSONObject("data").getJSONArray("packages");
            } else if (spent(tx)) {
                return fail("Invalid transaction.");
            }
            JSONObject pkg = find(packages, "id", p.get("packageId"));
            if (pkg == null) return fail("Unknown package.");
            if (coupon != null) coupon.getJSONArray("redeemedBy").add(id);
            acc.put("balance", acc.getDoubleValue("balance") + pkg.getDoubleValue("value"));
            data.getJSONArray("purchases").add(new JSONObject().fluentPut("acc", id).fluentPut("transactionId", tx)
                    .fluentPut("packageId", pkg.getString("id")).fluentPut("value", pkg.get("value")).fluentPut("at", now));
            return ok(acc);
        }
        if (r.equals("GET /api/numbers/free")) {
            // Only an account without numbers has an offer: the free package with a number of its country.
            if (!mine("phones", id).isEmpty()) return ok(null);
            JSONObject offer = find(data.getJSONArray("freeNumbers"), "acc", id);
            if (offer == null) {
                JSONObject pkg = data.getJSONArray("freePackages").getJSONObject(0);
                JSONArray numbers = where("availableNumbers", "country", pkg.getString("country"));
                if (numbers.isEmpty()) return ok(null);
                JSONObject n = numbers.getJSONObject(0);
                offer = new JSONObject().fluentPut("id", newId()).fluentPut("acc", id).fluentPut("number", n.getString("number"))
                        .fluentPut("name", n.getString("location")).fluentPut("country", n.getString("country")).fluentPut("pkg", pkg);
                data.getJSONArray("freeNumbers").add(offer);
            }
            return ok(offer);
        }
        if (r.equals("POST /api/buy/numberPackage")) {
            String tx = p.getOrDefault("transactionId", "");
            JSONArray packages = data.getJSONArray("numberPackages");
            JSONObject coupon = null, offer = null;
            if (tx.startsWith("REFERRAL;")) {
                coupon = coupon(tx, "numberPackage", id);
                if (coupon == null) return fail("Code is invalid.");
                packages = coupon.getJSONObject("data").getJSONArray("packages");
            } else if (tx.startsWith("FREE;")) {
                offer = find(mine("freeNumbers", id), "id", tx.substring(5));
                if (offer == null || !mine("phones", id).isEmpty()) return fail("The free number is no longer on offer.");
                packages = new JSONArray().fluentAdd(offer.getJSONObject("pkg"));
            } else if (spent(tx)) {
                return fail("Invalid transaction.");
            }
            JSONObject pkg = find(packages, "id", p.get("packageId"));
            if (pkg == null) return fail("Unknown package.");
            long days = pkg.getLongValue("numDays") * 86400000L;
            JSONObject bought;
            if (p.get("phoneId") != null) {
                bought = find(mine("phones", id), "id", p.get("phoneId"));
                if (bought == null) return fail("Unknown number.");
                bought.put("expiresAt", bought.getLongValue("expiresAt") + days);
            } else {
                JSONObject n = find(data.getJSONArray("availableNumbers"), "number", p.get("number"));
                if (n == null || offer != null && !n.getString("number").equals(offer.getString("number")))
                    return fail("The number " + p.get("number") + " is no longer available.");
                data.getJSONArray("availableNumbers").remove(n);
                bought = new JSONObject().fluentPut("id", newId()).fluentPut("acc", id).fluentPut("number", n.getString("number"))
                        .fluentPut("name", p.getOrDefault("name", n.getString("location"))).fluentPut("status", true)
                        .fluentPut("type", "twilio").fluentPut("timestamp", now).fluentPut("expiresAt", now + days)
                        .fluentPut("country", n.getString("country")).fluentPut("rings", true).fluentPut("vibrates", true)
                        .fluentPut("notifications", true).fluentPut("sendToVoicemail", false)
                        .fluentPut("onDemand", pkg.getBooleanValue("onDemand")).fluentPut("isSubscription", p.get("subscriptionPackageId") != null)
                        .fluentPut("balance", 0);
                data.getJSONArray("phones").add(bought);
            }
            if (coupon != null) coupon.getJSONArray("redeemedBy").add(id);
            if (offer != null) data.getJSONArray("freeNumbers").remove(offer);
            data.getJSONArray("purchases").add(new JSONObject().fluentPut("acc", id).fluentPut("transactionId", tx)
                    .fluentPut("packageId", pkg.getString("id")).fluentPut("subscriptionPackageId", p.get("subscriptionPackageId"))
                    .fluentPut("phoneId", bought.getString("id")).fluentPut("at", now));
            return ok(bought);
        }
        if (r.matches("DELETE /api/sessions(/[^/]+)?")) {
            data.getJSONArray("endedSessions").add(new JSONObject().fluentPut("acc", id)
                    .fluentPut("token", s.size() > 1 ? s.get(1) : "").fluentPut("endedAt", now));
            return ok(null);
        }
        if (r.equals("POST /api/notificationPing")) {
            data.getJSONArray("notificationPings").add(new JSONObject().fluentPut("acc", id).fluentPut("at", now));
            return ok(null);
        }
        if (r.equals("GET /api/countryCodes")) {
            JSONArray only = null, out = new JSONArray();
            if (p.get("offer") != null) {
                JSONObject c = find(data.getJSONArray("coupons"), "code", p.get("offer"));
                if (c == null || !"numberPackage".equals(c.getString("type"))) return fail("Code is invalid.");
                only = c.getJSONObject("data").getJSONArray("countries");
            }
            for (Object o : data.getJSONArray("countryCodes")) {
                JSONObject c = (JSONObject) o;
                if (c.getBooleanValue("hasNumbers") && (only == null || only.contains(c.getString("code")))) out.add(c);
            }
            return ok(out);
        }
        if (r.matches("GET /api/countryCodes/[^/]+/areaCodes")) return ok(where("areaCodes", "country", s.get(1)));
        if (r.matches("GET /api/availableNumbers/[^/]+")) {
            JSONArray l = where("availableNumbers", "country", s.get(1));
            if (p.get("areaCode") != null) l.removeIf(o -> !p.get("areaCode").equals(((JSONObject) o).getString("areaCode")));
            if (p.get("search") != null) {
                String q = p.get("search").toLowerCase(), digits = q.replaceAll("[^0-9]", "");
                l.removeIf(o -> !(((JSONObject) o).getString("location").toLowerCase().contains(q)
                        || !digits.isEmpty() && ((JSONObject) o).getString("number").contains(digits)));
            }
            if (p.get("lat") != null && p.get("lng") != null) {
                double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("lng"));
                l.removeIf(o -> km((JSONObject) o, lat, lng) > 100);
                l.sort(Comparator.comparingDouble(o -> km((JSONObject) o, lat, lng)));
            }
            return ok(l);
        }
        if (r.matches("GET /api/numberPackages/[^/]+")) return ok(where("numberPackages", "country", s.get(1)));
        if (r.equals("GET /iv/interviews/subscriptions")) return ok(mine("interviews", id));
        if (r.equals("POST /ptel/tokens")) {
            JSONObject t = new JSONObject().fluentPut("token", capabilityToken(id, now)).fluentPut("acc", id)
                    .fluentPut("expiresAt", now + 3600000);
            data.getJSONArray("capabilityTokens").add(t);
            return ok(t);
        }
        if (r.equals("POST /ptel/sms/send")) {
            JSONObject from = find(mine("phones", id), "number", p.get("number"));
            if (from == null) return fail("Unknown number " + p.get("number") + ".");
            String attachment = p.get("attachment");
            JSONObject e = new JSONObject().fluentPut("id", newId()).fluentPut("acc", id).fluentPut("type", "Sms")
                    .fluentPut("direction", "Outgoing").fluentPut("number", from.getString("number"))
                    .fluentPut("otherNumber", p.get("otherNumber")).fluentPut("text", p.get("text"))
                    .fluentPut("url", attachment == null || attachment.isEmpty() ? null : attachment)
                    .fluentPut("unread", false).fluentPut("status", true).fluentPut("twilioStatus", "queued")
                    .fluentPut("timestamp", now);
            data.getJSONArray("events").add(e);
            return ok(e);
        }
        return null;
    }

    /** S3: PUT stores the object (signed with a key id handed out by S3AccessToken), GET serves public-read ones. */
    private void s3(HttpExchange ex, String method, String key, byte[] body) throws Exception {
        JSONObject objects = data.getJSONObject("s3");
        if (method.equals("PUT")) {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            JSONObject cred = null;
            for (Object o : data.getJSONArray("s3Credentials")) {
                if (auth.contains(((JSONObject) o).getString("AccessKeyId"))) cred = (JSONObject) o;
            }
            if (cred == null) {
                send(ex, 403, "application/xml", "<Error><Code>InvalidAccessKeyId</Code></Error>".getBytes());
                return;
            }
            // Signature V4 over plain HTTP sends the body as signed chunks ("aws-chunked").
            if (String.valueOf(ex.getRequestHeaders().getFirst("x-amz-content-sha256")).startsWith("STREAMING")) body = unchunk(body);
            objects.put(key, new JSONObject().fluentPut("contentType", ex.getRequestHeaders().getFirst("Content-Type"))
                    .fluentPut("acl", ex.getRequestHeaders().getFirst("x-amz-acl")).fluentPut("acc", cred.getString("acc"))
                    .fluentPut("bytes", Base64.getEncoder().encodeToString(body)));
            ex.getResponseHeaders().set("ETag", "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
            send(ex, 200, "application/xml", new byte[0]);
        } else {
            JSONObject o = objects.getJSONObject(key);
            if (o == null) send(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes());
            else if (!"public-read".equals(o.getString("acl"))) send(ex, 403, "application/xml", "<Error><Code>AccessDenied</Code></Error>".getBytes());
            else send(ex, 200, o.getString("contentType"), Base64.getDecoder().decode(o.getString("bytes")));
        }
    }

    private static byte[] unchunk(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int eol = i;
            while (b[eol] != '\r') eol++;
            int size = Integer.parseInt(new String(b, i, eol - i, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(b, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    /** A Twilio-style capability token: a JWT (HS256, signed with the seed's auth token) with client scopes. */
    private String capabilityToken(String acc, long now) throws Exception {
        JSONObject twilio = data.getJSONObject("twilio");
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String claims = new JSONObject().fluentPut("iss", twilio.getString("accountSid")).fluentPut("exp", now / 1000 + 3600)
                .fluentPut("scope", "scope:client:incoming?clientName=" + acc + " scope:client:outgoing?appSid="
                        + twilio.getString("applicationSid") + "&clientName=" + acc).toJSONString();
        String unsigned = b64.encodeToString("{\"typ\":\"JWT\",\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(twilio.getString("authToken").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    }

    /** The coupon of type that a "REFERRAL;<code>" transaction redeems, or null when acc may not redeem it. */
    private JSONObject coupon(String tx, String type, String acc) {
        JSONObject c = find(data.getJSONArray("coupons"), "code", tx.substring(9));
        return c != null && type.equals(c.getString("type")) && !c.getJSONArray("redeemedBy").contains(acc) ? c : null;
    }

    /** A store transaction counts once: an empty or already recorded one is refused. */
    private boolean spent(String tx) {
        return tx.isEmpty() || find(data.getJSONArray("purchases"), "transactionId", tx) != null;
    }

    private JSONObject account(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        for (Object o : data.getJSONArray("accounts")) {
            JSONObject a = (JSONObject) o;
            if (colon > 0 && a.getString("username").equals(pair.substring(0, colon))
                    && a.getString("password").equals(pair.substring(colon + 1))) return a;
        }
        return null;
    }

    /** Copies a contact's name, numbers (a JSON array, also when sent as its text) and photo. */
    private static JSONObject contact(JSONObject from, JSONObject to) {
        Object numbers = from.get("numbers");
        return to.fluentPut("name", from.getString("name")).fluentPut("photo", from.getString("photo"))
                .fluentPut("numbers", numbers instanceof String ? JSON.parseArray((String) numbers) : numbers);
    }

    private JSONArray mine(String table, String acc) {
        return where(table, "acc", acc);
    }

    private JSONArray where(String table, String key, String value) {
        JSONArray out = new JSONArray();
        for (Object o : data.getJSONArray(table)) if (value.equalsIgnoreCase(((JSONObject) o).getString(key))) out.add(o);
        return out;
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (Object o : list) if (value != null && value.equalsIgnoreCase(((JSONObject) o).getString(key))) return (JSONObject) o;
        return null;
    }

    private static double km(JSONObject n, double lat, double lng) {
        double dx = (n.getDoubleValue("lng") - lng) * Math.cos(Math.toRadians((n.getDoubleValue("lat") + lat) / 2));
        return 111.2 * Math.hypot(dx, n.getDoubleValue("lat") - lat);
    }

    private String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++lastId);
    }

    private static Map<String, String> form(String text, Charset charset) {
        Map<String, String> m = new HashMap<>();
        if (text != null) {
            for (String kv : text.split("&")) {
                int eq = kv.indexOf('=');
                if (!kv.isEmpty()) m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), charset),
                        eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), charset));
            }
        }
        return m;
    }

    private static JSONObject ok(Object value) {
        return new JSONObject().fluentPut("success", true).fluentPut("data", value);
    }

    private static JSONObject fail(String message) {
        return new JSONObject().fluentPut("success", false).fluentPut("message", message);
    }

    private static void json(HttpExchange ex, JSONObject reply, int status) throws IOException {
        send(ex, status, "application/json; charset=utf-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }
}
