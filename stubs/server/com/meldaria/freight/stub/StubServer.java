package com.meldaria.freight.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
	static final String BASE = "/freight-driver/";
	/** The fixed address IntegrationRuleActivity loads its page from; served when it is on this machine's loopback. */
	static final String RULES_HOST = "203.0.113.10";
	static final String RULES = "/userScoreRec/";
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	public final Store store;
	private final List<HttpServer> http = new ArrayList<>();
	private final ExecutorService executor;
	private final Map<String, Route> routes = new ConcurrentHashMap<>();

	private StubServer(int port) throws IOException {
		store = new Store();
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		listen("127.0.0.1", port);
		if (NetworkInterface.getByInetAddress(InetAddress.getByName(RULES_HOST)) != null)
			listen(RULES_HOST, port);
	}

	private void listen(String address, int port) throws IOException {
		HttpServer h = HttpServer.create(new InetSocketAddress(address, port), 50);
		h.setExecutor(executor);
		h.createContext(BASE, this::serve);
		h.createContext(RULES, this::serve);
		http.add(h);
	}

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		HomeRoutes.register(s);
		AccountRoutes.register(s);
		GoodsRoutes.register(s);
		WaybillRoutes.register(s);
		CarRoutes.register(s);
		MoneyRoutes.register(s);
		for (HttpServer h : s.http)
			h.start();
		return s;
	}

	public void stop() {
		for (HttpServer h : http)
			h.stop(0);
		executor.shutdownNow();
	}

	public void route(String path, Route r) {
		routes.put(path, r);
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String context = ex.getHttpContext().getPath();
			String path = ex.getRequestURI().getPath().substring(BASE.equals(context) ? BASE.length() : 1);
			Route r = routes.get(path);
			Object answer = null;
			if (r != null) {
				Req req = Req.parse(path, ex.getRequestURI().getRawQuery(),
						ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
				synchronized (store) {
					answer = r.handle(req);
				}
			}
			if (answer == null)
				send(ex, 404, "text/plain; charset=UTF-8", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
			else if (answer instanceof Raw)
				send(ex, ((Raw) answer).status, ((Raw) answer).contentType, ((Raw) answer).body);
			else
				send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
		} catch (Throwable t) {
			t.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("stub server on " + port);
	}
}
