package com.qualatia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the small XML info files, and the string encoding shared with the xmlserial
 * handlers. An encoded element carries the attribute encoded="true"; its text then has every
 * backslash doubled and every character XML cannot carry (controls other than tab and newline,
 * carriage return, lone surrogates, U+FFFE/U+FFFF) written as \\uXXXX. Strings that need none of
 * this are written plain, without the attribute.
 */
public class XMLUtils
{
	public static final String kEncodedAttrName = "encoded";

	public static boolean needsEncoding(String value)
	{
		for (int i = 0; i < value.length(); i++)
		{
			if (!isPlainChar(value, i))
				return true;
		}
		return false;
	}

	private static boolean isPlainChar(String value, int index)
	{
		char c = value.charAt(index);
		if (c == '\t' || c == '\n')
			return true;
		if (c < 0x20 || c == '\\' || c == 0xFFFE || c == 0xFFFF)
			return false;
		if (Character.isHighSurrogate(c))
			return index + 1 < value.length() && Character.isLowSurrogate(value.charAt(index + 1));
		if (Character.isLowSurrogate(c))
			return index > 0 && Character.isHighSurrogate(value.charAt(index - 1));
		return true;
	}

	public static String encodeString(String value)
	{
		StringBuilder encoded = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\\')
				encoded.append("\\\\");
			else if (isPlainChar(value, i))
				encoded.append(c);
			else
				encoded.append(String.format("\\u%04x", (int) c));
		}
		return encoded.toString();
	}

	public static String decodeString(String encoded)
	{
		StringBuilder decoded = new StringBuilder(encoded.length());
		for (int i = 0; i < encoded.length(); i++)
		{
			char c = encoded.charAt(i);
			if (c == '\\' && i + 1 < encoded.length())
			{
				if (encoded.charAt(i + 1) == 'u' && i + 6 <= encoded.length())
				{
					decoded.append((char) Integer.parseInt(encoded.substring(i + 2, i + 6), 16));
					i += 5;
				}
				else
				{
					decoded.append(encoded.charAt(i + 1));
					i++;
				}
			}
			else
			{
				decoded.append(c);
			}
		}
		return decoded.toString();
	}

	public static void appendSingleValElement(Document doc, Element parent, String name, String value)
	{
		Element newElement = doc.createElement(name);
		if (value != null)
			newElement.appendChild(doc.createTextNode(value));
		parent.appendChild(newElement);
	}

	public static void appendSingleValElementEncoded(Document doc, Element parent, String name, String value)
	{
		if (value != null && needsEncoding(value))
		{
			Element newElement = doc.createElement(name);
			newElement.setAttribute(kEncodedAttrName, "true");
			newElement.appendChild(doc.createTextNode(encodeString(value)));
			parent.appendChild(newElement);
		}
		else
		{
			appendSingleValElement(doc, parent, name, value);
		}
	}

	/**
	 * The first child element of parent with the given name, or null.
	 */
	public static Element getElementByName(Element parent, String name)
	{
		for (Node curChild = parent.getFirstChild(); curChild != null; curChild = curChild.getNextSibling())
		{
			if (curChild instanceof Element && name.equals(curChild.getNodeName()))
				return (Element) curChild;
		}
		return null;
	}

	/**
	 * The text of the first child element of parent with the given name (decoded if it was written
	 * encoded), or null if there is no such element.
	 */
	public static String getNodeValue(Element parent, String name)
	{
		Element valueElement = getElementByName(parent, name);
		if (valueElement == null)
			return null;
		String value = valueElement.getTextContent();
		if ("true".equals(valueElement.getAttribute(kEncodedAttrName)))
			value = decodeString(value);
		return value;
	}

	public static Document getDocument(InputStream inStream) throws SAXException, IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(inStream);
		} catch (ParserConfigurationException e)
		{
			throw new SAXException(e);
		}
	}

	public static void serializeToFile(Document doc, File outFile) throws IOException
	{
		OutputStream outStream = new FileOutputStream(outFile);
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(outStream));
		} catch (TransformerException e)
		{
			throw new IOException("Could not write XML to " + outFile + ": " + e.getMessage(), e);
		}
		finally
		{
			outStream.close();
		}
	}
}
