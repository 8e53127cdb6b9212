/*
 * Shared singleton that copies an XMLGregorianCalendar with clone, so the copy can change without
 * touching the original.
 */
package fr.belmerix.gind.commons.utils.xml;

import javax.xml.datatype.XMLGregorianCalendar;

public class XMLGregorianCalendarHelper {
	private static final XMLGregorianCalendarHelper instance = new XMLGregorianCalendarHelper();

	public static XMLGregorianCalendarHelper getInstance() {
		return instance;
	}

	public XMLGregorianCalendar getNewCalendar(XMLGregorianCalendar time) {
		return (XMLGregorianCalendar) time.clone();
	}
}
