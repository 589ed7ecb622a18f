package plug.language.emi.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a .emi settings file (key=value lines, the keys of PropertyKind); close releases the file.
 */
public class PropertyManager {

	private final Properties properties = new Properties();
	private InputStream stream;

	public PropertyManager(File file) {
		try {
			stream = new FileInputStream(file);
			properties.load(stream);
		} catch (IOException e) {
			System.err.println("EMI property manager exception: " + e.getMessage());
		}
	}

	/**
	 * @return the value of the key, null if the file does not set it
	 */
	public String getProperty(PropertyKind kind) {
		return properties.getProperty(kind.getKey());
	}

	public void close() {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
			System.err.println("EMI property manager exception: " + e.getMessage());
		}
	}
}
