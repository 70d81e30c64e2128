/*
 * Parses one small HTML page with a non-ASCII word through the builder the factory gives and
 * through a second builder. The input comes as bytes with and without a declared encoding, as
 * characters, and as a page that declares its charset in a meta tag. check verifies the p
 * element's attribute and text each time.
 */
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

    /**
     * The non-ASCII letters make any decoding with the wrong encoding show up in check.
     */
    static final String HTML = "<html><body><p id=\"x\">gr\u00fc\u00dfe</p></body></html>";

    static void check(Document doc) {
        Element p = (Element) doc.getElementsByTagName("p").item(0);
        assertEquals("x", p.getAttribute("id"));
        // trim makes whitespace around the text not count.
        assertEquals("gr\u00fc\u00dfe", p.getFirstChild().getNodeValue().trim());
    }

    /** Bytes with no encoding go in the one the builder reads by default. */
    static void parseEveryWay(DocumentBuilder b, String defaultEncoding) throws Exception {
        check(b.parse(new ByteArrayInputStream(HTML.getBytes(defaultEncoding))));
        InputSource bytes = new InputSource(new ByteArrayInputStream(HTML.getBytes("UTF-8")));
        bytes.setEncoding("UTF-8");
        check(b.parse(bytes));
        check(b.parse(new InputSource(new StringReader(HTML))));
        // a character stream leaves the default encoding as it was
        check(b.parse(new ByteArrayInputStream(HTML.getBytes(defaultEncoding))));
    }

    @Test
    public void factoryTakesTidyAndBothBuildersParse() throws Exception {
        DocumentBuilder b = HTMLDocumentBuilderFactory.newInstance().newDocumentBuilder();
        // The factory hands out the Tidy builder. Plain bytes to it must be ISO-8859-1, while the
        // other builder takes the platform's default charset.
        assertTrue(b instanceof TidyDocumentBuilder);
        parseEveryWay(b, "ISO-8859-1");
        HtmlDocumentBuilder swing = new HtmlDocumentBuilder();
        parseEveryWay(swing, java.nio.charset.Charset.defaultCharset().name());
        // The meta tag declares UTF-8 within the page itself.
        check(swing.parseReader(new StringReader(HTML.replace("<body>",
            "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>"))));
    }

    @Test
    public void unknownElementGetsOneElement() throws Exception {
        // An element the parser does not know still becomes exactly one element.
        Document doc = new HtmlDocumentBuilder().parseReader(new StringReader("<html><body><foo>t</foo></body></html>"));
        assertEquals(1, doc.getElementsByTagName("foo").getLength());
    }
}
