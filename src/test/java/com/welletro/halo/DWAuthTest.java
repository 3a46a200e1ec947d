package com.welletro.halo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DWAuthTest {

    @After
    public void tearDown() {
        DWAuth.destroyInstance();
        System.clearProperty("pocketcloud.ccm.file");
    }

    @Test
    public void signedInListArrivesAsRdpFileObjects() throws Exception {
        File ccm = File.createTempFile("ccm", ".json");
        Files.writeString(ccm.toPath(), "[{\"configurationItems\":["
                + "{\"itemKey\":\"full address\",\"itemValue\":\"host1\",\"valueType\":1},"
                + "{\"itemKey\":\"desktopwidth\",\"itemValue\":\"1024\",\"valueType\":2},"
                + "{\"itemKey\":\"use rdp credential\",\"itemValue\":\"yes\",\"valueType\":3}]}]");
        System.setProperty("pocketcloud.ccm.file", ccm.getPath());
        final DWStatusCode[] status = new DWStatusCode[2];
        final String[] json = new String[1];

        DWAuth auth = DWAuth.getInstance(RuntimeEnvironment.getApplication());
        auth.authenticate("me@example.com", "secret", new DWAuthListener() {
            public void onAuthenticateResult(DWStatusCode s, String response) {
                status[0] = s;
            }
        });
        auth.getPocketCloudConnectionList(new DWSessionListener() {
            public void onPocketCloudConnectionListResult(DWStatusCode s, String list, String errRsp) {
                status[1] = s;
                json[0] = list;
            }
        });

        assertEquals(DWStatusCode.DWStatus_SUCCESS, status[0]);
        assertEquals(DWStatusCode.DWStatus_SUCCESS, status[1]);
        JSONObject rdp = new JSONArray(json[0]).getJSONObject(0);
        assertEquals("host1", rdp.getString("full address:s:"));
        assertEquals("1024", rdp.getString("desktopwidth:i:"));
        assertEquals("yes", rdp.getString("use rdp credential:b:"));
    }
}
