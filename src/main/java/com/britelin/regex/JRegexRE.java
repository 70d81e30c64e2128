package com.britelin.regex;

import com.britelin.util.RE;

import java.util.ArrayList;

import jregex.Matcher;
import jregex.Pattern;
import jregex.PatternSyntaxException;
import jregex.PerlSubstitution;
import jregex.REFlags;
import jregex.RETokenizer;
import jregex.Replacer;
import jregex.TextBuffer;

/**
 * RE implementation backed by jregex.
 * 
 */
public class JRegexRE extends com.britelin.util.RE {

	/**
	 * One compiled pattern and one matcher serve every call. setTarget mutates the matcher, so
	 * each method that uses it is synchronized.
	 */
	Pattern pattern;
	Matcher matcher;
	PerlSubstitution substitution;
	String replacement;

	/**
	 * Compiles expressions into JRegexRE instances.
	 */
	public static class Factory implements MatcherFactory {
		public RE compile(String pattern,boolean ignoreCase,boolean multiline,boolean matchNewline,boolean xmlSchemaMode) {
			return new JRegexRE(pattern,ignoreCase,multiline,matchNewline,xmlSchemaMode);
		}
		public boolean supportsXmlSchema() { return true; }
		/**
		 * Only the \d, \w, \D and \W escapes are claimed.
		 */
		public boolean supportsEscape(char escape) { return "dwDW".indexOf(escape)>=0; }
	}
	
	public JRegexRE(String pattern,boolean ignoreCaseOverride,boolean multilineOverride,boolean matchNewline,boolean xmlSchemaMode) {

		int options = REFlags.DEFAULT;
		if (ignoreCaseOverride) options |= REFlags.IGNORE_CASE;
		if (matchNewline) options |= REFlags.DOTALL;
		if (multilineOverride) options |= REFlags.MULTILINE;
		if (xmlSchemaMode) options |= REFlags.XML_SCHEMA;

		// The jregex exception is rethrown as RE.SyntaxException, keeping only its message.
		try { this.pattern = new Pattern(pattern,options); }
		catch (PatternSyntaxException pex) { throw new RE.SyntaxException(pex.getMessage()); }

		matcher = this.pattern.matcher();

	}

	// *** Methods implementing from RE
	
	public final synchronized boolean matches(String target) {
		return matcher.matches(target);
	}

	public final synchronized String getFirstMatch(String target) {
		matcher.setTarget(target);
		// No match yields null, not an empty string.
		if (matcher.find()) return matcher.toString();
		return null;

	}

	public final synchronized String[] getAllMatches(String target) {
		matcher.setTarget(target);

		ArrayList matches = new ArrayList();
		synchronized(matches) {
			while (matcher.find()) { 
				matches.add(matcher.toString());
			}
			return toStringArray(matches);
		}
	}

	public synchronized int getGroupCount() {
		// jregex counts group 0, the whole match, too.
		return matcher.groupCount() - 1;
	}
	
	/**
	 * Collects group 0, the whole match, and each capturing group for each match. With repeat
	 * false, only the first match counts, so the result has getGroupCount()+1 entries or none.
	 */
	public synchronized String[] getGroupMatches(String target,boolean repeat) {
		int groupCount = matcher.groupCount();
		matcher.setTarget(target);
		ArrayList matches = new ArrayList();
		while (matcher.find()) { 
			for (int i=0;i<groupCount;i++) {
				matches.add(matcher.group(i));
			}
			if (!repeat) break;
		}
		return toStringArray(matches);
	}

	public final synchronized String[] split(String target) {
		matcher.setTarget(target);
		return (new RETokenizer(matcher,true)).split();
	}

	/**
	 * Performs a substitution operation against a target using a substitution string as the replacement.
	 */
	 public synchronized String substitute(String target,String replacement,boolean first) {
		 
		 // The parsed substitution is cached and rebuilt only when the replacement text changes. A
		 // null replacement throws here.
		 if (!replacement.equals(this.replacement)) {
			 this.replacement = replacement;
			 substitution = new PerlSubstitution(replacement);
		 }
		 matcher.setTarget(target);

		 if (!first) {
			 StringBuffer buff = new StringBuffer();
			 TextBuffer tb = Replacer.wrap(buff);
			 Replacer.replace(matcher,substitution,tb);
			 return buff.toString();
		 }

		 // Replace first instance of pattern
		 if (matcher.find()) {

			 StringBuffer buff = new StringBuffer();
			 TextBuffer tb = Replacer.wrap(buff);
			 // Only the first match is replaced, within the whole target: prefix, substitution,
			 // suffix. Example: pattern a+ on "xaay" gives "x" + replaced("aa") + "y".
			 buff.append(matcher.prefix());
			 substitution.appendSubstitution(matcher,tb);
			 buff.append(matcher.suffix());
			 return buff.toString();

		 } else return target;

	 }




}
