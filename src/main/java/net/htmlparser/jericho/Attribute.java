package net.htmlparser.jericho;

/**
 * An attribute of a {@link StartTag}, spanning its name and value.
 */
public final class Attribute extends Segment {

	private final StartTag startTag;
	private final String key;
	private final Segment valueSegment;

	Attribute(StartTag startTag, int begin, int end, String key, Segment valueSegment) {
		super(startTag.source, begin, end);
		this.startTag = startTag;
		this.key = key;
		this.valueSegment = valueSegment;
	}

	/**
	 * Returns the name of this attribute in lower case.
	 *
	 * @return the name of this attribute in lower case.
	 */
	public String getKey() {
		return this.key;
	}

	/**
	 * Returns the segment of the value inside its quotes.
	 *
	 * @return the segment of the value inside its quotes, or <tt>null</tt> if this attribute has no value.
	 */
	public Segment getValueSegment() {
		return this.valueSegment;
	}

	/**
	 * Returns the value, decoded by {@link CharacterReference#decode(CharSequence)}.
	 *
	 * @return the decoded value, or <tt>null</tt> if this attribute has no value.
	 */
	public String getValue() {
		return CharacterReference.decode(valueSegment);
	}

	public StartTag getStartTag() {
		return this.startTag;
	}
}
