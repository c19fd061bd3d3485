/*
 * Robolectric tests that drive the market agent's screens end to end against a stub server
 * provided by the OnStub rule. Each test starts from the main screen, signs an agent in with
 * signIn, opens later screens with next, and waits for background tasks with OnStub.waitFor before
 * checking views, toasts, Globals dialogs and preferences. What the server holds is read back
 * directly through Globals.GETDATA in order and market. recorded() places a local HTTP relay in
 * front of the stub to capture request bodies. The helpers below the tests stand in for the user's
 * taps, typing and returns to a screen.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.garlaren.efs_market.OnStub.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The market agent's side, from the main screen's agent entry, on the stub (seed data: stubs/README.md). */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    /**
     * Gives each test the stub server, the context ctx and startMain.
     */
    @Rule
    public OnStub on = new OnStub();

    /**
     * Exact text of the reply confirmation; yes waits for a dialog showing just this text.
     */
    static final String YES_REPLY = "Are you sure you want to reply the customer?";

    @Test
    public void agentSignInIsRefusedWithAWrongPasswordThenSignsInAndOut() {
        MainActivity main = on.startMain();
        assertEquals("Agent Sign In", text(main, R.id.agent));
        click(main, R.id.agent);
        signinagent s = next(main, signinagent.class);
        fill(s, R.id.mar, "greenvalley", R.id.pers, "admin", R.id.addr, "wrong");
        click(s, R.id.sav);
        // The expected message keeps the app's trailing space, because dialog matches the text
        // exactly.
        ok(dialog("Invalid Username or Password "));
        // A refused sign-in starts no screen.
        assertNull(shadowOf(s).getNextStartedActivity());
        assertEquals("Agent Sign In", text(main, R.id.agent));

        fill(s, R.id.addr, "admin");
        click(s, R.id.sav);
        // Success is detected through the toast, since the next screen is only recorded as an
        // intent until next builds it.
        OnStub.waitFor(() -> "Successfully Logged In!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Market Agent", text(main, R.id.agent));
        marketagent board = board(s);
        // This agent is an admin, so the market editor button shows.
        assertEquals(View.VISIBLE, board.findViewById(R.id.secret).getVisibility());

        click(board, R.id.logout);
        assertTrue(board.isFinishing());
        assertEquals("Agent Sign In", text(main, R.id.agent));
        // Signing out also hides the barcode buttons in the main screen's item grid.
        assertEquals(View.GONE, cell(main.findViewById(R.id.grid), "Labneh").findViewById(R.id.getbarcode).getVisibility());
        assertEquals("", Globals.GetPref("agentPWD", main));
        click(main, R.id.agent);
        next(main, signinagent.class);
    }

    @Test
    public void aReturningAgentFindsTheStoredSignInAndCanForgetIt() {
        // Writing the preferences before startMain stands for an earlier sign-in; signinagent
        // fills its fields from them.
        Globals.WrPref("agentmark", "greenvalley", on.ctx);
        Globals.WrPref("agentcod", "clerk", on.ctx);
        Globals.WrPref("agentPWD", "clerk", on.ctx);
        MainActivity main = on.startMain();
        click(main, R.id.agent);
        signinagent s = next(main, signinagent.class);
        assertEquals("clerk", text(s, R.id.pers));
        click(s, R.id.sav);
        marketagent board = board(s);
        // clerk is no admin: no market editor
        assertEquals(View.GONE, board.findViewById(R.id.secret).getVisibility());
        assertEquals("Market Agent", text(main, R.id.agent));
        assertEquals(View.VISIBLE, cell(main.findViewById(R.id.grid), "Labneh").findViewById(R.id.getbarcode).getVisibility());

        // This sign-out is the sign-in screen's own button, which clears both its fields and the
        // stored preferences.
        click(s, R.id.logout);
        assertEquals("", text(s, R.id.mar) + text(s, R.id.pers) + text(s, R.id.addr));
        assertEquals("", Globals.GetPref("agentmark", main) + Globals.GetPref("agentcod", main) + Globals.GetPref("agentPWD", main));
        assertEquals("Agent Sign In", text(main, R.id.agent));
        assertEquals(View.GONE, cell(main.findViewById(R.id.grid), "Labneh").findViewById(R.id.getbarcode).getVisibility());
    }

    @Test
    public void theBoardListsTodaysOrdersWithDistanceAndDirectionsAndOpensOne() {
        MainActivity main = on.startMain();
        // The location fix is given before the board loads, so each order's distance has a
        // starting point.
        locate(main, 33.8869, 35.5192);
        marketagent board = signIn(main, "greenvalley", "admin", "admin");
        // Only orders 5 and 4 are today's orders of this market in the seed data, listed in that
        // order.
        assertEquals("[5, 4]", ids(board).toString());

        View waiting = row(board, "5");
        assertEquals("Order ID: 5  |  Previous Orders: 3", text(waiting, R.id.addr2));
        assertEquals("Demo User", text(waiting, R.id.addr1));
        assertEquals("Tel: 01234567 | 70111222\nWork\nAchrafieh | Monot Street", text(waiting, R.id.addr));
        assertEquals("Waiting\nConfirmation", text(waiting, R.id.conf));
        assertEquals("Remarks: Ring twice", text(waiting, R.id.rema));
        // from the phone (Sassine Square) to the order (33.8940,35.5010): about 1.8 km
        assertTrue(text(waiting, R.id.map), text(waiting, R.id.map).matches("Location Available\n1\\.8\\d*Km\nClick to OpenMap"));
        waiting.findViewById(R.id.map).performClick();
        Intent maps;
        while (!Intent.ACTION_VIEW.equals((maps = shadowOf(board).getNextStartedActivity()).getAction())) ;
        // The map link carries the phone's fix as saddr and the order's coordinates as daddr.
        assertEquals("http://maps.google.com/maps?saddr=33.8869,35.5192&daddr=33.8940,35.5010", maps.getDataString());
        // the list hands the row of order 5 back for order 4 when it scrolls
        ListView lv = board.findViewById(R.id.lv);
        // Passing order 5's view as convertView checks that a recycled row has its status fields
        // rewritten for order 4 and does not keep order 5's.
        View confirmed = lv.getAdapter().getView(ids(board).indexOf("4"), waiting, lv);
        assertEquals("Confirmed", text(confirmed, R.id.conf));
        assertEquals("Not Sent Yet", text(confirmed, R.id.depart));

        markorderdetails d = open(board, "5");
        assertEquals("Order Number 5", text(d, R.id.headdd));
        assertEquals("Demo User | Work", text(d, R.id.cust));
        // 2 x 750 + 2 x 2000, and the market's delivery charge of 2000
        assertEquals("2 Ordered Items | LBP 7500.0", text(d, R.id.lvheader));
        // One list row per ordered item.
        assertEquals(2, ((ListView) d.findViewById(R.id.lv)).getAdapter().getCount());
    }

    @Test
    public void aReplyWithAPresetTimeConfirmsAndOnItsWaySendsOff() throws Exception {
        MainActivity main = on.startMain();
        marketagent board = signIn(main, "greenvalley", "admin", "admin");
        markorderdetails d = open(board, "5");
        click(d, R.id.confbut);
        assertEquals(View.GONE, d.findViewById(R.id.l1).getVisibility());
        click(d, R.id._2);
        click(d, R.id._221);
        yes(YES_REPLY);
        OnStub.waitFor(d::isFinishing);
        returnTo(board);
        assertEquals("Confirmed", text(row(board, "5"), R.id.conf));
        Map<String, String> o = order("5");
        // A confirmed reply stamps req_dat on the server.
        assertTrue(o.get("req_dat").length() > 0);
        // The 30-minute choice sets dued; the integers are compared as doubles with a tolerance of
        // one minute, which absorbs a minute boundary crossed during the test.
        assertEquals(30, minutesFromNow(o.get("dued")), 1);

        d = open(board, "4");
        click(d, R.id.confbut);
        click(d, R.id._3);
        // This reply marks the order on its way, which the board shows in the depart field.
        yes(YES_REPLY);
        OnStub.waitFor(d::isFinishing);
        returnTo(board);
        assertEquals("On Its Way", text(row(board, "4"), R.id.depart));
    }

    @Test
    public void aScheduledOrderIsConfirmedForItsTime() throws Exception {
        MainActivity main = on.startMain();
        // Signs in to another seed market, whose order 6 is scheduled.
        marketagent board = signIn(main, "alicourier", "ali", "ali");
        View r = row(board, "6");
        assertTrue(text(r, R.id.sch_in).startsWith("Scheduled To: "));
        markorderdetails d = open(board, "6");
        click(d, R.id.confbut);
        assertEquals(View.VISIBLE, d.findViewById(R.id.l0).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.l2).getVisibility());
        // Confirming for the scheduled time copies sch_in into dued.
        click(d, R.id._0);
        yes(YES_REPLY);
        OnStub.waitFor(d::isFinishing);
        returnTo(board);
        assertEquals("Confirmed", text(row(board, "6"), R.id.conf));
        Map<String, String> o = order("6");
        assertEquals(o.get("sch_in"), o.get("dued"));
    }

    @Test
    public void anExactDeliveryDateAndTimeIsSet() throws Exception {
        MainActivity main = on.startMain();
        marketagent board = signIn(main, "greenvalley", "admin", "admin");
        markorderdetails d = open(board, "5");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Recording starts before the date and time are chosen so that the save request is
        // captured.
        List<String> sent = recorded();
        setDateAndTime(d, tomorrow, 12, 30);
        OnStub.waitFor(d::isFinishing);
        // noon goes out as 12 PM
        String day = Globals.Fdate(tomorrow.getTime(), "MM/dd/yyyy");
        // The request form writes ':' as "@@" and uses a 12-hour clock, so 12:30 goes out as
        // "12@@30@@00 PM" after a month-first date.
        assertTrue(sent.toString(), sent.toString().contains("datess:" + day + " 12@@30@@00 PM;"));
        // The stored due date is day-first, while the request used month-first.
        assertEquals(Globals.Fdate(tomorrow.getTime(), "dd/MM/yyyy") + " 12:30:00 PM", order("5").get("dued"));
        returnTo(board);
        assertEquals("Confirmed", text(row(board, "5"), R.id.conf));
        assertEquals("12:30 PM", text(row(board, "5"), R.id.due));
        // and midnight as 12 AM
        setDateAndTime(d = open(board, "4"), tomorrow, 0, 15);
        OnStub.waitFor(d::isFinishing);
        assertTrue(sent.toString(), sent.toString().contains("datess:" + day + " 12@@15@@00 AM;"));
        // Stops the relay with no delay.
        recorder.stop(0);
    }

    @Test
    public void aReplyToAnOrderTheCustomerCancelledIsRefused() throws Exception {
        MainActivity main = on.startMain();
        marketagent board = signIn(main, "greenvalley", "admin", "admin");
        markorderdetails d = open(board, "5");
        // meanwhile the customer cancels it on the phone
        Globals.WRITEDATAW("rejectorder", "insertdata", "id:5;use_id:1;rea:Changed my mind", main);
        click(d, R.id.confbut);
        click(d, R.id._2);
        click(d, R.id._211);
        yes(YES_REPLY);
        // The server refuses the reply; the screen shows the cancelled mark and stays open.
        ok(dialog("This order has been cancelled by the client."));
        assertEquals(View.VISIBLE, d.findViewById(R.id.canclled).getVisibility());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The exact date and time path is refused the same way.
        setDateAndTime(d, tomorrow, 15, 0);
        ok(dialog("This order has been cancelled by the client."));
        assertFalse(d.isFinishing());
        // Neither refused reply stamped req_dat.
        assertEquals("", order("5").get("req_dat"));
    }

    @Test
    public void anOrderIsClosedAndReopened() throws Exception {
        MainActivity main = on.startMain();
        marketagent board = signIn(main, "greenvalley", "admin", "admin");
        markorderdetails d = open(board, "4");
        assertEquals("Close Order", text(d, R.id.clo));
        click(d, R.id.clo);
        yes("This will close the order. Are you sure?");
        OnStub.waitFor(d::isFinishing);
        assertEquals("Order Successfully Closed!", ShadowToast.getTextOfLatestToast());
        // The details screen hands refresh=true back to the board.
        assertEquals("true", shadowOf(d).getResultIntent().getStringExtra("refresh"));
        returnTo(board);
        // A closed order hides its chat button; reopening shows it again.
        assertEquals(View.GONE, row(board, "4").findViewById(R.id.chatwith).getVisibility());
        assertEquals("true", order("4").get("comp"));

        d = open(board, "4");
        assertEquals("Re-Open Order", text(d, R.id.clo));
        click(d, R.id.clo);
        yes("Are you sure you want to re-open the order?");
        OnStub.waitFor(d::isFinishing);
        assertEquals("Order Successfully Re-Opened!", ShadowToast.getTextOfLatestToast());
        returnTo(board);
        assertEquals(View.VISIBLE, row(board, "4").findViewById(R.id.chatwith).getVisibility());
        assertEquals("false", order("4").get("comp"));
    }

    @Test
    public void theBoardFollowsPushedUpdates() throws Exception {
        MainActivity main = on.startMain();
        marketagent board = signIn(main, "greenvalley", "admin", "admin");
        assertEquals(View.GONE, row(board, "5").findViewById(R.id.cancelled).getVisibility());
        // The cancellation is made on the stub first; the "marketagent" push then makes the board
        // reload and pick it up.
        Globals.WRITEDATAW("rejectorder", "insertdata", "id:5;use_id:1;rea:Changed my mind", main);
        push("marketagent", "1");
        OnStub.waitFor(() -> row(board, "5").findViewById(R.id.cancelled).getVisibility() == View.VISIBLE);

        // "opencloseagent" with "0" and then "1" toggles the market's open or closed label.
        push("opencloseagent", "0");
        assertEquals(View.VISIBLE, board.findViewById(R.id.openclose).getVisibility());
        assertEquals("Market Closed", text(board, R.id.openclose));
        push("opencloseagent", "1");
        assertEquals("Market Open", text(board, R.id.openclose));

        assertEquals("Not Received", text(row(board, "4"), R.id.rec));
        // "updatereceive" stamps receipt on order 4 in the board's list, which turns its label to
        // Received.
        push("updatereceive", "4");
        OnStub.waitFor(() -> "Received".equals(text(row(board, "4"), R.id.rec)));
    }

    @Test
    public void theMarketEditorSearchesEditsHidesLocatesAndAdds() throws Exception {
        MainActivity main = on.startMain();
        locate(main, 33.8869, 35.5192);
        marketagent board = signIn(main, "greenvalley", "admin", "admin");
        click(board, R.id.secret);
        secretagent ed = next(board, secretagent.class);
        ListView lv = ed.findViewById(R.id.lv);
        OnStub.waitFor(() -> lv.getAdapter() != null);
        // The editor lists all five seed markets; searching "cedar" leaves one.
        assertEquals(5, lv.getAdapter().getCount());
        fill(ed, R.id.sea, "cedar");
        assertEquals(1, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, 0);
        // Picking an existing market locks its code field.
        assertFalse(ed.findViewById(R.id.cod).isEnabled());
        assertEquals("Cedar Mart", text(ed, R.id.lbl));
        fill(ed, R.id.pho2, "03555666");
        ((CheckBox) ed.findViewById(R.id.hid)).setChecked(true);
        ((CheckBox) ed.findViewById(R.id.loc)).setChecked(true);
        // With loc checked, the save stores the phone's last fix as the market's coordinates.
        click(ed, R.id.sav);
        ok(dialog("Successfully Saved!"));
        Map<String, String> cedar = market("2");
        assertEquals("03555666", cedar.get("PHO2"));
        assertEquals("true", cedar.get("hiden"));
        assertEquals("33.8869,35.5192", cedar.get("COORD"));

        // Add after viewing Cedar Mart makes a new market and leaves Cedar Mart as it was
        OnStub.waitFor(() -> ed.findViewById(R.id.Add).isShown());
        click(ed, R.id.Add);
        // Add unlocks the code field and leaves loc checked from the previous edit.
        assertTrue(ed.findViewById(R.id.cod).isEnabled());
        assertTrue(((CheckBox) ed.findViewById(R.id.loc)).isChecked());
        fill(ed, R.id.cod, "olivestore", R.id.lbl, "Olive Store", R.id.Pho1, "01777888");
        fill(ed, R.id.cou, "Lebanon", R.id.reg, "Beirut", R.id.city, "Verdun", R.id.Stre, "Rashid Karami");
        click(ed, R.id.sav);
        ok(dialog("Successfully Saved!"));
        assertEquals("Cedar Mart", market("2").get("FUL_NAM"));
        // The new market takes id 6, the next after the seed markets.
        Map<String, String> olive = market("6");
        assertEquals("Olive Store", olive.get("FUL_NAM"));
        assertEquals("33.8869,35.5192", olive.get("COORD"));
    }

    @Test
    public void aNewMarketRegistrationNeedsEveryField() {
        MainActivity main = on.startMain();
        click(main, R.id.reg);
        register r = next(main, register.class);
        // An address of a single space counts as empty, so the form is refused.
        fill(r, R.id.mar, "Corner Shop", R.id.pers, "Rami", R.id.phon, "03111222", R.id.addr, " ");
        click(r, R.id.sav);
        ok(dialog("All fields are required!"));
        fill(r, R.id.addr, "Hamra, Beirut");
        click(r, R.id.sav);
        ok(dialog("You have successfully applied the registration.\nOur Operators will call you within in the next 24 hours. Thank You."));
        assertTrue(r.isFinishing());
    }

    @Test
    public void aCourierAppliesForAMarketPickedFromTheSuggestionsOnly() {
        MainActivity main = on.startMain();
        click(main, R.id.regc);
        registercourier c = next(main, registercourier.class);
        AutoCompleteTextView mar = c.findViewById(R.id.mar);
        // Waits until the market suggestions have loaded before typing.
        OnStub.waitFor(() -> mar.getAdapter() != null);
        fill(c, R.id.mar, "nosuchmarket", R.id.pers, "Karim", R.id.phon, "70999888", R.id.addr, "Jounieh");
        click(c, R.id.sav);
        // A typed market must match one of the suggestions.
        ok(dialog("The Market nosuchmarket is not available. Please select a market from the suggested list."));
        fill(c, R.id.phon, "");
        click(c, R.id.sav);
        ok(dialog("All fields are required!"));

        fill(c, R.id.phon, "70999888");
        // the suggestions drop down only in a window shown, which Robolectric's is not yet
        c.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        mar.requestFocus();
        mar.setText("ced");
        // Typing "ced" with focus filters the suggestions; completing with the first one writes
        // the market's code into the field.
        OnStub.waitFor(mar::isPopupShowing);
        mar.setListSelection(0);
        mar.performCompletion();
        assertEquals("cedarmart", mar.getText().toString());
        click(c, R.id.sav);
        ok(dialog("You have successfully applied the registration.\nOur Operators will call you within in the next 24 hours. Thank You."));
        assertTrue(c.isFinishing());
    }

    @Test
    public void aSignedInAgentSavesAnItemsBarcodeFromTheGrid() throws Exception {
        MainActivity main = on.startMain();
        GridView grid = main.findViewById(R.id.grid);
        assertEquals(View.GONE, cell(grid, "Labneh").findViewById(R.id.getbarcode).getVisibility());
        signIn(main, "greenvalley", "admin", "admin");
        returnTo(main);
        View milk = cell(grid, "Milk");
        // Milk already has a barcode in the seed data, shown on its button.
        assertEquals("3017620422003", text(milk, R.id.getbarcode));
        View labneh = cell(grid, "Labneh");
        Button scan = labneh.findViewById(R.id.getbarcode);
        assertEquals(View.VISIBLE, scan.getVisibility());
        assertEquals("Scan Barcode", scan.getText().toString());

        scan.performClick();
        Dialog ask = OnStub.lastDialog();
        // Confirming with an empty field keeps the dialog open and shows the hint.
        ask.findViewById(R.id.dlg_ok).performClick();
        assertEquals("No Barcode Detected!", ((EditText) ask.findViewById(R.id.bar_code)).getHint().toString());
        ((EditText) ask.findViewById(R.id.bar_code)).setText("5281234567890");
        ask.findViewById(R.id.dlg_ok).performClick();
        ok(dialog("Barcode Successfully Saved."));
        assertFalse(ask.isShowing());
        assertEquals("5281234567890", text(cell(grid, "Labneh"), R.id.getbarcode));
        // Read back from the stub: item 102's IDes holds the saved code.
        ArrayList<Map<String, String>> items = Globals.GETDATA("getmarketitems", "getdata", "user:1;mark:1", main);
        assertEquals("5281234567890", ((Map<String, String>) Globals.dtselect(items, "id:102").get(0)).get("IDes"));
    }

    // ---------------------------------------------------------------- the user's steps

    static void click(Activity a, int id) {
        // performClick runs the view's click listener on the calling thread.
        a.findViewById(id).performClick();
    }

    /** Types into fields: id, text, id, text ... */
    static void fill(Activity a, Object... idtext) {
        // Arguments are read two at a time; an odd count fails with an index error on the last
        // one.
        for (int i = 0; i < idtext.length; i += 2)
            ((EditText) a.findViewById((Integer) idtext[i])).setText((String) idtext[i + 1]);
    }

    /** Waits for the showing Globals dialog with this text. */
    static Dialog dialog(String message) {
        // A one-element array lets the lambda store its result. Every shown dialog is scanned on
        // each poll, and the last match wins.
        Dialog[] found = new Dialog[1];
        OnStub.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView t = d.findViewById(R.id.dlg_text);
                // Only dialogs still showing count, so an earlier dismissed dialog with the same
                // text is not picked up.
                if (d.isShowing() && t != null && t.getText().toString().equals(message))
                    found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void ok(Dialog d) {
        d.findViewById(R.id.dlg_ok).performClick();
    }

    /**
     * A confirmation uses the same ok button as a message box.
     */
    static void yes(String question) {
        ok(dialog(question));
    }

    /** Signs in through the main screen's agent entry and waits for the board's orders. */
    static marketagent signIn(MainActivity main, String mark, String user, String pwd) {
        click(main, R.id.agent);
        signinagent s = next(main, signinagent.class);
        fill(s, R.id.mar, mark, R.id.pers, user, R.id.addr, pwd);
        click(s, R.id.sav);
        return board(s);
    }

    static marketagent board(signinagent s) {
        marketagent board = next(s, marketagent.class);
        ListView lv = board.findViewById(R.id.lv);
        // The board's adapter is set only after getorders has loaded, so this wait covers the
        // load.
        OnStub.waitFor(() -> lv.getAdapter() != null);
        return board;
    }

    /** The next screen of that class, with the window's focus as on a phone. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Replays the intent the previous screen started into a new activity, taken through setup
        // (create, start and resume) and given window focus.
        return Robolectric.buildActivity(cls, OnStub.startedIntent(from, cls)).setup().windowFocusChanged(true).get();
    }

    /** A location fix reaches the market finder (the main screen's add-market entry), which keeps it. */
    static void locate(MainActivity main, double lat, double lng) {
        // The finder takes the fix directly and is finished straight after; later screens use the
        // fix it kept.
        click(main, R.id.addmark);
        FavoriteMarket finder = next(main, FavoriteMarket.class);
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        finder.onLocationChanged(fix);
        finder.finish();
    }

    /** Back on a screen that stayed under another: it pauses and resumes. */
    static void returnTo(Activity a) {
        // Pausing then resuming re-runs onResume, which on the board redraws from the shared list.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        // An always-true wait, used only to let queued background and main-thread work run.
        OnStub.waitFor(() -> true);
    }

    static ArrayList<Map<String, String>> rows(marketagent board) {
        // The raw cast is needed because the adapter's list is not typed.
        return (ArrayList) ((marketorderadapter) ((ListView) board.findViewById(R.id.lv)).getAdapter()).getArrayList();
    }

    static ArrayList<String> ids(marketagent board) {
        ArrayList<String> ids = new ArrayList<>();
        for (Map<String, String> r : rows(board))
            ids.add(r.get("id"));
        return ids;
    }

    static View row(marketagent board, String id) {
        ListView lv = board.findViewById(R.id.lv);
        // Builds a fresh row view on each call, so it reflects the current data.
        return lv.getAdapter().getView(ids(board).indexOf(id), null, lv);
    }

    static markorderdetails open(marketagent board, String id) {
        ListView lv = board.findViewById(R.id.lv);
        int pos = ids(board).indexOf(id);
        // Clicking with the built row fires the board's item listener, just as a tap would.
        lv.performItemClick(row(board, id), pos, pos);
        markorderdetails d = next(board, markorderdetails.class);
        ListView items = d.findViewById(R.id.lv);
        OnStub.waitFor(() -> items.getAdapter() != null);
        return d;
    }

    /** Reply, Deliver Within, Set Date And Time: the day, then the time. */
    static void setDateAndTime(markorderdetails d, Calendar day, int hour, int minute) {
        // When the reply panel is already open, as after a refused reply, the two taps that open
        // it are skipped.
        if (!d.findViewById(R.id._more).isShown()) {
            click(d, R.id.confbut);
            click(d, R.id._2);
        }
        click(d, R.id._more);
        // The newest dialog is the date picker; confirming it opens the time picker, which becomes
        // the newest.
        Dialog date = OnStub.lastDialog();
        ((DatePicker) date.findViewById(R.id.ask_date)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ok(date);
        Dialog time = OnStub.lastDialog();
        TimePicker tp = time.findViewById(R.id.ask_time);
        tp.setCurrentHour(hour);
        tp.setCurrentMinute(minute);
        ok(time);
    }

    static View cell(GridView grid, String name) {
        ListAdapter a = grid.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, grid);
            // Matches on the start of the name text, so the cell's text may carry more after the
            // item's name.
            if (text(v, R.id.nam).startsWith(name))
                return v;
        }
        // Fails the test when no cell matches.
        throw new AssertionError("no item " + name);
    }

    /** Delivers a data message as Firebase would. */
    static void push(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        // Calls the service's handler directly with a RemoteMessage built from the bundle.
        new MyFirebaseMessagingService().onMessageReceived(new RemoteMessage(b));
        OnStub.waitFor(() -> true);
    }

    // ---------------------------------------------------------------- what the stub holds

    Map<String, String> order(String id) throws Exception {
        // Queries with the signed-in agent's market id, so this works only after signIn.
        ArrayList<Map<String, String>> r = Globals.GETDATA("getmarketorder", "getdata", "id:" + id + ";mark:" + Globals.getInstance().getAgentarray().get(0).get("id") + ";timdif:" + Globals.getInstance().getmindiff(), on.ctx);
        return r.get(0);
    }

    Map<String, String> market(String id) throws Exception {
        // Every market as the editor sees it, filtered to the given ID.
        return (Map<String, String>) Globals.dtselect(Globals.GETDATA("getmarketsecretagent", "getdata", "", on.ctx), "ID:" + id).get(0);
    }

    /**
     * Set by recorded(); the test that uses it stops it.
     */
    HttpServer recorder;

    /** From now on the app's requests go through a recorder to the stub; each one's form, decoded, is kept. */
    List<String> recorded() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port, which is read back when wsip is written.
        recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // Bodies are URL-decoded so tests can match plain text such as "datess:".
            seen.add(URLDecoder.decode(new String(body, "UTF-8"), "UTF-8"));
            // Forwards the method, path and body to the stub, then copies the status and body back
            // to the app.
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + on.stub.address() + ex.getRequestURI()).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            if (body.length > 0) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
                c.getOutputStream().write(body);
            }
            int code = c.getResponseCode();
            // For codes of 300 and up the error stream is read; it may be null, which gives an
            // empty body.
            InputStream in = code < 300 ? c.getInputStream() : c.getErrorStream();
            byte[] out = in == null ? new byte[0] : in.readAllBytes();
            // A length of -1 tells HttpServer that no body follows.
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        recorder.start();
        // Pointing wsip at the relay sends the app's requests through it.
        Globals.WrPref("wsip", "127.0.0.1:" + recorder.getAddress().getPort(), on.ctx);
        return seen;
    }

    static long minutesFromNow(String dued) throws Exception {
        // Parses dued with the app's format and rounds the gap in minutes: 29.6 minutes gives 30.
        return Math.round((new java.text.SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", java.util.Locale.US).parse(dued).getTime() - System.currentTimeMillis()) / 60000.0);
    }
}
