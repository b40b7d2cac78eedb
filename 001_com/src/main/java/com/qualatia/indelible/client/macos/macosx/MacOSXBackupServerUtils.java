/*
 * Describes named children of a directory as XML, one element per child, in two ways:
 * createXMLInfo builds a whole DOM Document in memory and uses metadataToXML for the optional
 * metadata block, while writeXMLInfo streams the same layout as SAX events through a Xerces
 * serializer to an output stream. Both look each name up with dir.getChild. Both map file type
 * code 1, 2 or 5 to a file, directory or symlink element and skip other codes. Each element gets
 * an optional metadata block, an encoded name and a modified time in milliseconds since the epoch,
 * in that order.
 */
package com.qualatia.indelible.client.macos.macosx;

import com.qualatia.util.User;
import com.qualatia.util.XMLUtils;
import com.qualatia.util.macos.macosx.MacOSXClientFile;
import com.qualatia.util.macos.macosx.MacOSXFileMetaData;
import com.qualatia.util.pauseabort.AbortedException;
import com.qualatia.util.pauseabort.PauserControlleeIF;
import com.qualatia.util.xmlserial.serializers.IntegerSerializeHandler;
import com.qualatia.util.xmlserial.serializers.LongSerializeHandler;
import com.qualatia.util.xmlserial.serializers.StringSerializeHandler;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class MacOSXBackupServerUtils {
    /**
     * Builds the whole listing in memory under a single root "files" element, so memory grows with
     * the number of names; writeXMLInfo is the streaming counterpart.
     */
    static Document createXMLInfo(MacOSXClientFile dir, String[] fileNames, boolean storeMD) throws IOException
    {
        Document filesListDoc = new DocumentImpl();

        Element filesElement = filesListDoc.createElement("files");
        filesListDoc.appendChild(filesElement);
        for (int curFileNum = 0; curFileNum < fileNames.length; curFileNum++)
        {
            String curFileName = fileNames[curFileNum];
            MacOSXClientFile curFile = (MacOSXClientFile) dir.getChild(curFileName);
            Element curFileElem = null;
            MacOSXFileMetaData md = curFile.getMetaData();
            // There is no default case, so any other type code leaves curFileElem null and the
            // check below drops that child from the listing.
            switch(md.getFileType())
            {
            case 1:
                curFileElem = filesListDoc.createElement("file");
                break;
            case 2:
                curFileElem = filesListDoc.createElement("directory");
                break;
            case 5:
                curFileElem = filesListDoc.createElement("symlink");
                break;
            }
            if (!(curFileElem == null))
            {
                // The metadata child is appended before name and modified, which gives the same
                // child order as the streamed output.
                if (storeMD)
                {
                    curFileElem.appendChild(metadataToXML(filesListDoc, md));
                }
                filesElement.appendChild(curFileElem);
                XMLUtils.appendSingleValElementEncoded(filesListDoc, curFileElem, "name", curFileName);
                // The modified time is written as raw milliseconds, so a date at the epoch plus
                // one second is written as "1000".
                XMLUtils.appendSingleValElement(filesListDoc, curFileElem, "modified", Long.toString(md.getModifyTime().getTime()));
            }
        }
        return filesListDoc;
    }

    /**
     * Writes the same XML as createXMLInfo straight to outStream, without building a tree. The
     * caller still owns the stream, which is neither flushed nor closed here.
     */
    static void writeXMLInfo(MacOSXClientFile dir, String[] fileNames, boolean storeMD, OutputStream outStream, PauserControlleeIF pauser) throws IOException, AbortedException  
    { 
        try
        {
            // The output is indented UTF-8 with no XML declaration and no document type, so the
            // stream starts directly with the files element.
            OutputFormat    defOF = new OutputFormat("xml", "UTF-8", false);
            defOF.setOmitXMLDeclaration(true);
            defOF.setOmitDocumentType(true);
            defOF.setIndenting(true);

            XMLSerializer serializer = new XMLSerializer(outStream, defOF);

            ContentHandler outputHandler = serializer.asContentHandler();
            outputHandler.startDocument();
            AttributesImpl emptyAttrs = new AttributesImpl();
            // The true flag selects the encoded handler, used for names and symlink targets as the
            // DOM path does with appendSingleValElementEncoded; ownerName goes through the regular
            // handler.
            StringSerializeHandler    encodedStringHandler = new StringSerializeHandler(true);
            StringSerializeHandler  regularStringHandler = new StringSerializeHandler(false);
            IntegerSerializeHandler intHandler = new IntegerSerializeHandler();
            // Radix 8 writes permissions in octal, as metadataToXML does; an access mask of 493
            // comes out as "755".
            IntegerSerializeHandler octalIntHandler = new IntegerSerializeHandler(8);
            LongSerializeHandler modifiedTimeHandler = new LongSerializeHandler();

            outputHandler.startElement("", "", "files", emptyAttrs);
            int curFileNum = 0;
            for (curFileNum = 0; curFileNum < fileNames.length; curFileNum++)
            {
                String curFileName = fileNames[curFileNum];
                MacOSXClientFile curFile = (MacOSXClientFile) dir.getChild(curFileName);
                Element curFileElem = null;
                MacOSXFileMetaData md = curFile.getMetaData();
                String elementName = "";
                switch(md.getFileType())
                {
                case 1:
                    elementName = "file";
                    break;
                case 2:
                    elementName = "directory";
                    break;
                case 5:
                    elementName = "symlink";
                    break;
                default:
                    // Skipped children open no element, and they also skip the pause check at the
                    // end of the loop body.
                    continue;
                }
                outputHandler.startElement("", "", elementName, emptyAttrs);
                if (storeMD)
                {
                    outputHandler.startElement("", "", "metadata", emptyAttrs);
                    octalIntHandler.serializeObject("permissions", outputHandler, new Integer(md.getAccessMask()), pauser);
                    User owner = md.getOwner();
                    // ownerName is left out when no owner is known, but ownerID and groupID are
                    // always written.
                    if (owner != null)
                        regularStringHandler.serializeObject("ownerName", outputHandler, owner.getUserName(), pauser);
                    intHandler.serializeObject("ownerID", outputHandler, new Integer(md.getOwnerID()), pauser);
                    intHandler.serializeObject("groupID", outputHandler, new Integer(md.getGroupID()), pauser);
                    modifiedTimeHandler.serializeObject("createTime", outputHandler, new Long(md.getCreateTime().getTime()), pauser);
                    modifiedTimeHandler.serializeObject("modifyTime", outputHandler, new Long(md.getModifyTime().getTime()), pauser);
                    if (md.getFileType() == 5)
                    {
                        encodedStringHandler.serializeObject("symlinktarget", outputHandler, md.getSymlinkTarget(), pauser);
                    }
                    outputHandler.endElement("", "", "metadata");
                }
                encodedStringHandler.serializeObject("name", outputHandler, curFileName, pauser);
                modifiedTimeHandler.serializeObject("modified", outputHandler, new Long(md.getModifyTime().getTime()), pauser);
                outputHandler.endElement("", "", elementName);
                // Runs once after each written child; an AbortedException from here leaves the
                // loop after that child's element has been closed.
                pauser.checkPauseAndAbort();
            }
            outputHandler.endElement("", "", "files");
            outputHandler.endDocument();
        }
        catch(SAXException e)
        {
            // Any SAX failure reaches callers as an IOException with this fixed message.
            throw new IOException("Got SAXException");
        }
    }

    /**
     * Builds a detached metadata element owned by addDoc, which the caller must append. It holds
     * octal permissions, an optional ownerName, owner and group IDs, and create and modify times
     * in milliseconds. A symlink target is added only for type code 5.
     */
    static Element metadataToXML(Document addDoc, MacOSXFileMetaData md)
    {
        Element returnElement = addDoc.createElement("metadata");
        XMLUtils.appendSingleValElement(addDoc, returnElement, "permissions", Integer.toString(md.getAccessMask(), 8));
        User owner = md.getOwner();
        if (owner != null)
            XMLUtils.appendSingleValElement(addDoc, returnElement, "ownerName", owner.getUserName());
        XMLUtils.appendSingleValElement(addDoc, returnElement, "ownerID", Integer.toString(md.getOwnerID()));
        XMLUtils.appendSingleValElement(addDoc, returnElement, "groupID", Integer.toString(md.getGroupID()));
        XMLUtils.appendSingleValElement(addDoc, returnElement, "createTime", Long.toString(md.getCreateTime().getTime()));
        XMLUtils.appendSingleValElement(addDoc, returnElement, "modifyTime", Long.toString(md.getModifyTime().getTime()));
        if (md.getFileType() == 5)
        {
            XMLUtils.appendSingleValElementEncoded(addDoc, returnElement, "symlinktarget", md.getSymlinkTarget());
        }

        return returnElement;
    }
}
