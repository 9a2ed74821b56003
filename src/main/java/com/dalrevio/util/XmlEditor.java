package com.dalrevio.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Edits the text XML files of an apk that apktool unpacked, in place.
 */
public class XmlEditor {

    /**
     * Sets the text of the string called name in a values file, escaped as aapt reads it. A
     * folder without that file, or a file without that string, is left alone.
     */
    public static void setStringValue(String path, String name, String value) throws Exception {
        File file = new File(path);
        if (!file.isFile()) return;
        Document doc = parse(file);
        NodeList strings = doc.getElementsByTagName("string");
        boolean changed = false;
        for (int i = 0; i < strings.getLength(); i++) {
            Element string = (Element) strings.item(i);
            if (name.equals(string.getAttribute("name"))) {
                string.setTextContent(value.replaceAll("([\\\\'\"@?])", "\\\\$1"));
                changed = true;
            }
        }
        if (changed) save(doc, file);
    }

    /** Sets an attribute of the root element, e.g. the manifest's package. */
    public static void setAttribute(String path, String attribute, String value) throws Exception {
        File file = new File(path);
        Document doc = parse(file);
        doc.getDocumentElement().setAttribute(attribute, value);
        save(doc, file);
    }

    private static Document parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    private static void save(Document doc, File file) throws Exception {
        Transformer out = TransformerFactory.newInstance().newTransformer();
        out.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        out.transform(new DOMSource(doc), new StreamResult(file));
    }
}
