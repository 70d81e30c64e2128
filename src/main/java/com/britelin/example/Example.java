package com.britelin.example;

import com.britelin.ds.DataServer;
import com.britelin.ds.SegmentArray;
import com.britelin.jaxp.HTMLDocumentBuilderFactory;
import com.britelin.jaxp.Serializer;
import com.britelin.jaxp.SerializerFactory;
import com.britelin.util.RE;
import com.britelin.util.io.Input;
import com.britelin.util.io.IoUtils;
import com.britelin.util.io.Output;

import java.io.File;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Uses the library as a caller does: a data store, HTML to XML, and a regular expression.
 * Arguments, all optional: an HTML file, and a Perl pattern to match in its text.
 */
public class Example {

  static final String HTML = "<html><body><h1>Contacts</h1>"
    + "<p>Write to <b>info@example.com</b> or sales@example.org.</p></body></html>";

  public static void main(String[] args) throws Exception {
    String html = args.length > 0 ? IoUtils.readText(new File(args[0])) : HTML;
    String pattern = args.length > 1 ? args[1] : "\\w+@\\w+(\\.\\w+)+";

    // A data store: two segments written, committed, and read back after reopening.
    File file = File.createTempFile("example", ".fds");
    file.delete();
    String uri = "fds:" + file.getPath();
    DataServer store = DataServer.create(uri);
    SegmentArray names = store.allocate("names");
    Output out = new Output();
    out.writeString("first segment");
    names.write(names.allocate(), out);
    names.write(names.allocate(), "second segment".getBytes("UTF-8"));
    store.commit();
    store.close();
    store = DataServer.open(uri);
    names = store.get("names");
    System.out.println("Segment 0: " + names.read(0).readString());
    Input in = names.read(1);
    byte[] bytes = new byte[in.available()];
    in.readFully(bytes);
    System.out.println("Segment 1: " + new String(bytes, "UTF-8"));
    store.delete();

    // HTML parsed to a DOM and serialized as XML.
    Document doc = HTMLDocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new InputSource(new StringReader(html)));
    Serializer xml = SerializerFactory.newInstance("XML").newSerializer();
    xml.write(doc);
    xml.flush();
    System.out.println("XML: " + xml.getWriter());

    // The matches of a Perl pattern.
    String[] matches = RE.newPerlRE(pattern, "").getAllMatches(html);
    for (int i = 0; i < matches.length; i++) {
      System.out.println("Match: " + matches[i]);
    }
  }
}
