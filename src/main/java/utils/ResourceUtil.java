/*
 * Reads and writes Java properties files by path, logging I/O errors instead of throwing them.
 */
package utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceUtil {

    private static final Logger LOGGER = LogManager.getLogger(ResourceUtil.class);

    /**
     * Returns an empty Properties when the file is missing or unreadable, so callers cannot tell
     * that case apart from a file lacking the key.
     */
    public static Properties loadProperties(String propertiesFilePath) {
        Properties properties = new Properties();
        try (InputStream inputStream = new FileInputStream(propertiesFilePath)) {
            properties.load(inputStream);
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }
        return properties;
    }

    /**
     * Overwrites the file with the given comment line and a timestamp; comments in the original
     * file are not kept. Returns false only on I/O failure.
     */
    public static boolean storeProperties(String propertiesFilePath, Properties properties) {
        try (OutputStream outputStream = new FileOutputStream(propertiesFilePath)) {
            properties.store(outputStream, "Updated properties.");
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
            return false;
        }
        return true;
    }
}
