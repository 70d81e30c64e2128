package com.britelin.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Regular expression.
 *
 */
public abstract class RE {

   /**
    * An exception that indicates an error in a regular expression.
    * Because this extends {@link IllegalArgumentException}, it is not
    * necessary to catch this exception explicitly.
    */
   public static class SyntaxException extends IllegalArgumentException {

       /**
        * Constructs a new <code>SyntaxException</code> with
        * a specified description.
        *
        * @param s a description of the syntax error
        */
       public SyntaxException(String s) {
           super(s);
       }
   }

   /**
    * Names of the bundled factory packages.
    * Each one is loaded as com.britelin.helpers.re.&lt;name&gt;.RE$Factory.
    */
   private static final String [] factoryNames = {
       "jregex"
   };

   /**
    * Loaded factory instances.
    * Slot 0 holds the factory set by {@link #setDefaultFactory(String)}, slot 1 the factory
    * used last, the remaining slots the bundled factories.
    */
   private static final MatcherFactory [] factories = new MatcherFactory[factoryNames.length+2];

   /**
    * Back end that compiles patterns into RE objects. Implementations are created by class name
    * with newInstance, so each needs a public no-argument constructor.
    */
   public interface MatcherFactory {

       /**
        * Compiles a regular expression.
        *
        * @param caseInsensitive true if the matching ignores case
        * @param multiline true for multi-line mode
        * @param singleLine true for single-line mode
        * @param xmlSchemaMode true indicates XQuery/XML Schema pattern
        * @throws SyntaxException if the pattern has a syntax error
        */
       RE compile(String pattern, boolean caseInsensitive, boolean multiline,
           boolean singleLine, boolean xmlSchemaMode);

       /**
        * Checks if the matcher supports XML Schema patterns.
        */
       boolean supportsXmlSchema();

       /**
        * Checks if the matcher supports the escape char, like \d, \w, \s, etc
        */
       boolean supportsEscape(char escapeChar);
	}

	/**
	 * Compiles a wildcard pattern (asterisk).
	 * A single * stands for [^sep]*, a double ** matches any characters.
	 * @param pattern wildcard pattern
	 * @param caseInsensitive if true, the matching will be case insensitive
	 * @param separator a string containing a set of separator chars, such as "."
	 * @return the RE object
	 */
	public static RE newWildcardRE(String pattern, boolean caseInsensitive, String separator) throws SyntaxException {
        // Uses the first non-null slot without checking its capabilities. Slot 0 wins, then slot
        // 1, then the bundled factories. If every slot is empty, a SyntaxException is thrown.
        if(pattern == null || separator == null) throw new NullPointerException();
		for(int i = 0; i < factories.length; i++) {
			MatcherFactory mf = factories[i];
			if(mf != null) {
				// Records the chosen factory in slot 1, which is then scanned before the bundled
				// slots on later calls.
				factories[1] = mf;
				RE re = mf.compile(wildcardToRegex(pattern, separator), caseInsensitive, false, false, false);
				// Keeps the wildcard text rather than the translated regex. optimizedPattern stays
				// null for wildcard REs.
				re.pattern = pattern;
				return re;
			}
		}
		throw new SyntaxException("No wildcard pattern compliant RE Factory found");
	}

   /**
    * Compiles an XML Schema pattern.
    * @param options option letters: i, m, s, u, x
    * @return the RE object
    */
    public static RE newXMLSchemaRE(String pattern, String options) throws SyntaxException {
		return createRE(pattern, options, true);
    }

	/**
	 * Compiles a Perl pattern.
	 */
	public static RE newPerlRE(String pattern, String options) throws SyntaxException {
		return createRE(pattern, options, false);
	}


	private static RE createRE(String pattern, String options, boolean xmlSchemaMode) throws SyntaxException {
        if(pattern == null || options == null) throw new NullPointerException();
		// Letters may appear anywhere and in any number; unknown letters are ignored.
		boolean caseInsensitive = options.indexOf('i') >= 0;
		boolean multiline = options.indexOf('m') >= 0;
		boolean singleLine = options.indexOf('s') >= 0;
		boolean allowUnicode = options.indexOf('u') >= 0;
		boolean allowTabsAndLineBreaks = options.indexOf('x') >= 0;

		for(int i = 0; i < factories.length; i++) {
			MatcherFactory factory = factories[i];
			if(factory != null) {
				// Optimized once per factory because escape support differs between factories. A
				// SyntaxException from optimize propagates even for a factory that XML Schema mode
				// would then skip.
				String opt = optimize(factory, pattern, allowUnicode, allowTabsAndLineBreaks);
				// Slot 1 is updated before the XML Schema check, so a factory skipped below still
				// becomes slot 1.
				factories[1] = factory;
				if(!xmlSchemaMode) {
					RE re = factory.compile(opt, caseInsensitive, multiline, singleLine, false);
					re.pattern = pattern;
					re.optimizedPattern = opt;
					return re;
				}
				else if(factory.supportsXmlSchema()){
					RE re = factory.compile(opt, caseInsensitive, multiline, singleLine, true);
					re.pattern = pattern;
					re.optimizedPattern = opt;
					return re;
				}
			}
		}

		throw new SyntaxException("No " + (xmlSchemaMode ? "XML Schema" : "Perl") + " compliant RE Factory found");
	}


	/**
	 * Sets the default RE factory by the given factory class name.
	 * @return false if the specified factory is not found
	 */
	public static boolean setDefaultFactory(String implementationClassName) {
		try {
			// Any failure, including a class that does not implement MatcherFactory, returns false
			// and leaves slot 0 unchanged.
			MatcherFactory mf = (MatcherFactory)Services.forName(implementationClassName).newInstance();
			factories[0] = mf;
			return true;
		}
		catch(Throwable t) {
			return false;
		}
	}

	protected String pattern;
	protected String optimizedPattern;

    static {
        // Must stay after the declarations of factoryNames and factories: static initializers run
        // in textual order.
        for(int i = 0; i < factoryNames.length; i++) {
            String className = "com.britelin.helpers.re." + factoryNames[i] + ".RE$Factory";
            boolean init = false;
           try {
               // A factory is stored only if it loads and compiles a trial pattern. Any Throwable
               // leaves its slot null.
               MatcherFactory mf = (MatcherFactory)Services.forName(className).newInstance();

				//test it
               mf.compile("[a-z]+", false, false, false, false);
               // Bundled factories start at slot 2 because slots 0 and 1 are reserved.
               factories[i+2] = mf;
               init = true;
           }
           catch (Throwable x) {}

           // Printed once for each bundled name that failed.
           if (!init) {
               System.err.println("No regular expression factory in classpath (add 3rd-party/jregex.jar)");
           }
        }
    }


	/**
	 * Returns the optimized RE pattern.
	 */
	public String getPattern2() {
		return optimizedPattern;
	}


	/**
	 * Protected RE constructor.
	 */
	protected RE() {
	}


   /**
    * Returns the original regular expression.
    */
   public final String getExpressionString() {
      return pattern;
   }

	/**
	 * Returns the optimized regular expression.
	 */
	public final String getOptimizedExpressionString() {
		return optimizedPattern;
	}

   /**
    * Returns true if this regular expression matches the specified
    * string.
    *
    * @param s a string
    */
   public abstract boolean matches(String s);

   /**
    * Returns the first substring of the specified string
    * that matches this regular expression.
    *
    * @param s a string
    */
   public abstract String getFirstMatch(String s);


   /**
    * Returns all matches of this regular expression in the specified string.
    *
    * @param s a string
    */
   public abstract String [] getAllMatches(String s);


   /**
    * Returns the number of capturing parentheses in this regular expression.
    *
    * @return the number of captured groups
    */
   public abstract int getGroupCount();

   /**
    * Returns the string matches corresponding to each captured
    * parenthetical group in this regular expression, if applied
    * to the specified string.
    * This default implementation returns null.
    *
    * @param s a string
    * @param mandatory whether a match is required
    * @return the matches, or null
    */
   public String [] getGroupMatches(String s, boolean mandatory) {
       return null;
   }

   /**
    * Breaks a string into substrings delimited by matches of
    * this regular expression.
    *
    * @param s a string
    * @return an array of substrings
    */
   public abstract String [] split(String s);


   /**
    * Substitutes the first/all matches of this RE in a given string
    * by another string.
    *
    * @param input the input string
    * @param replacement the substitution string
    * @param first if true, only first occurrence will be replaced
    * @return the string resulting from the substitution
    */
   public abstract String substitute(String input, String replacement, boolean first);


   /**
    * Throws ArrayStoreException if the list holds a non-String element.
    */
   protected static String[] toStringArray(ArrayList names) {
       String [] items = new String[names.size()];
       names.toArray(items);
       return items;
   }

   /**
    * Replaces extended features with standard ones and expands posix properties.
    * Note that the method does not fully support posix extensions such as nested classes.
    * @param mf regular expression matcher factory
    * @param posixPattern pattern that may contain extended features
    * @param unicode true if \d, \w, \s etc. are expanded to the unicode character classes
    * @param ignoreWhitespace true if spaces, tabs and # comments in the pattern are ignored
    * @return perl-style regular expression pattern
    */
   protected static String optimize(MatcherFactory mf, String posixPattern, boolean unicode, boolean ignoreWhitespace) {
       // Selects the "u." or "a." keys in cc.prop for \d, \w, \s and their uppercase forms.
       String prefix = unicode ? "u." : "a.";

       int len = posixPattern.length();
       char[] seq = posixPattern.toCharArray();
       StringBuffer res = new StringBuffer();
       int rank = 0, p;
       String cc;
       String clt = "";
       String lbr = "";
       String errmsg = null;
       try {
           // rank is the bracket depth. Outside a class (rank 0), expansions are wrapped in [ ];
           // inside a class they are inserted bare. For example, with unicode set, "\d+" becomes
           // "[" + entry "u.d" + "]+", while "[\d_]" becomes "[" + entry + "_]".
           for(int i = 0; i < len; i++) {
               // errmsg is the message reported if reading runs past the end of the pattern. It is
               // cleared for each character.
               errmsg = null;
               p = i;
               clt = rank == 0 ? "[" : "";
               lbr = rank == 0 ? "]" : "";
               char c = seq[i];
               if(c == '\\') {
                   errmsg = "Incomplete escape sequence \\";
                   char c2;
                   // A trailing backslash indexes past the array. The catch at the end reports
                   // errmsg.
                   switch(c2 = seq[++i]) {
                       case 'd':
                       case 'D':
                       case 'w':
                       case 'W':
                       case 's':
                       case 'S':
                           // The escape is kept as is only when the factory understands it and
                           // Unicode expansion is off.
                           if(unicode || !mf.supportsEscape(c2)) {
                               res.append(clt).append(lookupCharClass(prefix + c2)).append(lbr);
                           }
                           else res.append('\\').append(c2);
                           break;

                       case 'n':
							res.append('\n');
							break;

                       case 'r':
							res.append('\r');
							break;

                       case 't':
							res.append('\t');
                           break;

                       case 'e':
							res.append((char)0x1b); /*escape*/
							break;

                       case 'f':
							res.append('\f');
                           break;

						//control char
                       case 'c':
                            errmsg = "Incomplete Control Char Sequence \\c";
                            char cc2;
                            // Only uppercase letters are accepted: \cA gives char 1 and \cZ gives
                            // char 26.
                            if((cc2 = seq[++i]) >= 'A' && cc2 <= 'Z') {
                               res.append((char)(cc2 - 'A' + 1));
                            }
                            else
                                throw new SyntaxException("Illegal Control Char: " + cc2);
                            break;

						//unicode block
                       case 'p':
                            errmsg = "Incomplete unicode character class \\p";
                            if(seq[++i] == '{') {
                                // A missing '}' runs past the end and is reported through errmsg.
                                // The name is normalized, so "Is Latin" is looked up as "islatin".
                                int end = ++i;
                                while(seq[end] != '}') ++end;
                                String cname = posixPattern.substring(i, end);
                                if((cc = lookupCharClass(normalizeName(cname)))
                                        == null)
                                    throw new SyntaxException("Unknown unicode name:" + cname);
                                res.append(clt).append(cc).append(lbr);
                                i = end;
                            }
                            else
                                throw new SyntaxException("Invalid \\" + c2 + "{...}");
                            break;

						//hex character
                       case 'x':
							errmsg = "Incomplete Hex Char Sequence \\x";
							try {
								// Exactly two hex digits: \x41 gives 'A'. Fewer remaining
								// characters raise StringIndexOutOfBoundsException, which is
								// reported through errmsg.
								String dd = posixPattern.substring(i+1, i+3);
								appendLiteral(res, (char)Integer.parseInt(dd, 16));
								i += 2;
							}
							catch(NumberFormatException nfe) {
								throw new SyntaxException("Illegal hex digits in \\x");
							}
							break;

                       case 'u':
							errmsg = "Incomplete Hex Char Sequence \\u";
							try {
								String dd = posixPattern.substring(i+1, i+5);
								appendLiteral(res, (char)Integer.parseInt(dd, 16));
								i += 4;
							}
							catch(NumberFormatException nfe) {
								throw new SyntaxException("Illegal hex digits in \\u");
							}
                            break;

						default:
							// Other escapes pass through with their backslash, so "\." and "\["
							// stay escaped. An escaped bracket never changes rank.
							res.append(c).append(c2);
                            break;
                   }
               }
               else if(c == '[') {
                   res.append(c); rank++;
               }
               else if(c == ']') {
                   res.append(c); rank--;
               }
               // posix
               else if(c == ':'
                   && rank > 1
                   && seq[i-1] == '[') {
                   errmsg = "Incomplete POSIX character class";
                   int end = ++i;
                   while(seq[end] != ':') ++end;
                   if(seq[end+1] != ']')
                       throw new SyntaxException(errmsg);
                   String cname = posixPattern.substring(i, end);
                   if((cc = lookupCharClass("p." + normalizeName(cname))
                           )  == null)
                       throw new SyntaxException("Unknown POSIX name: " + cname);
                   // jregex has no nested classes: the '[' before the name is dropped and the
                   // body goes bare into the enclosing class, past the closing ":]".
                   res.setLength(res.length() - 1);
                   rank--;
                   res.append(cc);
                   i = end + 1;
               }
               // x modifier; whitespace inside a character class stays
               else if(ignoreWhitespace && rank == 0 && (c == ' ' || c == '\t')) {
                   continue;
               }
               //Eat comments in case of x
               else if(c == '#' && ignoreWhitespace && rank == 0) {
                   while(i < len && seq[i] != '\n') ++i;   //Eat
               } else
                   res.append(c);
           }
       }
       catch(SyntaxException se) {
           throw se;
       }
       catch(Exception e) {
           throw new SyntaxException(errmsg);
       }

       return res.toString();
   }

   /**
    * An ASCII character may be a metacharacter, so it goes in as an \xHH escape; no other is one.
    */
   static void appendLiteral(StringBuffer res, char c) {
       if(c < 0x80)
           res.append("\\x").append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
       else
           res.append(c);
   }

   /**
    * Keeps only letters and digits, lowercased: "Lower_Case" becomes "lowercase".
    */
   static String normalizeName(String name) {
       StringBuffer s = new StringBuffer();;
       for(int i = 0; i < name.length(); i++) {
           char c = name.charAt(i);
           if(Character.isLetterOrDigit(c))
               s.append(Character.toLowerCase(c));
       }
       return s.toString();
   }



   static Properties charClassProps = null;
   /**
    * Loads cc.prop beside this class on first use. The Properties object is assigned before
    * loading, so a failed or missing resource is not retried, and later lookups see whatever was
    * loaded.
    */
   private static synchronized String lookupCharClass(String id) {
       if(charClassProps == null) {
           charClassProps = new Properties();
           try {
               InputStream in =
                   (reClass == null ? (reClass = classForName("com.britelin.util.RE")) : reClass).
                           getResourceAsStream("cc.prop");
               try { charClassProps.load(in); } finally { in.close(); }
           }
           catch(Exception e) {
               System.err.println("RE: failed to load character class properties");
               return null;
           }
       }
       return charClassProps.getProperty(id);
   }

   static Class reClass;

   /**
    * Translates a wildcard file pattern into regular expressions.
    * Use * for variable part of the name where appropriate.
    */
   protected static String wildcardToRegex(String fileNamePattern, String separators) {
       // Example: pattern "a*.b**" with separators "." gives "a[^\.]*\.b.*". A single * and ?
       // never match a separator character; ** matches anything.
       int len = fileNamePattern.length();
       final String reserved = "\\().{}+|^$[]";
       StringBuffer re = new StringBuffer();
       String sep = "";
       for(int i = 0; i < separators.length(); i++) {
           char c = separators.charAt(i);
           // Separators are escaped so they stay literal inside the [^...] class.
           if(reserved.indexOf(c) >= 0) sep += '\\';
           sep += c;
       }
       boolean escape = false;
       char [] chars = fileNamePattern.toCharArray();
       for(int i = 0, mx = chars.length; i < mx; i++) {
           char c = chars[i];
           if(escape) {
               escape = false;
               if(c == '\\' || c == '?' || c == '*' || c == '[')
                   re.append(c);
               else
                   throw new SyntaxException("Illegal wildcard escape sequence: '\\"+c);
           }
           else {
               switch(c) {
                   // The backslash is copied, and the next character must be \, ?, * or [, which
                   // is copied too. So "\*" becomes the regex "\*".
                   case '\\': re.append(c); escape = true; break;
                   case '?': re.append("[^" + sep + "]"); break;
                   case '*':
                       if(i < len - 1 && chars[i+1] == '*') {
                           re.append(".*");
                           i++;
                       }
                       else
                           re.append("[^"+sep+"]*");
                       break;
                   // A bracket expression is copied verbatim up to its matching ']', counting
                   // nested brackets that are not preceded by a backslash. If it is never closed,
                   // the rest of the pattern is copied.
                   case '[':
                       //skip to the matching ]
                       int k = i + 1;
                       int rank = 1;
                       while(rank > 0 && k < len) {
                           if(chars[k] == '[' && chars[k-1] != '\\') rank++;
                           else
                           if(chars[k] == ']' && chars[k-1] != '\\') rank--;
                           k++;
                       }
                       re.append(fileNamePattern.substring(i, k));
                       // k is one past the ']', and the loop increment moves there.
                       i = k-1;
                       break;
                   default:
					   if(reserved.indexOf(c) >= 0) re.append('\\');
                       re.append(c);
                       break;
               }
           }
       }
       return re.toString();
   }


    /**
     * Loads a class by name, rethrowing a ClassNotFoundException
     * as NoClassDefFoundError.
     * @param className Fully qualified class name.
     * @throws NoClassDefFoundError
     */
    static Class classForName(String className) {
        try {
            return  Class.forName(className);
        }
        catch (ClassNotFoundException ign){
            throw new NoClassDefFoundError(ign.getMessage());
        }
    }

}
