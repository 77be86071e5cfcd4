package net.htmlparser.jericho;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The settings and counters of a web bot, and the queue of its items.
 */
public abstract class WebBotBase {

	final AtomicInteger processedHTMLCount = new AtomicInteger();
	final AtomicInteger processedCSSCount = new AtomicInteger();
	final AtomicInteger processedResourceCount = new AtomicInteger();
	final AtomicInteger processedErrorCount = new AtomicInteger();
	final AtomicInteger inProcessCount = new AtomicInteger(); // items queued but not yet processed

	boolean processCSS = true;
	boolean processResources = true;
	boolean includeErrorPageContent = false;
	boolean ignoreServerContentTypeHeader = false;
	String userAgent = null; // null uses the JDK's own User-Agent
	int readTimeoutSeconds = 30;

	String siteBaseURIString = null; // always ends in '/'
	Path outputBasePath = null; // null if output is not enabled

	final Queue<WebBotItem> queue = new ConcurrentLinkedQueue<>();
	private final Map<URI, WebBotItem> itemMap = new HashMap<>();
	private final Set<Path> outputPathSet = new HashSet<>();

	public boolean isOutputEnabled() {
		return outputBasePath!=null;
	}

	public Path getOutputBasePath() {
		return this.outputBasePath;
	}

	/**
	 * Queues a new item for the URI if it is inside the site and has not been queued before.
	 *
	 * @return the output path of the item for the URI, or <tt>null</tt> if the URI is outside the site.
	 */
	synchronized Path queueNewItemIfNotExistingAndGetOutputPath(URI uri, WebBotItem.Type type, WebBotItem linkedFromItem) {
		if (!uri.toString().startsWith(siteBaseURIString)) return null;
		WebBotItem item = itemMap.get(uri);
		if (item==null) {
			item = new WebBotItem(this, uri, siteBaseURIString, type, linkedFromItem);
			itemMap.put(uri, item);
			inProcessCount.getAndIncrement();
			queue.add(item);
		}
		return item.getOutputPath();
	}

	/**
	 * Returns an output path that no other item has, made of the host name and the decoded path of the URI.
	 * <p>
	 * For example <tt>http://example.com/a/</tt> gives <tt>example.com/a/index.html</tt>, and a second item
	 * with the same path gives <tt>example.com/a/index-2.html</tt>.
	 */
	synchronized Path getUniqueOutputPath(URI uri, WebBotItem.Type type) {
		String path = uri.getPath();
		if (path.isEmpty() || path.endsWith("/")) path += "index.html";
		String pathLowerCase = path.toLowerCase();
		if (type==WebBotItem.Type.HTML && !pathLowerCase.endsWith(".html") && !pathLowerCase.endsWith(".htm")) path += ".html";
		if (type==WebBotItem.Type.CSS && !pathLowerCase.endsWith(".css")) path += ".css";
		int extensionPos = path.lastIndexOf('.');
		if (extensionPos<path.lastIndexOf('/')) extensionPos = path.length();
		Path outputPath = Paths.get(uri.getHost()+path);
		for (int i=2; !outputPathSet.add(outputPath); i++) {
			outputPath = Paths.get(uri.getHost()+path.substring(0, extensionPos)+'-'+i+path.substring(extensionPos));
		}
		return outputPath;
	}
}
