/*
 * Robolectric end-to-end tests that drive the customer's screens against a per-test BackendStub
 * through the OnStub rule, which resets the singletons, starts the stub with fresh seed data and
 * points the app at it. Each test starts at the main or login screen, clicks views, follows the
 * screens that get started with OnStub.started, and answers the Globals dialogs through box(),
 * dialogText() and dialogOk(). The checks cover both what the screens show and the rows the stub
 * stored, read back with Globals.GETDATA. Background tasks deliver on the main looper, so most
 * checks poll with OnStub.waitFor. The tall-screen qualifier matters because row() only searches
 * views a list has laid out.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.function.Supplier;

import static com.garlaren.efs_market.OnStub.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customer's side after the main screen: basket, checkout, orders, one order, profile and addresses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp")
public class OrdersTest {
    /**
     * A new OnStub per test gives fresh seed data and cleared singletons, and after() waits out
     * background tasks, so the order ids asserted below (next order 7) hold in each test.
     */
    @Rule
    public OnStub on = new OnStub();

    @Test
    public void basketShowsRowsChangesQuantitiesKeepsTheDeliveryChargeAndEmpties() {
        MainActivity main = on.startMain();
        tapItem(main, "Milk", 2);
        tapItem(main, "Croissant", 1);
        tapItem(main, "Arabic Bread", 1);
        main.findViewById(R.id.bask).performClick();
        mybasket basket = OnStub.started(main, mybasket.class);
        ListView list = basket.findViewById(R.id.listView);
        View milk = row(list, R.id.addr2, "Candia Milk 1L");
        // Unit price and line total: 2 × 1500 = 3000.
        assertEquals("LBP 1500.0", text(milk, R.id.tex_up));
        assertEquals("LBP 3000.0", text(milk, R.id.tex_tot));
        assertEquals("LBP 1000.0  |  Approx. ", text(row(list, R.id.addr2, "Croissant"), R.id.tex_up));
        assertEquals("Fresh every morning", text(row(list, R.id.addr2, "Arabic Bread Large"), R.id.textremrk));
        assertTrue(text(basket, R.id.nopricetv).startsWith("Some prices are approximately"));
        // The totals imply: 3000 milk + 1000 croissant + 2000 bread + 2000 fee = 8000.
        assertEquals("Total Amount include 2000LBP service fee and delivery charge", text(basket, R.id.delcha));
        assertEquals("LBP 8000.0", text(basket, R.id.labeltot));

        row(list, R.id.addr2, "Croissant").findViewById(R.id.adds).performClick();
        // One more croissant: 8000 + 1000 = 9000.
        assertEquals("LBP 9000.0", text(basket, R.id.labeltot));
        row(list, R.id.addr2, "Candia Milk 1L").findViewById(R.id.rem).performClick();
        assertEquals("1", text(row(list, R.id.addr2, "Candia Milk 1L"), R.id.qua));
        // Milk goes from 2 to 1: 9000 − 1500 = 7500.
        assertEquals("LBP 7500.0", text(basket, R.id.labeltot));
        // - at one removes the row
        row(list, R.id.addr2, "Arabic Bread Large").findViewById(R.id.rem).performClick();
        // Removing a row re-lays out the list, so the test waits for the child count rather than
        // asserting at once.
        OnStub.waitFor(() -> list.getChildCount() == 2);
        // 7500 − 2000 for the bread gives 5500, and two rows remain, as baskcou shows.
        assertEquals("LBP 5500.0", text(basket, R.id.labeltot));
        assertEquals("2", text(basket, R.id.baskcou));

        basket.findViewById(R.id.can).performClick();
        assertEquals("This will delete all the items you have selected.", dialogText());
        dialogOk();
        // Confirming the empty-basket dialog finishes the screen, and a newly opened basket shows
        // the no-items view.
        assertTrue(basket.isFinishing());
        main.findViewById(R.id.bask).performClick();
        mybasket again = OnStub.started(main, mybasket.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.nomarket).getVisibility());
    }

    @Test
    public void basketWarnsWhenTheMarketIsClosedOpensSoonOrClosesSoon() {
        // LocalTime.now() is read once and reused, so all three windows are built around the same
        // instant.
        LocalTime now = LocalTime.now();
        // the windows below must not wrap past midnight
        Assume.assumeTrue(now.isAfter(LocalTime.of(0, 5)) && now.isBefore(LocalTime.of(23, 45)));
        MainActivity main = on.startMain();
        tapItem(main, "Milk", 1);
        // The stub's market row is changed between openings, and basketWarning opens a fresh
        // basket each time, so each warning reflects that row.
        on.stub.exec("UPDATE EFSM_MARK SET clo = TRUE, clo_rem = 'Back at five' WHERE ID = 1");
        assertEquals("Green Valley Market\n is temporary closed\n Back at five", basketWarning(main));
        String opens = hhmm(now.plusMinutes(10));
        // Opening 10 minutes from now with the close at 23:59 puts now before the window, which is
        // the opens-soon case; the warning must end with that time.
        on.stub.exec("UPDATE EFSM_MARK SET clo = FALSE, sta_del = ?, sto_del = '23:59' WHERE ID = 1", opens);
        String soon = basketWarning(main);
        assertTrue(soon, soon.startsWith("Green Valley Market\n will open soon at") && soon.endsWith(opens));
        // A window from midnight to 10 minutes from now means the market is open but closes soon.
        on.stub.exec("UPDATE EFSM_MARK SET sta_del = '00:00', sto_del = ? WHERE ID = 1", hhmm(now.plusMinutes(10)));
        assertTrue(basketWarning(main).startsWith("Hurry up!\nGreen Valley Market will be closed in \n"));
    }

    @Test
    public void checkoutToAnAddedAddressWithRemarkChangeScheduleAndAFix() throws Exception {
        MainActivity main = on.startMain();
        tapItem(main, "Milk", 2);
        tapItem(main, "Croissant", 1);
        proceed checkout = checkout(main);
        assertEquals("Confirm Order   (2 Items)", text(checkout, R.id.reo));
        Spinner address = checkout.findViewById(R.id.address);
        // The seed user has two addresses; adding one must grow the spinner to three.
        assertEquals(2, address.getAdapter().getCount());

        addAddress(checkout, R.id.addnewadd, "Office");
        OnStub.waitFor(() -> address.getAdapter().getCount() == 3);
        address.setSelection(2);
        idle();
        // Selecting the new third entry makes it the current address, and its add_id is 3.
        assertEquals("3", Globals.getInstance().getcurrentaddress().get("add_id"));

        type(checkout, R.id.rema, "Ring twice; it's the blue door");
        checkout.findViewById(R.id.exchswitch).performClick();
        // The change switch opens a box with note choices; the chosen ones end up in the excedit
        // text that is appended to the remark.
        Dialog change = box();
        change.findViewById(R.id.exc100).performClick();
        change.findViewById(R.id.exc50).performClick();
        dialogOk();
        assertEquals("Please send the change for the following  100 $ Or 50 $", text(checkout, R.id.excedit));

        // an order outside the delivery hours is refused
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Switch schedule = checkout.findViewById(R.id.switch1);
        schedule.performClick();
        // 23:00 lies outside the delivery hours, so the test expects a refusal, the switch reset
        // and "As soon as possible" shown again.
        pickDateAndTime(tomorrow, 23, 0);
        assertEquals("Delivery times for Green Valley Market is only from 08:00 to 22:00", dialogText());
        dialogOk();
        assertFalse(schedule.isChecked());
        assertEquals("As soon as possible", text(checkout, R.id.asap));
        schedule.performClick();
        pickDateAndTime(tomorrow, 12, 30);
        assertTrue(schedule.isChecked());
        // The shown date uses Globals.Fdate with the same pattern, so the assertion does not
        // depend on the locale's month names.
        assertEquals(Globals.Fdate(tomorrow.getTime(), "E, MMM dd,yyyy ") + "at 12:30 PM", text(checkout, R.id.asap));

        Location fix = new Location("fused");
        fix.setLatitude(33.8965);
        fix.setLongitude(35.4826);
        // The fix is fed straight to the activity's location callback, so no real provider is
        // needed; the toast confirms that the coordinates were taken.
        checkout.onLocationChanged(fix);
        assertEquals("Location is Set", ShadowToast.getTextOfLatestToast());
        checkout.findViewById(R.id.reo).performClick();
        OnStub.waitFor(() -> checkout.findViewById(R.id.sent).getVisibility() == View.VISIBLE);
        // The seed holds six orders, so the new one is 7.
        assertEquals("7", text(checkout, R.id.ordid));
        Map<String, String> order = order("7");
        assertEquals("33.8965,35.4826", order.get("ordcoord"));
        assertEquals("Office", order.get("APP_DES"));
        // The stored remark has ';' and '\'' each replaced by a space, with the change request on
        // a new line after it.
        assertEquals("Ring twice  it s the blue door\nPlease send the change for the following  100 $ Or 50 $", order.get("rema"));
        // The schedule comes back in the stub's dd/MM/yyyy hh:mm:ss a form.
        assertEquals(Globals.Fdate(tomorrow.getTime(), "dd/MM/yyyy") + " 12:30:00 PM", order.get("sch_in"));
        ArrayList<Map<String, String>> items = Globals.GETDATA("getuserorderdetails", "getdata", "id:7;mark:1", on.ctx);
        // One line per item as ite_id:qua:pric: two milks at 1500 and one croissant at 1000.
        assertEquals("101:2:1500 104:1:1000", lines(items));

        checkout.findViewById(R.id.clo).performClick();
        MainActivity home = OnStub.started(checkout, MainActivity.class);
        // Closing after sending opens the main screen with the basket emptied.
        assertEquals("Basket (0)", text(home, R.id.bask));
    }

    @Test
    public void withoutAFixAnOrderOutsideTheDeliveryHoursWaitsThenGoesAsSoonAsPossible() throws Exception {
        MainActivity main = on.startMain();
        tapItem(main, "Milk", 1);
        proceed checkout = checkout(main);
        LocalTime now = LocalTime.now();
        // After 00:30 the window closes 30 minutes ago; before that a 02:00–03:00 window still
        // excludes now without wrapping past midnight.
        if (now.isAfter(LocalTime.of(0, 30)))
            on.stub.exec("UPDATE EFSM_MARK SET sta_del = '00:00', sto_del = ? WHERE ID = 1", hhmm(now.minusMinutes(30)));
        else
            on.stub.exec("UPDATE EFSM_MARK SET sta_del = '02:00', sto_del = '03:00' WHERE ID = 1");
        checkout.findViewById(R.id.reo).performClick();
        // With no location fix the first press only warns, and a second press sends without it.
        assertEquals("Wait for location or press again to send the order without it!", dialogText());
        dialogOk();
        checkout.findViewById(R.id.reo).performClick();
        // The closed hours stop the send and show the schedule hint instead.
        OnStub.waitFor(() -> text(checkout, R.id.ttimr).contains("You can schedule the delivery"));
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.hurrr).getVisibility());
        // Still six orders: nothing was stored.
        assertEquals(6, Globals.GETDATA("getuserorder", "getdata", "users:1;timdif:0", on.ctx).size());

        // A 00:00–00:00 window counts as always open here, so the third press sends.
        on.stub.exec("UPDATE EFSM_MARK SET sta_del = '00:00', sto_del = '00:00' WHERE ID = 1");
        checkout.findViewById(R.id.reo).performClick();
        OnStub.waitFor(() -> text(checkout, R.id.ordid).equals("7"));
        Map<String, String> order = order("7");
        // Without a fix or schedule both fields are stored empty, and the default Home address is
        // used.
        assertEquals("", order.get("ordcoord"));
        assertEquals("", order.get("sch_in"));
        assertEquals("Home", order.get("APP_DES"));
    }

    @Test
    public void myOrdersListsStatesHidesOneAndClearsTheClosedOnes() throws Exception {
        myorders orders = myOrders(on.startMain());
        ListView list = orders.findViewById(R.id.lvord);
        // Each state is read from the row of a seed order in the matching state.
        assertEquals("Waiting\nConfirmation", text(row(list, R.id.addr2, "Order ID: 5"), R.id.conf));
        assertEquals("On Its Way", text(row(list, R.id.addr2, "Order ID: 1"), R.id.depart));
        assertEquals(View.VISIBLE, row(list, R.id.addr2, "Order ID: 2").findViewById(R.id.cancelled).getVisibility());
        View received = row(list, R.id.addr2, "Order ID: 3");
        assertEquals("Received", text(received, R.id.rec));

        received.findViewById(R.id.close).performClick();
        assertEquals("This will delete this order from the history. Are you sure?", dialogText());
        dialogOk();
        // Closing one order removes it: 6 − 1 = 5.
        OnStub.waitFor(() -> list.getAdapter().getCount() == 5);

        orders.findViewById(R.id.del).performClick();
        assertEquals("This will delete only all closed orders from your history. Are you sure?", dialogText());
        dialogOk();
        // The count in the message is padded with spaces, so the regex allows any run of them; two
        // more closed orders go, leaving 3 on screen and in the stub.
        OnStub.waitFor(() -> dialogText().matches("2 +closed orders successfully deleted"));
        OnStub.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, Globals.GETDATA("getuserorder", "getdata", "users:1;timdif:0", on.ctx).size());
    }

    @Test
    public void oneOrderShowsTimelineItemsAndTotalRemindsIsReceivedRatedAndOrderedAgain() throws Exception {
        myorders orders = myOrders(on.startMain());
        PrevOrdDet det = open(orders, "4");
        assertEquals("Confirmed", text(det, R.id.conf));
        assertTrue(text(det, R.id.tconf).startsWith("Confirmed at "));
        assertEquals("Not Sended\nYet", text(det, R.id.depart));
        assertEquals("Not Received\nYet", text(det, R.id.rec));
        // The header is filled once the items load: three items totalling 13500.
        OnStub.waitFor(() -> text(det, R.id.lvheader).equals("3 Ordered Items    LBP 13500.0"));

        // The first dialogOk confirms the reminder, and the second dismisses the success box.
        det.findViewById(R.id.remindd).performClick();
        dialogOk();
        OnStub.waitFor(() -> dialogText().equals("Reminder Sent Successfully"));
        dialogOk();

        RatingBar rate = det.findViewById(R.id.rat);
        // An ACTION_UP inside the bar opens the rating box; the rating is set there, and the bar
        // shows it after the save.
        rate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        ((RatingBar) box().findViewById(R.id.rate_bar)).setRating(4);
        dialogOk();
        OnStub.waitFor(() -> rate.getRating() == 4f);

        det.findViewById(R.id.clo).performClick();
        // The receipt button marks the order received once the save succeeds.
        OnStub.waitFor(() -> dialogText().equals("Successfully Saved"));
        dialogOk();
        assertEquals("Received", text(det, R.id.rec));

        det.findViewById(R.id.reo).performClick();
        assertEquals("This will add the current order to the basket. Are you sure?", dialogText());
        dialogOk();
        assertEquals("3 Items added to your basket", dialogText());
        // The items are added with their quantities and current prices; ids 104 and 106 carry 0,
        // as the seed gives them.
        assertEquals("101:1:1500 104:4:0 106:1:0", basket());

        det.findViewById(R.id._back).performClick();
        // The list only reloads once the result is handed back, which returned() does by hand.
        returned(orders, det);
        ListView list = orders.findViewById(R.id.lvord);
        OnStub.waitFor(() -> text(row(list, R.id.addr2, "Order ID: 4"), R.id.rec).equals("Received"));
        assertEquals(4f, ((RatingBar) row(list, R.id.addr2, "Order ID: 4").findViewById(R.id.rat)).getRating(), 0f);
        Map<String, String> order = order("4");
        assertEquals("4", order.get("rat"));
        // The stub counts the reminder: remind is 2 after this one press.
        assertEquals("2", order.get("remind"));
        assertFalse(order.get("rec_Dat").isEmpty());
    }

    @Test
    public void orderAgainAddsTheItemsStillSoldAtTodaysPrices() throws Exception {
        // 106 no longer sold and 101 at a new price: reordering must skip the first and take 1750
        // for the second.
        on.stub.exec("DELETE FROM EFSM_ITE WHERE id = 106");
        on.stub.exec("UPDATE EFSM_ITE SET pric = 1750 WHERE id = 101");
        PrevOrdDet det = open(myOrders(on.startMain()), "4");
        OnStub.waitFor(() -> text(det, R.id.lvheader).startsWith("3 Ordered Items"));
        det.findViewById(R.id.reo).performClick();
        assertEquals("Only 2 of these items are available. \n", dialogText());
        dialogOk();
        assertEquals("2 Items added to your basket", dialogText());
        assertEquals("101:1:1750 104:4:0", basket());
    }

    @Test
    public void cancellingAnOrderWithAndWithoutAReason() throws Exception {
        myorders orders = myOrders(on.startMain());
        PrevOrdDet det = open(orders, "5");
        det.findViewById(R.id.canc).performClick();
        assertEquals("Cancel Or Reject Order For Green Valley Market", dialogText());
        // The reason is typed into the cancel box; the box is fetched again for its OK, because
        // type returns nothing.
        type(box(), R.id.cancel_reason, "Ordered twice");
        box().findViewById(R.id.dlg_ok).performClick();
        OnStub.waitFor(() -> dialogText().equals("Successfully Saved"));
        dialogOk();
        assertEquals(View.VISIBLE, det.findViewById(R.id.canclled).getVisibility());
        // A cancelled order hides the receipt button.
        assertFalse(det.findViewById(R.id.clo).isShown());
        det.findViewById(R.id._back).performClick();
        returned(orders, det);
        ListView list = orders.findViewById(R.id.lvord);
        OnStub.waitFor(() -> row(list, R.id.addr2, "Order ID: 5").findViewById(R.id.cancelled).isShown());
        assertEquals("true", order("5").get("rej"));

        PrevOrdDet courier = open(orders, "6");
        courier.findViewById(R.id.canc).performClick();
        // Order 6 is cancelled with the reason left empty, which must still save.
        box().findViewById(R.id.dlg_ok).performClick();
        OnStub.waitFor(() -> dialogText().equals("Successfully Saved"));
        assertEquals("true", order("6").get("rej"));

        // a rejected order offers no receipt
        assertFalse(open(orders, "2").findViewById(R.id.clo).isShown());
    }

    @Test
    public void profileChangesThePasswordReloadsWithItAndSavesNameAndEmail() throws Exception {
        MainActivity main = on.startMain();
        main.findViewById(R.id.prof).performClick();
        Prof_desc prof = OnStub.started(main, Prof_desc.class);
        // The profile is filled from the prefs that signedIn wrote.
        assertEquals("demo", text(prof, R.id.cod));
        assertEquals("Demo User", text(prof, R.id.ful_nam));
        assertEquals("My Addresses (2)", text(prof, R.id.myadd));

        prof.findViewById(R.id.pwd).performClick();
        Dialog pwd = box();
        type(pwd, R.id.pwd_old, "wrong");
        type(pwd, R.id.pwd_new, "s3cret");
        type(pwd, R.id.pwd_repeat, "s3cret");
        pwd.findViewById(R.id.dlg_ok).performClick();
        // A wrong current password is refused locally with a box, and the dialog stays open for a
        // retry.
        assertEquals("The current password is wrong.", dialogText());
        dialogOk();
        type(pwd, R.id.pwd_old, "demo");
        pwd.findViewById(R.id.dlg_ok).performClick();
        OnStub.waitFor(() -> dialogText().equals("Password changed."));
        // The new password is saved to the prefs.
        assertEquals("s3cret", Globals.GetPref("password", prof));
        dialogOk();
        // the profile reloads with the new password after an added address
        addAddress(prof, R.id.addaddress, "Bakery");
        // Adding an address reloads the profile, which only succeeds if the reload uses the new
        // password.
        OnStub.waitFor(() -> text(prof, R.id.myadd).equals("My Addresses (3)"));

        type(prof, R.id.ful_nam, "Dina Haddad");
        type(prof, R.id.ema, "dina@example.com");
        prof.findViewById(R.id.sav).performClick();
        // Saving finishes the screen, and both the pref and the stub's user row hold the new name
        // and email.
        OnStub.waitFor(prof::isFinishing);
        assertEquals("Dina Haddad", Globals.GetPref("fullname", prof));
        Map<String, String> user = (Map<String, String>) Globals.GETDATA("getusehead", "getdata", "username:demo;password:s3cret", on.ctx).get(0);
        assertEquals("Dina Haddad", user.get("Nam"));
        assertEquals("dina@example.com", user.get("EMA"));
    }

    @Test
    public void aFirstLoginAsksForTheNameThenOpensTheMainScreen() throws Exception {
        // No signedIn call: the login screen must take typed credentials.
        log_in login = Robolectric.buildActivity(log_in.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        type(login, R.id.usr, "nadia");
        type(login, R.id.pwd, "pw");
        login.findViewById(R.id.login).performClick();
        OnStub.waitFor(login::isFinishing);
        Prof_desc welcome = OnStub.started(login, Prof_desc.class);
        // The welcome variant shows a header and hides the password button.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.headerlay).getVisibility());
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.pwd).getVisibility());
        type(welcome, R.id.ful_nam, "Nadia Khoury");
        welcome.findViewById(R.id.sav).performClick();
        OnStub.waitFor(() -> dialogText().equals("You have successfully Logged in"));
        assertNotNull(OnStub.started(welcome, MainActivity.class));
        assertEquals("Nadia Khoury", ((Map) Globals.GETDATA("getusehead", "getdata", "username:nadia;password:pw", on.ctx).get(0)).get("Nam"));
    }

    @Test
    public void addressesAreAddedEditedAndDeleted() throws Exception {
        MainActivity main = on.startMain();
        main.findViewById(R.id.prof).performClick();
        Prof_desc prof = OnStub.started(main, Prof_desc.class);
        ListView list = prof.findViewById(R.id.listView);

        prof.findViewById(R.id.addaddress).performClick();
        upd_Address_Market add = OnStub.started(prof, upd_Address_Market.class);
        // The new-address variant of the screen titles itself this way.
        assertEquals("Add New Address", text(add, R.id.addr2));
        type(add, R.id.lbl, "Office");
        type(add, R.id.Pho1, "03999888");
        add.findViewById(R.id.sav).performClick();
        // The save asks for confirmation first, and the toast comes after the finish.
        assertEquals("Is this address correct?", dialogText());
        dialogOk();
        OnStub.waitFor(add::isFinishing);
        assertEquals("Successfully Updated", ShadowToast.getTextOfLatestToast());
        returned(prof, add);
        OnStub.waitFor(() -> text(prof, R.id.myadd).equals("My Addresses (3)"));
        // the reload read the profile back from the server too
        assertEquals("demo@example.com", text(prof, R.id.ema));

        upd_Address_Market edit = edit(prof, "Work");
        type(edit, R.id.lbl, "Studio");
        edit.findViewById(R.id.sav).performClick();
        dialogOk();
        OnStub.waitFor(edit::isFinishing);
        returned(prof, edit);
        // row() polls until a row shows the new label, so this line is itself the check.
        row(list, R.id.addnam, "Studio");

        upd_Address_Market gone = edit(prof, "Office");
        gone.findViewById(R.id.del).performClick();
        assertEquals("Are you sure you want to delete this address", dialogText());
        box().findViewById(R.id.dlg_ok).performClick();
        // it waits for the server's answer before it closes
        assertFalse(gone.isFinishing());
        OnStub.waitFor(gone::isFinishing);
        assertEquals("Successfully Deleted", ShadowToast.getTextOfLatestToast());
        returned(prof, gone);
        OnStub.waitFor(() -> text(prof, R.id.myadd).equals("My Addresses (2)"));
        ArrayList<Map<String, String>> stored = Globals.GETDATA("getuserdet", "getdata", "id:1", on.ctx);
        // Office was deleted, so Home and the renamed Studio remain.
        assertEquals("Home Studio", stored.get(0).get("APP_DES") + " " + stored.get(1).get("APP_DES"));
    }

    @Test
    public void theLastAddressCannotBeDeleted() throws Exception {
        // Deleting the second seed address leaves the user with one.
        on.stub.exec("DELETE FROM EFSM_USE_DET WHERE id = 1 AND add_id = 2");
        MainActivity main = on.startMain();
        main.findViewById(R.id.home).performClick();
        Prof_desc addresses = OnStub.started(main, Prof_desc.class);
        assertEquals("Update Addresses", text(addresses, R.id.addr2));
        upd_Address_Market home = edit(addresses, "Home");
        home.findViewById(R.id.del).performClick();
        // The refusal comes before any request, so the stub still holds one address.
        assertEquals("You have only one address. You cannot delete it.", dialogText());
        assertEquals(1, Globals.GETDATA("getuserdet", "getdata", "id:1", on.ctx).size());
    }

    // ------------------------------------------------------------------ helpers

    /** The basket from the main screen, then its proceed button. */
    static proceed checkout(MainActivity main) {
        // Follows the main screen to the basket, then the basket to checkout, building each screen
        // as it is started.
        main.findViewById(R.id.bask).performClick();
        mybasket basket = OnStub.started(main, mybasket.class);
        basket.findViewById(R.id.proc).performClick();
        return OnStub.started(basket, proceed.class);
    }

    /** The opening-hours warning a newly opened basket shows. */
    static String basketWarning(MainActivity main) {
        main.findViewById(R.id.bask).performClick();
        mybasket basket = OnStub.started(main, mybasket.class);
        // Waits for the warning panel, reads its text after finish(), and relies on the view
        // keeping its text.
        OnStub.waitFor(() -> basket.findViewById(R.id.hurrr).getVisibility() == View.VISIBLE);
        basket.finish();
        return text(basket, R.id.ttimr);
    }

    static myorders myOrders(MainActivity main) {
        main.findViewById(R.id.ords).performClick();
        return OnStub.started(main, myorders.class);
    }

    /** Taps an order's row in my orders. */
    static PrevOrdDet open(myorders orders, String id) {
        ListView list = orders.findViewById(R.id.lvord);
        View row = row(list, R.id.addr2, "Order ID: " + id);
        // performItemClick needs the row's adapter position, which getPositionForView gives for a
        // laid-out child.
        list.performItemClick(row, list.getPositionForView(row), 0);
        PrevOrdDet det = OnStub.started(orders, PrevOrdDet.class);
        // The header check catches an order opened from the wrong row.
        assertEquals("Order ID: " + id, text(det, R.id.addr2));
        return det;
    }

    /** Taps an address of the profile and waits for its details. */
    static upd_Address_Market edit(Prof_desc prof, String label) {
        ListView list = prof.findViewById(R.id.listView);
        View row = row(list, R.id.addnam, label);
        list.performItemClick(row, list.getPositionForView(row), 0);
        upd_Address_Market edit = OnStub.started(prof, upd_Address_Market.class);
        // Waits until the label field shows the address, i.e. until its details have loaded.
        OnStub.waitFor(() -> text(edit, R.id.lbl).equals(label));
        return edit;
    }

    /** Adds an address through the new-address screen that the button opens, and hands its result back. */
    static void addAddress(Activity from, int button, String label) {
        from.findViewById(button).performClick();
        upd_Address_Market add = OnStub.started(from, upd_Address_Market.class);
        type(add, R.id.lbl, label);
        type(add, R.id.Pho1, "03999888");
        add.findViewById(R.id.sav).performClick();
        // Accepts the confirmation box, then waits for the finish, because the screen closes only
        // after the server answers.
        dialogOk();
        OnStub.waitFor(add::isFinishing);
        returned(from, add);
    }

    /** Hands the result of a finished screen to the one that started it. */
    static void returned(Activity caller, Activity callee) {
        // Robolectric does not deliver onActivityResult by itself; this passes the callee's result
        // code and intent, then runs the looper.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    /** Sets the schedule dialogs' date and time and confirms each. */
    static void pickDateAndTime(Calendar day, int hour, int minute) {
        ((DatePicker) box().findViewById(R.id.ask_date)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The date box and the time box come one after the other; each OK shows the next.
        dialogOk();
        TimePicker time = box().findViewById(R.id.ask_time);
        // setCurrentHour takes 24-hour values, so 23 means 11 PM.
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        dialogOk();
    }

    /** Order id's row as the stub holds it, read back with the app's own call. */
    Map<String, String> order(String id) throws Exception {
        // timdif comes from Globals' getmindiff so the rows read back match what the app would
        // show.
        ArrayList<Map<String, String>> rows = Globals.GETDATA("getuserorder", "getdata", "users:1;timdif:" + Globals.getInstance().getmindiff(), on.ctx);
        // dtselect returns rows whose id is exactly that id; the selection runs twice, once to
        // test for emptiness and once to take the row.
        return Globals.dtselect(rows, "id:" + id).isEmpty() ? null : (Map<String, String>) Globals.dtselect(rows, "id:" + id).get(0);
    }

    static String lines(ArrayList<Map<String, String>> rows) {
        StringBuilder b = new StringBuilder();
        for (Map<String, String> r : rows)
            b.append(b.length() == 0 ? "" : " ").append(r.get("ite_id")).append(':').append(r.get("qua")).append(':').append(r.get("pric"));
        return b.toString();
    }

    /** The basket as id:quantity:price rows. */
    static String basket() {
        StringBuilder b = new StringBuilder();
        for (Map<String, String> r : Globals.getInstance().getUserBasket())
            b.append(b.length() == 0 ? "" : " ").append(r.get("id")).append(':').append(r.get("qua")).append(':').append(r.get("pric"));
        return b.toString();
    }

    static String hhmm(LocalTime t) {
        // Zero-padded 24-hour form, as the stub's sta_del and sto_del columns are written, e.g.
        // 09:05.
        return String.format("%02d:%02d", t.getHour(), t.getMinute());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item's picture on the main screen's grid (by the name shown), as often as given. */
    static void tapItem(MainActivity main, String name, int times) {
        // The grid cell is found by its shown name, and its picture is clicked, because that is
        // the view that adds to the basket.
        View item = row(main.findViewById(R.id.grid), R.id.nam, name);
        for (int i = 0; i < times; i++)
            item.findViewById(R.id.img).performClick();
    }

    /** The row on screen of a list that shows the text in the view of that id. */
    static View row(AdapterView<?> list, int id, String text) {
        // A one-element array lets the lambda record the match; the last matching child wins.
        View[] found = {null};
        OnStub.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Children without that id return null and are skipped.
                TextView t = list.getChildAt(i).findViewById(id);
                if (t != null && t.getText().toString().equals(text))
                    found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The app's box (Msgbox, AskMess and the other Globals dialogs) showing on top, or null. */
    static Dialog box() {
        // Runs pending main-looper work first so a dialog just posted is counted; the last shown
        // dialog with an OK button is taken as the top one.
        idle();
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.dlg_ok) != null)
                top = d;
        return top;
    }

    /** The text of the box showing on top ("" when none). */
    static String dialogText() {
        Dialog d = box();
        // A box without a text view, or no box at all, gives "".
        TextView t = d == null ? null : d.findViewById(R.id.dlg_text);
        return t == null ? "" : t.getText().toString();
    }

    static void dialogOk() {
        // Throws a NullPointerException if no box is showing, which fails the test.
        box().findViewById(R.id.dlg_ok).performClick();
        idle();
    }

    @Test
    public void aProfileSaveLeftWhileSavingEndsQuietlyAndOneThatFailsIsReported() throws Exception {
        MainActivity main = on.startMain();
        main.findViewById(R.id.prof).performClick();
        ActivityController<Prof_desc> c = Robolectric.buildActivity(Prof_desc.class, OnStub.startedIntent(main, Prof_desc.class)).setup();
        type(c.get(), R.id.ful_nam, "Dina Haddad");
        c.get().findViewById(R.id.sav).performClick();
        // The screen is paused and stopped while the save runs; the save must still finish the
        // screen and store the name.
        c.pause().stop();
        OnStub.waitFor(c.get()::isFinishing);
        assertEquals("Dina Haddad", Globals.GetPref("fullname", on.ctx));

        // With the stub stopped, the request fails, so the screen stays open and reports the
        // error.
        on.stub.stop();
        main.findViewById(R.id.prof).performClick();
        Prof_desc prof = OnStub.started(main, Prof_desc.class);
        type(prof, R.id.ful_nam, "Dina Khoury");
        prof.findViewById(R.id.sav).performClick();
        OnStub.waitFor(() -> dialogText().startsWith("Error appeared while updating"));
        assertFalse(prof.isFinishing());
    }

    @Test
    public void myOrdersThatCannotLoadSaySo() {
        MainActivity main = on.startMain();
        // The stub is stopped after the main screen loads, so only the orders request fails.
        on.stub.stop();
        myOrders(main);
        OnStub.waitFor(() -> dialogText().equals("Error appeared while loading the previous orders."));
    }

    @Test
    public void anItemRemarkWithAQuoteIsOrderedAsItReads() throws Exception {
        // The quote and the colon are passed as a bind parameter, so the seed row holds them as
        // they are.
        on.stub.exec("UPDATE EFSM_ITE SET rema = ? WHERE id = 101", "Baker's pick: keep cold");
        on.stub.exec("UPDATE EFSM_MARK SET sta_del = '00:00', sto_del = '00:00' WHERE ID = 1");
        MainActivity main = on.startMain();
        tapItem(main, "Milk", 1);
        proceed checkout = checkout(main);
        checkout.findViewById(R.id.reo).performClick();
        // The first press only warns about the missing location; after dismissing, the second
        // press sends.
        dialogOk();
        checkout.findViewById(R.id.reo).performClick();
        OnStub.waitFor(() -> text(checkout, R.id.ordid).equals("7"));
        Map<String, String> line = (Map<String, String>) Globals.GETDATA("getuserorderdetails", "getdata", "id:7;mark:1", on.ctx).get(0);
        // The remark must come back unchanged, quote and colon included.
        assertEquals("Baker's pick: keep cold", line.get("rema"));
    }

    @Test
    public void theBasketsAndTheCheckoutsTimersStopWithTheScreenAndStartAgainWithIt() throws Exception {
        MainActivity main = on.startMain();
        tapItem(main, "Milk", 1);
        main.findViewById(R.id.bask).performClick();
        ActivityController<mybasket> basket = Robolectric.buildActivity(mybasket.class, OnStub.startedIntent(main, mybasket.class)).setup();
        View proc = basket.get().findViewById(R.id.proc), hours = basket.get().findViewById(R.id.timr);
        // The tag of proc is expected to change within a second while the basket is shown.
        assertTrue(changes(proc::getTag, 1000));
        proc.performClick();
        ActivityController<proceed> checkout = Robolectric.buildActivity(proceed.class, OnStub.startedIntent(basket.get(), proceed.class)).setup();
        View waiting = checkout.get().findViewById(R.id.wlct);
        assertTrue(changes(waiting::getVisibility, 2500));
        // Both screens are stopped, and then none of the three values may change.
        basket.pause().stop();
        checkout.pause().stop();
        assertFalse(changes(proc::getTag, 1000));
        assertFalse(changes(hours::getTag, 1000));
        assertFalse(changes(waiting::getVisibility, 2500));
        // restart, start and resume bring the screens back, and all three values must change
        // again.
        basket.restart().start().resume();
        checkout.restart().start().resume();
        assertTrue(changes(proc::getTag, 1000));
        assertTrue(changes(hours::getTag, 1000));
        assertTrue(changes(waiting::getVisibility, 2500));
    }

    /** Whether the value changes within that time, once what the timers posted so far has run. */
    static boolean changes(Supplier<Object> value, long ms) throws InterruptedException {
        // The 100 ms sleep and idle let anything posted so far run, so the baseline is not a value
        // about to change anyway.
        Thread.sleep(100);
        idle();
        Object before = value.get();
        // Polls every 20 ms until the time is up; the value must be non-null, because equals is
        // called on the first reading.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (!before.equals(value.get()))
                return true;
        }
        return false;
    }
}
