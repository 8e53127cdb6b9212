/*
 * Loads a properties file into a key-sorted map of String values; getProperties hands out the live
 * map, so changes reach every holder.
 */
package fr.belmerix.gind.launcher;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class Configuration {
    private final Map<String, Object> properties = new TreeMap<>();

    public Configuration(String path) throws IOException {
        Properties props = new Properties();
        try (Reader reader = new FileReader(path)) {
            props.load(reader);
        }
        props.forEach((key, value) -> properties.put((String) key, value));
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
