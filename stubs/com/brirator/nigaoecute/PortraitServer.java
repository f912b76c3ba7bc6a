// Stand-in for the game's portrait server, which can't be had here: a small HTTPS server on
// loopback (a free port) that does the three things Nigaoe asks of the real one.
//   POST /portrait/upload.php  u, s, n, i (i: the PNG, URL-safe Base64): keeps it, answers "ok"
//   GET  /portrait/view.php?n=..  an HTML page linking each PNG kept for app n as brirator-NN://...
//   GET  /portrait/NN/u-s.png     the kept PNG
// Its key is made by keytool at build time (pom.xml); the test JVM trusts it by javax.net.ssl.trustStore.
package com.brirator.nigaoecute;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortraitServer
{
	private static final byte[] PNG = {(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

	private final HttpsServer server;
	private final Map<String, byte[]> portraits = new ConcurrentSkipListMap<>();

	public PortraitServer() throws Exception
	{
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try(FileInputStream in = new FileInputStream(System.getProperty("portrait.keystore")))
		{
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/portrait/", this::handle);
		server.start();
	}

	public String url()
	{
		return "https://localhost:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String type = "text/plain";
		byte[] body;
		if(path.equals("/portrait/upload.php"))
		{
			body = upload(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
		}
		else if(path.equals("/portrait/view.php"))
		{
			type = "text/html";
			body = view(form(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
		}
		else
		{
			body = portraits.get(path);
			type = "image/png";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		if(body == null)
		{
			exchange.sendResponseHeaders(404, -1);
		}
		else
		{
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream out = exchange.getResponseBody()) { out.write(body); }
		}
		exchange.close();
	}

	private String upload(Map<String, String> form)
	{
		String u = form.get("u"), s = form.get("s"), n = form.get("n"), i = form.get("i");
		if(u == null || s == null || n == null || i == null) return "error";
		byte[] png;
		try
		{
			png = java.util.Base64.getUrlDecoder().decode(i.replaceAll("\\s", ""));
		}
		catch(IllegalArgumentException e)
		{
			return "error";
		}
		if(png.length < PNG.length || !Arrays.equals(Arrays.copyOf(png, PNG.length), PNG)) return "error";
		portraits.put(String.format("/portrait/%02d/%s-%s.png", Integer.parseInt(n), u, s), png);
		return "ok";
	}

	private String view(Map<String, String> query)
	{
		String prefix = String.format("/portrait/%02d/", Integer.parseInt(query.get("n")));
		StringBuilder html = new StringBuilder("<html><body>\n");
		for(String path : portraits.keySet())
		{
			if(path.startsWith(prefix))
			{
				html.append(String.format("<a href=\"brirator-%s://localhost:%d%s\">%s</a>\n",
						prefix.substring(10, 12), server.getAddress().getPort(), path, path));
			}
		}
		return html.append("</body></html>\n").toString();
	}

	private static Map<String, String> form(String text)
	{
		Map<String, String> form = new HashMap<>();
		if(text == null) return form;
		for(String pair : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if(eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}
}
