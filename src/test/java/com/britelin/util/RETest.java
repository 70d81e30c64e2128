package com.britelin.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class RETest {

    static String[] a(String... s) {
        return s;
    }

    @Test
    public void perlPatterns() {
        RE re = RE.newPerlRE("(\\w+)@(\\w+)", "");
        assertTrue(re.matches("joe@host"));
        assertEquals("joe@host", re.getFirstMatch("mail joe@host now"));
        assertArrayEquals(a("a@b", "c@d"), re.getAllMatches("a@b, c@d"));
        assertEquals(2, re.getGroupCount());
        assertArrayEquals(a("a@b", "a", "b"), re.getGroupMatches("a@b, c@d", false));
        assertArrayEquals(a("a@b", "a", "b", "c@d", "c", "d"), re.getGroupMatches("a@b, c@d", true));
        assertEquals("b at a, c@d", re.substitute("a@b, c@d", "$2 at $1", true));
        assertEquals("b at a, d at c", re.substitute("a@b, c@d", "$2 at $1", false));
        assertArrayEquals(a("x", "y", "z"), RE.newPerlRE("\\s*,\\s*", "").split("x , y,z"));

        assertTrue(RE.newPerlRE("ABC", "i").matches("abc"));
        assertTrue(RE.newPerlRE("^b$", "m").getFirstMatch("a\nb\nc") != null);
        assertTrue(RE.newPerlRE("a.b", "s").matches("a\nb"));
        assertTrue(RE.newPerlRE("a b\t# comment", "x").matches("ab"));
        assertTrue(RE.newPerlRE("a [ ] b", "x").matches("a b"));
        assertTrue(RE.newPerlRE("\\d+", "u").matches("\u0661\u0662"));
        assertFalse(RE.newPerlRE("\\d+", "").matches("\u0661\u0662"));
    }

    @Test
    public void firstSubstitutionSeesTheWholeTarget() {
        assertEquals("ab-c", RE.newPerlRE("(?<=b)c", "").substitute("abc", "-c", true));
        assertEquals("xa", RE.newPerlRE("^a", "").substitute("aa", "x", true));
    }

    @Test
    public void xmlSchemaPatterns() {
        assertTrue(RE.newXMLSchemaRE("\\d{3}\\s\\w+", "").matches("123 abc"));
        assertTrue(RE.newXMLSchemaRE("\\S\\D\\W", "").matches("xx-"));
        assertTrue(RE.newXMLSchemaRE("\\p{Lu}\\p{Ll}+\\p{Nd}", "").matches("Abc1"));
        assertTrue(RE.newXMLSchemaRE("\\p{IsGreek}+", "").matches("\u03a9\u03b1"));
        assertFalse(RE.newXMLSchemaRE("\\p{IsBasicLatin}", "").matches("\u03a9"));
        assertTrue(RE.newXMLSchemaRE("[[:alpha:]]+[[:digit:]_]", "").matches("ab_"));
        assertTrue(RE.newXMLSchemaRE("[[:punct:]]+", "").matches("!:[]`~"));
        assertTrue(RE.newXMLSchemaRE("\\w+", "u").matches("\u00e9t\u00e9"));
        // with option u, \S is all that \s leaves out
        assertFalse(RE.newPerlRE("\\s", "u").matches("\f"));
        assertTrue(RE.newPerlRE("\\S", "u").matches("\f"));
        assertTrue(RE.newPerlRE("[\\S]", "u").matches("\f"));
        assertFalse(RE.newPerlRE("\\S", "u").matches("\t"));
        assertTrue(RE.newXMLSchemaRE("a\\tb\\n\\r\\e\\f\\cA", "").matches("a\tb\n\r\u001b\f\u0001"));
        assertTrue(RE.newXMLSchemaRE("\\u03a9\\x41", "").matches("\u03a9A"));
    }

    @Test
    public void escapedCharactersStayLiteral() {
        assertTrue(RE.newPerlRE("a\\x2Eb", "").matches("a.b"));
        assertFalse(RE.newPerlRE("a\\x2Eb", "").matches("axb"));
        assertFalse(RE.newPerlRE("\\u002A", "").matches(""));
        assertTrue(RE.newPerlRE("[\\x5D]", "").matches("]"));
    }

    @Test
    public void wildcards() {
        RE re = RE.newWildcardRE("a*.txt", false, "/");
        assertTrue(re.matches("abc.txt"));
        assertFalse(re.matches("a/b.txt"));
        assertTrue(RE.newWildcardRE("a/**.txt", false, "/").matches("a/b/c.txt"));
        assertTrue(RE.newWildcardRE("?.[ab]", true, "/").matches("X.B"));
        assertTrue(RE.newWildcardRE("\\*", false, "/").matches("*"));
    }

    @Test
    public void defaultFactoryByName() {
        assertFalse(RE.setDefaultFactory("no.such.Factory"));
        assertTrue(RE.setDefaultFactory("com.britelin.helpers.re.jregex.RE$Factory"));
        assertTrue(RE.newPerlRE("a", "").matches("a"));
    }

    @Test
    public void syntaxErrors() {
        String[] bad = {"(a", "\\p{NoSuchName}", "[[:nosuch:]]", "a\\", "\\x4", "\\cz"};
        for (int i = 0; i < bad.length; i++) {
            try {
                RE.newPerlRE(bad[i], "");
                fail(bad[i]);
            } catch (RE.SyntaxException e) {
                assertNotNull(bad[i], e.getMessage());
            }
        }
    }
}
