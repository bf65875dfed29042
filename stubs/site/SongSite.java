// Stand-in for the two song sites the app reads, which can't be reached from here: the song-list
// site (index.php, the movie in spage) that MovieSongs reads, and the search site (<query>.html,
// '_' for each space) whose results Searchresult parses, with the mp3 files those results link
// to. JDK only; run it from the project's root as
//     java stubs/site/SongSite.java PORT
// (PORT 0 takes a free port; the one taken is printed). The app reaches it as its HTTP proxy
// (http.proxyHost=127.0.0.1, http.proxyPort=PORT): requests come with absolute URIs, so the
// addresses in the code stay as they are. Every answer is built from the catalogue beside it,
// stubs/site/catalogue.txt.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SongSite {
	record Song(String movie, String name, int seconds, int kbps) {
		String file() {
			return name.replace(' ', '_') + ".mp3";
		}

		String length() {
			return String.format("%d:%02d", seconds / 60, seconds % 60);
		}
	}

	static final int[] BIT_RATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

	static List<Song> catalogue = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Path.of("stubs/site/catalogue.txt"))) {
			String[] f = line.split("\\|");
			if (line.startsWith("#") || f.length != 4) {
				continue;
			}
			String[] length = f[2].trim().split(":");
			catalogue.add(new Song(f[0].trim(), f[1].trim(),
					Integer.parseInt(length[0]) * 60 + Integer.parseInt(length[1]), Integer.parseInt(f[3].trim())));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", SongSite::answer);
		server.start();
		System.out.println("SongSite on port " + server.getAddress().getPort());
	}

	static void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		byte[] body = null;
		String type = "text/html; charset=utf-8";
		int status = 200;
		if (path.equals("/index.php")) {
			body = songList(spage(uri.getRawQuery()), host);
		} else if (path.endsWith(".html")) {
			body = search(path.substring(1, path.length() - 5).replace('_', ' ').trim(), host);
		} else if (path.startsWith("/mp3/")) {
			for (Song song : catalogue) {
				if (path.equals("/mp3/" + song.file())) {
					body = mp3(song);
					type = "audio/mpeg";
				}
			}
		}
		if (body == null) {
			body = "Not found".getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
			status = 404;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}

	static String spage(String query) {
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("spage=")) {
				return URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8).trim();
			}
		}
		return "";
	}

	/** The movie's page: one row a song, after the site's own "Play all" row. */
	static byte[] songList(String movie, String host) {
		StringBuilder page = new StringBuilder("<html><body><h1>" + movie + "</h1>\n<table>\n");
		page.append("<tr><td><div id=\"general\"><span><a href=\"#\">Play all</a></span></div></td></tr>\n");
		for (Song song : catalogue) {
			if (song.movie().equalsIgnoreCase(movie)) {
				page.append("<tr><td><div id=\"general\"><span><a href=\"http://").append(host).append("/mp3/")
						.append(song.file()).append("\">").append(song.name()).append("</a></span></div></td></tr>\n");
			}
		}
		return page.append("</table>\n</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The search page: a block for each song whose name holds the query, its link on this site. */
	static byte[] search(String query, String host) {
		StringBuilder page = new StringBuilder("<html><body><h1>Results for " + query + "</h1>\n");
		for (Song song : catalogue) {
			if (!query.isEmpty() && song.name().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
				page.append("<div class=\"mp3\">\n<!-- info mp3 here -->\n")
						.append(song.kbps()).append(" kbps<br />\n")
						.append(song.length()).append(" min<br />\n")
						.append(String.format(Locale.ROOT, "%.2f", mp3Size(song) / 1048576.0)).append(" mb\t\t\t</div>\n")
						.append("<b>").append(song.name()).append("</b> (").append(song.movie()).append(")\n")
						.append("<a href=\"http://").append(host).append("/mp3/").append(song.file()).append("\">Download</a>\n</div>\n");
			}
		}
		return page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A silent mono MPEG-1 Layer III stream, 44.1 kHz, of the song's length and bit rate. */
	static byte[] mp3(Song song) {
		int frame = frameSize(song);
		byte[] data = new byte[mp3Size(song)];
		for (int at = 0; at + 4 <= data.length; at += frame) {
			data[at] = (byte) 0xFF;
			data[at + 1] = (byte) 0xFB;
			data[at + 2] = (byte) ((Arrays.binarySearch(BIT_RATES, song.kbps()) + 1) << 4);
			data[at + 3] = (byte) 0xC4;
		}
		return data;
	}

	static int frameSize(Song song) {
		return 144000 * song.kbps() / 44100;
	}

	static int mp3Size(Song song) {
		return song.seconds() * 44100 / 1152 * frameSize(song);
	}
}
