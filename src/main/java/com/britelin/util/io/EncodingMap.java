package com.britelin.util.io;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;

/***
 * Associates IANA (Mime) encoding strings with Java encoding strings.
 * Also, it acts as a cache: it keeps track of new mappings found 
 * at runtime.
 */
public class EncodingMap {

	// java canonical name -> mime name
	static final Properties javaNames = new Properties();
	
	// iana (mime) name -> canonical java string, ex. "EUC-CN" -> "EUC_CN"
	static final Properties mimeNames = new Properties();
	/**
	 * Must stay above the static block: static initializers run in textual order, and the block
	 * calls INSTANCE.getClass().
	 */
	static final EncodingMap INSTANCE = new EncodingMap();
	
	static {
		try {
			
			// iana registered names, ex. "ANSI_X3.4-1968" -> "US-ASCII"
			Properties ianaToMime = new Properties();
			// Loaded relative to this class's package. A missing resource makes load throw, which
			// the outer catch handles and which leaves both tables empty.
			ianaToMime.load(INSTANCE.getClass().getResourceAsStream("iana2mime.prop"));
            // Never read from. Building a reader on it only tests whether an encoding is supported
            // and yields its Java name, so one stream serves every probe.
            ByteArrayInputStream probeStream = new ByteArrayInputStream(new byte[10]);
			for (Enumeration en = ianaToMime.propertyNames(); en.hasMoreElements(); ) {
			    String ianaName = (String) en.nextElement();
			    String mimeName = ianaToMime.getProperty(ianaName);  // encoding string
			    // The first alias seen for a name triggers the probe. Unsupported names throw and
			    // are left out.
			    if (mimeNames.getProperty(mimeName) == null) {
			        // get corresponding java canonical string
	                //  ex. "US-ASCII" -> "ASCII"
	                try {
	                    String javaName = 
	                        new InputStreamReader(probeStream, mimeName).getEncoding();
	                    javaNames.put(javaName, mimeName);
	                    // Also stored upper-cased because toJavaName upper-cases its argument.
	                    javaNames.put(javaName.toUpperCase(), mimeName);
	                    mimeNames.put(mimeName, javaName);
	                    mimeNames.put(ianaName, javaName);
	                }
	                catch (Exception ignore) { }
			    }
			    else {
			        // don't assume ianaName is unsupported in Java
			        // ex. "X-EUC-CN" and "EUC-CN"
			        mimeNames.put(ianaName, mimeName);
			    }
			}
			
			// mime -> java-canonical names
            Properties mimeToJava = new Properties();
            mimeToJava.load(INSTANCE.getClass().getResourceAsStream("mime2java.prop")); 
            for (Enumeration en = mimeToJava.propertyNames(); en.hasMoreElements(); ) {
                String mimeName = (String) en.nextElement();
                String javaName = mimeToJava.getProperty(mimeName);
                // Entries here only fill gaps; names already mapped from the IANA table keep their
                // mapping.
                if (mimeNames.getProperty(mimeName) == null) {
                    try {
                        new java.io.InputStreamReader(probeStream, javaName);
                        javaNames.put(javaName, mimeName);
                        javaNames.put(javaName.toUpperCase(), mimeName);
                        mimeNames.put(mimeName, javaName);
                    }
                    catch (Exception ignore) { 
                        /* javaName is unsupported in JRE */
                    }
                }
            }
            
		}
		catch (Exception err) {
			// On failure, whatever was added so far stays, and unknown names are probed at runtime
			// by toCanonicalEncoding.
			err.printStackTrace();
			System.err.println("domutil: encoding mapping initialization failed!");
		}
	}
	
	private EncodingMap() { }
	
	/***
	 * Looks up the specified java encoding name (upper-cased) in the
	 * table of java canonical names.
	 * @param mime an encoding name
	 * @return the mime name registered for it, or null
	 */
	public static String toJavaName(String mime) {
		// Throws NullPointerException for a null name.
		return javaNames.getProperty(mime.toUpperCase());
	}
	
	/***
	 * Gets the Java-canonical encoding name of the specified encoding.
	 * @param encoding any valid name for an encoding; ex. "X-EBCDIC"
	 */
	public static String toCanonicalEncoding(String encoding) {
		// Lookups use the upper-cased name.
		String upperName = encoding.toUpperCase();
		String canonical = mimeNames.getProperty(upperName);
		
		if (canonical != null) return canonical;
		
		try {
		    // returns java canonical name; ex "X-EBCDIC"->"Cp1047"
	        ByteArrayInputStream probeStream = new ByteArrayInputStream(new byte[10]);
	        // An unsupported name throws here and the method returns null. Nothing is cached, so
	        // the name is probed again on the next call.
	        canonical = new InputStreamReader(probeStream, upperName).getEncoding();
	        // The result is cached for later calls.
	        mimeNames.put(upperName, canonical);
		}
		catch (Exception err) { }
		
		return canonical;
	}
	
	/***
	 * Gets a copy of the table of java canonical encoding names.
	 * @return a mapping of encoding names; the same as param of 
	 * {@link #toJavaName(String)} 
	 */
	public static Properties copyOfJavaNames() {
		// The copy is independent: changes to it do not affect the shared table.
		return (Properties) javaNames.clone();
	}
	
	/***
	 * Gets a copy of the table of iana (mime) encoding names.
	 * @return a mapping of iana encoding names; the same as param of 
	 * {@link #toCanonicalEncoding(String)} 
	 */
	public static Properties copyOfMimeNames() {
		return (Properties) mimeNames.clone();
	}
	
} // EncodingMap
