// Stand-in host for the outside servers the code talks to (payment gateways, merchant APIs): HTTPS
// servers on this machine, one per port, with the certificate stubs/standin/cert.sh made for the
// host names in stubs/hosts. Each stand-in adds its own contexts.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServer {
    private static final Map<Integer, HttpsServer> servers = new HashMap<>();

    private LocalServer() {
    }

    /** The HTTPS server at this port on this machine, started on first use. */
    public static synchronized HttpsServer https(int port) throws IOException, GeneralSecurityException {
        HttpsServer server = servers.get(port);
        if (server == null) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.start();
            servers.put(port, server);
        }
        return server;
    }

    public static synchronized void stopAll() {
        for (HttpsServer server : servers.values()) server.stop(0);
        servers.clear();
    }
}
