/*
 * Static helpers that connect to MongoDB from a context map and copy whole collections to and from
 * gzip files. dump writes each listed collection to dir/<collection>.gz, one extended JSON
 * document a line. restore reads those files back and inserts every line as a document. Extended
 * mode keeps BSON types such as dates and ObjectIds across the round trip.
 */
package fr.belmerix.gind.storage.mongodb;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

public class StorageImpl {
	public static String getMongoUri(Map<String, Object> context) {
		// A missing key puts "null" into the URI.
		return "mongodb://" + context.get("mongodb-database-host") + ":" + context.get("mongodb-database-port");
	}

	public static MongoClient createMongoClient(Map<String, Object> context) {
		return MongoClients.create(getMongoUri(context));
	}

	/** One extended JSON document a line, in dir/<collection>.gz */
	public static void dump(String uri, String database, List<String> collections, File dir) throws IOException {
		// Extended mode so Document.parse in restore gets back the same BSON types.
		JsonWriterSettings extendedJson = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();
		// One client for the whole call, closed by the try.
		try (MongoClient client = MongoClients.create(uri)) {
			for (String collection : collections) {
				// FileOutputStream overwrites an existing file; closing the writer finishes the
				// gzip stream.
				try (Writer writer = new OutputStreamWriter(
						new GZIPOutputStream(new FileOutputStream(new File(dir, collection + ".gz"))), UTF_8)) {
					for (Document doc : client.getDatabase(database).getCollection(collection).find()) {
						// toJson does not indent, so each document fits on one line.
						writer.write(doc.toJson(extendedJson) + "\n");
					}
				}
			}
		}
	}

	public static void restore(String uri, String database, List<String> collections, File dir) throws IOException {
		try (MongoClient client = MongoClients.create(uri)) {
			for (String collection : collections) {
				MongoCollection<Document> coll = client.getDatabase(database).getCollection(collection);
				// A missing file throws FileNotFoundException, and later collections are left
				// alone.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(
						new GZIPInputStream(new FileInputStream(new File(dir, collection + ".gz"))), UTF_8))) {
					// Lines are added to what the collection already holds; a document whose _id
					// already exists makes insertOne throw.
					reader.lines().forEach(line -> coll.insertOne(Document.parse(line)));
				}
			}
		}
	}
}
