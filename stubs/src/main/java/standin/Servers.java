// Stand-in of the outside servers the handlers call, listening on this machine only (127.0.0.1):
// - HTTP: the cost system (token, file slices, purchase data), the message push and the archive API,
//   and a file server for attachment urls (GET/HEAD with Range). It keeps what is posted and answers from it.
// - FTP: the archive FTP server, handed on to Apache FtpServer with one user and a temporary root folder.
// A script starts them with "servers": {"http": PORT, "ftp": {"port": P, "user": U, "password": W}};
// the handlers find them through the settings ("settings": {name: value}) and stored parameters.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs a loopback HTTP server and, when the script names one, an Apache FtpServer with a single
 * write-enabled user rooted in a new temporary folder; stop clears the FILES, TOKENS, RECORDS and
 * UPLOADED maps and deletes that folder, so each start begins empty. Requests under /files/ get
 * preset bytes, with a HEAD answer or a single "bytes=a-b" range. Multipart slice uploads are
 * accepted only with a token issued earlier by a JSON post carrying "key", and add up a size per
 * file name. Other JSON posts are answered by the key they carry: "data" records are kept by
 * dataType and rowguid, and a FILELIST record is refused unless its attachguid, up to the first
 * ':', names an uploaded file.
 */
public final class Servers {
    private static HttpServer http;
    private static FtpServer ftp;
    private static File ftpRoot;
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();
    private static final Set<String> TOKENS = new HashSet<>();
    private static final Map<String, JSONObject> RECORDS = new LinkedHashMap<>();
    private static final Map<String, Long> UPLOADED = new LinkedHashMap<>();

    private Servers() {
    }

    /** Starts the servers a script names; "files" under "http" are served at /files/NAME. */
    public static void start(JSONObject servers) throws IOException, FtpException {
        Object h = servers.get("http");
        if (h != null) {
            JSONObject conf = h instanceof JSONObject ? (JSONObject) h : new JSONObject();
            int port = h instanceof Number ? ((Number) h).intValue() : conf.getIntValue("port");
            JSONObject files = conf.getJSONObject("files");
            for (String name : files == null ? new HashSet<String>() : files.keySet()) {
                FILES.put(name, files.getString(name).getBytes(StandardCharsets.UTF_8));
            }
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.createContext("/", Servers::handle);
            http.start();
        }
        JSONObject f = servers.getJSONObject("ftp");
        if (f != null) {
            startFtp(f.getIntValue("port"), f.getString("user"), f.getString("password"));
        }
    }

    public static void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (ftp != null) {
            ftp.stop();
            ftp = null;
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(ftpRoot.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                ftpRoot.deleteOnExit();
            }
        }
        FILES.clear();
        TOKENS.clear();
        RECORDS.clear();
        UPLOADED.clear();
    }

    private static void startFtp(int port, String user, String password) throws IOException, FtpException {
        File root = Files.createTempDirectory("ftp").toFile();
        ftpRoot = root;
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(password);
        u.setHomeDirectory(root.getAbsolutePath());
        u.setAuthorities(Arrays.asList(new WritePermission()));
        factory.getUserManager().save(u);
        Map<String, org.apache.ftpserver.ftplet.Ftplet> ftplets = new LinkedHashMap<>();
        ftplets.put("log", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
                File stored = new File(root, request.getArgument());
                Out.print("ftp", "stored " + request.getArgument() + " (" + stored.length() + " bytes)");
                return super.onUploadEnd(session, request);
            }
        });
        factory.setFtplets(ftplets);
        ftp = factory.createServer();
        ftp.start();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.startsWith("/files/")) {
            serveFile(ex, path.substring("/files/".length()), method);
            return;
        }
        byte[] body = read(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JSONObject reply;
        int status = 200;
        if (type.startsWith("multipart/")) {
            Map<String, byte[]> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9));
            String token = ex.getRequestHeaders().getFirst("token");
            reply = new JSONObject();
            if (!TOKENS.contains(token)) {
                status = 401;
                reply.put("resultDesc", "token无效");
            } else {
                String name = new String(parts.get("filename"), StandardCharsets.UTF_8);
                int slices = Integer.parseInt(new String(parts.get("totalSlices"), StandardCharsets.UTF_8));
                boolean first = "0".equals(new String(parts.get("sliceIndex"), StandardCharsets.UTF_8));
                long size = (first ? 0L : UPLOADED.getOrDefault(name, 0L)) + parts.get("crrcfile").length;
                UPLOADED.put(name, size);
                reply.put("fileguid", name + ":" + slices + ":" + size);
            }
            Out.print("server", method + " " + path + " upload " + reply);
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            Out.print("server", method + " " + path + " " + text);
            reply = answer(JSON.parseObject(text));
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The answer to a JSON post, from what it holds and what was posted before. */
    private static JSONObject answer(JSONObject req) {
        JSONObject reply = new JSONObject();
        if (req.containsKey("key")) {
            String token = req.getString("key") + "-" + (TOKENS.size() + 1);
            TOKENS.add(token);
            reply.put("token", token);
        } else if (req.containsKey("data")) {
            List<String> errors = new ArrayList<>();
            int saved = 0;
            for (Object o : req.getJSONArray("data")) {
                saved += store((JSONObject) o, errors);
            }
            reply.put("code", errors.isEmpty() ? "0" : "-1");
            reply.put("resultDesc", errors.isEmpty() ? "saved " + saved : String.join(";", errors));
        } else if (req.containsKey("receiver")) {
            JSONArray receivers = req.getJSONArray("receiver");
            reply.put("statusMsg", receivers == null || receivers.isEmpty() ? "receiver is empty" : "success");
        } else {
            reply.put("code", req.containsKey("ftppath") ? "0" : "-1");
            reply.put("reqid", req.get("reqid"));
            reply.put("resultDesc", req.containsKey("ftppath") ? "received " + req.get("ftppath") : "ftppath is empty");
        }
        return reply;
    }

    /** Keeps one record (and its children) by dataType and rowguid: isadd 1 adds, 2 replaces. */
    private static int store(JSONObject rec, List<String> errors) {
        int saved = 0;
        String type = rec.getString("dataType");
        if ("FILELIST".equals(type) && !fileKnown(rec.getString("attachguid"))) {
            errors.add("unknown attachment " + rec.get("attachguid"));
        } else if (type != null) {
            String key = type + "/" + rec.get("rowguid");
            boolean exists = rec.get("rowguid") != null && RECORDS.containsKey(key);
            if ("1".equals(rec.getString("isadd")) && exists) {
                errors.add(key + " already exists");
            } else if ("2".equals(rec.getString("isadd")) && !exists) {
                errors.add(key + " not found");
            } else {
                RECORDS.put(rec.get("rowguid") != null ? key : type + "/" + RECORDS.size(), rec);
                saved++;
            }
        }
        JSONArray children = rec.getJSONArray("childdata");
        for (int i = 0; children != null && i < children.size(); i++) {
            saved += store(children.getJSONObject(i), errors);
        }
        return saved;
    }

    private static boolean fileKnown(String guid) {
        return guid != null && UPLOADED.containsKey(guid.split(":")[0]);
    }

    private static void serveFile(HttpExchange ex, String name, String method) throws IOException {
        byte[] data = FILES.get(name);
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = data.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-");
            from = Integer.parseInt(r[0]);
            to = Math.min(to, Integer.parseInt(r[1]));
        }
        byte[] part = Arrays.copyOfRange(data, Math.min(from, data.length), to + 1);
        if ("HEAD".equals(method)) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, part.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(part);
        }
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(head + 4, part.length() - 2);
            parts.put(key, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }
}
