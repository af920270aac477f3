/*
 * Stand-in for the maker's ad service (https://ads.example/marketing/handler.php), which is not here.
 * A small HTTP server on 127.0.0.1 that answers every request com.welronix.marketing.AdView makes
 * with the same ad: a binary property list, written with the engine's PropertyListWriter,
 * { name, type: "concrete", ad: { image: <PNG bytes>, buttons: [ { x, y, w, h, url } ] } }.
 * The image is a blank 100x50 PNG with one button over all of it. A tap on the ad opens
 * ConcreteAdView.REDIRECT_URL (marketingLink.php) through ConcreteApplication.gotoURL, an Android
 * intent, so nothing here serves it.
 */
package com.welronix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

public class AdServer {
	// A fully transparent 100x50 RGBA PNG
	private static final String IMAGE_PNG = "iVBORw0KGgoAAAANSUhEUgAAAGQAAAAyCAYAAACqNX6+AAAAKklEQVR4nO3BAQ0AAADCoPdPbQ43oAAAAAAAAAAAAAAAAAAAAAAAAAD4NE5SAAEah7rXAAAAAElFTkSuQmCC";

	private final HttpServer server;
	private final byte[] ad;

	public AdServer() throws IOException {
		Hashtable button = new Hashtable();
		button.put("x", Integer.valueOf(0));
		button.put("y", Integer.valueOf(0));
		button.put("w", Integer.valueOf(100));
		button.put("h", Integer.valueOf(50));
		button.put("url", "http://www.studio.example/redir/game_home.html");
		Vector buttons = new Vector();
		buttons.addElement(button);
		Hashtable adDict = new Hashtable();
		adDict.put("image", Base64.getDecoder().decode(IMAGE_PNG));
		adDict.put("buttons", buttons);
		Hashtable root = new Hashtable();
		root.put("name", "house_ad");
		root.put("type", "concrete");
		root.put("ad", adDict);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		PropertyListWriter.writeObjectToStream(root, data);
		ad = data.toByteArray();

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/marketing/handler.php", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, ad.length);
		OutputStream out = exchange.getResponseBody();
		out.write(ad);
		out.close();
	}
}
