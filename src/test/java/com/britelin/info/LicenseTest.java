/*
 * Checks that with no licence data, the information getters return placeholder text and the
 * bootstrap's class loading and feature check both fail with NoClassDefFoundError.
 */
package com.britelin.info;

import static org.junit.Assert.*;

import org.junit.Test;

public class LicenseTest {

    @Test
    public void withoutLicenceDataEverythingRefuses() {
        assertEquals("???", License.getProductName());
        assertEquals("???", License.getLicenseKey());
        assertEquals("??? ???", License.getLicenseeContactPerson());
        try {
            com.britelin.license.SecurityBootstrap.loadClassByName("com.britelin.Anything");
            fail();
        } catch (NoClassDefFoundError e) {
        }
        try {
            com.britelin.license.SecurityBootstrap.checkFeature(1, 1);
            fail();
        } catch (NoClassDefFoundError e) {
        }
    }
}
