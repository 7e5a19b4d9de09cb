/*
 * Stand-in for the pricing and analytics servers, on this machine: the manifest's meta-data
 * points at http://localhost:8642; the start and the tests take a free port and point the
 * meta-data there. POST /pricing answers with the item list of a JSON data file,
 * by default stubs/pricing.json, which holds the values Params has in the code. POST /rga takes
 * one analytics event, prints it and keeps it.
 */
package com.veldatro.plugins.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
	public static final int PORT = 8642;
	public static final Path DEFAULT_ITEMS = Paths.get("stubs", "pricing.json");

	private final HttpServer server;
	private final List<String> events = new CopyOnWriteArrayList<String>();

	public StandInServer(final Path items, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/pricing", exchange -> reply(exchange, Files.readAllBytes(items)));
		server.createContext("/rga", exchange -> {
			String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			events.add(event);
			System.out.println("analytics event: " + event);
			reply(exchange, "OK".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The analytics events received so far, as posted. */
	public List<String> events() {
		return events;
	}

	public void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		new StandInServer(args.length > 0 ? Paths.get(args[0]) : DEFAULT_ITEMS, PORT);
		System.out.println("stand-in server on http://localhost:" + PORT);
	}
}
