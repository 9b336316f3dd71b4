package org.knime.core.node;

/** Stands in for the host's (KNIME's) logger: writes level and message to stderr. */
public final class NodeLogger {

	/** @param c the logging class @return a logger */
	public static NodeLogger getLogger(final Class<?> c) {
		return new NodeLogger();
	}

	/** @param message a coding problem */
	public void coding(final Object message) {
		// Always printed; KNIME's logger filters by level.
		System.err.println("CODING " + message);
	}

	/** @param message a coding problem @param t its cause */
	public void coding(final Object message, final Throwable t) {
		coding(message + " (" + t + ")");
	}

	/** @param message an information */
	public void info(final Object message) {
		System.err.println("INFO " + message);
	}

	/** @param message a warning */
	public void warn(final Object message) {
		System.err.println("WARN " + message);
	}
}
