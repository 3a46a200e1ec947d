/*
 * Checks which error FieldValidator.run reports for a missing username on a PROTO_VIEW session. It
 * reports ERR_USERNAME when host, domain and desktop are all set, and ERR_VIEW_GENERIC once the
 * domain is removed.
 */
package com.welletro.pocketcloudfree.connection;

import static org.junit.Assert.assertEquals;

import com.welletro.pocketcloudfree.connection.fields.SessionFields;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldValidatorTest {

    @Test
    public void viewWithoutUsernameNamesTheUsernameOnlyWhenServerDomainAndDesktopAreAllSet() throws Exception {
        SessionInfo view = new SessionInfo();
        view.put(SessionFields.protocol, SessionInfo.PROTO_VIEW);
        view.put(SessionFields.hostAddress, "broker.example");
        view.put(SessionFields.domain, "CORP");
        view.put(SessionFields.viewDesktop, "Desktop 1");
        assertEquals(FieldValidator.ERR_USERNAME, FieldValidator.run(view, SessionFields.username));

        // remove takes the field's name string, while put takes the SessionFields value itself.
        view.remove(SessionFields.domain.name());
        assertEquals(FieldValidator.ERR_VIEW_GENERIC, FieldValidator.run(view, SessionFields.username));
    }
}
