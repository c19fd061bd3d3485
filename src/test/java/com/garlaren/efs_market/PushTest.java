/*
 * Robolectric tests that feed push messages to the app's messaging service as Firebase would and
 * check the notifications, badges, screens and stub data that follow. `push` turns key/value pairs
 * into an intent, finds the service the manifest registers for MESSAGING_EVENT, runs
 * `handleIntent` on a separate thread, then idles the main looper so UI work it posted is done
 * before the asserts. Each test gets a fresh Firebase app: `@Before` builds it through the init
 * provider and `@After` clears it. Results are read back through the shadow NotificationManager,
 * whose single notification `notification()` inflates, and through the main screen's grid and
 * category list.
 */
package com.garlaren.efs_market;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages as Firebase hands them (on its own thread) to the service the manifest registers for them, the
 * notifications they post, and the push token. Chat messages into an open chat and the agent board's pushes are
 * ChatTest's and AgentTest's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class PushTest {
    @Rule
    public OnStub on = new OnStub();
    NotificationManager nm;

    /** As at the app's start on a phone: Firebase's init provider (from the manifest) reads the settings that ship with the app. */
    @Before
    public void firebase() {
        // Firebase keeps its app and instance-id objects in static state that outlives a test, so
        // both are cleared before the provider creates a new default app.
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
        nm = (NotificationManager) on.ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The next test's app is another one. */
    @After
    public void noFirebase() {
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
    }

    @Test
    public void aChatMessageNotifiesAndCountsOnBothBadgesOrShowsInTheOpenListAndReceiptsTickTheChat() throws Exception {
        MainActivity main = on.startMain();
        // Signing in on the agent board as well means a chat push can be checked on both chat
        // badges.
        marketagent board = AgentTest.signIn(main, "greenvalley", "admin", "admin");
        // a message without its date is dropped
        push(samir("5", "Is the side door fine?"));
        // Without a date nothing is posted and the badge stays hidden.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.chatbadge).getVisibility());

        push(samir("5", "Is the side door fine?", "dat", "17/12/2026 06@@30@@00 PM"));
        // `shown()` gives the picture's resource id, the title and the text.
        assertEquals(asList(R.drawable.chatcolor, "Samir Haddad", "Is the side door fine?"), shown());
        assertEquals("1", OnStub.text(main, R.id.chatbadge));
        assertEquals("1", OnStub.text(board, R.id.chatbadge));

        main.findViewById(R.id.chats).performClick();
        whatsappmain list = AgentTest.next(main, whatsappmain.class);
        // Clears the first notification so the next check sees only what the second push posts.
        nm.cancelAll();
        // Writes the message row into the stub before its push arrives, so the open list has it to
        // show.
        Globals.WRITEDATAW("sendwhatsapp", "insertdata", "ordid:4;fro_id:2;fro_nam:Samir Haddad;mes:Leaving now;timdif:0", on.ctx);
        push(samir("4", "Leaving now", "dat", "17/12/2026 06@@31@@00 PM"));
        // With the list open the message only joins the list (each conversation shows +1), posts
        // nothing and leaves the board badge at 1.
        assertEquals(asList("Green Valley Market, Order ID: 4, +1", "Green Valley Market, Order ID: 5, +1"), ChatTest.conversations(list));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("1", OnStub.text(board, R.id.chatbadge));
        // Waits until the stub holds no unmarked "rec" rows for order 4, which the open list must
        // mark.
        OnStub.waitFor(() -> ChatTest.unmarked("4", "rec") == 0);

        ListView lv = list.findViewById(R.id.lv);
        lv.performItemClick(ChatTest.row(lv, 0), 0, 0);
        whatsapp chat = AgentTest.next(list, whatsapp.class);
        ChatTest.send(chat, "Thank you");
        // Ticks go from sent to received to read as the receipt pushes for order 4 arrive.
        assertEquals("sent", ticks(chat));
        push("setwhatsapprec", "4", "dat", "17/12/2026 06@@32@@00 PM");
        assertEquals("received", ticks(chat));
        push("setwhatsapprea", "4", "dat", "17/12/2026 06@@33@@00 PM");
        assertEquals("read", ticks(chat));
    }

    @Test
    public void theCurrentMarketsChangedItemsAndPricesAndAPublishedAdShowOnTheMainScreen() throws Exception {
        MainActivity main = on.startMain();
        assertEquals("Milk LBP 1500.0", tiles(main).get(0));
        on.stub.exec("UPDATE EFSM_ITE SET pric = 1750 WHERE id = 101");
        // A price push for market 2, which is not the one shown, must leave the tile at the old
        // price.
        push("updmarkiteprice", "2");
        // A negative check has no condition to wait for, so the sleep and an always-true wait give
        // any background reload time to finish first.
        Thread.sleep(500);
        OnStub.waitFor(() -> true);
        assertEquals("Milk LBP 1500.0", tiles(main).get(0));
        push("updmarkiteprice", "1");
        OnStub.waitFor(() -> tiles(main).get(0).equals("Milk LBP 1750.0"));

        on.stub.exec("INSERT INTO EFSM_ITE (id, mark_id, fam_id, IName, UUOM, pric) VALUES (107, 1, 1, 'Halloumi 250g', '250g', 3000)");
        // The new item is named in `upditems`, and its tile appears once market 1 reloads.
        push("updmarkite", "1", "upditems", "107");
        OnStub.waitFor(() -> tiles(main).contains("Halloumi LBP 3000.0"));

        push("publishingadd", "1", "serial", "2", "tit", "Fresh Bread Daily", "bod", "Baked every morning", "img_typ", "small",
                "img_nam", "promo2", "details", "");
        // The published ad takes its place in the category list by its title.
        assertEquals(asList("Favorites", "Dairy", "ad Weekend Offer", "Bakery", "Drinks", "ad Fresh Bread Daily"), categories(main));
    }

    @Test
    public void deliveryAndPlainInformationPostNotificationsThatOpenTheAppAndAreDismissed() throws Exception {
        MainActivity main = on.startMain();
        OnStub.waitFor(() -> OnStub.text(main, R.id.ordtxt).equals("3 orders in progress"));
        // Completing order 5 in the stub lets the count drop once the delivery push makes the app
        // refresh.
        on.stub.exec("UPDATE EFSM_ORD_HEA SET comp = TRUE WHERE id = 5");
        Calendar at = Calendar.getInstance();
        // Moves one hour toward noon so the time stays on today: at 23:30 it subtracts and gives
        // 22:30, not 00:30 tomorrow; at 09:00 it adds and gives 10:00.
        at.add(Calendar.HOUR_OF_DAY, at.get(Calendar.HOUR_OF_DAY) < 12 ? 1 : -1);
        deliveryinfo(at, "sameday");
        // With "sameday" only the time is appended, in the hh:mm a form.
        assertEquals(asList(R.drawable.ic_effort, "Green Valley Market", "Your order is confirmed.\nDelivery at " + Globals.Fdate(at.getTime(), "hh:mm a")), shown());
        OnStub.waitFor(() -> OnStub.text(main, R.id.ordtxt).equals("2 orders in progress"));
        // another day (the same day of another month) shows the date too
        at.add(Calendar.MONTH, 1);
        deliveryinfo(at, "date");
        assertEquals("Your order is confirmed.\nDelivery at " + Globals.Fdate(at.getTime(), "E, MMM dd, yyyy hh:mm a"), shown().get(2));
        // a promised time less than five minutes away adds nothing
        at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 3);
        deliveryinfo(at, "sameday");
        assertEquals("Your order is confirmed.", shown().get(2));

        Set<String> footers = new HashSet<>();
        // The footer varies between pushes; the loop stops once six distinct footers are seen, so
        // the assert fails only if fewer than six appeared in 100 pushes.
        for (int i = 0; i < 100 && footers.size() < 6; i++) {
            push("justinfo", "1", "title", "EFS Market", "message", "New markets near you");
            footers.add(footer());
        }
        assertEquals(asList(R.drawable.notbell, "EFS Market", "New markets near you"), shown());
        assertEquals(6, footers.size());

        // a tap opens the app at log_in, which shows the signed-in user's main screen
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_MAIN, tap.getAction());
        log_in login = Robolectric.buildActivity(log_in.class, tap).setup().get();
        assertTrue(OnStub.started(login, MainActivity.class) != null);
        // the dismiss action cancels it
        Intent dismiss = shadowOf(NotificationActivity.getDismissIntent(0, on.ctx)).getSavedIntent();
        Robolectric.buildActivity(NotificationActivity.class, dismiss).setup();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void aNewTokenReachesTheStubWithTheUsersIdOnceSignedInAndGoesWithHisNextOrder() throws Exception {
        // before sign-in there is no user to store it with
        push("com.google.firebase.messaging.NEW_TOKEN", "token", "tok-0");
        MainActivity main = on.startMain();
        // After sign-in the token is stored with user 1, and the next order must carry it.
        push("com.google.firebase.messaging.NEW_TOKEN", "token", "tok-123");

        // Changes market 1's delivery hours in the stub before the order is placed.
        on.stub.exec("UPDATE EFSM_MARK SET sta_del = '00:00', sto_del = '00:00' WHERE ID = 1");
        OrdersTest.tapItem(main, "Milk", 1);
        proceed checkout = OrdersTest.checkout(main);
        // The first tap raises a dialog; after OK a second tap places order 7.
        checkout.findViewById(R.id.reo).performClick();
        OrdersTest.dialogOk();
        checkout.findViewById(R.id.reo).performClick();
        OnStub.waitFor(() -> OnStub.text(checkout, R.id.ordid).equals("7"));
        ArrayList<Map<String, String>> orders = Globals.GETDATA("getuserorder", "getdata", "users:1;timdif:0", on.ctx);
        // Order 7 carries the token sent after sign-in, not the one sent before it.
        assertEquals("tok-123", ((Map<?, ?>) Globals.dtselect(orders, "id:7").get(0)).get("token"));
    }

    @Test
    public void eachDismissActionCancelsItsOwnNotification() {
        // Both dismiss intents exist before either is used, so this fails if building the one for
        // id 2 changes what the earlier one cancels.
        Intent earlier = shadowOf(NotificationActivity.getDismissIntent(1, on.ctx)).getSavedIntent();
        NotificationActivity.getDismissIntent(2, on.ctx);
        nm.notify(1, new Notification());
        nm.notify(2, new Notification());
        Robolectric.buildActivity(NotificationActivity.class, earlier).setup();
        assertEquals(null, shadowOf(nm).getNotification(1));
        assertTrue(shadowOf(nm).getNotification(2) != null);
    }

    // ---- helpers

    /** The app's service for that action, as the manifest registers it. */
    <T extends Service> T service(String action) throws Exception {
        // Resolving only within the app's own package finds the manifest's service; if nothing
        // resolves, `r` is null and this throws.
        ResolveInfo r = on.ctx.getPackageManager().resolveService(new Intent(action).setPackage(on.ctx.getPackageName()), 0);
        // The resolved class name is loaded and built through Robolectric, so the service runs its
        // normal `onCreate`.
        return Robolectric.buildService((Class<T>) Class.forName(r.serviceInfo.name)).create().get();
    }

    /** Firebase hands a data message (or, with its action first, a new token) to the messaging service on its own thread. */
    void push(String... kv) throws Exception {
        // Data messages use the RECEIVE action by default.
        Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // A first argument starting "com.google." is the action itself, and the pairs start after
        // it: ("com.google.firebase.messaging.NEW_TOKEN", "token", "tok-0") becomes action
        // NEW_TOKEN with token=tok-0.
        if (kv[0].startsWith("com.google."))
            msg.setAction(kv[0]);
        // Arguments go in key/value pairs, so an odd count runs past the array's end and throws.
        for (int i = kv[0].startsWith("com.google.") ? 1 : 0; i < kv.length; i += 2)
            msg.putExtra(kv[i], kv[i + 1]);
        FirebaseMessagingService svc = service("com.google.firebase.MESSAGING_EVENT");
        Thread t = new Thread(() -> svc.handleIntent(msg));
        t.start();
        // Joining waits until the service has finished; idling then runs what it posted to the
        // main thread.
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Samir (Green Valley's agent) writes to demo about one of his orders. */
    static String[] samir(String ord, String mes, String... more) {
        String[] kv = {"whatsapp", ord, "marknam", "Green Valley Market", "markid", "1", "cusid", "1", "cusnam", "Demo User",
                "fro_id", "2", "fro_nam", "Samir Haddad", "mes", mes, "imgver", "1", "title", "Samir Haddad", "message", mes};
        // Extra pairs come after the base ones, so on a repeated key the later `putExtra` wins.
        return Stream.concat(Arrays.stream(kv), Arrays.stream(more)).toArray(String[]::new);
    }

    void deliveryinfo(Calendar at, String showdates) throws Exception {
        // The date goes in the ddMMyyhhmma pattern; `showdates` chooses between the time alone and
        // the full date, as the delivery test checks.
        push("deliveryinfo", "4", "title", "Green Valley Market", "message", "Your order is confirmed.",
                "dates", Globals.Fdate(at.getTime(), "ddMMyyhhmma"), "showdates", showdates, "datestext", "Delivery at ");
    }

    /** The notification showing (the only one): its picture, title and text. */
    List<Object> shown() {
        View v = notification();
        return asList(shadowOf(((ImageView) v.findViewById(R.id.image)).getDrawable()).getCreatedFromResId(),
                OnStub.text(v, R.id.title), OnStub.text(v, R.id.text));
    }

    String footer() {
        return OnStub.text(notification(), R.id.footer);
    }

    View notification() {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Fails unless exactly one notification is showing.
        assertEquals(1, all.size());
        // The RemoteViews are inflated into a throwaway FrameLayout parent so their title, text
        // and picture can be read.
        return all.get(0).contentView.apply(on.ctx, new FrameLayout(on.ctx));
    }

    /** The ticks of the chat's last row (mine). */
    static String ticks(whatsapp chat) {
        ListView lv = chat.findViewById(R.id.lv);
        View row = ChatTest.row(lv, lv.getAdapter().getCount() - 1);
        ImageView second = row.findViewById(R.id.rightyes2);
        // With the second tick hidden, the first tick alone means sent, and no tick means none.
        if (second.getVisibility() != View.VISIBLE)
            return row.findViewById(R.id.rightyes1).getVisibility() == View.VISIBLE ? "sent" : "none";
        // A visible second tick means read when tinted with the chatsarrive colour and received
        // otherwise.
        return ImageViewCompat.getImageTintList(second).getDefaultColor() == ContextCompat.getColor(chat, R.color.chatsarrive) ? "read" : "received";
    }

    /** The main screen's items: name and price. */
    static List<String> tiles(MainActivity main) {
        GridView grid = main.findViewById(R.id.grid);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Building each row with no view to reuse covers every item, not just those on screen.
            View v = grid.getAdapter().getView(i, null, grid);
            r.add(OnStub.text(v, R.id.nam) + " " + OnStub.text(v, R.id.pric));
        }
        return r;
    }

    /** The main screen's category list: families by name, ads by title. */
    static List<String> categories(MainActivity main) {
        ListView fams = main.findViewById(R.id.famlist);
        ListAdapter a = fams.getAdapter();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, fams);
            // Ad rows are told apart by their visible ad panel and named by their ad title; family
            // rows are named by their `addr2` text.
            r.add(v.findViewById(R.id.addscreen1).getVisibility() == View.VISIBLE ? "ad " + OnStub.text(v, R.id.addtitle1) : OnStub.text(v, R.id.addr2));
        }
        return r;
    }
}
