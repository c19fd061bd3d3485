/*
 * The main shopping screen keeps the current market in the shared Globals object, loads that
 * market's items, families and ads in background tasks, and shows them as a searchable grid next
 * to a category list with ads mixed in. onCreate wires the buttons, draws what Globals already
 * holds, then starts getmarkets; getmarkets fetches the user's markets and addresses, makes the
 * first market current when none is, and calls loaditems. loaditems starts getitems, whose result
 * goes into Globals before filtergrid rebuilds the grid. shownmark records which market's items
 * are loaded or loading, so onResume and getmarkets reload only when the current market differs,
 * and a late getitems result for another market is dropped. Other screens and pushed messages
 * reach the live instance through getInstace, and most of these entry points post their work to
 * the UI thread.
 */
package com.garlaren.efs_market;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: address, current market, its categories (with ads) and items, the basket and
 * the menu. Other screens reach it through getInstace().
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed, so destroying an older instance after a newer one was created leaves the newer
     * one reachable.
     */
    private static MainActivity instace;
    /** Set by a screen that picked a market to shop in (its ID), before RefeshMarketsFromotherscr(true). */
    public int fromotherscreen = 0;
    /** True once the user was sent to choose a first market (or picked one). */
    public boolean removefirstlogin = false;

    Globals g;
    boolean arab = false;
    TextView addr, curmark, addmark, bask, ordtxt, allfam, chatbadge;
    ImageView home;
    EditText sea;
    ListView famlist;
    GridView grid;
    Button ords, prof, req, faqb, howto, reg, regc, agent, chats;
    /** Family filter of the grid: "" all, "-1" favourites, else a family id. */
    String curfam = "";
    /** ID of the market whose items are loaded (or loading). */
    String shownmark = "";
    int newchats = 0;

    /**
     * Returns null when no instance is alive, that is before the first onCreate or after the live
     * one's onDestroy.
     */
    public static MainActivity getInstace() {
        return instace;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g = Globals.getInstance();
        // The language is read once at creation, and the layout and every text chosen in this
        // class follow this flag.
        arab = Globals.GetPref("lang", this).equals("arabic");
        setContentView(arab ? R.layout.activity_main_ar : R.layout.activity_main);
        instace = this;

        home = (ImageView) findViewById(R.id.home);
        addr = (TextView) findViewById(R.id.addr);
        curmark = (TextView) findViewById(R.id.curmark);
        addmark = (TextView) findViewById(R.id.addmark);
        sea = (EditText) findViewById(R.id.sea);
        bask = (TextView) findViewById(R.id.bask);
        ordtxt = (TextView) findViewById(R.id.ordtxt);
        allfam = (TextView) findViewById(R.id.allfam);
        famlist = (ListView) findViewById(R.id.famlist);
        grid = (GridView) findViewById(R.id.grid);
        ords = (Button) findViewById(R.id.ords);
        prof = (Button) findViewById(R.id.prof);
        req = (Button) findViewById(R.id.req);
        faqb = (Button) findViewById(R.id.faq);
        howto = (Button) findViewById(R.id.howto);
        reg = (Button) findViewById(R.id.reg);
        regc = (Button) findViewById(R.id.regc);
        agent = (Button) findViewById(R.id.agent);
        chats = (Button) findViewById(R.id.chats);
        chatbadge = (TextView) findViewById(R.id.chatbadge);

        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, Prof_desc.class);
                i.putExtra("updateadd", "1");
                startActivity(i);
            }
        });
        addmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addmarket();
            }
        });
        curmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no saved markets, tapping the market label leads straight to adding one
                // instead of opening an empty picker.
                if (g.getuserMarkets().size() == 0)
                    addmarket();
                else
                    startActivity(new Intent(MainActivity.this, pickmarket.class));
            }
        });
        // A long press shows the current market on its own screen, where it can be deleted from my markets.
        curmark.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (g.getcurrentmark() == null)
                    return false;
                // FavoriteMarket receives the market's COD here, while addmarket passes "0".
                startActivity(new Intent(MainActivity.this, FavoriteMarket.class).putExtra("cod", g.getcurrentmark().get("COD")));
                return true;
            }
        });
        bask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The basket opens only once a market is current; with none the tap does nothing.
                if (g.getcurrentmark() != null)
                    startActivity(new Intent(MainActivity.this, mybasket.class));
            }
        });
        ordtxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, myorders.class));
            }
        });
        allfam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curfam = "";
                filtergrid();
            }
        });
        // The adapter re-tags each row {holder,row}; its own list changes when an ad is dismissed.
        famlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is an Object[] of {holder, row}, and a row whose cod is "add" was built
                // by adrow for an ad, so its click changes no filter.
                Map<String, String> row = (Map<String, String>) ((Object[]) view.getTag())[1];
                if (row.get("cod").equals("add"))
                    return;
                // Tapping the selected family again clears the filter: with curfam "7", tapping
                // the family with id 7 sets it back to "" (all items).
                curfam = row.get("id").equals(curfam) ? "" : row.get("id");
                filtergrid();
            }
        });
        // adaptermain has already changed the basket; its performItemClick only signals it.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updatebasket();
            }
        });
        sea.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit rebuilds the grid's adapter from the full item list.
                filtergrid();
            }
        });
        ords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, myorders.class));
            }
        });
        prof.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Prof_desc.class));
            }
        });
        req.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (g.getcurrentmark() != null)
                    startActivity(new Intent(MainActivity.this, requestitem.class));
            }
        });
        faqb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, faq.class));
            }
        });
        howto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, owtouse.class));
            }
        });
        reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, register.class));
            }
        });
        regc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, registercourier.class));
            }
        });
        agent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the Boolean that showagentbutton stores, and onCreate calls
                // showagentbutton before any click can arrive.
                startActivity(new Intent(MainActivity.this, (Boolean) agent.getTag() ? marketagent.class : signinagent.class));
            }
        });
        chats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the chats clears the unread count, and updatewhatsapp(0) then redraws
                // the badge as hidden.
                newchats = 0;
                updatewhatsapp(0);
                startActivity(new Intent(MainActivity.this, whatsappmain.class));
            }
        });

        // Signed in as an agent in this run (the agent rows are not kept across runs).
        showagentbutton(g.getAgentarray() != null && g.getAgentarray().size() > 0);
        // Whatever Globals already holds is drawn first; getmarkets then refreshes markets and
        // addresses from the server.
        updatewhatsapp(0);
        showmarket();
        showaddress();
        updatebasket();
        updateTheTextView();
        new getmarkets().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A market saved while none was current (no refresh call reaches here then).
        if (g.getcurrentmark() == null && g.getuserMarkets().size() > 0)
            g.setcurrentmark((HashMap<String, String>) g.getuserMarkets().get(0));
        showmarket();
        showaddress();
        updatebasket();
        // Items are reloaded only when the current market is not the one already loaded or
        // loading; otherwise the screen is just redrawn.
        if (g.getcurrentmark() != null && !g.getcurrentmark().get("ID").toString().equals(shownmark)) {
            loaditems();
        } else {
            // the favourites family or the basket may have changed elsewhere
            showfamilies();
            if (grid.getAdapter() != null)
                ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check keeps a newer instance's reference when an older one is destroyed later.
        if (instace == this)
            instace = null;
    }

    void addmarket() {
        Intent i = new Intent(this, FavoriteMarket.class);
        // "cod" "0" sends FavoriteMarket no existing market, unlike the long press, which passes
        // the current market's COD.
        i.putExtra("cod", "0");
        startActivity(i);
    }

    /**
     * true: another screen made a market current (fromotherscreen holds its ID) or removed the
     * current one (fromotherscreen 0); the items are reloaded. false: only my markets changed.
     */
    public void RefeshMarketsFromotherscr(boolean reload) {
        // A reload with no ID passed means the current market was removed, so the first of my
        // markets becomes current, or none when the list is empty.
        if (reload && fromotherscreen == 0)
            g.setcurrentmark(g.getuserMarkets().size() > 0 ? (HashMap<String, String>) g.getuserMarkets().get(0) : null);
        // Resetting here means a later call is not taken as a new pick.
        fromotherscreen = 0;
        showmarket();
        if (reload)
            loaditems();
    }

    /** A pushed change of a market's items: reload them when it is the current market. */
    public void refreshmarketitems(final String markid, String upditems) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pushed change is applied on the UI thread and reloads items only when its
                // market ID matches the current market's; changes for other markets are ignored.
                if (g.getcurrentmark() != null && g.getcurrentmark().get("ID").toString().equals(markid))
                    loaditems();
            }
        });
    }

    /** A pushed change of a market's prices: the items are reloaded with their new prices. */
    public void refreshprices(String markid, String itemsprices) {
        // Price changes take the same path as item changes, so the whole item list is fetched
        // again.
        refreshmarketitems(markid, "");
    }

    /** Shows the number of the user's orders still in progress. */
    public void updateTheTextView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The AsyncTask is started on the UI thread.
                new getorders().execute();
            }
        });
    }

    /** A pushed ad joins the ads and the category list. */
    public void downloadadd(final Map<String, String> params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An ad whose serial is already in the ads list is ignored, and a missing serial
                // counts as "", so a second ad without a serial is also dropped.
                String serial = params.get("serial") == null ? "" : params.get("serial");
                if (Globals.dtselect(g.getadslist(), "serial:" + serial).size() > 0)
                    return;
                HashMap<String, String> ad = new HashMap<String, String>();
                // Each of the six keys is stored, with a missing value stored as "", so these
                // lookups on the ad never return null.
                for (String k : new String[]{"serial", "tit", "bod", "img_typ", "img_nam", "details"})
                    ad.put(k, params.get(k) == null ? "" : params.get(k));
                // A new list is built and stored rather than adding to the list Globals returns.
                ArrayList ads = new ArrayList(g.getadslist());
                ads.add(ad);
                g.setadslist(ads);
                showfamilies();
            }
        });
    }

    /** true: the agent entry opens marketagent (signed in), false: signinagent; the grid's barcode buttons follow. */
    public void showagentbutton(boolean signedin) {
        // Globals records the agent state, which the grid's barcode buttons follow.
        g.setisagent(signedin);
        agent.setTag(signedin);
        agent.setText(signedin ? (arab ? "وكيل المتجر" : "Market Agent") : (arab ? "دخول الوكيل" : "Agent Sign In"));
    }

    /** Adds to the unread chats badge (0 just redraws it). */
    public void updatewhatsapp(final int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Counts accumulate across pushes: two calls with 1 show "2", and a call with 0
                // only redraws the badge.
                newchats += count;
                chatbadge.setText(String.valueOf(newchats));
                chatbadge.setVisibility(newchats > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Tells the server that froId's messages of the order arrived, and were read when the open chat
     * is this order's (chatOpen says only that a chat is open, maybe another order's).
     */
    public void callInformReceive(String ordId, String froId, boolean chatOpen) {
        // Marked read only when a chat is open and the open chat's orderid equals ordId; an open
        // chat for another order gives read "0".
        boolean read = chatOpen && whatsapp.getInstace() != null && ordId.equals(whatsapp.getInstace().orderid);
        // Parameters use the same "key:value" pairs joined by ";" as the GETDATA requests in this
        // class.
        final String params = "ordid:" + ordId + ";froid:" + froId + ";read:" + (read ? "1" : "0");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... p) {
                        try {
                            // Any exception is caught and dropped, so the caller gets no result
                            // either way.
                            Globals.WRITEDATAW("informreceive", "insertdata", params, MainActivity.this);
                        } catch (Exception ex) {
                        }
                        return null;
                    }
                }.execute();
            }
        });
    }

    void showmarket() {
        HashMap<String, String> cur = g.getcurrentmark();
        if (cur == null)
            curmark.setText(arab ? "لم تختر أي متجر بعد" : "No market yet");
        else
            curmark.setText(cur.get("FUL_NAM") + (g.getuserMarkets().size() > 1 ? " ▼" : ""));
        // The request-item button is hidden without a market, matching the check in its click
        // handler.
        req.setVisibility(cur == null ? View.GONE : View.VISIBLE);
    }

    void showaddress() {
        if (g.getuserAddresses().size() == 0) {
            addr.setText(arab ? "لم تضف أي عنوان بعد. إضغط على رمز المنزل لإضافته" : "No address yet. Press the home icon to add one.");
            return;
        }
        Map<String, String> a = g.getuserAddresses().get(0);
        // With three addresses, the first one is shown, followed by "\n+2 more".
        String more = g.getuserAddresses().size() > 1 ? "\n+" + (g.getuserAddresses().size() - 1) + (arab ? " عناوين أخرى" : " more") : "";
        addr.setText(a.get("APP_DES") + "\n" + a.get("FULADD") + more);
    }

    void updatebasket() {
        int n = 0;
        for (Map<String, String> row : g.getUserBasket()) {
            try {
                // The badge counts quantities, not rows, and rows whose qua is missing or not a
                // number are skipped: rows with qua "2" and "3" show "Basket (5)".
                n += Integer.parseInt(row.get("qua"));
            } catch (Exception ex) {
            }
        }
        bask.setText((arab ? "السلة (" : "Basket (") + n + ")");
    }

    /** The families with the ads put among them (one after every second family). */
    void showfamilies() {
        ArrayList rows = new ArrayList();
        ArrayList fams = new ArrayList(g.getAllFamilies());
        ArrayList ads = new ArrayList(g.getadslist());
        int a = 0;
        // With five families and three ads, the rows become F0 F1 A0 F2 F3 A1 F4, and the loop
        // below appends A2.
        for (int i = 0; i < fams.size(); i++) {
            rows.add(fams.get(i));
            if (i % 2 == 1 && a < ads.size())
                rows.add(adrow(ads.get(a++)));
        }
        // Ads left over after the families, or all ads when there are no families, go at the end
        // of the list.
        while (a < ads.size())
            rows.add(adrow(ads.get(a++)));
        // A new adapter is built on each call, which redraws the whole category list.
        famlist.setAdapter(new familylistadapter(this, rows, this, arab));
    }

    Map<String, String> adrow(Object ad) {
        HashMap<String, String> row = new HashMap<String, String>();
        // A cod of "add" marks an ad row, which the famlist click handler skips, and des carries
        // the ad's serial.
        row.put("cod", "add");
        row.put("des", ((Map<String, String>) ad).get("serial"));
        return row;
    }

    /** The grid shows the items of the chosen family that hold the search text (same row maps as getAllItems). */
    void filtergrid() {
        // The search is trimmed and case-insensitive.
        String txt = sea.getText().toString().trim().toLowerCase();
        ArrayList shown = new ArrayList();
        for (Object o : g.getAllItems()) {
            Map<String, String> it = (Map<String, String>) o;
            // curfam "-1" keeps items whose fav is not "0", "" keeps every family, and any other
            // value keeps only items whose fam equals it: curfam "4" keeps only items with fam
            // "4".
            if (curfam.equals("-1") ? it.get("fav").equals("0") : !curfam.equals("") && !curfam.equals(it.get("fam")))
                continue;
            // The text must occur in the item's name or in its barcode: "milk" matches "Milk 1L".
            if (!txt.equals("") && !it.get("IName").toLowerCase().contains(txt) && !it.get("BCod").toLowerCase().contains(txt))
                continue;
            shown.add(it);
        }
        // The grid gets a new adapter over the filtered list; the items themselves are the same
        // maps as in getAllItems.
        grid.setAdapter(new adaptermain(this, shown, this));
        // The "all" label is bold exactly when no family filter is set.
        allfam.setTypeface(null, curfam.equals("") ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** Loads the current market's items, families and ads, or empties them when there is none. */
    void loaditems() {
        g.increasedscreenid();
        // The family filter is cleared because the new market's families differ.
        curfam = "";
        if (g.getcurrentmark() == null) {
            shownmark = "";
            g.setAllItems(new ArrayList());
            g.setadslist(new ArrayList());
            g.setAllFamilies(new ArrayList()); // redraws the category list
            filtergrid();
            return;
        }
        // shownmark is set before the task starts, so onResume, getmarkets and getitems' result
        // check all treat this market as loading.
        shownmark = g.getcurrentmark().get("ID").toString();
        new getitems(shownmark).execute();
    }

    class getmarkets extends AsyncTask<Void, Void, Void> {
        String BGmsg = "";

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String id = Globals.GetPref("id", MainActivity.this);
                ArrayList marks = Globals.GETDATA("getmarkdet", "getdata", "id:" + id, MainActivity.this);
                // A null market list counts as an error, and nothing in Globals is replaced.
                if (marks == null) {
                    BGmsg = "1";
                    return null;
                }
                g.readnewlines(marks, "FULADD");
                g.setuserMarkets(marks);
                ArrayList addresses = Globals.GETDATA("getuserdet", "getdata", "id:" + id, MainActivity.this);
                // Addresses are replaced only by a non-empty result, so a failed or empty fetch
                // keeps the ones already held.
                if (addresses != null && addresses.size() > 0) {
                    g.readnewlines(addresses, "FULADD");
                    g.setuserAddresses(addresses);
                }
            } catch (Exception ex) {
                BGmsg = "1";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!BGmsg.equals("")) {
                Toast.makeText(MainActivity.this, arab ? "حدث خطأ في محاولة تحميل المتاجر" : "Error Appeared while trying to get Markets", Toast.LENGTH_LONG).show();
                return;
            }
            // The first of my markets becomes current when none is.
            if (g.getcurrentmark() == null && g.getuserMarkets().size() > 0)
                g.setcurrentmark((HashMap<String, String>) g.getuserMarkets().get(0));
            showmarket();
            showaddress();
            if (g.getcurrentmark() == null) {
                // a user with no market yet chooses one first
                if (!removefirstlogin) {
                    removefirstlogin = true;
                    addmarket();
                }
            } else if (!g.getcurrentmark().get("ID").toString().equals(shownmark)) {
                loaditems();
            }
        }
    }

    class getitems extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog progressDialog;
        String markid;
        ArrayList items, fams, ads;

        public getitems(String markid) {
            this.markid = markid;
            // The dialog is built in the constructor, which runs where the task is created.
            progressDialog = customloading.ctor(MainActivity.this, arab ? "تحميل السلع" : "Loading Market Items");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The three requests run one after another, and an exception leaves every later result
            // null: if the families request throws, ads is never fetched and both become empty
            // lists below.
            try {
                items = Globals.GETDATA("getmarketitems", "getdata", "mark:" + markid + ";user:" + Globals.GetPref("id", MainActivity.this), MainActivity.this);
                fams = Globals.GETDATA("getmarketfamilies", "getdata", "mark:" + markid, MainActivity.this);
                ads = Globals.GETDATA("getadds", "getdata", "mark:" + markid, MainActivity.this);
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // a later load for another market replaces this one
            if (!markid.equals(shownmark))
                return;
            // Only a missing item list shows an error; missing families or ads silently become
            // empty lists.
            if (items == null)
                Toast.makeText(MainActivity.this, arab ? "حدث خطأ في محاولة تحميل السلع" : "Error Appeared while getting the items", Toast.LENGTH_LONG).show();
            g.setAllItems(items == null ? new ArrayList() : items);
            g.setadslist(ads == null ? new ArrayList() : ads);
            g.setAllFamilies(fams == null ? new ArrayList() : fams); // redraws the category list, as does a Favorites row added
            g.ValidateFavorite();
            filtergrid();
        }
    }

    class getorders extends AsyncTask<Void, Void, Void> {
        /**
         * -1 marks a failed fetch, in which case onPostExecute leaves the text unchanged.
         */
        int open = -1;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ArrayList data = Globals.GETDATA("getuserorder", "getdata", "users:" + Globals.GetPref("id", MainActivity.this) + ";timdif:" + g.getmindiff(), MainActivity.this);
                if (data == null)
                    return null;
                int n = 0;
                for (Object o : data) {
                    Map<String, String> r = (Map<String, String>) o;
                    // An order counts as in progress when it is neither completed nor rejected and
                    // its rec_Dat is empty: of three orders, one with comp "true", the count is 2.
                    if (!r.get("comp").equals("true") && !r.get("rej").equals("true") && r.get("rec_Dat").equals(""))
                        n++;
                }
                open = n;
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (open < 0)
                return;
            ordtxt.setText(arab ? "طلبات قيد التنفيذ: " + open : Globals.plurial(open, "order") + " in progress");
        }
    }

    /** MainActivity's market picker: my markets with STARTMARKETADAPTER; its Open finishes this screen. */
    public static class pickmarket extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ListView lv = new ListView(this);
            setContentView(lv);
            setTitle(Globals.GetPref("lang", this).equals("arabic") ? "متاجري" : "My Markets");
            lv.setAdapter(new STARTMARKETADAPTER(this, Globals.getInstance().getuserMarkets(), this));
        }
    }
}
