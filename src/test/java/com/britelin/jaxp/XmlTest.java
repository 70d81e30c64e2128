/*
 * Tests the package's XML tooling: SAX parsing through SAXParserFactoryImpl, XML and HTML
 * serialization, URL and URI resolution, a source backed by a transformation, expanded and
 * qualified names with their signature bits, DOM node copying, and XPath queries. Most tests go
 * through two helpers. parse builds a DOM from a string with the JDK builder, and serialize turns
 * a node back into text through SerializerFactory, so a test can compare a round trip with one
 * expected string. The sax helper records parser callbacks in a Recorder so that a whole parse
 * compares as one list string. The temporary folder rule gives resolvingUris real files to resolve
 * against.
 */
package com.britelin.jaxp;

import static org.junit.Assert.*;

import com.britelin.util.UrlResolver;
import com.britelin.util.dom.NodeCopier;
import com.britelin.util.dom.QName;
import com.britelin.util.dom.Signature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the files written in
     * resolvingUris never carry over into another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The namespaces flag switches namespace awareness, so a test can parse the same text both
     * ways and compare the results.
     */
    static Document parse(String xml, boolean namespaces) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(namespaces);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * type picks the serializer kind, "XML" or "HTML" in these tests, and prolog says whether an
     * XML declaration is written first. The serializer made without an argument writes to a writer
     * that getWriter returns. flush runs before that writer is read so that any output still
     * buffered is included.
     */
    static String serialize(String type, org.w3c.dom.Node node, boolean prolog) throws Exception {
        SerializerFactory f = SerializerFactory.newInstance(type);
        f.setWriteProlog(prolog);
        Serializer s = f.newSerializer();
        s.write(node);
        s.flush();
        return s.getWriter().toString();
    }

    /**
     * Turns SAX callbacks into strings so that a sequence of events compares with a single
     * toString. Attributes are appended in parser order as " qname=value", and each characters
     * call is a separate entry.
     */
    static class Recorder extends DefaultHandler {
        final ArrayList events = new ArrayList();
        public void startPrefixMapping(String prefix, String uri) {
            events.add("map " + prefix + "=" + uri);
        }
        public void startElement(String uri, String local, String qname, Attributes atts) {
            String a = "";
            for (int i = 0; i < atts.getLength(); i++) a += " " + atts.getQName(i) + "=" + atts.getValue(i);
            events.add("start " + uri + "|" + local + "|" + qname + a);
        }
        public void characters(char[] ch, int start, int length) {
            events.add("text " + new String(ch, start, length));
        }
    }

    /**
     * The factory is the package's own SAXParserFactoryImpl, not the JDK default, so these tests
     * check its handling of the namespace and validation flags.
     */
    static ArrayList sax(boolean namespaces, boolean validating, String xml) throws Exception {
        SAXParserFactory f = new SAXParserFactoryImpl();
        f.setNamespaceAware(namespaces);
        f.setValidating(validating);
        XMLReader p = f.newSAXParser().getXMLReader();
        Recorder r = new Recorder();
        // no error handler of the caller's
        p.setContentHandler(r);
        p.parse(new InputSource(new StringReader(xml)));
        return r.events;
    }

    @Test
    public void saxParsing() throws Exception {
        String xml = "<p:a xmlns=\"urn:def\" xmlns:p=\"urn:p\" k=\"v\">text</p:a>";
        // With namespaces on, both declarations arrive as prefix mappings before the start event,
        // the default one first with an empty prefix. The element gets its URI and local name, and
        // the xmlns attributes are left out of the attribute list.
        assertEquals("[map =urn:def, map p=urn:p, start urn:p|a|p:a k=v, text text]", sax(true, false, xml).toString());
        // With namespaces off, URI and local name are empty and the declarations stay in the list
        // as plain attributes, in document order.
        assertEquals("[start ||p:a xmlns=urn:def xmlns:p=urn:p k=v, text text]", sax(false, false, xml).toString());
        // validation on with no handler of the caller's: errors are reported, parsing goes on
        assertEquals("[start ||a, text t]", sax(false, true, "<a>t</a>").toString());
    }

    @Test
    public void serializingXml() throws Exception {
        // The round trip keeps the processing instruction, the comment, the escaped "&" and "<",
        // and the CDATA section, and it writes the childless e as <e/>.
        Document doc = parse("<?pi data?><!--c--><a x=\"1&amp;\"><b>t&lt;</b><![CDATA[raw]]><e/></a>", false);
        assertEquals("<?pi data?><!--c--><a x=\"1&amp;\"><b>t&lt;</b><![CDATA[raw]]><e/></a>", serialize("XML", doc, false));

        // This factory writes US-ASCII, checks comments and raises an error instead of skipping a
        // bad one, and indents with two spaces.
        SerializerFactory f = SerializerFactory.newInstance("XML");
        f.setMimeEncoding("US-ASCII");
        f.setFeature(f.F_CHECK_COMMENTS, true);
        f.setFeature(f.F_SKIP_INVALID_COMMENTS, false);
        f.setProperty(f.P_INDENTATION_STRING, "  ");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Serializer s = f.newSerializer(bytes);
        // Attributes go in as a flat array of name and value pairs; here the single value is é,
        // which has no US-ASCII form.
        s.writeStartTag("a", new String[] {"k", "\u00e9"});
        s.writeElement("b");
        // The euro sign and a surrogate pair for one code point beyond the BMP. The expected
        // output writes the pair as one reference, &#127925;, not as two references for the
        // halves.
        s.writeText("\u20ac\ud83c\udfb5");
        s.writeEntity("amp");
        // A CDATA body that holds "]]>" can't stay in one section. The expected text ends the
        // first section after "x]]" and opens a second section for ">y".
        s.writeCDATA("x]]>y");
        // "a--b" holds "--", which comment checking rejects. Because skipping is off, the error
        // comes out as an IOException, and nothing is written for the comment.
        try {
            s.writeComment("a--b");
            fail();
        } catch (java.io.IOException e) {
        }
        s.writeEndTag("a");
        s.close();
        // The prolog names the chosen encoding. é becomes &#233;. The indentation puts a newline
        // and two spaces only before <b/>, and the text written after it follows on the same line.
        assertEquals("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>\n<a k=\"&#233;\">\n  <b/>&#8364;&#127925;&amp;<![CDATA[x]]]]><![CDATA[>y]]></a>",
            bytes.toString("US-ASCII"));

        // With no encoding set and a byte stream, the surrogate pair is written as the raw
        // character and decodes as UTF-8. It also comes right after the ">" that closes the
        // prolog.
        bytes = new ByteArrayOutputStream();
        s = SerializerFactory.newInstance("XML").newSerializer(bytes);
        s.writeText("\ud83c\udfb5");
        s.close();
        assertTrue(bytes.toString("UTF-8").endsWith(">\ud83c\udfb5"));

        // On a writer the prolog carries no encoding, and it keeps a space before "?>". A PI with
        // empty data is written as <?pi?>, with no trailing space.
        StringWriter w = new StringWriter();
        s = SerializerFactory.newInstance("XML").newSerializer(w);
        s.writePI("pi", "");
        s.close();
        assertEquals("<?xml version=\"1.0\" ?><?pi?>", w.toString());
    }

    @Test
    public void namespaceDeclarationsSurvive() throws Exception {
        String xml = "<a xmlns=\"urn:1\" xmlns:p=\"urn:p\"><b xmlns=\"urn:2\"><c xmlns=\"urn:1\"/></b><p:d/></a>";
        // Both parse modes give back the text unchanged, including the default namespace that b
        // redeclares and c restores.
        assertEquals(xml, serialize("XML", parse(xml, false), false));
        assertEquals(xml, serialize("XML", parse(xml, true), false));
        Document doc = parse(xml, true);
        // An element with no namespace under a parent in a default namespace needs xmlns="" to
        // stay outside it. The expected ending shows the serializer adds that declaration itself.
        doc.getDocumentElement().appendChild(doc.createElementNS(null, "e"));
        assertTrue(serialize("XML", doc, false).endsWith("<p:d/><e xmlns=\"\"/></a>"));
    }

    @Test
    public void serializingHtml() throws Exception {
        Document doc = parse("<html><head><script>if (a &lt; b) x();</script><style>p > a {}</style></head>"
            + "<body><p>a &lt; b<br/></p><div/></body></html>", false);
        // end tags of the listed elements (HEAD, BODY, P, ...) are left out
        assertEquals("<html><head><script>if (a < b) x();</script><style>p > a {}</style>"
            + "<body><p>a &lt; b<br><div></div>", serialize("HTML", doc, false));
        // Closing an HTML byte-stream serializer that was given nothing still writes a
        // commented-out meta line. That line names ISO-8859-1, which is the encoding these bytes
        // are decoded with.
        SerializerFactory f = SerializerFactory.newInstance("HTML");
        StringWriter w = new StringWriter();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        f.newSerializer(bytes).close();
        assertEquals("<!-- <meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"> -->", bytes.toString("ISO-8859-1"));
    }

    @Test
    public void resolvingUris() throws Exception {
        File dir = tmp.newFolder("d");
        File xml = new File(dir, "a.xml");
        FileOutputStream o = new FileOutputStream(xml);
        o.write("<a><b/></a>".getBytes());
        o.close();
        File html = new File(dir, "b.html");
        o = new FileOutputStream(html);
        o.write("<html><body><p>x</p></body></html>".getBytes());
        o.close();

        // The file URL of a.xml serves as the base. b.html lives in the same folder, so "b.html"
        // resolves next to it.
        String base = xml.toURI().toURL().toString();
        // Depending on the platform, a file URL can come out with one, two or three slashes after
        // "file:". Both sides are reduced to "file:" followed by the path before they are
        // compared.
        assertEquals("file:" + html.getPath(), UrlResolver.resolveUrl("b.html", base).replace("file:///", "file:/").replace("file://", "file:"));
        assertEquals("file://" + xml.getPath(), UrlResolver.resolveUrl(xml.getPath(), null));
        String cwd = System.getProperty("user.dir");
        // A relative path with a null base resolves against the working directory from user.dir.
        assertEquals("file://" + cwd + "/x.xml", UrlResolver.resolveUrl("x.xml", null));
        assertEquals("file://" + cwd + "/x.xml", UrlResolver.qualifyPath("x.xml", null));
        // A relative base such as "sub/base.xml" adds its directory, and that directory is itself
        // resolved under the working directory.
        assertEquals("file://" + cwd + "/sub/x.xml", UrlResolver.qualifyPath("x.xml", "sub/base.xml"));
        assertEquals("file:///abs/dir/menu.xml", UrlResolver.qualifyPath("/abs/dir/menu.xml", null));
        assertEquals("http://h/a/x", UrlResolver.resolveUrl("x", "http://h/a/b"));

        // Every call below returns a DOMSource. A name ending in .xml is parsed as XML and one
        // ending in .html as HTML, so the single p element of b.html is found.
        URIResolver r = URIResolver.newInstance();
        DOMSource s = (DOMSource) r.resolve("a.xml", html.toURI().toURL().toString());
        assertEquals("a", ((Document) s.getNode()).getDocumentElement().getNodeName());
        s = (DOMSource) r.resolve("b.html", base);
        assertEquals(1, ((Document) s.getNode()).getElementsByTagName("p").getLength());
        // The "dom:html:" prefix asks for a DOM built by the HTML parser. The relative
        // "../d/b.html" still resolves against the base to the same file.
        s = (DOMSource) r.resolve("dom:html:../d/b.html", base);
        assertEquals(1, ((Document) s.getNode()).getElementsByTagName("p").getLength());
        // "html:" in front of the XML file's URI still yields a document with a root element.
        s = (DOMSource) r.resolveURI("html:" + xml.toURI(), null);
        assertNotNull(((Document) s.getNode()).getDocumentElement());
        // "dom:" with nothing after it gives an empty Document that has no root element.
        s = (DOMSource) r.resolveURI("dom:", null);
        assertNull(((Document) s.getNode()).getDocumentElement());
        s = (DOMSource) r.resolveURI("dom:xml:" + xml.toURI(), null);
        assertEquals("a", ((Document) s.getNode()).getDocumentElement().getNodeName());
        DOMSource copy = URIResolver.toDOMSource(new StreamSource(new StringReader("<z/>")));
        assertEquals("z", ((Document) copy.getNode()).getDocumentElement().getNodeName());
    }

    @Test
    public void transformerSourceStreamsTheResult() throws Exception {
        // The constructor argument is null here, and the transformer and source fields are set
        // directly. getReader and getInputStream each deliver the transformed text, and the byte
        // stream decodes é correctly as UTF-8.
        JAXP.TransformerSource src = new JAXP.TransformerSource(null);
        src.transformer = TransformerFactory.newInstance().newTransformer();
        src.transformer.setOutputProperty("omit-xml-declaration", "yes");
        src.source = new DOMSource(parse("<a>\u00e9</a>", false));
        assertEquals("<a>\u00e9</a>", com.britelin.util.io.IoUtils.readText(src.getReader()));
        assertEquals("<a>\u00e9</a>", new String(com.britelin.util.io.IoUtils.readBytes(src.getInputStream()), "UTF-8"));

        // as the source of a JDK transformation, which asks for both and reads one
        final int[] runs = {0};
        // This subclass counts the calls to transform.
        src = new JAXP.TransformerSource(null) {
            public void transform(javax.xml.transform.Result result) throws javax.xml.transform.TransformerException {
                runs[0]++;
                super.transform(result);
            }
        };
        src.transformer = TransformerFactory.newInstance().newTransformer();
        StringBuffer big = new StringBuffer("<a>");
        for (int i = 0; i < 500; i++) big.append("<b>").append(i).append("</b>");
        src.source = new DOMSource(parse(big.append("</a>").toString(), false));
        StringWriter w = new StringWriter();
        // The counter equals one after this transform, so the output of 500 elements came from a
        // single run of the transformation even though the JDK asked for both a reader and a
        // stream.
        TransformerFactory.newInstance().newTransformer().transform(src, new StreamResult(w));
        assertTrue(w.toString().endsWith("<b>499</b></a>"));
        assertEquals(1, runs[0]);
        // After a short pause, every live thread's stack is checked for java.io.Piped classes. A
        // thread still reading or writing a pipe after the transformation has finished fails the
        // test.
        Thread.sleep(200);
        for (java.util.Iterator t = Thread.getAllStackTraces().values().iterator(); t.hasNext(); ) {
            StackTraceElement[] frames = (StackTraceElement[]) t.next();
            for (int i = 0; i < frames.length; i++)
                assertFalse(frames[i].toString(), frames[i].getClassName().startsWith("java.io.Piped"));
        }
    }

    @Test
    public void names() {
        // get returns one shared instance per name, whether the name is written "{uri}local" or
        // given as a URI and local name. iget with interned strings returns that same instance,
        // and toString writes the "{uri}local" form.
        assertSame(ExpandedName.get("{urn:x}a"), ExpandedName.get("urn:x", "a"));
        assertSame(ExpandedName.get("a"), ExpandedName.iget("a"));
        assertSame(ExpandedName.get("urn:x", "a"), ExpandedName.iget("urn:x".intern(), "a"));
        assertEquals("{urn:x}a", ExpandedName.get("urn:x", "a").toString());
        ExpandedName n = ExpandedName.get("b");
        // The element and attribute signatures of one name never share a bit.
        assertEquals(0, n.getElementSignature() & n.getAttributeSignature());
        // The element signature of "a" is bit 3.
        assertEquals(1L << 3, Signature.forElementName("a"));
        // "f" takes the lowest attribute bit, 47
        assertEquals(0, Signature.forAttributeName("f") & Signature.EMASK);
        // Attribute signatures lie inside AMASK and element signatures inside EMASK, so a single
        // long can carry both kinds without overlap.
        assertEquals(Signature.forAttributeName("f"), Signature.forAttributeName("f") & Signature.AMASK);
        assertEquals(Signature.forElementName("a"), Signature.forElementName("a") & Signature.EMASK);

        // get splits the prefix from the local name at the colon. isValid refuses a second colon
        // and a leading digit.
        QName q = QName.get("p:local");
        assertEquals("p", q.prefix);
        assertEquals("local", q.localName);
        assertTrue(q.isValid());
        assertFalse(QName.get("a:b:c").isValid());
        assertFalse(QName.get("1a").isValid());
        // With a prefix resolver, get returns the ExpandedName itself instead of a QName.
        DefaultPrefixResolver pr = new DefaultPrefixResolver();
        pr.setNamespaceForPrefix("p", "urn:p");
        // An unknown prefix gives null. A name without a prefix gets no namespace, as
        // ExpandedName.get("local") does.
        assertSame(ExpandedName.get("urn:p", "local"), QName.get("p:local", pr));
        assertNull(QName.get("q:local", pr));
        assertSame(ExpandedName.get("local"), QName.get("local", pr));
    }

    /**
     * copyNode makes the copy in the destination document from a node of another document.
     */
    @Test
    public void copyingNodes() throws Exception {
        Document src = parse("<a k=\"v\"><b>t</b></a>", false);
        Document dest = parse("<r/>", false);
        Element deep = (Element) NodeCopier.copyNode(dest, src.getDocumentElement(), true);
        assertEquals("v", deep.getAttribute("k"));
        assertEquals("t", deep.getFirstChild().getFirstChild().getNodeValue());
        // With deep set to false, children are not copied.
        Element shallow = (Element) NodeCopier.copyNode(dest, src.getDocumentElement(), false);
        assertNull(shallow.getFirstChild());
        // An attribute node can also be copied on its own.
        Attr attr = (Attr) NodeCopier.copyNode(dest, src.getDocumentElement().getAttributeNode("k"), true);
        assertEquals("v", attr.getValue());
    }

    @Test
    public void queries() throws Exception {
        Source doc = new DOMSource(parse("<a><b>1</b><b>2</b></a>", false));
        QueryProcessor xpath = QueryProcessor.newInstance("XPath");
        assertEquals(2, ((NodeList) xpath.execute("/a/b", doc)).getLength());
        // A node-set expression returns a NodeList, while count returns its number as the string
        // "2".
        assertEquals("2", xpath.execute("count(/a/b)", doc));
        Serializer s = SerializerFactory.newInstance("XML").newSerializer();
        // With a Serializer passed as the third argument, the selected node is written to it, and
        // the output ends with that node's markup.
        xpath.execute("/a/b[2]", doc, s);
        assertTrue(s.getWriter().toString().endsWith("<b>2</b>"));
        // A query language that isn't known gives null instead of an exception.
        assertNull(QueryProcessor.newInstance("SQL"));
    }
}
