/*
 * Serializes a JsonFileInfo built from a transfer description through Java object streams and
 * reads it back. The text must be unchanged, and a field must still parse from it.
 */
package com.welletro.pocketcloudfree.json;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonFileInfoTest {

    @Test
    public void aTransferDescriptionKeepsItsTextThroughSerialization() throws Exception {
        String json = "{\"TransId\":7,\"Size\":10,\"Chunks\":1,\"status\":0,\"fileName\":\"notes.txt\"}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new JsonFileInfo(json));
        }

        // The round trip passes only through the byte array, so the serialized form alone carries
        // the object across.
        JsonFileInfo back = (JsonFileInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(json, back.toJsonString());
        assertEquals(7, back.getTransId());
    }
}
