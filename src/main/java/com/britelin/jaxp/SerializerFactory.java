/*
 * Builds HTML or XML serializers from settings held per factory instance, seeded from the
 * configuration when the class loads. The static initializer maps the configured MIME encodings
 * through EncodingMap to Java charset names and converts the configured indentation string; the
 * constructor copies these defaults. Features and properties can then be changed through URI-named
 * setters. Each newSerializer call passes the current values into a new HTMLSerializer or
 * XMLSerializer, so later changes affect only serializers created afterwards. When writeProlog is
 * set, the XML declaration is written into each new serializer before it is returned.
 */
package com.britelin.jaxp;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class SerializerFactory {

  static final String CLASS_NAME = "com.britelin.jaxp.SerializerFactory";

  String factoryType;
  String mimeEncoding;
  String javaEncoding;
  String indentationString;
  boolean writeProlog = defaultWriteProlog;
  boolean checkComments = defaultValidateComments;
  boolean checkCDATA = defaultValidateCDATA;
  boolean skipInvalidComments = defaultSkipInvalidComments;
  boolean splitInvalidCDATA = defaultSplitInvalidCDATA;

  public final String F_CHECK_CDATA = "http://britelin.com/features/serializer/check-cdata";
  public final String F_SPLIT_INVALID_CDATA = "http://britelin.com/features/serializer/split-invalid-cdata";
  public final String F_CHECK_COMMENTS = "http://britelin.com/features/serializer/check-comments";
  public final String F_SKIP_INVALID_COMMENTS = "http://britelin.com/features/serializer/skip-invalid-comments";
  public final String F_WRITE_PROLOG = "http://britelin.com/features/serializer/write-prolog";
  public final String P_MIME_ENCODING = "http://britelin.com/properties/serializer/mime-encoding";
  public final String P_INDENTATION_STRING = "http://britelin.com/properties/serializer/indentation-string";

  static String defaultXmlMimeEncoding  = "UTF-8";
  static String defaultXmlJavaEncoding  = "UTF8";
  static String defaultHtmlMimeEncoding = "ISO-8859-1";
  static String defaultHtmlJavaEncoding = "ISO8859_1";
  static String defaultIndentationString = null;
  /**
   * These read the configuration at class load, before the static block below runs.
   */
  static boolean defaultValidateComments = com.britelin.config.Config.getSectionBoolean(CLASS_NAME,"ValidateComments",true);
  static boolean defaultValidateCDATA = com.britelin.config.Config.getSectionBoolean(CLASS_NAME,"ValidateCDATA",true);
  static boolean defaultSkipInvalidComments = com.britelin.config.Config.getSectionBoolean(CLASS_NAME,"SkipInvalidComments",true);
  static boolean defaultSplitInvalidCDATA = com.britelin.config.Config.getSectionBoolean(CLASS_NAME,"SplitInvalidCDATA",true);
  static boolean defaultWriteProlog = com.britelin.config.Config.getSectionBoolean(CLASS_NAME,"WriteProlog",true);
  
  static {
    String propertyValue;
    String canonicalEncoding;
    propertyValue = com.britelin.config.Config.getSectionProperty( CLASS_NAME, "XML.MimeEncoding", "UTF-8");
    canonicalEncoding = com.britelin.util.io.EncodingMap.toCanonicalEncoding(propertyValue);
    // An encoding that EncodingMap does not know falls back to UTF-8 for both names; a known one
    // keeps the configured spelling as the MIME name.
    defaultXmlJavaEncoding = canonicalEncoding == null ? "UTF8" : canonicalEncoding;
    defaultXmlMimeEncoding = canonicalEncoding == null ? "UTF-8" : propertyValue;
    propertyValue = com.britelin.config.Config.getSectionProperty( CLASS_NAME, "HTML.MimeEncoding", "ISO-8859-1");
    canonicalEncoding = com.britelin.util.io.EncodingMap.toCanonicalEncoding(propertyValue);
    // The HTML fallback is also UTF-8, not ISO-8859-1.
    defaultHtmlJavaEncoding = canonicalEncoding == null ? "UTF8" : canonicalEncoding;
    defaultHtmlMimeEncoding = canonicalEncoding == null ? "UTF-8" : propertyValue;
    propertyValue = com.britelin.config.Config.getSectionProperty( CLASS_NAME, "IndentationString", null );
    // An empty setting means no indentation.
    if ( "".equals(propertyValue)) propertyValue = null;
    // Letters stand for whitespace: 's' becomes a space and 't' a tab, so "ss" gives two spaces
    // and "t" one tab.
    defaultIndentationString = propertyValue == null ? null : propertyValue.replace('s',' ').replace('t','\t');
    Serializer.debug = com.britelin.config.Config.getBoolean("com.britelin.jaxp.serializer.debug", false);
  }

  private SerializerFactory(String factoryType){
    this.factoryType = factoryType;
    // Identity comparison works because newInstance passes only the string literals "HTML" and
    // "XML", which are interned.
    if("HTML" == factoryType){
       mimeEncoding = defaultHtmlMimeEncoding;
       javaEncoding = defaultHtmlJavaEncoding;
    } else if("XML" == factoryType){
       mimeEncoding = defaultXmlMimeEncoding;
       javaEncoding = defaultXmlJavaEncoding;
    }
    indentationString = defaultIndentationString;
  }


  public static SerializerFactory newInstance(String factoryType) throws SerializerException {
    // Any string equal to a supported type is accepted; anything else, null included, throws.
    if("HTML".equals(factoryType)){
      return new SerializerFactory("HTML");
    } else if ("XML".equals(factoryType)){
      return new SerializerFactory("XML");
    }
    throw new SerializerException("Unsupported Factory Type : " + factoryType );
  }


  public Serializer newSerializer()
    throws SerializerException, IOException 
  {
    // The text stays in the StringWriter; with a null MIME encoding, the prolog has no encoding
    // declaration.
    return createSerializer( new java.io.StringWriter(), null );
  }


  public Serializer newSerializer( java.io.Writer writer )
   throws SerializerException, IOException 
  {
    return createSerializer( writer, null );
  }


  public Serializer newSerializer( java.io.OutputStream stream )
   throws SerializerException, IOException 
  {
    // Only stream output uses the factory's encoding: javaEncoding picks the charset and
    // mimeEncoding goes into the prolog. An unsupported charset name fails here with an
    // IOException.
    OutputStreamWriter writer = new OutputStreamWriter( stream, javaEncoding );
    return createSerializer( writer, mimeEncoding );
  }


  private Serializer createSerializer( java.io.Writer writer, String outputMimeEncoding ) 
    throws IOException
  {
    Serializer serializer;
    // factoryType always holds one of the two literals, so == is enough; any type other than HTML
    // gets an XML serializer.
    if( factoryType == "HTML"){
        serializer = new HTMLSerializer( writer, outputMimeEncoding, indentationString, checkComments, skipInvalidComments, checkCDATA, splitInvalidCDATA ); 
    } else {
        serializer = new XMLSerializer( writer, outputMimeEncoding, indentationString, checkComments, skipInvalidComments, checkCDATA, splitInvalidCDATA ); 
    }
    // Written into the new serializer's buffer, so the prolog comes before anything the caller
    // writes.
    if ( writeProlog ) {serializer.writeProlog();}
    return serializer;
  }


  public void setFeature( String name, final boolean value )
   throws SerializerException
  {
    // Interning lets == match the F_ constants, which hold string literals and so are interned as
    // well; an unknown name throws.
    name = name.intern();
    if ( name == F_CHECK_CDATA ) {
       setCheckCDATA( value );
    } else if ( name == F_CHECK_COMMENTS ) {
       setCheckComments( value );
    } else if ( name == F_SPLIT_INVALID_CDATA ) {
       setSplitInvalidCDATA ( value );
    } else if ( name == F_SKIP_INVALID_COMMENTS ) {
       setSkipInvalidComments ( value );
    } else if ( name == F_WRITE_PROLOG ) {
       setWriteProlog( value );
    } else {
      throw new SerializerException("Unrecognized feature:"+name);
    }
  }


  public boolean getFeature( String name )
   throws SerializerException
  {
    name = name.intern();
    if ( name == F_CHECK_CDATA ) {
      return getCheckCDATA();
    } else if ( name == F_CHECK_COMMENTS ) {
      return getCheckComments();
    } else if ( name == F_SPLIT_INVALID_CDATA ) {
      return getSplitInvalidCDATA();
    } else if ( name == F_SKIP_INVALID_COMMENTS ) {
      return getSkipInvalidComments();
    } else if ( name == F_WRITE_PROLOG ) {
      return getWriteProlog();
    }
    throw new SerializerException("Unrecognized feature:"+name);
  }


  public void setProperty( String name, Object value ) 
    throws SerializerException 
  {
    // value must be a String, or the cast throws ClassCastException.
    if ( P_MIME_ENCODING.equals(name)){     
      setMimeEncoding( (String) value );
    } else if ( P_INDENTATION_STRING.equals(name)){     
      setIndentationString ( (String) value );
    } else {
      throw new SerializerException("Unrecognized property:"+name);
    }
  }


  public Object getProperty( String name ) 
    throws SerializerException 
  {
    if ( P_MIME_ENCODING.equals(name)){     
      return getMimeEncoding();
    } else if ( P_INDENTATION_STRING.equals(name)){     
      return getIndentationString();
    } else {
      throw new SerializerException("Unrecognized property:"+name);
    }
  }
  
  public String getMimeEncoding()
  {
    return mimeEncoding;
  }


  public String getJavaEncoding()
  {
    return javaEncoding;
  }


  public void setMimeEncoding( String mimeEncoding )
    throws SerializerException 
  {
    // Accepted only if EncodingMap maps it to a Java name, and the caller's spelling is kept for
    // the prolog. Only serializers created afterwards for streams use it.
    String canonicalEncoding = com.britelin.util.io.EncodingMap.toCanonicalEncoding(mimeEncoding);
    if ( canonicalEncoding != null ){
      this.mimeEncoding = mimeEncoding;
      javaEncoding = canonicalEncoding;
    } else {
      throw new SerializerException("Unsupported mime-encoding: "+mimeEncoding);
    }
  }


  public String getIndentationString () 
  {
    return indentationString;
  }


  public void setIndentationString ( String indentationString ) 
  {
    // Uses the same 's'/'t' coding as the configured default. Null turns indentation off, while ""
    // keeps line breaks without indentation, unlike the configured default, where "" means none.
    if(indentationString != null ) indentationString = indentationString.replace('s',' ').replace('t','\t');
    this.indentationString = indentationString;
  }


  //
  // CHECK COMMENTS 
  //
  
  /**  True if comments that have "--", which is illegal, are validated */
  public final boolean getCheckComments() 
  {
    return checkComments;
  }

  /**  Turn on/off validation of comments that have "--" which is illegal */
  public final void setCheckComments( boolean checkComments ) 
  {
    this.checkComments = checkComments;
  }

  /** Skip illegal comments if this is turned on, 
   *  else throw an exception. 
   */
  public final boolean getSkipInvalidComments() 
  {
    return skipInvalidComments;
  }

  /** Skip invalid comments if true, else assert an error */
  public final void setSkipInvalidComments( boolean skipInvalidComments ) 
  {
    this.skipInvalidComments = skipInvalidComments;
  }

  //
  // CHECK CDATA
  //

  /**  True if cdata that have the "]]>" sequence, which is illegal, are validated */
  public final boolean getCheckCDATA() 
  {
    return checkCDATA;
  }

  /**  Turn on/off validation of cdata that have "]]>" sequence which is illegal */
  public final void setCheckCDATA( boolean checkCDATA ) 
  {
    this.checkCDATA = checkCDATA;
  }

  /** True if invalid CDATA sections with "]]>" are split into two sections,
   *  else they are written as escaped text.
   */
    public final boolean getSplitInvalidCDATA() 
    {
     return splitInvalidCDATA;
    }

  /** Turn on/off splitting of invalid CDATA sections with "]]>". 
   */ 
  public final void setSplitInvalidCDATA( boolean splitInvalidCDATA ) 
  {
    this.splitInvalidCDATA = splitInvalidCDATA;
  }

  /** True if the XML Prolog should be written. 
   */
  public final boolean getWriteProlog() 
  {
     return writeProlog;
  }

  /** Turn on/off writing of the XML Prolog. 
   */ 
  public final void setWriteProlog( boolean writeProlog ) 
  {
    this.writeProlog = writeProlog;
  }

}
