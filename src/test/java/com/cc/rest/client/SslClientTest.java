/*
 * Runs the client's SSL configurations against the example web app, served over HTTPS by an
 * embedded Grizzly server. Before the tests, keytool makes two self-signed key pairs, server and
 * other, in a temporary folder, and copies the server pair into a JKS store. The HTTPS server
 * presents the server certificate. Each test registers its own named configuration through
 * protocol, keystore, private key and trust choice, then calls the alive resource. It expects
 * either the ALIVE answer or a refused connection.
 */
package com.cc.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cc.rest.client.ClientConfigurator.STORE_TYPE;
import com.cc.rest.client.ClientConfigurator.SOCKET_PROTOCOL;
import com.cc.rest.client.Requester.MEDIA_TYPE;
import com.cc.rest.jersey.CCRestResources;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.ws.rs.ProcessingException;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SSL clients of {@link ClientConfigurator} against the web app served over HTTPS by Grizzly, with key stores made by the JDK's keytool.
 */
public class SslClientTest {

    /**
     * One password opens every store and key made here, so the same constant is passed for each of
     * them.
     */
    private static final String PASSWORD = "changeit";

    /**
     * As a ClassRule, the folder exists before startHttpsServer runs and is deleted after all
     * tests.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static HttpServer server;
    private static String endpoint;

    private static String store(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // Uses the keytool of the JDK that runs the tests, found under java.home.
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        // A non-zero exit fails the setup, with the whole command in the message; inheritIO shows
        // keytool's output in the test log.
        assertEquals(Arrays.toString(command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static void keyPair(String alias) throws Exception {
        // Each pair is self-signed for CN=localhost and valid for two days. It is stored as PKCS12
        // in a file named after the alias, which also names the key entry.
        keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store(alias + ".p12"), "-storepass", PASSWORD, "-keypass", PASSWORD);
    }

    @BeforeClass
    public static void startHttpsServer() throws Exception {
        keyPair("server");
        keyPair("other");
        // The JKS copy holds the same server entry, for the test that reads JKS stores.
        keytool("-importkeystore", "-srckeystore", store("server.p12"), "-srcstoretype", "PKCS12", "-srcstorepass", PASSWORD,
                "-destkeystore", store("server.jks"), "-deststoretype", "JKS", "-deststorepass", PASSWORD, "-noprompt");

        SSLContextConfigurator sslContext = new SSLContextConfigurator();
        sslContext.setKeyStoreFile(store("server.p12"));
        sslContext.setKeyStoreType("PKCS12");
        sslContext.setKeyStorePass(PASSWORD);
        int port;
        // Port 0 lets the operating system pick a free port; the socket is closed again before the
        // server binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        endpoint = "https://localhost:" + port + "/";
        // The engine runs in server mode and neither needs nor wants a client certificate, so the
        // server does not check the clients' private keys.
        server = GrizzlyHttpServerFactory.createHttpServer(URI.create(endpoint), new CCRestResources(), true,
                new SSLEngineConfigurator(sslContext, false, false, false));
    }

    @AfterClass
    public static void stopHttpsServer() {
        server.shutdownNow();
    }

    private static ClientConfigurator.Keystore sslClient(String name) throws Exception {
        // Shared start of the SSL configurations: a given name, the HTTPS endpoint and TLS. The
        // caller picks keystore and trust, then completes it.
        return ClientConfigurator.configure(name).targetEndpoint(endpoint).readTimeout(5).protocol(SOCKET_PROTOCOL.TLS);
    }

    private static String alive(String name) throws Exception {
        return Requester.request(name).path(Arrays.asList("alive")).get(MEDIA_TYPE.JSON).getResponseAsObject(String.class);
    }

    @Test
    public void pkcs12KeystoreAsTruststore() throws Exception {
        // The server's own key store also holds its certificate, so using it as trust store lets
        // the client accept the server.
        sslClient("p12").keystore(STORE_TYPE.PKCS12, store("server.p12"), PASSWORD).privateKey("server", PASSWORD)
                .useKeystoreAsTruststore().disableLogger().complete();
        assertEquals("ALIVE", alive("p12"));
    }

    @Test
    public void jksKeystoreWithTruststoreFile() throws Exception {
        sslClient("jks").keystore(STORE_TYPE.JKS, store("server.jks"), PASSWORD).privateKey("server", PASSWORD)
                .truststore(STORE_TYPE.JKS, store("server.jks"), PASSWORD).disableLogger().complete();
        assertEquals("ALIVE", alive("jks"));
    }

    @Test
    public void trustAllCertsAcceptsUnknownServer() throws Exception {
        // The other key pair does not match the server, yet trustAllCerts lets the unknown server
        // certificate pass.
        sslClient("trustAll").keystore(STORE_TYPE.PKCS12, store("other.p12"), PASSWORD).privateKey("other", PASSWORD)
                .trustAllCerts().disableLogger().complete();
        assertEquals("ALIVE", alive("trustAll"));
    }

    @Test
    public void truststoreWithoutServerCertificateRefusesServer() throws Exception {
        // Trusting only the other certificate, the client cannot validate the server, and the
        // SSLException reaches the test wrapped in a ProcessingException.
        sslClient("untrusted").keystore(STORE_TYPE.PKCS12, store("other.p12"), PASSWORD).privateKey("other", PASSWORD)
                .useKeystoreAsTruststore().disableLogger().complete();
        try {
            alive("untrusted");
            fail("untrusted server accepted");
        } catch (ProcessingException e) {
            assertTrue(e.getCause() instanceof SSLException);
        }
    }

    @Test
    public void certificateOfOtherHostIsRefused() throws Exception {
        ClientConfigurator.configure("otherHost").targetEndpoint(endpoint.replace("localhost", "127.0.0.1")).readTimeout(5)
                .protocol(SOCKET_PROTOCOL.TLS).keystore(STORE_TYPE.PKCS12, store("server.p12"), PASSWORD).privateKey("server", PASSWORD)
                .useKeystoreAsTruststore().disableLogger().complete();
        try {
            alive("otherHost");
            fail("certificate of localhost accepted for 127.0.0.1");
        } catch (ProcessingException e) {
            assertTrue(e.getMessage().contains("hostname"));
        }
    }
}
