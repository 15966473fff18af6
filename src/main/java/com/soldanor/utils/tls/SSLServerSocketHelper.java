/*
 * Builds a TLS SSLContext from key store and trust store settings, and narrows the protocols and
 * cipher suites that a server socket will enable. readKeyStoreConfiguration turns configuration
 * into a KeyStoreInfo. createSSLContext then gets the password, either inline or from a file,
 * loads the store through createKeyStore (a JKS/PKCS12 file or a PKCS11 token), optionally checks
 * its entries, and initialises key and trust managers. Separately, the get…Settings methods read
 * either an ordered allow-list or removal regexes. determineProtocols and determineCipherSuites
 * apply these through a HandshakeManager, changing its enabled lists as a side effect and
 * returning the new list, or null when nothing was changed.
 */
package com.soldanor.utils.tls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLServerSocketHelper {

	/**
	 * Lets the determine methods read and set supported and enabled protocols and suites without
	 * depending on a concrete socket type; getBasicHandshakeManager backs it with an
	 * SSLServerSocket.
	 */
	public interface HandshakeManager {
		public String[] getSupportedProtocols();
		public String[] getEnabledProtocols();
		public void setEnabledProtocols (String[] protocols);
		public String[] getSupportedCipherSuites();
		public String[] getEnabledCipherSuites();
		public void setEnabledCipherSuites (String[] suites);
		public void enforceCipherSuitesOrder (boolean order) throws NoSuchMethodException;
	}

	public static class KeyStoreInfo {

		/**
		 * Holds "JKS", "PKCS12" or "PKCS11" in upper case when built by readKeyStoreConfiguration;
		 * createKeyStore compares it case-sensitively, so any other spelling makes that method
		 * return null.
		 */
		private final String keyType;
		private final File keyFile; /* file where the KeyStore must be read */
		private final String provName; /* provider name for PKCS#11 */
		private final char[] password; /* password of the file where the KeyStore must be read or to access a PKCS#11 device */
		private final File passFile; /* file where the password of the KeyStore must be read */

		public KeyStoreInfo(String keyType, File keyFile, String provName, String keyPass, File passFile) {
			this.keyType = keyType;
			this.keyFile = keyFile;
			this.provName = provName;
			// A null or empty password is stored as null, so later loads and key manager
			// initialisation receive a null password rather than an empty array.
			if (keyPass == null || keyPass.length() == 0) {
				this.password = null;
			} else {
				this.password = keyPass.toCharArray();
			}
			this.passFile = passFile;
		}

		public File getFile() {
			return keyFile;
		}

		/**
		 * Only usable for JKS/PKCS12 entries; PKCS11 entries have a null keyFile, so this call
		 * throws NullPointerException for them.
		 */
		public String getPath() {
			return keyFile.getAbsolutePath();
		}
	}

	/**
	 * A password file takes precedence over the inline password. The whole file is decoded as
	 * UTF-8, so a trailing newline in the file becomes part of the password. With neither source
	 * set, the result is null.
	 */
	private static char[] getKeyStorePassword (KeyStoreInfo keyStore, GenericLogger suitableInitLogger) throws IOException {
		char[] keyPass;
		if (keyStore.passFile != null) {
			byte[] bytes = Files.readAllBytes(keyStore.passFile.toPath());
			String password = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes)).toString();
			keyPass = password.toCharArray();
		} else {
			keyPass = keyStore.password;
		}
		return keyPass;
	}

	/**
	 * Returns a loaded KeyStore. JKS/PKCS12 are read from keyFile; PKCS11 is opened on a provider
	 * and logged into with keyPass. Returns null for any other type.
	 */
	private static KeyStore createKeyStore (KeyStoreInfo keyStore, char[] keyPass,
			boolean enableChecks, GenericLogger suitableInitLogger) throws IOException, GeneralSecurityException {

		KeyStore ks;
		if (keyStore.keyType.equals("JKS") || keyStore.keyType.equals("PKCS12")) {

			suitableInitLogger.debug("before: " + keyStore.keyFile);
			ks = KeyStore.getInstance (keyStore.keyType);
			// try-with-resources closes the stream even when load fails, for example because of a
			// wrong password.
			try (FileInputStream ksfis = new FileInputStream (keyStore.keyFile)) {
				ks.load (ksfis, keyPass);
			}
			// Only createSSLContext's key store passes true here; the trust store is loaded with
			// checks off.
			if (enableChecks) {
				checkKeyStoreContents (ks, keyStore.keyType, keyStore.keyFile, suitableInitLogger);
			}
			suitableInitLogger.debug("after: " + keyStore.keyFile);

		} else if (keyStore.keyType.equals("PKCS11")) {
			
			String context;

			/*
			 * Connect to token
			 */
			if (keyStore.provName != null) {

				// context only labels the debug messages, naming either the provider or the type.
				context = keyStore.provName;
				suitableInitLogger.debug("before: " + context);
				try {
					ks = KeyStore.getInstance (keyStore.keyType, keyStore.provName);
				} catch (NoSuchProviderException e) {
					/*
					 * Provider not found under the configured name:
					 * retry with the "SunPKCS11-" prefixed name.
					 */
					suitableInitLogger.debug("restart: " + context);
					// Example: a configured name "token1" is retried as "SunPKCS11-token1".
					String sunProviderName = "SunPKCS11-" + keyStore.provName;
					try {
						ks = KeyStore.getInstance(keyStore.keyType, sunProviderName);
					} catch (NoSuchProviderException e2) {
						// Rethrows the first exception, so the reported failure names the provider
						// as configured rather than the prefixed retry name.
						throw e;
					}
				}
			} else {

				context = keyStore.keyType;
				suitableInitLogger.debug("before: " + context);
				ks = KeyStore.getInstance (keyStore.keyType);
			}

			/*
			 * Load first token, then keys and certificates
			 */
			suitableInitLogger.debug("during: " + context);
			// PKCS11 stores take no input stream; passing null with the password makes the
			// provider log into the token before entries become visible.
			ks.load (null, keyPass);
			suitableInitLogger.debug("after: " + context);

		} else {

			// Unreachable for types accepted by readKeyStoreConfiguration. With assertions
			// disabled, the caller receives a null store.
			assert (false);
			return null;
		}

		return ks;
	}

	/**
	 * Order matters: the password is needed before the key store can load, and the loaded store
	 * feeds the key manager. The trust store is optional. A null trustStore leaves tms null, which
	 * SSLContext.init treats as "use the installed default trust material".
	 */
	public static SSLContext createSSLContext (KeyStoreInfo keyStore, KeyStoreInfo trustStore,
			boolean enableChecks, GenericLogger suitableInitLogger)
					throws IOException, GeneralSecurityException {

		/*
		 * Get password(s)
		 */
		char[] keyPass = getKeyStorePassword (keyStore, suitableInitLogger);

		/*
		 * Load KeyStore
		 */

		KeyStore ks = createKeyStore (keyStore, keyPass, enableChecks, suitableInitLogger);

		/*
		 * Create SSLContext
		 */

		KeyStore ts;
		// The same password unlocks both the store and its private keys, so key entries protected
		// by a different password fail here.
		KeyManagerFactory kmf = KeyManagerFactory.getInstance (KeyManagerFactory.getDefaultAlgorithm());
		kmf.init (ks, keyPass);
		KeyManager[] kms = kmf.getKeyManagers();

		TrustManager[] tms = null;
		if (trustStore != null) {

			/*
			 * Get password(s) and load KeyStore
			 */
			char[] trustPass = getKeyStorePassword (trustStore, suitableInitLogger);
			// The checks look for a private key, which a trust store does not hold.
			ts = createKeyStore (trustStore, trustPass, false, suitableInitLogger);

			/*
			 * Create TrustManagers
			 */
			TrustManagerFactory tmf = TrustManagerFactory.getInstance (TrustManagerFactory.getDefaultAlgorithm());
			tmf.init (ts);
			tms = tmf.getTrustManagers();
		}
		// Requests the generic "TLS" protocol; the null SecureRandom in init selects the default
		// source.
		SSLContext sslContext = SSLContext.getInstance ("TLS");
		sslContext.init (kms, tms, null);

		return sslContext;
	}

	/**
	 * Counts key entries against all other entries. Zero keys is fatal, while extra entries only
	 * produce warnings. Example: one private key plus two certificates loads, with a warning about
	 * 2 certificate entries.
	 */
	private static void checkKeyStoreContents (KeyStore ks, String keyType, File keyFile, GenericLogger suitableInitLogger)
			throws KeyStoreException, SSLException {

		Enumeration<String> aliases = ks.aliases();
		int keys = 0;
		int others = 0;
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// isKeyEntry counts both private and secret key entries; everything else, such as
			// trusted certificates, falls into others.
			if (ks.isKeyEntry (alias)) {
				suitableInitLogger.debug("Found key entry for alias " + alias + " in keystore " + keyFile);
				keys ++;
			} else {
				others ++;
			}
		}
		if (keys == 0) {
			throw new SSLException ("No keys found in keystore " + keyFile);
		}
		// More than one key is warned about only for JKS; a PKCS12 store with several keys passes
		// silently.
		if (keys > 1 && keyType.equals("JKS")) {
			suitableInitLogger.warn("Unexpected keys found in keystore " + keyFile);
		}
		if (others > 0) {
			suitableInitLogger.warn("Unexpected " + others + " certificate entries in keystore " + keyFile);
		}
	}

	/**
	 * Each method delegates directly to the captured socket. enforceCipherSuitesOrder never
	 * actually throws NoSuchMethodException here.
	 */
	public static HandshakeManager getBasicHandshakeManager (final SSLServerSocket serverSocket) {
		return new HandshakeManager() {
			@Override
			public String[] getSupportedProtocols() {
				return serverSocket.getSupportedProtocols();
			}
			@Override
			public String[] getEnabledProtocols() {
				return serverSocket.getEnabledProtocols();
			}
			@Override
			public void setEnabledProtocols(String[] protocols) {
				serverSocket.setEnabledProtocols(protocols);
			}
			@Override
			public String[] getSupportedCipherSuites() {
				return serverSocket.getSupportedCipherSuites();
			}
			@Override
			public String[] getEnabledCipherSuites() {
				return serverSocket.getEnabledCipherSuites();
			}
			@Override
			public void setEnabledCipherSuites(String[] suites) {
				serverSocket.setEnabledCipherSuites(suites);
			}
			@Override
			public void enforceCipherSuitesOrder(boolean required) throws NoSuchMethodException {
				// getSSLParameters returns a copy, so the change only takes effect through
				// setSSLParameters, which is skipped when the flag already has the requested
				// value.
				SSLParameters parameters = serverSocket.getSSLParameters();
				if (parameters.getUseCipherSuitesOrder() != required) {
					parameters.setUseCipherSuitesOrder(required);
					serverSocket.setSSLParameters (parameters);
				}
			}
		};
	}

	/**
	 * Returns ordered list of Protocols - possibly empty array
	 * @throws ConfigHelper.WrongTagException 
	 */
	public static String[] getProtocolSettings (ConfigHelper configHelper) throws ConfigHelper.WrongTagException {

		// A null return means the tag is absent and no forcing happens, unlike an empty array,
		// which would force an empty protocol list.
		ArrayList<String> protocols = configHelper.getStringPropertiesOrdered ("allow_protocol");
		if (protocols == null) {
			return null;
		} else {
			return protocols.toArray(new String[0]);
		}
	}

	/**
	 * Returns ordered list of Cipher Suites - possibly empty array
	 * @throws ConfigHelper.WrongTagException 
	 */
	public static String[] getCipherSettings (ConfigHelper configHelper) throws ConfigHelper.WrongTagException {

		ArrayList<String> suites = configHelper.getStringPropertiesOrdered ("allow_cipher_suite");
		if (suites == null) {
			return null;
		} else {
			return suites.toArray(new String[0]);
		}
	}

	/**
	 * Returns list of Patterns of unwanted/undesired protocols
	 * @throws ConfigHelper.WrongTagException 
	 */
	public static Pattern[] getBadProtSettings (ConfigHelper configHelper) throws ConfigHelper.WrongTagException {

		// Each entry is compiled as a regex, so an invalid expression throws
		// PatternSyntaxException here rather than later during matching.
		ArrayList<String> regexs = configHelper.getStringProperties ("remove_protocols");
		if (regexs != null) {
			Pattern[] patterns = new Pattern[regexs.size()];
			for (int i = 0; i < patterns.length; i ++) {
				patterns[i] = Pattern.compile(regexs.get(i));
			}
			return patterns;
		} else {
			return null;
		}
	}

	/**
	 * Returns list of Patterns of unwanted/undesired suites
	 * @throws ConfigHelper.WrongTagException 
	 */
	public static Pattern[] getBadCipherSettings (ConfigHelper configHelper) throws ConfigHelper.WrongTagException {

		ArrayList<String> regexs = configHelper.getStringProperties ("remove_cipher_suites");
		if (regexs != null) {
			Pattern[] patterns = new Pattern[regexs.size()];
			for (int i = 0; i < patterns.length; i ++) {
				patterns[i] = Pattern.compile(regexs.get(i));
			}
			return patterns;
		} else {
			return null;
		}
	}

	/**
	 * An explicit protocol list wins and is applied as given; the assert expects that removal
	 * patterns were not configured alongside it. Otherwise the patterns prune the currently
	 * enabled protocols. The return is the list the manager reports after setting, or null when
	 * nothing was set.
	 */
	public static String[] determineProtocols (
			String[] desiredProtocols, Pattern[] undesiredProtPatterns,
			HandshakeManager testManager, String context,
			GenericLogger suitableDebugLogger,
			GenericLogger suitableInitLogger) {

		if (suitableDebugLogger.isDebugEnabled()) {
			String[] avProtocols = testManager.getSupportedProtocols();
			suitableDebugLogger.debug("Supported protocols for " + context + ": "
					+ Arrays.toString (avProtocols));
		}
		String[] oldProtocols = testManager.getEnabledProtocols();
		if (suitableDebugLogger.isDebugEnabled()) {
			suitableDebugLogger.debug("Allowed protocols for " + context + ": "
					+ Arrays.toString(oldProtocols));
		}
		if (desiredProtocols != null) {
			assert (undesiredProtPatterns == null);
			testManager.setEnabledProtocols (desiredProtocols);
			// Reads the list back so that callers and the log see what the socket actually
			// enabled, not only what was requested.
			String[] requestedProtocols = testManager.getEnabledProtocols();
			suitableInitLogger.info("Protocols for " + context + " will be forced to " + Arrays.toString(requestedProtocols) + ".");
			return requestedProtocols;
		}
		if (undesiredProtPatterns != null) {
			ArrayList<String> allowedProtocols = new ArrayList<String>();
			suitableDebugLogger.debug("Starting protocols check");
			for (int i = 0; i < oldProtocols.length; i ++) {
				String currProt = oldProtocols[i];
				suitableDebugLogger.debug("Checking protocol " + currProt);
				boolean matched = false;
				for (int p = 0; p < undesiredProtPatterns.length; p ++) {
					Pattern currPattern = undesiredProtPatterns[p];
					Matcher matcher = currPattern.matcher(currProt);
					// find() matches anywhere in the name. Example: the pattern "TLSv1" removes
					// "TLSv1", "TLSv1.1" and "TLSv1.2" alike, while "TLSv1$" removes only "TLSv1".
					if (matcher.find()) {
						suitableDebugLogger.debug("Protocol " + currProt + " matches regex " + currPattern.toString() + " : removed");
						matched = true;
						break;
					}
				}
				if (!matched) {
					allowedProtocols.add (currProt);
				}
			}
			suitableDebugLogger.debug("Protocols check completed: "
					+ allowedProtocols.size() + " of " + oldProtocols.length
					+ " protocols accepted");
			// The manager is changed only when at least one protocol was removed; an unchanged
			// list returns null just like the no-configuration case.
			if (allowedProtocols.size() != oldProtocols.length) {
				String[] okProtocols = allowedProtocols.toArray(new String[0]);
				testManager.setEnabledProtocols (okProtocols);
				String[] requestedProtocols = testManager.getEnabledProtocols();
				suitableInitLogger.info("Protocols for " + context + " will be forced from "
						+ Arrays.toString(oldProtocols) + " to " + Arrays.toString(requestedProtocols) + ".");
				return requestedProtocols;
			} else {
				suitableInitLogger.info("Protocols for " + context + " will be " + Arrays.toString(oldProtocols) + ".");
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Works like determineProtocols, with two differences. An explicit list is first intersected
	 * with the supported suites, not the enabled ones, and the resulting list is validated through
	 * pretestSuites. forceDSOrder only chooses the order of that list; this method never calls
	 * enforceCipherSuitesOrder.
	 */
	public static String[] determineCipherSuites (
			String[] desiredSuitesOrdered, boolean forceDSOrder, Pattern[] undesiredSuitesPatterns,
			HandshakeManager testManager, String context,
			GenericLogger suitableDebugLogger, GenericLogger suitableInitLogger) {

		String[] availableSuitesOrdered = testManager.getSupportedCipherSuites();
		if (suitableDebugLogger.isDebugEnabled()) {
			suitableDebugLogger.debug("Supported cipher suites for " + context + ": "
					+ Arrays.toString(availableSuitesOrdered));
		}
		String[] oldSuitesOrdered = testManager.getEnabledCipherSuites();
		if (suitableDebugLogger.isDebugEnabled()) {
			suitableDebugLogger.debug("Allowed cipher suites for " + context + ": "
					+ Arrays.toString(oldSuitesOrdered));
		}
		if (desiredSuitesOrdered != null) {
			assert (undesiredSuitesPatterns == null);

			ArrayList<String> suitesToUseOrdered = new ArrayList<String>();
			suitableDebugLogger.debug("Starting cipher suites check; enforcing " +
					(forceDSOrder ? "configured" : "JVM") + " order");
			List<String> mySuitesOrdered = Arrays.asList(desiredSuitesOrdered);
			List<String> supportedSuitesOrdered = Arrays.asList(availableSuitesOrdered);
			List<String> enabledSuites = Arrays.asList(oldSuitesOrdered);
			// Example: desired [B, A, X], supported [A, B, C]. With forceDSOrder the list is [B,
			// A] in configured order; without it, [A, B] in JVM order. X is dropped either way.
			if (forceDSOrder) {
				for (String currSuite : mySuitesOrdered) {
					if (supportedSuitesOrdered.contains(currSuite)) {
						suitesToUseOrdered.add(currSuite);
					}
				}
			} else {
				for (String currSuite : supportedSuitesOrdered) {
					if (mySuitesOrdered.contains(currSuite)) {
						suitesToUseOrdered.add(currSuite);
					}
				}
			}

			// An unsupported suite is only warned about and left out. A supported but not enabled
			// suite is kept, which re-enables something the JVM had disabled by default.
			for (String currSuite : mySuitesOrdered) {
				if (!suitesToUseOrdered.contains(currSuite)) {
					suitableInitLogger.warn("Cipher suite " + currSuite + " configured for " + context
							+ " not supported");
				} else if (!enabledSuites.contains(currSuite)) {
					suitableInitLogger.warn("Cipher suite " + currSuite + " configured for " + context
							+ " overrides disabling by the JVM");
				}
			}
			suitableDebugLogger.debug("Cipher suites check completed: "
					+ suitesToUseOrdered.size() + " of " + desiredSuitesOrdered.length
					+ " suites accepted");

			String[] requestedSuitesOrdered = pretestSuites (suitesToUseOrdered.toArray(new String[0]), testManager, context, suitableInitLogger);
			suitableInitLogger.info("Cipher suites for " + context + " will be forced to " + Arrays.toString(requestedSuitesOrdered) + ".");
			return requestedSuitesOrdered;
		}
		if (undesiredSuitesPatterns != null) {
			ArrayList<String> suitesToUseOrdered = new ArrayList<String>();
			suitableDebugLogger.debug("Starting cipher suites check");
			// Removal starts from the enabled suites, so suites that are supported but disabled
			// are never added back here.
			for (int i = 0; i < oldSuitesOrdered.length; i ++) {
				String currSuite = oldSuitesOrdered[i];
				suitableDebugLogger.debug("Checking suite " + currSuite);
				boolean matched = false;
				for (int p = 0; p < undesiredSuitesPatterns.length; p ++) {
					Pattern currPattern = undesiredSuitesPatterns[p];
					Matcher matcher = currPattern.matcher(currSuite);
					if (matcher.find()) {
						suitableDebugLogger.debug("Suite " + currSuite + " matches regex " + currPattern.toString() + " : removed");
						matched = true;
						break;
					}
				}
				if (!matched) {
					suitesToUseOrdered.add (currSuite);
				}
			}
			suitableDebugLogger.debug("Cipher suites check completed: "
					+ suitesToUseOrdered.size() + " of " + oldSuitesOrdered.length
					+ " suites accepted");
			// As for protocols, the manager is touched only when the patterns removed something.
			if (suitesToUseOrdered.size() != oldSuitesOrdered.length) {
				String[] requestedSuitesOrdered = pretestSuites (suitesToUseOrdered.toArray(new String[0]), testManager, context, suitableInitLogger);
				suitableInitLogger.info("Cipher Suites for " + context + " will be forced from "
						+ Arrays.toString(oldSuitesOrdered) + " to " + Arrays.toString(requestedSuitesOrdered) + ".");
				return requestedSuitesOrdered;
			} else {
				suitableInitLogger.info("Cipher Suites for " + context + " will be " + Arrays.toString(oldSuitesOrdered) + ".");
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Sets the suites and reads them back. Arrays.equals compares order as well, so a JVM that
	 * reorders the list, and not only one that drops suites, triggers the warning. The returned
	 * list is the one the JVM reports.
	 */
	private static String[] pretestSuites (String[] desiredSuitesOrdered, HandshakeManager testManager, String context,
			GenericLogger suitableInitLogger) {
		testManager.setEnabledCipherSuites (desiredSuitesOrdered);
		String[] requestedSuitesOrdered = testManager.getEnabledCipherSuites(); /* detect mismatches if JVM does not honor its guarantees */
		if (!Arrays.equals (desiredSuitesOrdered, requestedSuitesOrdered)) {
			suitableInitLogger.warn("Cipher suites for " + context
					+ " not accepted by the JVM as the requested " + Arrays.toString(desiredSuitesOrdered)
					+ " but modified to " + Arrays.toString(requestedSuitesOrdered) + ".");
		}
		return requestedSuitesOrdered;
	}

	/*
	 * Config helpers 
	 */

	public static KeyStoreInfo readKeyStoreConfiguration (ConfigHelper configHelper, String configElement)
			throws ConfigHelper.MissingTagException, ConfigHelper.WrongTagException {

		/* type */
		String type = configHelper.getStringProperty("(type)", "JKS");
		// The type is accepted here in any letter case; it is stored in upper case, as
		// createKeyStore compares it exactly against "JKS", "PKCS12" and "PKCS11".
		if (!type.equalsIgnoreCase("JKS")
				&& !type.equalsIgnoreCase("PKCS12")
				&& !type.equalsIgnoreCase("PKCS11")) {
			// Rejected case-insensitively here, and upper-cased when the KeyStoreInfo is built, so
			// for example "pkcs12" becomes "PKCS12".
			throw new ConfigHelper.WrongTagException ("Unknown keystore type specified: " + type);
		}

		/* info */
		File keyFile;
		String provName;
		// File-based stores need "<configElement>_file". PKCS11 reads "provider_name", which is
		// not prefixed by configElement and may be absent; a null value makes createKeyStore use
		// the default provider.
		if (type.equalsIgnoreCase("JKS") || type.equalsIgnoreCase("PKCS12")) {
			keyFile = configHelper.getFileProperty(configElement + "_file");
			provName = null;
		} else {
			keyFile = null;
			provName = configHelper.getStringProperty ("provider_name", null);
		}

		/* password */
		String passElem = configElement + "_password";
		String keyPass;
		File passFile;
		// If the password element carries the type "file", its value is a path whose contents
		// become the password. Otherwise the value itself is the password, and a missing element
		// surfaces as MissingTagException.
		ConfigHelper subHelper = configHelper.getSub (passElem);
		if (subHelper.testStringProperty ("(type)", "file", false)) {
			passFile = configHelper.getFileProperty(passElem);
			keyPass = null;
		} else {
			keyPass = configHelper.getStringProperty(passElem);
			passFile = null;
		}
		// At most one of keyPass and passFile is non-null, matching the precedence rule in
		// getKeyStorePassword.
		return new KeyStoreInfo (type.toUpperCase(), keyFile, provName, keyPass, passFile);
	}
}
