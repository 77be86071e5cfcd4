package net.htmlparser.jericho;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes of a {@link StartTag}, in the order that they appear.
 */
public final class Attributes {

	final List<Attribute> list = new ArrayList<>();

	/**
	 * Returns the first attribute with the specified name, in any case.
	 *
	 * @return the first attribute with the specified name, or <tt>null</tt> if there is none.
	 */
	public Attribute get(String name) {
		for (Attribute attribute : list) {
			if (attribute.getKey().equalsIgnoreCase(name)) return attribute;
		}
		return null;
	}
}
