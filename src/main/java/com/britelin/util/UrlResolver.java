package com.britelin.util;

import java.io.File;
import java.net.URL;

/**
 * Resolves relative references and file paths to absolute URL strings.
 *
 */
public class UrlResolver {
	static final boolean colonSeparated = (File.separatorChar == ':');
	public static String resolveUrl(String url, String base) {
		//If it has a scheme, return as is
		String scheme = urlScheme(url);
		if(scheme != null) {
			if(scheme.length() > 1) return url;
			//else: a single letter scheme is taken as a drive letter, like d:/x
			return new StringBuffer("file:///").append(toSlashes(url)).toString();
		}

		//Convert to standard file format if using separator char is not the forward slash
		final String currentDir;    //Current directory
		String slashedUrl = toSlashes(url);
		String baseScheme;
		if(base == null
			|| (baseScheme = urlScheme(base = toSlashes(base))) == null) {
			//No base with a scheme
			if(slashedUrl.startsWith("/")) {
				return new StringBuffer("file://").append(slashedUrl).toString();
			}
			//If no base specified uses default dir
			try {
				currentDir = System.getProperty("user.dir");
			}
			catch(SecurityException se) {
				return new StringBuffer("file:///").append(slashedUrl).toString();
			}

			if(currentDir == null)
				return new StringBuffer("file:///").append(slashedUrl).toString();

			return fileUrl(toSlashes(currentDir.endsWith("/") ? currentDir : currentDir + '/') + slashedUrl);
		}

		int schemeLength = baseScheme.length();
		if(schemeLength == 1) { //A single char scheme? Assume it is a drive name or device id
			base = new StringBuffer("file:///").append(base).toString();
			baseScheme = "file";
			schemeLength = 4;
		}

		try {
			if ("file".equals(baseScheme) || "http".equals(baseScheme)) {
				URL result = new URL(new URL(base), slashedUrl);
				return result.toString();
			}
			else {
				StringBuffer buf = new StringBuffer(7
					+ base.length() - schemeLength + slashedUrl.length());

				// use http as intermediary protocol
				buf.append("http").append(base.substring(schemeLength));
				URL result = new URL(new URL(buf.toString()), slashedUrl);
				return new StringBuffer(baseScheme).append(result.toString().substring(4)).toString();
			}
		}

		//catch and attempt a minimal processing
		catch (Exception e) {
			// If resolution fails, base and reference are simply joined with '/'.
			return base + '/' + slashedUrl;
		}
	}

	/**
	 * Gets the scheme part of a URI.
	 * @return the lower-cased scheme, or null if the string has none
	 */
	public static String urlScheme(String s) {
		int len = s.length();
		if(len < 2) {
			return null;
		}
		if(!Character.isLetter(s.charAt(0))) {
			return null;    //illegal
		}
		for(int i = 1;i < len; i++) {
			char c = s.charAt(i);
			if(Character.isLetter(c)
				|| (c == '+') || (c == '-') || (c == '.')) {
			}
			else if (c == ':') {
				return s.substring(0, i).toLowerCase();
			}
			else return null;
		}
		return null;  //no-scheme
	}

	public static String qualifyPath(String reference, String baseUrl) {
		if(looksLikePath(reference)) {
			// An absolute path is not joined to the base.
			if(reference.startsWith("/"))
				return fileUrl(reference);
			if(baseUrl == null || looksLikePath(baseUrl)) {
				// A null base is the current directory itself, so the path goes inside it.
				baseUrl = currentDirUrl(baseUrl == null ? "" : baseUrl);
			}

			//Assertion: base is a url
			baseUrl = parentPath(baseUrl) + '/' + reference;
			return baseUrl;
		}
		else
			return reference;   //not a relative path
	}

	/**
	 * Converts to Unix style url pathname.
	 * Assumes the char is used as a path separator.
	 */
	static String toSlashes(String s) {
		if(File.separatorChar != '/') {
			//Convert to forward slashes form
			return s.replace(File.separatorChar, '/');
		}
		return s;
	}

	/**
	 * Returns a file url of actual format "file:///&lt;local pathname with unix slashes>/suffix"
	 * The property used for the current path is 'user.dir'.
	 */
	public static String currentDirUrl(String suffix) {
		String curDir = null;
		try {
			curDir = System.getProperty("user.dir");
		}
		catch(SecurityException se) {}
		// Returns null when user.dir is unset or unreadable. The suffix is joined with '/' before
		// separators are converted.
		if(null != curDir) {
			//Convert a (physical) path to URL form:  file:///D:/x ...
			if(suffix == null) {
				return fileUrl(toSlashes(curDir));
			}
			else {
				return fileUrl(toSlashes(curDir + '/' + suffix));
			}
		}
		return null;
	}



	/**
	 * An absolute path such as /home/x already brings the third slash: file:///home/x.
	 */
	static String fileUrl(String path) {
		return (path.startsWith("/") ? "file://" : "file:///") + path;
	}

	private static String parentPath(String baseUrlOrPath) {
		final int len = baseUrlOrPath.length();
		char c;
		int ps = -1;        //position of last slash '/'
		int pb = -1;        //position of the first ';', '?' or '#'
		for(int i = 0; i < len; i++) {
			if((c = baseUrlOrPath.charAt(i)) == '/') {
				ps = i;
			}

			// ';', '?' and '#' end the path part
			else if(c == ';') {
				pb  = i;
				break;
			}
			else if(c == '?') {
				pb = i;
				break;
			}
			else if(c == '#') {
				pb = i;
				break;
			}
		}
		if(ps >= 0)
			return baseUrlOrPath.substring(0, ps);
		else if(pb >= 0)
			return baseUrlOrPath.substring(0, pb);
		else return baseUrlOrPath;
	}

	/**
	 * Returns true if the string looks like a path,
	 * i.e. it does not start with a scheme followed by ':'.
	 */
	public static boolean looksLikePath(String s) {
		// False only when letters are followed by ':', so "c:\x" counts as a scheme rather than a
		// path. "a1:" and letters-only strings count as paths.
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(Character.isLetter(c)) {
				continue;
			}
			else return c != ':';   // only after a scheme, like http
		}
		return true;
	}


}
