/*
 * Stand-in for the Remote Adapter (an outside program): it connects to the proxy's ports on this
 * machine and answers the init and every request with values computed from the request:
 * - data: a subscribed item gets a snapshot update, an end of snapshot and then an update a second,
 *   with fields derived from the item name and a counter; an item named "refused..." is refused;
 * - metadata: a user's right password is the user name itself ("nocredit..." users get a credits
 *   error instead); a group's items are its words, a schema's fields its words; item data and user
 *   item data are derived from the names' lengths.
 * Options, as key=value arguments: rr=<port> [notify=<port>] [user=<u> password=<p>]
 * [identity=<id>] [version=<ARI version>|none] [truststore=<file> storepass=<password>].
 * Commands on stdin: stop, start, quit; without a stdin it serves until killed.
 */
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class RemoteAdapter {
    private final Map<String, String> options;
    private final Map<String, String> subscriptions = new ConcurrentHashMap<>(); // item -> request id
    private final Map<String, Integer> counters = new ConcurrentHashMap<>();
    private volatile Socket rrSocket;
    private volatile Socket notifySocket;
    private volatile PrintWriter rrOut;
    private volatile PrintWriter notifyOut;
    private volatile boolean running;

    public RemoteAdapter(Map<String, String> options) {
        this.options = options;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        RemoteAdapter remote = new RemoteAdapter(options);
        remote.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (line.trim().equals("stop")) {
                remote.stop();
            } else if (line.trim().equals("start")) {
                remote.start();
            }
        }
        if (line == null) {
            // no more commands: serve until killed
            Thread.currentThread().join();
        }
        System.exit(0);
    }

    /**
     * Connects in the background, retrying until the proxy listens.
     */
    public synchronized void start() {
        running = true;
        Thread connector = new Thread(() -> {
            while (running) {
                try {
                    connect();
                    return;
                } catch (IOException | java.security.GeneralSecurityException e) {
                    closeSockets();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }, "Remote Adapter connector");
        connector.setDaemon(true);
        connector.start();
    }

    public synchronized void stop() {
        running = false;
        closeSockets();
        subscriptions.clear();
        System.out.println("remote: stopped");
    }

    private void closeSockets() {
        for (Socket socket : new Socket[] { rrSocket, notifySocket }) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void connect() throws IOException, java.security.GeneralSecurityException {
        SocketFactory factory = SocketFactory.getDefault();
        if (options.containsKey("truststore")) {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            try (FileInputStream in = new FileInputStream(options.get("truststore"))) {
                trusted.load(in, options.get("storepass").toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            factory = context.getSocketFactory();
        }
        rrSocket = factory.createSocket("localhost", Integer.parseInt(options.get("rr")));
        rrOut = new PrintWriter(rrSocket.getOutputStream(), true);
        if (options.containsKey("user")) {
            rrOut.println("1|" + credentials());
        }
        if (options.containsKey("notify")) {
            notifySocket = factory.createSocket("localhost", Integer.parseInt(options.get("notify")));
            notifyOut = new PrintWriter(notifySocket.getOutputStream(), true);
            if (options.containsKey("user")) {
                notify(credentials());
            }
        }
        System.out.println("remote: connected");
        Socket socket = rrSocket;
        Thread reader = new Thread(() -> read(socket), "Remote Adapter reader");
        reader.setDaemon(true);
        reader.start();
        Thread ticker = new Thread(() -> tick(socket), "Remote Adapter ticker");
        ticker.setDaemon(true);
        ticker.start();
    }

    private String credentials() {
        String rac = "RAC|S|user|S|" + encode(options.get("user")) + "|S|password|S|" + encode(options.get("password"))
                + "|S|enableClosePacket|S|true";
        if (options.containsKey("identity")) {
            rac += "|S|identity|S|" + encode(options.get("identity"));
        }
        return rac;
    }

    private void read(Socket socket) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                int sep = line.indexOf('|');
                String id = line.substring(0, sep);
                String reply = answer(line.substring(sep + 1));
                if (reply != null) {
                    rrOut.println(id + "|" + reply);
                }
                // a subscription is served once it has been acknowledged
                if (line.startsWith(id + "|SUB|") && reply.endsWith("|V")) {
                    String item = decode(line.split("\\|")[3]);
                    subscriptions.put(item, id);
                    notify("UD3|S|" + encode(item) + "|S|" + id + "|B|1" + fields(item));
                    notify("EOS|S|" + encode(item) + "|S|" + id);
                }
            }
        } catch (IOException e) {
            // closed
        }
        if (socket == rrSocket) {
            System.out.println("remote: disconnected");
            subscriptions.clear();
        }
    }

    private void tick(Socket socket) {
        while (socket == rrSocket && !socket.isClosed()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            rrOut.println("KEEPALIVE");
            if (notifyOut != null) {
                notifyOut.println("KEEPALIVE");
            }
            subscriptions.forEach((item, id) -> notify("UD3|S|" + encode(item) + "|S|" + id + "|B|0" + fields(item)));
        }
    }

    private synchronized void notify(String message) {
        notifyOut.println(System.currentTimeMillis() + "|" + message);
    }

    private String fields(String item) {
        int counter = counters.merge(item, 1, Integer::sum);
        return "|S|name|S|" + encode(item) + "|S|counter|S|" + counter + "|S|value|S|" + encode(item.length() + "." + counter);
    }

    /**
     * The reply to a request, computed from the request; null for the close message.
     */
    private String answer(String request) {
        List<String> values = new ArrayList<>();
        StringTokenizer tokens = new StringTokenizer(request, "|");
        String method = tokens.nextToken();
        while (tokens.hasMoreTokens()) {
            tokens.nextToken();
            values.add(tokens.hasMoreTokens() ? decode(tokens.nextToken()) : null);
        }
        String version = options.getOrDefault("version", "1.8.2");
        System.out.println("remote: " + method + " " + values);
        switch (method) {
            case "CLOSE":
                System.out.println("remote: close message received, reason: " + values.get(1));
                return null;
            case "DPI":
            case "MPI":
                return method + (version.equals("none") ? "|V" : "|S|ARI.version|S|" + version);
            case "SUB":
                if (values.get(0).startsWith("refused")) {
                    return "SUB|EU|" + encode("Subscription to " + values.get(0) + " refused");
                }
                return "SUB|V";
            case "USB":
                subscriptions.remove(values.get(0));
                return "USB|V";
            case "NUS":
            case "NUA":
                String user = values.get(0);
                if (!user.equals(values.get(1))) {
                    return method + "|EA|" + encode("Wrong password for user " + user);
                } else if (user.startsWith("nocredit")) {
                    return method + "|EC|" + encode("No credits for user " + user) + "|-3|" + encode("Credits exhausted");
                }
                return method + "|D|" + (10 * user.length()) + "|B|1";
            case "GIS":
                return "GIS" + words(values.get(1));
            case "GSC":
                return "GSC" + words(values.get(2));
            case "GIT":
            case "GUI":
                StringBuilder sb = new StringBuilder(method);
                int first = method.equals("GUI") ? 1 : 0;
                for (String item : values.subList(first, values.size())) {
                    int base = method.equals("GUI") ? values.get(0).length() * 10 : item.length();
                    sb.append("|I|").append(base).append("|D|").append(item.length()).append(".5|M|MD");
                }
                return sb.toString();
            default:
                return method + "|V";
        }
    }

    private String words(String text) {
        StringBuilder sb = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            sb.append("|S|").append(encode(word));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        if (value == null) {
            return "#";
        } else if (value.isEmpty()) {
            return "$";
        }
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String decode(String value) {
        if (value.equals("#")) {
            return null;
        } else if (value.equals("$")) {
            return "";
        }
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
