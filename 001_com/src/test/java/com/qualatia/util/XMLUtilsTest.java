package com.qualatia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A files list written with the DOM helpers (one name needing encoding) reads back unchanged.
 */
public class XMLUtilsTest
{
	@Test
	public void domHelpersReadBackEncodedValues() throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("files");
		doc.appendChild(root);
		Element file = doc.createElement("file");
		root.appendChild(file);
		XMLUtils.appendSingleValElementEncoded(doc, file, "name", "bad\u0007name\\");
		XMLUtils.appendSingleValElement(doc, file, "modified", "12");
		File outFile = new File(Files.createTempDirectory("xmlutils").toFile(), "files");
		XMLUtils.serializeToFile(doc, outFile);

		FileInputStream inStream = new FileInputStream(outFile);
		Document readDoc = XMLUtils.getDocument(inStream);
		inStream.close();
		Element readFile = XMLUtils.getElementByName(readDoc.getDocumentElement(), "file");
		assertEquals("bad\u0007name\\", XMLUtils.getNodeValue(readFile, "name"));
		assertEquals("12", XMLUtils.getNodeValue(readFile, "modified"));
		assertNull(XMLUtils.getNodeValue(readFile, "missing"));
	}
}
