package com.britelin.html;

import java.util.Enumeration;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a DOM tree out of calls made by a JRE-HTMLParser listener, and inserts the nodes
 * into a target Document.
 * 
 */

class HtmlTreeBuilder extends HTMLEditorKit.ParserCallback
{
	Document document;
	/**
	 * This is the insertion point. It starts at the document, moves down on each start tag and up
	 * on each end tag.
	 */
	Node current;
	boolean reportErrors;
	
	HtmlTreeBuilder(Document document,boolean reportErrors) {
		super();
		this.document = document;
		this.current = document;
		this.reportErrors = reportErrors;
	}

	public void flush() {
		// NOP
	}

	public void handleStartTag(HTML.Tag tag,MutableAttributeSet a,int pos) {
		Element child = document.createElement(tag.toString());
		current.appendChild(child);
		for (Enumeration e=a.getAttributeNames();e.hasMoreElements();) {
			Object key = e.nextElement();
			child.setAttribute(key.toString(),a.getAttribute(key).toString());
		}
		// The element is appended before it becomes current, so text and comments that follow land
		// inside it.
		current = child;
	}

	public void handleComment(char[] data,int pos) {
		current.appendChild(document.createComment(new String(data)));
	}

	public void handleEndTag(HTML.Tag tag,int pos) {
		// Moves up one level whichever tag is closed; the tag argument is not checked.
		current = current.getParentNode();
	}
	
	public void handleError(String errorMsg,int pos) {
		if (reportErrors)
			current.appendChild(document.createProcessingInstruction("HTML-ERROR",errorMsg));
	}

	public void handleSimpleTag(HTML.Tag tag,MutableAttributeSet a,int pos) {
		String tagname = tag.toString();
		// Tag names beginning with an underscore are skipped. A simple tag has no content, so
		// current is left unchanged.
		if (tagname.charAt(0)=='_') return;
		// The end tag of an unknown element comes here too; its element was made at the start tag.
		if (a.isDefined(HTML.Attribute.ENDTAG)) return;
		Element child = document.createElement(tagname);
		current.appendChild(child);
		for (Enumeration e=a.getAttributeNames();e.hasMoreElements();) {
			Object key = e.nextElement();
			child.setAttribute(key.toString(),a.getAttribute(key).toString());
		}
	}

	public void handleText(char[] data,int pos) {
		current.appendChild(document.createTextNode(new String(data)));
	}


}
