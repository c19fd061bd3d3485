package com.garlaren.efs_market;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Round trips of the app's server calls (Globals) over HTTP to the backend stub. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    @Rule
    public OnStub on = new OnStub();

    @Test
    public void whatOneCallWritesTheNextReadsBack() throws Exception {
        // A user with no market yet: an empty list, not null.
        ArrayList none = Globals.GETDATA("getmarkdet", "getdata", "id:2", on.ctx);
        assertEquals(0, none.size());
        // The insert procedure answers text, which GETDATA gives as null (its callers' success).
        assertNull(Globals.GETDATA("insertusermarket", "insertdata", "markid:2;userid:2", on.ctx));
        ArrayList marks = Globals.GETDATA("getmarkdet", "getdata", "id:2", on.ctx);
        assertEquals(1, marks.size());
        assertEquals("Cedar Mart", ((Map) marks.get(0)).get("FUL_NAM"));
    }

    @Test
    public void writeAnswersItsReplyTextAndAFailureThrowsWithItsMessage() throws Exception {
        assertEquals("1", Globals.WRITEDATAW("updateuserhead", "insertdata", "id:1;name:Dina;email: ", on.ctx));
        assertEquals("Dina", ((Map) Globals.GETDATA("getusehead", "getdata", "username:demo;password:demo", on.ctx).get(0)).get("Nam"));
        try {
            Globals.WRITEDATAW("getmarkvar", "getdata", "id:99", null);
            fail("a failed call must throw");
        } catch (Exception ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("99"));
        }
        on.stub.stop();
        assertNull(Globals.GETDATA("getmarkdet", "getdata", "id:1", on.ctx));
    }
}
