package net.htmlparser.jericho;

/**
 * A start tag in a {@link Source}, with its attributes.
 */
public final class StartTag extends Segment {

	private final String name;
	private final Attributes attributes = new Attributes();

	StartTag(Source source, int begin, String name) {
		super(source, begin, begin);
		this.name = name;
	}

	/**
	 * Returns the name of this tag in lower case, interned so that it can be compared with the {@link HTMLElementName} constants using <tt>==</tt>.
	 *
	 * @return the name of this tag.
	 */
	public String getName() {
		return this.name;
	}

	public Attributes getAttributes() {
		return this.attributes;
	}

	/**
	 * Returns the decoded value of the attribute with the specified name.
	 *
	 * @return the decoded value of the attribute, or <tt>null</tt> if there is no such attribute or it has no value.
	 */
	public String getAttributeValue(String name) {
		Attribute attribute = attributes.get(name);
		return attribute==null ? null : attribute.getValue();
	}
}
