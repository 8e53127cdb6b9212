/*
 * Holds MongoDB's standard port as an interface constant.
 */
package fr.belmerix.gind.storage.client;

public interface MongoConstant {
	int DEFAULT_MONGODB_PORT = 27017;
}
