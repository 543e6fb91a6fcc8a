// Stand-in for the device's network on the way to the fixed hosts the app's code names: a proxy on
// 127.0.0.1 accepts the tunnels to those hosts and ends their TLS with a certificate made for the
// run, which the connections trust; plain http requests to them reach the server as through a proxy.
package com.calvalio.CTPM.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class HostRoutes {
    private HostRoutes() {
    }

    /**
     * Sends the requests to the given hosts to the server at the address: https through a local
     * tunnel that ends TLS, http with the server as the proxy. The returned handle puts the JVM's
     * proxy and TLS settings back.
     */
    public static AutoCloseable route(InetSocketAddress server, Collection<String> hosts) throws Exception {
        Set<String> names = new HashSet<>(hosts);
        File store = File.createTempFile("hosts", ".p12");
        store.delete();
        StringBuilder san = new StringBuilder();
        for (String host : hosts) san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "host",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + hosts.iterator().next(), "-ext", san.toString(), "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "changeit".toCharArray());
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keys);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, tmf.getTrustManagers(), null);

        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, serverTls, server)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();

        ProxySelector previousProxy = ProxySelector.getDefault();
        SSLSocketFactory previousTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (!names.contains(uri.getHost())) return Collections.singletonList(Proxy.NO_PROXY);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        "http".equalsIgnoreCase(uri.getScheme()) ? server : proxy.getLocalSocketAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Only connections using HttpsURLConnection's default socket factory trust the run's
        // certificate; a client with its own factory fails the handshake here, though on a real
        // network it would reach the hosts.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());
        return () -> {
            ProxySelector.setDefault(previousProxy);
            HttpsURLConnection.setDefaultSSLSocketFactory(previousTls);
            proxy.close();
        };
    }

    /** One tunnel: the CONNECT request is accepted, TLS ends here and the plain requests go on to the server. */
    private static void tunnel(Socket client, SSLContext tls, InetSocketAddress server) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            int matched = 0;
            // The CONNECT request's target is never read: whatever host a tunnel asks for, it is
            // answered 200 and ends at the one server, where a real proxy would connect to the
            // host named.
            while (matched < 4) {
                int b = in.read();
                if (b == -1) return;
                matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(c, "127.0.0.1", c.getPort(), true);
            secure.setUseClientMode(false);
            secure.startHandshake();
            try (Socket plain = new Socket(server.getAddress(), server.getPort())) {
                Thread up = new Thread(() -> pipe(secure, plain));
                up.setDaemon(true);
                up.start();
                pipe(plain, secure);
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (Exception e) {
            // one side closed
        }
    }
}
