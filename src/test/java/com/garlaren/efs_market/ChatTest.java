/*
 * Robolectric tests that drive the order chat screens against the stub server held by the OnStub
 * rule, from both the demo customer's phone and Samir's agent phone. Each test clicks a control
 * and then builds the screen it started with opened(), which keeps that screen's controller so
 * close() can tear it down later. Rows are read through row(), which forces a layout so the
 * ListView's children exist, and are flattened into strings by messages() and conversations() for
 * comparison. samirSends() writes a message straight into the stub and hands a matching push
 * payload to the messaging service on its own thread. Conditions that depend on stub replies or
 * background work are passed to OnStub.waitFor before the test asserts on them.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.garlaren.efs_market.OnStub.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat about an order: whatsapp, whatsappmain and MainActivity.callInformReceive on the stub. Demo's order 4
 * (Green Valley) holds the seed chat with Samir, who is also Green Valley's admin agent on his own phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class ChatTest {
    /**
     * Supplies the stub (on.stub), the context (on.ctx) and the signed-in starts (startMain,
     * signedIn) that every test relies on.
     */
    @Rule
    public OnStub on = new OnStub();

    /**
     * Order 4's seed chat in messages() format as the demo customer sees it: R marks the user's
     * own side, L the other party's.
     */
    static final List<String> DEMO_SEES = Arrays.asList("R Demo User: Hello, can you add a bag of ice?",
            "L Samir Haddad: Sure, no problem. Is this one fine?", "L Samir Haddad: [picture]", "R Demo User: [voice]");
    /**
     * The same four rows seen from Samir's phone: only the side letter flips on each row, while
     * senders and texts stay the same.
     */
    static final List<String> SAMIR_SEES = Arrays.asList("L Demo User: Hello, can you add a bag of ice?",
            "R Samir Haddad: Sure, no problem. Is this one fine?", "R Samir Haddad: [picture]", "L Demo User: [voice]");

    @Test
    public void customerOpensTheChatFromMyOrdersAndFromTheOrderScreen() {
        myorders orders = myOrders(on.startMain());
        whatsapp chat = chatFromMyOrders(orders, "4");
        assertEquals("Green Valley Market", text(chat, R.id.chathea));
        assertEquals(DEMO_SEES, messages(chat));
        close(chat);

        ListView lv = orders.findViewById(R.id.lvord);
        // position() matches on the row's "id" value, so the index holds whatever order the list
        // is in; it is passed as both the position and the id of the click.
        int pos = position(((prevordadapter) lv.getAdapter()).getArrayList(), "4");
        lv.performItemClick(row(lv, pos), pos, pos);
        PrevOrdDet det = opened(orders, PrevOrdDet.class);
        det.findViewById(R.id.chatwith).performClick();
        chat = opened(det, whatsapp.class);
        assertEquals("Green Valley Market", text(chat, R.id.chathea));
        assertEquals(DEMO_SEES, messages(chat));
    }

    @Test
    public void agentOpensTheChatFromTheBoardAndFromTheOrderScreen() {
        marketagent board = agentBoard();
        whatsapp chat = chatFromBoard(board, "4");
        assertEquals("Demo User", text(chat, R.id.chathea));
        assertEquals(SAMIR_SEES, messages(chat));
        close(chat);
        // The board's chat button opens the conversation list, which has one row for order 4 and
        // an empty badge part because nothing is unread.
        board.findViewById(R.id.chat).performClick();
        whatsappmain list = opened(board, whatsappmain.class);
        assertEquals(Arrays.asList("Demo User, Order ID: 4, "), conversations(list));
        close(list);

        ListView lv = board.findViewById(R.id.lv);
        int pos = position(((marketorderadapter) lv.getAdapter()).getArrayList(), "4");
        lv.performItemClick(row(lv, pos), pos, pos);
        markorderdetails det = opened(board, markorderdetails.class);
        det.findViewById(R.id.chatwith).performClick();
        chat = opened(det, whatsapp.class);
        assertEquals("Demo User", text(chat, R.id.chathea));
        assertEquals(SAMIR_SEES, messages(chat));
    }

    @Test
    public void aSentMessageReachesTheOtherSideAndAFailedSendShowsAsFailed() {
        whatsapp chat = chatFromMyOrders(myOrders(on.startMain()), "4");
        // The text holds ':' and ';', the same characters that separate fields in the stub request
        // strings (see samirSends); Samir's side is expected to show the ';' as ','.
        send(chat, "Two bags: please; thanks");
        // After a send the input box is empty and the new row is already last on the user's side.
        assertEquals("", text(chat, R.id.mes));
        assertEquals("R Demo User: Two bags: please; thanks", last(messages(chat)));
        // Four seed rows plus this one make 5. Waiting for the stub to store it keeps Samir's
        // phone from loading the chat before the message is there.
        OnStub.waitFor(() -> held("4").size() == 5);
        close(chat);

        whatsapp samirs = chatFromBoard(agentBoard(), "4");
        assertEquals("L Demo User: Two bags: please, thanks", last(messages(samirs)));
        // With the stub stopped, Samir's send fails. The row stays on his side with the error text
        // added by messages().
        on.stub.stop();
        send(samirs, "On my way");
        OnStub.waitFor(() -> last(messages(samirs)).equals("R Samir Haddad: On my way [failed: Error while sending.]"));
    }

    @Test
    public void aVoiceMessagePlaysAndAPictureOpens() throws Exception {
        // Every media source reports 3000 ms, so the voice row's timing reads 00:03.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        whatsapp chat = chatFromMyOrders(myOrders(on.startMain()), "4");
        String dir = Globals.getInstance().GetSaveEnvironment();
        File audio = new File(dir + "chat_aud1.wav"), picture = new File(dir + "chat_img1.jpg");
        // Opening the chat saves the seed voice note and picture into the save directory. The test
        // waits until both files are non-empty before comparing them.
        OnStub.waitFor(() -> audio.length() > 0 && picture.length() > 0);
        assertArrayEquals(Files.readAllBytes(new File("stubs/rockimg/chat/chat_aud1.wav").toPath()), Files.readAllBytes(audio.toPath()));
        assertNotNull(BitmapFactory.decodeFile(picture.getPath()));

        ListView lv = chat.findViewById(R.id.lv);
        // Row 3 is the demo user's voice note and row 2 is Samir's picture, matching the order of
        // DEMO_SEES.
        View voice = row(lv, 3);
        OnStub.waitFor(() -> text(voice, R.id.righttiming).equals("00:03"));
        ImageView play = voice.findViewById(R.id.rightplay);
        play.performClick();
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        row(lv, 2).findViewById(R.id.leftimg).performClick();
        // Tapping the picture starts an ACTION_VIEW intent for a content URI under the app's
        // provider authority, with a read grant so the viewer can open the file.
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.garlaren.efs_market.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/chat_img1.jpg"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void theChatListHasOneRowAConversationWithItsUnreadCount() throws Exception {
        MainActivity main = on.startMain();
        close(chatFromMyOrders(myOrders(main), "4"));
        // One message on order 5 and one on order 4, both unread, so the main screen's badge
        // counts 2.
        samirSends("5", "Is the side door fine?");
        samirSends("4", "Leaving now");
        assertEquals("2", text(main, R.id.chatbadge));

        main.findViewById(R.id.chats).performClick();
        whatsappmain list = opened(main, whatsappmain.class);
        assertEquals(Arrays.asList("Green Valley Market, Order ID: 4, +1", "Green Valley Market, Order ID: 5, +1"), conversations(list));
        ListView lv = list.findViewById(R.id.lv);
        // Row 1 is order 5, whose chat holds only the message just pushed.
        lv.performItemClick(row(lv, 1), 1, 1);
        whatsapp chat = opened(list, whatsapp.class);
        assertEquals("Green Valley Market", text(chat, R.id.chathea));
        assertEquals(Arrays.asList("L Samir Haddad: Is the side door fine?"), messages(chat));
        close(chat);
        close(list);

        // On reopening, order 5's badge is cleared because its chat was read, while order 4 still
        // shows +1.
        main.findViewById(R.id.chats).performClick();
        assertEquals(Arrays.asList("Green Valley Market, Order ID: 4, +1", "Green Valley Market, Order ID: 5, "),
                conversations(opened(main, whatsappmain.class)));
    }

    @Test
    public void aPushedMessageShowsInItsOpenChatOnlyAndIsMarkedReceivedOrRead() throws Exception {
        myorders orders = myOrders(on.startMain());
        whatsapp chat = chatFromMyOrders(orders, "4");
        // opening the chat tells the stub that Samir's messages were read
        OnStub.waitFor(() -> unmarked("4", "rea") == 0);

        // While order 4's chat is open, the pushed message appears in it at once and the stub
        // marks it read.
        samirSends("4", "Your order left the shop");
        List<String> shown = messages(chat);
        assertEquals("L Samir Haddad: Your order left the shop", last(shown));
        OnStub.waitFor(() -> unmarked("4", "rea") == 0);

        // A push for another order leaves the open chat's rows unchanged. The stub marks that
        // message received ("rec") but leaves it unread ("rea").
        samirSends("5", "About your other order");
        assertEquals(shown, messages(chat));
        OnStub.waitFor(() -> unmarked("5", "rec") == 0);
        assertEquals(1, unmarked("5", "rea"));

        close(chat);
        chatFromMyOrders(orders, "5");
        OnStub.waitFor(() -> unmarked("5", "rea") == 0);
    }

    @Test
    public void aVoiceRowBoundAgainPlaysOnlyItsNewNoteAndStopsFollowingItAtItsEnd() throws Exception {
        // Only signs in and does not start the main screen; a bare Activity hosts the adapter.
        on.signedIn();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        String dir = Globals.getInstance().GetSaveEnvironment();
        ArrayList<Map<String, String>> notes = new ArrayList<>();
        // the stub's note lasts 5 s; two notes of 2 s and 3 s are on the phone already
        String[] files = {"chat_aud1.wav", "two.wav", "three.wav"};
        // Durations in seconds, matched to files by index.
        int[] seconds = {5, 2, 3};
        for (int i = 0; i < files.length; i++) {
            String f = files[i];
            // The two local notes are written as one byte each so the files exist; the duration
            // comes from the registered media info, not from their content. The first note is left
            // to arrive from the stub.
            if (i > 0)
                Files.write(new File(dir + f).toPath(), new byte[]{1});
            // Registers a duration for each file's path.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(act, Uri.parse(dir + f)), new ShadowMediaPlayer.MediaInfo(1000 * seconds[i], 0));
            // Each note row names its file under "audio" with blank text. It is copied into a
            // HashMap, which accepts changes, unlike the map Map.of returns.
            notes.add(new HashMap<>(Map.of("fro_id", "1", "fro_nam", "Demo User", "mes", "", "audio", f, "video", " ", "fdat", " ",
                    "dat", "", "rea", "", "rec", "", "err", "")));
        }
        List<MediaPlayer> players = new ArrayList<>();
        // Keeps every player created so the test can later check which ones were released.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
        whatsappadapter a = new whatsappadapter(act, notes, act);
        ListView lv = new ListView(act);
        // the row is taken for a note on the phone before the stub's note has come
        View row = a.getView(0, null, lv);
        a.getView(1, row, lv);
        // The row must stay at 00:02 even after the 5 s note's download completes: the late load
        // for position 0 must not overwrite the rebound row.
        OnStub.waitFor(() -> text(row, R.id.righttiming).equals("00:02"));
        OnStub.waitFor(() -> new File(dir + "chat_aud1.wav").length() > 0);
        assertEquals("00:02", text(row, R.id.righttiming));
        // then for another note: the players before are let go
        a.getView(2, row, lv);
        // After rebinding to the 3 s note, every player created before the last one must have
        // reached END.
        OnStub.waitFor(() -> text(row, R.id.righttiming).equals("00:03"));
        for (MediaPlayer p : players.subList(0, players.size() - 1))
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());

        ImageView play = row.findViewById(R.id.rightplay);
        play.performClick();
        // Running the clock 4 s, past the 3 s note, returns the button to play and leaves no task
        // scheduled, so the row stops tracking playback once the note ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    // ---- helpers

    final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /** Builds and shows the next screen of that class that the given one starts, once its task has started it. */
    <T extends Activity> T opened(Activity from, Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls, OnStub.startedIntent(from, cls)).setup();
        // The controller is kept by activity so close() can finish the lifecycle. close() needs a
        // screen built here, since any other screen has no entry in the map.
        screens.put(c.get(), c);
        return c.get();
    }

    /** The screen's back arrow, and the screen goes away. */
    void close(Activity a) {
        // The back arrow is clicked first so the screen's own back handling runs, then the
        // controller pauses, stops and destroys it.
        a.findViewById(R.id._back).performClick();
        screens.get(a).pause().stop().destroy();
    }

    myorders myOrders(MainActivity main) {
        main.findViewById(R.id.ords).performClick();
        myorders orders = opened(main, myorders.class);
        ListView lv = orders.findViewById(R.id.lvord);
        // The orders list gets its adapter only after the stub's orders load.
        OnStub.waitFor(() -> lv.getAdapter() != null);
        return orders;
    }

    whatsapp chatFromMyOrders(myorders orders, String ord) {
        ListView lv = orders.findViewById(R.id.lvord);
        // Clicks the row's chatwith button rather than the row itself, which would open the order
        // details instead.
        row(lv, position(((prevordadapter) lv.getAdapter()).getArrayList(), ord)).findViewById(R.id.chatwith).performClick();
        return opened(orders, whatsapp.class);
    }

    /** Samir's phone: he signs in at log_in, then as Green Valley's admin through the main screen's agent entry. */
    marketagent agentBoard() {
        // The stored id pref is emptied before the login screen is built.
        Globals.WrPref("id", "", on.ctx);
        log_in login = Robolectric.buildActivity(log_in.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ((EditText) login.findViewById(R.id.usr)).setText("samir");
        ((EditText) login.findViewById(R.id.pwd)).setText("samir");
        login.findViewById(R.id.login).performClick();
        MainActivity main = opened(login, MainActivity.class);
        main.findViewById(R.id.agent).performClick();
        signinagent sign = opened(main, signinagent.class);
        ((EditText) sign.findViewById(R.id.mar)).setText("greenvalley");
        ((EditText) sign.findViewById(R.id.pers)).setText("admin");
        ((EditText) sign.findViewById(R.id.addr)).setText("admin");
        sign.findViewById(R.id.sav).performClick();
        marketagent board = opened(sign, marketagent.class);
        ListView lv = board.findViewById(R.id.lv);
        // Waits until the board lists at least one order, so chatFromBoard can find order 4.
        OnStub.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return board;
    }

    whatsapp chatFromBoard(marketagent board, String ord) {
        ListView lv = board.findViewById(R.id.lv);
        row(lv, position(((marketorderadapter) lv.getAdapter()).getArrayList(), ord)).findViewById(R.id.chatwith).performClick();
        return opened(board, whatsapp.class);
    }

    static void send(whatsapp chat, String mes) {
        ((EditText) chat.findViewById(R.id.mes)).setText(mes);
        chat.findViewById(R.id.send).performClick();
    }

    /** Samir writes to demo (from his phone, straight to the stub), then Firebase delivers it to demo's phone on its own thread. */
    void samirSends(String ord, String mes) throws Exception {
        // Stores the message in the stub as user 2, Samir. Fields are separated by ';' and each
        // name from its value by ':'.
        Globals.WRITEDATAW("sendwhatsapp", "insertdata", "ordid:" + ord + ";fro_id:2;fro_nam:Samir Haddad;mes:" + mes + ";timdif:0", on.ctx);
        Bundle b = new Bundle();
        // Alternating key and value slots; the loop steps by 2 to copy each pair into the push
        // payload, whose "whatsapp" key carries the order id.
        String[] kv = {"whatsapp", ord, "marknam", "Green Valley Market", "markid", "1", "cusid", "1", "cusnam", "Demo User", "fro_id", "2",
                "fro_nam", "Samir Haddad", "mes", mes, "dat", "17/12/2026 06@@30@@00 PM", "imgver", "1", "title", "Samir Haddad", "message", mes};
        for (int i = 0; i < kv.length; i += 2)
            b.putString(kv[i], kv[i + 1]);
        MyFirebaseMessagingService svc = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The service handles the push on a separate thread, which is joined. Idling the main
        // looper then runs any UI work the handler posted back.
        Thread t = new Thread(() -> svc.onMessageReceived(new RemoteMessage(b)));
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The order's chat rows as the stub holds them. */
    static List<Map<String, String>> held(String ord) {
        try {
            // Reads the order's rows straight from the stub as user 1. Checked exceptions are
            // rethrown unchecked so the method can be used inside waitFor lambdas.
            return Globals.GETDATA("getwhatsappordid_v1", "getdata", "ordid:" + ord + ";useid:1;timdif:0;cod: ;username: ;password: ;token:", RuntimeEnvironment.getApplication());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** How many of Samir's messages of the order the stub holds without rec (or rea). */
    static int unmarked(String ord, String key) {
        // Counts rows sent by fro_id "2" whose "rec" or "rea" value is still empty. For example, a
        // message that has been received but not read counts 0 for "rec" and 1 for "rea".
        int n = 0;
        for (Map<String, String> r : held(ord))
            if (r.get("fro_id").equals("2") && r.get(key).isEmpty())
                n++;
        return n;
    }

    static int position(List<?> rows, String id) {
        for (int i = 0; i < rows.size(); i++)
            if (id.equals(((Map<?, ?>) rows.get(i)).get("id")))
                return i;
        // A missing id fails the test with that id in the message instead of returning -1.
        throw new AssertionError("no row " + id);
    }

    /** The row's view as laid out on screen. */
    static View row(ListView lv, int pos) {
        // A ListView only has children after layout. If a layout is pending or some items have no
        // child, it is laid out at 480 by 4000 px so every row exists to be read.
        if (lv.isLayoutRequested() || lv.getChildCount() < lv.getAdapter().getCount()) {
            lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            lv.layout(0, 0, 480, 4000);
        }
        // Child indexes start at the first visible position, so the list position is shifted by
        // it.
        View v = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        assertNotNull("row " + pos + " not shown", v);
        return v;
    }

    static String last(List<String> l) {
        // An empty list throws here instead of returning a value.
        return l.get(l.size() - 1);
    }

    /** The chat's rows as the user sees them: side (R mine, L theirs), sender, then the text, [voice] or [picture], and the error text when the send failed. */
    static List<String> messages(whatsapp chat) {
        ListView lv = chat.findViewById(R.id.lv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View c = row(lv, i);
            // A visible right panel means the row is the user's own message.
            boolean r = c.findViewById(R.id.rightpanel).getVisibility() == View.VISIBLE;
            TextView sub = c.findViewById(r ? R.id.rightsub : R.id.lefttsubj);
            // The text wins over voice, and voice over picture; a row with none of the three shows
            // as an empty string.
            String what = sub.getVisibility() == View.VISIBLE ? sub.getText().toString()
                    : c.findViewById(r ? R.id.rightaudio : R.id.leftaudio).getVisibility() == View.VISIBLE ? "[voice]"
                    : c.findViewById(r ? R.id.rightpic : R.id.leftpic).getVisibility() == View.VISIBLE ? "[picture]" : "";
            // Only rows on the user's side are checked for a send error.
            if (r && c.findViewById(R.id.err).getVisibility() == View.VISIBLE)
                what += " [failed: " + text(c, R.id.err) + "]";
            out.add((r ? "R " : "L ") + text(c, r ? R.id.righthea : R.id.leftthea) + ": " + what);
        }
        return out;
    }

    /** The chat list's rows: the other party, the order, the unread badge when shown. */
    static List<String> conversations(whatsappmain list) {
        ListView lv = list.findViewById(R.id.lv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View c = row(lv, i);
            // The tim view carries the unread badge; when it is hidden the part after the last
            // comma is empty.
            out.add(text(c, R.id.hea) + ", " + text(c, R.id.subj) + ", "
                    + (c.findViewById(R.id.tim).getVisibility() == View.VISIBLE ? text(c, R.id.tim) : ""));
        }
        return out;
    }

    @Test
    public void aChatThatCannotLoadSaysSo() {
        myorders orders = myOrders(on.startMain());
        ListView lv = orders.findViewById(R.id.lvord);
        int pos = position(((prevordadapter) lv.getAdapter()).getArrayList(), "4");
        lv.performItemClick(row(lv, pos), pos, pos);
        PrevOrdDet det = opened(orders, PrevOrdDet.class);
        OnStub.waitFor(() -> text(det, R.id.lvheader).contains("LBP"));
        marketagent board = agentBoard();
        ListView blv = board.findViewById(R.id.lv);
        on.stub.stop();
        for (View chat : new View[]{row(lv, pos).findViewById(R.id.chatwith), det.findViewById(R.id.chatwith),
                row(blv, position(((marketorderadapter) blv.getAdapter()).getArrayList(), "4")).findViewById(R.id.chatwith)}) {
            chat.performClick();
            AgentTest.ok(AgentTest.dialog("Error appeared while loading the chat."));
        }
    }
}
