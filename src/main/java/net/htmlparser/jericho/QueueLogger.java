package net.htmlparser.jericho;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A logger that adds each message to a queue, which can be read from another thread.
 */
public final class QueueLogger {

	private final Queue<LogItem> queue = new ConcurrentLinkedQueue<>();

	public void error(String message) {
		queue.add(new LogItem("ERROR", message));
	}

	public void warn(String message) {
		queue.add(new LogItem("WARN", message));
	}

	public void info(String message) {
		queue.add(new LogItem("INFO", message));
	}

	public Queue<LogItem> getQueue() {
		return this.queue;
	}
}
