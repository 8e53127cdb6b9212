/*
 * Integration tests for the time series SOAP service. Before all tests, an in-memory MongoDB
 * server starts on a free port, along with one service and an MTOM SOAP client for it; both are
 * stopped after the class. Helpers build requests, such as points with a fixed time, tags and
 * fields. Each test drives the client end to end, covering collection listing, query, update,
 * delete, dump and restore, faults, and the console launcher. All tests share one database, so
 * each uses its own collection name.
 */
package fr.belmerix.gind.timeseries.mongodb;

import static org.junit.jupiter.api.Assertions.*;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;

import fr.belmerix.gind.timeseries.*;
import fr.belmerix.gind.timeseries.mongodb.launcher.TimeSeriesLauncher;
import fr.belmerix.gind.timeseries.mongodb.server.TimeSeriesWebService;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.xml.ws.soap.MTOMFeature;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.datatype.DatatypeFactory;

import mongo.MongoStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TimeSeriesTest {
	/**
	 * Static state, set once in start and shared by every test.
	 */
	static MongoServer mongo;
	static int mongoPort;
	static TimeSeriesWebService service;
	static Timeseries client;

	static int freePort() throws IOException {
		// Port 0 makes the system pick a free port; the socket closes before the port is returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Port 0 binds a free port; the real one is read back below.
		mongo = MongoStub.start(0);
		mongoPort = mongo.getLocalAddress().getPort();
		service = TimeSeriesWebService.create(freePort(), mongoPort);
		// The first published address plus "?wsdl" locates the WSDL the client is built from.
		URL wsdl = new URL(service.getAllAddresses().get(0) + "?wsdl");
		// MTOM lets the DataHandler archives of dump and restore travel as attachments.
		client = new TimeseriesService(wsdl).getTimeseriesEndpointSOAP(new MTOMFeature());
	}

	@AfterAll
	static void stop() {
		// The service stops before the database it uses.
		service.stop();
		mongo.shutdownNow();
	}

	/**
	 * Every point gets the same time and precision "s"; the measurement also serves as the
	 * collection name.
	 */
	static GJaxbPointTo point(String measurement, String eventId) throws Exception {
		GJaxbPointTo point = new GJaxbPointTo();
		point.setMeasurement(measurement);
		point.setEventId(eventId);
		point.setPrecision("s");
		point.setTime(DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-01-01T10:00:00Z"));
		return point;
	}

	/**
	 * Generic so one helper fills both tags and fields; it returns the same object so calls nest
	 * inside List.of.
	 */
	static <T extends GJaxbTag> T pair(T pair, String name, String value) {
		pair.setName(name);
		pair.setValue(value);
		return pair;
	}

	/**
	 * Each event gets tags room=r1, floor=2 and fields temp=20, hum=40 in that order. Tests rely
	 * on that order: tag 0 is room and field 1 is hum.
	 */
	static void create(String collection, String... eventIds) throws Exception {
		GJaxbCreateTimeseriesCollection create = new GJaxbCreateTimeseriesCollection();
		create.setCollectionName(collection);
		client.createTimeseriesCollection(create);
		for (String eventId : eventIds) {
			GJaxbWrite write = new GJaxbWrite();
			write.setPointTo(point(collection, eventId));
			write.getPointTo().getTag().addAll(List.of(pair(new GJaxbTag(), "room", "r1"), pair(new GJaxbTag(), "floor", "2")));
			write.getPointTo().getField().addAll(List.of(pair(new GJaxbField(), "temp", "20"), pair(new GJaxbField(), "hum", "40")));
			client.write(write);
		}
	}

	static List<String> names() throws Exception {
		return client.getTimeseriesCollectionNames(new GJaxbGetTimeseriesCollectionNames()).getTimeSeriesCollectionName();
	}

	/**
	 * A null limit leaves the limit unset.
	 */
	static List<GJaxbPointTo> query(String collection, String filter, Integer limit) throws Exception {
		GJaxbQuery query = new GJaxbQuery();
		query.setTimeSeriesCollectionName(collection);
		query.setQuery(filter);
		query.setLimit(limit);
		return client.query(query).getPointTo();
	}

	static GJaxbPointTo event(String collection, String eventId) throws Exception {
		// The filter matches the stored pointTo.eventId; exactly one match is required.
		List<GJaxbPointTo> points = query(collection, "{\"pointTo.eventId\": \"" + eventId + "\"}", null);
		assertEquals(1, points.size());
		return points.get(0);
	}

	static void deleteAll(String measurement) throws Exception {
		GJaxbDeleteAll deleteAll = new GJaxbDeleteAll();
		deleteAll.setMeasurement(measurement);
		client.deleteAll(deleteAll);
	}

	static void restore(DataHandler zip) throws Exception {
		GJaxbRestoreTimeseriesCollection restore = new GJaxbRestoreTimeseriesCollection();
		restore.getZip().add(zip);
		client.restoreTimeseriesCollection(restore);
	}

	static DataHandler dump(String collection) throws Exception {
		GJaxbDumpTimeseriesCollection dump = new GJaxbDumpTimeseriesCollection();
		dump.setCollectionName(collection);
		List<DataHandler> zips = client.dumpTimeseriesCollection(dump).getZip();
		// One collection yields exactly one archive.
		assertEquals(1, zips.size());
		return zips.get(0);
	}

	@Test
	void launcherAnswersTypedCommands() throws Exception {
		File conf = File.createTempFile("timeseries", ".properties");
		int port = freePort();
		// The launcher reads these keys: the service host and port plus the MongoDB name, host and
		// port.
		Files.writeString(conf.toPath(), "host=localhost\nport=" + port + "\nmongodb-database-name=gind\n"
				+ "mongodb-database-host=localhost\nmongodb-database-port=" + mongoPort);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Scripted input: info, an unknown command, then quit, after which launch returns and the
		// runner has been stopped.
		System.setIn(new ByteArrayInputStream("info\nfoo\nquit\n".getBytes()));
		// Autoflush so everything printed is in the buffer when launch returns.
		System.setOut(new PrintStream(printed, true));
		new TimeSeriesLauncher().launch(new String[] { conf.getPath() });
		System.setOut(out);
		String text = printed.toString();
		assertTrue(text.startsWith("TimeSeries Service\n"));
		// Three parts means the address appears twice, once from the info printed at start and
		// once from the info command. For example, "a X b X c" splits into three, and text follows
		// the second occurrence, so no trailing empty part is dropped.
		assertEquals(3, text.split("http://localhost:" + port + "/timeseries").length);
		// The prompt is printed without a newline, so the reply follows it on the same line.
		assertTrue(text.contains("TimeSeries> Unknown command: foo. Commands: info, quit"));
		// After quit, connection refused shows the port was released.
		assertThrows(ConnectException.class, () -> new URL("http://localhost:" + port + "/timeseries?wsdl").openStream());
	}

	@Test
	void createFromCodeServesWsdlUntilStopped() throws Exception {
		// A second service on its own port, independent of the shared one.
		TimeSeriesWebService other = TimeSeriesWebService.create(freePort(), mongoPort);
		URL wsdl = new URL(other.getAllAddresses().get(0) + "?wsdl");
		try (InputStream in = wsdl.openStream()) {
			assertTrue(new String(in.readAllBytes()).contains("timeseriesService"));
		}
		other.stop();
		// Refused connection proves stop freed the port.
		assertThrows(ConnectException.class, wsdl::openStream);
	}

	@Test
	void timeSeriesCollectionsAreListedButNotPlainOnes() throws Exception {
		create("timeseries_a");
		// Creating an existing collection again must not fault.
		create("timeseries_a");
		try (MongoClient mongoClient = MongoClients.create("mongodb://localhost:" + mongoPort)) {
			// Made directly in the "gind" database without time series options, so the listing
			// must leave it out.
			mongoClient.getDatabase("gind").createCollection("plain");
		}
		assertTrue(names().contains("timeseries_a"));
		assertFalse(names().contains("plain"));
	}

	@Test
	void writtenPointsAreQueried() throws Exception {
		create("timeseries_q", "e1", "e2");
		List<GJaxbPointTo> points = query("timeseries_q", "{}", null);
		assertEquals(2, points.size());
		// Points come back in write order; index 1 is e2, with room r1 at tag 0 and hum 40 at
		// field 1.
		assertEquals("r1", points.get(1).getTag().get(0).getValue());
		assertEquals("40", points.get(1).getField().get(1).getValue());
		// Limit 1 caps the two points to one.
		assertEquals(1, query("timeseries_q", "{}", 1).size());
		assertEquals("e2", event("timeseries_q", "e2").getEventId());
	}

	@Test
	void updateMergesTagsAndFieldsByName() throws Exception {
		create("timeseries_u", "e1", "e2");
		GJaxbUpdate update = new GJaxbUpdate();
		update.setPointTo(point("timeseries_u", "e1"));
		// point builds a new calendar each call, so this change touches only the update.
		update.getPointTo().getTime().setYear(2027);
		update.getPointTo().getTag().add(pair(new GJaxbTag(), "room", "r9"));
		update.getPointTo().getField().add(pair(new GJaxbField(), "co2", "400"));
		client.update(update);
		GJaxbPointTo updated = event("timeseries_u", "e1");
		// Merge by name: room is replaced where it stands, co2 is appended after temp and hum, and
		// e2 keeps r1.
		assertEquals("r9", updated.getTag().get(0).getValue());
		assertEquals(List.of("temp", "hum", "co2"), updated.getField().stream().map(GJaxbField::getName).toList());
		assertEquals(update.getPointTo().getTime(), updated.getTime());
		assertEquals("r1", event("timeseries_u", "e2").getTag().get(0).getValue());
	}

	@Test
	void deleteRemovesOneEventAndDeleteAllEmptiesTheCollection() throws Exception {
		create("timeseries_d", "e1", "e2");
		GJaxbDelete delete = new GJaxbDelete();
		delete.setPointTo(point("timeseries_d", "e1"));
		// Delete is matched by the point's eventId, so only e1 goes.
		client.delete(delete);
		assertEquals(List.of("e2"), query("timeseries_d", "{}", null).stream().map(GJaxbPointTo::getEventId).toList());
		deleteAll("timeseries_d");
		assertTrue(query("timeseries_d", "{}", null).isEmpty());
		// deleteAll empties the collection but keeps it listed.
		assertTrue(names().contains("timeseries_d"));
	}

	@Test
	void errorsComeBackAsFaultMessage() throws Exception {
		// An unparsable filter and an update of an unknown event both come back as FaultMessage.
		assertThrows(FaultMessage.class, () -> query("timeseries_a", "not json", null));
		GJaxbUpdate update = new GJaxbUpdate();
		update.setPointTo(point("timeseries_a", "missing"));
		assertThrows(FaultMessage.class, () -> client.update(update));
	}

	@Test
	void dumpedCollectionIsRestored() throws Exception {
		create("timeseries_b", "b1", "b2", "b3");
		DataHandler received = dump("timeseries_b");
		// The archive is named after the collection plus ".gz".
		assertEquals("timeseries_b.gz", received.getName());
		deleteAll("timeseries_b");
		restore(received);
		// After deleteAll and restore, b3 is back with hum 40.
		assertEquals("40", event("timeseries_b", "b3").getField().get(1).getValue());
		// A fresh temp directory, since Files.copy fails if the target exists.
		File local = new File(Files.createTempDirectory("dump").toFile(), "timeseries_b.gz");
		Files.copy(dump("timeseries_b").getInputStream(), local.toPath());
		String content = new String(new GZIPInputStream(new FileInputStream(local)).readAllBytes());
		// Three documents give three lines with "room", one document per line.
		assertEquals(3, content.lines().filter(line -> line.contains("\"room\"")).count());
		deleteAll("timeseries_b");
		// A file-backed archive takes its name from the file, timeseries_b.gz.
		restore(new DataHandler(new FileDataSource(local)));
		assertEquals(3, query("timeseries_b", "{}", null).size());
	}

	@Test
	void restoreRefusesANameOutsideItsFolder() throws Exception {
		DataHandler outside = new DataHandler(new FileDataSource("pom.xml") {
			public String getName() {
				// A name whose ".." climbs out of the restore folder.
				return "timeseries_c/..";
			}
		});
		// The service must refuse it with a FaultMessage whose message starts "Invalid archive
		// name".
		assertTrue(assertThrows(FaultMessage.class, () -> restore(outside)).getMessage().startsWith("Invalid archive name"));
	}
}
