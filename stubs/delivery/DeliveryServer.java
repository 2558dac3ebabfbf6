/*
 * A stand-in for the ad delivery server, not the real ad service: it answers the SDK's requests
 * on 127.0.0.1 from the small inventory in stubs/inventory.txt and serves each ad's creative as a
 * solid-colour PNG, so that the SDK's tests and the example app can run.
 * Start it with: java stubs/delivery/DeliveryServer.java [port]
 */
package delivery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class DeliveryServer {
	public static final int DEFAULT_PORT = 18766;

	/** Every request's parameters, with its path under "path"; the tests read them. */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

	private final List<String[]> inventory = new ArrayList<>();

	private final HttpServer server;

	public DeliveryServer(int port, Path inventoryFile) throws IOException {
		for (String line : Files.readAllLines(inventoryFile)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				inventory.add(line.trim().split("\\s+"));
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new DeliveryServer(port, Path.of("stubs", "inventory.txt"));
		System.out.println("Stand-in delivery server on 127.0.0.1:" + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new LinkedHashMap<>();
		query.put("path", exchange.getRequestURI().getPath());
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		requests.add(query);
		System.out.println("request " + query);

		byte[] body;
		String type = "text/plain";
		String path = query.get("path");
		if (path.startsWith("/creative/")) {
			body = creative(path.substring("/creative/".length()).replace(".png", ""));
			type = "image/png";
		} else if ("AdRequest".equals(query.get("requestAction"))) {
			body = matches(query, "http://" + exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
			type = "text/xml";
		} else {
			body = "ok".getBytes(StandardCharsets.UTF_8);
		}
		int code = body == null ? 404 : 200;
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	/** The match XML for the asked placeholder and keywords, or "false" when nothing matches. */
	private String matches(Map<String, String> query, String base) {
		List<String> keywords = Arrays.asList(query.getOrDefault("keyword", "").split(","));
		int wanted = Integer.parseInt(query.getOrDefault("multiMatch", "1"));
		StringBuilder xml = new StringBuilder();
		int found = 0;
		for (String[] ad : inventory) {
			if (found < wanted && ad[0].equals(query.get("placeHolderName")) && ("-".equals(ad[1]) || keywords.contains(ad[1]))) {
				found++;
				xml.append("<match><flightId>").append(ad[3]).append("</flightId><adId>").append(ad[2]).append("</adId>")
					.append("<creativeUrl>").append(URLEncoder.encode(base + "/creative/" + ad[2] + ".png", StandardCharsets.UTF_8)).append("</creativeUrl>")
					.append("<interactionUrl>").append(URLEncoder.encode(ad[7], StandardCharsets.UTF_8)).append("</interactionUrl>")
					.append("<eventName>").append(ad[6]).append("</eventName>")
					.append("<param name=\"guid\">").append(UUID.randomUUID()).append("</param></match>\n");
			}
		}
		return found == 0 ? "false" : "<matches>\n" + xml + "</matches>";
	}

	/** The ad's creative: a PNG of its size in its colour, or null for an unknown ad. */
	private byte[] creative(String adId) throws IOException {
		for (String[] ad : inventory) {
			if (ad[2].equals(adId)) {
				String[] size = ad[5].split("x");
				BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
				int rgb = new Color(Integer.parseInt(ad[4], 16)).getRGB();
				for (int y = 0; y < image.getHeight(); y++) {
					for (int x = 0; x < image.getWidth(); x++) {
						image.setRGB(x, y, rgb);
					}
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				return png.toByteArray();
			}
		}
		return null;
	}
}
