/*
 * Parses a JSON array of printer objects and checks that JsonPrinterList keeps their order and
 * returns each PrinterName, including one with a space.
 */
package com.welletro.pocketcloudfree.json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonPrinterListTest {

    @Test
    public void printerReplyGivesThePrinterNamesPrintRequestsUse() {
        JsonPrinterList list = new JsonPrinterList(
                "[{\"PrinterName\":\"Office\"},{\"PrinterName\":\"Lab printer\"}]");

        assertEquals(2, list.getJsonPrinter().size());
        assertEquals("Office", list.getJsonPrinter().get(0).getPrinterName());
        assertEquals("Lab printer", list.getJsonPrinter().get(1).getPrinterName());
    }
}
