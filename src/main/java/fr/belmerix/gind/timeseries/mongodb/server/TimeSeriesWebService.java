/*
 * Publishes a TimeSeriesMongoDBServer as the "timeseries" implementation within the
 * SPIWebServicePrimitives lifecycle. onInit receives the start context and builds the
 * MongoDB-backed server from it. The create factories start an instance on a local default
 * configuration.
 */
package fr.belmerix.gind.timeseries.mongodb.server;

import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.storage.client.MongoConstant;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class TimeSeriesWebService extends SPIWebServicePrimitives {

	public TimeSeriesWebService() throws Exception {
		super();
	}

	@Override
	public void onInit(Map<String, Object> context) {
		try {
			this.registerWSImplementation("timeseries", new TimeSeriesMongoDBServer(context));
		} catch (UnknownHostException e) {
			throw new RuntimeException(e);
		}
	}

	public static TimeSeriesWebService create(final int port) throws Exception {
		return create(port, MongoConstant.DEFAULT_MONGODB_PORT);
	}

	/**
	 * Starts with a local MongoDB database named "gind" with authentication off; the MongoDB port
	 * is stored as a string, while the service port stays an int.
	 */
	public static TimeSeriesWebService create(final int port, final int mongodb_port) throws Exception {
		TimeSeriesWebService wsStorage = new TimeSeriesWebService();
		wsStorage.start(new HashMap<String, Object>() {
			{
				put("host", "localhost");
				put("port", port);
				put("mongodb-database-name", "gind");
				put("mongodb-database-host", "localhost");
				put("mongodb-database-port", String.valueOf(mongodb_port));
				put("mongodb-database-auth_enabled", "false");
			}
		});
		return wsStorage;
	}
}
