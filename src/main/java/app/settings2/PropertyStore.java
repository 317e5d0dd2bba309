package app.settings2;

import app.logging.LogConfig;

import com.elviro.common.ExtendedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * final class internally used to get properties from/save properties to filesystem.
 * One cached instance is kept per file name.
 */
public final class PropertyStore {
    /**
     * Shared by all instances; read and write failures are logged here and never thrown.
     */
    private static Logger log = LogConfig.getLogger(PropertyStore.class);

    private static final String DEFAULT_FILE = "config/history";

    private String fileName = "";

    private Properties properties = null;

    /**
     * Flag that determines whether fileName passed is fully qualified
     */
    private boolean absolute = false;

    /**
     * Cache of every instance created, searched linearly by getFileName(), so renaming a store
     * with setFileName changes which name finds it.
     */
    private static Vector instances = new Vector();

    private PropertyStore(String fileName) {
        if (fileName != null) {
            this.fileName = fileName;
        }
    }

    /**
     * Get a PropertyStore instance with given fileName.
     *
     * @param fileName name of the properties file
     * @return the cached or newly created instance
     */
    public static PropertyStore getInstance(String fileName) {
        // Stored names are never null, so equals is safe. A null argument never matches and adds a
        // new entry with an empty name on each call.
        int size = instances.size();
        for (int i = 0; i < size; i++) {
            PropertyStore store = (PropertyStore) instances.elementAt(i);
            if (store.getFileName().equals(fileName)) {
                return store;
            }
        }
        PropertyStore instance = new PropertyStore(fileName);
        instances.addElement(instance);
        return instance;
    }

    /**
     * Default instance with fileName DEFAULT_FILE.
     *
     * @return the default instance
     */
    public static PropertyStore getDefault() {
        return getInstance(DEFAULT_FILE);
    }

    /**
     * Clear all cached instances.
     */
    public static void clearInstances() {
        instances.clear();
    }

    /**
     * Load properties with config entries.
     *
     * @return properties
     */
    public Properties loadProperties() {
        // Loaded once: later calls return the same object, even after the file changes on disk,
        // and save() writes this object.
        if (properties != null) {
            return properties;
        }

        // Assigned before reading, so a failed read still returns an empty set and is not retried
        // on the next call.
        properties = new ExtendedProperties();

        try {
            FileInputStream fis = null;
            File file = null;
            // A relative name resolves against user.dir, e.g. "config/history" becomes user.dir +
            // separator + "config/history".
            if (absolute) {
                file = new File(fileName);
            } else {
                file = new File(System.getProperties().
                                getProperty("user.dir") +
                                File.separator + fileName);
            }

            // Create directory if necessary and create empty config file
            File parent = file.getParentFile();
            // Creating the folders and an empty file lets the read below succeed on first run. A
            // name without a directory part gets no file created.
            if (parent != null && !file.exists()) {
                if (!parent.exists())
                    parent.mkdirs(); // Creates the folders
                file.createNewFile();
            }

            fis = new FileInputStream(file);
            try {
                properties.load(fis);
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            log.error(e, e);
        }

        return properties;
    }

    /**
     * Save properties to filesystem.
     */
    public synchronized void save() {
        // Expects loadProperties to have run first. Otherwise properties is null, nothing is
        // written and the exception is only logged.
        storeProperties(properties);
    }

    /**
     * Save given properties to filesystem.
     *
     * @param properties properties to write
     */
    private synchronized void storeProperties(Properties properties) {
        try {
            FileOutputStream fos = null;
            File file = null;
            if (absolute) {
                file = new File(fileName);
            } else {
                file = new File(System.getProperties().
                                getProperty("user.dir") +
                                File.separator + fileName);
            }
            // Replaces the whole file and creates no folders; only loadProperties creates them.
            fos = new FileOutputStream(file);
            try {
                properties.store(fos, "history");
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            log.error(e, e);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isAbsolute() {
        return absolute;
    }

    /**
     * Properties are cached after the first load, so changing this later only moves where save()
     * writes.
     */
    public void setAbsolute(boolean absolute) {
        this.absolute = absolute;
    }
}
