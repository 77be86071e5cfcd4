package net.htmlparser.jericho;

/**
 * Encodes and decodes HTML character references.
 */
public final class CharacterReference {

	private CharacterReference() {}

	/**
	 * Writes the characters <tt>&amp; &lt; &gt; "</tt> as <tt>&amp;amp; &amp;lt; &amp;gt; &amp;quot;</tt>.
	 *
	 * @return the encoded text, or <tt>null</tt> if the text is <tt>null</tt>.
	 */
	public static String encode(CharSequence text) {
		if (text==null) return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i=0; i<text.length(); i++) {
			char ch = text.charAt(i);
			if (ch=='&') sb.append("&amp;");
			else if (ch=='<') sb.append("&lt;");
			else if (ch=='>') sb.append("&gt;");
			else if (ch=='"') sb.append("&quot;");
			else sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Reads the references <tt>&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; &amp;nbsp;</tt>, <tt>&amp;#N;</tt> and <tt>&amp;#xH;</tt>.
	 * Any other <tt>&amp;</tt> is left as it is.
	 *
	 * @return the decoded text, or <tt>null</tt> if the text is <tt>null</tt>.
	 */
	public static String decode(CharSequence text) {
		if (text==null) return null;
		String string = text.toString();
		StringBuilder sb = new StringBuilder(string.length());
		int pos = 0;
		for (int ampersandPos; (ampersandPos = string.indexOf('&', pos))!=-1; ) {
			int semicolonPos = string.indexOf(';', ampersandPos);
			int codePoint = (semicolonPos==-1) ? -1 : getCodePoint(string.substring(ampersandPos+1, semicolonPos));
			sb.append(string, pos, ampersandPos);
			if (codePoint==-1) {
				sb.append('&');
				pos = ampersandPos+1;
			} else {
				sb.appendCodePoint(codePoint);
				pos = semicolonPos+1;
			}
		}
		return sb.append(string, pos, string.length()).toString();
	}

	private static int getCodePoint(String name) {
		switch (name) {
			case "amp": return '&';
			case "lt": return '<';
			case "gt": return '>';
			case "quot": return '"';
			case "apos": return '\'';
			case "nbsp": return 0xA0;
		}
		if (!name.startsWith("#")) return -1;
		try {
			int codePoint = (name.startsWith("#x") || name.startsWith("#X")) ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
			return Character.isValidCodePoint(codePoint) ? codePoint : -1;
		} catch (NumberFormatException ex) {
			return -1;
		}
	}
}
