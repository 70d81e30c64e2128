package com.britelin.html;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.html.HTMLEditorKit;

import org.w3c.dom.Document;

class HtmlEditorKitParser extends HTMLEditorKit {

	/**
	 * One kit instance supplies the parser for every call.
	 */
	static HtmlEditorKitParser kit = new HtmlEditorKitParser();

	public static void parseInto(java.io.Reader in,Document document,boolean reportErrors) throws IOException {
		
		Parser parser = kit.getParser();
		HTMLEditorKit.ParserCallback cb = new HtmlTreeBuilder(document,reportErrors);
		// The input is already characters, so a charset declaration in the document is ignored.
		try {
			parser.parse(in,cb,true);
		} finally {
			// The reader is closed here, so callers need not close it.
			in.close();
		}

	}

}
