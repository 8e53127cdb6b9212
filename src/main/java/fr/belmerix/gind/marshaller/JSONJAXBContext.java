/*
 * Converts JAXB objects to JSON and back through MOXy, via one shared instance. A JAXBContext is
 * built per class on first use and cached for good. Each call makes a fresh Marshaller or
 * Unmarshaller and sets its media type to JSON.
 */
package fr.belmerix.gind.marshaller;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.eclipse.persistence.jaxb.JAXBContextFactory;
import org.eclipse.persistence.jaxb.MarshallerProperties;
import org.eclipse.persistence.jaxb.UnmarshallerProperties;

/** JSON through MOXy, the root element as the one key: {"pointTo": {...}} */
public class JSONJAXBContext {
	private static final JSONJAXBContext instance = new JSONJAXBContext();
	/**
	 * Plain HashMap, guarded by the synchronized getContext.
	 */
	private final Map<Class<?>, JAXBContext> contexts = new HashMap<>();

	public static JSONJAXBContext getInstance() {
		return instance;
	}

	/**
	 * Synchronized so concurrent first calls neither build a context twice nor corrupt the map.
	 */
	private synchronized JAXBContext getContext(Class<?> clazz) throws JAXBException {
		if (!this.contexts.containsKey(clazz)) {
			this.contexts.put(clazz, JAXBContextFactory.createContext(new Class<?>[] { clazz }, null));
		}
		return this.contexts.get(clazz);
	}

	public String marshallAnyElement(Object jaxbElement) throws JAXBException {
		// Keyed by the runtime class, so a subclass gets its own context.
		Marshaller marshaller = this.getContext(jaxbElement.getClass()).createMarshaller();
		marshaller.setProperty(MarshallerProperties.MEDIA_TYPE, "application/json");
		StringWriter writer = new StringWriter();
		marshaller.marshal(jaxbElement, writer);
		return writer.toString();
	}

	public <T> T unmarshall(String json, Class<T> clazz) throws JAXBException {
		Unmarshaller unmarshaller = this.getContext(clazz).createUnmarshaller();
		unmarshaller.setProperty(UnmarshallerProperties.MEDIA_TYPE, "application/json");
		// The declared-type unmarshal returns a JAXBElement; getValue unwraps the object.
		return unmarshaller.unmarshal(new StreamSource(new StringReader(json)), clazz).getValue();
	}
}
