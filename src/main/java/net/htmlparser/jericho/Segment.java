package net.htmlparser.jericho;

import java.util.ArrayList;
import java.util.List;

/**
 * A span <tt>[begin, end)</tt> of the text of a {@link Source}.
 */
public class Segment implements CharSequence {

	final Source source;
	final int begin;
	int end; // set once a start tag has been parsed to its end

	public Segment(Source source, int begin, int end) {
		this.source = source;
		this.begin = begin;
		this.end = end;
	}

	/** Constructs the segment spanning the whole of the <tt>Source</tt> that is being constructed. */
	Segment(int end) {
		this.source = (Source)this;
		this.begin = 0;
		this.end = end;
	}

	public int getBegin() {
		return this.begin;
	}

	public int getEnd() {
		return this.end;
	}

	@Override public int length() {
		return end-begin;
	}

	@Override public char charAt(int index) {
		return source.text.charAt(begin+index);
	}

	@Override public CharSequence subSequence(int start, int end) {
		return toString().subSequence(start, end);
	}

	@Override public String toString() {
		return source.text.substring(begin, end);
	}

	/**
	 * Returns the segments of the URIs inside each <tt>url(...)</tt> in this segment, in order.
	 * <p>
	 * White space and one pair of quotes around a URI are not part of its segment.
	 *
	 * @return the segments of the URIs inside each <tt>url(...)</tt> in this segment.
	 */
	public List<Segment> getStyleURISegments() {
		List<Segment> styleURISegments = new ArrayList<>();
		String parseText = source.getParseText().toString();
		for (int pos = parseText.indexOf("url(", begin); pos!=-1 && pos<end; pos = parseText.indexOf("url(", pos)) {
			int uriBegin = source.skipWhiteSpace(pos+4);
			int closePos = parseText.indexOf(')', uriBegin);
			if (closePos==-1 || closePos>=end) break;
			int uriEnd = closePos;
			while (uriEnd>uriBegin && Character.isWhitespace(parseText.charAt(uriEnd-1))) uriEnd--;
			char quote = parseText.charAt(uriBegin);
			if (uriEnd-uriBegin>=2 && (quote=='"' || quote=='\'') && parseText.charAt(uriEnd-1)==quote) {
				uriBegin++;
				uriEnd--;
			}
			styleURISegments.add(new Segment(source, uriBegin, uriEnd));
			pos = closePos+1;
		}
		return styleURISegments;
	}
}
