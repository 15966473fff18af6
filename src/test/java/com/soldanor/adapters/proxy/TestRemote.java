/*
 * Plays the remote end of a proxy in tests: it connects client sockets to the proxy's
 * request/reply and notify ports, sends lines on them and lets a test inspect what the proxy sent.
 * A daemon thread reads the request/reply channel, queues each line in requests and, when the
 * line's method token has an entry in answers, writes that answer back behind the request's id.
 * nextRequest then drains the queue, skipping lines until the wanted method. The answers map
 * starts with replies to the DPI and MPI init requests.
 */
package com.soldanor.adapters.proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * The remote side for the tests: connects to a proxy's ports, sends the given lines, records
 * every request line it receives and answers the methods it was told to answer.
 */
public class TestRemote implements AutoCloseable {
    /**
     * Filled by the reader thread, which adds "EOF" when the channel ends; tests consume it
     * through nextRequest.
     */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /** method -> reply without the request id */
    public final Map<String, String> answers = new HashMap<>();
    private Socket rrSocket;
    private Socket notifySocket;
    private PrintWriter rrOut;
    private PrintWriter notifyOut;

    /**
     * Binds an ephemeral port and releases it at once, so the number stays free only until
     * something else takes it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The params of an adapter listening on rrPort and, if positive, notifyPort.
     */
    public static Map<String, String> params(int rrPort, int notifyPort) {
        Map<String, String> params = new HashMap<>();
        params.put("adapters_conf.id", "DEMO");
        params.put("data_provider.name", "QUOTES");
        params.put("request_reply_port", Integer.toString(rrPort));
        // A port of 0 or less leaves notify_port out, as for the single-port metadata adapter.
        if (notifyPort > 0) {
            params.put("notify_port", Integer.toString(notifyPort));
        }
        return params;
    }

    /**
     * Calls the adapter's init as the server does, in the background; a failure of init is the
     * cause of the future's exception.
     */
    public static CompletableFuture<Void> init(Object provider, Map<String, String> params, File configDir) {
        // Runs on the common pool, so the test thread can connect while init blocks; the
        // reflective lookup needs a public init(Map, File).
        return CompletableFuture.runAsync(() -> {
            try {
                provider.getClass().getMethod("init", Map.class, File.class).invoke(provider, params, configDir);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the future's cause is init's own exception.
                throw new CompletionException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new CompletionException(e);
            }
        });
    }

    public TestRemote() {
        // Each answer advertises a version attribute as a key/value pair.
        answers.put("DPI", "DPI|S|ARI.version|S|1.8.2");
        answers.put("MPI", "MPI|S|ARI.version|S|1.8.2");
    }

    /**
     * Connects, retrying until the proxy listens; firstRR and firstNotify, if not null, are sent
     * first on each channel (the RAC, say); a port of 0 is not connected.
     */
    public TestRemote connect(SocketFactory factory, int rrPort, int notifyPort, String firstRR, String firstNotify) throws Exception {
        // The notify channel is opened and its first line sent before the request/reply channel is
        // opened.
        if (notifyPort > 0) {
            notifySocket = open(factory, notifyPort);
            notifyOut = new PrintWriter(notifySocket.getOutputStream(), true);
            if (firstNotify != null) {
                notifyOut.println(firstNotify);
            }
        }
        // Without a request/reply port no reader thread starts, so requests stays empty.
        if (rrPort == 0) {
            return this;
        }
        rrSocket = open(factory, rrPort);
        rrOut = new PrintWriter(rrSocket.getOutputStream(), true);
        if (firstRR != null) {
            rrOut.println(firstRR);
        }
        // Held in a local so the thread keeps this socket even if a later connect replaces
        // rrSocket.
        Socket socket = rrSocket;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    requests.add(line);
                    // Splits into id, method and rest: "3|NUS|S|u" has id 3 and method NUS,
                    // answered as "3|<answer>".
                    String[] parts = line.split("\\|", 3);
                    String answer = parts.length > 1 ? answers.get(parts[1]) : null;
                    if (answer != null) {
                        // reply is synchronized, so these writes don't interleave with a test's
                        // own replies.
                        reply(parts[0] + "|" + answer);
                    }
                }
            } catch (IOException e) {
                // closed
            }
            // Added after a normal end and after a socket error alike, so nextRequest("EOF") sees
            // the close.
            requests.add("EOF");
        });
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    private static Socket open(SocketFactory factory, int port) throws Exception {
        // Retries every 50 ms for up to 10 seconds, as the proxy may not listen yet; the last
        // IOException is rethrown.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Socket socket = factory.createSocket("localhost", port);
                // Handshakes at once, so a TLS failure is retried and reported here rather than on
                // the first write.
                if (socket instanceof SSLSocket) {
                    ((SSLSocket) socket).startHandshake();
                }
                return socket;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    public TestRemote connect(int rrPort, int notifyPort) throws Exception {
        return connect(SocketFactory.getDefault(), rrPort, notifyPort, null, null);
    }

    public synchronized void reply(String line) {
        rrOut.println(line);
    }

    public void notify(String message) {
        // Puts the current time in milliseconds as the first field of the notify line.
        notifyOut.println(System.currentTimeMillis() + "|" + message);
    }

    /**
     * The next request whose method is the given one, skipping the others.
     */
    public String nextRequest(String method) throws InterruptedException {
        // The five seconds bound the whole search, not each line; skipped lines are consumed and
        // lost.
        long deadline = System.currentTimeMillis() + 5000;
        String line;
        while ((line = requests.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            String[] parts = line.split("\\|");
            // Matches either the method field or a whole-line marker such as "EOF";
            // "0|CLOSE|S|reason|..." matches "CLOSE".
            if (parts.length > 1 && parts[1].equals(method) || line.equals(method)) {
                return line;
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        // Either socket may be unset when its port was 0.
        if (rrSocket != null) {
            rrSocket.close();
        }
        if (notifySocket != null) {
            notifySocket.close();
        }
    }
}
