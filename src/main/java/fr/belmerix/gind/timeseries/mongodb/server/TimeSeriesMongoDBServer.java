/*
 * Serves the timeseries SOAP operations on one MongoDB database opened in the constructor. Each
 * point arrives as a GJaxbPointTo and is stored as a document whose pointTo field holds the
 * marshalled point and whose time field holds its timestamp. The point's measurement names the
 * collection it goes to. Update and delete find points by pointTo.eventId, and query turns stored
 * pointTo subdocuments back into objects. Collection listing uses the listCollections command,
 * while dump and restore move gzip archives between fixed local directories and the database
 * through StorageImpl.
 */
package fr.belmerix.gind.timeseries.mongodb.server;

import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.TimeSeriesGranularity;
import com.mongodb.client.model.TimeSeriesOptions;
import com.mongodb.client.model.Updates;

import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.storage.mongodb.StorageImpl;
import fr.belmerix.gind.timeseries.FaultMessage;
import fr.belmerix.gind.timeseries.GJaxbCreateTimeseriesCollection;
import fr.belmerix.gind.timeseries.GJaxbCreateTimeseriesCollectionResponse;
import fr.belmerix.gind.timeseries.GJaxbDelete;
import fr.belmerix.gind.timeseries.GJaxbDeleteAll;
import fr.belmerix.gind.timeseries.GJaxbDeleteAllResponse;
import fr.belmerix.gind.timeseries.GJaxbDeleteResponse;
import fr.belmerix.gind.timeseries.GJaxbDumpTimeseriesCollection;
import fr.belmerix.gind.timeseries.GJaxbDumpTimeseriesCollectionResponse;
import fr.belmerix.gind.timeseries.GJaxbField;
import fr.belmerix.gind.timeseries.GJaxbGetTimeseriesCollectionNames;
import fr.belmerix.gind.timeseries.GJaxbGetTimeseriesCollectionNamesResponse;
import fr.belmerix.gind.timeseries.GJaxbPointTo;
import fr.belmerix.gind.timeseries.GJaxbQuery;
import fr.belmerix.gind.timeseries.GJaxbQueryResponse;
import fr.belmerix.gind.timeseries.GJaxbRestoreTimeseriesCollection;
import fr.belmerix.gind.timeseries.GJaxbRestoreTimeseriesCollectionResponse;
import fr.belmerix.gind.timeseries.GJaxbTag;
import fr.belmerix.gind.timeseries.GJaxbUpdate;
import fr.belmerix.gind.timeseries.GJaxbUpdateResponse;
import fr.belmerix.gind.timeseries.GJaxbWrite;
import fr.belmerix.gind.timeseries.GJaxbWriteResponse;
import fr.belmerix.gind.timeseries.Timeseries;

import jakarta.activation.DataHandler;
import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.soap.SOAPBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.eclipse.persistence.tools.file.FileUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(portName = "timeseriesEndpointSOAP", serviceName = "timeseriesService", targetNamespace = "http://www.gind.belmerix.fr/timeseries/", wsdlLocation = "wsdl/timeseries.wsdl", endpointInterface = "fr.belmerix.gind.timeseries.Timeseries")
@BindingType(SOAPBinding.SOAP11HTTP_BINDING)
public class TimeSeriesMongoDBServer implements Timeseries {
	private static Logger LOG = LoggerFactory.getLogger(TimeSeriesMongoDBServer.class.getName());

	/**
	 * Classification given to each collection by getCollectionsNamesByType, based on the type
	 * reported by listCollections.
	 */
	public enum COLLECTION_TYPE {
		DOCUMENT, TIME_SERIES
	};

	/**
	 * The client and database are opened once in the constructor and shared by every operation.
	 */
	private MongoClient client = null;
	private MongoDatabase db = null;

	/**
	 * The URI and database name are kept because dump and restore go through StorageImpl with them
	 * rather than through the client.
	 */
	private String mongo_uri = null;
	private String database_name = null;

	/**
	 * Reads the database name from "mongodb-database-name"; the URI and client are derived by
	 * StorageImpl from the same context map.
	 */
	public TimeSeriesMongoDBServer(Map<String, Object> context) throws UnknownHostException {
		this.database_name = (String) context.get("mongodb-database-name");
		this.mongo_uri = StorageImpl.getMongoUri(context);

		this.client = StorageImpl.createMongoClient(context);
		this.db = client.getDatabase(this.database_name);

		// pinging to establish a connection and validate it
		try {
			Bson command = new BsonDocument("ping", new BsonInt64(1));
			db.runCommand(command);
			System.out.println("Connected successfully to server.");
		} catch (MongoException me) {
			System.err.println("An error occurred while attempting to run a command: " + me);
		}
	}

	/**
	 * Synchronized so two concurrent callers cannot both pass the existence check and both try to
	 * create the same collection.
	 */
	@Override
	public synchronized GJaxbCreateTimeseriesCollectionResponse createTimeseriesCollection(
			GJaxbCreateTimeseriesCollection parameters) throws FaultMessage {
		// "time" is the timeField that write fills and "pointTo" is the metaField, matching the
		// shape of the documents write inserts.
		TimeSeriesOptions tsOptions = new TimeSeriesOptions("time");
		tsOptions.metaField("pointTo");
		tsOptions.granularity(TimeSeriesGranularity.SECONDS);
		CreateCollectionOptions collOptions = new CreateCollectionOptions().timeSeriesOptions(tsOptions);
		// Only time-series collections are checked, so a repeated call with the same name is a
		// no-op.
		if (!hasTimeSeriesCollection(parameters.getCollectionName())) {
			this.db.createCollection(parameters.getCollectionName(), collOptions);
		}
		return new GJaxbCreateTimeseriesCollectionResponse();
	}

	/**
	 * Both keys are always present, so callers can call get without a null check. Names come from
	 * the firstBatch array of the command's cursor. An entry with type "timeseries" goes to
	 * TIME_SERIES, and any other type, such as "collection" or "view", goes to DOCUMENT.
	 */
	public Map<COLLECTION_TYPE, List<String>> getCollectionsNamesByType() {
		Map<COLLECTION_TYPE, List<String>> collsMap = new HashMap<>();
		collsMap.put(COLLECTION_TYPE.DOCUMENT, new ArrayList<>());
		collsMap.put(COLLECTION_TYPE.TIME_SERIES, new ArrayList<>());

		Document commandResult = db.runCommand(new Document("listCollections", new BsonInt64(1)));
		List<String> keys = Arrays.asList("cursor");
		JSONObject colls = new JSONObject(commandResult.getEmbedded(keys, Document.class).toJson());

		JSONArray arrays = colls.getJSONArray("firstBatch");
		for (int i = 0; i < arrays.length(); i++) {
			JSONObject collDef = arrays.getJSONObject(i);
			String collectionName = collDef.getString("name");
			if ("timeseries".equals(collDef.getString("type"))) {
				collsMap.get(COLLECTION_TYPE.TIME_SERIES).add(collectionName);
			} else {
				collsMap.get(COLLECTION_TYPE.DOCUMENT).add(collectionName);
			}
		}
		return collsMap;
	}

	/**
	 * Each call reruns listCollections. The comparison is exact and case-sensitive.
	 */
	public boolean hasTimeSeriesCollection(String collectionName) {
		List<String> colls = getCollectionsNamesByType().get(COLLECTION_TYPE.TIME_SERIES);
		for (String collName : colls) {
			if (collectionName.equals(collName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marshalling yields an object rooted at "pointTo", so the inserted document is {pointTo:
	 * {...}, time: ...}. The target collection is whatever the measurement names; write does not
	 * create or check a time-series collection.
	 */
	@Override
	public GJaxbWriteResponse write(GJaxbWrite parameters) throws FaultMessage {
		try {
			GJaxbPointTo pointTo = parameters.getPointTo();

			String json = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(pointTo)).toString();
			MongoCollection<Document> coll = this.db.getCollection(pointTo.getMeasurement());

			Document doc = Document.parse(json);
			// The point's XML time is converted to an Instant so it is stored as a BSON date,
			// which the timeField of a time-series collection expects.
			doc.append("time",
					XMLGregorianCalendarHelper.getInstance().getNewCalendar(pointTo.getTime()).toGregorianCalendar()
							.toInstant());

			coll.insertOne(doc);
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
		return new GJaxbWriteResponse();
	}

	/**
	 * Reads the first document with the given eventId, merges the new point into it, then rewrites
	 * the pointTo field of every document with that eventId. The top-level time field keeps the
	 * value written by write, even when the point's time changes.
	 */
	@Override
	public GJaxbUpdateResponse update(GJaxbUpdate parameters) throws FaultMessage {
		try {
			GJaxbPointTo newPointTo = parameters.getPointTo();
			MongoCollection<Document> coll = this.db.getCollection(newPointTo.getMeasurement());
			Document doc = coll.find(Filters.eq("pointTo.eventId", newPointTo.getEventId())).first();
			// An unknown eventId becomes an IllegalArgumentException and reaches the caller as a
			// FaultMessage.
			if (doc == null)
				throw new IllegalArgumentException("No point with eventId: " + newPointTo.getEventId());

			// The stored subdocument is wrapped under a "pointTo" key so the unmarshaller sees the
			// root element name it expects.
			GJaxbPointTo existingPointTo = JSONJAXBContext.getInstance()
					.unmarshall("{ \"pointTo\" : " + ((Document) doc.get("pointTo")).toJson() + " }",
							GJaxbPointTo.class);
			updatePoint(existingPointTo, newPointTo);

			// The inner object is extracted because Updates.set replaces the pointTo field itself,
			// not the whole document.
			String json = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(existingPointTo))
					.getJSONObject("pointTo").toString();
			System.out.println("coucou");
			coll.updateMany(new Document("pointTo.eventId", existingPointTo.getEventId()),
					Updates.set("pointTo", Document.parse(json)));
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}

		return new GJaxbUpdateResponse();
	}

	/**
	 * Merge rules: eventId and measurement are always overwritten, while precision and time are
	 * overwritten only when the new point has them. Tags and fields are merged by name, and
	 * existing entries missing from the new point are kept. Example: existing tags {a=1, b=2}
	 * merged with new {b=3, c=4} give {a=1, b=3, c=4}.
	 */
	private void updatePoint(GJaxbPointTo existingPointTo, GJaxbPointTo newPointTo) {
		existingPointTo.setEventId(newPointTo.getEventId());
		existingPointTo.setMeasurement(newPointTo.getMeasurement());
		if (newPointTo.getPrecision() != null)
			existingPointTo.setPrecision(newPointTo.getPrecision());
		if (newPointTo.getTime() != null)
			existingPointTo.setTime(newPointTo.getTime());

		// tag
		for (GJaxbTag ntag : newPointTo.getTag()) {
			Boolean update = false;
			// The break means only the first existing tag with a matching name receives the new
			// value.
			for (GJaxbTag etag : existingPointTo.getTag()) {
				if (ntag.getName().equals(etag.getName())) {
					etag.setValue(ntag.getValue());
					update = true;
					break;
				}
			}
			if (!update)
				existingPointTo.getTag().add(ntag);
		}

		// fields
		for (GJaxbField nField : newPointTo.getField()) {
			Boolean update = false;
			// Same by-name merge as for tags: a match overwrites the value and an unmatched field
			// is appended.
			for (GJaxbField eField : existingPointTo.getField()) {
				if (nField.getName().equals(eField.getName())) {
					eField.setValue(nField.getValue());
					update = true;
					break;
				}
			}
			if (!update)
				existingPointTo.getField().add(nField);
		}

	}

	/**
	 * Dumps the named collection into ./target/backup/timeseries, relative to the working
	 * directory. It then attaches "<collectionName>.gz" from there, as a DataHandler built on the
	 * file's URL.
	 */
	@Override
	public GJaxbDumpTimeseriesCollectionResponse dumpTimeseriesCollection(GJaxbDumpTimeseriesCollection parameters)
			throws FaultMessage {
		GJaxbDumpTimeseriesCollectionResponse res = new GJaxbDumpTimeseriesCollectionResponse();
		try {
			File outputDir = new File("./target/backup/timeseries/");
			outputDir.mkdirs();
			StorageImpl.dump(mongo_uri, database_name, Arrays.asList(parameters.getCollectionName()), outputDir);
			File zipMetadataCollection = new File(outputDir, parameters.getCollectionName() + ".gz");
			res.getZip().add(new DataHandler(zipMetadataCollection.toURI().toURL()));
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	/**
	 * Each attachment's name is cut after its last '/', so "a/b/timeseries_x.gz" becomes
	 * "timeseries_x.gz"; with no '/', lastIndexOf gives -1 and the whole name is kept. Names whose
	 * canonical parent is not the restore directory, such as ones containing "..", are rejected.
	 * The collection name runs from the first "timeseries_" and drops ".gz", so
	 * "a/timeseries_x.gz" restores "timeseries_x". A name without "timeseries_" makes
	 * substring(-1) throw, which becomes a FaultMessage.
	 */
	@Override
	public GJaxbRestoreTimeseriesCollectionResponse restoreTimeseriesCollection(
			GJaxbRestoreTimeseriesCollection parameters) throws FaultMessage {
		GJaxbRestoreTimeseriesCollectionResponse res = new GJaxbRestoreTimeseriesCollectionResponse();
		try {
			File inputDir = new File("./target/restore/timeseries/");
			inputDir.mkdirs();
			File canonicalInputDir = inputDir.getCanonicalFile();
			for (DataHandler dh : parameters.getZip()) {
				String simpleName = dh.getName().substring(dh.getName().lastIndexOf("/") + "/".length());
				File localArchive = new File(inputDir, simpleName).getCanonicalFile();
				if (!canonicalInputDir.equals(localArchive.getParentFile())) {
					throw new IllegalArgumentException("Invalid archive name: " + dh.getName());
				}
				String collectionName = dh.getName().substring(dh.getName().indexOf("timeseries_"));
				collectionName = collectionName.replace(".gz", "");
				localArchive.createNewFile();
				FileUtil.copy(dh.getInputStream(), new FileOutputStream(localArchive));
				// Restore runs once per archive, right after that archive is copied into the
				// directory.
				StorageImpl.restore(mongo_uri, database_name, Arrays.asList(collectionName), inputDir);
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	/**
	 * Only collections reported with type "timeseries" are returned, in the order listCollections
	 * gave them.
	 */
	@Override
	public GJaxbGetTimeseriesCollectionNamesResponse getTimeseriesCollectionNames(
			GJaxbGetTimeseriesCollectionNames parameters) throws FaultMessage {
		GJaxbGetTimeseriesCollectionNamesResponse res = new GJaxbGetTimeseriesCollectionNamesResponse();
		List<String> colls = getCollectionsNamesByType().get(COLLECTION_TYPE.TIME_SERIES);
		for (String collName : colls) {
			res.getTimeSeriesCollectionName().add(collName);
		}
		return res;
	}

	/**
	 * The query string is parsed as a MongoDB filter, for example {"pointTo.measurement": "temp"},
	 * and the limit is applied only when one is given. Each matched document's pointTo subdocument
	 * is unmarshalled back into a point; a document without pointTo fails the whole call.
	 */
	@Override
	public GJaxbQueryResponse query(GJaxbQuery parameters) throws FaultMessage {
		GJaxbQueryResponse response = new GJaxbQueryResponse();
		MongoCursor<Document> cursor = null;
		try {
			MongoCollection<Document> coll = this.db.getCollection(parameters.getTimeSeriesCollectionName());
			if (parameters.getLimit() != null)
				cursor = coll.find(Document.parse(parameters.getQuery())).limit(parameters.getLimit()).cursor();
			else
				cursor = coll.find(Document.parse(parameters.getQuery())).cursor();

			while (cursor.hasNext()) {
				Document obj = cursor.next();
				Document pt = (Document) obj.get("pointTo");
				GJaxbPointTo point = JSONJAXBContext.getInstance()
						.unmarshall("{ \"pointTo\" : " + pt.toJson() + " }",
								GJaxbPointTo.class);
				response.getPointTo().add(point);
			}

			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Removes every document in the measurement's collection whose pointTo.eventId matches.
	 * Matching nothing is not an error.
	 */
	@Override
	public GJaxbDeleteResponse delete(GJaxbDelete parameters) throws FaultMessage {
		GJaxbDeleteResponse response = new GJaxbDeleteResponse();
		try {
			MongoCollection<Document> coll = this.db.getCollection(parameters.getPointTo().getMeasurement());
			coll.deleteMany(new Document("pointTo.eventId", parameters.getPointTo().getEventId()));
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

	/**
	 * The empty filter removes all documents in the measurement's collection, but the collection
	 * itself and its options remain.
	 */
	@Override
	public GJaxbDeleteAllResponse deleteAll(GJaxbDeleteAll parameters) throws FaultMessage {
		GJaxbDeleteAllResponse response = new GJaxbDeleteAllResponse();
		try {
			MongoCollection<Document> coll = this.db.getCollection(parameters.getMeasurement());
			coll.deleteMany(Filters.empty());
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FaultMessage(e.getMessage(), null, e);
		}
	}

}
