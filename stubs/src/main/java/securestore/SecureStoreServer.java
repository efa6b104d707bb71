// Stand-in for the outside BizWorks secure store server, which cannot be had here: a small HTTPS
// server that hands out the security tokens of a properties file to SecureStoreClient.
package securestore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves {@code GET <command>?<tokenName>} with the value of that token in the tokens file, read
 * anew for each request, and 404 for an unknown token. TLS comes from a JKS keystore whose key
 * password is the store password.
 *
 * Arguments: port keystoreFile keystorePassword tokensFile command
 */
public class SecureStoreServer {

    private final HttpsServer server;

    public SecureStoreServer(int port, String keyStoreFile, String keyStorePassword, String tokensFile, String command)
            throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, keyStorePassword.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, keyStorePassword.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext(command, exchange -> answer(exchange, tokensFile, command));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String tokensFile, String command) throws IOException {
        Properties tokens = new Properties();
        try (InputStream in = new FileInputStream(tokensFile)) {
            tokens.load(in);
        }
        String tokenName = exchange.getRequestURI().getQuery();
        String token = command.equals(exchange.getRequestURI().getPath()) && tokenName != null
                ? tokens.getProperty(tokenName) : null;
        byte[] body = (token != null ? token : "No such security token").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(token != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: SecureStoreServer port keystoreFile keystorePassword tokensFile command");
            System.exit(2);
        }
        new SecureStoreServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]).start();
        System.out.println("Secure store listening on https://localhost:" + args[0] + args[4]);
    }
}
