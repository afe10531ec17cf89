/*
 * Stand-in for the two web services that Translator calls: the translation page
 * (POST http://translate.google.com) and the spelling suggestions (GET http://www.google.com/search?...&output=xml).
 * It is not those services: it is an HTTP proxy on 127.0.0.1 that answers both itself, translating word by word from
 * a small English to Spanish word list and correcting a few common misspellings.
 * Start: java stubs/standin/ServicesStandIn.java PORT
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServicesStandIn {

	static final Map<String, String> EN_ES = Map.ofEntries(Map.entry("hello", "hola"), Map.entry("friend", "amigo"),
			Map.entry("good", "bueno"), Map.entry("night", "noche"), Map.entry("the", "el"), Map.entry("cat", "gato"),
			Map.entry("is", "es"), Map.entry("black", "negro"), Map.entry("where", "dónde"), Map.entry("house", "casa"),
			Map.entry("my", "mi"), Map.entry("water", "agua"));

	static final Map<String, String> MISSPELLINGS = Map.of("teh", "the", "recieve", "receive", "freind", "friend",
			"wierd", "weird", "adress", "address");

	/**
	 * Listens on 127.0.0.1 at the port given.
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		serve(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()));
	}

	/**
	 * Answers each connection of the server in a thread of its own, one request each.
	 * 
	 * @param server
	 * @throws IOException
	 */
	public static void serve(ServerSocket server) throws IOException {
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> {
				try (socket) {
					answer(socket.getInputStream(), socket.getOutputStream());
				} catch (IOException ex) {
					System.err.println("stand-in: " + ex.getMessage());
				}
			}).start();
		}
	}

	/**
	 * Reads one proxy request, whose line holds the whole URL, and writes the answer.
	 */
	static void answer(InputStream in, OutputStream out) throws IOException {
		String target = readLine(in).split(" ")[1];
		int length = 0;
		for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
			if (header.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(header.substring(15).trim());
		}
		String body;
		String type;
		if (target.contains("/search?")) {
			String sentence = form(target.substring(target.indexOf('?') + 1)).getOrDefault("q", "");
			String corrected = replaceWords(sentence, MISSPELLINGS);
			type = "text/xml";
			body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GSP>"
					+ (corrected.equals(sentence) ? "" : "<Spelling><Suggestion>" + escape(corrected)
							+ "</Suggestion></Spelling>") + "</GSP>";
		} else {
			Map<String, String> fields = form(new String(in.readNBytes(length), StandardCharsets.UTF_8));
			String text = fields.getOrDefault("text", "");
			type = "text/html";
			body = "<html><head><meta charset=\"UTF-8\"></head><body><span id=\"result_box\">"
					+ escape(fields.getOrDefault("langpair", "").equals("en|es") ? replaceWords(text, EN_ES) : text)
					+ "</span></body></html>";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "; charset=UTF-8\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	/**
	 * Replaces each word found in the list, keeping the case of its first letter.
	 */
	static String replaceWords(String text, Map<String, String> words) {
		Matcher mat = Pattern.compile("\\p{L}+").matcher(text);
		StringBuilder result = new StringBuilder();
		while (mat.find()) {
			String word = mat.group();
			String replacement = words.getOrDefault(word.toLowerCase(), word);
			if (Character.isUpperCase(word.charAt(0)))
				replacement = Character.toUpperCase(replacement.charAt(0)) + replacement.substring(1);
			mat.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		mat.appendTail(result);
		return result.toString();
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			if (b != '\r')
				line.write(b);
		}
		return line.toString(StandardCharsets.US_ASCII);
	}

}
