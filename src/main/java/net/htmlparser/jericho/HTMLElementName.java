/*
 * Holds lower-case HTML element names as constants. Source lowercases and interns each parsed tag
 * name, and these compile-time literals are interned too, so Source can compare tag names against
 * them with == rather than equals.
 */
package net.htmlparser.jericho;

/**
 * The lower-case names of the HTML elements that are compared by name.
 */
public final class HTMLElementName {

	private HTMLElementName() {}

	public static final String A = "a";
	public static final String APPLET = "applet";
	public static final String AREA = "area";
	public static final String BASE = "base";
	public static final String BLOCKQUOTE = "blockquote";
	public static final String BODY = "body";
	public static final String BUTTON = "button";
	public static final String DEL = "del";
	public static final String EMBED = "embed";
	public static final String FORM = "form";
	public static final String FRAME = "frame";
	public static final String HEAD = "head";
	public static final String HTML = "html";
	public static final String IFRAME = "iframe";
	public static final String IMG = "img";
	public static final String INPUT = "input";
	public static final String INS = "ins";
	public static final String LINK = "link";
	/**
	 * Source.getDocumentSpecifiedEncoding looks for a declared charset only in start tags with
	 * this name.
	 */
	public static final String META = "meta";
	public static final String OBJECT = "object";
	public static final String Q = "q";
	/**
	 * After a script or style start tag, fullSequentialParse does not search for tags until the
	 * matching end tag, or the end of the text if there is none.
	 */
	public static final String SCRIPT = "script";
	public static final String STYLE = "style";
	public static final String VIDEO = "video";
}
