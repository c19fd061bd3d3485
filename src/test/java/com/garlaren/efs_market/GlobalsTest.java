/*
 * Robolectric unit tests for three things: the Globals singleton's row-list helpers (dtupdate,
 * dtselect, dtdelete), how adaptermain's favourite task changes the families list, and whether the
 * basket outlives a fresh Globals. Rows are HashMaps built by row() from alternating keys and
 * values. ids() reduces a list to its "id" values in order, so the assertions check order as well
 * as content. Before each test the private static instance is nulled by reflection, so no Globals
 * state carries over between tests in the same JVM.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.app.Application;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {

    /**
     * A plain created Activity that serves both as the Context and as the adapter's host in the
     * favourite tests.
     */
    private Activity act;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the activity is built, so nothing the activity triggers can reach
        // a Globals left over from the previous test.
        newGlobals();
        act = Robolectric.buildActivity(Activity.class).create().get();
    }

    // Drops the singleton, as a new process would.
    private static void newGlobals() throws Exception {
        // getDeclaredField reaches the private static field, and setAccessible lets set(null,
        // null) clear it; the null receiver works because the field is static.
        Field f = Globals.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Arguments alternate key, value: row("id", "101", "fav", "101") gives {id=101, fav=101}. An
     * odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private static HashMap<String, String> row(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * A row without an "id" key adds null rather than being skipped, so a malformed row still
     * shows up in the comparison.
     */
    private static List<String> ids(List<Map<String, String>> rows) {
        List<String> ids = new ArrayList<>();
        for (Map<String, String> r : rows)
            ids.add(r.get("id"));
        return ids;
    }

    // adaptermain.changefav after removing a favourite: dtupdate "id:101" and dtselect "id:!-1".
    @Test
    public void removingTheLastFavouriteDropsOnlyTheFavouritesFamily() {
        Globals g = Globals.getInstance();
        // fav holding the item's own id marks it as a favourite; since it is the only one,
        // removing it should drop the "-1" family.
        HashMap<String, String> milk = row("id", "101", "fav", "101");
        ArrayList<Map<String, String>> items = new ArrayList<>();
        items.add(milk);
        items.add(row("id", "102", "fav", "0"));
        g.setAllItems(items);
        ArrayList<Map<String, String>> families = new ArrayList<>();
        families.add(row("id", "-1"));
        families.add(row("id", "5"));
        families.add(row("id", "6"));
        g.setAllFamilies(families);

        adaptermain adapter = new adaptermain(act, items, act);
        // onPostExecute is called directly on the test thread, so no background work runs and only
        // the task's result step is checked; true means the item is currently a favourite.
        adapter.new changefav(act, true, "101", new ImageView(act)).onPostExecute(null);

        assertEquals("0", milk.get("fav"));
        // Only "-1" disappears, and "5" and "6" keep their order.
        assertEquals(Arrays.asList("5", "6"), ids(g.getAllFamilies()));
    }

    // adaptermain.changefav after adding a favourite: "id:102" must not match "1020".
    @Test
    public void addingAFavouriteMarksOnlyThatItemAndBringsBackTheFamily() {
        Globals g = Globals.getInstance();
        ArrayList<Map<String, String>> items = new ArrayList<>();
        items.add(row("id", "102", "fav", "0"));
        // 1020 begins with 102, so a prefix or substring match would wrongly mark this row too; it
        // must keep "0".
        items.add(row("id", "1020", "fav", "0"));
        g.setAllItems(items);
        ArrayList<Map<String, String>> families = new ArrayList<>();
        families.add(row("id", "5"));
        g.setAllFamilies(families);

        adaptermain adapter = new adaptermain(act, items, act);
        adapter.new changefav(act, false, "102", new ImageView(act)).onPostExecute(null);

        assertEquals("102", items.get(0).get("fav"));
        assertEquals("0", items.get(1).get("fav"));
        // The favourites family "-1" comes back ahead of the existing "5".
        assertEquals(Arrays.asList("-1", "5"), ids(g.getAllFamilies()));
    }

    // MyFirebaseMessagingService: every chat row of the order gets the value, in the same maps;
    // the value may itself hold ':'.
    @Test
    public void dtupdateChangesEveryMatchingRowInPlace() {
        Globals g = Globals.getInstance();
        HashMap<String, String> first = row("ord_id", "55", "rec", "");
        HashMap<String, String> second = row("ord_id", "55", "rec", "");
        // A non-matching row sits between the two matching ones, so the update must scan the whole
        // list rather than stop at the first hit.
        HashMap<String, String> other = row("ord_id", "56", "rec", "");
        ArrayList<Map<String, String>> warr = new ArrayList<>();
        warr.add(first);
        warr.add(other);
        warr.add(second);
        g.setwhatsapparray(warr);

        // The value contains a colon, so only the first ':' may split key from value; otherwise
        // "rec" would get "25/12/2019 03".
        Globals.dtupdate(g.getwhatsapparray(), "ord_id:55", "rec:25/12/2019 03:45 PM");

        // assertSame proves that the map at index 0 is still the same object, i.e. the row was
        // changed in place and not replaced.
        assertSame(first, g.getwhatsapparray().get(0));
        assertEquals("25/12/2019 03:45 PM", first.get("rec"));
        assertEquals("25/12/2019 03:45 PM", second.get("rec"));
        assertEquals("", other.get("rec"));
    }

    // adaptermain adds to the basket, basketadapter's minus deletes a row; a new Globals (new
    // process) reads the basket back from DBHandler.
    @Test
    public void basketSurvivesANewGlobals() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Globals g = Globals.getInstance();
        Globals.GetPref("lang", app); // every screen's first call, which gives Globals its Context
        g.getUserBasket().add(row("id", "10", "IName", "Bread", "BCod", "Bread", "UUOM", "1", "IDes", "1",
                "qua", "1", "img_ver", "1", "pric", "500", "rema", "", "defpric", "0"));
        g.getUserBasket().add(row("id", "101", "IName", "Milk 1L", "BCod", "Milk 1L", "UUOM", "1L", "IDes", "1L",
                "qua", "2", "img_ver", "3", "pric", "1500", "rema", "cold", "defpric", "1400"));
        // The list is handed back through setUserBasket, as the app does after an add, so the rows
        // go through the same path the app saves them by.
        g.setUserBasket(g.getUserBasket());
        // dtdelete returns the basket without the id 10 row; the exact match on "id:10" leaves id
        // 101 alone.
        g.setUserBasket(Globals.dtdelete(g.getUserBasket(), "id:10"));

        // A new Globals and a fresh GetPref give it a Context before the basket is read, so the
        // rows must come from storage, not memory.
        newGlobals();
        Globals.GetPref("lang", app);
        ArrayList<Map<String, String>> basket = Globals.getInstance().getUserBasket();

        // One row left, with every field intact, including the remark and the default price that
        // the deleted row did not share.
        assertEquals(1, basket.size());
        assertEquals("101", basket.get(0).get("id"));
        assertEquals("2", basket.get(0).get("qua"));
        assertEquals("cold", basket.get(0).get("rema"));
        assertEquals("1400", basket.get(0).get("defpric"));
    }
}
