package net.htmlparser.jericho;

/**
 * The names of the HTML attributes that can hold a URI.
 */
public final class URIAttributes {

	private URIAttributes() {}

	public enum Name {
		href, src, action, usemap, archive, background, cite, classid, codebase, data, longdesc, profile, formaction, manifest, poster
	}

	/**
	 * Returns the URI attribute name matching the specified attribute name, in any case.
	 *
	 * @return the URI attribute name, or <tt>null</tt> if the attribute does not hold a URI.
	 */
	public static Name getName(String attributeName) {
		for (Name name : Name.values()) {
			if (name.name().equalsIgnoreCase(attributeName)) return name;
		}
		return null;
	}
}
