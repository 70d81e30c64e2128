/*
 * Writes XML markup to a Writer through a 1024-character buffer, either from explicit calls such
 * as writeStartTag, writeText and writeEndTag or by walking a DOM tree with write(Node). Every
 * output path goes through the append methods and appendString, so buffered text reaches the
 * writer only on flush, close or writeln, or when the buffer fills. Start tags push their names on
 * tagStack and raise depth, and end tags pop them and lower it; afterMarkup decides whether
 * writeIndent breaks the line. During a DOM walk serializeElement keeps a list of the namespace
 * bindings in scope and adds the xmlns declarations each element needs, restoring the outer
 * bindings once the element is written.
 */
package com.britelin.jaxp;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract with a package-private constructor; SerializerFactory.createSerializer picks the HTML
 * or XML subclass.
 */
public abstract class Serializer {
  
  // Set by SerializerFactory from the configuration.
  static boolean debug; 	
  static final String lineSeparator = System.getProperty("line.separator");
  /**
   * Shared zero-length name/value array for elements that carry no attributes or declarations.
   */
  static final String[] emptyAttributes = new String[]{};

  /**
   * Number of open start tags; writeIndent writes this many copies of indentString.
   */
  int depth = 0;
  /**
   * Names of the open start tags, innermost on top; end tags pop their names from here, so
   * writeEndTag() needs no name.
   */
  Stack tagStack = new Stack();
  /**
   * Head of a linked list of the bindings in scope, innermost first; with null, only the empty
   * default namespace counts as declared.
   */
  NamespaceBinding namespaces;

  Writer writer;
  CharsetEncoder encoder;
  String mimeEncoding;
  String indentString;
  boolean indenting,validateComments,checkCDATA,skipInvalidComments,splitInvalidCDATA,prologEnabled;
  /**
   * True after a tag, processing instruction or prolog, and false after text, CDATA, comments or
   * entities, so indentation goes only between pieces of markup and never into text content.
   */
  boolean afterMarkup;
  
  /**
   * One link of the binding list; a null prefix stands for the default namespace.
   */
  static class NamespaceBinding {
    
    NamespaceBinding next;
    String prefix;
    String uri;
    NamespaceBinding ( NamespaceBinding next, String prefix, String uri ){
      this.next = next; this.prefix = prefix; this.uri = uri;
    }
  }

  /**
   * The innermost binding of the prefix decides, so the same prefix bound to another URI is
   * declared again and shadows the outer binding.
   */
  final private boolean isNamespaceDeclared( String prefix, String uri ) {
    for ( NamespaceBinding namespace = namespaces; namespace != null; namespace = namespace.next ){
      // A default binding has a null prefix, so equals never matches it here.
      if ( prefix.equals(namespace.prefix) ) return uri.equals(namespace.uri);
    }
    return false;
  }
  
  /**
   * The innermost default binding decides; a prefixed binding to the same URI does not satisfy a
   * default declaration. Without a default binding only the empty URI is declared.
   */
  final private boolean isDefaultNamespaceDeclared( String uri ) {
    for ( NamespaceBinding namespace = namespaces; namespace != null; namespace = namespace.next ){
      if ( namespace.prefix == null ) return uri.equals(namespace.uri);
    }
    return uri.length() == 0;
  }
  
  final static int BUFFER_SIZE = 1024;
  final char[] buffer = new char[BUFFER_SIZE];
  int bufferLength = 0;

  public final String getMimeEncoding() { return mimeEncoding; }

  /**
   * The writer the markup goes to; from SerializerFactory.newSerializer() a StringWriter that
   * holds the text once the serializer is flushed.
   */
  public final Writer getWriter() { return writer; }
  
   final void append ( char c )
          throws IOException {
    // Flushes when the buffer is full, so the character always fits.
    if ( bufferLength >= BUFFER_SIZE ){ flushBuffer(); }
    buffer[bufferLength++] = c;
  }
  
  final void append ( char a, char b )
          throws IOException {
    // Flushes unless two free slots remain; at bufferLength 1023, 1023+1 >= 1024 triggers it.
    if ( bufferLength+1 >= BUFFER_SIZE ){ flushBuffer(); }
    buffer[bufferLength++] = a;
    buffer[bufferLength++] = b;
  }
  
  final void append ( char a, char b, char c )
          throws IOException {
    int off = bufferLength;
    // Works on a local offset; a flush resets it to 0, so three free slots are always available
    // afterwards.
    if ( off+2 >= BUFFER_SIZE ){ off = 0; flushBuffer(); }
    char[] dest = buffer;
    dest[off++] = a;
    dest[off++] = b;
    dest[off++] = c;
    bufferLength = off;
  }
  
  final void appendString ( java.lang.String data )
          throws IOException {
    int   dataLength        = data.length();
    char[] buffer           = this.buffer;
    // Text longer than the buffer bypasses it: pending characters are flushed, then the text goes
    // to the writer in buffer-sized chunks, so 2500 characters go out as 1024, 1024 and 452.
    if (dataLength > BUFFER_SIZE) {
      int off = 0;
      flushBuffer(); 
      // Strict less-than, so the last chunk, even a full one, is written after the loop.
      while (off+BUFFER_SIZE < dataLength ) {
        data.getChars(off, off+BUFFER_SIZE, buffer, 0);
        writer.write(buffer, 0, BUFFER_SIZE);
        off += BUFFER_SIZE;
      }
      data.getChars(off, dataLength, buffer, 0);
      writer.write(buffer,0,dataLength-off);
    } else {
      // Flushes when the text would reach the end; 1000 characters with 30 pending give 1030 >=
      // 1024, so they are copied to the start of an empty buffer.
      if ( bufferLength + dataLength >= BUFFER_SIZE ){ flushBuffer(); }
      data.getChars(0, dataLength, buffer, bufferLength);
      bufferLength += dataLength;
    }
  }
  
  private final void flushBuffer ()
          throws IOException {
    if (bufferLength > 0 ) {
      writer.write(buffer,0,bufferLength);
      bufferLength = 0;
    }
  }    

  final void openTag ( java.lang.String qname )
          throws IOException {
    // The tag is left open for attributes; the caller closes it with '>' or '/>'.
    writeIndent();
    append('<');      
    appendString(qname);
  }    

  private final void writeAttribute ( java.lang.String name, java.lang.String value )
          throws IOException {
    append(' ');      
    appendString(name);
    // Values are always double-quoted; writeEscaped escapes both quote characters inside them.
    append('=','"');      
    writeEscaped( value, true ); 
    append('"');      
  }  
    
  final void writeAttributes ( NamedNodeMap attrMap )
          throws IOException {
    // A null map writes no attributes.
    if ( attrMap != null ){
      int attrMapLength = attrMap.getLength();
      for ( int i=0; i<attrMapLength; i++ ){
        Node attr = attrMap.item(i);
        writeAttribute( attr.getNodeName(), attr.getNodeValue() );
      }
    }
  }
  
  final void writeAttributes ( String[] nameAndValue )
          throws IOException {
    // Names sit at even indexes and their values at the next odd index, so the array length must
    // be even.
    for ( int i=0; i<nameAndValue.length; i+=2 ){
        writeAttribute( nameAndValue[i], nameAndValue[i+1] );
    }
  }

  final void writeIndent()
          throws IOException {
    // Nothing is written when indentation is off (indentString null) or right after text, so no
    // whitespace enters mixed content.
    if ( indenting && afterMarkup ) {
      append('\n');
      for ( int i=0; i<depth; i++ ) appendString( indentString );
    }    
  }

  void writeEscaped ( java.lang.String value, boolean isAttribute )
          throws IOException {
    // '<', '>' and '&' are escaped everywhere, quote characters only in attribute values.
    int length = value.length();
    for ( int i=0; i<length; ){
      // a surrogate pair is one character
      int ch = value.codePointAt(i);
      i += Character.charCount(ch);
      if ( '<' == ch ){
        appendString("&lt;");
      } else if ( ('>' == ch) ){
        appendString("&gt;");
      } else if ( ('&' == ch) ){
        appendString("&amp;");
      } else if ( isAttribute ){
        if ( ('"' == ch) ){
          appendString("&quot;");
        } else if ( ('\'' == ch ) ){
          appendString("&apos;");
        } else if ( ('\n' == ch) || ('\r' == ch) ){
          // line breaks in attribute values are dropped
        } else {
          appendChar(ch);
        }
      } else {
        appendChar(ch);
      }
    }
  }

  /**
   * A character that the output encoding cannot hold goes out as a character reference to its
   * code point.
   */
  final void appendChar ( int ch )
          throws IOException {
    // Without an encoder (a writer other than OutputStreamWriter) nothing is checked and every
    // character goes out as is. With an ISO-8859-1 encoder the euro sign U+20AC fails canEncode
    // and is written as &#8364;. Code points above 0xFFFF are tested as their surrogate-pair
    // string.
    if ( encoder != null && !(ch > 0xFFFF ? encoder.canEncode(new String(Character.toChars(ch))) : encoder.canEncode((char)ch)) ){
      appendString("&#"+ch+";");
    } else if ( ch > 0xFFFF ){
      // Writes both halves of the surrogate pair.
      append( Character.highSurrogate(ch), Character.lowSurrogate(ch) );
    } else {
      append((char)ch);
    }
  }

  Serializer( Writer writer, String mimeEncoding, String indentString, boolean validateComments, boolean skipInvalidComments, boolean checkCDATA, boolean splitInvalidCDATA ){
    this.writer = writer;
    // Only an OutputStreamWriter reports its charset, so only then can appendChar test characters
    // against it.
    if ( writer instanceof OutputStreamWriter ){
      encoder = Charset.forName(((OutputStreamWriter) writer).getEncoding()).newEncoder();
    }
    this.mimeEncoding = mimeEncoding;
    this.indentString = indentString;
    // A null indentString turns indenting off; an empty one still breaks lines, only without
    // indentation.
    indenting = indentString != null;
    this.validateComments = validateComments;
    this.skipInvalidComments = skipInvalidComments;
    this.checkCDATA = checkCDATA;
    this.splitInvalidCDATA = splitInvalidCDATA;
  }

  public final void close()
          throws IOException{
    // Buffered characters go to the writer before it is closed, or they would be lost.
    flushBuffer();
    writer.close();
  }

  public final void flush()
          throws IOException{
    flushBuffer();
    writer.flush();
  }
  
  public final void writeln()
          throws IOException{
    // The line break goes through the buffer and is pushed out together with everything pending.
    append('\n');
    flush();
  }

  public final void write ( java.lang.String data )
          throws IOException {
    // Written raw, without escaping, and without touching afterMarkup or the indentation.
    appendString( data );
  }

  public final void writeText ( java.lang.String cdata )
          throws IOException {
    writeEscaped( cdata, false );
    // Clearing afterMarkup keeps the next tag on the same line as this text.
    afterMarkup = false;
  }

  public void writeCDATA ( java.lang.String data )
          throws IOException {
    // A "]]>" inside the data would end the section early: either split it
    // across two sections or write the data as escaped text.
    if ( checkCDATA ){
      int index = data.indexOf( "]]>",0 );
      if ( index >= 0 ){
        // With "a]]>b", index is 1: "a]]" and ">b" are written as two sections, giving
        // <![CDATA[a]]]]><![CDATA[>b]]>. The second part is checked again, so every occurrence
        // gets split.
        if ( splitInvalidCDATA ){
         writeCDATA( data.substring(0,index+2) );
         writeCDATA( data.substring(index+2) );
        } else {
         // writeText escapes '>', so the sequence cannot end any section.
         writeText( data );
        }
        return;
      }
    }
    appendString("<![CDATA[");
    appendString(data);
    append(']',']','>');
    afterMarkup = false;
  }

  public final void writeComment ( java.lang.String comment )
          throws IOException {
    // A comment is rejected only when validation is on and it contains "--"; it is then dropped if
    // skipInvalidComments is set, and otherwise an IOException is thrown.
    if ( !validateComments || comment.indexOf("--") < 0 ){
      appendString("<!--");
      appendString(comment);
      append('-','-','>');
    } else if ( !skipInvalidComments ) {
      throw new java.io.IOException( "Invalid Comment Data: '" + comment + "'");
    }
    // Cleared even when an invalid comment was dropped.
    afterMarkup = false;
  }

  public final void writeEntity ( java.lang.String name )
          throws IOException {
    // The name is written unescaped.
    append('&');
    appendString(name);
    append(';');
    afterMarkup = false;
  }

  public final void writePI ( java.lang.String target, java.lang.String data )
          throws IOException {
    writeIndent();
    append('<','?');      
    appendString(target);
    // data must not be null; an empty one gives <?target?> without a trailing space.
    if (data.length()>0) {
      append(' ');
      appendString(data);
    }
    append('?','>');      
    afterMarkup = true;
  }

  public void writeProlog()
          throws IOException {
    // Serializers made for a Writer get a null mimeEncoding from the factory, so their prolog has
    // no encoding declaration.
    if ( mimeEncoding != null ){
      appendString("<?xml version=\"1.0\" encoding=\"");
      appendString(mimeEncoding);
      append('"','?','>');
    } else {
      appendString("<?xml version=\"1.0\" ?>");
    }
    afterMarkup = true;
  }

  public final void writeStartTag ( java.lang.String qname )
          throws IOException {
    writeStartTag( qname, (NamedNodeMap)null );
  }

  public final void writeStartTag ( java.lang.String qname, NamedNodeMap attrMap )
          throws IOException {
    openTag( qname );
    writeAttributes( attrMap );
    append('>');
    afterMarkup = true;
    // depth and tagStack grow together, and writeEndTag undoes both.
    depth++;
    tagStack.push(qname);
  }  

  public final void writeStartTag ( java.lang.String qname, String[] nameAndValue )
          throws IOException {
    openTag( qname );
    writeAttributes( nameAndValue );
    append('>');
    afterMarkup = true;
    depth++;
    tagStack.push(qname);
  }  

  public final void writeElement ( java.lang.String qname )
          throws IOException {
    writeElement( qname, (NamedNodeMap)null );
  }  

  public void writeElement ( java.lang.String qname, NamedNodeMap attrMap )
          throws IOException {
    // Empty-element form: nothing is left open, so depth and tagStack stay unchanged.
    openTag( qname );
    writeAttributes( attrMap );
    append('/','>');
    afterMarkup = true;
  }  

  public void writeElement ( java.lang.String qname, String[] attrMap )
          throws IOException {
    openTag( qname );
    writeAttributes( attrMap );
    append('/','>');
    afterMarkup = true;
  }  

  public void writeEndTag ( java.lang.String qname )
          throws IOException {
    // Stack.search counts from the top starting at 1, or returns -1. With open tags a, b, c (c on
    // top), closing "b" gives 2, so c and then b are closed. A name that is not open writes
    // nothing.
    int index = tagStack.search(qname);
    if (index < 0){ return; }
    while ( index >= 1 ){
      index--;
      // depth is lowered before the indent so the end tag lines up with its start tag.
      depth--; 
      writeIndent();
      java.lang.String endQname = (String) tagStack.pop();
      append('<','/');      
      appendString(endQname);
      append('>');
    }  
    afterMarkup = true;
  }  

  public void writeEndTag()
          throws IOException {
    // Closes the innermost open tag; if none is open, tagStack.pop throws EmptyStackException.
    depth--; writeIndent();
    java.lang.String endQname = (String) tagStack.pop();
    append('<','/');      
    appendString(endQname);
    append('>');
    afterMarkup = true;
  }  

  public final void write( Node[] nodes )
          throws IOException {
    // A null array writes nothing.
    if ( nodes == null ){ return; }
    for (int i=0; i<nodes.length; i++ ) write( nodes[i] );
  }

  public final void write( NodeList nodes )
          throws IOException {
    // The list must not be null.
    int nodesLength = nodes.getLength();
    for (int i=0; i<nodesLength; i++ ) write( nodes.item( i ) );
  }

  public final void writeNode( Node node )
          throws IOException {
    // Same as write( Node )
    write( node );
  }  

  public final void write( Node node )
          throws IOException {
    if ( node == null ){    
      // A null node is written as a marker comment instead of failing.
      writeComment(" Null Pointer in DOM ");
    } else {
      serializeNode( node );
    }
  }

  final void serializeNode( Node node )
          throws IOException {
    if(debug) System.out.println("write(Node)="+node.getClass());
    switch ( node.getNodeType() ){
      case Node.ELEMENT_NODE                 : serializeElement( (org.w3c.dom.Element) node ); break;
      // An attribute node on its own writes only its value, escaped as text.
      case Node.ATTRIBUTE_NODE               : writeText( node.getNodeValue() ); break;
      case Node.TEXT_NODE                    : writeText( node.getNodeValue() ); break;
      case Node.CDATA_SECTION_NODE           : writeCDATA( node.getNodeValue() ); break;
      case Node.ENTITY_REFERENCE_NODE        : writeEntity( node.getNodeName() ); break;
      case Node.ENTITY_NODE                  : writeEntity( node.getNodeName() ); break;
      case Node.PROCESSING_INSTRUCTION_NODE  : writePI( node.getNodeName(), node.getNodeValue() ); break;
      case Node.COMMENT_NODE                 : writeComment( node.getNodeValue() ); break;
      // Document type nodes, and node types not listed here, write nothing.
      case Node.DOCUMENT_TYPE_NODE           : break;
      case Node.DOCUMENT_FRAGMENT_NODE       : 
      // Documents and fragments have no markup of their own; only their children are written, in
      // order.
      case Node.DOCUMENT_NODE                : Node child = node.getFirstChild();
                                               while ( child != null ) {
                                                 serializeNode( child );
                                                 child = child.getNextSibling();
                                               }
    }
  }

  
void serializeElement( Element element )
          throws IOException {
    // Saved so that the bindings this element adds are visible only to its descendants; restored
    // at the end.
    NamespaceBinding outerNamespaces = namespaces;
    Vector attributes = null;
    Node child;
    Node attr;
    int attrCount = 0;
    NamedNodeMap attrMap = element.getAttributes();
    if ( attrMap != null ){ 
      attrCount = attrMap.getLength(); 
    }
    if ( attrCount > 0 ){
      attributes = new Vector();
      // First pass, for xmlns declarations only, so that they come before other attributes in the
      // tag. A declaration already in scope with the same URI is left out of the output.
      for ( int i=0; i<attrCount; i++ ){
        attr = attrMap.item(i);
        String attrQName = attr.getNodeName();
        // Remember to declare any namespaces defined by attributes.
        // Must do namespace declarations before any others in XML element;
        if ( attrQName.startsWith("xmlns:") ){
          // Drops the 6-character "xmlns:" prefix, so "xmlns:a" gives prefix "a".
          String attrNsPrefix = attrQName.substring(6);
          String attrNsURI = attr.getNodeValue();
          // Record namespaces
          if ( ! isNamespaceDeclared( attrNsPrefix, attrNsURI ) ){
            namespaces = new NamespaceBinding( namespaces, attrNsPrefix, attrNsURI );
            attributes.addElement(attrQName);
            attributes.addElement(attrNsURI);
          }
        } else if ( "xmlns".equals(attrQName)){        
          String attrNsURI = attr.getNodeValue();
          // Record namespaces
          if ( ! isDefaultNamespaceDeclared( attrNsURI ) ){
            namespaces = new NamespaceBinding( namespaces, null, attrNsURI );
            attributes.addElement(attrQName);
            attributes.addElement(attrNsURI);
          }
        } 
      }
      // Second pass, for ordinary attributes. Each is preceded by a declaration of its prefix if
      // that binding is not yet in scope.
      for ( int i=0; i<attrCount; i++ ){
        attr = attrMap.item(i);
        String attrQName = attr.getNodeName();
        // Namespace declarations were already handled above.
        if ( attrQName.startsWith("xmlns")){ continue; }
        String value = attr.getNodeValue();
        String attrNsPrefix = attr.getPrefix();
        // The xml prefix is bound implicitly and never declared.
        if ( attrNsPrefix != null && (!"xml".equals(attrNsPrefix)) ){
          String attrNsURI = attr.getNamespaceURI();
          // Record namespaces
          if ( ! isNamespaceDeclared( attrNsPrefix, attrNsURI ) ){
            namespaces = new NamespaceBinding( namespaces, attrNsPrefix, attrNsURI );
            attributes.addElement("xmlns:"+attrNsPrefix);
            attributes.addElement(attrNsURI);
          }
        }
        attributes.addElement(attrQName);
        attributes.addElement(value);
      }
    }
    // Element declarations are checked after the attribute ones, so a binding the attributes
    // already added is found in scope and not declared twice.
    String elementNsPrefix = element.getPrefix();
    String elementNsLocalName = element.getLocalName();
    String elementNsURI = element.getNamespaceURI();
    String elementQName = element.getNodeName();
    if ( elementNsPrefix != null ){
      // Record namespaces; always prefix the declaration when there is a prefix
      if ( ! isNamespaceDeclared( elementNsPrefix, elementNsURI ) ){
        if ( attributes == null ) attributes = new Vector(2);
        attributes.addElement("xmlns:"+elementNsPrefix);
        attributes.addElement(elementNsURI);
        namespaces = new NamespaceBinding( namespaces, elementNsPrefix, elementNsURI );
      } 
    } else if ( elementNsURI != null && !"".equals(elementNsURI) ){
      // Record namespaces; without a prefix declare the default namespace
      if ( ! isDefaultNamespaceDeclared( elementNsURI ) ){
        if ( attributes == null ) attributes = new Vector(2);
        attributes.addElement("xmlns");
        attributes.addElement(elementNsURI);
        namespaces = new NamespaceBinding( namespaces, null, elementNsURI );
      } 
    } else if ( elementNsLocalName != null && ! isDefaultNamespaceDeclared( "" ) ){
      // An element in no namespace undeclares the default namespace around it
      if ( attributes == null ) attributes = new Vector(2);
      attributes.addElement("xmlns");
      attributes.addElement("");
      namespaces = new NamespaceBinding( namespaces, null, "" );
    }
    String nameAndValues[] = emptyAttributes;
    if (attributes == null){
      nameAndValues = emptyAttributes;
    } else {
      // Names and values alternate in the order they were collected: declarations first, then
      // attributes.
      nameAndValues = new String[attributes.size()];
      attributes.copyInto(nameAndValues);
    }
    child = element.getFirstChild();
    // An element without children is written as <name .../>.
    if ( child == null ) {
      writeElement(elementQName, nameAndValues);
    } else {
      writeStartTag(elementQName, nameAndValues);
      while ( child != null ) {
        serializeNode( child );
        child = child.getNextSibling();
      }
      // The child calls leave tagStack balanced, so this pops this element's own name.
      writeEndTag();
    }
    namespaces = outerNamespaces;
  }
}
