/*
 * Robolectric tests that drive the app's real screens against a backend stub run by the OnStub
 * rule. They follow the user's path: sign-in, the main screen's categories and item grid, the
 * market finder and market picker, item requests, and the help screens. Server calls finish in the
 * background, so tests poll with OnStub.waitFor until the screen or the stub shows the result. The
 * click, type and pick helpers call OnStub.lastDialog after each action so the screen can settle.
 * The names, row and tile helpers find rows by the text that is shown, not by position. State is
 * shared through the Globals singleton, the app's preferences (wsip, id, code) and the stub's
 * tables, which some tests change with SQL before a screen starts.
 */
package com.garlaren.efs_market;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import efsm.stub.BackendStub;

import static java.util.Arrays.asList;
import static com.garlaren.efs_market.OnStub.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** log_in, the main screen and the market, request and help screens, driven through the app on the stub. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h4000dp")  // tall enough that every row of the lists is laid out
public class BrowseTest {
    /**
     * The rule supplies the running stub, a context (ctx) and the startMain and signedIn helpers.
     * A test that restarts the server assigns a new stub to on.stub, so that a later stop acts on
     * the new one.
     */
    @Rule
    public OnStub on = new OnStub();

    // ---------------------------------------------------------------- sign-in

    @Test
    public void signInRefusesAnEmptyFieldAndAWrongPasswordAndTakesANewUserToTheProfile() throws Exception {
        // launch runs log_in through setup, so its create, start and resume steps are done before
        // the first click.
        log_in login = launch();
        // With both fields empty the click is refused on the device, and the refusal appears at
        // once as a message dialog that dialogText reads.
        click(login, R.id.login);
        assertEquals("Please enter your user name and password.", dialogText());

        type(login, R.id.usr, "demo");
        type(login, R.id.pwd, "wrong");
        click(login, R.id.login);
        // A wrong password is only known once the server answers, so the dialog comes later and is
        // polled for rather than asserted.
        OnStub.waitFor(() -> dialogText().equals("Invalid Username or Password"));
        assertFalse(login.isFinishing());
        // The refused sign-in leaves the id preference empty and the screen open.
        assertEquals("", Globals.GetPref("id", login));

        type(login, R.id.usr, "nadia");
        type(login, R.id.pwd, "secret");
        click(login, R.id.login);
        // A successful sign-in finishes log_in, and isFinishing is the signal polled. The code
        // preference then holds the user name that was typed.
        OnStub.waitFor(login::isFinishing);
        assertEquals("nadia", Globals.GetPref("code", login));
        // This account is sent to the profile screen with the fromlogin extra set to "true",
        // whereas the account from on.signedIn reaches MainActivity in mainController.
        Prof_desc prof = OnStub.started(login, Prof_desc.class);
        assertEquals("true", prof.getIntent().getStringExtra("fromlogin"));
        // Looking up the same credentials on the stub checks that the stored id preference equals
        // the ID the server gives for them.
        ArrayList rows = Globals.GETDATA("getloginuser", "getdata", "username:nadia;password:secret", login);
        assertEquals(Globals.GetPref("id", login), ((Map) rows.get(0)).get("ID"));
    }

    @Test
    public void arabicShowsTheArabicScreens() {
        // The arb button switches the language. The login button's label shows the switch, and the
        // sign-in then carries it to the main screen.
        ActivityController<log_in> c = Robolectric.buildActivity(log_in.class, new Intent(Intent.ACTION_MAIN)).setup();
        click(c.get(), R.id.arb);
        log_in ar = c.get();
        assertEquals("تسجيل الدخول", text(ar, R.id.login));
        type(ar, R.id.usr, "demo");
        type(ar, R.id.pwd, "demo");
        click(ar, R.id.login);
        OnStub.waitFor(ar::isFinishing);
        MainActivity main = OnStub.started(ar, MainActivity.class);
        GridView grid = main.findViewById(R.id.grid);
        // The grid fills only after a server answer, so the test waits for at least one tile
        // before it reads labels.
        OnStub.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals("إضافة متجر", text(main, R.id.addmark));
        assertEquals("السلة (0)", text(main, R.id.bask));
        // Category names also come in Arabic, which shows that the category list is read in the
        // chosen language.
        assertTrue(names(main, main.findViewById(R.id.famlist), R.id.addr2).contains("ألبان"));
    }

    // ---------------------------------------------------------------- the main screen

    @Test
    public void mainScreenShowsCategoriesPricedItemsWithPicturesAndFiltersThem() {
        // startMain returns the main screen for the signed-in account, with its current market's
        // items already loaded.
        MainActivity main = on.startMain();
        ListView fams = main.findViewById(R.id.famlist);
        GridView grid = main.findViewById(R.id.grid);
        // Favorites is listed before the market's own categories whenever any item is starred.
        assertEquals(asList("Favorites", "Dairy", "Bakery", "Drinks"), names(main, fams, R.id.addr2));
        assertEquals(asList("Milk", "Labneh", "Arabic Bread", "Croissant", "Water", "Fresh Orange Juice"), names(main, grid, R.id.nam));
        // The two price formats differ by item. One puts the currency before the amount, and the
        // other marks the amount as approximate with the currency after it.
        assertEquals("LBP 1500.0", text(tile(main, "Milk"), R.id.pric));
        assertEquals("Approx. 1000.0 LBP", text(tile(main, "Croissant"), R.id.pric));
        // Pictures load in the background. The wait ends once the tile holds a decoded bitmap 64
        // pixels wide, not just any drawable.
        OnStub.waitFor(() -> {
            Drawable d = ((ImageView) tile(main, "Water").findViewById(R.id.img)).getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
        });

        // pick taps the row through the list's item-click path, as a user would, and the grid
        // narrows to that category's items.
        pick(main, fams, R.id.addr2, "Bakery");
        assertEquals(asList("Arabic Bread", "Croissant"), names(main, grid, R.id.nam));
        pick(main, fams, R.id.addr2, "Favorites");
        assertEquals(asList("Milk", "Water"), names(main, grid, R.id.nam));
        // allfam drops the category filter first, so the search runs over every item. The
        // lower-case query still matches a capitalised name.
        click(main, R.id.allfam);
        type(main, R.id.sea, "juice");
        assertEquals(asList("Fresh Orange Juice"), names(main, grid, R.id.nam));
    }

    @Test
    public void basketCountFollowsTheGridAndSurvivesARestart() throws Exception {
        // The controller is kept so the screen can be taken down through its lifecycle later.
        ActivityController<MainActivity> c = mainController();
        MainActivity main = c.get();
        // Tapping a tile's picture, name or price each adds one to the basket. Two taps on Milk
        // and one on Labneh give +2 on Milk and Basket (3).
        tile(main, "Milk").findViewById(R.id.img).performClick();
        tile(main, "Milk").findViewById(R.id.nam).performClick();
        tile(main, "Labneh").findViewById(R.id.pric).performClick();
        assertEquals("+2", text(tile(main, "Milk"), R.id.cou));
        assertEquals("Basket (3)", text(main, R.id.bask));
        // rem takes one away: Milk goes to +1 and the basket to 2.
        tile(main, "Milk").findViewById(R.id.rem).performClick();
        assertEquals("+1", text(tile(main, "Milk"), R.id.cou));
        assertEquals("Basket (2)", text(main, R.id.bask));

        // a restart: the screen goes, and the new process has a new Globals
        c.pause().stop().destroy();
        // Nulling the private static instance makes the next getInstance build a fresh Globals.
        // The counts that come back must therefore have been kept outside the old object.
        Field f = Globals.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        MainActivity again = mainController().get();
        assertEquals("Basket (2)", text(again, R.id.bask));
        assertEquals("+1", text(tile(again, "Milk"), R.id.cou));
        tile(again, "Milk").findViewById(R.id.rem).performClick();
        // When the last unit of an item is removed, its count badge is hidden rather than showing
        // +0.
        assertFalse(tile(again, "Milk").findViewById(R.id.cou).isShown());
        assertEquals("Basket (1)", text(again, R.id.bask));
    }

    @Test
    public void favouriteMarkAndUnmarkZoomAndAnAdAmongTheCategories() throws Exception {
        MainActivity main = on.startMain();
        ListView fams = main.findViewById(R.id.famlist);
        GridView grid = main.findViewById(R.id.grid);
        // Starring is sent to the server. The wait checks both the stub (favs) and the in-memory
        // item list, where dtcount looks for a row whose fav equals the item's id.
        tile(main, "Labneh").findViewById(R.id.fav).performClick();
        OnStub.waitFor(() -> favs().contains("102") && Globals.dtcount(Globals.getInstance().getAllItems(), "fav:102") == 1);
        // Milk is starred in the stub's data, so this tap unstars it.
        tile(main, "Milk").findViewById(R.id.fav).performClick();
        OnStub.waitFor(() -> !favs().contains("101") && Globals.dtcount(Globals.getInstance().getAllItems(), "fav:101") == 0);
        pick(main, fams, R.id.addr2, "Favorites");
        // Water was starred already, so Favorites now holds Labneh and Water.
        assertEquals(asList("Labneh", "Water"), names(main, grid, R.id.nam));

        // The zoom dialog shows the item's full name, which is longer than the name on the tile.
        tile(main, "Labneh").findViewById(R.id.zooms).performClick();
        Dialog zoom = OnStub.lastDialog();
        assertEquals("Taanayel Labneh 500g", ((TextView) zoom.findViewById(R.id.zoom_name)).getText().toString());
        zoom.dismiss();

        // An ad row sits among the category rows and is found by its title view. Its big image
        // starts an ACTION_VIEW for its link, and its button removes it while the categories stay
        // as they were.
        View ad = row(main, fams, R.id.addtitle1, "Weekend Offer");
        assertTrue(ad.findViewById(R.id.addscreen1).isShown());
        ad.findViewById(R.id.addbigimage1).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://greenvalley.example/offers", link.getDataString());
        ad.findViewById(R.id.addbutton1).performClick();
        assertFalse(names(main, fams, R.id.addtitle1).contains("Weekend Offer"));
        assertEquals(asList("Favorites", "Dairy", "Bakery", "Drinks"), names(main, fams, R.id.addr2));
    }

    @Test
    public void theFirstStarBringsTheFavoritesCategoryAndTheLastUnstarTakesItAway() {
        // Emptying the favourites table before the screen starts means the Favorites category is
        // absent at first.
        on.stub.exec("DELETE FROM EFSM_USE_FAV");
        MainActivity main = on.startMain();
        ListView fams = main.findViewById(R.id.famlist);
        assertEquals(asList("Dairy", "Bakery", "Drinks"), names(main, fams, R.id.addr2));
        tile(main, "Labneh").findViewById(R.id.fav).performClick();
        OnStub.waitFor(() -> favs().contains("102"));
        // The category list is rebuilt only after the star's server call returns, so the list is
        // polled rather than asserted.
        OnStub.waitFor(() -> names(main, fams, R.id.addr2).equals(asList("Favorites", "Dairy", "Bakery", "Drinks")));
        tile(main, "Labneh").findViewById(R.id.fav).performClick();
        OnStub.waitFor(() -> favs().isEmpty());
        OnStub.waitFor(() -> names(main, fams, R.id.addr2).equals(asList("Dairy", "Bakery", "Drinks")));
    }

    // ---------------------------------------------------------------- the market screens

    @Test
    public void nearbyMarketsAreSortedByDistanceFilteredByNameAndOneOutOfRangeAsksFirst() {
        MainActivity main = on.startMain();
        FavoriteMarket fm = nearby(main);
        // atCedarMart sends one fix, and rows are sorted by their distance from it, nearest first.
        ListView lv = atCedarMart(fm);
        assertEquals(asList("Cedar Mart", "EFS Test Market", "Ali Courier", "Green Valley Market"), names(fm, lv, R.id.markname));
        // The distance text begins with the kilometres, 1.7 for this market.
        assertTrue(text(row(fm, lv, R.id.markname, "EFS Test Market"), R.id.dist).startsWith("1.7"));

        // The name filter is case-insensitive, and clearing it brings all four rows back.
        type(fm, R.id.sea, "market");
        assertEquals(asList("EFS Test Market", "Green Valley Market"), names(fm, lv, R.id.markname));
        type(fm, R.id.sea, "");
        assertEquals(4, names(fm, lv, R.id.markname).size());

        // Ali Courier delivers within 1.5 km and is 3.1 km away
        row(fm, lv, R.id.markname, "Ali Courier").findViewById(R.id.open).performClick();
        // Opening a market whose delivery range (1.5 km) is shorter than its distance (3.1 km)
        // asks first. Cancelling leaves the finder open.
        assertEquals("Your current location is beyound the max delivery range. Continue?", dialogText());
        OnStub.lastDialog().findViewById(R.id.dlg_cancel).performClick();
        assertFalse(fm.isFinishing());
        // A market within range opens without asking. The finder finishes, and the main screen
        // switches its current market label and loads that market's items.
        row(fm, lv, R.id.markname, "Cedar Mart").findViewById(R.id.open).performClick();
        OnStub.waitFor(fm::isFinishing);
        assertEquals("Cedar Mart ▼", text(main, R.id.curmark));
        GridView grid = main.findViewById(R.id.grid);
        OnStub.waitFor(() -> names(main, grid, R.id.nam).contains("Apples"));
    }

    @Test
    public void nearbyLoaderClosesWhenNoMarketComesBack() {
        FavoriteMarket fm = nearby(on.startMain());
        // Pointing wsip at port 1 on the local host makes the next server call fail without an
        // answer.
        Globals.WrPref("wsip", "127.0.0.1:1", fm);  // the server can't be reached
        fm.onLocationChanged(fix(33.8869, 35.5192));
        // The fix shows the loading dialog. The wait proves that it closes even though no market
        // list came back.
        Dialog loader = OnStub.lastDialog();
        assertEquals("Getting Nearest Market...", ((TextView) loader.findViewById(R.id.loading_text)).getText().toString());
        OnStub.waitFor(() -> !loader.isShowing());
    }

    /** ADD MARKET, with the location permissions granted. */
    static FavoriteMarket nearby(MainActivity main) {
        // Granting both location permissions up front keeps the finder from asking for them.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(main, R.id.addmark);
        FavoriteMarket fm = OnStub.started(main, FavoriteMarket.class);
        // The ADD MARKET path always starts the finder with the cod extra set to "0".
        assertEquals("0", fm.getIntent().getStringExtra("cod"));
        return fm;
    }

    /** The nearby markets' list, once a fix at Cedar Mart has filled it. */
    static ListView atCedarMart(FavoriteMarket fm) {
        // These coordinates are also the saddr that the details test expects in the maps link.
        fm.onLocationChanged(fix(33.8869, 35.5192));
        ListView lv = fm.findViewById(R.id.lv);
        // Rows come from a server call, so the test waits for at least one.
        OnStub.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return lv;
    }

    /** A fix as Play Services hands it in. */
    static Location fix(double lat, double lng) {
        // Only latitude and longitude are set; the provider name, accuracy and time are left as a
        // bare Location has them.
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    @Test
    public void marketByCodeWithSuggestionsSavedRemovedSavedElsewhereThenShoppedIn() throws Exception {
        MainActivity main = on.startMain();
        click(main, R.id.addmark);
        FavoriteMarket fm = OnStub.started(main, FavoriteMarket.class);
        AutoCompleteTextView sea = fm.findViewById(R.id.sea);
        // The code suggestions arrive from a background call, so the adapter is null until then.
        OnStub.waitFor(() -> sea.getAdapter() != null);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < sea.getAdapter().getCount(); i++)
            codes.add(sea.getAdapter().getItem(i).toString());
        // The suggestions are expected in alphabetical order.
        assertEquals(asList("alicourier", "cedarmart", "greenvalley", "testmarket"), codes);

        // An empty code is refused with a toast before any server call, so no wait is needed.
        click(fm, R.id.gosearch);
        assertEquals("No Code Detected", ShadowToast.getTextOfLatestToast());
        type(fm, R.id.sea, "nosuchmarket");
        click(fm, R.id.gosearch);
        // An unknown code is only known after the server answers, so the dialog is polled for.
        OnStub.waitFor(() -> dialogText().equals("No Market Found With This Code"));

        type(fm, R.id.sea, "testmarket");
        click(fm, R.id.gosearch);
        // The det panel becomes visible only once a market has been found for the code.
        OnStub.waitFor(() -> fm.findViewById(R.id.det).getVisibility() == View.VISIBLE);
        assertEquals("EFS Test Market", text(fm, R.id.nam));
        assertEquals("Code | testmarket", text(fm, R.id.cod));

        // savmark toggles: the first tap saves and the second deletes. myMarkets confirms each
        // step on the stub by counting market 4 among the account's markets.
        click(fm, R.id.savmark);
        OnStub.waitFor(() -> "Market Successfully Added".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, myMarkets("4"));
        click(fm, R.id.savmark);
        OnStub.waitFor(() -> "Market Successfully Deleted!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, myMarkets("4"));

        // saved meanwhile from another device: the save is refused and the star put back
        Globals.GETDATA("insertusermarket", "insertdata", "markid:4;userid:1", fm);
        // The toast count is taken now, so the later check proves the refused save shows no toast.
        int toasts = ShadowToast.shownToastCount();
        click(fm, R.id.savmark);
        ImageView star = fm.findViewById(R.id.savmarkimg);
        // The star's tag turns TRUE once the refused save has been handled, which is how the test
        // sees the star restored.
        OnStub.waitFor(() -> Boolean.TRUE.equals(star.getTag()));
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The market is still listed exactly once, not twice.
        assertEquals(1, myMarkets("4"));

        // no location fix: Open asks first
        click(fm, R.id.open);
        // No fix has arrived on this screen, so Open asks as if the market were out of range.
        // Confirming with dlg_ok goes on.
        assertEquals("You current location is beyound the max delivery range. Continue?", dialogText());
        OnStub.lastDialog().findViewById(R.id.dlg_ok).performClick();
        OnStub.waitFor(fm::isFinishing);
        GridView grid = main.findViewById(R.id.grid);
        // The main grid then shows only this market's one item.
        OnStub.waitFor(() -> names(main, grid, R.id.nam).equals(asList("Test Item")));
        assertTrue(text(main, R.id.curmark).startsWith("EFS Test Market"));
    }

    @Test
    public void aLongPressShowsTheCurrentMarketOnItsOwnScreenWhereItIsDeleted() throws Exception {
        MainActivity main = on.startMain();
        // A long press on the current market label opens the finder for that market alone, titled
        // View User Market, with Delete Market as the save button's label.
        main.findViewById(R.id.curmark).performLongClick();
        FavoriteMarket fm = OnStub.started(main, FavoriteMarket.class);
        OnStub.waitFor(() -> fm.findViewById(R.id.det).getVisibility() == View.VISIBLE);
        assertEquals("View User Market", text(fm, R.id.addr2));
        assertEquals("Green Valley Market", text(fm, R.id.nam));
        assertEquals("Delete Market", text(fm, R.id.savmark));

        // Deleting the current market (ID 1) removes it from the account. The main screen then
        // falls back to the next saved market and loads its items.
        click(fm, R.id.savmark);
        OnStub.waitFor(() -> "Market Successfully Deleted!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, myMarkets("1"));
        assertEquals("Cedar Mart ▼", text(main, R.id.curmark));
        GridView grid = main.findViewById(R.id.grid);
        OnStub.waitFor(() -> names(main, grid, R.id.nam).contains("Apples"));
        click(main, R.id.curmark);
        MainActivity.pickmarket pick = OnStub.started(main, MainActivity.pickmarket.class);
        // pickmarket's content is a single ListView, which is why child 0 of the content is taken.
        ListView lv = (ListView) ((ViewGroup) pick.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(asList("Cedar Mart", "Ali Courier"), names(pick, lv, R.id.markname));
    }

    @Test
    public void pickOneOfMyMarketsToShopIn() {
        MainActivity main = on.startMain();
        click(main, R.id.curmark);
        MainActivity.pickmarket pick = OnStub.started(main, MainActivity.pickmarket.class);
        ListView lv = (ListView) ((ViewGroup) pick.findViewById(android.R.id.content)).getChildAt(0);
        // The picker lists the saved markets in their saved order, the current one first.
        assertEquals(asList("Green Valley Market", "Cedar Mart", "Ali Courier"), names(pick, lv, R.id.markname));
        // Open on a row finishes the picker and switches the main screen to that market.
        row(pick, lv, R.id.markname, "Cedar Mart").findViewById(R.id.open).performClick();
        OnStub.waitFor(pick::isFinishing);
        assertEquals("Cedar Mart ▼", text(main, R.id.curmark));
        GridView grid = main.findViewById(R.id.grid);
        OnStub.waitFor(() -> names(main, grid, R.id.nam).contains("Apples"));
    }

    // ---------------------------------------------------------------- request an item

    @Test
    public void requestItemSearchesTheCatalogueAndSendsATextAndAPictureRequest() throws Exception {
        MainActivity main = on.startMain();
        click(main, R.id.req);
        requestitem req = OnStub.started(main, requestitem.class);
        // The request screen names the current market in its details text.
        assertTrue(text(req, R.id.details).contains("Green Valley Market"));
        // The search runs on the IME search action, not while typing, and its results go to a
        // separate grid.
        type(req, R.id.edittextbutton, "milk");
        ((EditText) req.findViewById(R.id.edittextbutton)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        GridView grd = req.findViewById(R.id.searchgrd);
        OnStub.waitFor(() -> grd.getAdapter() != null);
        assertEquals(asList("Candia Milk 1L"), names(req, grd, R.id.nam));
        // The field is cleared before the description request.
        type(req, R.id.edittextbutton, "");

        // button finds a view by its label anywhere in the window and takes the first match.
        button(req, "Send a Description").performClick();
        Dialog form = OnStub.lastDialog();
        // Saving with an empty description is refused by a message dialog, and the form stays open
        // for the next attempt.
        form.findViewById(R.id.sav).performClick();
        assertEquals("This request is not valid! You have to include some details.", dialogText());
        OnStub.lastDialog().dismiss();
        ((EditText) form.findViewById(R.id.desc)).setText("Halloumi cheese");
        form.findViewById(R.id.sav).performClick();
        // The description request and the picture request both end with the same success message.
        OnStub.waitFor(() -> dialogText().startsWith("You have successfully uploaded the image."));
        OnStub.lastDialog().findViewById(R.id.dlg_ok).performClick();
        // OK on the success message finishes the request screen.
        assertTrue(req.isFinishing());

        // Camera and storage permissions are granted. The external storage root is set to the
        // parent of the public Pictures folder, so the path the screen writes to and the path the
        // test writes to agree.
        shadowOf(req.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a phone, the public Pictures folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        click(main, R.id.req);
        requestitem pic = OnStub.started(main, requestitem.class);
        button(pic, "Send a Picture").performClick();
        OnStub.lastDialog().findViewById(R.id.tcamera).performClick();
        // Starts queued earlier are skipped until the camera capture intent comes up.
        Intent camera;
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals((camera = shadowOf(pic).getNextStartedActivityForResult().intent).getAction())) ;
        // the camera app writes its picture where it was asked to
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The picture is written, as a 40 by 30 JPEG at quality 90, to the file whose name is the
        // last segment of the EXTRA_OUTPUT URI.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent. The screen reads the picture from the file it named
        // and shows it in the upload dialog.
        shadowOf(pic).receiveResult(camera, Activity.RESULT_OK, null);
        Dialog upload = OnStub.lastDialog();
        assertNotNull(((ImageView) upload.findViewById(R.id.pic)).getDrawable());
        ((EditText) upload.findViewById(R.id.bra)).setText("Dolce");
        upload.findViewById(R.id.sav).performClick();
        OnStub.waitFor(() -> dialogText().startsWith("You have successfully uploaded the image."));
    }

    // ---------------------------------------------------------------- help screens

    @Test
    public void faqAnswersHowToUseAndTheLeftoverScreensOpen() {
        MainActivity main = on.startMain();
        click(main, R.id.faq);
        faq faq = OnStub.started(main, faq.class);
        ListView lv = faq.findViewById(R.id.lvord);
        // The question list comes from a server call, so the test waits for the adapter.
        OnStub.waitFor(() -> lv.getAdapter() != null);
        assertEquals(asList("How do I order?", "How much is the delivery?", "Can I cancel an order?"), names(faq, lv, R.id.header));
        View q = row(faq, lv, R.id.header, "How much is the delivery?");
        // An answer stays hidden until its question header is tapped.
        assertFalse(q.findViewById(R.id.det).isShown());
        q.findViewById(R.id.header).performClick();
        assertTrue(q.findViewById(R.id.det).isShown());
        // The delivery answer is filled in with the current market's name and delivery charge
        // (2000 LBP).
        assertEquals("Every market sets its own delivery charge.\nFor example Green Valley Market will take 2000 LBP for delivery.",
                text(q, R.id.det));

        click(main, R.id.howto);
        owtouse how = OnStub.started(main, owtouse.class);
        assertEquals("Welcome\nTo Eazy Shop", text(how, R.id.desc));
        // The how-to screen moves one step per button tap. Three taps reach the step that explains
        // ADD MARKET, and Back returns one step, where add is shown.
        for (int i = 0; i < 3; i++)
            click(how, R.id.button);
        assertTrue(how.findViewById(R.id.dat).isShown());
        assertTrue(text(how, R.id.dat).contains("'ADD MARKET' button"));
        how.onBackPressed();
        assertTrue(how.findViewById(R.id.add).isShown());
        // Five more taps reach the last step, where the button reads Finish; one more tap finishes
        // the screen.
        for (int i = 0; i < 5; i++)
            click(how, R.id.button);
        assertEquals("Finish", text(how, R.id.button));
        click(how, R.id.button);
        assertTrue(how.isFinishing());

        // The two remaining screens are only built and checked to show one content child.
        for (Class<? extends Activity> c : asList(NewMainActivity.class, rocknotifica.class))
            assertEquals(1, ((ViewGroup) Robolectric.buildActivity(c).setup().get().findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void aPictureThatFailedToLoadIsLoadedOnTheNextTry() {
        // The shared GridImage store is set to null before both downloads.
        GridImage.getInstance().setgimages(null);
        ImageView v = new ImageView(on.ctx);
        // the server can't be reached for a moment
        on.stub.stop();
        // With the server stopped, the first download for item 101 returns null.
        assertEquals(null, new DownloadImageTask(v, 64, 64, false, on.ctx, null, "1").doInBackground("101"));
        // Port 0 lets the system choose a free port. wsip is then pointed at the new address, so
        // the same item gives a bitmap: the failure was not kept as final.
        on.stub = BackendStub.start(0);
        Globals.WrPref("wsip", on.stub.address(), on.ctx);
        assertNotNull(new DownloadImageTask(v, 64, 64, false, on.ctx, null, "1").doInBackground("101"));
    }

    @Test
    public void faqAnswersThatCantBeFilledInShowAnErrorNotHalfDone() {
        MainActivity main = on.startMain();
        // Removing del_cha from the current market leaves the delivery answer unfillable. The
        // screen then shows an error dialog and sets no adapter, rather than a partial list.
        Globals.getInstance().getcurrentmark().remove("del_cha");
        click(main, R.id.faq);
        faq faq = OnStub.started(main, faq.class);
        OnStub.waitFor(() -> dialogText().equals("Something went wrong\nUnable to load the Frequently Asked Questions"));
        assertEquals(null, ((ListView) faq.findViewById(R.id.lvord)).getAdapter());
    }

    // ---------------------------------------------------------------- helpers

    /** The main screen as log_in starts it for the signed-in demo, with its controller. */
    ActivityController<MainActivity> mainController() {
        // signedIn stores an account, so log_in starts MainActivity itself. The intent it started
        // is used to build the main screen with setup.
        on.signedIn();
        log_in login = launch();
        Intent next;
        while (!(next = shadowOf(login).getNextStartedActivity()).getComponent().getClassName().equals(MainActivity.class.getName())) ;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
        GridView grid = c.get().findViewById(R.id.grid);
        OnStub.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return c;
    }

    static log_in launch() {
        return Robolectric.buildActivity(log_in.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // As in layout, the call lets the screen settle after the action; the dialog it returns is
        // not used here.
        OnStub.lastDialog();
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
        OnStub.lastDialog();
    }

    /** The text of the last Globals message (Msgbox, AskMess), "" when the last dialog is another. */
    static String dialogText() {
        Dialog d = OnStub.lastDialog();
        // Only Globals' message dialogs contain dlg_text, so any other dialog, or none, gives "".
        TextView t = d == null ? null : (TextView) d.findViewById(R.id.dlg_text);
        return t == null ? "" : t.getText().toString();
    }

    /** Lets the screen lay its lists out. */
    static void layout(Activity a) {
        OnStub.lastDialog();
    }

    /** The shown texts of view id in the rows of a list or grid. */
    static List<String> names(Activity a, AdapterView<?> list, int id) {
        layout(a);
        List<String> r = new ArrayList<>();
        // Only laid-out children are read, which is why the screen is set very tall. Rows whose
        // view with this id is hidden, such as ad rows among the categories, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t.isShown())
                r.add(t.getText().toString());
        }
        return r;
    }

    /**
     * row returns the first laid-out row whose shown text matches exactly, and fails the test when
     * none does.
     */
    static View row(Activity a, AdapterView<?> list, int id, String text) {
        layout(a);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t.isShown() && t.getText().toString().equals(text))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    static View tile(MainActivity main, String name) {
        return row(main, main.findViewById(R.id.grid), R.id.nam, name);
    }

    /** Taps a row as a user does. */
    static void pick(Activity a, AdapterView<?> list, int id, String text) {
        View v = row(a, list, id, text);
        // The adapter position is taken from the view rather than the child index, because the two
        // differ once the list has scrolled.
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        OnStub.lastDialog();
    }

    static View button(Activity a, String label) {
        List<View> found = new ArrayList<>();
        // The raw cast lets a List<View> be passed where findViewsWithText wants an
        // ArrayList<View>. Android matches the label case-insensitively as a substring, and the
        // first view found is taken.
        a.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List) found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** demo's favourite items on the stub. */
    List<String> favs() {
        try {
            List<String> r = new ArrayList<>();
            // An item counts as a favourite when its fav field is anything but "0"; the id of each
            // such item is collected.
            for (Object o : Globals.GETDATA("getmarketitems", "getdata", "mark:1;user:1", on.ctx))
                if (!((Map) o).get("fav").equals("0"))
                    r.add((String) ((Map) o).get("id"));
            return r;
        } catch (Exception e) {
            // The checked exception is wrapped so that favs can be called inside waitFor
            // conditions.
            throw new RuntimeException(e);
        }
    }

    /** How often market id is among demo's markets on the stub. */
    int myMarkets(String id) throws Exception {
        // dtcount is given a "key:value" pair and counts the rows where that key holds that value.
        return Globals.dtcount(Globals.GETDATA("getmarkdet", "getdata", "id:1", on.ctx), "ID:" + id);
    }

    // ---------------------------------------------------------------- the market finder: details, saves, markets without hours or range, timer

    @Test
    public void theDetailsOfAMarketOutOfRangeAfterOneInRangeAskFirstAndLeadToTheMapAfterALateCodeList() {
        FavoriteMarket fm = nearby(on.startMain());
        ListView lv = atCedarMart(fm);
        // Opening one market's details and going back, then opening another, checks that the
        // second details screen does not keep the first market's in-range state.
        pick(fm, lv, R.id.markname, "Cedar Mart");
        OnStub.waitFor(() -> text(fm, R.id.nam).equals("Cedar Mart"));
        fm.onBackPressed();
        pick(fm, lv, R.id.markname, "Ali Courier");
        OnStub.waitFor(() -> text(fm, R.id.nam).equals("Ali Courier"));
        // The rows of the list hold views with the same ids as the details panel, so the finder's
        // open and dist fields are used instead of findViewById.
        fm.open.performClick();  // the rows of the list hold views of the same ids
        assertEquals("You current location is beyound the max delivery range. Continue?", dialogText());
        OnStub.lastDialog().findViewById(R.id.dlg_cancel).performClick();

        // the code list for the search field comes back after the details
        AutoCompleteTextView sea = fm.findViewById(R.id.sea);
        // executeAsyncTask reloads the code list. Waiting for a different adapter object proves
        // that a list arriving after the details were shown is taken up.
        OnStub.waitFor(() -> sea.getAdapter() != null);
        Object codes = sea.getAdapter();
        fm.executeAsyncTask();
        OnStub.waitFor(() -> sea.getAdapter() != codes);
        // The distance tap starts an ACTION_VIEW for maps directions that begin at the last fix.
        fm.dist.performClick();
        Intent maps;
        while (!Intent.ACTION_VIEW.equals((maps = shadowOf(fm).getNextStartedActivity()).getAction())) ;
        assertTrue(maps.getDataString().startsWith("http://maps.google.com/maps?saddr=33.8869,35.5192&daddr="));
    }

    @Test
    public void aSaveTheServerDoesNotTakeIsNotReportedAsDone() {
        FavoriteMarket fm = nearby(on.startMain());
        ListView lv = atCedarMart(fm);
        pick(fm, lv, R.id.markname, "EFS Test Market");
        OnStub.waitFor(() -> text(fm, R.id.nam).equals("EFS Test Market"));
        // With the server unreachable, the save cannot succeed.
        Globals.WrPref("wsip", "127.0.0.1:1", fm);  // the server can't be reached
        int toasts = ShadowToast.shownToastCount();
        click(fm, R.id.savmark);
        ImageView star = fm.findViewById(R.id.savmarkimg);
        // Both the details star and the row star are polled until their tag is TRUE. The unchanged
        // toast count then shows that neither failed save was reported as done.
        OnStub.waitFor(() -> Boolean.TRUE.equals(star.getTag()));
        fm.onBackPressed();
        ImageView rowstar = row(fm, lv, R.id.markname, "EFS Test Market").findViewById(R.id.fav);
        rowstar.performClick();
        OnStub.waitFor(() -> Boolean.TRUE.equals(rowstar.getTag()));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aMarketWithNoHoursAndNoRangeStillShowsInTheListsAndItsDetails() {
        // The maxran column is made nullable first, so that market 2 can be given no range and no
        // delivery hours.
        on.stub.exec("ALTER TABLE EFSM_MARK ALTER COLUMN maxran SET NULL");
        on.stub.exec("UPDATE EFSM_MARK SET sta_del = '', sto_del = '', maxran = NULL WHERE ID = 2");
        MainActivity main = on.startMain();
        FavoriteMarket fm = nearby(main);
        ListView lv = atCedarMart(fm);
        // The range label keeps its prefix with nothing after it, and the hours text is empty
        // rather than missing.
        assertEquals("Max. Delivery Range: ", text(row(fm, lv, R.id.markname, "Cedar Mart"), R.id.maxran));
        pick(fm, lv, R.id.markname, "Cedar Mart");
        OnStub.waitFor(() -> text(fm, R.id.nam).equals("Cedar Mart"));
        assertEquals("", text(fm, R.id.tim));
        assertTrue(text(fm, R.id.rul).endsWith("\nMax. Delivery Range: "));

        click(main, R.id.curmark);
        MainActivity.pickmarket pick = OnStub.started(main, MainActivity.pickmarket.class);
        ListView mine = (ListView) ((ViewGroup) pick.findViewById(android.R.id.content)).getChildAt(0);
        // The market without hours or range still appears in the saved-markets picker.
        assertEquals(asList("Green Valley Market", "Cedar Mart", "Ali Courier"), names(pick, mine, R.id.markname));
    }

    @Test
    public void theLoadingLabelsTimerEndsWithTheMarketFinder() {
        MainActivity main = on.startMain();
        // Threads are recorded before the finder starts, so that only the threads it starts are
        // looked at afterwards.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        click(main, R.id.addmark);
        // startedIntent gives the intent the click started. The finder is built from it under a
        // controller that the test takes down at once.
        Robolectric.buildActivity(FavoriteMarket.class, OnStub.startedIntent(main, FavoriteMarket.class)).setup().pause().stop().destroy();
        // java.util.Timer names its threads Timer-N. The wait passes once no new such thread
        // remains after the finder is destroyed.
        OnStub.waitFor(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (!before.contains(t) && t.getName().startsWith("Timer-"))
                    return false;
            return true;
        });
    }
}
