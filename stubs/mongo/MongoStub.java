// Stand-in for a MongoDB server, which is not served here: mongo-java-server's memory backend, reporting the
// collections created with time series options as "type": "timeseries" in listCollections, as MongoDB does.
package mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MongoStub extends MemoryBackend {
	private final Set<String> timeSeries = ConcurrentHashMap.newKeySet();

	@Override
	public Document handleCommand(Channel channel, String database, String command, Document query) {
		Document result = super.handleCommand(channel, database, command, query);
		if (command.equalsIgnoreCase("create") && query.containsKey("timeseries")) {
			timeSeries.add(database + "." + query.get(command));
		} else if (command.equalsIgnoreCase("listCollections")) {
			for (Object collection : (List<?>) ((Document) result.get("cursor")).get("firstBatch")) {
				if (timeSeries.contains(database + "." + ((Document) collection).get("name"))) {
					((Document) collection).put("type", "timeseries");
				}
			}
		}
		return result;
	}

	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MongoStub());
		server.bind("localhost", port);
		return server;
	}

	public static void main(String[] args) {
		System.out.println("MongoDB stand-in listening on " + start(Integer.parseInt(args[0])).getLocalAddress());
	}
}
