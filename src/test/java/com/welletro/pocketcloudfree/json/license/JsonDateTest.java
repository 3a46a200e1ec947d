package com.welletro.pocketcloudfree.json.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

public class JsonDateTest {

    /** The native key check takes the date as LicenseUtils.validateLicense builds it from the device's calendar. */
    @Test
    public void serverDateComesOutAsTheKeyCheckTakesIt() {
        JsonDate date = JsonDate.fromJson("{\"day\":31,\"month\":12,\"year\":2013}");
        assertEquals(31, date.getDay());
        assertEquals(Calendar.DECEMBER, date.getMonth());
        assertEquals(13, date.getYear());

        assertEquals(5, JsonDate.fromJson("{\"day\":1,\"month\":1,\"year\":2005}").getYear());
        assertNull(JsonDate.fromJson("<html>busy</html>"));
    }
}
