/*
 * Host stand-in for the management server, on loopback: a socket.io server (netty-socketio, the
 * protocol of the app's socket.io client) that sends remote actions and records the responses
 * and device status it gets, and a JDK HttpServer for the REST API (records the installation
 * reports POSTed to /installFailure) and for the APK files of a folder under /files/.
 */
package host;

import com.android.devicecontrol.server.socketio.ISocketIoImpl;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ManagementServer implements AutoCloseable {

    private static final String HOST = "127.0.0.1";

    /**
     * What the server got, each as "event body": remote_response, device_status, installFailure.
     */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private final SocketIOServer mSocketServer;
    private final HttpServer mHttpServer;

    public ManagementServer(File files) throws IOException {
        Configuration configuration = new Configuration();
        configuration.setHostname(HOST);
        try (ServerSocket socket = new ServerSocket(0)) {
            configuration.setPort(socket.getLocalPort());
        }
        mSocketServer = new SocketIOServer(configuration);
        for (String event : new String[]{ISocketIoImpl.EVENT_RESPONSE,
                ISocketIoImpl.EVENT_DEVICE_STATUS}) {
            mSocketServer.addEventListener(event, String.class,
                    (client, data, ack) -> received.add(event + " " + data));
        }
        mSocketServer.start();

        mHttpServer = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        mHttpServer.createContext("/installFailure", exchange -> {
            received.add("installFailure " + new String(
                    exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mHttpServer.createContext("/files/", exchange -> {
            File file = new File(files, exchange.getRequestURI().getPath().substring(7));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        mHttpServer.start();
    }

    public String socketUrl() {
        return "http://" + HOST + ":" + mSocketServer.getConfiguration().getPort();
    }

    public String apiUrl() {
        return "http://" + HOST + ":" + mHttpServer.getAddress().getPort();
    }

    public int clients() {
        return mSocketServer.getAllClients().size();
    }

    public void sendAction(String json) {
        mSocketServer.getBroadcastOperations().sendEvent(ISocketIoImpl.EVENT_REMOTE_ACTION, json);
    }

    @Override
    public void close() {
        mSocketServer.stop();
        mHttpServer.stop(0);
    }
}
