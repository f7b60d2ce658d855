package framework;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Stand-in for the application framework's object register. The context file is a properties file
 * of &lt;name&gt;=&lt;class&gt;: getObject creates the named object on first use and hands the same one
 * out after that, until another context file is set. The framework properties file holds the
 * framework's own settings (TaskPool reads its size there).
 */
public class ObjectRegister {

	private static String contextFilename;
	private static String propertiesFilename;
	private static String applicationPropertiesFilename;
	private static HashMap objects = new HashMap();

	public static synchronized void setContextFilename(String filename) {
		contextFilename = filename;
		objects.clear();
	}

	public static synchronized void setPropertiesFilename(String filename) {
		propertiesFilename = filename;
	}

	public static synchronized void setApplicationPropertiesFilename(String filename) {
		applicationPropertiesFilename = filename;
	}

	public static synchronized Object getObject(String name) {
		Object object = objects.get(name);
		if (object == null) {
			String className = load(contextFilename).getProperty(name);
			if (className == null) {
				throw new IllegalArgumentException("No object named " + name + " in context file " + contextFilename);
			}
			try {
				object = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Unable to create " + name + ": " + e, e);
			}
			objects.put(name, object);
		}
		return object;
	}

	/**
	 * @return the framework settings, empty when no file is set
	 */
	static synchronized Properties getProperties() {
		return propertiesFilename == null ? new Properties() : load(propertiesFilename);
	}

	private static Properties load(String filename) {
		Properties props = new Properties();
		if (filename == null) {
			throw new IllegalStateException("No framework file is set");
		}
		try (FileInputStream in = new FileInputStream(filename)) {
			props.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read framework file " + filename + ": " + e, e);
		}
		return props;
	}
}
