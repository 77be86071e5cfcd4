package net.htmlparser.jericho;

/**
 * A logged message and its level, printed as <tt>LEVEL: message</tt>.
 */
public final class LogItem {

	private final String level;
	private final String message;

	LogItem(String level, String message) {
		this.level = level;
		this.message = message;
	}

	@Override public String toString() {
		return level+": "+message;
	}
}
