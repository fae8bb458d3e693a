// A plain stand-in for the dispatch server that the driver's app talks to, not the real server.
// It accepts the app's TCP connection and prints each frame it receives, [TYPE*IMSI*LENGTH*PAYLOAD],
// with a Base64 payload (length field 0004) decoded. Each line typed on its standard input as
// "TYPE payload" goes to the app as [TYPE*imsi*0004*base64 of payload], with the imsi from the
// app's LK frame. Any HTTP POST is answered 200 and printed with its path and form.
// Run: java stubs/DispatchServer.java <tcp port> <http port>
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DispatchServer {
    static volatile OutputStream app;
    static volatile String imsi = "";

    public static void main(String[] args) throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(local, Integer.parseInt(args[1])), 0);
        http.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("POST " + exchange.getRequestURI().getPath() + " " + URLDecoder.decode(form, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, local);
        System.out.println("dispatch on " + server.getLocalPort() + ", http on " + args[1]);
        Thread typing = new Thread(DispatchServer::relayInput);
        typing.setDaemon(true);
        typing.start();
        while (true) {
            Socket socket = server.accept();
            System.out.println("app connected from " + socket.getRemoteSocketAddress());
            app = socket.getOutputStream();
            new Thread(() -> read(socket)).start();
        }
    }

    static void read(Socket socket) {
        StringBuilder frame = new StringBuilder();
        try (InputStream in = socket.getInputStream()) {
            int c;
            while ((c = in.read()) != -1) {
                if (c == '[') {
                    frame.setLength(0);
                } else if (c == ']') {
                    print(frame.toString());
                } else {
                    frame.append((char) c);
                }
            }
        } catch (IOException e) {
            System.out.println("connection: " + e.getMessage());
        }
        System.out.println("app disconnected");
    }

    static void print(String frame) {
        String[] part = frame.split("\\*", 4);
        if (part.length < 4) {
            System.out.println("<- " + frame);
            return;
        }
        imsi = part[1];
        String payload = part[3];
        if (part[2].equals("0004")) {
            payload = new String(Base64.getMimeDecoder().decode(payload.trim()), StandardCharsets.UTF_8);
        }
        System.out.println("<- " + part[0] + " " + payload);
    }

    static void relayInput() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] part = line.trim().split(" ", 2);
                if (part[0].isEmpty()) {
                    continue;
                }
                OutputStream out = app;
                if (out == null) {
                    System.out.println("no app connected");
                    continue;
                }
                String payload = part.length > 1 ? part[1] : "";
                String frame = "[" + part[0] + "*" + imsi + "*0004*"
                        + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "]";
                out.write(frame.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                System.out.println("-> " + part[0] + " " + payload);
            }
        } catch (IOException e) {
            System.out.println("sending: " + e.getMessage());
        }
    }
}
