/*
 * Plays the server side of the app's two channels for tests. A loopback ServerSocket has an accept
 * thread that starts one reader per connection, and each reader cuts the bytes into frames between
 * '[' and ']'. An HttpServer records each POST as "path decodedForm". Frames and posts land in
 * blocking queues that next and nextPost poll while calling Device.idle, so the app's main-looper
 * work runs on the test thread while they wait. socket always holds the latest accepted
 * connection, which send writes to, and close destroys the service before it shuts the sockets and
 * the HTTP server.
 */
package com.selvitro.nova.service;

import static org.junit.Assert.fail;

import com.selvitro.nova.Device;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plays the dispatch server in tests: a TCP socket for the frames and an HTTP server for the forms. */
public class DispatchPeer {
    /**
     * Bound to loopback; port 0 takes any free port, while a given port lets a second peer take
     * over the port of a closed one.
     */
    final ServerSocket server;
    final HttpServer http;
    /**
     * Each entry is {type, payload, imsi}, with the payload already Base64-decoded when the length
     * field is "0004"; each ended connection adds an {"EOF", "", ""} entry.
     */
    final LinkedBlockingQueue<String[]> frames = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * volatile because the accept thread writes it and the test thread reads it in send and close.
     */
    volatile Socket socket;
    ServiceController<CDUSSDService> service;

    public DispatchPeer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        // Port 0 here too; provision writes the chosen port into the geoserwer URL.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            // A POST to /cars/setChatAsSeen with body id=77 is queued as "/cars/setChatAsSeen
            // id=77".
            posts.add(exchange.getRequestURI().getPath() + " "
                    + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        Thread accept = new Thread(this::accept);
        accept.setDaemon(true);
        accept.start();
    }

    /** Provisions the device for this peer, logged in, with a tick of gps_time seconds. */
    public void provision(String gpsTime) {
        Device.provision();
        Device.set("port", "" + server.getLocalPort(), "geoserwer", "http://127.0.0.1:" + http.getAddress().getPort() + "/ttracoAPI.php",
                "gps_time", gpsTime, "login", "1");
    }

    /** Starts the service as Android does once MainActivity asks for it. */
    public DispatchPeer startService() {
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(CDUSSDService.class).create().startCommand(0, 1);
        return this;
    }

    private void accept() {
        try {
            while (true) {
                // Blocks for the next connection; server.close() makes accept throw, and the outer
                // catch ends the thread.
                Socket s = server.accept();
                socket = s;
                // One builder per connection; '[' clears it, so bytes outside a frame are dropped.
                StringBuilder frame = new StringBuilder();
                InputStream in = s.getInputStream();
                Thread reader = new Thread(() -> {
                    try {
                        for (int c; (c = in.read()) != -1; ) {
                            if (c == '[') {
                                frame.setLength(0);
                            } else if (c == ']') {
                                // The limit of 4 keeps any '*' inside the payload. For example,
                                // "AD*I*0004*W10=" splits into {"AD","I","0004","W10="}, and the
                                // entry is then stored in the order {type, payload, imsi}.
                                String[] p = frame.toString().split("\\*", 4);
                                // The MIME decoder ignores line breaks inside the Base64 text, and
                                // trim drops surrounding whitespace.
                                frames.add(new String[]{p[0], p[2].equals("0004") ? new String(Base64.getMimeDecoder().decode(p[3].trim()), StandardCharsets.UTF_8) : p[3], p[1]});
                            } else {
                                frame.append((char) c);
                            }
                        }
                    } catch (IOException ignored) {
                    }
                    // Added whether the stream ended or a read failed, so next("EOF") waits for
                    // the app to drop the connection.
                    frames.add(new String[]{"EOF", "", ""});
                });
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
        }
    }

    /** Waits for the next frame of this type, running the app's main looper meanwhile; returns {type, payload, imsi}. */
    public String[] next(String type) throws InterruptedException {
        // 20-second deadline; frames of other types polled meanwhile are discarded, not put back.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Device.idle();
            // The 50 ms poll keeps Device.idle running between waits, since the app's replies may
            // depend on looper work.
            String[] f = frames.poll(50, TimeUnit.MILLISECONDS);
            if (f != null && f[0].equals(type)) {
                return f;
            }
        }
        // fail throws, so the return below is never reached.
        fail("no " + type + " frame");
        return null;
    }

    String nextPost() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Device.idle();
            String p = posts.poll(50, TimeUnit.MILLISECONDS);
            if (p != null) {
                return p;
            }
        }
        fail("no HTTP post");
        return null;
    }

    /**
     * Builds a frame the way the app's incoming parser expects it: length field "0004" and a
     * Base64 payload, e.g. frame("AC", "x") gives "[AC*" + IMSI + "*0004*eA==]".
     */
    public static String frame(String type, String payload) {
        return "[" + type + "*" + Device.IMSI + "*0004*" + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "]";
    }

    public void send(String type, String payload) throws IOException {
        // Writes to the most recent connection, so the app must have connected first; next("SG")
        // does that in the tests.
        OutputStream out = socket.getOutputStream();
        // US_ASCII is enough because Base64 output and the fixed frame parts are ASCII.
        out.write(frame(type, payload).getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public void close() throws IOException {
        if (service != null) {
            service.destroy();
            try {
                // Only the service is destroyed here; the sockets and HTTP server stay open during
                // the wait.
                Thread.sleep(1500); // a tick under way when the timers were cancelled still ends
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Closing the server ends the accept thread, and closing the socket ends its reader with
        // an EOF entry.
        server.close();
        if (socket != null) {
            socket.close();
        }
        http.stop(0);
    }
}
