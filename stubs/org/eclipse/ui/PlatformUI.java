package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Stands in for the host's running Eclipse workbench, reduced to its main window. */
public final class PlatformUI {

	/** The main window. */
	private static Shell s_shell;

	/** On the host's start: opens its main window. @param title its title */
	public static void open(final String title) {
		s_shell = new Shell(Display.getDefault());
		s_shell.setText(title);
		s_shell.open();
	}

	/** @return the running workbench */
	public static PlatformUI getWorkbench() {
		// Never throws; Eclipse's throws when no workbench runs.
		return new PlatformUI();
	}

	/** @return the active window: the main window */
	public PlatformUI getActiveWorkbenchWindow() {
		return this;
	}

	/** @return the window's shell */
	public Shell getShell() {
		return s_shell;
	}
}
