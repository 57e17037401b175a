/*
 * Builds JAX-RS clients through a fluent chain whose step interfaces force the order: endpoint,
 * read timeout, then either noSSL or protocol, keystore, private key and a trust choice, then an
 * optional logger choice and complete. One Configurator implements every step and collects
 * settings in fields; complete turns them into an SSL context and a configured Client. Each
 * configuration is put into the static map under its name as soon as configure is called, so the
 * entry exists before complete and holds a client only once noSSL or complete sets one.
 */
package com.cc.rest.client;

import com.fasterxml.jackson.jaxrs.xml.JacksonJaxbXMLProvider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * Java Fluent Interface implementation. Usages: 1) 
 * 		ClientConfigurator.configure()
 * 								.targetEndpoint(apiConfig.getServerPath())
 *								.readTimeout(apiConfig.getSocketTimeout())
 *								.protocol(SOCKET_PROTOCOL.TLSv1)
 *								.keystore(STORE_TYPE.PKCS12, apiConfig.getPrivatePath(), apiConfig.getPrivatePassword())
 *								.privateKey(apiConfig.getPrivateAlias(), apiConfig.getPrivatePassword())
 *								.useKeystoreAsTruststore()
 *								.complete();
 */
public class ClientConfigurator {

	public static final String DEFAULT_CONFIGURATION_NAME = "defaultConfiguration";
	/**
	 * Created lazily by the Configurator constructor and keyed by configuration name.
	 */
	public static Map<String, ClientConfiguration> clientConfigurations;
	
	public static enum SOCKET_PROTOCOL {
		SSL,
		TLS,
		TLSv1;
	}
	public static enum STORE_TYPE {
		JKS,
		PKCS12;
	}
	
	/**
	 * registerLogger returns Complete, so a chain picks at most one of registering or disabling
	 * the logger; through its parent interfaces the chain can also go straight to either
	 * disableLogger or complete.
	 */
	public static interface RegLogger extends DisableLogger {
		Complete registerLogger(Logger customLogger);
	}
	
	public static interface DisableLogger extends Complete {
		Complete disableLogger();
	}
	 
	public static interface Complete {
		void complete() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException;
	}
	
	/**
	 * Every choice returns RegLogger, so the logger step and complete come next.
	 */
	public static interface Truststore {
		RegLogger useKeystoreAsTruststore(); // the loaded keystore also serves as truststore
		RegLogger trustAllCerts(); // no truststore, every server certificate is accepted
		RegLogger truststore(STORE_TYPE type, String path, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException;
	}
	
	public static interface PrivateKey {
		Truststore privateKey(String alias, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException;
	}
	
	public static interface Keystore {
		PrivateKey keystore(STORE_TYPE type, String path, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException;
	}
	
	public static interface Ssl {
		Keystore protocol(SOCKET_PROTOCOL socketProtocol) throws NoSuchAlgorithmException;
		RegLogger noSSL(); // user wants to use connection without SSL.
	}
	
	public static interface ReadTimeout {
		Ssl readTimeout(int seconds);
	}
	
	public static interface TargetEndpoint {
		ReadTimeout targetEndpoint(String targetEndpoint);
	}
	
	/**
	 * Each call makes a new Configurator whose entry replaces the previous default configuration
	 * in the map.
	 */
	public static TargetEndpoint configure() {
		return new Configurator(DEFAULT_CONFIGURATION_NAME);
	}
	
	public static TargetEndpoint configure(final String configurationName) {
		// Keeps custom names from overwriting the default entry; a null name throws
		// NullPointerException here.
		if (configurationName.equals(DEFAULT_CONFIGURATION_NAME)) {
			throw new RuntimeException("Cannot use this configuration name! Custom configuration name can not be the same as default configuration name!");
		}
		return new Configurator(configurationName);
	}
	
	public static class Configurator implements TargetEndpoint, ReadTimeout, Ssl, Keystore, PrivateKey, Truststore, RegLogger, DisableLogger, Complete {
		
		// key manager for client authentication
		private KeyManagerFactory keyManagerFactory;
		
		// Trust manager is what we use to specify our own trusted Certificate Authorities
		private TrustManagerFactory trustManagerFactory;
		
		// server connection data
		private KeyStore keyStore;
		/**
		 * Password of the loaded keystore, reused to init the key manager and to protect the key
		 * copied in privateKey.
		 */
		private String keyStorePass;
		/**
		 * Store actually handed to the key manager: the loaded PKCS12 store itself, or a JKS copy
		 * holding only the chosen key.
		 */
		private KeyStore keyStoreForSSL;
		/**
		 * Null unless useKeystoreAsTruststore or truststore set it; complete then uses its inline
		 * trust manager instead.
		 */
		private KeyStore trustStore;
		
		private SSLContext sslContext;
		
		/**
		 * In seconds; complete converts it to milliseconds.
		 */
		private int readTimeout;
		private ClientConfiguration currentClientConfiguration = new ClientConfiguration();
		private Logger customLogger;
		private boolean disableLogger;

		/**
		 * Set by protocol and cleared by noSSL; decides whether complete builds an SSL client.
		 */
		private boolean withSsl;
		
		/**
		 * Registers the still-empty ClientConfiguration under the name right away; later steps and
		 * complete fill that same object in place.
		 */
		public Configurator(final String configurationName) {
			if (clientConfigurations == null) {
				clientConfigurations = new HashMap<String, ClientConfiguration>();
			}
			clientConfigurations.put(configurationName, currentClientConfiguration);
			this.disableLogger = false;
		}
		
		@Override
		public ReadTimeout targetEndpoint(String targetEndpoint) {
			currentClientConfiguration.setTargetEndpoint(targetEndpoint);
			return this;
		}
		
		@Override
		public Ssl readTimeout(int seconds) {
			this.readTimeout = seconds;
			return this;
		}

		@Override
		public RegLogger noSSL() {
			// A plain client with no SSL context; complete still registers providers, the logger
			// and the timeout on it.
			this.currentClientConfiguration.setConfiguredClient(ClientBuilder.newClient());
			withSsl = false;
			return this;
		}
		
		@Override
		public void complete() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException{
			if (withSsl) {
				keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// KeyManagerFactory.init takes one password for every key in the store, which is
				// why privateKey stores a JKS key under keyStorePass.
				keyManagerFactory.init(this.keyStoreForSSL, this.keyStorePass.toCharArray());

				if (this.trustStore != null) {
					// get trust managers from trustStore
					trustManagerFactory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm());
					trustManagerFactory.init(this.trustStore);
				}

				// Used only when no trust store was set: it performs no checks and accepts every
				// server certificate.
				TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}
					public void checkClientTrusted(X509Certificate[] certs, String authType) {}

					public void checkServerTrusted(X509Certificate[] certs, String authType) {}
				}};
				
				// sslContext was created by protocol, which the chain requires before this branch
				// can run.
				sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory != null ? trustManagerFactory.getTrustManagers() : trustAllCerts,
						new SecureRandom());

				currentClientConfiguration.setConfiguredClient(ClientBuilder.newBuilder().sslContext(sslContext)
						.hostnameVerifier(new HostnameVerifier() {

							@Override
							public boolean verify(String hostname, SSLSession session) {
								// called only when the certificate does not match the host name: the default verifier refuses it
								return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
							}
						}).build());
			}
			// Runs for both SSL and non-SSL clients, adding multipart, Jackson JSON and Jackson
			// XML support.
			currentClientConfiguration.getConfiguredClient().register(MultiPartFeature.class);
			currentClientConfiguration.getConfiguredClient().register(JacksonFeature.class);
			currentClientConfiguration.getConfiguredClient().register(JacksonJaxbXMLProvider.class);
			
			if (!disableLogger) {
				Logger log = this.customLogger != null ? this.customLogger : Logger.getLogger(ClientConfigurator.class.getName());
				// The true argument makes the filter log entity bodies as well.
				currentClientConfiguration.getConfiguredClient().register(new LoggingFilter(log, true));
			}
			
			// Example: readTimeout(30) gives 30000 ms.
			currentClientConfiguration.getConfiguredClient().property(ClientProperties.READ_TIMEOUT, readTimeout * 1000);
		}
		
		@Override
		public RegLogger useKeystoreAsTruststore() {
			// Server certificates are then checked against the certificates stored in the client
			// keystore.
			this.trustStore = this.keyStore;
			return this;
		}

		@Override
		public RegLogger trustAllCerts() {
			// Leaves trustStore null, so complete picks its inline trust manager.
			return this;
		}

		@Override
		public Keystore protocol(SOCKET_PROTOCOL socketProtocol) throws NoSuchAlgorithmException {
			// The enum name serves as the algorithm, such as TLSv1; a name the runtime does not
			// support throws NoSuchAlgorithmException.
			this.sslContext = SSLContext.getInstance(socketProtocol.name());
			withSsl = true;
			return this;
		}

		@Override
		public RegLogger truststore(STORE_TYPE type, String path, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
			this.trustStore = KeyStore.getInstance(type.name());
			// try-with-resources closes the file even when loading fails, for example on a wrong
			// password.
			try (FileInputStream in = new FileInputStream(path)) {
				this.trustStore.load(in, password.toCharArray());
			}
			return this;
		}

		@Override
		public PrivateKey keystore(STORE_TYPE type, String path, String password)
				throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
			this.keyStore = KeyStore.getInstance(type.name());
			try (FileInputStream in = new FileInputStream(path)) {
				this.keyStore.load(in, password.toCharArray());
			}
			// Kept because privateKey and complete both need it.
			this.keyStorePass = password;
			return this;
		}

		@Override
		public Truststore privateKey(String alias, String password)
				throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
			// A PKCS12 store is used as it is, and the alias and password are then not used; any
			// other type gets a fresh JKS store holding only that alias's key and certificate
			// chain.
			if (STORE_TYPE.PKCS12.name().equals(this.keyStore.getType())) {
				keyStoreForSSL = this.keyStore;
			} else {
				keyStoreForSSL = KeyStore.getInstance(STORE_TYPE.JKS.name());
				keyStoreForSSL.load(null, keyStorePass.toCharArray());
				// The key is read with its own password and stored under keyStorePass, so key
				// manager init succeeds even when the two passwords differ.
				keyStoreForSSL.setKeyEntry(alias, keyStore.getKey(alias, password.toCharArray()), keyStorePass.toCharArray(), keyStore.getCertificateChain(alias));
			}
			return this;
		}

		@Override
		public Complete registerLogger(Logger customLogger) {
			// Used by complete instead of the logger named after ClientConfigurator.
			this.customLogger = customLogger;
			return this;
		}

		@Override
		public Complete disableLogger() {
			// complete then registers no LoggingFilter at all.
			this.disableLogger = true;
			return this;
		}
		
	}
}
