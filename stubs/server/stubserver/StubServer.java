/*
 * Stub server: a small stand-in for the app's JSON API (https, port 443) and its push server (https,
 * port 8282), written from the client's calls (ZenrivexHttpApiV1, PushService, the model classes),
 * for tests and tries. TLS uses the self-signed certificate in stubserver.p12 beside this file (its
 * SAN names the app's host names; the tests' JVM trusts it through javax.net.ssl.trustStore in
 * surefire's argLine); plain http on port 80 serves only the control endpoints and the images.
 * State lives in memory, loaded from seed.json beside this file (times there are ages in seconds
 * before the load; a user without "face" gets /img/face-<id>.png, a job's "pic" gives its
 * thumbnail and origpic); every answer is computed from that state and the request.
 * Control endpoints (POST, form fields, no session) make events happen: /stub/reset, /stub/tweet,
 * /stub/system, /stub/expire, /stub/fail (the next reply on a path carries that ret code, or
 * below 600 that HTTP status), /stub/state.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves requests from in-memory state guarded by LOCK: api() reads the query and the body as one
 * form, uses up any forced failure set for the path, then passes the request to control() or,
 * under /api/1/, to route(), which first finds the user whose token matches the session cookie.
 * Replies are {"ret", "val"}: a Ret gives its code, a NumberFormatException 40000 and other
 * runtime errors 50000, while a forced code below 600 goes out as a bare HTTP status. queue() adds
 * a message and wakes poll(), which waits until the caller has new messages of the asked types,
 * answering 200 with one JSON line each, 204 on timeout, or 401 without a session.
 */
public final class StubServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final String IMG = "http://www.zenrivex.com/img/";
    static final long POLL_MS = Long.getLong("stubserver.pollSeconds", 300) * 1000;
    /** Guards all state below; long polls wait on it and every change of messages notifies it. */
    static final Object LOCK = new Object();
    static boolean started;

    static final Map<String, String> companies = new LinkedHashMap<>(); // id -> name
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Job> jobs = new LinkedHashMap<>();
    static final List<Comment> comments = new ArrayList<>();
    static final List<Endorse> endorses = new ArrayList<>();
    static final List<Msg> msgs = new ArrayList<>();
    static final Map<String, Integer> fails = new HashMap<>();
    static long counter; // ids of new jobs ("n") and messages ("m"), unique for the JVM's life

    static final class User {
        String id, email, sinaEmail;
        boolean push;
        int polling; // long polls of this user the server holds now
        JsonObject json;
        List<String> tokens, friends, follows, likes, accounts;
        Set<String> works = new HashSet<>(); // ids of companies of current careers (end 9999)
    }

    static final class Job {
        String id, content, posterId, thumbnail, origpic, source;
        JsonObject poster;
        long time;
        List<String> company;
    }

    static final class Comment {
        String job, user, content;
        long time;
    }

    static final class Endorse {
        String to, user, text;
        long time;
    }

    static final class Msg {
        String id, user, state, type;
        long time;
        JsonObject payload = new JsonObject();
    }

    /** An API error: answered as {"ret": code, "val": null}. */
    static final class Ret extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Ret(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- start, load

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on " + InetAddress.getByName("www.zenrivex.com") + ":80, :443 and :8282");
        Thread.currentThread().join();
    }

    /** Starts the servers once per JVM; if a port is already bound, the running one keeps serving. */
    public static synchronized void start() {
        if (started) return;
        synchronized (LOCK) {
            load();
        }
        List<HttpServer> servers = new ArrayList<>();
        try {
            // the address the hosts setting gives the app's server names (127.0.0.1 in stubs/hosts)
            InetAddress lo = InetAddress.getByName("www.zenrivex.com");
            HttpServer plain = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            servers.add(plain);
            HttpsServer api = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            servers.add(api);
            HttpsServer push = HttpsServer.create(new InetSocketAddress(lo, 8282), 50);
            servers.add(push);
            plain.createContext("/stub/", StubServer::api); // plain http: control endpoints and images only
            plain.createContext("/img/", StubServer::api);
            api.createContext("/", StubServer::api);
            push.createContext("/", StubServer::poll);
            HttpsConfigurator tls = new HttpsConfigurator(tls());
            api.setHttpsConfigurator(tls);
            push.setHttpsConfigurator(tls);
            for (HttpServer s : servers) {
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stubserver");
                    t.setDaemon(true);
                    return t;
                }));
                // HttpServer's dispatcher thread takes the daemon flag of the thread that starts it
                Thread t = new Thread(s::start);
                t.setDaemon(true);
                t.start();
                t.join();
            }
            started = true;
        } catch (BindException e) {
            for (HttpServer s : servers) s.stop(0); // someone else serves these ports already
        } catch (IOException | InterruptedException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** TLS with the self-signed certificate in stubserver.p12 beside this file (its SAN names the app's hosts). */
    static SSLContext tls() throws IOException, GeneralSecurityException {
        char[] pass = "stubserver".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServer.class.getResourceAsStream("stubserver.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.remove(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static List<String> list(JsonObject o, String k) {
        JsonElement e = o.remove(k);
        List<String> l = new ArrayList<>();
        if (e != null) for (JsonElement x : e.getAsJsonArray()) l.add(x.getAsString());
        return l;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** Fills a user's public JSON: face, career with {id, name} companies, education. */
    static JsonObject profile(JsonObject o, User u) {
        if (!o.has("face")) o.addProperty("face", IMG + "face-" + o.get("id").getAsString() + ".png");
        JsonArray career = new JsonArray();
        for (JsonElement c : o.has("career") ? o.remove("career").getAsJsonArray() : new JsonArray()) {
            JsonObject cc = c.getAsJsonObject().deepCopy();
            String cid = cc.remove("company").getAsString();
            cc.add("company", obj("id", cid, "name", companies.get(cid)));
            if (u != null && cc.has("end") && cc.get("end").getAsInt() == 9999) u.works.add(cid);
            career.add(cc);
        }
        o.add("career", career);
        if (!o.has("education")) o.add("education", new JsonArray());
        return o;
    }

    /** (Re)loads the seed: every test can start from the same state. Call with LOCK held. */
    static void load() {
        JsonObject s;
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            s = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("stubserver/seed.json not readable", e);
        }
        long t0 = now();
        companies.clear(); users.clear(); jobs.clear(); comments.clear(); endorses.clear(); msgs.clear(); fails.clear();
        for (JsonElement e : s.getAsJsonArray("companies"))
            companies.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().get("name").getAsString());
        for (JsonElement e : s.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            User u = new User();
            u.id = o.get("id").getAsString();
            u.tokens = list(o, "tokens"); u.friends = list(o, "friends"); u.follows = list(o, "follows");
            u.likes = list(o, "likes"); u.accounts = list(o, "accounts");
            u.email = str(o, "email"); u.sinaEmail = str(o, "sina_email");
            u.push = "true".equals(str(o, "push"));
            u.json = profile(o, u);
            users.put(u.id, u);
        }
        for (JsonElement e : s.getAsJsonArray("jobs")) {
            JsonObject o = e.getAsJsonObject();
            JsonElement p = o.get("user");
            String pic = o.has("pic") ? o.get("pic").getAsString() : null;
            Job j = addJob(o.get("id").getAsString(), o.get("content").getAsString(),
                    p.isJsonPrimitive() ? p.getAsString() : null,
                    p.isJsonPrimitive() ? null : profile(p.getAsJsonObject().deepCopy(), null),
                    list(o.deepCopy(), "company"), t0 - o.get("age").getAsLong(),
                    pic == null ? null : IMG + pic + "-thumb.png");
            if (pic != null) j.origpic = IMG + pic + "-large.png";
        }
        for (JsonElement e : s.getAsJsonArray("comments")) {
            JsonObject o = e.getAsJsonObject();
            Comment c = new Comment();
            c.job = o.get("job").getAsString(); c.user = o.get("user").getAsString();
            c.content = o.get("content").getAsString(); c.time = t0 - o.get("age").getAsLong();
            comments.add(c);
        }
        for (JsonElement e : s.getAsJsonArray("endorses")) {
            JsonObject o = e.getAsJsonObject();
            Endorse d = new Endorse();
            d.to = o.get("to").getAsString(); d.user = o.get("user").getAsString();
            d.text = o.get("text").getAsString(); d.time = t0 - o.get("age").getAsLong();
            endorses.add(d);
        }
        for (JsonElement e : s.getAsJsonArray("messages")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            Msg m = new Msg();
            m.id = str(o, "id"); m.user = str(o, "user"); m.state = str(o, "state"); m.type = str(o, "type");
            m.time = t0 - o.remove("age").getAsLong();
            m.payload = o; // whatever is left is the type's payload
            msgs.add(m);
        }
    }

    static Job addJob(String id, String content, String posterId, JsonObject poster, List<String> company,
            long time, String thumbnail) {
        Job j = new Job();
        j.id = id; j.content = content; j.posterId = posterId; j.company = company; j.time = time;
        j.poster = poster != null ? poster : user(posterId).json;
        j.thumbnail = j.origpic = thumbnail;
        j.source = j.poster.has("sinainfo") ? "sina" : "tencent_weibo";
        jobs.put(id, j);
        return j;
    }

    // ---------------------------------------------------------------- JSON views

    static User user(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) throw new Ret(40400);
        return u;
    }

    static Job job(String id) {
        Job j = jobs.get(id);
        if (j == null) throw new Ret(40400);
        return j;
    }

    static JsonObject jobJson(Job j, User me) {
        return obj("id", j.id, "content", j.content, "time", String.valueOf(j.time), "user", j.poster,
                "thumbnail", j.thumbnail, "origpic", j.origpic, "source", j.source,
                "favorited", me.likes.contains(j.id), "company", j.company);
    }

    static JsonObject commentJson(Comment c, User me) {
        return obj("user", user(c.user).json, "content", c.content, "time", c.time, "parent", jobJson(job(c.job), me));
    }

    static long jobCount(String companyName) {
        return jobs.values().stream().filter(j -> j.company.contains(companyName)).count();
    }

    /** The given companies where me has friends: {id, name, count, insiders}. */
    static JsonArray circle(User me, Iterable<String> companyIds) {
        JsonArray a = new JsonArray();
        for (String cid : companyIds) {
            JsonArray insiders = new JsonArray();
            for (String f : me.friends)
                if (users.containsKey(f) && users.get(f).works.contains(cid)) insiders.add(users.get(f).json);
            if (insiders.size() > 0)
                a.add(obj("id", cid, "name", companies.get(cid), "count", jobCount(companies.get(cid)), "insiders", insiders));
        }
        return a;
    }

    static JsonObject line(Msg m) {
        JsonObject o = obj("id", m.id, "state", m.state, "time", m.time, "type", m.type);
        m.payload.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return o;
    }

    static JsonObject result(List<Job> page, long count, List<String> words, boolean followed, User me) {
        return obj("content", page.stream().map(j -> jobJson(j, me)).collect(Collectors.toList()),
                "count", count, "highlight_words", words, "followed", followed);
    }

    static List<Job> newestFirst() {
        List<Job> l = new ArrayList<>(jobs.values());
        l.sort(Comparator.comparingLong((Job j) -> j.time).reversed());
        return l;
    }

    static Msg queue(String user, String type, JsonObject payload) {
        Msg m = new Msg();
        m.id = "m" + (++counter); m.user = user; m.state = "new"; m.type = type; m.time = now();
        if (payload != null) m.payload = payload;
        msgs.add(m);
        LOCK.notifyAll();
        return m;
    }

    static boolean hasIgnoreCase(List<String> l, String s) {
        return l.stream().anyMatch(x -> x.equalsIgnoreCase(s));
    }

    // ---------------------------------------------------------------- HTTP

    static Map<String, String> form(HttpExchange ex) throws IOException {
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        String cs = ct.contains("charset=") ? ct.substring(ct.indexOf("charset=") + 8).split(";")[0].trim() : "UTF-8";
        String body = new String(ex.getRequestBody().readAllBytes(), cs);
        String q = ex.getRequestURI().getRawQuery();
        Map<String, String> f = new HashMap<>();
        for (String pair : ((q == null ? "" : q) + "&" + body).split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), cs);
            if (!k.isEmpty()) f.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), cs));
        }
        return f;
    }

    /** The zenrivex_auth value of the Cookie header(s), or null. */
    static String token(HttpExchange ex) {
        List<String> hs = ex.getRequestHeaders().get("Cookie");
        if (hs != null) for (String h : hs) for (String c : h.split(";")) {
            int i = c.indexOf('=');
            if (i > 0 && c.substring(0, i).trim().equals("zenrivex_auth"))
                return c.substring(i + 1).trim().replace("\"", "");
        }
        return null;
    }

    static User byToken(String token) {
        if (token != null) for (User u : users.values()) if (u.tokens.contains(token)) return u;
        return null;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body); // the whole reply in one write
        }
    }

    static void api(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                try (InputStream in = StubServer.class.getResourceAsStream("placeholder.png")) {
                    send(ex, 200, "image/png", in.readAllBytes());
                }
                return;
            }
            Map<String, String> f = form(ex);
            int ret = 0;
            JsonElement val;
            try {
                synchronized (LOCK) {
                    Integer forced = path.startsWith("/stub/") ? null : fails.remove(path);
                    if (forced != null) throw new Ret(forced);
                    val = GSON.toJsonTree(path.startsWith("/stub/") ? control(path.substring(5), f)
                            : path.startsWith("/api/1/") ? route(path.substring(6), f, token(ex)) : fail(40400));
                }
            } catch (Ret r) {
                if (r.code < 600) { // a forced HTTP status (/stub/fail), not an API code
                    send(ex, r.code, null, new byte[0]);
                    return;
                }
                ret = r.code;
                val = null;
            } catch (NumberFormatException e) {
                ret = 40000;
                val = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
                ret = 50000;
                val = null;
            }
            JsonObject env = new JsonObject();
            env.addProperty("ret", ret);
            env.add("val", val);
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static Object fail(int code) {
        throw new Ret(code);
    }

    static String need(Map<String, String> f, String k) {
        String v = f.get(k);
        if (v == null || v.trim().isEmpty()) throw new Ret(40000);
        return v.trim();
    }

    /** The API proper; r is the path after "/api/1" (e.g. "/tweet/j1/comments"). */
    static Object route(String r, Map<String, String> f, String token) {
        User me = byToken(token);
        if (me == null) throw new Ret(40100);
        if (r.length() > 1 && r.endsWith("/")) r = r.substring(0, r.length() - 1);
        String[] s = r.split("/");
        switch (r) {
            case "/user": return me.json;
            case "/user/friends/companies": return circle(me, companies.keySet());
            case "/user/sina_email": return me.sinaEmail == null ? "" : me.sinaEmail;
            case "/user/edit": return edit(me, f);
            case "/tweet/search": return search(me, f);
            case "/tweet/post/3": {
                String text = need(f, "text");
                Job j = job(f.get("parent_id"));
                Comment c = new Comment();
                c.job = j.id; c.user = me.id; c.content = text; c.time = now();
                comments.add(c);
                if (j.posterId != null && !j.posterId.equals(me.id))
                    queue(j.posterId, "comment", obj("comment", commentJson(c, user(j.posterId))));
                return true;
            }
            case "/like": {
                int page = f.containsKey("page") ? Integer.parseInt(f.get("page").trim()) : 1;
                if (page < 1) throw new Ret(40000);
                List<Job> liked = new ArrayList<>();
                for (int i = me.likes.size() - 1; i >= 0; i--) // newest liked first
                    if (jobs.containsKey(me.likes.get(i))) liked.add(jobs.get(me.likes.get(i)));
                List<Job> pg = liked.subList(Math.min(liked.size(), (page - 1) * 10), Math.min(liked.size(), page * 10));
                return result(pg, liked.size(), List.of(), false, me);
            }
            case "/message": {
                List<JsonObject> out = new ArrayList<>();
                for (int i = msgs.size() - 1; i >= 0; i--) { // newest first
                    Msg m = msgs.get(i);
                    if (m.user.equals(me.id) && (!f.containsKey("state") || f.get("state").equals(m.state))
                            && (!f.containsKey("type") || f.get("type").equals(m.type))) {
                        JsonObject o = line(m);
                        o.addProperty("json_value", GSON.toJson(line(m)));
                        out.add(o);
                    }
                }
                out.sort(Comparator.comparingLong((JsonObject o) -> o.get("time").getAsLong()).reversed());
                return out;
            }
            case "/follow": return me.follows;
            case "/follow/add": {
                String text = need(f, "text");
                if (!hasIgnoreCase(me.follows, text)) me.follows.add(text);
                return true;
            }
            case "/follow/delete": {
                String text = need(f, "text");
                me.follows.removeIf(x -> x.equalsIgnoreCase(text));
                return true;
            }
            default:
        }
        if (s.length == 4 && s[1].equals("user") && s[3].equals("endorses")) {
            User who = user(s[2]);
            List<JsonObject> out = new ArrayList<>();
            for (Endorse d : endorses)
                if (d.to.equals(who.id)) out.add(0, obj("user", user(d.user).json, "text", d.text, "time", d.time));
            return out; // newest first
        }
        if (s.length == 4 && s[1].equals("user") && s[3].equals("follow")) {
            User who = user(s[2]);
            if (me.accounts.contains(who.id)) throw new Ret(50000);
            me.accounts.add(who.id);
            return true;
        }
        if (s.length == 7 && s[1].equals("apply") && s[3].equals("endorse") && s[4].equals("user") && s[6].equals("add")) {
            Endorse d = new Endorse();
            d.text = need(f, "text");
            d.to = user(s[5]).id; d.user = me.id; d.time = now();
            endorses.add(d);
            return true;
        }
        if (s.length == 3 && s[1].equals("tweet")) return jobJson(job(s[2]), me);
        if (s.length == 4 && s[1].equals("tweet") && s[3].equals("comments")) {
            Job j = job(s[2]);
            List<JsonObject> out = new ArrayList<>(); // oldest first
            for (Comment c : comments) if (c.job.equals(j.id)) out.add(commentJson(c, me));
            return obj("content", out);
        }
        if (s.length == 4 && s[1].equals("tweet") && s[3].equals("company")) {
            Job j = job(s[2]);
            return circle(me, companies.keySet().stream().filter(c -> j.company.contains(companies.get(c)))
                    .collect(Collectors.toList()));
        }
        if (s.length == 4 && s[1].equals("like") && (s[3].equals("add") || s[3].equals("delete"))) {
            Job j = job(s[2]);
            me.likes.remove(j.id);
            if (s[3].equals("add")) me.likes.add(j.id);
            return true;
        }
        if (s.length == 5 && s[1].equals("message") && s[3].equals("mark") && !s[4].isEmpty()) {
            Msg m = msgs.stream().filter(x -> x.id.equals(s[2]) && x.user.equals(me.id)).findFirst()
                    .orElseThrow(() -> new Ret(40400));
            if (m.type.equals("email_required") && s[4].equals("read") && me.email != null && users.values().stream()
                    .anyMatch(o -> o != me && me.email.equalsIgnoreCase(o.email)))
                throw new Ret(40300); // the saved address is another user's: the message stays new
            m.state = s[4];
            if (m.type.equals("login_expired") && m.state.equals("sent")) me.tokens.remove(token); // the session ends
            LOCK.notifyAll();
            return true;
        }
        throw new Ret(40400);
    }

    static Object edit(User me, Map<String, String> f) {
        if (f.containsKey("email")) {
            me.email = need(f, "email");
        } else if ("true".equals(f.get("push_notification")) || "false".equals(f.get("push_notification"))) {
            me.push = Boolean.parseBoolean(f.get("push_notification"));
        } else {
            throw new Ret(40000);
        }
        return true;
    }

    /** query and/or company (id); the 10 newest matching jobs older than time; time at or after now = newest. */
    static JsonObject search(User me, Map<String, String> f) {
        String q = f.getOrDefault("query", "").trim();
        String cid = f.getOrDefault("company", "").trim();
        String cname = cid.isEmpty() ? null : companies.get(cid);
        if (!cid.isEmpty() && cname == null) throw new Ret(40400);
        long before = f.containsKey("time") ? (long) Double.parseDouble(f.get("time")) : Long.MAX_VALUE;
        if (before >= now()) before = Long.MAX_VALUE; // the client asks for its first page with "now"
        List<Job> all = new ArrayList<>();
        for (Job j : newestFirst())
            if ((q.isEmpty() || j.content.toLowerCase().contains(q.toLowerCase()))
                    && (cname == null || j.company.contains(cname))) all.add(j);
        final long b = before;
        List<Job> page = all.stream().filter(j -> j.time < b).limit(10).collect(Collectors.toList());
        return result(page, all.size(), q.isEmpty() ? List.of() : List.of(q), !q.isEmpty() && hasIgnoreCase(me.follows, q), me);
    }

    /** Control endpoints for tests and tries; c is the path after "/stub". */
    static Object control(String c, Map<String, String> f) {
        switch (c) {
            case "/reset":
                load();
                LOCK.notifyAll();
                return true;
            case "/tweet": {
                User poster = user(f.get("user"));
                String content = need(f, "content");
                List<String> names = Arrays.stream(f.getOrDefault("company", "").split(","))
                        .map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toList());
                long t = Math.max(now(), jobs.values().stream().mapToLong(j -> j.time + 1).max().orElse(0));
                String thumb = f.getOrDefault("thumbnail", "").trim();
                Job j = addJob("n" + (++counter), content, poster.id, null, names, t, thumb.isEmpty() ? null : thumb);
                Set<String> cids = companies.keySet().stream().filter(k -> names.contains(companies.get(k)))
                        .collect(Collectors.toSet());
                for (User u : users.values()) {
                    if (u == poster) continue;
                    if (u.follows.stream().anyMatch(k -> content.toLowerCase().contains(k.toLowerCase())))
                        queue(u.id, "tweet_new", obj("tweet", jobJson(j, u)));
                    if (u.friends.stream().anyMatch(fr -> users.containsKey(fr)
                            && users.get(fr).works.stream().anyMatch(cids::contains)))
                        queue(u.id, "circle_tweet_new", obj("tweet", jobJson(j, u)));
                }
                return j.id;
            }
            case "/system":
                return queue(user(f.get("user")).id, "system", obj("text", need(f, "text"))).id;
            case "/expire":
                return queue(user(f.get("user")).id, "login_expired", null).id;
            case "/fail":
                fails.put(need(f, "path"), Integer.parseInt(need(f, "ret")));
                return true;
            case "/state": {
                User u = user(f.get("user"));
                return obj("id", u.id, "email", u.email, "sina_email", u.sinaEmail, "push", u.push,
                        "tokens", u.tokens, "follows", u.follows, "likes", u.likes, "accounts", u.accounts, "polling", u.polling,
                        "messages", msgs.stream().filter(m -> m.user.equals(u.id))
                                .map(m -> obj("id", m.id, "type", m.type, "state", m.state)).collect(Collectors.toList()));
            }
            default:
                throw new Ret(40400);
        }
    }

    // ---------------------------------------------------------------- push (TLS, port 8282)

    /** GET /polling?type=a,b: holds the request until the user has "new" messages of those types. */
    static void poll(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/polling")) {
                send(ex, 404, null, new byte[0]);
                return;
            }
            String q = ex.getRequestURI().getRawQuery();
            Set<String> types = new HashSet<>();
            for (String p : (q == null ? "" : q).split("&"))
                if (p.startsWith("type=")) types.addAll(Arrays.asList(URLDecoder.decode(p.substring(5), "UTF-8").split(",")));
            String token = token(ex);
            long end = System.currentTimeMillis() + POLL_MS;
            int code;
            StringBuilder sb = new StringBuilder();
            synchronized (LOCK) {
                User held = null;
                while (true) {
                    User me = byToken(token);
                    if (me == null) {
                        code = 401;
                        break;
                    }
                    for (Msg m : msgs)
                        if (m.user.equals(me.id) && m.state.equals("new") && (types.isEmpty() || types.contains(m.type)))
                            sb.append(GSON.toJson(line(m))).append('\n');
                    long left = end - System.currentTimeMillis();
                    if (sb.length() > 0 || left <= 0) {
                        code = sb.length() > 0 ? 200 : 204;
                        break;
                    }
                    if (held == null) {
                        held = me;
                        held.polling++;
                    }
                    try {
                        LOCK.wait(left);
                    } catch (InterruptedException e) {
                        code = 204;
                        break;
                    }
                }
                if (held != null) held.polling--;
            }
            send(ex, code, code == 200 ? "application/json" : null, sb.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }
}
