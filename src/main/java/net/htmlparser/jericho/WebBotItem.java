package net.htmlparser.jericho;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

public final class WebBotItem implements Closeable {

	public enum Type {
		/** Indicates that the resource is likely to be an HTML document; the <tt>OutputDocument</tt> has had its URIs replaced with landing page file paths. */
		HTML,
		/** Indicates that the resource is likely to be a CSS stylesheet; the <tt>OutputDocument</tt> has had its URIs replaced with the resource file paths. */
		CSS,
		/** Indicates that the resource is likely to be anything other than an HTML document or stylesheet; the <tt>OutputDocument</tt> is null. */
		RESOURCE
	}

	private final WebBotBase webBotBase;
	private final URI sourceURI;
	private final String sourcePathFromBase;
	private final URI linkedFromURI;
	private Type type;
	private final Path outputPath;

	private Source source = null; // set in setSourceAndType()
	private OutputDocument outputDocument = null; // set for Type.HTML and Type.CSS items (and included error pages) in process()
	private Charset outputCharset = null; // set results from processing, used in output()
	private int httpResponseCode = 0; // set in setSourceAndType() and reconnectResource()
	private String httpResponseMessage = null; // set in setSourceAndType() and reconnectResource()
	private HttpURLConnection httpURLConnection = null; // set in openAndConfigureHttpURLConnection()
	private boolean isClosed = false; // set in close(), cleared in reconnectResource()
	private IOException ioException = null; // set and cleared in process() and output()

	private QueueLogger processingQueueLogger = new QueueLogger();
	private QueueLogger htmlParsingQueueLogger = new QueueLogger();
	private QueueLogger refURIQueueLogger = new QueueLogger();

	/**
	 * %s receives the redirect target. The "0;URL=" prefix matches the '=' that processHTML()
	 * searches for in the meta refresh content.
	 */
	private static final String EMULATE_SERVER_SIDE_REDIRECT_HTML = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Emulate server-side redirect</title><meta http-equiv=\"refresh\" content=\"0;URL=%s\" /></head><body></body></html>";

	WebBotItem(WebBotBase webBotBase, URI sourceURI, String siteBaseURIString, Type expectedType, WebBotItem linkedFromItem) {
		this.webBotBase = webBotBase;
		this.sourceURI = sourceURI;
		this.sourcePathFromBase = sourceURI.toString().substring(siteBaseURIString.length() - 1);
		this.type = expectedType;
		this.linkedFromURI = linkedFromItem==null ? null : linkedFromItem.sourceURI;
		// The output path is derived from the expected type at construction, and it is not
		// recomputed when process() later changes the type.
		this.outputPath = webBotBase.getUniqueOutputPath(sourceURI, type);
	}

	/**
	 * Returns the source URI of this item.
	 *
	 * @return the source URI of this item.
	 */
	public URI getSourceURI() {
		return this.sourceURI;
	}

	/**
	 * Returns the path of the source URI starting from, but not including, the site base URI.
	 *
	 * @return the path of the source URI starting from, but not including, the site base URI.
	 */
	public String getSourcePathFromBase() {
		return this.sourcePathFromBase;
	}

	/**
	 * Returns the source URI of the item from which this item was first linked.
	 *
	 * @return the source URI of the item from which this item was first linked, or <tt>null</tt> if there is none.
	 */
	public URI getLinkedFromURI() {
		return this.linkedFromURI;
	}

	/**
	 * Indicates the type of this item.
	 *
	 * @return the type of this item.
	 * @see Type
	 */
	public Type getType() {
		return this.type;
	}

	/**
	 * Returns the (unique) relative path to be used when outputting this item.
	 * <p>
	 * The path is derived from the source URI of this item and depends on the item type.
	 *
	 * @return the (unique) relative path to be used when outputting this item.
	 * @see Type
	 */
	public Path getOutputPath() {
		return this.outputPath;
	}

	/**
	 * Returns the source document of this item.
	 * <p>
	 * If this item represents a {@link Type#HTML} or {@link Type#CSS}, this method returns a <tt>Source</tt> instance.
	 * <p>
	 * Otherwise, it returns <tt>null</tt> to avoid storing large files in memory.
	 *
	 * @return the source document of this item, or <tt>null</tt> if it wasn't loaded.
	 */
	public Source getSource() {
		return this.source;
	}

	/**
	 * Returns the output document of this item.
	 * <p>
	 * If this item represents a {@link Type#HTML} or a {@link Type#CSS} and output is enabled, this method returns an <tt>OutputDocument</tt> instance.
	 * <p>
	 * It returns <tt>null</tt> for any other type, or if output is not enabled.
	 *
	 * @return the output document of this item, or <tt>null</tt> if there is none.
	 */
	public OutputDocument getOutputDocument() {
		return this.outputDocument;
	}

	/**
	 * Sets the charset to be used in the output document.
	 *
	 * @param outputCharset the charset to be used in the output document.
	 */
	public void setOutputCharset(Charset outputCharset) {
		this.outputCharset = outputCharset;
	}

	/**
	 * Returns the charset that was detected in the source document and will now be used here in the output document.
	 * <p>
	 * It is only set and used if this item is {@link Type#HTML} or {@link Type#CSS}.
	 *
	 * @return the charset that was detected in the source document.
	 */
	public Charset getOutputCharset() {
		return this.outputCharset;
	}

	/**
	 * Returns the HTTP response code from the server when this item was loaded.
	 * <p>
	 * For example {@value HttpURLConnection#HTTP_OK}, {@value HttpURLConnection#HTTP_NOT_FOUND} or {@value HttpURLConnection#HTTP_MOVED_PERM}.
	 *
	 * @return the HTTP response code from the server
	 * @see HttpURLConnection
	 */
	public int getHTTPResponseCode() {
		return this.httpResponseCode;
	}

	/**
	 * Indicates whether the HTTP response code received from the server when this item was loaded is an error.
	 * <p>
	 * The return value is <tt>false</tt> if the {@link #getHTTPResponseCode()} method returns {@value HttpURLConnection#HTTP_OK} or a redirect code.
	 *
	 * @return <tt>true</tt> if the HTTP response code is an error, otherwise <tt>false</tt>.
	 */
	public boolean isErrorHTTPResponseCode() {
		// Anything other than 200 or a redirect counts as an error, including other 2xx codes and
		// the initial value 0 before process() has run.
		return httpResponseCode!=HttpURLConnection.HTTP_OK && !isRedirectHTTPResponseCode();
	}

	/**
	 * Indicates whether the HTTP response code received from the server when this item was loaded is a redirect.
	 * <p>
	 * The return value is <tt>true</tt> if {@link #getHTTPResponseCode()} returns
	 * {@value HttpURLConnection#HTTP_MOVED_PERM},
	 * {@value HttpURLConnection#HTTP_MOVED_TEMP},
	 * {@value HttpURLConnection#HTTP_SEE_OTHER},
	 * 307 or 308.
	 *
	 * @return <tt>true</tt> if the HTTP response code is a redirect, otherwise <tt>false</tt>.
	 */
	private boolean isRedirectHTTPResponseCode() {
		return httpResponseCode==HttpURLConnection.HTTP_MOVED_PERM ||
			   httpResponseCode==HttpURLConnection.HTTP_MOVED_TEMP ||
			   httpResponseCode==HttpURLConnection.HTTP_SEE_OTHER ||
			   httpResponseCode==307 ||
			   httpResponseCode==308;
	}

	/**
	 * Returns the HTTP response message from the server when this item was loaded.
	 * <p>
	 * For example "OK" (200), "Not Found" (404) or "Moved Permanently" (301).
	 *
	 * @return the HTTP response message from the server
	 * @see HttpURLConnection
	 */
	public String getHTTPResponseMessage() {
		return this.httpResponseMessage;
	}

	/**
	 * Returns the HTTP URL connection that was last used to get the server response to this item.
	 *
	 * @return the HTTP URL connection that was used to get the server response to this item, or <tt>null</tt> if none was opened.
	 */
	public HttpURLConnection getHttpURLConnection() {
		return this.httpURLConnection;
	}

	/**
	 * Returns the I/O exception that was thrown when processing this item, or <tt>null</tt> if no exception was thrown.
	 *
	 * @return the I/O exception that was thrown when processing this item, or <tt>null</tt> if no exception was thrown.
	 */
	public IOException getIOException() {
		return this.ioException;
	}

	/**
	 * Returns the processing log queue containing the logged messages that were generated when this item was processed.
	 *
	 * @return the log queue containing the logged messages.
	 */
	public Queue<LogItem> getProcessingLog() {
		return this.processingQueueLogger.getQueue();
	}

	/**
	 * Returns the HTML parsing log queue containing the logged messages that were generated when this item was parsed as HTML.
	 *
	 * @return the log queue containing the logged messages.
	 */
	public Queue<LogItem> getHTMLParsingLog() {
		return this.htmlParsingQueueLogger.getQueue();
	}

	/**
	 * Returns the referenced URI log queue containing the logged messages that were generated when any of the referenced URIs in this item were parsed.
	 *
	 * @return the log queue containing the logged messages.
	 */
	public Queue<LogItem> getRefURILog() {
		return this.refURIQueueLogger.getQueue();
	}

	/**
	 * Sets the item type from the server connection.
	 * <p>
	 * Reads and parses the document, finds URIs and adds them to the queue if enabled.
	 * <p>
	 * If output is enabled, creates and updates the output document for HTML and CSS files.
	 */
	public void process() {
		ioException = null;
		try {
			setSourceAndType();
		} catch (IOException ex) {
			ioException = ex;
			return; // don't update counts or perform processing if an exception was caught
		}

		// Sort out exceptional HTTP response codes
		if (isErrorHTTPResponseCode()) {
			webBotBase.processedErrorCount.getAndIncrement();
			webBotBase.inProcessCount.getAndDecrement();
			if (source!=null) {
				// source can be non-null on an error response only when setSourceAndType() read
				// the error body, which it does only under these two conditions.
				assert webBotBase.includeErrorPageContent;
				assert webBotBase.isOutputEnabled();
				source.setLogger(htmlParsingQueueLogger);
				source.fullSequentialParse();
				outputDocument = new OutputDocument(source);
				// Error page bodies are always processed as HTML, whatever the item type.
				processHTML();
			}
			return;
		}

		// If item is HTML but contains no tags, treat it as a resource.
		if (source!=null && type==Type.HTML) {
			source.setLogger(htmlParsingQueueLogger);
			source.fullSequentialParse();
			// A document with no start tags is not HTML. Dropping it closes the connection, so
			// output() must reconnect to copy the body.
			if (source.getFirstStartTag()==null) reconfigureAsResource();
		}

		// If output is enabled, create outputDocument for HTML and CSS items:
		if (webBotBase.isOutputEnabled() && (type==Type.HTML || type==Type.CSS)) {
			// The output document must exist before processHTML() or processCSS(), because URI
			// replacements are applied to it.
			outputDocument = new OutputDocument(source);
		}

		// Process item as HTML or CSS or resource:
		if (type==Type.HTML) {
			// Each path through process() after a successful setSourceAndType() increments exactly
			// one processed counter and decrements inProcessCount once.
			webBotBase.processedHTMLCount.getAndIncrement();
			webBotBase.inProcessCount.getAndDecrement();
			processHTML();
		} else if (type==Type.CSS) {
			webBotBase.processedCSSCount.getAndIncrement();
			webBotBase.inProcessCount.getAndDecrement();
			// With CSS processing disabled, the output document still exists and is written out
			// unchanged.
			if (webBotBase.processCSS) {
				processCSS();
			}
		} else { // RESOURCE
			webBotBase.processedResourceCount.getAndIncrement();
			webBotBase.inProcessCount.getAndDecrement();
		}
	}

	/**
	 * Outputs the document to disk at the output path relative to the output base path.
	 * If this item is a resource and its connection has been closed, it will reopen the connection.
	 */
	public void output() {
		// Only valid once an output base path is set. ioException is reset so that it reflects
		// this call alone.
		if (!webBotBase.isOutputEnabled()) throw new IllegalStateException("Can't call WebBotItem.output() if no OutputBasePath was set");
		ioException = null;
		Path absoluteOutputPath = webBotBase.getOutputBasePath().resolve(outputPath);
		try {
			Files.createDirectories(absoluteOutputPath.getParent());
			if (outputDocument!=null) {
				assert type==Type.HTML || type==Type.CSS || isErrorHTTPResponseCode();
				String outputText = outputDocument.toString();
				// Falls back to UTF-8 when no charset was detected or the detected one could not
				// be loaded.
				Charset charset = (outputCharset!=null) ? outputCharset : StandardCharsets.UTF_8;
				// Any existing file at the path is overwritten in full.
				try (Writer writer = Files.newBufferedWriter(absoluteOutputPath, charset, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
					writer.write(outputText);
				}
			} else {
				assert type==Type.RESOURCE;
				// The stream is gone once close() has run, whether called directly or through
				// reconfigureAsResource(). A fresh request is made before copying.
				if (isClosed) {
					if (!reconnectResource()) {
						ioException = new IOException("Server HTTP response code "+httpResponseCode+" on reconnect attempt");
						return;
					}
				}
				// The body is streamed directly from the connection and is never held in memory.
				Files.copy(httpURLConnection.getInputStream(), absoluteOutputPath, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException ex) {
			ioException = ex;
		}
	}

	/**
	 *  Closes the input stream of the HTTP connection of this item, if any.
	 */
	@Override public void close() {
		try {
			if (httpURLConnection!=null) {
				httpURLConnection.getInputStream().close();
			}
		} catch (IOException ex) {
			// ignored
		}
		// Marked closed even when no connection was opened or closing failed.
		isClosed = true;
	}

	private void processHTML() {
		outputCharset = getCharsetFromHTML();

		// Process URI references:
		URI baseURI = getBaseURI(sourceURI, source);

		List<Attribute> uriAttributes = source.getURIAttributes();

		// check for meta refresh redirect:
		StartTag firstStartTag = source.getFirstStartTag("http-equiv","refresh",false);
		// The == comparison matches only when getName() returns the HTMLElementName constant
		// itself, as with the other tag name comparisons in this class.
		if (firstStartTag!=null && firstStartTag.getName()==HTMLElementName.META) {
			Attribute attribute = firstStartTag.getAttributes().get("content");
			if (attribute!=null) {
				Segment valueSegment = attribute.getValueSegment();
				// This takes the first '=' in the content value. For content="5; URL='next.html'",
				// urlStartPos is 6; the character after it is a single quote, and so is the last
				// character, so both quotes are excluded and the segment covers next.html. Double
				// quotes are not stripped.
				int urlStartPos = valueSegment.toString().indexOf('=');
				// Requires at least one character after the '=', so "0;URL=" with nothing after it
				// queues nothing.
				if (urlStartPos!=-1 && valueSegment.length()>urlStartPos+1) {
					int startQuoteOffset = (valueSegment.charAt(urlStartPos+1)=='\'') ? 1 : 0;
					int endQuoteOffset = (valueSegment.charAt(valueSegment.length()-1)=='\'') ? 1 : 0;
					Segment refSegment = new Segment(source, valueSegment.getBegin()+urlStartPos+1+startQuoteOffset, valueSegment.getEnd()-endQuoteOffset);
					URI refURI = getURIFromSegment(baseURI, refSegment);
					queueNewItemIfNotExistingAndReplaceURIInOutputDocument(refURI, Type.HTML, refSegment);
				}
			}
		}

		// Find and process URIs in style content:
		if (webBotBase.processResources) {
			List<Segment> styleURISegments = source.getStyleURISegments();
			for (Segment styleURISegment : styleURISegments) {
				URI refURI = getURIFromSegment(baseURI, styleURISegment);
				queueNewItemIfNotExistingAndReplaceURIInOutputDocument(refURI, Type.RESOURCE, styleURISegment);
			}
		}

		// Find and process all others:
		for (Attribute attribute : uriAttributes) {
			Segment valueSegment = attribute.getValueSegment();
			if (valueSegment==null || valueSegment.length()==0) continue;
			Type refType = getTypeByAttribute(attribute);
			if (refType==null) continue;
			if (refType==Type.CSS && !webBotBase.processCSS) continue;
			if (refType==Type.RESOURCE && !webBotBase.processResources) continue;
			URI refURI = getURIFromSegment(baseURI, valueSegment);
			queueNewItemIfNotExistingAndReplaceURIInOutputDocument(refURI, refType, valueSegment);
		}
	}

	private void processCSS() {
		outputCharset = getCharsetFromCSS();

		// Process @import directives:
		URI baseURI = sourceURI;
		List<Segment> importURISegments = getImportURISegments();
		for (Segment importURISegment : importURISegments) {
			URI refURI = getURIFromSegment(baseURI, importURISegment);
			queueNewItemIfNotExistingAndReplaceURIInOutputDocument(refURI, Type.CSS, importURISegment);
		}

		// Process all URI references as resources:
		List<Segment> styleURISegments = source.getStyleURISegments();
		for (Segment styleURISegment : styleURISegments) {
			URI refURI = getURIFromSegment(baseURI, styleURISegment);
			queueNewItemIfNotExistingAndReplaceURIInOutputDocument(refURI, Type.RESOURCE, styleURISegment);
		}
	}

	private List<Segment> getImportURISegments() {
		String sourceText = source.toString();
		// This is a plain text search, so it also matches "@import" inside comments or strings.
		int importPos = sourceText.indexOf("@import");
		if (importPos==-1) return Collections.emptyList();
		List<Segment> importURISegments = new ArrayList<>();
		do {
			// Scanning starts just past "@import", which is 7 characters long. Only the rest of
			// that line is searched for the URL, and the next search resumes at the end of the
			// line, so a second @import on the same line is not found.
			int endOfLinePos = getEitherCharPos(sourceText, importPos+7, sourceText.length(), '\n', '\r');
			if (endOfLinePos==-1) endOfLinePos = sourceText.length();
			// Only the first url(...) on the line is used. If there is none, the quoted form
			// @import "x.css" is tried next.
			List<Segment> lineURISegments = new Segment(source, importPos+7, endOfLinePos).getStyleURISegments();
			if (!lineURISegments.isEmpty()) {
				importURISegments.add(lineURISegments.get(0));
			} else {
				Segment quotedURISegment = getQuotedURISegment(sourceText, importPos+7, endOfLinePos);
				if (quotedURISegment!=null) {
					importURISegments.add(quotedURISegment);
				} else {
					processingQueueLogger.error("CSS @import rule at "+source.getRowColumnVector(importPos)+" is not followed by a URL");
				}
			}
			importPos = sourceText.indexOf("@import", endOfLinePos);
		} while (importPos!=-1);
		return importURISegments;
	}

	private Segment getQuotedURISegment(String sourceText, int startPos, int endPos) {
		// The opening and closing quotes may be different kinds, and either kind can end the
		// match. The returned segment excludes the quotes.
		int quotePos = getEitherCharPos(sourceText, startPos, endPos, '"', '\'');
		if (quotePos==-1) return null;
		int endQuotePos = getEitherCharPos(sourceText, quotePos+1, endPos, '"', '\'');
		if (endQuotePos==-1) return null;
		return new Segment(source, quotePos+1, endQuotePos);
	}

	private static int getEitherCharPos(String text, int startPos, int endPos, char ch1, char ch2) {
		// startPos is inclusive and endPos exclusive. Returns -1 when neither character occurs in
		// the range.
		for (int pos=startPos; pos<endPos; pos++) {
			char ch = text.charAt(pos);
			if (ch==ch1 || ch==ch2) return pos;
		}
		return -1;
	}

	private boolean looksLikeBinaryData(Source source) {
		// A NUL character within the first 1000 characters of the parse text is taken as a sign of
		// binary content.
		return source.getParseText().indexOf((char)0, 0, 1000)!=-1;
	}

	private void setSourceAndType() throws IOException {
		assert source == null;
		assert type != null;
		openAndConfigureHttpURLConnection();
		// HTTP redirects are followed automatically for all items except HTML items, for which the redirect is emulated below.
		httpURLConnection.setInstanceFollowRedirects(type!=Type.HTML);
		httpResponseCode = httpURLConnection.getResponseCode();
		httpResponseMessage = httpURLConnection.getResponseMessage();
		if (httpResponseCode==HttpURLConnection.HTTP_OK) {
			if (!webBotBase.ignoreServerContentTypeHeader) {
				String contentType = httpURLConnection.getContentType();
				if (contentType!=null) {
					// When present and not ignored, the server content type overrides the type
					// expected from the referencing link.
					type = getTypeByContentType(contentType);
				}
			}
			// Anything the server sends as an attachment is treated as a resource.
			String contentDisposition = httpURLConnection.getHeaderField("Content-Disposition");
			if (contentDisposition != null && contentDisposition.startsWith("attachment")) {
				type = Type.RESOURCE;
			}
			if (type==Type.RESOURCE) {
				// do not load source document into memory if it is a resource.
				// It may be copied to disk later in output().
			} else {
				source = new Source(httpURLConnection); // Reads and parses the entire text from the open httpURLConnection stream.
				if (looksLikeBinaryData(source)) {
					processingQueueLogger.error("Unexpected binary data detected, treating as a resource file rather than HTML");
					reconfigureAsResource();
				}
			}
		} else if (isRedirectHTTPResponseCode()) {
			// Only HTML items reach this point, since redirects are followed automatically for all other types.
			// The redirect is emulated with a meta refresh document so that the target is queued as a new item.
			if (type!=Type.HTML) throw new IllegalStateException("HttpURLConnection.getInstanceFollowRedirects() should be true. Actual value is "+httpURLConnection.getInstanceFollowRedirects()+" and HTTP response code was "+httpResponseCode);
			String redirectURIString = httpURLConnection.getHeaderField("Location");
			type = Type.HTML;
			// The Location value is character-encoded so it can sit inside the content attribute.
			// processHTML() later reads it back as a meta refresh and queues the target as a new
			// HTML item.
			source = new Source(String.format(EMULATE_SERVER_SIDE_REDIRECT_HTML, CharacterReference.encode(redirectURIString)));
			processingQueueLogger.info("Redirect to "+redirectURIString);
		} else {
			// The response from the server is an error, but HttpURLConnection can still allow us to read additional error content.
			// This is read only if error page content is to be included in the output.
			if (webBotBase.includeErrorPageContent && webBotBase.isOutputEnabled()) {
				// getErrorStream() returns null when the server sent no error body. In that case
				// source stays null and process() only updates the counts.
				InputStream errorInputStream = httpURLConnection.getErrorStream();
				if (errorInputStream!=null) {
					source = new Source(errorInputStream); // Reads and parses the entire text from the open errorInputStream.
				}
			}
		}
	}

	/**
	 * Causes this item to be treated as a resource file rather than an HTML file, which happens if it is found to be binary or to contain no tags.
	 */
	private void reconfigureAsResource() {
		type = Type.RESOURCE;
		// The parsed text is discarded and the stream closed, so output() will reopen the
		// connection and stream the content straight to disk.
		source = null;
		close();
	}

	private void openAndConfigureHttpURLConnection() throws IOException {
		httpURLConnection = (HttpURLConnection)sourceURI.toURL().openConnection();
		if (webBotBase.userAgent!=null) {
			httpURLConnection.setRequestProperty("User-Agent", webBotBase.userAgent);
		}
		httpURLConnection.setRequestProperty("Pragma", "no-cache");
		httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
		// The read timeout setting is used for both connecting and reading. For example, 30
		// seconds gives 30000 ms. A value of 0 means no timeout.
		httpURLConnection.setConnectTimeout(webBotBase.readTimeoutSeconds*1000);
		httpURLConnection.setReadTimeout(webBotBase.readTimeoutSeconds*1000);
	}

	private URI getBaseURI(URI sourceURI, Source source) {
		StartTag baseStartTag = source.getFirstStartTag(HTMLElementName.BASE);
		if (baseStartTag==null) return sourceURI;
		String baseURIString = baseStartTag.getAttributeValue("href");
		if (baseURIString==null) return sourceURI;
		try {
			// A relative base href is resolved against the document URI. An invalid one is logged
			// and the document URI is used instead.
			return sourceURI.resolve(new URI(baseURIString.trim()));
		} catch (URISyntaxException ex) {
			refURIQueueLogger.error("Invalid URI in BASE element at "+source.getRowColumnVector(baseStartTag.getBegin())+": "+baseURIString);
			return sourceURI;
		}
	}

	private URI getURIFromSegment(URI baseURI, Segment uriSegment) {
		// HTML attribute values may contain character references such as &amp;, so they are
		// decoded first. CSS text is taken as is.
		String uriString = (type==Type.HTML) ? CharacterReference.decode(uriSegment) : uriSegment.toString();
		String trimmedURIString = uriString.trim();
		// String.trim() returns the same instance when there is nothing to trim, so the reference
		// comparison is true only when whitespace was actually removed.
		if (uriString!=trimmedURIString) {
			refURIQueueLogger.error("Whitespace surrounding URI at "+source.getRowColumnVector(uriSegment.getBegin())+": "+uriString);
			uriString = trimmedURIString;
		}
		// The prefix check is case-sensitive. URIs with these schemes are never queued or
		// rewritten.
		if (uriString.startsWith("javascript:") || uriString.startsWith("mailto:") || uriString.startsWith("data:") || uriString.startsWith("classid:")) return null;
		// Fragments are removed so that links to different anchors on the same page resolve to a
		// single queued item.
		uriString = removeFragmentIdentifier(uriString);
		try {
			return baseURI.resolve(new URI(uriString)); // also constructs the URI to ensure it is valid
		} catch (URISyntaxException ex) {
			// if uriString is incorrectly encoded, construction will result in a java.net.URISyntaxException
			refURIQueueLogger.error("Invalid URI at "+source.getRowColumnVector(uriSegment.getBegin())+": "+uriString);
			return null;
		}
	}

	private void queueNewItemIfNotExistingAndReplaceURIInOutputDocument(URI refURI, Type refType, Segment refSegment) {
		if (refURI==null) return;
		assert refURI.getFragment()==null; // The fragment identifier should have already been removed in removeFragmentIdentifier().
		// A null path means nothing was returned to link to, so the segment is left as it is.
		Path refOutputPath = webBotBase.queueNewItemIfNotExistingAndGetOutputPath(refURI, refType, this);
		if (refOutputPath==null || !webBotBase.isOutputEnabled()) { // No output path was returned or output is disabled - no edit is required in the output document
			return;
		}
		// Produces a link relative to this item's own directory. For example, with an output path
		// of "a/b/page.html" and a referenced path of "a/img/x.png", the result is "../img/x.png".
		Path outputPathDir = outputPath.getParent();
		Path relativeRefOutputPath = outputPathDir.relativize(refOutputPath);
		// On Windows the path separator is a backslash, but URIs always need forward slashes.
		String relativeRefOutputURI = relativeRefOutputPath.toString().replace('\\', '/');
		// Unreserved and reserved ASCII characters pass through, and every other UTF-8 byte is
		// percent-encoded. For example, "my file.png" becomes "my%20file.png".
		String encodedRelativeRefOutputURI = encodeURI(relativeRefOutputURI); // Encoded to ensure the resulting URI is valid according to RFC3986.
		if (encodedRelativeRefOutputURI.indexOf('\'')!=-1) { // The replacement output URI (without query string) contains a quote(') character
			// This encoding is required to prevent ' characters in the replacement URI from conflicting with ' quotes in the source document.
			if (type==Type.HTML) {
				// Written as a character reference so it cannot end a single-quoted attribute
				// value.
				encodedRelativeRefOutputURI = encodedRelativeRefOutputURI.replace("'", "&#39;");
			} else if (type==Type.CSS) {
				// Written as the CSS escape \' so it cannot end a quoted url() string.
				encodedRelativeRefOutputURI = encodedRelativeRefOutputURI.replace("'", "\\'");
			}
		}
		// The raw query is copied from the reference, not re-escaped. Only HTML character encoding
		// is added for HTML items.
		String queryString = refURI.getRawQuery(); // We also have to handle the query string manually since the above refURI construction may have gone wrong if something in the query string was incorrectly escaped and we don't want to modify it.
		if (type==Type.HTML) {
			if (queryString!=null) {
				encodedRelativeRefOutputURI += '?' + CharacterReference.encode(queryString);
			}
			// The fragment is taken from the original segment text at its last '#', matching
			// removeFragmentIdentifier(), and is put back after the local link.
			String refURIWithFragmentIdentifier = CharacterReference.decode(refSegment);
			int lastHashPos = refURIWithFragmentIdentifier.lastIndexOf('#');
			if (lastHashPos!=-1) {
				String encodedFragmentIdentifier = CharacterReference.encode(refURIWithFragmentIdentifier.substring(lastHashPos+1));
				encodedRelativeRefOutputURI += '#' + encodedFragmentIdentifier;
			}
		} else { // Type.CSS
			// Leave the query string un-encoded
			if (queryString!=null) encodedRelativeRefOutputURI += '?' + queryString;
		}
		outputDocument.replace(refSegment, encodedRelativeRefOutputURI);
	}

	/**
	 * The reconnect always follows redirects, and only a final 200 counts as success. isClosed is
	 * cleared first so that a later close() marks it again.
	 */
	private boolean reconnectResource() throws IOException {
		isClosed = false;
		openAndConfigureHttpURLConnection();
		httpURLConnection.setInstanceFollowRedirects(true);
		httpResponseCode = httpURLConnection.getResponseCode();
		httpResponseMessage = httpURLConnection.getResponseMessage();
		return httpResponseCode==HttpURLConnection.HTTP_OK;
	}

	private Charset getCharsetFromHTML() {
		return getCharsetFromEncoding(source.getDocumentSpecifiedEncoding());
	}

	private Charset getCharsetFromCSS() {
		String sourceText = source.toString();
		final String charsetSpecifier = "@charset \"";
		// Recognised only at the very start of the text, with exactly one space and a double
		// quote. For example, '@charset "UTF-8";' yields "UTF-8".
		if (!sourceText.startsWith(charsetSpecifier)) return null;
		int endQuotePos = sourceText.indexOf('"', charsetSpecifier.length());
		if (endQuotePos==-1) return null;
		String encoding = sourceText.substring(charsetSpecifier.length(), endQuotePos);
		return getCharsetFromEncoding(encoding);
	}

	private Charset getCharsetFromEncoding(String encoding) {
		if (encoding==null) return null;
		try {
			// Returning null on either failure below makes output() fall back to UTF-8.
			return Charset.forName(encoding);
		} catch (IllegalCharsetNameException ex) {
			processingQueueLogger.error("Invalid charset \""+encoding+"\" specified in document, using default instead");
			return null;
		} catch (UnsupportedCharsetException ex) {
			processingQueueLogger.warn("Unsupported charset \""+encoding+"\" specified in document, using default instead");
			return null;
		}
	}

	private static Type getTypeByAttribute(Attribute attribute) {
		StartTag startTag = attribute.getStartTag();
		if (startTag==null) return null;
		String tagName = startTag.getName();
		String attributeNameString = attribute.getKey();
		String attributeValue = attribute.getValue();
		if (attributeValue==null) return null;
		attributeValue = attributeValue.trim();
		if (attributeValue.length()==0) return null;
		// Values starting with '#' refer to the same page and are never queued.
		if (attributeValue.charAt(0)=='#') return null;
		URIAttributes.Name uriAttributeName = URIAttributes.getName(attributeNameString);
		if (uriAttributeName==null) return null;
		if (uriAttributeName==URIAttributes.Name.href) {
			if (tagName==HTMLElementName.A) return getTypeByAttributeValue(attributeValue);
			if (tagName==HTMLElementName.AREA) return getTypeByAttributeValue(attributeValue);
			if (tagName==HTMLElementName.BASE) return null; // ignore URI as it is already used within getBaseURI()
			if (tagName==HTMLElementName.LINK) {
				// An explicit type attribute takes precedence over rel or rev. A LINK with none of
				// the three is treated as a resource.
				String mimeType = startTag.getAttributeValue("type");
				if (mimeType!=null) return getTypeByMIMEType(mimeType);
				String rel = startTag.getAttributeValue("rel");
				if (rel==null) rel = startTag.getAttributeValue("rev");
				if (rel!=null) {
					String relLowerCase = rel.toLowerCase();
					// contains() also matches values such as "alternate stylesheet".
					if (relLowerCase.contains("stylesheet")) return Type.CSS;
					if (relLowerCase.startsWith("schema")) return Type.RESOURCE;
					return getTypeByAttributeValue(attributeValue);
				} else {
					return Type.RESOURCE;
				}
			}
			return getTypeByAttributeValue(attributeValue);
		} else if (uriAttributeName==URIAttributes.Name.src) {
			if (tagName==HTMLElementName.EMBED) return getTypeByMIMEType(startTag);
			if (tagName==HTMLElementName.FRAME) return Type.HTML; // For robustness, always treat FRAME src as HTML.
			if (tagName==HTMLElementName.IFRAME) return Type.HTML; // For robustness, always treat IFRAME src as HTML.
			return Type.RESOURCE;
		} else if (uriAttributeName==URIAttributes.Name.action) {
			if (tagName==HTMLElementName.FORM) return Type.HTML; // For robustness, always treat FORM action as HTML.
			return null; // tagName==HTMLElementName.BUTTON or INPUT, no reason to process this
		} else if (uriAttributeName==URIAttributes.Name.usemap) {
			return null; // IMG usemap is only an identifier, no reason to process this
		} else if (uriAttributeName==URIAttributes.Name.archive) {
			if (tagName==HTMLElementName.APPLET) return Type.RESOURCE;
			if (tagName==HTMLElementName.OBJECT) return Type.RESOURCE;
			return null;
		} else if (uriAttributeName==URIAttributes.Name.background) {
			if (tagName==HTMLElementName.BODY) return Type.RESOURCE;
			return null;
		} else if (uriAttributeName==URIAttributes.Name.cite) {
			if (tagName==HTMLElementName.BLOCKQUOTE) return Type.HTML;
			if (tagName==HTMLElementName.DEL) return Type.HTML;
			if (tagName==HTMLElementName.INS) return Type.HTML;
			if (tagName==HTMLElementName.Q) return Type.HTML;
			return null;
		} else if (uriAttributeName==URIAttributes.Name.classid) {
			if (tagName==HTMLElementName.OBJECT) return null; // The string usually implies that the item is compressed in an archive with the other items, so it is not necessary to process it as a stand-alone item.
			return null;
		} else if (uriAttributeName==URIAttributes.Name.codebase) {
			// OBJECT codebase - this is only referenced if a classid is used, and then it's usually compressed in an archive with the other items.
			// APPLET codebase - this is a (deprecated) path that is prepended to a node value to make an absolute URI, since it is an incomplete path it does not make sense to process it as a standalone item.
			return null;
		} else if (uriAttributeName==URIAttributes.Name.data) {
			if (tagName==HTMLElementName.OBJECT) return Type.RESOURCE;
			return null;
		} else if (uriAttributeName==URIAttributes.Name.longdesc) {
			if (tagName==HTMLElementName.IMG) return Type.HTML;
			if (tagName==HTMLElementName.FRAME) return Type.HTML;
			if (tagName==HTMLElementName.IFRAME) return Type.HTML;
			return null;
		} else if (uriAttributeName==URIAttributes.Name.profile) {
			if (tagName==HTMLElementName.HEAD) return Type.RESOURCE;
			return null;
		} else if (uriAttributeName==URIAttributes.Name.formaction) {
			if (tagName==HTMLElementName.BUTTON) return Type.HTML;
			if (tagName==HTMLElementName.INPUT) return Type.HTML;
			return null;
		} else if (uriAttributeName==URIAttributes.Name.manifest) {
			if (tagName==HTMLElementName.HTML) return Type.RESOURCE;
			return null;
		} else if (uriAttributeName==URIAttributes.Name.poster) {
			if (tagName==HTMLElementName.VIDEO) return Type.RESOURCE;
			return null;
		} else {
			return null;
		}
	}

	private static Type getTypeByMIMEType(StartTag startTag) {
		String mimeType = startTag.getAttributeValue("type");
		if (mimeType==null) return Type.RESOURCE;
		return getTypeByMIMEType(mimeType);
	}

	private static Type getTypeByMIMEType(String mimeType) {
		assert mimeType!=null;
		String mimeTypeLowerCase = mimeType.toLowerCase().trim();
		if (mimeTypeLowerCase.equals("text/css")) return Type.CSS;
		if (mimeTypeLowerCase.equals("text/html")) return Type.HTML;
		if (mimeTypeLowerCase.startsWith("application")) { // sometimes type="application/x-shockwave-flash" is specified
			if (mimeTypeLowerCase.equals("application/xhtml+xml")) return Type.HTML; // this is the official XHTML mime type.
			return Type.RESOURCE;
		}
		return Type.RESOURCE;
	}

	private static Type getTypeByContentType(String contentType) {
		assert contentType!=null;
		String mimeType = contentType;
		int semicolonPos = contentType.indexOf(';');
		// Drops parameters. For example, "text/html; charset=UTF-8" becomes "text/html", and
		// trimming happens in getTypeByMIMEType().
		if (semicolonPos!=-1) mimeType = contentType.substring(0, semicolonPos);
		return getTypeByMIMEType(mimeType);
	}

	private static Type getTypeByAttributeValue(String attributeValue) {
		assert attributeValue!=null && attributeValue.length()!=0 && attributeValue.charAt(0)!='#';
		// The check is case-sensitive and runs before the query test, so "x.php?f=a.css" is
		// treated as CSS.
		if (attributeValue.endsWith(".css")) return Type.CSS;
		if (attributeValue.indexOf('?')!=-1) return Type.HTML; // If it has a query string, then its a dynamic page and very likely to be HTML (if not then it will be processed and copied as a resource file anyway).
		String filename = attributeValue;
		int hashPos = filename.indexOf('#');
		if (hashPos!=-1) filename = filename.substring(0, hashPos);
		int lastSlashPos = filename.lastIndexOf('/');
		if (lastSlashPos!=-1) filename = filename.substring(lastSlashPos+1);
		int lastDotPos = filename.lastIndexOf('.');
		// Paths with no extension, such as "/about" or "/about/", and names ending in '.', such as
		// "page.", are assumed to be HTML.
		if (lastDotPos==-1) return Type.HTML;
		String extension = filename.substring(lastDotPos+1).toLowerCase();
		if (extension.length()==0) return Type.HTML;
		// The extension is lowercased before lookup, so the set must hold lowercase entries.
		if (WebBot.htmlExtensionSet.contains(extension)) return Type.HTML;
		return Type.RESOURCE;
	}

	private static String removeFragmentIdentifier(String uriString) {
		int lastHashPos = uriString.lastIndexOf('#');
		if (lastHashPos==-1) return uriString;
		return uriString.substring(0, lastHashPos);
	}

	private static final String HEX = "0123456789ABCDEF";

	private static final String encodeURI(String text) {
		if (text == null) return null;
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte c : bytes) {
			if (isURIUnreservedChar(c) || isURIReservedChar(c)) {
				sb.append((char)c);
			} else {
				// Masking with 0x0F makes negative bytes work. For example, the UTF-8 byte 0xC3 is
				// -61 as a Java byte; shifted right by 4 it is -4, and -4 & 0x0F gives 0xC, so the
				// output is "%C3".
				sb.append('%').append(HEX.charAt((c >> 4) & 0x0F)).append(HEX.charAt(c & 0x0F));
			}
		}
		return sb.toString();
	}

	private static final boolean isURIUnreservedChar(byte c) {
		return    c>='a' && c<='z'
				|| c>='A' && c<='Z'
				|| c>='0' && c<='9'
				|| c=='~'
				|| c=='_'
				|| c=='-'
				|| c=='.';
	}
	
	private static final boolean isURIReservedChar(byte c) {
		return    c==':'
				|| c=='/'
				|| c=='?'
				|| c=='#'
				|| c=='['
				|| c==']'
				|| c=='@'
				|| c=='!'
				|| c=='$'
				|| c=='&'
				|| c=='\''
				|| c=='('
				|| c==')'
				|| c=='*'
				|| c=='+'
				|| c==','
				|| c==';'
				|| c=='=';
	}

	// currently unused
	private static final String encodeFilename(String text) {
		if (text == null) return null;
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte c : bytes) {
			if (c=='<' || c=='>' || c==':' || c=='\"' || c=='/' || c=='\\' || c=='|' || c=='?' || c=='*') {
				sb.append('%').append(HEX.charAt((c >> 4) & 0x0F)).append(HEX.charAt(c & 0x0F));
			} else {
				sb.append((char)c);
			}
		}
		return sb.toString();
	}
}
