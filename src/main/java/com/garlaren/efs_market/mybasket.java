/*
 * Shows the user's basket with a running total that includes the market's delivery charge, warns
 * about items that have no price or only an approximate one, and lets the user clear the basket or
 * go on to the proceed screen. getvar loads the current market's hours in the background into
 * vararr, and a 600 ms timer passes them to compare, which writes a status text and icon and
 * decides whether the hurry panel is shown. A second timer, every 300 ms, makes the proceed button
 * blink. onStop cancels both timers and onRestart schedules their saved tasks again. A Google API
 * client connects in onStart, asks for location updates once connected and permitted, stores the
 * first fix through Globals and then disconnects.
 */
package com.garlaren.efs_market;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own connection callback, failure listener and location listener: it passes
 * itself to the client builder and to requestLocationUpdates.
 */
public class mybasket extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Assigned in onCreate before any other use; the basket, the current market, preferences and
     * the view helpers are all reached through it.
     */
    Globals g = null;
    ScrollView addpanel;
    ImageView bigimgadd;
    TextView bodyadd;
    RelativeLayout bott;
    TextView bascou; // count
    TextView ttimr; // timer
    TextView labeltot; // total
    TextView delcha; // charge
    TextView nopricetv;
    /**
     * Shown while ttimr's tag is false, which happens when compare returns false: closed, about to
     * open, about to close, or failed.
     */
    LinearLayout hurrr; // hurryup panel
    LinearLayout noprice; // no price

    /**
     * timr is both the status icon that compare sets and a tick counter kept in its tag, counted
     * in milliseconds since the last call to compare.
     */
    ImageView can,timr,_back;
    LinearLayout nomarket;
    Button proc;
    TextView dismissadd;

    /**
     * Stays null until getvar's background fetch sets it. Only row 0 is read, using the keys
     * sta_del, sto_del, clo and clo_rem.
     */
    ArrayList<HashMap<String, String>> vararr = null;
    String json;
    ListView list;
    ImageView smallimgadd;
    TextView titleadd;
    Timer markTimer = new Timer();
    Timer buttonTimer = new Timer();
    // the timers' tasks, run again by new timers when the screen comes back (onRestart)
    TimerTask markTask, buttonTask;

    //langg
    boolean isArabic = false;

    //location
    private static final String TAG = "MAPstt";
    private GoogleApiClient mGoogleApiClient;
    private Location mLocation;

    private LocationManager mLocationManager;

    private LocationRequest mLocationRequest;
    /**
     * Both values are in milliseconds and go to setInterval and setFastestInterval in
     * startLocationUpdates.
     */
    private long UPDATE_INTERVAL = 1000;  /* 1 sec */
    private long FASTEST_INTERVAL = 2000; /* 2 sec */
// end location

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mybasket);
        g = Globals.getInstance();

        // When the stored language is "arabic", the Arabic layout replaces the English one. Every
        // findViewById below then reads from whichever layout was set last, so both layouts must
        // declare the same ids.
        if (g.GetPref("lang",this).equals("arabic")){
            isArabic = true;
            setContentView(R.layout.activity_mybasket_ar);
        }

        _back = (ImageView) findViewById(R.id._back);

        _back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

        this.nomarket = (LinearLayout) findViewById(R.id.nomarket);
        this.bott = (RelativeLayout) findViewById(R.id.bott);
        this.list = (ListView) findViewById(R.id.listView);
        this.can = (ImageView) findViewById(R.id.can);
        this.timr = (ImageView) findViewById(R.id.timr);
        this.proc = (Button) findViewById(R.id.proc);
        this.bascou = (TextView) findViewById(R.id.baskcou);
        this.ttimr = (TextView) findViewById(R.id.ttimr);
        this.labeltot = (TextView) findViewById(R.id.labeltot);
        this.noprice = (LinearLayout) findViewById(R.id.noprice);
        this.nopricetv = (TextView) findViewById(R.id.nopricetv);
        this.hurrr = (LinearLayout) findViewById(R.id.hurrr);
        this.delcha = (TextView) findViewById(R.id.delcha);


        this.addpanel = (ScrollView) findViewById(R.id.addscreen1);
        this.smallimgadd = (ImageView) findViewById(R.id.addimage1);
        this.bigimgadd = (ImageView) findViewById(R.id.addbigimage1);
        this.titleadd = (TextView) findViewById(R.id.addtitle1);
        this.bodyadd = (TextView) findViewById(R.id.addbody1);
        this.dismissadd = (TextView) findViewById(R.id.addbutton1);

        this.list.setAdapter(null);
        // The adapter gets the live basket list from Globals, so the item click listener below
        // reads whatever the adapter has changed.
        this.list.setAdapter(new basketadapter(this, this.g.getUserBasket(), Boolean.valueOf(false), this));
        // Starts the market-hours fetch. Until it finishes, vararr is null and the mark timer
        // skips compare.
        getvar();

        // Clears the stored coordinates. They are filled again only by onLocationChanged once a
        // fix arrives.
        this.g.setlastcoordinates("");
        try {
            // Any exception while the client is built is swallowed, and mGoogleApiClient stays
            // null. onStart checks for that before it connects.
            this.mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            this.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception e) {
        }
        // An empty basket shows the nomarket panel and hides the list, the bottom bar, the clear
        // button and the proceed button. The item click listener sets the same state once the
        // count falls to zero.
        if(this.g.getUserBasket().size() == 0){
            this.nomarket.setVisibility(View.VISIBLE);
            this.list.setVisibility(View.GONE);
            this.bott.setVisibility(View.GONE);
            this.can.setVisibility(View.GONE);
            this.proc.setVisibility(View.GONE);
        } else {
            this.nomarket.setVisibility(View.GONE);
            this.list.setVisibility(View.VISIBLE);
            this.bott.setVisibility(View.VISIBLE);
            this.can.setVisibility(View.VISIBLE);
            this.proc.setVisibility(View.VISIBLE);
        }

        can.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                String txtt =  (isArabic) ? "هل تريد فعلاً أن تحذف جميع السلع؟" : "This will delete all the items you have selected.";
                String yes =  (isArabic) ? "نعم" : "Yes";
                String no =  (isArabic) ? "إلغاء الأمر" : "Cancel";

                // AskMess returns a view, and its click listener runs the clear. The list is
                // emptied in place, handed back to setUserBasket, and then the activity finishes.
                g.AskMess(txtt,R.drawable.question,yes,no,mybasket.this,2).setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        g.getUserBasket().clear();
                        g.setUserBasket(g.getUserBasket());
                        finish();
                    }
                });

            }
        });
        bascou.setText(String.valueOf(g.getUserBasket().size()));

        // Total is the sum of price times quantity. A pric of 0 falls back to defpric. Example: an
        // item with pric "0", defpric "500" and qua "2" adds 1000, and an item with pric "300" and
        // qua "1" adds 300, so the total is 1300 before the charge. Every entry needs strings that
        // parse as numbers, because this loop has no try.
        float tot = 0;
        for (Map h : g.getUserBasket()) {
            Float s = Float.parseFloat ((String) h.get("pric"));
            if (s == 0){
                s = Float.parseFloat ((String) h.get("defpric"));
            }
            float v = Float.parseFloat((String) h.get("qua"));
            tot += s * v;

        }

        // del_cha comes from the current market. When isnumeric rejects it, 250 is used. thcharge
        // is captured by the item click listener, so both totals use the same charge.
        String charge = g.getcurrentmark().get("del_cha").toString();
        if (!g.isnumeric(charge)) {charge = "250";}
        float thcharge = Float.valueOf(charge);
        tot = tot + thcharge;


        // String.valueOf of a float always prints a decimal, so 1300 plus a charge of 250 shows as
        // the min_ord_cur value followed by "1550.0".
        this.labeltot.setText(g.getcurrentmark().get("min_ord_cur") + " " + String.valueOf(tot));

        String dmss = "";
        if (isArabic){
            dmss = "المبلغ الإجمالي يشمل " + charge + g.getcurrentmark().get("min_ord_cur") + " رسوم خدمة وتوصيل";
        } else {
            dmss = "Total Amount include " + charge + g.getcurrentmark().get("min_ord_cur") + " service fee and delivery charge";
        }
        this.delcha.setText(dmss);

        // Proceeding needs at least one entry in getuserMarkets. A null or empty list shows a
        // message box instead of opening the proceed screen.
        proc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Boolean liste = true;
                if (g.getuserMarkets() == null || g.getuserMarkets().size() == 0) {
                    liste = false;
                }
                String msg = (isArabic) ? "يرجى زيادة متجر أولاً" : "Please add market first!";
                String dal = (isArabic) ? "حسناً" : "OK";
                if (!liste) {
                    g.Msgbox(msg, R.drawable.info, dal,mybasket.this);
                } else {
                    Boolean frd = true;
                    Intent intent = new Intent(mybasket.this,proceed.class);
                    startActivity(intent);
                }
            }
        });

        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Boolean bysize = true;
                // The size is read after the click, so it reflects any item the adapter removed.
                Integer count = Integer.valueOf(mybasket.this.g.getUserBasket().size());
                mybasket.this.bascou.setText(String.valueOf(count));

                // Recomputes the total, with the delivery charge, from the current basket after an
                // item click. The label only changes when the total is above zero.
                float tot = thcharge;
                for (Map h : g.getUserBasket()) {
                    Float s = Float.parseFloat ((String) h.get("pric"));
                    if (s == 0){
                        s = Float.parseFloat ((String) h.get("defpric"));
                    }
                    float v = Float.parseFloat((String) h.get("qua"));
                    tot += s * v;

                }
                if (tot > 0) {
                    mybasket.this.labeltot.setText(mybasket.this.g.getcurrentmark().get("min_ord_cur") + " " + String.valueOf(tot));
                }
                if (count.intValue() == 0) {
                    mybasket.this.nomarket.setVisibility(View.VISIBLE);
                    mybasket.this.list.setVisibility(View.GONE);
                    mybasket.this.bott.setVisibility(View.GONE);
                    mybasket.this.can.setVisibility(View.GONE);
                    mybasket.this.proc.setVisibility(View.GONE);
                }
            }
        });
        // The counter starts at 0. ttimr's tag starts true, so the hurry panel stays collapsed
        // until compare first returns false.
        this.timr.setTag(Integer.valueOf(0));
        this.ttimr.setTag(Boolean.valueOf(true));
        this.noprice.setVisibility(View.GONE);

        // Sorts items with pric 0 into two kinds: defpric also 0 means no price at all, and a
        // non-zero defpric means an approximate price. Any parse exception is swallowed and leaves
        // the panel hidden.
        try {
            if (this.g.getUserBasket().size() > 0) {
                Boolean hasNoPrice = false;
                Boolean hasFixprice = false;
                for (Map h : this.g.getUserBasket()) {
                    if (Float.valueOf((String) h.get("pric")).floatValue() == 0.0f) {
                        if (Float.valueOf((String) h.get("defpric")).floatValue() == 0.0f) {
                            hasNoPrice = true;
                        } else {
                            hasFixprice = true;
                        }
                    }
                }
                String status = "";
                if (hasNoPrice) {
                    status = (isArabic) ? "بعض السلع موجودة في سلتك ليس لديها سعر وغير محسوبة في المبلغ الإجمالي." : "Some items available in your basket have no price. Total amount is not including them.";
                }
                // The English text is built from pieces: "S" or " And s" is followed by "ome
                // prices…". With both kinds of item present, the no-price sentence is followed by
                // " And some prices…".
                if (hasFixprice) {
                    String cl = "";
                    if (status.equals("")) {
                        cl = (isArabic) ? "" : "S";
                    } else {
                        cl = (isArabic) ? " و" : " And s";
                    }
                    status = status + cl + ((isArabic) ? "بعض الأسعار الموجودة هي تقريبية ويمكن أن تتغير. وذلك لأن المتجر لم يحدد أسعاره" : "ome prices are approximately and can change because the market has not set fix prices");
                }
                if (status.length() > 0) {
                    this.nopricetv.setText(status);
                    this.noprice.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {}

        // Each 600 ms tick runs on the UI thread. compare runs only when vararr is loaded and the
        // counter is above 2000. The counter goes 0, 600, 1200, 1800, 2400, and the tick that
        // reads 2400 calls compare and resets it to 600. compare therefore runs about every 2.4 s,
        // and getvar's value of 2500 makes the next tick call it at once.
        markTimer.scheduleAtFixedRate(markTask = new TimerTask() {
            public void run() {
                mybasket.this.runOnUiThread(new TimerTask() {
                    public void run() {
                        if (mybasket.this.vararr != null) {
                            int lt = Integer.valueOf(timr.getTag().toString());
                            if (lt > 2000) {
                                mybasket.this.ttimr.setTag(Boolean.valueOf(mybasket.compare(mybasket.this.vararr.get(0).get("sta_del").toString(), mybasket.this.vararr.get(0).get("sto_del").toString(), mybasket.this.ttimr, mybasket.this.timr, mybasket.this.vararr.get(0).get("clo"), mybasket.this.vararr.get(0).get("clo_rem"), Boolean.valueOf(mybasket.this.isArabic))));
                            }
                        }
                        // true collapses the hurry panel. false shows it and expands it: to a
                        // fixed 320 when the basket is empty, otherwise to wrap the list.
                        Boolean cTag = (Boolean) mybasket.this.ttimr.getTag();
                        if (cTag) {
                            mybasket.this.hurrr.setVisibility(View.GONE);
                            g.collapse(hurrr,700,0);
                        } else {
                            mybasket.this.hurrr.setVisibility(View.VISIBLE);
                            if (mybasket.this.g.getUserBasket().size() == 0) {
                                g.expand(hurrr,700,320);
                            } else {
                                g.expandwrap(hurrr,700,mybasket.this.list);
                            }

                        }

                        // The reset comes before the +600, so after a call to compare the counter
                        // starts again at 600, not at 0.
                        if (Integer.valueOf(mybasket.this.timr.getTag().toString()).intValue() > 2000) {
                            mybasket.this.timr.setTag(Integer.valueOf(0));
                        }
                        mybasket.this.timr.setTag(Integer.valueOf(Integer.valueOf(mybasket.this.timr.getTag().toString()).intValue() + 600));
                    }
                });
            }
        }, 0, 600);

        // The tag holds the colour to use next. Each 300 ms tick swaps the text and drawable
        // colours between white and colorPrimary, so one full blink takes 600 ms.
        this.proc.setTag(true);
        buttonTimer.scheduleAtFixedRate(buttonTask = new TimerTask() {
            public void run() {
                mybasket.this.runOnUiThread(new TimerTask() {
                    public void run() {
                        Boolean whiteNext = (Boolean) proc.getTag();
                        if (whiteNext) {
                            g.settextcolor(mybasket.this.proc, mybasket.this, R.color.white);
                            g.setButtonViewDrawableColor(mybasket.this.proc, R.color.white, mybasket.this);
                            proc.setTag(false);
                        } else {
                            g.settextcolor(mybasket.this.proc, mybasket.this, R.color.colorPrimary);
                            g.setButtonViewDrawableColor(mybasket.this.proc, R.color.colorPrimary, mybasket.this);
                            proc.setTag(true);
                        }
                    }
                });
            }

        }, 0, 300);
    }

    @Override
    protected void onDestroy(){
        // Timer.cancel has no effect on a timer that is already cancelled, so running it after
        // onStop has already cancelled markTimer is harmless.
        markTimer.cancel();
        super.onDestroy();
    }

    /**
     * Writes a status line to timr12 and an icon to image, and returns true when the market counts
     * as open with more than 15 minutes (0.25 h) left, which keeps the hurry panel hidden. The
     * closed flag "true" wins over the hours. The times are "HH:mm" strings turned into fractional
     * hours, so "08:30" becomes 8.5. An exception from a malformed time or a missing FUL_NAM
     * prints a stack trace and returns false.
     */
    public static boolean compare(String start, String end, TextView timr12,ImageView image,String closed,String closemess,Boolean isArabic) {
        try {
            Globals globals = Globals.getInstance();
            String txx = globals.getcurrentmark().get("FUL_NAM").toString();

            if (closed.equals("true")){
                String s = (isArabic) ? "هو مغلق مؤقتاً" : "is temporary closed";
                txx = txx + "\n " + s;
                if (!closemess.equals("")){
                    txx = txx + "\n " + closemess;
                }
                timr12.setText(txx);
                image.setImageResource(R.drawable.closed);
                return false;
            }
            Integer a = Integer.valueOf(start.split(":")[0]);
            Integer b = Integer.valueOf(start.split(":")[1]);

            Integer c = Integer.valueOf(end.split(":")[0]);
            Integer d = Integer.valueOf(end.split(":")[1]);

            Float opens = a + (b / 60F);
            Float closes = c + (d / 60F);
            // Equal open and close times count as open all day, and the text and icon are left as
            // they are.
            if (opens.floatValue() == closes.floatValue()) {
                return true;
            }

            // The current time comes from the device clock, formatted with Locale.US so that the
            // digits always parse as integers.
            String ws = new SimpleDateFormat("HH:mm", Locale.US).format(Calendar.getInstance().getTime());
            Integer e = Integer.valueOf(ws.split(":")[0]);
            Integer f = Integer.valueOf(ws.split(":")[1]);
            Float now = e + (f / 60F);
            // A same-day range, for example 08:00–22:00. Before opening, within 15 minutes shows
            // "will open soon", otherwise the hours. After closing shows "has already closed".
            // Inside the range with under 15 minutes left shows the hurry text. Each of these
            // returns false, and only the plain open case reaches the true at the end.
            if (opens < closes) {
                if (now < opens) {
                    Float q = opens - now;
                    if(q < 0.25){
                        String s = (isArabic) ? "سيفتح قريباً على الساعة " : "will open soon at";
                        txx = txx + "\n " + s + start;
                        timr12.setText(txx);
                        image.setImageResource(R.drawable.hist);
                    } else {
                        if (isArabic) {
                            txx = "يفتح " + txx + "\n من الساعة " + start + " إلى الساعة " + end;
                        } else {
                            txx = txx + "\n opening hours is from " + start +  " to "+ end;
                        }
                        timr12.setText(txx);
                        image.setImageResource(R.drawable.closed);
                    }

                } else if (now > closes) {
                    String s = (isArabic) ? "هو مغلق من الساعة" : "has already closed at ";
                    timr12.setText(txx + "\n" + s + end);
                    image.setImageResource(R.drawable.closed);
                } else if (now < closes && now >= opens) {
                    Float hoursLeft = closes - now;
                    if (hoursLeft < 0.25) {
                        // Hours left become minutes. With a close at 22:00 and the time now 21:50,
                        // hoursLeft = 0.1667 and q = 10.0, which reads as "10 minutes".
                        Float q = hoursLeft * 60;
                        String k = "دقيقة واحدة";
                        if (q > 1) {
                            int rounded = Math.round (q);
                            k = rounded + ((q > 10) ? "دقيقة" : " دقائق");
                        }

                        String txt = "";
                        if (isArabic) {
                            txt = "يرجى الإسراع!\n" + txx + "\n سيغلق بعد " + k;
                        } else {
                            txt = "Hurry up!\n" + txx + " will be closed in \n" + String.valueOf(Math.round (q)) + " minute";
                        }

                        if (q > 1 && !isArabic) {
                            txt =txt + "s";
                        }
                        txt =txt + ".";
                        timr12.setText(txt);
                        image.setImageResource(R.drawable.hurry);
                        return false;
                    }
                } else {
                    if (isArabic) {
                        txx = "يفتح " + txx + "\n من الساعة " + start + " إلى الساعة " + end;
                    } else {
                        txx = txx + "\n opening hours is from " + start +  " to "+ end;
                    }
                    timr12.setText(txx);
                    image.setImageResource(R.drawable.closed);
                }
                if (opens <= now && closes > now) {
                    return true;
                }
                return false;
            } else {
                if (now > opens - 0.25 && now < opens){
                    String s = (isArabic) ? "سيفتح " : "will open soon at ";
                    s = (isArabic) ? s + txx + "\n قريبا على الساعة " : txx + "\n " + s;
                    txx = s + start;
                    timr12.setText(txx);
                    image.setImageResource(R.drawable.hist);
                    return false;
                } else if (now < closes && now >= closes - 0.25) {
                    Float hoursLeft = closes - now;
                    // Same minute text as in the same-day branch. Closing at 02:00 at 01:55 gives
                    // hoursLeft 0.0833, q 5.0 and "5 minutes." in English.
                    Float q = hoursLeft * 60;
                    String k = "دقيقة واحدة";
                    if (q > 1) {
                        int rounded = Math.round (q);
                        k = rounded + ((q > 10) ? " دقيقة" : " دقائق");
                    }

                    String txt = "";
                    if (isArabic) {
                        txt = "يرجى الإسراع!\n" + txx + "\n سيغلق بعد " + k;
                    } else {
                        txt = "Hurry up!\n" + txx + " will be closed in \n" + String.valueOf(Math.round (q)) + " minute";
                    }

                    if (q > 1 && !isArabic) {
                        txt =txt + "s";
                    }
                    txt =txt + ".";
                    timr12.setText(txt);
                    image.setImageResource(R.drawable.hurry);
                    return false;
                } else if ((now < 24) && (now > 12)) {
                    if (now < opens) {
                        if (isArabic){
                            txx = "يفتح " + txx + "\n من الساعة " + start + " إلى الساعة " + end;
                        } else {
                            txx = txx + "\n opening hours is from " + start +  " to "+ end;
                        }
                        timr12.setText(txx);
                        image.setImageResource(R.drawable.closed);
                        return false;
                    }
                    return true;
                } else if (now > closes) {
                    if (isArabic){
                        txx = "يفتح " + txx + "\n من الساعة " + start + " إلى الساعة " + end;
                    } else {
                        txx = txx + "\n opening hours is from " + start +  " to "+ end;
                    }
                    timr12.setText(txx);
                    image.setImageResource(R.drawable.closed);
                    return false;
                } else {

                    return true;
                }
            }

        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches the current market's variables by its ID with GETDATA on a background thread and
     * stores them in vararr. A failure is swallowed and leaves vararr as it was. onPostExecute
     * runs on the UI thread and sets the counter to 2500, so the next tick calls compare straight
     * away.
     */
    public void getvar() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected String doInBackground(Void... params) {
                try {
                    mybasket.this.vararr = g.GETDATA("getmarkvar", "getdata", "id:" + g.getcurrentmark().get("ID").toString(), mybasket.this);
                } catch (Exception e) {
                }
                return null;
            }

            protected void onPostExecute(String result) {
                mybasket.this.timr.setTag(Integer.valueOf(2500));
            }
        };
        // From Honeycomb on, the thread pool lets this task run next to other AsyncTasks instead
        // of waiting in the serial queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode){
            // Only the first grant result is checked. Granting starts the updates, and refusal
            // only shows a toast.
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startLocationUpdates();
                } else {
                    Toast.makeText(mybasket.this, (isArabic) ? "تم رفض رؤية الموقع" : "Location Permission was denied", Toast.LENGTH_SHORT).show();
                }
        }
    }

    // location

    @Override
    public void onConnected(Bundle bundle) {
        // Connection is the earliest point at which requestLocationUpdates can be given the
        // client.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection Suspended");
        // Tries to reconnect at once. A successful reconnect reaches onConnected again and asks
        // for updates anew.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed. Error: " + connectionResult.getErrorCode());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Null only when building the client in onCreate threw.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cancelled both timers, and a cancelled Timer accepts no new tasks
        markTimer = new Timer();
        // A TimerTask that has been scheduled once cannot be scheduled again, so fresh tasks wrap
        // the saved markTask and buttonTask, with the same periods as in onCreate.
        markTimer.scheduleAtFixedRate(new TimerTask() { public void run() { markTask.run(); } }, 0, 600);
        buttonTimer = new Timer();
        buttonTimer.scheduleAtFixedRate(new TimerTask() { public void run() { buttonTask.run(); } }, 0, 300);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both timers stop while the screen is hidden, and onRestart replaces them. The client is
        // disconnected only when it is connected.
        markTimer.cancel();
        buttonTimer.cancel();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    //location update

    protected void startLocationUpdates() {

        // Create the location request
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);
        // Request location updates
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine or coarse location permission, no updates are requested and nothing is
            // stored. Nothing is retried here. Only onRequestPermissionsResult calls this method
            // again.
            return;
        }
        // Fixes arrive in onLocationChanged on this activity.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                mLocationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // New location has now been determined
        g.setlastcoordinates(Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()));
        mGoogleApiClient.disconnect();
    }

    /**
     * Shows the alert when no provider is on, then checks again. The dialog does not block, so the
     * result shows the state before the user acts.
     */
    private boolean checkLocation() {
        if (!isLocationEnabled()) {
            showAlert();
        }
        return isLocationEnabled();
    }

    /**
     * The positive button opens the system location settings screen. The negative button does
     * nothing beyond closing the dialog.
     */
    private void showAlert() {
        String clos = "Your Locations Settings is set to 'Off'.\nPlease Enable Location to view nearest markets list";
        String an1 = "Enable Location";
        String an2 = "Cancel";
        if (isArabic) {
            clos = "لم يتم السماح لرؤية الموقع بعد\n يرجى السماح لتتمكن من رؤية المتاجر القريبة";
            an1 = "تفعيل السماح";
            an2 = "إلغاء الأمر";
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Enable Location")
                .setMessage(clos)
                .setPositiveButton(an1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton(an2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                    }
                });
        dialog.show();
    }
    /**
     * True when either the GPS or the network provider is on. The locationManager field is
     * assigned again on each call.
     */
    private boolean isLocationEnabled() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    // location end

    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 111;
    boolean skipmaxrange = false;

    private LocationListener listener;
    private LocationManager locationManager;
}
