package org.eclipse.ui.preferences;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.core.runtime.preferences.IScopeContext;

/** Stands in for the host's Eclipse preference store: the values of one qualifier. */
public class ScopedPreferenceStore {

	/** All values, keyed "qualifier/key". */
	private static final Properties VALUES = new Properties();
	/** Folder where the host keeps its preferences. */
	private static Path s_folder;
	/** The qualifier. */
	private final String m_qualifier;

	/** @param context the scope @param qualifier the qualifier */
	public ScopedPreferenceStore(final IScopeContext context, final String qualifier) {
		// The scope is ignored; Eclipse keeps values per scope and qualifier.
		m_qualifier = qualifier;
	}

	/** On the host's start: reads the customization file. @param file the file @param folder the preference folder */
	public static void load(final Path file, final Path folder) throws IOException {
		VALUES.clear();
		s_folder = folder;
		try (Reader reader = Files.newBufferedReader(file)) {
			VALUES.load(reader);
		}
	}

	/** @param name the key @return its value, "" when unset */
	public String getString(final String name) {
		return VALUES.getProperty(m_qualifier + "/" + name, "");
	}

	/** @param name the key @return its value, false when unset */
	public boolean getBoolean(final String name) {
		return Boolean.parseBoolean(getString(name));
	}

	/** @param name the key @param value its new value */
	public void setValue(final String name, final boolean value) {
		VALUES.put(m_qualifier + "/" + name, String.valueOf(value));
	}

	/** Writes the qualifier's values as &lt;qualifier&gt;.prefs into the host's preference folder. */
	public void save() {
		final Properties values = new Properties();
		VALUES.stringPropertyNames().stream().filter(key -> key.startsWith(m_qualifier + "/"))
				.forEach(key -> values.put(key.substring(m_qualifier.length() + 1), VALUES.get(key)));
		try (Writer writer = Files.newBufferedWriter(s_folder.resolve(m_qualifier + ".prefs"))) {
			values.store(writer, null);
		} catch (IOException e) {
			// Eclipse's save declares IOException instead.
			throw new UncheckedIOException(e);
		}
	}
}
