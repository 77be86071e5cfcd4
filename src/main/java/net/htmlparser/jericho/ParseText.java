package net.htmlparser.jericho;

/**
 * A lower-case copy of the text of a {@link Source}, with each character at the same position as in the source.
 */
public final class ParseText {

	private final String text;

	ParseText(String sourceText) {
		char[] chars = sourceText.toCharArray();
		for (int i=0; i<chars.length; i++) chars[i] = Character.toLowerCase(chars[i]);
		this.text = new String(chars);
	}

	/**
	 * Returns the position of the first occurrence of the character from <tt>fromPos</tt> up to, but not including, <tt>toPos</tt>.
	 * <p>
	 * A <tt>toPos</tt> past the end of the text means the end.
	 *
	 * @return the position of the character, or -1 if it was not found.
	 */
	public int indexOf(char ch, int fromPos, int toPos) {
		int pos = text.indexOf(ch, fromPos);
		return (pos<Math.min(toPos, text.length())) ? pos : -1;
	}

	@Override public String toString() {
		return text;
	}
}
