package com.dc.messageserver.util;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * 描述信息:validates a configuration file against its W3C XML schema
 */
public class SchemaValidation {
	private static MyLog log = MyLogHelper.getFactory().getLog(SchemaValidation.class);

	/**
	 * Throws SAXException when the xml does not match the schema. Without a schema the xml is
	 * not checked and only a warning is logged. Neither stream is closed here.
	 */
	public static void validate(InputStream xml, InputStream xsd) throws SAXException, IOException {
		if (xsd == null) {
			log.warn("No schema found, the configuration file is not validated.");
			return;
		}
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema = factory.newSchema(new StreamSource(xsd));
		Validator validator = schema.newValidator();
		validator.validate(new StreamSource(xml));
	}
}
