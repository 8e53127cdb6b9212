package fr.belmerix.gind.commons.utils.ws;

import jakarta.xml.ws.Endpoint;
import jakarta.xml.ws.soap.MTOMFeature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;

public abstract class SPIWebServicePrimitives {
	static {
		// MOXy registers as a JAXB provider too: CXF keeps the JAXB runtime it is built on
		System.setProperty("jakarta.xml.bind.JAXBContextFactory", "org.glassfish.jaxb.runtime.v2.JAXBContextFactory");
	}

	/**
	 * LinkedHashMap keeps registration order for publishing; registering a name twice replaces the
	 * earlier implementation.
	 */
	private final Map<String, Object> implementations = new LinkedHashMap<>();
	private final List<Endpoint> endpoints = new ArrayList<>();
	private final List<String> addresses = new ArrayList<>();
	private int port;

	public abstract void onInit(Map<String, Object> context);

	public void registerWSImplementation(String name, Object implementation) {
		this.implementations.put(name, implementation);
	}

	public void start(Map<String, Object> context) {
		this.onInit(context);
		// String.valueOf accepts an Integer or a String; a missing "port" gives "null" and a
		// NumberFormatException.
		this.port = Integer.parseInt(String.valueOf(context.get("port")));
		for (Map.Entry<String, Object> entry : this.implementations.entrySet()) {
			String address = "http://" + context.get("host") + ":" + this.port + "/" + entry.getKey();
			this.endpoints.add(Endpoint.publish(address, entry.getValue(), new MTOMFeature()));
			this.addresses.add(address);
		}
	}

	public void stop() {
		this.endpoints.forEach(Endpoint::stop);
		// Stopping endpoints alone leaves Jetty bound; this releases the port.
		JettyHTTPServerEngineFactory.destroyForPort(this.port);
		this.endpoints.clear();
		this.addresses.clear();
	}

	public List<String> getAllAddresses() {
		// The live list, emptied by stop.
		return this.addresses;
	}
}
