package net.htmlparser.jericho;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The text of a {@link Source} with replacements made to some of its segments.
 */
public final class OutputDocument {

	private final Source source;
	// Keyed by the begin of each segment, so a segment that is replaced again keeps only its last replacement.
	private final Map<Segment, CharSequence> replacements = new TreeMap<>(Comparator.comparingInt(Segment::getBegin));

	public OutputDocument(Source source) {
		this.source = source;
	}

	public void replace(Segment segment, CharSequence text) {
		replacements.put(segment, text);
	}

	/**
	 * Returns the source text with all of the replacements made.
	 *
	 * @return the source text with all of the replacements made.
	 */
	@Override public String toString() {
		StringBuilder sb = new StringBuilder(source.text.length());
		int pos = 0;
		for (Map.Entry<Segment, CharSequence> replacement : replacements.entrySet()) {
			Segment segment = replacement.getKey();
			if (segment.getBegin()<pos) continue; // overlaps a replacement already made
			sb.append(source.text, pos, segment.getBegin()).append(replacement.getValue());
			pos = segment.getEnd();
		}
		return sb.append(source.text, pos, source.text.length()).toString();
	}
}
