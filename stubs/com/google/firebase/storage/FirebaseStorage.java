// Stand-in for Firebase Storage's FirebaseStorage, written for this project: files are kept in
// <filesDir>/firebase-storage and served over HTTP on the loopback interface.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The storage bucket. Download URLs are http ones, because Glide loads a java.net.URL through an
 * HttpURLConnection; one daemon thread answers GET /<path> with the file or 404.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final File root;
    private final ServerSocket server;

    private FirebaseStorage() throws Exception {
        // Stand-in shortcut: the real SDK gets its context from FirebaseApp; here the running
        // application is asked for through the hidden ActivityThread.currentApplication().
        Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        root = new File(context.getFilesDir(), "firebase-storage");
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "firebase-storage-http");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            try {
                instance = new FirebaseStorage();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    File file(String path) {
        return new File(root, path);
    }

    Uri downloadUrl(String path) {
        StringBuilder url = new StringBuilder("http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
        for (String segment : path.split("/")) {
            url.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return Uri.parse(url.toString());
    }

    private void serve() {
        while (true) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String[] request = String.valueOf(in.readLine()).split(" ");
                String header;
                do {
                    header = in.readLine();
                } while (header != null && !header.isEmpty());
                File file = request.length > 1 ? file(URLDecoder.decode(request[1], StandardCharsets.UTF_8)) : root;
                OutputStream out = socket.getOutputStream();
                // Only files inside the storage folder are served.
                if (file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    byte[] body = Files.readAllBytes(file.toPath());
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + (type != null ? type : "application/octet-stream")
                            + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                } else {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                }
                out.flush();
            } catch (IOException e) {
                // A broken connection ends only its own request.
            }
        }
    }
}
