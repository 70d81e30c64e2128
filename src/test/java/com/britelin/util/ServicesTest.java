package com.britelin.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ServicesTest {

    @Test
    public void forNameGoesThroughTheSymbolMap() throws Exception {
        assertEquals(com.britelin.regex.JRegexRE.Factory.class,
            Services.forName("com.britelin.helpers.re.jregex.RE$Factory"));
        assertEquals(String.class, Services.forName("java.lang.String"));
    }
}
