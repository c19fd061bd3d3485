/*
 * Lets a user find a market by its code or by distance from their location, view its details, mark
 * it as a favorite or remove it, and start shopping there. The intent's "cod" extra picks the
 * mode: a code other than "0" is looked up at once through GetAddress, while "0" requests location
 * permissions and connects the Google API client in onStart. In location mode the first fused
 * location fix reaches onLocationChanged, which stores the coordinates and runs executeAsyncTask1.
 * That task fetches every market's coordinates, sorts them by distance and fills the list. Tapping
 * a row or searching a code runs GetAddress, which fills the detail panel and stores the market ID
 * in sav's tag; the save and shop handlers read that ID. State passed between these steps lives in
 * fields: data, LatLngstr, sortedmarkets, candeliver and the tags on sav, favimg and loadloc.
 */
package com.garlaren.efs_market;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity serves as its own connection callbacks, connection-failure listener and fused
 * location listener, so onConnected, onConnectionFailed and onLocationChanged below drive the
 * whole location flow.
 */
public class FavoriteMarket extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Log tag used only by the Google API client connection callbacks.
     */
    private static final String TAG = "MAPstt";
    LinearLayout seapan,titlebar;

    String usercode;

    TextView courr;
    ImageView  _back, Logo,courrimg;
    ScrollView addpanel; //ADD SCREEN
    ImageView smallimgadd,bigimgadd;
    TextView dismissadd,
            titleadd,bodyadd,
            logotxt,nam,add,pho,ema,rul,tim,_backtxt,shartext,cod,blank,curmarktit,loadloc;
    Button AskMessb, noloc;
    TextView sav,gosearch;
    TextView head;
    AutoCompleteTextView sea;
    LinearLayout det;
    TableLayout detbut;
    ImageView favimg, openimg, distimg, shar;
    ListView lv;
    /**
     * Raw rows from the "getmarkcoord" call, assigned on the background thread of
     * executeAsyncTask1; each row that parses gains a "dist" entry during sorting.
     */
    ArrayList<Map<String, String>> allmarkets;
    /**
     * Stays null until the first non-empty nearest-market result, and the text watcher returns
     * early while it is null.
     */
    ArrayList<Map<String, String>> sortedmarkets;
    TextView open, dist;
    /**
     * Reset to false on every successful GetAddress and set to true only when the shown market's
     * maxran covers the distance to the current fix; the open handler asks for confirmation while
     * it is false.
     */
    Boolean candeliver = false;
    /**
     * Holds the Globals singleton; executeAsyncTask reads it on a background thread, so it must be
     * assigned before that task starts.
     */
    Globals g;
    /**
     * The launching intent must carry a "cod" extra, because onCreate and onStart call equals on
     * it without a null check; "0" selects location mode.
     */
    Bundle extras;
    /**
     * Shared by every GetAddress instance, since each constructor replaces it, and dismissed in
     * onStop so no dialog outlives the window.
     */
    private ProgressDialog progressDialog;
    String id;

    private GoogleApiClient mGoogleApiClient;
    private LocationManager locationManager;
    private LocationListener listener;

    private LocationRequest mLocationRequest;
    private Location mLocation;
    private LocationManager mLocationManager;

    /**
     * Interval in milliseconds: 2 * 1000 gives 2000, the same value as the fastest interval, so
     * updates are asked for every two seconds.
     */
    private long UPDATE_INTERVAL = 2 * 1000;
    private long FASTEST_INTERVAL = 2000; /* 2 sec */
    /**
     * The same request code is used for both the fine and the coarse permission request, so
     * onRequestPermissionsResult handles both in one case.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 111;
    /**
     * Null until the first fix; once set, onLocationChanged treats later updates as surplus and
     * disconnects the client.
     */
    LatLng latLng = null;
    /**
     * "lat,lng" text of the first fix. While it is still empty, "".split(",") gives one element,
     * so GetAddress hides the distance row.
     */
    String LatLngstr = "";


    /**
     * Filled by GetAddress with the shown market's details. The map click handlers below read
     * data.get(0) when clicked, not when they were set.
     */
    List<Map<String, String>> data = null;
    /**
     * Set once in onCreate from the "lang" preference; the inner tasks read it to pick their
     * message language.
     */
    boolean arab = false;
    /**
     * Drives the blinking loading label every 600 ms and is cancelled in onDestroy.
     */
    Timer myTimer;

    /**
     * Acts as an in-screen back step: when the list holds items but is hidden because the detail
     * panel is showing, it restores the list and search views. Otherwise the activity finishes.
     * For example, an activity opened with a market code never fills the list adapter, so back
     * closes it at once.
     */
    @Override
    public void onBackPressed() {
        if ((lv.getAdapter() != null && lv.getAdapter().getCount()>0)&& !lv.isShown()) {
            det.setVisibility(View.GONE);
            seapan.setVisibility(View.VISIBLE);
            lv.setVisibility(View.VISIBLE);
            titlebar.setVisibility(View.VISIBLE);
        }else{
            g.increasedscreenid();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The English layout is set first and replaced by the Arabic one when needed, so every
        // findViewById below runs against the layout that was finally chosen.
        setContentView(R.layout.activity_favorite_market);
        if (Globals.GetPref("lang",FavoriteMarket.this).equals("arabic")) {
            arab = true;
            setContentView(R.layout.activity_favorite_market_ar);
        }
        noloc = (Button) findViewById(R.id.noloc);
        loadloc = (TextView)findViewById(R.id.load);
        head = (TextView) findViewById(R.id.addr2);
        curmarktit = (TextView) findViewById(R.id.curmarktit);
        cod = (TextView) findViewById(R.id.cod);
        shar = (ImageView) findViewById(R.id.shar);

        g = Globals.getInstance();
        // Starts loading all market codes for the search box's suggestions; it runs alongside the
        // rest of onCreate and sets the adapter when it finishes.
        executeAsyncTask();
        //ADD SCREEN
        addpanel = (ScrollView) findViewById(R.id.addscreen1);
        smallimgadd = (ImageView) findViewById(R.id.addimage1);
        bigimgadd = (ImageView) findViewById(R.id.addbigimage1);
        titleadd = (TextView) findViewById(R.id.addtitle1);
        bodyadd = (TextView) findViewById(R.id.addbody1);
        dismissadd = (TextView) findViewById(R.id.addbutton1);


        logotxt = (TextView) findViewById(R.id.logotxt);
        nam = (TextView) findViewById(R.id.nam);
        add = (TextView) findViewById(R.id.addr);
        pho = (TextView) findViewById(R.id.pho);
        ema = (TextView) findViewById(R.id.ema);
        rul = (TextView) findViewById(R.id.rul);
        tim = (TextView) findViewById(R.id.tim);
        titlebar = (LinearLayout) findViewById(R.id.title);
        gosearch = (TextView) findViewById(R.id.gosearch);
        sav = (TextView) findViewById(R.id.savmark);
        _backtxt = (TextView) findViewById(R.id.changestore);
        sea = (AutoCompleteTextView) findViewById(R.id.sea);
        _back = (ImageView) findViewById(R.id._back);
        det = (LinearLayout) findViewById(R.id.det);
        seapan = (LinearLayout) findViewById(R.id.seapan);
        detbut = (TableLayout) findViewById(R.id.detbut);
        usercode = Globals.GetPref("code",FavoriteMarket.this);
        id = Globals.GetPref("id",FavoriteMarket.this);
        det.setVisibility(View.GONE);
        Logo = (ImageView) findViewById(R.id.logo);
        courr = (TextView) findViewById(R.id.courr);
        courrimg = (ImageView) findViewById(R.id.courrimg);
        lv = (ListView) findViewById(R.id.lv);
        shartext = (TextView) findViewById(R.id.shartxt);
        open = (TextView) findViewById(R.id.open);
        dist = (TextView) findViewById(R.id.dist);
        favimg = (ImageView) findViewById(R.id.savmarkimg);
        openimg = (ImageView) findViewById(R.id.openimg);
        distimg = (ImageView) findViewById(R.id.distimg);
        // The header shows the current market's "FUL_NAM" when one is set; otherwise it is cleared
        // and the prompt leaves out the current-market part.
        boolean notNull = (g.getcurrentmark() != null);

        if (notNull) {
            head.setText(g.getcurrentmark().get("FUL_NAM").toString());
            curmarktit.setText(arab?"إختر متجر من القائمة. أنت الآن في": "Select a store from the list. Your Current Market is");
        } else {
            head.setText("");
            curmarktit.setText(arab?"إختر متجر من القائمة.": "Select a store from the list.");
        }

        // The share icon and its label both build the same share message from the detail labels.
        shar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharemarket();
            }
        });

        shartext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharemarket();
            }
        });
        // Built here but connected only in onStart, and only in location mode.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        blank = (TextView) findViewById(R.id.blank);
        extras = getIntent().getExtras();
        // In code mode, the code is put into the search box because GetAddress's onPreExecute
        // reads its query from there. The search panel is hidden, and the header and save button
        // switch to their delete wording and icon.
        if (!extras.getString("cod").equals("0")) {
            sea.setText(extras.getString("cod").toString());
            seapan.setVisibility(View.GONE);
            new GetAddress(FavoriteMarket.this).execute();

            head.setText("View User Market");
            sav.setText("Delete Market");
            if (Globals.GetPref("lang",FavoriteMarket.this).equals("arabic")) {

                head.setText("عرض تفاصيل المتجر");
                sav.setText("إزالة المتجر");
            }
            sav.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_delete_black_24dp, 0, 0);
        } else {
            // In location mode each missing permission is requested on its own. checkLocation then
            // warns if both the GPS and network providers are off. Location updates themselves
            // start from onConnected or from a granted permission.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //ask for permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //ask for permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            }
            checkLocation();
        }
        // Retry button: it requests the first permission that is still missing and stops there.
        // With both granted, it checks again that a location provider is on.
        noloc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ActivityCompat.checkSelfPermission(FavoriteMarket.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    //ask for permission
                    ActivityCompat.requestPermissions(FavoriteMarket.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                    return;
                }
                if (ActivityCompat.checkSelfPermission(FavoriteMarket.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    //ask for permission
                    ActivityCompat.requestPermissions(FavoriteMarket.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                    return;
                }
                checkLocation();
            }
        });
        // Whitespace-only text is refused with a toast; otherwise GetAddress is built with no ID,
        // so it searches by the typed code.
        gosearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sea.getText().toString().trim().equals("")) {
                    String messa = "No Code Detected";
                    if (Globals.GetPref("lang",FavoriteMarket.this).equals("arabic")) {
                        messa = "ليس هناك أي رمز";
                    }
                    Toast.makeText(FavoriteMarket.this,messa,Toast.LENGTH_LONG).show();
                } else {
                    new GetAddress(FavoriteMarket.this).execute();
                }
            }
        });
        // sav's tag holds the market ID only after GetAddress has shown a market, so taps before
        // that do nothing. The favorite icon shares the same action.
        sav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sav.getTag() != null) {
                    savemarket(sav.getTag().toString());
                }
            }
        });
        favimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sav.getTag() != null) {
                    savemarket(sav.getTag().toString());
                }
            }
        });
        // When the market is outside the delivery range or the distance is unknown, the button
        // returned by g.AskMess is wired to start shopping; its tag carries the AlertDialog, which
        // is dismissed after shopmarket is started. Inside the range, shopping starts directly.
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (candeliver==false) {
                    boolean ar = Globals.GetPref("lang", FavoriteMarket.this).equals("arabic");
                    String textconf = ar?"إن موقعك يتخطى نطاق التسليم. أتريد الإستمرار؟ ":"You current location is beyound the max delivery range. Continue?";

                    final Button AskMessb = g.AskMess(textconf,
                            R.drawable.location, ar?"نعم":"Yes", ar?"كلا":"No", FavoriteMarket.this, 2);
                    AskMessb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (sav.getTag() != null) {
                                shopmarket(sav.getTag().toString());
                            }
                            ((AlertDialog) AskMessb.getTag()).dismiss();
                        }
                    });
                }else {
                    if (sav.getTag() != null) {
                        shopmarket(sav.getTag().toString());
                    }
                }
            }
        });
        // The open icon calls shopmarket directly, without the range confirmation that the open
        // label uses.
        openimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sav.getTag() != null) {
                    shopmarket(sav.getTag().toString());
                }
            }
        });
        _back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        _backtxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Only the keyboard's search action is consumed. Other actions return false, so the
        // default editor handling still runs for them.
        sea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (sea.getText().toString().trim().equals("")) {
                        String messa = "No Code Detected";
                        if (Globals.GetPref("lang",FavoriteMarket.this).equals("arabic")) {
                            messa = "لم تضف بعد أي رمز";
                        }
                        Toast.makeText(FavoriteMarket.this,messa,Toast.LENGTH_LONG).show();
                    } else {
                        new GetAddress(FavoriteMarket.this).execute();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The adapter's getItem returns an Integer index into its own row list, and the
                // row's "id" is what GetAddress looks up. Indexing the adapter's list rather than
                // a field keeps taps correct while the list is filtered.
                HashMap<String, String> hashMap = (HashMap<String, String>)((favoritemarketcoord)lv.getAdapter()).getArrayList().get((int)lv.getAdapter().getItem(position));

                String raqm = hashMap.get("id");
                new GetAddress(FavoriteMarket.this,raqm).execute();


            }
        });
        // Starts at once and repeats every 600 ms on the timer thread, posting the visibility
        // change to the UI thread. While loadloc's tag is null the label flips between visible and
        // invisible, which makes it blink. After onLocationChanged tags it "1", it is kept gone.
        myTimer = new Timer();
        myTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new TimerTask() {
                    @Override
                    public void run() {
                        if (loadloc.getTag()==null) {
                            loadloc.setVisibility(loadloc.isShown()?View.INVISIBLE:View.VISIBLE);
                        }else{
                            loadloc.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }, 0, 600);
        // Filtering only applies while the list is on screen with an adapter and sortedmarkets is
        // loaded.
        sea.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (lv.isShown()==false){return;}
                    if (lv.getAdapter()==null){return;}
                    // Non-empty text rebuilds the adapter from the rows g.dtselectcontains matches
                    // for "ful_nam:" plus the text; empty text restores the full sorted list. The
                    // blank view is shown when the result has no rows.
                    if (sea.getText().toString().trim().length()>0) {
                         if (sortedmarkets == null){return;}
                        g.increasedscreenid();
                        ArrayList<Map<String, String>> filtered = g.dtselectcontains(sortedmarkets, "ful_nam:" + sea.getText());
                        lv.setAdapter(null);
                        lv.setAdapter(new favoritemarketcoord(FavoriteMarket.this, filtered, FavoriteMarket.this));

                    }else{
                        if (sortedmarkets == null){return;}
                        g.increasedscreenid();
                        lv.setAdapter(null);
                        lv.setAdapter(new favoritemarketcoord(FavoriteMarket.this, sortedmarkets, FavoriteMarket.this));
                    }
                if (lv.getAdapter() != null) {
                    blank.setVisibility(lv.getAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * The message is built from the nam and cod labels as they are currently displayed, so it
     * shares the market most recently loaded by GetAddress. cod already carries its "Code | "
     * prefix.
     */
    public void sharemarket(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String messfull = "Hey There. I am using Eazy Shop application application to get my daily needs from " + nam.getText() + ".\n  Bellow is the code: \n\n" + cod.getText() + ".\n\n\nDidn't install the application yet, find it in the link bellow\nhttps://play.google.com/store/apps/details?id=com.garlaren.efs_market";
        if (Globals.GetPref("lang",FavoriteMarket.this).equals("arabic")) {
            // to arabic
            messfull = "مرحبا. إنني أستخدم تطبيق Eazy Shop للحصول على احتياجاتي اليومية من " + nam.getText() + ".\n  Bellow is the code: \n" + cod.getText() + ".\n\nلم يتم تثبيت التطبيق بعد ، فابحث عنه في الرابط أدناه\nhttps://play.google.com/store/apps/details?id=com.garlaren.efs_market";
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, messfull);
        sendIntent.setType("text/plain");
        String itemtitle = "Share Market Using";
        startActivity(Intent.createChooser(sendIntent, itemtitle));
    }
    /**
     * The start point is the "lastcoord" preference that onLocationChanged writes as "lat,lng".
     * For example, lastcoord "33.9,35.5" with lat "34.0" and lng "35.6" builds a maps URL with
     * saddr=33.9,35.5&daddr=34.0,35.6 and opens it with ACTION_VIEW. A missing preference or a
     * non-numeric part throws while the Location objects are filled, the catch swallows it, and
     * nothing opens.
     */
    public void openlocation(String lat,String lng){
        try {
            Location a = new Location("");
            a.setLatitude(Double.valueOf(Globals.GetPref("lastcoord", FavoriteMarket.this).toString().split(",")[0]));
            a.setLongitude(Double.valueOf(Globals.GetPref("lastcoord", FavoriteMarket.this).toString().split(",")[1]));

            Location b = new Location("");
            b.setLatitude(Double.valueOf(lat));
            b.setLongitude(Double.valueOf(lng));

            String tothisloc = "http://maps.google.com/maps?saddr=" + Globals.GetPref("lastcoord", FavoriteMarket.this).toString().split(",")[0]+","+Globals.GetPref("lastcoord", FavoriteMarket.this).toString().split(",")[1] + "&daddr=" + lat + "," + lng;
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(tothisloc));
            startActivity(intent);
        }catch (Exception ex){}
    }

    /**
     * Each request asks for exactly one permission, so grantResults[0] is the answer for that
     * permission. A grant starts updates right away; a denial only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                } else {
                    Toast.makeText(this, Globals.GetPref("lang",this).equals("arabic")?"تم رفض رؤية الموقع":"Location Permission was denied", Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Connection is the point at which fused updates can be requested, so updates start here on
     * each connect.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        startLocationUpdates();
    }

    /**
     * A suspended connection is reconnected at once, and onConnected then requests updates again.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection Suspended");
        mGoogleApiClient.connect();
    }

    /**
     * Without the client no fix can arrive, so the retry button replaces the loading label.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed. Error: " + connectionResult.getErrorCode());
        noloc.setVisibility(View.VISIBLE);
        loadloc.setVisibility(View.GONE);
    }


    /**
     * Only location mode connects. In code mode no fix ever arrives, LatLngstr stays empty, and
     * the distance row stays hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null&& extras.getString("cod").equals("0")) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Cancelling the timer stops it from posting visibility changes after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        myTimer.cancel();
    }

    /**
     * The shared GetAddress dialog is dismissed and cleared here, and the client disconnects;
     * onStart connects it again when the activity returns.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null) {progressDialog.dismiss();progressDialog=null;}
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }


    /**
     * Asks for high-accuracy updates every two seconds, with this activity as the listener. The
     * request is sent when either the fine or the coarse permission is granted; with neither,
     * nothing happens.
     */
    protected void startLocationUpdates() {

        // Create the location request
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);
        // Request location updates
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    mLocationRequest, this);
    }


    /**
     * Only the first fix is used. It is written to the "lastcoord" preference, which openlocation
     * reads, and loadloc is tagged "1" so the timer stops blinking it. Then the nearest-market
     * task starts. Any later update just disconnects the client.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (latLng != null) {    //To only fetch the location once.
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
            return;
        }
        noloc.setVisibility(View.GONE);
        LatLngstr = Double.toString(location.getLatitude()) + "," +
                Double.toString(location.getLongitude());
        Globals.WrPref("lastcoord",LatLngstr,FavoriteMarket.this);
        latLng = new LatLng(location.getLatitude(), location.getLongitude());
        loadloc.setVisibility(View.GONE);
        loadloc.setTag("1");

        executeAsyncTask1();

    }

    /**
     * Returns true when the GPS or the network provider is on. When both are off, it shows the
     * retry button, hides the loading label and clears its tag, then shows the settings alert.
     */
    private boolean checkLocation() {
        if (!isLocationEnabled()){
            noloc.setVisibility(View.VISIBLE);
            loadloc.setVisibility(View.GONE);
            loadloc.setTag(null);
            showAlert();
        }
            return isLocationEnabled();
    }
    /**
     * The positive button opens the system location-source settings; the negative button only
     * closes the dialog.
     */
    private void showAlert() {
        String title = "Enable Location";
        String body = "Your Locations Settings is set to 'Off'.\nPlease Enable Location to view nearest markets list";

        String yes = "Enable Location";
        String no = "Cancel";
        if (Globals.GetPref("lang",FavoriteMarket.this).equals("arabic")) {
            title = "سماح برؤية الموقع";
            body = "لم يتم السماح لرؤية الموقع بعد\n يرجى السماح لتتمكن من رؤية المتاجر القريبة";
            yes = "تفعيل السماح";
            no = "إلغاء الأمر";
        }
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title)
                .setMessage(body)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    }
                });
        dialog.show();
    }

    /**
     * Re-reads the LocationManager each time and checks only the GPS and network providers.
     */
    private boolean isLocationEnabled() {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    /**
     * favimg's tag is a Boolean that GetAddress sets to false for a saved market and true
     * otherwise, so flipping it yields the isdelete flag. For example, for a saved market the tag
     * goes from false to true, and Savemarket deletes it. The tag must have been set by GetAddress
     * before this runs.
     */
    public void savemarket(String marketid) {
        boolean mine = (boolean) favimg.getTag();
        Boolean value = (mine==true?false:true);
        favimg.setTag(value);
        new Savemarket(FavoriteMarket.this,marketid,(Boolean)favimg.getTag(),favimg).execute();
    }
    public void shopmarket(String markettid) {
        new shopmarket(FavoriteMarket.this,markettid).execute();
    }

    /**
     * Loads every market code for the search box's suggestions. With no network, a null result or
     * any exception, the adapter stays null and no suggestions are set. The adapter is built in
     * the background but attached only in onPostExecute on the UI thread.
     */
    public void executeAsyncTask() {
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            String[] markets;
            ArrayAdapter<String> adapter;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    if (!g.isNetworkAvailable(FavoriteMarket.this)){return null;}
                    List<Map<String, String>> data = g.GETDATA("getallmarketcods", "getdata", "",FavoriteMarket.this);
                    if (data == null){return null;}
                    markets = new String[data.size()];
                    // Next free slot in markets, which is sized to data exactly, so each row's
                    // "cod" fills one slot.
                    Integer cnt = 0;
                    for (Map<String, String> hashMap : data) {
                        markets[cnt]= hashMap.get("cod").toString();
                        cnt++;
                    }
                    adapter = new ArrayAdapter<>(FavoriteMarket.this, android.R.layout.simple_list_item_1, markets);

                } catch (Exception pex) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
               if (adapter != null) {
                   sea.setAdapter(adapter);
               }
            }
        };
        // From Honeycomb on, the thread pool executor runs this task in parallel with other
        // AsyncTasks instead of queuing it behind them on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
    /**
     * Builds the nearest-first market list from the first fix in LatLngstr. Its progress dialog is
     * a local field of the task, separate from the activity's dialog that onStop dismisses.
     */
    public void executeAsyncTask1() {
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            ArrayList<Map<String, String>> ReturnAL = new ArrayList<>();
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                String msg = "Getting Nearest Market...";
                if (Globals.GetPref("lang",FavoriteMarket.this).equals("arabic")) {
                    msg = "تحميل أقرب المتاجر...";
                }
                    progressDialog= customloading.ctor(FavoriteMarket.this,msg);
                    progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {


                    if (!g.isNetworkAvailable(FavoriteMarket.this)){return null;}
                    // Assigned on the background thread; rows that fail to parse stay in
                    // allmarkets but never reach ReturnAL.
                    allmarkets = g.GETDATA("getmarkcoord", "getdata", "",FavoriteMarket.this);
                    if (allmarkets!=null) {
                        // Each "coord" is expected as "lat,lng". The inner catch skips only the
                        // row that fails to parse, so one bad row does not end the loop.
                        for (Map<String, String> dc : allmarkets) {
                            try {
                                Location loc1 = new Location("");
                                loc1.setLatitude(Double.valueOf(dc.get("coord").split(",")[0]));
                                loc1.setLongitude(Double.valueOf(dc.get("coord").split(",")[1]));
                                Location loc2 = new Location("");
                                loc2.setLatitude(Double.valueOf(LatLngstr.split(",")[0]));
                                loc2.setLongitude(Double.valueOf(LatLngstr.split(",")[1]));

                                // distanceTo gives metres as a float, stored as text so the list
                                // and the sort can both read it.
                                float distanceInMeters = loc2.distanceTo(loc1);
                                    dc.put("dist", String.valueOf(distanceInMeters));
                                    // keep the list sorted by distance, nearest first
                                    if (ReturnAL.size() > 0) {
                                        // Worked example: with distances [100, 500] and a new row
                                        // at 300, 300 is not below 100, so ix becomes 1; 300 is
                                        // below 500, so the row goes in at index 1, giving [100,
                                        // 300, 500]. Because the test is strict, a row equal to an
                                        // existing one lands after it. The break is required
                                        // because adding to the list while iterating it would
                                        // raise a ConcurrentModificationException on the next
                                        // step.
                                        Integer ix = 0;
                                        Boolean add = false;
                                        for (Map<String, String> dc1 : ReturnAL) {
                                            Double orig1 = Double.valueOf(dc.get("dist"));
                                            Double dist2 = Double.valueOf(dc1.get("dist"));
                                            if (orig1 < dist2) {
                                                ReturnAL.add(ix, dc);
                                                add = true;
                                                break;
                                            }
                                            ix++;
                                        }
                                        if (add== false) {
                                            ReturnAL.add(dc);
                                        }

                                    } else {
                                        ReturnAL.add(dc);
                                    }
                            } catch (Exception ex) {}
                        }
                    }
                } catch (Exception pex) {
                }
                return null;
            }

            // The list and its source copy are updated only when at least one market came back.
            @Override
            protected void onPostExecute(String result) {
                try {
                    if (ReturnAL != null && ReturnAL.size() > 0) {
                        lv.setAdapter(null);
                        lv.setAdapter(new favoritemarketcoord(FavoriteMarket.this, ReturnAL, FavoriteMarket.this));
                        lv.setVisibility(View.VISIBLE);

                                // Even with markets found, the retry button is shown unless both
                                // permissions are granted and a provider is on.
                                if (ActivityCompat.checkSelfPermission(FavoriteMarket.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                        ActivityCompat.checkSelfPermission(FavoriteMarket.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                {
                                    if (checkLocation()==true){

                                    }else{
                                        noloc.setVisibility(View.VISIBLE);
                                        loadloc.setVisibility(View.GONE);
                                        loadloc.setTag(null);
                                    }
                                }else{
                                    noloc.setVisibility(View.VISIBLE);
                                    loadloc.setVisibility(View.GONE);
                                    loadloc.setTag(null);
                                }
                        blank.setVisibility(View.GONE);
                        // sortedmarkets keeps the full sorted list as the source for the text filter,
                        // so each keystroke filters from all markets, not from the last filtered
                        // result.
                        sortedmarkets = ReturnAL;
                    }
                } catch (Exception ex) {
                }
                // Runs after the try block, so the dialog is closed whether the result was empty,
                // full or threw.
                if (progressDialog!=null){
                    progressDialog.dismiss();
                    progressDialog =null;
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Makes the chosen market current and closes this screen. The market is taken from the user's
     * saved markets by "ID:"+marketid if present. Otherwise its details come from "getonemarkdet",
     * "FULADD" is run through g.readnewlines, and the row is stored as the temp market.
     */
    class shopmarket extends AsyncTask<Void, Void, Void> {
        String BGmsg;
        Activity act;
        String marketid;
        Globals g = Globals.getInstance();
        /**
         * Created in the constructor, so it exists before onPreExecute shows it.
         */
        private final ProgressDialog progressDialog;

        public shopmarket(Activity act, String markettid) {
            this.act = act;
            this.marketid = markettid;
            String msg = (Globals.GetPref("lang",act).equals("arabic") ? "تحضير المتجر" : "Preparing Market Information");
            progressDialog=customloading.ctor(act,msg);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog.show();

        }

        @SuppressLint("ResourceType")
        @Override
        protected Void doInBackground(Void... params) {
            try {
                ArrayList<Map<String, String>> newdata = new ArrayList<>();
                // An ID that is neither saved nor returned by the server makes newdata.get(0)
                // throw. The catch then turns that into the error message, and onPostExecute shows
                // the generic error toast.
                newdata = g.dtselect(g.getuserMarkets(),"ID:"+marketid);
                if (newdata.size()==0){
                    newdata = g.GETDATA("getonemarkdet", "getdata", "id:" + marketid, act);
                    g.readnewlines(newdata,"FULADD");
                    g.settempmarket((HashMap<String,String>)newdata.get(0));
                }
                g.setcurrentmark((HashMap<String,String>) newdata.get(0));
                    // When the user has no saved markets yet, the chosen one is added to the local
                    // list and inserted on the server.
                    if (g.getuserMarkets().size() == 0){

                        //No Markett is set
                        g.getuserMarkets().add(newdata.get(0));
                        g.GETDATA("insertusermarket","insertdata","markid:"+marketid+";userid:"+ Globals.GetPref("id",act),act);
                    }

                BGmsg = "";
            } catch (Exception ex) {
                BGmsg = "Error Appeared: " + String.valueOf(ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On success, the object returned by MainActivity.getInstace() gets its flags set and
            // is asked to refresh before this activity finishes. marketid must parse as an Integer
            // at this point.
            if (BGmsg.equals("")) {
                BGmsg = (arab?"لقد تم حذف المتجر بنجاح" : "Market Successfully Deleted!");
                MainActivity instace = MainActivity.getInstace();
                instace.removefirstlogin = true;
                instace.fromotherscreen = Integer.valueOf(marketid);
                instace.RefeshMarketsFromotherscr(true);
                act.finish();
            } else {
                BGmsg = "Error Gettting Data. Please try again";

                Toast.makeText(act,BGmsg,Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Adds a market to the user's saved list or removes it, according to isdelete. The icon
     * changes at once in onPreExecute and is restored in onPostExecute if the work does not end
     * with an empty BGmsg.
     */
    class Savemarket extends AsyncTask<Void, Void, Void> {
        String BGmsg;
        String usesid;
        Activity act;
        String marketid;
        Globals g = Globals.getInstance();
        Boolean isdelete=false,clearbasket=false;
        ImageView img;

        public Savemarket(Activity act, String markettid,boolean isdelete,ImageView imgset) {
            this.act = act;
            this.isdelete = isdelete;
            this.marketid = markettid;
            this.img = imgset;
            usesid= Globals.GetPref("id",act);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isdelete){
                img.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.fav_no, null));
            }else{
                img.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.fav_yes, null));
            }
        }

        @SuppressLint("ResourceType")
        @Override
        protected Void doInBackground(Void... params) {
            try {
                ArrayList<Map<String, String>> newdata = new ArrayList<>();
                // Insert path: a null "countmarkid" result sets "0", and an "ava" value of "1"
                // sets "1". Both return early with a non-empty BGmsg, so onPostExecute restores
                // the icon and tag.
                if(isdelete==false) {
                    //Insert
                    newdata = g.GETDATA("countmarkid", "getdata", "markid:" + marketid + ";userid:" + usesid, act);
                    if (newdata == null) {
                        BGmsg ="0";
                        return null;
                    }
                    if (newdata.get(0).get("ava").equals("1")) {
                        BGmsg ="1";
                        return null;
                    }
                    newdata = g.GETDATA("insertusermarket", "insertdata", "markid:" + marketid + ";userid:" + usesid, act);
                    // Once the market is inserted, a temp market with the same ID is cleared.
                    if (g.gettempmarket()!= null){
                        if (g.gettempmarket().get("ID").equals(marketid)){
                            g.settempmarket(null);
                        }
                    }

                    // For these insertdata calls, a null result is what leads into the refresh
                    // branch below.
                    if (newdata==null){
                        BGmsg ="sahh";
                    }
                }else {
                    //Delete
                    newdata = g.GETDATA("deleteusermarketnew","insertdata","id:" + marketid + ";userid:" + usesid,act);
                    if (newdata == null){
                        BGmsg ="del";
                    }
                }
                // "sahh" reloads the saved markets from the server for this user and runs "FULADD"
                // through g.readnewlines. "del" removes the row locally with g.dtdelete and clears
                // a matching temp market. Both end with an empty BGmsg, which onPostExecute treats
                // as success; anything else becomes "0".
                if (BGmsg.equals("sahh")){
                    g.setuserMarkets(g.GETDATA("getmarkdet", "getdata", "id:" + Globals.GetPref("id",act), act));
                        g.readnewlines(g.getuserMarkets(), "FULADD");
                    BGmsg = "";
                }else if (BGmsg.equals("del")){
                    //Start Delete
                    g.setuserMarkets(g.dtdelete(g.getuserMarkets(),"ID:"+marketid));
                    // An empty result from g.dtdelete is replaced with a new empty list, so later
                    // size checks and adds work on a fresh list.
                    if (g.getuserMarkets().size() == 0){
                        g.setuserMarkets(new ArrayList());
                    }
                    if (g.gettempmarket()!= null) {
                        if (g.gettempmarket().get("ID").equals(marketid)) {
                            g.settempmarket(null);
                        }
                    }
                    BGmsg = "";
                }else{
                    BGmsg="0";
                }
            } catch (Exception ex) {
                BGmsg = "Error Appeared: " + String.valueOf(ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // On success, a toast confirms the change, and MainActivity is told to refresh. The
            // true flag is passed only when the deleted market is the current one, for example
            // when deleting the market whose ID matches getcurrentmark's "ID".
            if (BGmsg.equals("")) {
                if (isdelete==false) {
                    BGmsg = (arab?"لقد تم إدخال المتجر بنجاح" : "Market Successfully Added");
                }else{
                    //Delete
                    BGmsg = (arab?"لقد تم حذف المتجر بنجاح" : "Market Successfully Deleted!");
                }
                MainActivity instace = MainActivity.getInstace();
                if (g.getcurrentmark() != null) {
                    instace.RefeshMarketsFromotherscr(isdelete && marketid.equals(g.getcurrentmark().get("ID")));
                }
                Toast.makeText(act,BGmsg,Toast.LENGTH_LONG).show();

            } else {
                // On failure the tag is flipped back, so the next tap repeats the same action; the
                // icon returns to its state before the tap, fav_no after a failed insert and
                // fav_yes after a failed delete.
                img.setTag(((boolean) img.getTag()) == true ? false : true);
                if (isdelete==false) {
                 img.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.fav_no, null));
                }else{
                    img.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.fav_yes, null));
                }
            }
        }
    }
    /**
     * Looks up one market and shows it in the detail panel. An ID of "0" means search by the code
     * typed in the search box; otherwise the row ID is used. BGmsg stays "0" unless the lookup
     * throws, and onPostExecute uses that to choose its not-found message.
     */
    class GetAddress extends AsyncTask<Void, Void, Void> {
        String query,ID = "0";
        String BGmsg = "0";
        /**
         * Both constructors replace the activity's shared progressDialog, so only the latest
         * lookup's dialog is tracked for onStop.
         */
        public GetAddress(Context ctx){
            String msg = (Globals.GetPref("lang",FavoriteMarket.this).equals("arabic") ? "الحصول على معلومات المتجر" : "Get Market Information");
            progressDialog= customloading.ctor(FavoriteMarket.this,msg);
        }
        public GetAddress(Context ctx,String id){
            String msg = (Globals.GetPref("lang",FavoriteMarket.this).equals("arabic") ? "الحصول على معلومات المتجر" : "Get Market Information");
            progressDialog= customloading.ctor(ctx,msg);
            ID = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            // The query is read here on the UI thread, before doInBackground runs, so later typing
            // does not change a running lookup.
            query = sea.getText().toString();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                if (ID.equals("0")) {
                    // The result goes into the activity's data field, which the detail code and
                    // the map click handlers read.
                    data = g.GETDATA("getmarket", "getdata", "cod:" + query,FavoriteMarket.this);
                }else{
                    data = g.GETDATA("getmarketid", "getdata", "id:" + ID,FavoriteMarket.this);
                }
            } catch (Exception ex) {
                BGmsg = String.valueOf(ex.getMessage());
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(progressDialog != null)
            {
                progressDialog.dismiss();
            }
            // A null result means the lookup failed and shows an error box. A non-empty result
            // fills the details, and an empty one returns to the list.
            if (data==null) {
                String msga = "Error Appeared While getting Data";
                if (Globals.GetPref("lang",FavoriteMarket.this).equals("arabic")){
                    msga = "حدث خطأ في محاولة تحميل المعلومات";
                }
                g.Msgbox(msga, R.drawable.error,"OK",FavoriteMarket.this);
            } else if (data.size() > 0) {
                det.setVisibility(View.VISIBLE);
                lv.setVisibility(View.GONE);
                noloc.setVisibility(View.GONE);
                seapan.setVisibility(View.GONE);
                titlebar.setVisibility(View.GONE);
                // The market's own ID is stored in sav's tag before any agentmark replacement
                // below, so saving and shopping always use this market's ID.
                ID = data.get(0).get("ID").toString();
                sav.setTag(ID);
                candeliver = false;
              // A market already among the saved markets shows the filled icon with tag false; any
              // other shows the empty icon with tag true. savemarket relies on this tag.
              if (g.dtselect(g.getuserMarkets(),"ID:"+ID).size()>0) {
                  favimg.setTag(false);
                  favimg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.fav_yes, null));
              }else{
                  favimg.setTag(true);
                  favimg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.fav_no, null));
              }
              try {
                  // Subscribes to the messaging topic named by the market's "COD"; any failure is
                  // ignored and the details are still shown.
                  FirebaseMessaging.getInstance().subscribeToTopic(data.get(0).get("COD").toString());
              }catch (Exception ex){}
                // A value other than "0" shows the courier line and replaces ID, so the logo below
                // is fetched with the agentmark value instead of the market's own ID.
                if (!data.get(0).get("agentmark").toString().equals("0")){
                    ID = data.get(0).get("agentmark").toString();
                    courr.setVisibility(View.VISIBLE);
                    courrimg.setVisibility(View.VISIBLE);
                    courr.setText("Courier With " + data.get(0).get("agentmarkname").toString());
                }else{
                    courr.setVisibility(View.GONE);
                    courrimg.setVisibility(View.GONE);
                }
                // Loads the logo with key "M"+ID, passing img_ver, the store drawable and the
                // abbreviation of the name for logotxt.
                new DownloadImageTask(Logo, 1000,1000,false,FavoriteMarket.this,null,data.get(0).get("img_ver").toString(),R.drawable.store,logotxt,g.getAbreviation(data.get(0).get("FUL_NAM").toString())).execute("M"+ID);

                boolean ar = Globals.GetPref("lang",FavoriteMarket.this).equals("arabic");
                nam.setText(data.get(0).get("FUL_NAM").toString());
                String codar = Globals.GetPref("lang",FavoriteMarket.this).equals("arabic")?"الرمز":"Code";
                cod.setText(codar+" | "+data.get(0).get("COD").toString());

                String address = (Globals.GetPref("lang",FavoriteMarket.this).equals("arabic") ? "العنوان:" : "Address:");

                // Worked example: COU "A", REG "B", CITY "C", STR "D" and BUIL "E" give
                // "Address:\nA - B\nC | D\nE". ADD_DIREC adds one more line only when it is not
                // empty.
                address = address+"\n"+data.get(0).get("COU").toString() + " - " + data.get(0).get("REG").toString()+"\n"
                        +data.get(0).get("CITY").toString() + " | " + data.get(0).get("STR").toString()+"\n"
                        +data.get(0).get("BUIL").toString();
                if (!data.get(0).get("ADD_DIREC").toString().equals("")){
                    address = address+"\n"+data.get(0).get("ADD_DIREC").toString();
                }
                add.setText(address);
                // The second phone line is added only when PHO2 is not empty.
                String phone = "Phone 1: "+data.get(0).get("PHO1").toString();
                if (!data.get(0).get("PHO2").toString().equals("")){
                    phone =phone+"\n"+"Phone 2: "+ data.get(0).get("PHO2").toString();
                }
                pho.setText(phone);
                // A non-empty EMA replaces the placeholder, and a non-empty EMA1 is appended as
                // its own line.
                String email = "No Email Registered";
                if (!data.get(0).get("EMA").toString().equals("")){
                    email = "Email 1: "+ data.get(0).get("EMA").toString();
                }
                if (!data.get(0).get("EMA1").toString().equals("")){
                    email =email+"\n"+"Email 2: "+ data.get(0).get("EMA1").toString();
                }
                ema.setText(email);
                // min_ord_cur serves as the currency for both the delivery charge and the minimum
                // order.
                String con = "Delivery Charge: " + data.get(0).get("del_cha").toString() + " "+ data.get(0).get("min_ord_cur").toString()+"\n";
                con = con + "Minimum Order : " + data.get(0).get("min_ord").toString() + " "+ data.get(0).get("min_ord_cur").toString()+"\n";
                con = con + "Payment Method: " + data.get(0).get("pay_meth").toString();
                rul.setText(con);

                String open = "";
                // The "sta_del" and "sto_del" fields are expected as "HH:MM" or longer; only the
                // first two parts are shown, so "08:30:00" gives "08:30". A value without a colon
                // is left out.
                String[] op = data.get(0).get("sta_del").toString().split(":");
                if (op.length > 1) {
                    open = "Opening Hours: " + op[0] + ":" + op[1];
                }
                op = data.get(0).get("sto_del").toString().split(":");
                if (op.length > 1) {
                    open = open + " To " + op[0] + ":" + op[1];
                }
                tim.setText(open);
                blank.setVisibility(View.GONE);
                // The keyboard is hidden so it does not cover the detail panel after a typed
                // search.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(sea.getWindowToken(), 0);
                String rngs = data.get(0).get("maxran").toString();
                String rangstr = ar?" متر":" m";
                // maxran is in metres. Values over 1000 are shown in km with US grouping, so 2500
                // gives "2.5 Km" and exactly 1000 gives "1,000 m". A value that does not parse is
                // shown as it is.
                try {
                    if (Double.valueOf(rngs) > 1000){
                        //metretokm
                        rngs = NumberFormat.getNumberInstance(Locale.US).format(((Double.valueOf(rngs)/1000.0)));
                        rangstr = (ar?" كم":" Km");
                    }else{
                        rngs = NumberFormat.getNumberInstance(Locale.US).format(((Double.valueOf(rngs)/1.0)));
                    }
                }catch (Exception ex ){rangstr = "";}
                // The range line is appended to the rules text set above. If maxran does not
                // parse, the unit is dropped and the raw text is shown.
                rul.setText(rul.getText().toString()+ (ar?"\nنطاق التسليم الأقصى: ":"\nMax. Delivery Range: ")+ rngs +rangstr);

                // The distance row is hidden when the market has no "COORD" or when there is no
                // fix with two parts yet.
                try {
                    if (data.get(0).get("COORD").toString().equals("")){
                        dist.setVisibility(View.GONE);
                        distimg.setVisibility(View.GONE);
                    }else{
                        if (LatLngstr.split(",").length >= 2) {
                            Location loc1 = new Location("");
                            loc1.setLatitude(Double.valueOf(data.get(0).get("COORD").split(",")[0]));
                            loc1.setLongitude(Double.valueOf(data.get(0).get("COORD").split(",")[1]));
                            Location loc2 = new Location("");
                            loc2.setLatitude(Double.valueOf(LatLngstr.split(",")[0]));
                            loc2.setLongitude(Double.valueOf(LatLngstr.split(",")[1]));

                            // Formatted like maxran: a float of 850.0 shows "850 m away", and
                            // 2500.0 shows "2.5 Km away".
                            float distanceInMeters = loc2.distanceTo(loc1);
                            String rngs1 = String.valueOf(distanceInMeters);
                            String rangstr2 = (ar?" متر":" m");
                            if (Double.valueOf(rngs1) > 1000){
                                //metretokm
                                rngs1 = NumberFormat.getNumberInstance(Locale.US).format(((Double.valueOf(rngs1)/1000.0)));
                                rangstr2 = (ar?" كم":" Km");
                            }else{
                                rngs1 = NumberFormat.getNumberInstance(Locale.US).format(((Double.valueOf(rngs1)/1.0)));
                            }
                            rangstr2 =(ar?"على بعد " + rngs1 + rangstr2 : rngs1 + rangstr2 + " away");

                            dist.setVisibility(View.VISIBLE);
                            try {
                                // Compared against maxran to decide candeliver. For example,
                                // maxran "3000" and a distance of 2500 set it to true. If maxran
                                // does not parse, the distance text is still shown but candeliver
                                // stays false.
                                float distanceinmet = loc1.distanceTo(loc2);

                                dist.setText(rangstr2 + (ar?"\n  إضغط هنا لرؤيتها\nعلى الخريطة\"":"\nClick Here To\nView it On Map"));
                                // both values are in metres
                                if (Double.valueOf(data.get(0).get("maxran").toString()) >= distanceinmet) {
                                    candeliver = true;
                                }
                            } catch (Exception ex) {

                            }
                            dist.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openlocation(data.get(0).get("COORD").toString().split(",")[0],data.get(0).get("COORD").toString().split(",")[1] );
                                }
                            });
                            distimg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openlocation(data.get(0).get("COORD").toString().split(",")[0],data.get(0).get("COORD").toString().split(",")[1] );
                                }
                            });
                        }else{
                            dist.setVisibility(View.GONE);
                            distimg.setVisibility(View.GONE);
                        }
                    }
                }catch (Exception ex ){}
            }else{
                // No market matched, so the list and search panel come back, and the retry button
                // is shown unless both permissions are granted and a provider is on.
                seapan.setVisibility(View.VISIBLE);
                det.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);
                if (ActivityCompat.checkSelfPermission(FavoriteMarket.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(FavoriteMarket.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    if (checkLocation()==false){
                        //Ask to open gps
                        noloc.setVisibility(View.VISIBLE);
                        loadloc.setVisibility(View.GONE);
                    }
                }else{
                    noloc.setVisibility(View.VISIBLE);
                    loadloc.setVisibility(View.GONE);
                }
                blank.setVisibility(View.VISIBLE);

                String fail = "No Market Found With This Code";
                if (Globals.GetPref("lang",FavoriteMarket.this).equals("arabic")){
                    fail = "ليس هناك أي متجر بهذا الرمز";
                }
                String failbtn = "OK";
                if (Globals.GetPref("lang",FavoriteMarket.this).equals("arabic")){
                    failbtn= "حسناً";
                }
                // BGmsg still at "0" means the lookup ran and matched nothing, so the not-found
                // text is shown; otherwise the exception message is shown.
                if (BGmsg.equals("0")){
                    //Invalid
                    g.Msgbox(fail, R.drawable.info,failbtn,FavoriteMarket.this);
                }else{
                    g.Msgbox(BGmsg, R.drawable.info,failbtn,FavoriteMarket.this);
                }
            }
        }
    }
}
