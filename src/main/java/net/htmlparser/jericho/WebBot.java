package net.htmlparser.jericho;

import java.net.URI;
import java.nio.file.Paths;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Mirrors a web site into a local folder, or with no output folder only checks its links.
 */
public final class WebBot extends WebBotBase {

	/** The lower-case extensions of the files that are HTML pages. */
	static final Set<String> htmlExtensionSet = Set.of("html", "htm", "xhtml", "shtml", "php", "asp", "aspx", "jsp");

	private static final String USAGE = "Usage: java -cp target/classes net.htmlparser.jericho.WebBot [-noCSS] [-noResources] [-includeErrorPageContent] [-ignoreServerContentTypeHeader] [-userAgent TEXT] [-readTimeoutSeconds N] <siteBaseURI> [<outputFolder>]";

	public static void main(String[] args) throws InterruptedException {
		WebBot webBot = new WebBot();
		int argIndex = 0;
		for (; argIndex<args.length && args[argIndex].startsWith("-"); argIndex++) {
			String option = args[argIndex];
			if (option.equals("-noCSS")) webBot.processCSS = false;
			else if (option.equals("-noResources")) webBot.processResources = false;
			else if (option.equals("-includeErrorPageContent")) webBot.includeErrorPageContent = true;
			else if (option.equals("-ignoreServerContentTypeHeader")) webBot.ignoreServerContentTypeHeader = true;
			else if (option.equals("-userAgent") && argIndex+1<args.length) webBot.userAgent = args[++argIndex];
			else if (option.equals("-readTimeoutSeconds") && argIndex+1<args.length) webBot.readTimeoutSeconds = Integer.parseInt(args[++argIndex]);
			else break;
		}
		if (argIndex==args.length || args[argIndex].startsWith("-")) {
			System.out.println(USAGE);
			return;
		}
		// WebBotItem cuts the site base off the URI of each item by its length and keeps its final '/'.
		webBot.siteBaseURIString = args[argIndex].endsWith("/") ? args[argIndex] : args[argIndex]+'/';
		if (argIndex+1<args.length) webBot.outputBasePath = Paths.get(args[argIndex+1]);
		webBot.crawl();
	}

	private void crawl() throws InterruptedException {
		queueNewItemIfNotExistingAndGetOutputPath(URI.create(siteBaseURIString), WebBotItem.Type.HTML, null);
		BlockingThreadPool blockingThreadPool = new BlockingThreadPool();
		while (true) {
			// inProcessCount drops before a page queues its links, so the end is found from the pool instead:
			// with no task active before the queue is looked at, nothing can add to the queue afterwards.
			int activeThreadCount = blockingThreadPool.getActiveThreadCount();
			WebBotItem item = queue.poll();
			if (item!=null) {
				blockingThreadPool.submit(() -> processItem(item));
			} else if (activeThreadCount==0) {
				break;
			} else {
				Thread.sleep(10);
			}
		}
		blockingThreadPool.close();
		System.out.println("Processed HTML: "+processedHTMLCount+", CSS: "+processedCSSCount+", resources: "+processedResourceCount+", errors: "+processedErrorCount);
		System.out.println(blockingThreadPool.getDebugInfo());
	}

	private void processItem(WebBotItem item) {
		item.process();
		boolean written = false;
		if (item.getIOException()!=null) {
			processedErrorCount.getAndIncrement();
			inProcessCount.getAndDecrement();
		} else if (isOutputEnabled() && !(item.isErrorHTTPResponseCode() && item.getOutputDocument()==null)) {
			item.output();
			written = item.getIOException()==null;
		}
		item.close();
		StringBuilder sb = new StringBuilder();
		sb.append(item.getHTTPResponseCode()).append(' ').append(item.getHTTPResponseMessage()).append(' ').append(item.getType()).append(' ').append(item.getSourcePathFromBase()).append('\n');
		if (written) sb.append("  Output: ").append(item.getOutputPath()).append('\n');
		if (item.isErrorHTTPResponseCode() && item.getLinkedFromURI()!=null) sb.append("  Linked from: ").append(item.getLinkedFromURI()).append('\n');
		if (item.getIOException()!=null) sb.append("  ").append(item.getIOException()).append('\n');
		for (Queue<LogItem> log : List.of(item.getProcessingLog(), item.getHTMLParsingLog(), item.getRefURILog())) {
			for (LogItem logItem : log) sb.append("  ").append(logItem).append('\n');
		}
		System.out.print(sb); // one item at a time
	}
}
