// Stand-in for the app maker's server, which is not here. Serves, per sid, from a folder:
//   GET  /version?sid=S       the text of <folder>/S/version (the current content version)
//   GET  /content/S/<file>    <folder>/S/<file> (index2.html, menu2.html and the images)
//   POST /log                 form fields sid, uuid, data: appended as one line to <folder>/S/log.txt
// Run: java stubs/server/appserver/AppServer.java 18080 stubs/server/data
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class AppServer
{
	public static HttpServer start(int port, final File folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/version", exchange -> {
			String sid = form(exchange.getRequestURI().getRawQuery()).get("sid");
			send(exchange, new File(new File(folder, sid), "version"));
		});
		server.createContext("/content/", exchange ->
			send(exchange, new File(folder, exchange.getRequestURI().getPath().substring("/content/".length()))));
		server.createContext("/log", exchange -> {
			Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			File log = new File(new File(folder, fields.get("sid")), "log.txt");
			log.getParentFile().mkdirs();
			Files.write(log.toPath(), (fields.get("uuid") + " " + fields.get("data") + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static Map<String, String> form(String text)
	{
		Map<String, String> fields = new HashMap<>();
		for (String pair : (text == null ? "" : text).split("&"))
		{
			int i = pair.indexOf('=');
			if (i > 0)
			{
				fields.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static void send(HttpExchange exchange, File file) throws IOException
	{
		if (!file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
		}
		else
		{
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("App server stand-in on http://localhost:" + args[0] + "/ serving " + args[1]);
	}
}
