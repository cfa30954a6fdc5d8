package com.pelvetia.acetech.standin;

import com.pelvetia.acetech.network.HttpFetcher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor's file server: HTTP on 127.0.0.1 (a free port) serving the files of a
 * folder by their path (document.json, the firmware files it names), 404 for anything else.
 * While it runs, the system property {@link HttpFetcher#FILE_SERVER} points the URLs the app
 * fetches at it, so the URLs in the code and in document.json keep their hosts; close() stops it
 * and clears the property.
 */
public class FileServer implements Closeable {
    private final File folder;
    private final HttpServer server;
    /** Every path the app asked for, in order. */
    public final List<String> requested = new CopyOnWriteArrayList<>();

    public FileServer(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        System.setProperty(HttpFetcher.FILE_SERVER, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Writes a file at this path (such as "document.json") into the folder. */
    public void put(String path, byte[] content) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requested.add(path);
        File file = new File(folder, path).getCanonicalFile();
        byte[] body = file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator)
                ? Files.readAllBytes(file.toPath()) : null;
        int status = body == null ? 404 : 200;
        if (body == null) {
            body = "not found".getBytes(StandardCharsets.US_ASCII);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        System.clearProperty(HttpFetcher.FILE_SERVER);
        server.stop(0);
    }
}
