package com.britelin.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class ServicesTest {

    @Test
    public void providersOnTheClassPath() {
        // a null loader reads the system resources and loads through the system loader
        ArrayList found = new ArrayList();
        for (Iterator it = Services.providersIn(DocumentBuilderFactory.class, null); it.hasNext(); ) found.add(it.next());
        assertTrue(found.toString(), found.contains(org.apache.xerces.jaxp.DocumentBuilderFactoryImpl.class));
    }
}
