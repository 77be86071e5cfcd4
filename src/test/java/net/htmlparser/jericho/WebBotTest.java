package net.htmlparser.jericho;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebBotTest {

	// path -> {content type, body as ISO-8859-1}; /old redirects, /slow/ answers late, any other path is missing.
	private static final Map<String, String[]> SITE = Map.of(
		"/", new String[] {"text/html", "<html><head><link rel=\"stylesheet\" href=\"/style.css\"></head><body>\n"
			+"<a href=\"/page?x=1#top\">p</a> <img src=\"img.png\"> <a href=\"http://example.invalid/x\">off</a> <a href=\"missing.html\">m</a>\n"
			+"<a href=\"old\">r</a> <a href=\"data.txt\">d</a> <a href=\"plain\">t</a> <a href=\"latin.html\">l</a></body></html>"},
		"/page", new String[] {"text/html", "<a href=\"/\">home</a>"},
		"/style.css", new String[] {"text/css", "@import url(\"/more.css\");\nbody { background: url( /img.png ) }\np { background: url('it%27s.png') }"},
		"/more.css", new String[] {"text/css", "p { color: red }"},
		"/img.png", new String[] {"image/png", "\u0089PNG\u0000\u00ff"},
		"/it's.png", new String[] {"image/png", "quote"},
		"/data.txt", new String[] {"text/html", "<a href=\"/\">home</a>"},
		"/plain", new String[] {"text/html", "caf\u00e9"},
		"/latin.html", new String[] {"text/html", "<meta charset=\"iso-8859-1\"><p>caf\u00e9 &amp; cr\u00e8me</p>\n<!-- not closed"});

	private static HttpServer server;
	private static String base;
	private static volatile String userAgent;

	@Rule public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@BeforeClass public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			if (path.equals("/slow/")) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ex) {
					return;
				}
			}
			String[] page = SITE.getOrDefault(path, new String[] {"text/html", "<p>Gone, <a href=\"/\">home</a></p>"});
			byte[] body = page[1].getBytes(ISO_8859_1);
			exchange.getResponseHeaders().set("Content-Type", page[0]);
			if (path.equals("/old")) exchange.getResponseHeaders().set("Location", "/page?x=1");
			exchange.sendResponseHeaders(path.equals("/old") ? 302 : SITE.containsKey(path) ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:"+server.getAddress().getPort()+"/";
	}

	@AfterClass public static void stopServer() {
		server.stop(0);
	}

	private static String run(String... args) throws Exception {
		PrintStream systemOut = System.out;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		System.setOut(new PrintStream(report, true, "UTF-8"));
		try {
			WebBot.main(args);
		} finally {
			System.setOut(systemOut);
		}
		return report.toString("UTF-8");
	}

	private Path mirror(String... options) throws Exception {
		Path outputFolder = temporaryFolder.newFolder().toPath();
		String[] args = Arrays.copyOf(options, options.length+2);
		args[options.length] = base;
		args[options.length+1] = outputFolder.toString();
		run(args);
		return outputFolder.resolve("127.0.0.1");
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), ISO_8859_1);
	}

	@Test public void mirrorRewritesLinksInsideTheSiteAndCopiesFiles() throws Exception {
		Path site = mirror();
		String index = read(site.resolve("index.html"));
		assertTrue(index, index.contains("href=\"style.css\"") && index.contains("href=\"page.html?x=1#top\"") && index.contains("src=\"img.png\""));
		assertTrue(index.contains("href=\"http://example.invalid/x\""));
		assertTrue(read(site.resolve("page.html")).contains("href=\"index.html\""));
		assertTrue(read(site.resolve("style.css")).startsWith("@import url(\"more.css\");\nbody { background: url( img.png ) }"));
		assertEquals(SITE.get("/more.css")[1], read(site.resolve("more.css")));
		assertEquals(SITE.get("/img.png")[1], read(site.resolve("img.png")));
		assertFalse(Files.exists(site.resolve("missing.html")));
	}

	@Test public void stylesheetLinkToFileNameWithQuoteIsEscaped() throws Exception {
		Path site = mirror();
		assertTrue(read(site.resolve("style.css")).contains("url('it\\'s.png')"));
		assertEquals("quote", read(site.resolve("it's.png")));
	}

	@Test public void linkCheckReportsMissingPageWithItsLinkAndWritesNothing() throws Exception {
		String report = run(base);
		assertTrue(report, report.contains("404 Not Found HTML /missing.html\n  Linked from: "+base+"\n"));
		assertTrue(report.contains("200 OK HTML /page?x=1\n"));
		assertTrue(report.contains("200 OK HTML /latin.html\n  ERROR: Tag or comment at (2,1:"));
		assertTrue(report.contains("Processed HTML: 5, CSS: 2, resources: 3, errors: 1\n"));
		assertFalse(report.contains("Output:"));
		assertFalse(Files.exists(Paths.get("127.0.0.1")));
	}

	@Test public void redirectIsWrittenAsPageRefreshingToLocalTarget() throws Exception {
		String old = read(mirror().resolve("old.html"));
		assertTrue(old, old.contains("<meta http-equiv=\"refresh\" content=\"0;URL=page.html?x=1\" />"));
	}

	@Test public void errorPageContentIsWrittenOnlyWhenAskedFor() throws Exception {
		assertEquals("<p>Gone, <a href=\"index.html\">home</a></p>", read(mirror("-includeErrorPageContent").resolve("missing.html")));
	}

	@Test public void contentTypeRules() throws Exception {
		Path site = mirror();
		assertEquals("<a href=\"index.html\">home</a>", read(site.resolve("data.txt"))); // the header over the link
		assertEquals(SITE.get("/plain")[1], read(site.resolve("plain.html"))); // no tags: copied as a file
		assertEquals(SITE.get("/data.txt")[1], read(mirror("-ignoreServerContentTypeHeader").resolve("data.txt")));
	}

	@Test public void pageDeclaredInISO88591IsWrittenBackInIt() throws Exception {
		assertEquals(SITE.get("/latin.html")[1], read(mirror().resolve("latin.html")));
	}

	@Test public void options() throws Exception {
		Path site = mirror("-noCSS", "-noResources", "-userAgent", "TestBot/1");
		assertTrue(Files.exists(site.resolve("page.html")));
		assertFalse(Files.exists(site.resolve("style.css")) || Files.exists(site.resolve("img.png")));
		assertEquals("TestBot/1", userAgent);
		assertTrue(run("-readTimeoutSeconds", "1", base+"slow").contains("0 null HTML /\n  java.net.SocketTimeoutException"));
		assertTrue(run().startsWith("Usage: "));
	}

	@Test public void poolRethrowsTaskExceptionButNotCancellationOnCloseAndReportsTimes() {
		BlockingThreadPool cancelledPool = new BlockingThreadPool(1, false);
		cancelledPool.submit(() -> {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException ex) {
			}
		}).cancel(true);
		cancelledPool.close();
		BlockingThreadPool blockingThreadPool = new BlockingThreadPool(2);
		blockingThreadPool.submit(() -> {
			throw new IllegalStateException("task failed");
		});
		try {
			blockingThreadPool.close();
			fail();
		} catch (RuntimeException ex) {
			assertEquals("task failed", ex.getCause().getMessage());
		}
		assertTrue(blockingThreadPool.getDebugInfo().contains("ThreadPool total duration: 00:00:0"));
	}
}
