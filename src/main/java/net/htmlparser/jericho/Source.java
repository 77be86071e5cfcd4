package net.htmlparser.jericho;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The whole text of a document, and the {@link Segment} spanning all of it.
 */
public final class Source extends Segment {

	final String text;
	private ParseText parseText = null; // set in getParseText()
	private List<StartTag> startTags = null; // set in fullSequentialParse()
	private QueueLogger logger = null;

	public Source(String text) {
		super(text.length());
		this.text = text;
	}

	/**
	 * Reads the whole stream, decoded with the charset that the document declares, else UTF-8.
	 */
	public Source(InputStream inputStream) throws IOException {
		this(decode(inputStream.readAllBytes(), null));
	}

	/**
	 * Reads the whole stream of the connection, decoded with the charset named by its <tt>Content-Type</tt> header,
	 * else the one that the document declares, else UTF-8.
	 */
	public Source(HttpURLConnection httpURLConnection) throws IOException {
		this(decode(httpURLConnection.getInputStream().readAllBytes(), getCharset(getCharsetParameter(httpURLConnection.getContentType()))));
	}

	private static String decode(byte[] bytes, Charset charset) {
		// The declared encoding is looked for on a first reading as ISO-8859-1, which keeps every byte.
		if (charset==null) charset = getCharset(new Source(new String(bytes, StandardCharsets.ISO_8859_1)).getDocumentSpecifiedEncoding());
		return new String(bytes, charset!=null ? charset : StandardCharsets.UTF_8);
	}

	private static Charset getCharset(String encoding) {
		if (encoding==null) return null;
		try {
			return Charset.forName(encoding);
		} catch (IllegalArgumentException ex) { // IllegalCharsetNameException or UnsupportedCharsetException
			return null;
		}
	}

	/** For example, <tt>"text/html; charset=ISO-8859-1"</tt> yields <tt>"ISO-8859-1"</tt>. */
	private static String getCharsetParameter(String text) {
		if (text==null) return null;
		int charsetPos = text.toLowerCase().indexOf("charset=");
		if (charsetPos==-1) return null;
		return text.substring(charsetPos+8).trim().split("[;\\s]", 2)[0].replace("\"", "").replace("'", "");
	}

	public void setLogger(QueueLogger logger) {
		this.logger = logger;
	}

	/**
	 * Finds all tags once, from the start of the text to its end.
	 * <p>
	 * End tags, comments, <tt>&lt;!...&gt;</tt> and <tt>&lt;?...&gt;</tt> are passed over, and the text inside
	 * <tt>script</tt> and <tt>style</tt> elements is not searched for tags.
	 */
	public void fullSequentialParse() {
		startTags = new ArrayList<>();
		String parseText = getParseText().toString();
		for (int pos = parseText.indexOf('<'); pos!=-1; pos = parseText.indexOf('<', pos)) {
			char nextChar = pos+1<parseText.length() ? parseText.charAt(pos+1) : ' ';
			int endPos;
			if (Character.isLetter(nextChar)) {
				StartTag startTag = parseStartTag(pos);
				endPos = startTag==null ? -1 : startTag.getEnd();
				if (startTag!=null) {
					startTags.add(startTag);
					if (startTag.getName()==HTMLElementName.SCRIPT || startTag.getName()==HTMLElementName.STYLE) {
						int endTagPos = parseText.indexOf("</"+startTag.getName(), endPos);
						endPos = (endTagPos==-1) ? parseText.length() : endTagPos;
					}
				}
			} else if (parseText.startsWith("<!--", pos)) {
				endPos = parseText.indexOf("-->", pos+4);
				if (endPos!=-1) endPos += 3;
			} else if (nextChar=='/' || nextChar=='!' || nextChar=='?') {
				endPos = parseText.indexOf('>', pos);
				if (endPos!=-1) endPos++;
			} else {
				endPos = pos+1; // a '<' that starts no tag is text
			}
			if (endPos==-1) {
				if (logger!=null) logger.error("Tag or comment at "+getRowColumnVector(pos)+" is not closed");
				break;
			}
			pos = endPos;
		}
	}

	/** Returns <tt>null</tt> if the tag is not closed before the end of the text. */
	private StartTag parseStartTag(int begin) {
		int pos = skipName(begin+1, "/>");
		StartTag startTag = new StartTag(this, begin, text.substring(begin+1, pos).toLowerCase().intern());
		while ((pos = skipWhiteSpace(pos))<text.length()) {
			char ch = text.charAt(pos);
			if (ch=='>') {
				startTag.end = pos+1;
				return startTag;
			}
			if (ch=='/') {
				pos++;
				continue;
			}
			int keyEnd = skipName(pos, "=/>");
			int attributeEnd = keyEnd;
			Segment valueSegment = null;
			int equalsPos = skipWhiteSpace(keyEnd);
			if (equalsPos<text.length() && text.charAt(equalsPos)=='=') {
				int valueBegin = skipWhiteSpace(equalsPos+1);
				if (valueBegin==text.length()) return null;
				char quote = text.charAt(valueBegin);
				if (quote=='"' || quote=='\'') {
					int valueEnd = text.indexOf(quote, valueBegin+1);
					if (valueEnd==-1) return null;
					valueSegment = new Segment(this, valueBegin+1, valueEnd);
					attributeEnd = valueEnd+1;
				} else {
					attributeEnd = skipName(valueBegin, ">");
					valueSegment = new Segment(this, valueBegin, attributeEnd);
				}
			}
			startTag.getAttributes().list.add(new Attribute(startTag, pos, attributeEnd, text.substring(pos, keyEnd).toLowerCase(), valueSegment));
			pos = attributeEnd;
		}
		return null;
	}

	/** Returns the position of the first white space or stop character from <tt>pos</tt>, or the end of the text. */
	private int skipName(int pos, String stopChars) {
		while (pos<text.length() && !Character.isWhitespace(text.charAt(pos)) && stopChars.indexOf(text.charAt(pos))==-1) pos++;
		return pos;
	}

	int skipWhiteSpace(int pos) {
		while (pos<text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
		return pos;
	}

	private List<StartTag> getStartTags() {
		if (startTags==null) fullSequentialParse();
		return startTags;
	}

	public StartTag getFirstStartTag() {
		return getStartTags().isEmpty() ? null : startTags.get(0);
	}

	public StartTag getFirstStartTag(String name) {
		for (StartTag startTag : getStartTags()) {
			if (startTag.getName().equals(name)) return startTag;
		}
		return null;
	}

	/**
	 * Returns the first start tag with the specified attribute holding the specified value.
	 */
	public StartTag getFirstStartTag(String attributeName, String value, boolean valueCaseSensitive) {
		for (StartTag startTag : getStartTags()) {
			String attributeValue = startTag.getAttributeValue(attributeName);
			if (attributeValue!=null && (valueCaseSensitive ? attributeValue.equals(value) : attributeValue.equalsIgnoreCase(value))) return startTag;
		}
		return null;
	}

	/**
	 * Returns every attribute of every start tag, in document order, whose name is one of the {@link URIAttributes.Name} values.
	 */
	public List<Attribute> getURIAttributes() {
		List<Attribute> uriAttributes = new ArrayList<>();
		for (StartTag startTag : getStartTags()) {
			for (Attribute attribute : startTag.getAttributes().list) {
				if (URIAttributes.getName(attribute.getKey())!=null) uriAttributes.add(attribute);
			}
		}
		return uriAttributes;
	}

	/**
	 * Returns the charset of the first <tt>META</tt> element that declares one, either in its <tt>charset</tt> attribute
	 * or in the content of <tt>http-equiv="content-type"</tt>.
	 *
	 * @return the encoding declared by the document, or <tt>null</tt> if there is none.
	 */
	public String getDocumentSpecifiedEncoding() {
		for (StartTag startTag : getStartTags()) {
			if (startTag.getName()!=HTMLElementName.META) continue;
			String charset = startTag.getAttributeValue("charset");
			if (charset!=null) return charset.trim();
			if ("content-type".equalsIgnoreCase(startTag.getAttributeValue("http-equiv"))) {
				charset = getCharsetParameter(startTag.getAttributeValue("content"));
				if (charset!=null) return charset;
			}
		}
		return null;
	}

	public RowColumnVector getRowColumnVector(int pos) {
		int row = 1;
		for (int i = text.indexOf('\n'); i!=-1 && i<pos; i = text.indexOf('\n', i+1)) row++;
		return new RowColumnVector(row, pos-text.lastIndexOf('\n', pos-1), pos);
	}

	public ParseText getParseText() {
		if (parseText==null) parseText = new ParseText(text);
		return parseText;
	}
}
