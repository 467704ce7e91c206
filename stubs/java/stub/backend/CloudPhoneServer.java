// Stand-in for the cloud-phone service the app talks to (HttpValues.BASE_URL), written for this
// project: the real service commands remote phones and can't be had. An HTTP server on
// 127.0.0.1 that keeps its state in memory and answers every call of
// io.dcloud.uniplugin.utils.InterfaceFactory in the shapes it parses. Its object storage parts
// (MinIO multipart upload, the Qiniu upload callback) are here too.
//
//   java -cp <classes>:gson.jar stub.backend.CloudPhoneServer <port>
//
// Phones and user come from stubs/backend/phones.json (or -Dcloudphone.data=<path>).
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Envelope {"code":1,"msg":"success","data":…}; a refusal is {"code":0,"msg":…}. Every service
 * call needs a non-empty Api-Auth header; the storage URLs (/minio/…, /files/…, /qiniu/&lt;key&gt;)
 * and the Qiniu callback (authorised by the upToken it carries) don't. /qiniu/ serves the Qiniu
 * replacement's folder (-Dqiniu.stub.dir, else &lt;java.io.tmpdir&gt;/qiniu-stub) as its bucket.
 * <p>
 * The Qiniu upToken is "stub-ak:&lt;id&gt;:&lt;policy&gt;", policy being URL-safe Base64 of
 * {"scope","deadline","callbackUrl"}; the callback URL is this server's /Upload/qiniuCallback.
 */
public final class CloudPhoneServer {
    /** Chunk size that UploadMinioTask cuts files into. */
    private static final long MINIO_PART_SIZE = 20L * 1024 * 1024;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One call received: its method, path and the two headers the app sends. */
    public record Call(String method, String path, String apiAuth, String accessToken) {
    }

    /** A command sent to one pad through /Ycloud/yCloud. */
    public static final class Task {
        public final long taskId;
        public final String act;
        public final String padCode;
        public final String fileUrl;
        public final String fileName;
        public final int autoInstall;
        /** false for a pad this service doesn't hold: the task fails (8). */
        public final boolean knownPad;
        /** The api_type the command came with ("new", "old"), or null. */
        public final String apiType;
        private int queries;

        Task(long taskId, String act, String padCode, String fileUrl, String fileName, int autoInstall, boolean knownPad, String apiType) {
            this.taskId = taskId;
            this.act = act;
            this.padCode = padCode;
            this.fileUrl = fileUrl;
            this.fileName = fileName;
            this.autoInstall = autoInstall;
            this.knownPad = knownPad;
            this.apiType = apiType;
        }

        /** 5 sent, 6 installing (first query), 7 installed (later queries), 8 failed. */
        public synchronized int status() {
            return !knownPad ? 8 : queries == 0 ? 5 : queries == 1 ? 6 : 7;
        }
    }

    /** A file kept by the service; listed by /Index/listAppStore when appStore is true. */
    public static final class AppEntry {
        public final int id;
        public final String userId;
        public final String name;
        public final String packageName;
        public final String versionName;
        public final String versionCode;
        public final String md5;
        public final String downUrl;
        public final boolean appStore;
        public final String createTime;
        public String iconUrl;

        AppEntry(int id, String userId, String name, String packageName, String versionName, String versionCode,
                 String md5, String downUrl, boolean appStore) {
            this.id = id;
            this.userId = userId;
            this.name = name;
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.md5 = md5;
            this.downUrl = downUrl;
            this.appStore = appStore;
            this.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }

        Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("name", name);
            m.put("package", packageName);
            m.put("version_name", versionName);
            m.put("version_code", versionCode);
            m.put("md5", md5);
            m.put("down_url", downUrl);
            m.put("icon_url", iconUrl);
            m.put("create_time", createTime);
            return m;
        }
    }

    /** A MinIO multipart upload in progress. */
    private static final class MultipartUpload {
        final String objectPath;
        final Map<Integer, byte[]> parts = new TreeMap<>();
        final Map<Integer, String> etags = new TreeMap<>();

        MultipartUpload(String objectPath) {
            this.objectPath = objectPath;
        }
    }

    /** An answer: status, headers, body. */
    private record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
        static Reply json(int status, Object obj) {
            return new Reply(status, "application/json;charset=utf-8", GSON.toJson(obj).getBytes(StandardCharsets.UTF_8), Map.of());
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String userId;
    private final List<JsonObject> phones = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<AppEntry> appStore = new ArrayList<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final Set<String> upTokens = new HashSet<>();
    private final Map<String, MultipartUpload> uploads = new LinkedHashMap<>();
    /** Stored bytes by URL path (/files/… and /minio/…). */
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    private long nextTaskId = 1000;
    private int nextEntryId = 1;
    private int nextFileId = 1;
    private int nextFeedbackId = 1;

    private CloudPhoneServer(int port, Path dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        userId = data.getAsJsonObject("user").get("id").getAsString();
        for (JsonElement e : data.getAsJsonArray("phones")) {
            phones.add(e.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port (0 = a free one) with the data file of -Dcloudphone.data or stubs/backend/phones.json. */
    public static CloudPhoneServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("cloudphone.data", "stubs/backend/phones.json")));
    }

    public static CloudPhoneServer start(int port, Path dataFile) throws IOException {
        return new CloudPhoneServer(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: CloudPhoneServer <port>");
            System.exit(2);
        }
        CloudPhoneServer s = start(Integer.parseInt(args[0]));
        System.out.println("cloud-phone service stand-in on " + s.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL to give TestModule.setupSDK / setupSDKConfig. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<Task> tasks() {
        return new ArrayList<>(tasks);
    }

    public synchronized List<AppEntry> appStore() {
        return new ArrayList<>(appStore);
    }

    /** Each stored feedback as it was sent, with the "id" it was given. */
    public synchronized List<JsonObject> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** "ROOT" or "UNROOT", or null for an unknown pad. */
    public synchronized String rootPermission(String padCode) {
        JsonObject p = phoneBy("padcode", padCode);
        return p == null ? null : p.get("root_permission").getAsString();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(ex, body);
            }
        } catch (Exception e) {
            reply = Reply.json(500, fail(e.toString()));
        }
        for (Map.Entry<String, String> h : reply.headers().entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(HttpExchange ex, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String apiAuth = ex.getRequestHeaders().getFirst("Api-Auth");
        calls.add(new Call(method, path, apiAuth, ex.getRequestHeaders().getFirst("Access-Token")));
        Map<String, String> query = FormData.urlDecoded(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/minio/")) {
            return minio(ex, method, path, query, body);
        }
        if (path.startsWith("/files/") || path.startsWith("/qiniu/")) {
            byte[] bytes = path.startsWith("/files/") ? objects.get(path) : qiniuObject(path.substring("/qiniu/".length()));
            return bytes == null ? Reply.json(404, fail("not found"))
                    : new Reply(200, "application/octet-stream", bytes, Map.of());
        }
        FormData form = FormData.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (path.equals("/Upload/qiniuCallback")) {
            return qiniuCallback(ex.getRequestHeaders().getFirst("Authorization"), form);
        }
        if (apiAuth == null || apiAuth.isEmpty()) {
            return Reply.json(200, fail("Api-Auth 为空，请先调用 setupSDK 设置授权码"));
        }
        Object answer = switch (path) {
            case "/Index/listPhones" -> listPhones(query);
            case "/Index/infoPhone" -> phoneInfo(phoneBy("id", query.get("id")));
            case "/Index/refreshPhone" -> refreshPhone(form.fields.get("phone_id"));
            case "/Index/rootPhone" -> rootPhone(form.fields.get("id"), form.fields.get("root_permission"));
            case "/Ycloud/yCloud" -> yCloud(form.fields.get("act"), form.fields.get("params"), form.fields.get("api_type"));
            case "/Login/getUserInfo" -> ok(Map.of("id", Integer.parseInt(userId)));
            case "/Upload/token" -> "1".equals(query.get("type")) ? minioToken(query) : qiniuToken();
            case "/Upload/icon", "/Upload/appIcon" -> icon(path, form);
            case "/Upload/appStore" -> appStoreUpload(form);
            case "/Index/upload" -> indexUpload(form);
            case "/Upload/voucher" -> voucher(form);
            case "/Index/listAppStore" -> listAppStore(query.get("user_id"));
            case "/Index/delAppStore" -> delAppStore(query.get("id"));
            case "/Index/pvAppStore" -> pvAppStore(form.fields.get("package"), form.fields.get("version_name"));
            case "/common/addfFedback" -> addFeedback(new String(body, StandardCharsets.UTF_8));
            default -> null;
        };
        return answer == null ? Reply.json(404, fail("no such endpoint: " + path)) : Reply.json(200, answer);
    }

    // ---- envelope

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 1);
        m.put("msg", "success");
        m.put("data", data);
        return m;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 0);
        m.put("msg", msg);
        return m;
    }

    // ---- phones

    private JsonObject phoneBy(String field, String value) {
        for (JsonObject p : phones) {
            if (p.get(field).getAsString().equals(value)) {
                return p;
            }
        }
        return null;
    }

    /** group_id "0" or empty lists every group; pages count from 1. */
    private Object listPhones(Map<String, String> q) {
        String group = q.getOrDefault("group_id", "0");
        int size = parseInt(q.get("size"), 30);
        int page = Math.max(1, parseInt(q.get("page"), 1));
        List<JsonObject> inGroup = new ArrayList<>();
        for (JsonObject p : phones) {
            if (group.isEmpty() || group.equals("0") || group.equals(p.get("group_id").getAsString())) {
                JsonObject item = p.deepCopy();
                item.remove("connect");
                inGroup.add(item);
            }
        }
        int from = Math.min(inGroup.size(), (page - 1) * size);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", inGroup.size());
        data.put("list", inGroup.subList(from, Math.min(inGroup.size(), from + size)));
        return ok(data);
    }

    private Object phoneInfo(JsonObject p) {
        if (p == null) {
            return fail("云手机不存在");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", p.get("id").getAsInt());
        data.put("padcode", p.get("padcode").getAsString());
        data.put("response", p.get("connect").toString());
        data.put("root_permission", p.get("root_permission").getAsString());
        return ok(data);
    }

    /** A fresh session: the connect parameters get a new sessionId. */
    private Object refreshPhone(String id) {
        JsonObject p = phoneBy("id", id);
        if (p == null) {
            return fail("云手机不存在");
        }
        JsonObject connect = p.getAsJsonObject("connect");
        connect.addProperty("sessionId", "S-" + p.get("padcode").getAsString() + "-" + UUID.randomUUID());
        return ok(connect.toString());
    }

    private Object rootPhone(String id, String permission) {
        JsonObject p = phoneBy("id", id);
        if (p == null) {
            return fail("云手机不存在");
        }
        if (!"ROOT".equals(permission) && !"UNROOT".equals(permission)) {
            return fail("root_permission 只能是 ROOT 或 UNROOT");
        }
        p.addProperty("root_permission", permission);
        return phoneInfo(p);
    }

    // ---- commands

    private Object yCloud(String act, String paramsJson, String apiType) {
        JsonObject params = paramsJson == null ? new JsonObject() : JsonParser.parseString(paramsJson).getAsJsonObject();
        List<String> pads = new ArrayList<>();
        if (params.has("padCodes")) {
            for (JsonElement e : params.getAsJsonArray("padCodes")) {
                pads.add(e.getAsString());
            }
        } else if (params.has("padCode")) {
            pads.add(params.get("padCode").getAsString());
        }
        if ("command/pad/fileupload-info".equals(act)) {
            List<Map<String, Object>> results = new ArrayList<>();
            for (JsonElement e : params.getAsJsonArray("taskIds")) {
                Task task = null;
                for (Task t : tasks) {
                    if (String.valueOf(t.taskId).equals(e.getAsString())) {
                        task = t;
                    }
                }
                int status = 8;
                if (task != null) {
                    synchronized (task) {
                        task.queries++;
                    }
                    status = task.status();
                }
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("taskId", e.getAsString());
                r.put("taskStatus", status);
                results.add(r);
            }
            return ok(Map.of("data", results));
        }
        if (!List.of("command/pad/fileupload", "distribute/device/reboot", "distribute/device/reset",
                "command/pad/restart-remote-play").contains(act)) {
            return fail("不支持的操作: " + act);
        }
        if (pads.isEmpty()) {
            return fail("padCodes 为空");
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (String pad : pads) {
            Task t = new Task(++nextTaskId, act, pad,
                    params.has("fileUrl") ? params.get("fileUrl").getAsString() : null,
                    params.has("fileName") ? params.get("fileName").getAsString() : null,
                    params.has("autoInstall") ? params.get("autoInstall").getAsInt() : 0,
                    phoneBy("padcode", pad) != null, apiType);
            tasks.add(t);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("padCode", pad);
            r.put("taskId", t.taskId);
            results.add(r);
        }
        return ok(Map.of("data", results));
    }

    // ---- uploads

    private String store(String dir, String fileName, byte[] bytes) {
        int n = nextFileId++;
        objects.put("/files/" + dir + "/" + n + "/" + fileName, bytes);
        return baseUrl() + "/files/" + dir + "/" + n + "/" + encode(fileName);
    }

    private AppEntry addEntry(String user, String name, String pkg, String versionName, String versionCode,
                              String md5, String downUrl, boolean listed) {
        AppEntry e = new AppEntry(nextEntryId++, user, name, pkg, versionName, versionCode, md5, downUrl, listed);
        appStore.add(e);
        return e;
    }

    private Object qiniuToken() {
        Map<String, Object> policy = new LinkedHashMap<>();
        policy.put("scope", "apps");
        policy.put("deadline", System.currentTimeMillis() / 1000 + 3600);
        policy.put("callbackUrl", baseUrl() + "/Upload/qiniuCallback");
        // A Qiniu upToken holds, between the access key and the policy, an HMAC-SHA1 signature of
        // the encoded policy made with the secret key; here that slot holds a random UUID, so the
        // token is accepted only because upTokens remembers it.
        String token = "stub-ak:" + UUID.randomUUID() + ":"
                + Base64.getUrlEncoder().encodeToString(GSON.toJson(policy).getBytes(StandardCharsets.UTF_8));
        upTokens.add(token);
        return ok(Map.of("upToken", token));
    }

    /** The bytes stored under the key in the Qiniu replacement's folder, or null. */
    private static byte[] qiniuObject(String key) throws IOException {
        Path bucket = Paths.get(System.getProperty("qiniu.stub.dir", Paths.get(System.getProperty("java.io.tmpdir"), "qiniu-stub").toString()));
        Path file = bucket.resolve(key);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** Qiniu's callback after an upload: the x: variables; the file is at /qiniu/ under its key. */
    private Reply qiniuCallback(String authorization, FormData form) {
        // Qiniu signs a callback as "QBox <AccessKey>:<signature>" over its path and body, for the
        // receiving server to verify; here the header, with any "UpToken " prefix dropped, is only
        // matched against the issued tokens, and their deadline is never checked.
        if (authorization == null || !upTokens.contains(authorization.replaceFirst("^UpToken ", ""))) {
            return Reply.json(401, fail("callback not authorized"));
        }
        Map<String, String> f = form.fields;
        AppEntry e = addEntry(f.getOrDefault("x:user_id", userId), f.getOrDefault("x:name", f.get("fname")),
                f.get("x:package"), f.get("x:version_name"), f.get("x:version_code"), f.get("x:md5"), baseUrl() + "/qiniu/" + encode(f.get("key")),
                "1".equals(f.get("x:is_appstore")));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", e.id);
        data.put("down_url", e.downUrl);
        return Reply.json(200, ok(data));
    }

    /** A file the service already holds (same md5) needs no upload; else a multipart certificate. */
    private Object minioToken(Map<String, String> q) {
        String fileName = q.get("filename");
        String md5 = q.get("md5");
        long sizeKb = parseInt(q.get("size"), -1);
        if (fileName == null || fileName.isEmpty() || sizeKb < 0) {
            return fail("filename 或 size 无效");
        }
        for (AppEntry e : appStore) {
            if (md5 != null && md5.equals(e.md5)) {
                Map<String, Object> app = new LinkedHashMap<>();
                app.put("name", e.name);
                app.put("downUrl", e.downUrl);
                return ok(Map.of("appInfo", app));
            }
        }
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        String objectPath = "/minio/apps/" + uploadId.substring(0, 8) + "/" + fileName;
        uploads.put(uploadId, new MultipartUpload(objectPath));
        String objectUrl = baseUrl() + "/minio/apps/" + uploadId.substring(0, 8) + "/" + encode(fileName);
        long partCount = Math.max(1, (sizeKb * 1024 + MINIO_PART_SIZE - 1) / MINIO_PART_SIZE);
        List<Map<String, String>> parts = new ArrayList<>();
        for (int i = 1; i <= partCount; i++) {
            // These URLs carry X-Amz-Expires but no SigV4 credential or signature, and minio()
            // checks neither, while MinIO refuses a part upload whose presigned signature is
            // missing, wrong or expired.
            parts.add(Map.of("url", objectUrl + "?uploadId=" + uploadId + "&partNumber=" + i + "&X-Amz-Expires=3600"));
        }
        Map<String, Object> cert = new LinkedHashMap<>();
        cert.put("url", objectUrl);
        cert.put("uploadId", uploadId);
        cert.put("parts", parts);
        return ok(Map.of("certificate", cert));
    }

    /** PUT of a part (answers its ETag), POST CompleteMultipartUpload, GET of a completed object. */
    private Reply minio(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body) throws Exception {
        if (method.equals("GET")) {
            byte[] bytes = objects.get(path);
            return bytes == null ? xml(404, "<Error><Code>NoSuchKey</Code></Error>")
                    : new Reply(200, "application/octet-stream", bytes, Map.of());
        }
        // HEAD and DELETE, both answered by MinIO (a DELETE with uploadId aborts the upload), get
        // 405 here, so an abandoned upload stays in uploads until the server stops.
        if (!method.equals("PUT") && !method.equals("POST")) {
            return xml(405, "<Error><Code>MethodNotAllowed</Code></Error>");
        }
        MultipartUpload upload = uploads.get(q.get("uploadId"));
        if (upload == null || !upload.objectPath.equals(path)) {
            return xml(404, "<Error><Code>NoSuchUpload</Code></Error>");
        }
        if (method.equals("PUT")) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
            String contentMd5 = ex.getRequestHeaders().getFirst("Content-MD5");
            if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
                return xml(400, "<Error><Code>BadDigest</Code></Error>");
            }
            // A missing or unparsable partNumber is stored as part 0 here, whereas MinIO accepts
            // only part numbers from 1 to 10000.
            int partNumber = parseInt(q.get("partNumber"), 0);
            String etag = "\"" + hex(md5) + "\"";
            upload.parts.put(partNumber, body);
            upload.etags.put(partNumber, etag);
            return new Reply(200, "text/plain", new byte[0], Map.of("ETag", etag));
        }
        // The list is read with a regular expression, so each Part must hold exactly these two
        // elements with no whitespace or other children between them, which MinIO's XML parser
        // does not require.
        Matcher m = Pattern.compile("<Part><PartNumber>(\\d+)</PartNumber><ETag>(.*?)</ETag></Part>")
                .matcher(new String(body, StandardCharsets.UTF_8));
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        int count = 0;
        // Parts are joined in the order listed, with no check that the numbers ascend or that
        // every part but the last reaches 5 MiB; MinIO refuses such lists with InvalidPartOrder or
        // EntityTooSmall.
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            String etag = upload.etags.get(n);
            if (etag == null || !etag.replace("\"", "").equals(m.group(2).replace("\"", ""))) {
                return xml(400, "<Error><Code>InvalidPart</Code></Error>");
            }
            object.write(upload.parts.get(n));
            count++;
        }
        // Every uploaded part must be listed here, unlike MinIO, which builds the object from the
        // listed parts alone and drops the others.
        if (count == 0 || count != upload.parts.size()) {
            return xml(400, "<Error><Code>InvalidPart</Code></Error>");
        }
        objects.put(path, object.toByteArray());
        uploads.remove(q.get("uploadId"));
        String location = baseUrl() + ex.getRequestURI().getRawPath();
        // This result has no ETag element, whereas MinIO's carries the multipart ETag, the MD5 of
        // the parts' MD5s followed by a dash and the part count.
        return xml(200, "<CompleteMultipartUploadResult><Location>" + location + "</Location><Bucket>apps</Bucket><Key>"
                + path.substring("/minio/apps/".length()) + "</Key></CompleteMultipartUploadResult>");
    }

    /** Icon of a stored app, found by id, else by md5. */
    private Object icon(String path, FormData form) {
        FormData.FilePart file = form.files.get("file");
        if (file == null) {
            return fail("缺少文件");
        }
        String url = store("icon", file.fileName, file.bytes);
        String id = form.fields.getOrDefault("id", "");
        String md5 = form.fields.get("md5");
        for (AppEntry e : appStore) {
            if (String.valueOf(e.id).equals(id) || (id.isEmpty() && md5 != null && md5.equals(e.md5))) {
                e.iconUrl = url;
                id = String.valueOf(e.id);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        if (path.equals("/Upload/appIcon")) {
            data.put("id", id);
        } else {
            data.put("fileName", file.fileName);
        }
        data.put("fileUrl", url);
        return ok(data);
    }

    /** An app for the cloud disk: its file, or the down_url it was already uploaded to. */
    private Object appStoreUpload(FormData form) {
        Map<String, String> f = form.fields;
        FormData.FilePart file = form.files.get("file");
        String downUrl = file != null ? store("app", file.fileName, file.bytes) : f.get("down_url");
        if (downUrl == null || downUrl.isEmpty()) {
            return fail("缺少文件或 down_url");
        }
        AppEntry e = addEntry(userId, f.get("name"), f.get("package"), f.get("version_name"), f.get("version_code"),
                f.get("md5"), downUrl, true);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", String.valueOf(e.id));
        data.put("fileUrl", e.downUrl);
        data.put("down_url", e.downUrl);
        return ok(data);
    }

    private Object indexUpload(FormData form) {
        FormData.FilePart file = form.files.get("file");
        if (file == null) {
            return fail("缺少文件");
        }
        String url = store("upload", file.fileName, file.bytes);
        addEntry(userId, file.fileName, null, null, null, null, url, "1".equals(form.fields.get("is_appstore")));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("fileUrl", url);
        data.put("fileName", file.fileName);
        return ok(data);
    }

    private Object voucher(FormData form) {
        FormData.FilePart file = form.files.get("file");
        return file == null ? fail("缺少文件") : ok(Map.of("url", store("voucher", file.fileName, file.bytes)));
    }

    // ---- cloud disk

    private Object listAppStore(String user) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (AppEntry e : appStore) {
            if (e.appStore && (user == null || user.isEmpty() || user.equals(e.userId))) {
                list.add(e.toJson());
            }
        }
        return ok(Map.of("list", list));
    }

    private Object delAppStore(String id) {
        for (AppEntry e : appStore) {
            if (e.appStore && String.valueOf(e.id).equals(id)) {
                appStore.remove(e);
                return ok(List.of(id));
            }
        }
        return fail("云盘文件不存在");
    }

    private Object pvAppStore(String pkg, String versionName) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (AppEntry e : appStore) {
            if (e.appStore && pkg != null && pkg.equals(e.packageName) && (versionName == null || versionName.equals(e.versionName))) {
                list.add(e.toJson());
            }
        }
        return ok(list);
    }

    private Object addFeedback(String json) {
        JsonObject fb;
        try {
            fb = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            return fail("反馈内容不是 JSON");
        }
        int id = nextFeedbackId++;
        fb.addProperty("id", id);
        feedback.add(fb);
        return ok(Map.of("id", id));
    }

    // ---- helpers

    private static Reply xml(int status, String xml) {
        return new Reply(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml)
                .getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
