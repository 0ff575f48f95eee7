package com.solrelio.appbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the web-app backend (the server that hands the host its app catalogue), which can't
 * be had here. It serves a folder of sample apps on 127.0.0.1 in the JSON form that
 * com.solrelio.wlhostlib.WLBackendAdapter reads:
 * - GET /apps?key=K: the manifests of the folder's app folders (each with a manifest.json, by
 *   folder name), as a JSON array;
 * - GET /home?key=K: the manifest in the folder "home";
 * - GET /files/PATH: a file of the folder; NAME.zip, when only the folder NAME exists, is that
 *   folder zipped.
 * A manifest string that starts with "./" is made an absolute /files/ URL of the app's folder. A key
 * other than the one given is answered with 403 {"error":"invalid_key"}.
 * Run: java ... com.solrelio.appbackend.AppBackend PORT KEY FOLDER
 */
public class AppBackend {
    private final File m_folder;
    private final String m_accessKey;
    private HttpServer m_server;

    public AppBackend(File folder, String accessKey) {
        m_folder = folder;
        m_accessKey = accessKey;
    }

    /** Listens on 127.0.0.1:port (0 picks a free port) and returns the port. */
    public int start(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
        return m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        String query = exchange.getRequestURI().getRawQuery();
        String key = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("key=")) {
                key = URLDecoder.decode(pair.substring(4), "UTF-8");
            }
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        try {
            if (path.startsWith("/files/")) {
                File file = new File(m_folder, path.substring("/files/".length())).getCanonicalFile();
                if (!file.getPath().startsWith(m_folder.getCanonicalPath() + File.separator)) {
                    reply(exchange, 404, "not found".getBytes());
                } else if (file.isFile()) {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                } else if (file.getName().endsWith(".zip") && new File(file.getPath().replaceAll("\\.zip$", "")).isDirectory()) {
                    reply(exchange, 200, zip(new File(file.getPath().replaceAll("\\.zip$", ""))));
                } else {
                    reply(exchange, 404, "not found".getBytes());
                }
            } else if (!m_accessKey.equals(key)) {
                reply(exchange, 403, "{\"error\":\"invalid_key\"}".getBytes());
            } else if (path.equals("/apps")) {
                JSONArray apps = new JSONArray();
                File[] dirs = m_folder.listFiles();
                Arrays.sort(dirs);
                for (File dir : dirs) {
                    if (!dir.getName().equals("home") && new File(dir, "manifest.json").isFile()) {
                        apps.put(manifest(dir, base));
                    }
                }
                reply(exchange, 200, apps.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/home")) {
                reply(exchange, 200, manifest(new File(m_folder, "home"), base).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "not found".getBytes());
            }
        } catch (JSONException e) {
            reply(exchange, 500, e.toString().getBytes());
        }
    }

    private static JSONObject manifest(File dir, String base) throws IOException, JSONException {
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(dir, "manifest.json").toPath()), StandardCharsets.UTF_8));
        Iterator<String> keys = manifest.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            Object value = manifest.get(name);
            if (value instanceof String && ((String) value).startsWith("./")) {
                manifest.put(name, base + dir.getName() + "/" + ((String) value).substring(2));
            }
        }
        return manifest;
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        AppBackend backend = new AppBackend(new File(args[2]), args[1]);
        System.out.println("App backend on 127.0.0.1:" + backend.start(Integer.parseInt(args[0])) + " serving " + args[2]);
    }
}
