/*
 * Sends requests over plain or TLS sockets and reuses connections. Each thread keeps its own map
 * from target address to open socket and its own response parser. execute takes a socket from the
 * map or connects a new one, writes the request and parses the response. It closes the socket and
 * drops it from the map when either side sent Connection: close or when any step failed. Cached
 * sockets are checked before reuse and replaced if the server has closed them.
 */
package com.quaradex.sit.atf.common.sleepy.tcp;

import com.quaradex.sit.atf.common.sleepy.Request;
import com.quaradex.sit.atf.common.sleepy.RequestExecutor;
import com.quaradex.sit.atf.common.sleepy.Response;
import com.quaradex.sit.atf.common.sleepy.RestException;
import com.quaradex.sit.atf.common.sleepy.SSLFacade;
import com.quaradex.sit.atf.common.sleepy.uri.URI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpRequestExecutor implements RequestExecutor {
    
    private static final String HTTPS = "https";
    private static final String CLOSE = "close";
    private static Logger log = LoggerFactory.getLogger(TcpRequestExecutor.class);

    /**
     * Both caches are per thread, so a socket or parser is never used by two threads at once, and
     * a socket opened on one thread is never reused from another.
     */
    private static ThreadLocal<Map<InetSocketAddress,Socket>> socketCache = ThreadLocal.withInitial(HashMap::new);
    private static ThreadLocal<HttpInput> inputLocal = ThreadLocal.withInitial(() -> new HttpInput());
    
    /**
     * Used only when the scheme is exactly "https". The no-argument constructor takes the shared
     * default factory; the other constructor obtains one from SSLFacade.
     */
    private SSLSocketFactory sslSocketFactory;
    
    public TcpRequestExecutor() {
        super();
        sslSocketFactory =  SSLFacade.DEFAULT_SSL_SOCKET_FACTORY;
    }
    
    public TcpRequestExecutor(String certName, String pass, String keyStoreType) {
        sslSocketFactory = SSLFacade.socketFactory(certName, pass, keyStoreType);
    }
    
    @Override
    public Response execute(Request request) {
        Socket socket = getSocket(sslSocketFactory, request);
        boolean close = CLOSE.equalsIgnoreCase(request.headers().connection());
        try {
            // This is set on every call because closedByServer leaves a 1 ms timeout on cached
            // sockets. The request's timeout, in milliseconds, bounds each read of the response,
            // and 0 means waiting without limit.
            socket.setSoTimeout(request.timeout());
            sendRequest(request, socket);
            Response response = readResponse(socket, request);
            // A Connection: close header on either the request or the response ends reuse; the
            // comparison ignores case.
            close |= CLOSE.equalsIgnoreCase(response.headers().connection());
            if (close) {
                closeSocket(request, socket);
            } 
            return response;
        } catch (Exception e) {
                // Any failure, including a read timeout, closes and evicts the socket, so the next
                // request to that address connects afresh.
                closeSocket(request, socket);
                throw new RestException("Error executing request", e);
        }
    }

    private static Socket getSocket(SSLSocketFactory sslSocketFactory, Request request) {
        InetSocketAddress address = getAddress(request);
        // A cached socket closed locally, or by the server while it lay idle, is evicted, so a
        // new one is made below.
        Socket cached = socketCache.get().get(address);
        if (cached != null && (cached.isClosed() || closedByServer(cached))) {
            closeSocket(request, cached);
        }
        // computeIfAbsent stores the socket only when connecting succeeds. A failure is thrown as
        // RestException and leaves no entry in the map.
        return socketCache.get().computeIfAbsent(address, k -> {
            try {
                String scheme = request.uri().scheme();
                // The socket is created unconnected so that its options and TLS parameters can be
                // set before connect. For TLS, the handshake then starts on the first read or
                // write.
                Socket socket = HTTPS.equals(scheme) ? sslSocketFactory.createSocket() : new Socket();
                if (socket instanceof SSLSocket) {
                    // The server's certificate must name the host that was connected to.
                    SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    ((SSLSocket) socket).setSSLParameters(parameters);
                }
                socket.setReuseAddress(true);
                socket.setKeepAlive(true);
                socket.setTcpNoDelay(true);
                // The request's timeout also bounds the connect; with 0 the connect waits without
                // limit.
                socket.connect(address, request.timeout());
                return socket;
            } catch (Exception e) {
                throw new RestException("Error creating socket to: " + request.uri(), e);
            }
        });
    }
    
    /**
     * An idle socket has nothing to read, so the end of the stream, an error or a stray byte
     * within a millisecond means that the server has closed it or given up on it.
     */
    private static boolean closedByServer(Socket socket) {
        try {
            // The 1 ms timeout stays set on the socket after this check, and execute overrides it
            // before the socket is used.
            socket.setSoTimeout(1);
            socket.getInputStream().read();
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }
    
    /**
     * Eviction goes by the request's address, so closing a socket also removes whatever is cached
     * for that host and port.
     */
    private static void closeSocket(Request request, Socket socket) {
        log.trace("closing socket: {}", socket);
        if (!socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                log.trace("ignored socket close exception", e);
            }
        }
        InetSocketAddress address = getAddress(request);
        socketCache.get().remove(address);
    }
    
    private static void sendRequest(Request request, Socket socket) throws IOException {
        OutputStream outputStream = socket.getOutputStream();
        HttpOutput.send(request, outputStream);
    }
    
    private static Response readResponse(Socket socket, Request request) throws IOException {
        InputStream input = socket.getInputStream();
        return inputLocal.get().readResponse(input, request.method());
    }
    
    private static InetSocketAddress getAddress(Request request) {
        URI uri = request.uri();
        String host = uri.host();
        int port = uri.port();
        
        int defaultPort = 80;
        if (request.uri().scheme().equals(HTTPS)) {
            defaultPort = 443;
        }
        if (port == -1) {
            return new InetSocketAddress(host, defaultPort);
        }
        return new InetSocketAddress(host, port);
    }

}
