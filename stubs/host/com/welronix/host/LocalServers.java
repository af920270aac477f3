/*
 * Stand-in for the network between the device and the maker's servers. start() starts the local
 * ScoreServer and AdServer and points the hosts the code names (http://scores.example/highscores/...,
 * https://ads.example/marketing/...) at them, without changing the URLs in the code: a
 * java.net.URLStreamHandlerFactory, installed once per JVM, opens a plain http connection to
 * 127.0.0.1:<port> for those hosts and the JDK's own connection for any other URL. The ports are
 * kept in system properties, which every Robolectric sandbox in the JVM shares with java.net.
 */
package com.welronix.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class LocalServers {
	private static final String PORT_PROPERTY = "com.welronix.host.port."; // + host name
	private static final String INSTALLED_PROPERTY = "com.welronix.host.installed";

	private static ScoreServer scoreServer;
	private static AdServer adServer;

	private LocalServers() {
	}

	/**
	 * Starts both servers and installs the redirection; later calls do nothing.
	 */
	public static synchronized void start() {
		if (scoreServer != null) {
			return;
		}
		try {
			scoreServer = new ScoreServer();
			adServer = new AdServer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty(PORT_PROPERTY + "scores.example", String.valueOf(scoreServer.getPort()));
		System.setProperty(PORT_PROPERTY + "ads.example", String.valueOf(adServer.getPort()));
		synchronized (System.class) {
			if (System.getProperty(INSTALLED_PROPERTY) == null) {
				try {
					// URLs made now carry the JDK's handlers; URLs made from them inherit those
					final URL http = new URL("http://localhost/");
					final URL https = new URL("https://localhost/");
					URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new Redirect(http, http)
							: protocol.equals("https") ? new Redirect(https, http) : null);
				} catch (MalformedURLException e) {
					throw new RuntimeException(e);
				}
				System.setProperty(INSTALLED_PROPERTY, "true");
			}
		}
	}

	public static ScoreServer getScoreServer() {
		return scoreServer;
	}

	public static AdServer getAdServer() {
		return adServer;
	}

	private static class Redirect extends URLStreamHandler {
		private final URL jdk; // a URL of this protocol with the JDK's handler
		private final URL jdkHttp; // the same for http

		Redirect(URL jdk, URL jdkHttp) {
			this.jdk = jdk;
			this.jdkHttp = jdkHttp;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			String port = System.getProperty(PORT_PROPERTY + u.getHost());
			if (port == null) {
				return new URL(jdk, u.toExternalForm()).openConnection();
			}
			return new URL(jdkHttp, "http://127.0.0.1:" + port + u.getFile()).openConnection(Proxy.NO_PROXY);
		}

		@Override
		protected int getDefaultPort() {
			return jdk.getDefaultPort();
		}
	}
}
