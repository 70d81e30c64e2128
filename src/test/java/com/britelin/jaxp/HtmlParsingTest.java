package com.britelin.jaxp;

import static org.junit.Assert.*;

import com.britelin.html.HtmlDocumentBuilder;
import com.britelin.tidy.TidyDocumentBuilder;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class HtmlParsingTest {

    static final String HTML = "<html><body><p id=\"x\">gr\u00fc\u00dfe</p></body></html>";

    static void check(Document doc) {
        Element p = (Element) doc.getElementsByTagName("p").item(0);
        assertEquals("x", p.getAttribute("id"));
        assertEquals("gr\u00fc\u00dfe", p.getFirstChild().getNodeValue().trim());
    }

    /** Bytes go in the encoding the builder reads them in. */
    static void parseEveryWay(DocumentBuilder b, String encoding) throws Exception {
        check(b.parse(new ByteArrayInputStream(HTML.getBytes(encoding))));
        InputSource bytes = new InputSource(new ByteArrayInputStream(HTML.getBytes(encoding)));
        bytes.setEncoding(encoding);
        check(b.parse(bytes));
        check(b.parse(new InputSource(new StringReader(HTML))));
    }

    @Test
    public void factoryTakesTidyAndBothBuildersParse() throws Exception {
        DocumentBuilder b = HTMLDocumentBuilderFactory.newInstance().newDocumentBuilder();
        assertTrue(b instanceof TidyDocumentBuilder);
        parseEveryWay(b, "ISO-8859-1");
        check(((TidyDocumentBuilder) b).parseReader(new StringReader(HTML)));
        // from then on the shared Tidy reads bytes as UTF-8
        check(b.parse(new ByteArrayInputStream(HTML.getBytes("UTF-8"))));
        HtmlDocumentBuilder swing = new HtmlDocumentBuilder();
        parseEveryWay(swing, java.nio.charset.Charset.defaultCharset().name());
        check(swing.parseReader(new StringReader(HTML)));
    }

    @Test
    public void unknownElementGetsOneElement() throws Exception {
        Document doc = new HtmlDocumentBuilder().parseReader(new StringReader("<html><body><foo>t</foo></body></html>"));
        assertEquals(1, doc.getElementsByTagName("foo").getLength());
    }

    @Test
    public void factoryFeatures() throws Exception {
        HTMLDocumentBuilderFactory f = new HTMLDocumentBuilderFactory();
        f.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
        assertTrue(f.getFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING));
        try {
            f.setFeature("http://example.com/unknown", true);
            fail();
        } catch (javax.xml.parsers.ParserConfigurationException e) {
        }
    }
}
