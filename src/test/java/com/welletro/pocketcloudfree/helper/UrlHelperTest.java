/*
 * Checks that UrlHelper.read loads a connection file from a file URI, lower-casing its lines and
 * dropping a line that lacks the key:type:value form. It also checks that a URL with an unknown
 * scheme gives null.
 */
package com.welletro.pocketcloudfree.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlHelperTest {

    @Test
    public void readsConnectionFileLinesAsLowerCaseKeys() throws Exception {
        File rdp = File.createTempFile("host", ".rdp");
        Files.writeString(rdp.toPath(), "Full Address:s:myhost:3389\nbroken line\nusername:s:bob\n");

        Pair<String, String> content = UrlHelper.read(rdp.toURI().toString(), null);

        assertEquals("full address:s:myhost:3389\nusername:s:bob\n", content.first);
        assertNull(UrlHelper.read("nosuchscheme://x", null));
    }
}
