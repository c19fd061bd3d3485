/*
 * Runs the order-confirmation screen for the basket kept in Globals. It shows the chosen store,
 * lets the user pick a delivery address, an optional scheduled time and a note asking for change,
 * and then sends the order. Location comes from the fused location API once the Google API client
 * connects in onStart, and lastcoord feeds both the range check in getdistance and the order
 * header. The confirm button runs a chain of steps: wait for location, a range prompt, a
 * missing-item prompt, then either getvar, which checks the store's current hours through compare,
 * or sendorder directly for a scheduled order. sendorder fills headstr and detstr, which
 * SaveChanges posts, and a numeric reply switches the screen to the sent panel that welldone later
 * checks.
 */
package com.garlaren.efs_market;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own Google API connection callback and fused-location listener, so the
 * client built in onCreate reports connection events and position fixes straight back here.
 */
public class proceed extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener
{
    /**
     * Order header and detail strings. sendorder builds them on the UI thread and SaveChanges
     * reads them on its background thread, so they always hold the values of the latest send
     * attempt.
     */
    String headstr, detstr;
    /**
     * Shared Globals singleton that holds the basket, the current store, the user's addresses and
     * the server calls used throughout this screen.
     */
    Globals g;
    LinearLayout hurrr ;
    ImageView img,_back,timr;
    TextView mark,noaddress,addnewadd,waitingloc, ordid,ttimr,logogtxt,asap,addlbl;
    EditText rema,exchedit;
    Spinner address;
    RelativeLayout sent;
    Button proc,clo;
    Switch sch_in,exchswitch;
    LinearLayout pconf;
    ScrollView pconfs;
    ScrollView addpanel;
    /**
     * The last known position as "lat,lng", or blank before any fix. It starts from the
     * coordinates Globals kept, and each onLocationChanged call overwrites it.
     */
    String lastcoord=" ";
    private Location mLocation;
    private LocationManager mLocationManager;
    private LocationRequest mLocationRequest;
    /**
     * Millisecond intervals handed to the LocationRequest built in startLocationUpdates.
     */
    private long UPDATE_INTERVAL =1000;
    private long  FASTEST_INTERVAL = 2000;
    ImageView dropspin;

    /**
     * Set once in onCreate from the "lang" preference and used to pick the layout and most of the
     * texts built on this screen.
     */
    Boolean isArabic=false;
    boolean skipmaxrange=false;
    /**
     * Store timing row fetched by getvar. While it is null, the schedule check in the sch_in
     * listener falls back to the current mark's own sta_del and sto_del with a closed flag of "0".
     */
    ArrayList<HashMap<String, String>> vararr=null;
    // the blinker's timer and task; onStop cancels the timer and onRestart runs the task on a new one
    Timer myTimer;
    TimerTask blinkTask;
    /**
     * Set by sendorder when a send starts, so that a second tap cannot post the order twice. Only
     * a failed SaveChanges reply clears it, so after a successful send the order cannot go out
     * again from this screen.
     */
    Boolean checkassent=false;
    private GoogleApiClient mGoogleApiClient;
    private LocationManager locationManager;
    private LocationListener listener;
    TextView titleadd,bodyadd;
    ImageView bigimgadd,smallimgadd;
    /**
     * Request code matched in onRequestPermissionsResult to start location updates after the user
     * grants fine location.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 111;TextView dismissadd;
    @Override
    public void onBackPressed() {
        welldone();
    }

    private static final String TAG = "MAPstt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g = Globals.getInstance();
        lastcoord= g.getlastcoordinates();
        // The layout is picked by language. When Arabic is set, the Arabic layout replaces the
        // first one before any findViewById runs, so all the lookups below resolve against the
        // layout actually shown.
        setContentView(R.layout.activity_proceed);
        isArabic = g.GetPref("lang", this).equals("arabic");
        if (isArabic) {
            setContentView(R.layout.activity_proceed_ar);
        }
try{
    // The client is connected in onStart and disconnected in onStop. If building it throws, the
    // exception is swallowed and mGoogleApiClient stays null, which onStart checks before
    // connecting.
    mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build();
    mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
}catch (Exception ex){}

        dropspin=(ImageView)findViewById(R.id.dropspin);
        noaddress=(TextView) findViewById(R.id.noaddress);
        addnewadd=(TextView) findViewById(R.id.addnewadd);
        waitingloc=(TextView)findViewById(R.id.wlct);
        sch_in=(Switch) findViewById(R.id.switch1);
        exchswitch=(Switch) findViewById(R.id.exchswitch);
        asap= (TextView) findViewById(R.id.asap);
        proc =(Button) findViewById(R.id.reo);
        rema=(EditText) findViewById(R.id.rema);
        exchedit=(EditText) findViewById(R.id.excedit);
        address=(Spinner) findViewById(R.id.address);
        mark =(TextView) findViewById(R.id.dat);
        img=(ImageView) findViewById(R.id.img);
        _back=(ImageView) findViewById(R.id._back);
        pconfs= (ScrollView) findViewById(R.id.pconfs);
        sent= (RelativeLayout) findViewById(R.id.sent);
        ordid=(TextView) findViewById(R.id.ordid);
        clo=(Button) findViewById(R.id.clo);
        ttimr=(TextView) findViewById(R.id.ttimr);
        logogtxt=(TextView) findViewById(R.id.logotxt);
        timr=(ImageView) findViewById(R.id.timr);
        hurrr=(LinearLayout) findViewById(R.id.hurrr);
        addpanel=(ScrollView)findViewById(R.id.addscreen1) ;
        smallimgadd=(ImageView)findViewById(R.id.addimage1);
        bigimgadd=(ImageView)findViewById(R.id.addbigimage1);
        titleadd=(TextView)findViewById(R.id.addtitle1);
        bodyadd=(TextView)findViewById(R.id.addbody1);
        dismissadd=(TextView)findViewById(R.id.addbutton1);
        addlbl=(TextView)findViewById(R.id.textView3);



        // Shows either the address spinner or the no-address prompt, depending on whether the user
        // has saved addresses.
        filladdresses();
        // Both address prompts open the address editor. When it returns, onActivityResult reloads
        // the addresses and refills the spinner.
        noaddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addaddress();
            }
        });
        addnewadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addaddress();
            }
        });
        // The arrow image only opens the spinner's dropdown, so tapping it behaves the same as
        // tapping the spinner.
        dropspin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                address.performClick();
            }
        });
        address.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int spinner_pos, long id) {
                // Each row is one address map from Globals. Storing the selected row as the
                // current address is what lets sendorder read its add_id.
                HashMap<String, String> h1= (HashMap<String, String>) address.getItemAtPosition(spinner_pos);
                g.setcurrentaddress(h1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Store names hold line breaks as the two characters backslash and n. The replace turns
        // them into real newlines before display.
        mark.setText(g.getcurrentmark().get("FUL_NAM").toString().replace("\\n", "\n"));

        // The logo is fetched by the store's ID, or by its agentmark value when agentmarkname is
        // non-empty. In that case a courier line is also added under the name.
        String imid= g.getcurrentmark().get("ID").toString();
        if (!g.getcurrentmark().get("agentmarkname").equals(""))
        {
            imid= g.getcurrentmark().get("agentmark").toString();
            mark.setText(mark.getText() + "\nCourier at " + g.getcurrentmark().get("agentmarkname").toString());
        }
        new DownloadImageTask(img,250,250,false,this,null,g.getcurrentmark().get("img_ver").toString() , R.drawable.store,logogtxt,g.getAbreviation(g.getcurrentmark().get("FUL_NAM").toString())).execute("M"+ imid);

        // Store ID "4" gets a red notice saying orders to it are only tests. SaveChanges also
        // sends simulated confirmations for this store.
        if (g.getcurrentmark().get("ID").toString().equals("4"))
        {
            String noorder="";
            noorder=isArabic ? "إن هذا المتجر غير متوفر والطلب الحالي هو فقط للإختبار" : "This market is not available and the current order is for testing purpose" ;
            mark.setText( g.getcurrentmark().get("FUL_NAM").toString().replace("\\n", "\n") + "\n\n" + noorder);
            g.settextcolor(mark,this,R.color.red);
        }

        // The item count goes into the button text in both languages, and the closing bracket for
        // either form is added on the next line.
        String totitem=isArabic ? "إضغط لإرسال الطلب " +" (عدد السلع " +  g.getUserBasket().size()  : "Confirm Order" + "   (" + Globals.plurial(g.getUserBasket().size(), "Item")  ;
        proc.setText( totitem + ")");
        // Every second the blinker toggles the waiting-for-location label. Once waitingloc has any
        // tag, meaning a fix arrived or the user chose to send without one, the label is kept
        // hidden.
        myTimer = new Timer();
                                    myTimer.scheduleAtFixedRate(blinkTask = new TimerTask() {

                                        @Override
                                        public void run() {
                                            // Visibility changes have to run on the UI thread,
                                            // while Timer runs its tasks on its own background
                                            // thread.
                                            runOnUiThread(new TimerTask() {

                                                @Override
                                                public void run() {
                                                    if (waitingloc.getTag()==null)
                                                    {
                                                     waitingloc.setVisibility(waitingloc.isShown() ? View.INVISIBLE : View.VISIBLE);}
                                                    else
                                                    {
                                                        waitingloc.setVisibility(View.INVISIBLE);
                                                    }
                                                    // Blink here
                                                }});
                                        }

                                    }, 0, 1000);
        // Turning the switch on while no time is chosen (asap tag null) does not leave it on. The
        // switch is unchecked, a date and then a time are asked for, and only a valid pick turns
        // it back on. Turning it off, or any change while a time is already set, resets the label
        // to ASAP and clears the tag, so sendorder sends null as the schedule.
        sch_in.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked  && asap.getTag()==null)
                {
                    // Unchecking re-enters this listener through its else branch, which resets the
                    // label and tag before the dialogs open.
                    sch_in.setChecked(false);
                    g.expand(hurrr, 700, 0);
                    String cancel = (isArabic) ? "إلغاء اللأمر" : "Cancel";
                    String settime = (isArabic) ? "تحديد الوقت" : "Set Time";
                    Button rvb = g.askdate(cancel, settime, proceed.this);
                    // askdate returns its confirm button with a tag array that holds the
                    // DatePicker at index 0 and its dialog at index 1. asktime below uses the same
                    // layout with a TimePicker.
                    final DatePicker dt = (DatePicker) ((Object[]) rvb.getTag())[0];
                    final AlertDialog alrt = (AlertDialog) ((Object[]) rvb.getTag())[1];
                    rvb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Date nowdate =new Date();
                            alrt.dismiss();
                            // A picked date that is already past is rejected here, before the time
                            // dialog is even shown.
                            if (nowdate.after(g.GetDatePickerDate(dt)))
                            {
                                String b = (isArabic) ? "لا يمكنك تحديد الطلب في وقت سابق"  :"Delivery Date cannot be set in the past";
                                String o = (isArabic)?"حسناً":"Ok";
                                g.Msgbox(b, R.drawable.error, o, proceed.this);
                            }
                            else
                            {
                                String cancel = (isArabic) ? "إلغاء اللأمر" : "Cancel";
                                String settime = (isArabic) ? "حفظ التغييرات" : "Set Time";
                                Button rvbtime = g.asktime(cancel, settime, proceed.this);
                                final TimePicker tpick = (TimePicker) ((Object[]) rvbtime.getTag())[0];
                                final AlertDialog alrt1 = (AlertDialog) ((Object[]) rvbtime.getTag())[1];
                                rvbtime.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alrt1.dismiss();
                                        // The tag is set before the switch is re-checked so that
                                        // the listener skips the date dialog. Its else branch then
                                        // resets the text and tag, and the lines below overwrite
                                        // them with the chosen time.
                                        asap.setTag(1);
                                        sch_in.setChecked(true);
                                        Integer hourOfDay = tpick.getCurrentHour();
                                        // Clock times are compared only when the picked day is
                                        // today, using fractional hours. For example, at 14:40 now
                                        // (14.667), a pick of 14:30 (14.5) is refused as past.
                                        if ( g.Fdate(nowdate, "yyyyMMdd").equals(g.Fdate(g.GetDatePickerDate(dt), "yyyyMMdd"))  && tpick.getCurrentHour() + tpick.getCurrentMinute() / 60.0F < nowdate.getHours() + nowdate.getMinutes() / 60.0F)
                                        {
                                            sch_in.setChecked(false);
                                            sch_in.setTag(null);
                                            String b = (isArabic) ? "لا يمكنك تحديد الطلب في وقت سابق"  :"Delivery Date cannot be set in the past";
                                            String o = (isArabic)?"حسناً":"Ok";
                                            g.Msgbox(b, R.drawable.error, o, proceed.this);
                                        }
                                        else
                                        {
                                            // Both branches call compare with isscheduled true, so
                                            // the picked time replaces the device clock. For
                                            // example, 18:45 is passed as 18.75. A false result
                                            // unchecks the switch, shows the store's delivery
                                            // hours and keeps the ASAP state.
                                            if (vararr==null){
                                                if (!compare(g.getcurrentmark().get("sta_del").toString(), g.getcurrentmark().get("sto_del").toString(), ttimr, timr,"0","", true,tpick.getCurrentHour().floatValue() + tpick.getCurrentMinute().floatValue() / 60.0F, isArabic)) {
                                                    sch_in.setChecked(false);
                                                    sch_in.setTag(null);
                                                    String b = (isArabic) ? "إن وقت التوصيل في \n " + g.getcurrentmark().get("FUL_NAM") + " \nهو فقط من الساعة  " + g.getcurrentmark().get("sta_del").toString() + " إلى " + g.getcurrentmark().get("sto_del").toString() : "Delivery times for " + g.getcurrentmark().get("FUL_NAM") + " is only from " + g.getcurrentmark().get("sta_del").toString() + " to " + g.getcurrentmark().get("sto_del").toString();
                                                    String o = (isArabic) ? "حسناً" : "Ok";
                                                    g.Msgbox(b, R.drawable.deliver, o, proceed.this);
                                                    return;
                                                }
                                            }
                                            else{
                                                if (!proceed.compare(vararr.get(0).get("sta_del").toString(), vararr.get(0).get("sto_del").toString(),  ttimr, timr,vararr.get(0).get("clo"),vararr.get(0).get("clo_rem"), true,tpick.getCurrentHour().floatValue() + tpick.getCurrentMinute().floatValue() / 60.0F,  isArabic)) {
                                                    sch_in.setChecked(false);
                                                    sch_in.setTag(null);
                                                    String b = (isArabic) ? "إن وقت التوصيل في \n " + g.getcurrentmark().get("FUL_NAM") + " \nهو فقط من الساعة  " + g.getcurrentmark().get("sta_del").toString() + " إلى " + g.getcurrentmark().get("sto_del").toString() : "Delivery times for " + g.getcurrentmark().get("FUL_NAM") + " is only from " + g.getcurrentmark().get("sta_del").toString() + " to " + g.getcurrentmark().get("sto_del").toString();
                                                    String o = (isArabic)?"حسناً":"Ok";
                                                    g.Msgbox(b, R.drawable.deliver, o, proceed.this);
                                                    return;
                                                }
                                            }

                                            // Converts the 24-hour pick to 12-hour form. For
                                            // example, 14 becomes 2 PM, 12 becomes 0 and then 12
                                            // PM, and 0 becomes 12 AM.
                                            String a_p = "AM";
                                            if (tpick.getCurrentHour() >= 12) {
                                                hourOfDay -= 12;
                                                a_p = "PM";
                                            }
                                            if (hourOfDay == 0) hourOfDay = 12;

                                            if (isArabic)
                                            {
                                                a_p=a_p.equals("AM")?"ص":"م";
                                            }
                                            // The visible label shows the date and the 12-hour
                                            // time. The Arabic form re-renders the date through
                                            // Fdatearabic and uses the Arabic AM/PM letters set
                                            // just above.
                                            String tg = g.Fdate(g.GetDatePickerDate(dt), "E, MMM dd,yyyy ") + "at " + String.format("%02d", hourOfDay) + ":" + String.format("%02d", tpick.getCurrentMinute()) + " " + a_p;
                                            if (isArabic)
                                            {
                                                tg=g.Fdatearabic(g.Fdate(g.GetDatePickerDate(dt), "dd/MM/yyyy hh:mm:ss a "),"E, MMM dd,yyyy ") + "على الساعة " + String.format("%02d", hourOfDay) + ":" + String.format("%02d", tpick.getCurrentMinute()) + " " + a_p;
                                            }
                                            asap.setText(tg);
                                            // The tag is the schedule value that sendorder sends.
                                            // The colons are written as "@@", the same
                                            // substitution sendorder makes for item remarks. For
                                            // example, 14:05 gives the date followed by "
                                            // 02@@05@@00 PM".
                                            asap.setTag(g.Fdate(g.GetDatePickerDate(dt), "MM/dd/yyyy") + " " + String.format("%02d", hourOfDay) + "@@" + String.format("%02d", tpick.getCurrentMinute()) + "@@" + "00" + " " + (tpick.getCurrentHour() >= 12 ? "PM" : "AM"));
                                        }
                                    }
                                });

                            }

                        }
                    });
                }
                else
                {
                    asap.setText(isArabic ? "في أسرع وقت ممكن" : "As soon as possible");
                    asap.setTag(null);
                }
            }
        });
        // Checking the switch opens the currency dialog, and the notes the user picks become a
        // text in exchedit that sendorder appends to the remark. Unchecking the switch clears that
        // text.
        exchswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    String mm =(isArabic) ? "حدد العملة الموجودة" : "Select the currency that you have";
                    String okk = (isArabic)?"حفظ التغييرات" : "Save";
                    String cancel = (isArabic)?"إلغاء الأمر" : "Cancel";
                    Button btn = g.askexch(mm ,okk , cancel , proceed.this);
                    // askexch's tag array holds the save button, the dialog and then eight
                    // checkboxes, in the order they are read below.
                    final Button okfk = (Button) ((Object[]) btn.getTag())[0];
                    final AlertDialog dg = (AlertDialog) ((Object[]) btn.getTag())[1];
                    final CheckBox exc100000 = (CheckBox) ((Object[]) btn.getTag())[2];
                    final CheckBox exc50000 = (CheckBox) ((Object[]) btn.getTag())[3];
                    final CheckBox exc20000 = (CheckBox) ((Object[]) btn.getTag())[4];
                    final CheckBox exc10000 = (CheckBox) ((Object[]) btn.getTag())[5];
                    final CheckBox exc100 = (CheckBox) ((Object[]) btn.getTag())[6];
                    final CheckBox exc50 = (CheckBox) ((Object[]) btn.getTag())[7];
                    final CheckBox exc20 = (CheckBox) ((Object[]) btn.getTag())[8];
                    final CheckBox exc10 = (CheckBox) ((Object[]) btn.getTag())[9];

                    okfk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                // Each ticked box adds a separator and its label, so logs always
                                // starts with a separator. substring(3) then drops its first three
                                // characters. For example, ticking 50 and 10 gives " Or 50 Or 10"
                                // and then " 50 Or 10".
                                String logs="";
                                if (exc100000.isChecked())
                                {
                                    logs += (isArabic ? " أو " : " Or ") + exc100000.getText();
                                }
                                if (exc50000.isChecked())
                                {
                                    logs += (isArabic ? " أو " : " Or ")  + exc50000.getText();

                                }
                                if (exc20000.isChecked())
                                {
                                    logs += (isArabic ? " أو " : " Or ")  + exc20000.getText();

                                }
                                if (exc10000.isChecked())
                                {
                                    logs += (isArabic ? " أو " : " Or ") + exc10000.getText();

                                }
                                if (exc100.isChecked())
                                {
                                    logs += (isArabic ? " أو " : " Or ")  + exc100.getText();

                                }
                                if (exc50.isChecked())
                                {
                                    logs += (isArabic ? " أو " : " Or ")  + exc50.getText();

                                }
                                if (exc20.isChecked())
                                {
                                    logs += (isArabic ? " أو " : " Or ")  + exc20.getText();

                                }
                                if (exc10.isChecked())
                                {
                                    logs += (isArabic ? " أو " : " Or ")  + exc10.getText();

                                }
                                // If no box is ticked, substring(3) on the empty string throws.
                                // The catch then shows the save-error box, and the dialog stays
                                // open with the switch still on.
                                logs=(isArabic ? "يرجى إرسال  صرافة التالي " : "Please send the change for the following " )  + logs.substring(3);
                                exchedit.setText(logs);
                                dg.dismiss();
                            }
                            catch (Exception e1)
                            { String msg=(isArabic ) ? "حدث خطأ أثناء حفظ التعديلات" : "Error Appeared while saving";
                                String ok=isArabic ? "حسناً" : "Ok";
                                g.Msgbox(msg, R.drawable.error, ok, proceed.this);
                            }
                        }
                    });
                }
                else
                {
                    exchedit.setText("");
                }
            }
        });

        // With no location yet, the first tap warns and marks waitingloc with an empty-string tag,
        // and a second tap sends without a location. With a location, a position that is out of
        // range or cannot be checked asks for confirmation first.
        proc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals g = Globals.getInstance();
                // Picks up any position Globals may have stored since onCreate before deciding
                // that none is known.
                if (lastcoord.trim().equals(""))
                {lastcoord=g.getlastcoordinates();}
                if (lastcoord.trim().equals(""))
                {
                    if (waitingloc.getTag()==null)
                    { String waitr=(isArabic) ? " إنتظر تحديد الموقع أو إضغط مجدداً لإرسال الطلب من دونه" : "Wait for location or press again to send the order without it!";
                        String donn=(isArabic)?"حسناً" : "Ok";
                        g.Msgbox(waitr, R.drawable.location, donn, proceed.this);
                        // The non-null tag both stops the blinker and lets the next tap go on to
                        // proceedss.
                        waitingloc.setTag("");
                    }
                    else{

                        proceedss();
                    }
                }
                else
                {
                    String msg="";
                    String okf="";
                    String cncl="";
                    // getdistance returns false when the position is beyond maxran and also when
                    // the store has no coordinates or they fail to parse. All of these cases get
                    // the same warning prompt.
                    if (!getdistance())
                    {
                        msg="You current location is beyound the max delivery range. Are you sure you want to send order? It may be rejected.";
                        okf="Send";
                        cncl="Cancel";
                        if (g.GetPref("lang", proceed.this).equals("arabic")) {
                            msg = "إن موقعك يتخطى نطاق التسليم. هل فعلاً تريد أن ترسل الطلب.  من الممكن إلغائه.  ";
                            okf = "نعم";
                            cncl = "إلغاء الأمر";
                        }
                        // AskMess returns its confirm button with the dialog as its tag. Replacing
                        // the button's listener makes confirming dismiss the dialog and go on to
                        // proceedss.
                        Button rvb = g.AskMess(msg, R.drawable.location, okf, cncl, proceed.this, 2);
                        final Button send= rvb;
                        final AlertDialog dg = (AlertDialog) rvb.getTag();
                        send.setOnClickListener(new View.OnClickListener() { @Override
                        public void onClick(View v)
                        {dg.dismiss(); proceedss();}});
                    }
                    else {proceedss();}
                }


            }

            // Warns about basket items that are missing from this store's item list, then routes
            // the order. An ASAP order (no asap tag) first has the store's current hours checked
            // by getvar. A scheduled order goes straight to sendorder, because its time was
            // already checked when it was picked.
            void proceedss(){
                Globals g = Globals.getInstance();
                String notin = "";
                // Any non-null result is treated as a list of missing items, and the user must
                // confirm before the order continues.
                ArrayList<Map<String, String>> items = Globals.ItemsNotInSecond(g.getUserBasket(), g.getAllItems(), "id");
                String nout ="";
                if (items != null)
                {
                    for (Map<String, String> i : items) {notin += "\n" + i.get("IName")  ;}
                    if (isArabic) {nout="إن " +String.valueOf(items.size())  + "من هذه السلع غير موجودة في هذا المتجر. هل فعلاً تريد إرسال الطلب";
                    }
                    else{
                        nout = "" + String.valueOf(items.size()) + " of these items are not available in this store."+ "\n" + notin + "\n\n" + "Continue Order?";
                    }
                    String cncl=(isArabic) ? "إلغاء اللأمر" : "Cancel";
                    String dne=(isArabic)?"نعم" : "Yes";
                    Button rvb = g.AskMess(nout, R.drawable.question, dne, cncl, proceed.this, 2);
                    final Button send= rvb;
                    final AlertDialog dg = (AlertDialog) rvb.getTag();
                    send.setOnClickListener(new View.OnClickListener() { @Override
                    public void onClick(View v)
                    {dg.dismiss(); if (asap.getTag()==null)
                    {getvar(); }
                    else
                    {sendorder();}}});

                }
                else{  if (asap.getTag()==null)
                { getvar(); }
                else
                {sendorder();}}
            }
        });

        _back.setOnClickListener(new View.OnClickListener()
        {@Override
        public void onClick(View v){ onBackPressed(); }});
        clo.setOnClickListener(new View.OnClickListener()
        {   @Override
        public void onClick(View v)
        {  onBackPressed(); }});
    }

    /**
     * Parses both positions from "lat,lng" strings and compares their distance, in meters from
     * Location.distanceTo, with the store's maxran. For example, 1200 against a maxran of 1500 is
     * in range. Empty store coordinates, a blank or malformed lastcoord, or a missing maxran all
     * leave the result false.
     */
    private boolean getdistance()
    {
        boolean ok=false;
        try{
            if (!g.getcurrentmark().get("COORD").toString().equals(""))
            {
                Double disend=0.0;
                String []markcor= g.getcurrentmark().get("COORD").toString().split(",");
                Location  markloc=  new Location("");
                markloc.setLatitude(Double.valueOf(markcor[0]));
                markloc.setLongitude(Double.valueOf(markcor[1]));
                String []mecor= lastcoord.split(",");
                Location  meloc=  new Location("");
                meloc.setLatitude(Double.valueOf(mecor[0]));
                meloc.setLongitude(Double.valueOf(mecor[1]));
                disend= Double.valueOf(String.valueOf(meloc.distanceTo(markloc)));
                if (disend < Double.valueOf(g.getcurrentmark().get("maxran").toString())){ok=true;}
                else{ok=false;}
            }
        }
        catch (Exception ex){}
        return ok;
    }

    /**
     * With no saved address, it offers the address editor and posts nothing. Otherwise it builds
     * headstr by replacing placeholder words in a lowercased template with values, builds detstr
     * as one bracketed row per basket item, and then starts SaveChanges.
     */
    void sendorder()
    {
        Boolean noaddressval;
        // The same saved-address test that filladdresses uses to choose between the prompt and the
        // spinner.
        if (!g.getuserAddresses().equals(null) && g.getuserAddresses().size()>0){noaddressval=false;} else {noaddressval=true;}

        if (noaddressval) { g.GetPref("lang", this).equals("arabic");
                String dne=(isArabic)?"إلغاء الأمر" : "Cancel";
            String cncl=(isArabic) ? "إدخال العنوان" : "Enter Address";
            String m=noaddress.getText().toString();
            // Here the dialog's confirm button carries the "Enter Address" label, and pressing it
            // opens the address editor.
            Button rvb = g.AskMess(m, R.drawable.location, cncl,dne  , proceed.this, 2);
            final Button send= rvb;
            final AlertDialog dg = (AlertDialog) rvb.getTag();
            send.setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View v)
            {dg.dismiss();addaddress();}});}
        else
        {

            // A second tap arriving while a send is running, or after one succeeded, returns here
            // without posting again.
            if (checkassent){return;}
            checkassent=true;
            // Quotes and semicolons are turned into spaces in the remark field itself, so the user
            // sees the cleaned text. A hyphen is written as '|'.
            rema.setText(rema.getText().toString().replace("'"," "));
            rema.setText(rema.getText().toString().replace(";"," "));
            rema.setText(rema.getText().toString().replace("-","|"));
            List<Map<String, String>> basket = g.getUserBasket();
            // Lowercasing makes ADD_ID match the "add_id" replaced below. The placeholders @id,
            // @rat and @token are not replaced here and go out as written.
            headstr= "(@coord,@id, uses, getdate(), rema, sch_in, mark_id, ADD_ID, @rat, @token )".toLowerCase();
            // The replacements run over the whole string in order, so each placeholder word is
            // swapped once for its value. Here "uses" becomes the user id from the preferences.
            headstr=headstr.replace("uses",  g.GetPref("id", this));
            String reem= (rema.getText().toString());
            if (!exchedit.getText().toString().trim().equals(""))
            {
                if (reem.equals(""))
                {reem= exchedit.getText().toString().trim();}
                else{reem+= "\n" + exchedit.getText().toString().trim();}
            }

            // An empty remark is sent as a bare null. Otherwise it is quoted after quotes and
            // colons are dropped. For example, the remark "ring twice" with a change note gives
            // 'ring twice', then a newline, then the note.
            reem=(reem.equals("")) ? "null" : "'" + reem.replace("'", "").replace(":", "") + "'";
            headstr=headstr.replace("rema",reem);
            String s=lastcoord;
            if (s.trim().equals(""))
            {lastcoord=g.getlastcoordinates(); s=lastcoord;}
            // Checks Globals once more before giving up on a position. A blank position is sent as
            // a bare null and a known one as a quoted "lat,lng".
            s=(s.trim().equals(""))?"null":"'" + s +  "'";
            headstr=headstr.replace("@coord", s);
            headstr=headstr.replace("mark_id",  g.getcurrentmark().get("ID").toString());
            // The address id comes from the spinner row last stored by the selection listener.
            headstr=headstr.replace("add_id", g.getcurrentaddress().get("add_id").toString());

            // A scheduled order sends the asap tag quoted, while an ASAP order sends null.
            String sdch=(asap.getTag()!=null ) ? " '"+ asap.getTag().toString() +"'" : "null";
            headstr=headstr.replace("sch_in",sdch);
            detstr=""  ;
            for (Map<String,String> i : basket)
            {
                // a quote is doubled as SQL literals want it; ';' and ':' would split the payload, so ';' goes as the remark's does and ':' as "@@"
                String remi = "'" + i.get("rema").toString().replace("'", "''").replace(";", " ").replace(":", "@@") + "'";
                remi=(remi.trim().equals(""))?"null":remi;
                String price= i.get("pric").toString();
                // fall back to the default price when the item price is below 1
                if (Float.valueOf(price)<1  && Float.valueOf(g.getfloat(i.get("defpric").toString()))>0){ price= i.get("defpric").toString();}
                // Each item adds ",( @id, id,qua,price,remark)", and the leading comma is cut
                // next. For example, two items give "( @id, 12,2,3.5,''),( @id, 7,1,1,'no ice')".
                detstr+=",( @id, " + i.get("id").toString() + "," + i.get("qua").toString().toLowerCase() + ","  + price + "," + remi + ")";
            }
            detstr=detstr.substring(1);
            new SaveChanges(this).execute();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastcoord=Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude());
        waitingloc.setText((isArabic)  ? "تم تحديد الموقع" : "Location is Set");
        // shown once, on the first fix
        if (!Integer.valueOf(1).equals(waitingloc.getTag()))
            Toast.makeText(this, (isArabic ) ? "تم تحديد الموقع" : "Location is Set", Toast.LENGTH_LONG).show();
        waitingloc.setTag(1);
    }


    /**
     * The sent panel becomes visible only after SaveChanges receives an order id. In that case the
     * basket is emptied and MainActivity is brought back with CLEAR_TOP, closing the screens above
     * it. Otherwise the screen just closes and the basket is kept.
     */
    void welldone()
    {
        if (sent.isShown()){
            List<Map<String, String>> basket = g.getUserBasket();
            basket.clear();
            g.setUserBasket(basket);
            Intent h = new Intent(this, MainActivity.class);
            h.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(h);}
        else
        {finish();}
    }



    /**
     * Fetches the store's timing row into vararr in the background, then checks it on the UI
     * thread against the current clock. If the store is closed, compare has already written the
     * reason into ttimr, and the hint panel is shown with a tip to schedule. If it is open, the
     * order goes to sendorder, and if nothing was fetched an error is shown.
     */
    public void getvar() {
        AsyncTask<Void, Void, String> sf = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    vararr = g.GETDATA("getmarkvar", "getdata", "id:" + g.getcurrentmark().get("ID").toString(), proceed.this);
                } catch (Exception ex) {
                    return null;
                }
                return null;
            }
            @Override
            protected void onPostExecute(String result) {

                if (vararr != null)
                {  if (!proceed.compare(vararr.get(0).get("sta_del").toString(), vararr.get(0).get("sto_del").toString(),  ttimr, timr,vararr.get(0).get("clo"),vararr.get(0).get("clo_rem"), false,null,  isArabic))
                {
                    hurrr.setVisibility(View.VISIBLE);
                    String lermor=(isArabic ? "يمكنك جدولة تاريخ إستلام الطلب لوقت لاحق عبر الضغط على جدولة الإستلام لتاريخ معيّن" : "\nYou can schedule the delivery to the next time by pressing bellow on Schedule Delivery To Date " );
                    // The scheduling tip is appended only once, however many times the user
                    // retries.
                    if (!ttimr.getText().toString().contains(lermor))
                    {
                        ttimr.setText(ttimr.getText() + "\n" + lermor);
                    }
                    g.expandwrap(hurrr, 700,rema);

                }
                else
                {sendorder();}
                }
                else
                {g.Msgbox("Something went wrong\nThe order cannot be sent", R.drawable.error, (isArabic) ? "حسناً" : "Ok", proceed.this);}
            }};
        // From Honeycomb on, execute() runs tasks one after another on a single thread. The thread
        // pool keeps this check from waiting behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {sf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);}
        else {sf.execute();}
    }

    /**
     * Decides whether a store is open at a time given as fractional hours. It writes a status line
     * to tv and an icon to img for the closed and opening-soon cases. cls and cle are "HH:mm"
     * opening and closing times, and isscheduled swaps the device clock for scheduled. It returns
     * false when closed is "true" or when any parse throws, for example a time without a colon.
     */
    public static boolean compare(String cls, String cle, TextView tv, ImageView img, String closed, String closemessage,Boolean isscheduled, Float scheduled,  Boolean isArabic) {
        try{
            String markname = Globals.getInstance().getcurrentmark().get("FUL_NAM").toString();
            if (closed.equals("true"))
            {
                markname+="\n" + (isArabic ? "هو مغلق مؤقتاً" : "is temporary closed");
                if (!closemessage.equals("")) {markname += "\n " + closemessage;}
                tv.setText(markname);
                img.setImageResource(R.drawable.closed);
                return false;
            }

            // For example, "08:30" becomes 8.5. Equal opening and closing times count as open
            // around the clock, and no text is written in that case.
            Float ts = Float.valueOf(Integer.valueOf(cls.split(":")[0]) + Integer.valueOf(cls.split(":")[1])/60.0F);
            Float te = Float.valueOf(Integer.valueOf(cle.split(":")[0]) + Integer.valueOf(cle.split(":")[1])/60.0F);
            if (ts.floatValue()==te.floatValue()){return true;}
            // The device clock is formatted as HH:mm in the US locale so that its digits always
            // parse as integers.
            String ActualTime = new SimpleDateFormat("HH:mm", Locale.US).format(Calendar.getInstance().getTime());;
            Float tn  = Float.valueOf(Integer.valueOf(ActualTime.split(":")[0]) + Integer.valueOf(ActualTime.split(":")[1])/60.0F);
            if (isscheduled)
            {tn=scheduled;}

            // In a same-day window, open means ts <= tn < te. In the quarter hour before opening
            // the text says the store opens soon. For example, 08:50 (8.833) with ts 9 shows that
            // text and still returns false.
            if (ts < te){
                if (tn < ts)
                {
                    if (ts - tn<0.25)
                    {
                        tv.setText(markname+ "\n " + (isArabic ? "سيفتح قريباً على الساعة " : "will open soon at") + cls);
                        img.setImageResource(R.drawable.hist);
                    }
                    else
                    {
                        tv.setText((isArabic) ? "يفتح " +markname+  "\n من الساعة " + cls + " إلى الساعة " + cle  : markname+  "\n opening hours is from " + cls + " to " + cle);
                        img.setImageResource(R.drawable.closed);
                    }
                }
                else
                {
                    if (tn>te)
                    {
                        tv.setText(markname+  "\n" + (isArabic ? "مغلق من الساعة" : "has already closed at ") + cle );
                        img.setImageResource(R.drawable.closed);
                    }
                    else{
                        if (tn<te && tn>=ts)
                        { if (te-tn<0.25){return true;}
                        }
                        else{
                            tv.setText((isArabic) ? "يفتح " +markname+  "\n من الساعة " + cls + " إلى الساعة " + cle  : markname+  "\n opening hours is from " + cls + " to " + cle);
                            img.setImageResource(R.drawable.closed);
                        }
                    }
                }
                // The texts above only set the display. This comparison gives the answer for every
                // same-day case that reaches it.
                return (ts <= tn.floatValue()) && te.floatValue() > tn.floatValue();
            }
            else // opening hours span midnight
            {
                // For example, with ts 18 and te 2: 17.9 is opening soon and returns false, and
                // 1.8 falls in the last quarter hour before closing and returns true.
                if ((tn > ts - 0.25f) && (tn < ts))
                {
                    tv.setText((isArabic ?  "سيفتح "  + markname+  "\n قريبا على الساعة " : markname+ "\n will open soon at ") + cls);
                    img.setImageResource(R.drawable.hist);
                    return false;
                }else{
                    if (tn<te && tn.floatValue()>=te.floatValue() - 0.25f)
                {return true;}
                   else{
                        // An afternoon time counts as open from ts on (20 is true, 15 is false).
                        // Any other time counts as open up to te (1 is true, 10 is false).
                        if (tn < 24  && tn>12)
                        {
                            if (tn<ts)
                            {tv.setText((isArabic) ? "يفتح " +markname+  "\n من الساعة " + cls + " إلى الساعة " + cle  : markname+  "\n opening hours is from " + cls + " to " + cle);
                                img.setImageResource(R.drawable.closed);
                                return false;}
                            else{return true;}
                        }
                        else
                        {
                            if (tn>te) {
                                tv.setText((isArabic) ? "يفتح " +markname+  "\n من الساعة " + cls + " إلى الساعة " + cle  : markname+  "\n opening hours is from " + cls + " to " + cle);
                                img.setImageResource(R.drawable.closed);
                                return false;
                            }
                            else
                            { return true;

                            }

                        }
                    }
                }}
        }
        catch (Exception ex){ex.printStackTrace();return false;}
    }

    /**
     * Shows either the no-address prompt or the spinner and its arrow. It then binds Globals'
     * address list through a SimpleAdapter that copies the APP_DES, Phones and FULADD values into
     * each row's views. Any exception is swallowed, leaving the spinner unchanged.
     */
    void filladdresses()
    {
        try
        {
            Boolean noaddressval;
            if (!g.getuserAddresses().equals(null) && g.getuserAddresses().size()>0){noaddressval=false;} else {noaddressval=true;}
            if (noaddressval)
            {
                noaddress.setVisibility(View.VISIBLE);
                address.setVisibility(View.GONE);
                dropspin.setVisibility(View.GONE);
            }
            else
            {
                noaddress.setVisibility(View.GONE);
                address.setVisibility(View.VISIBLE);
                dropspin.setVisibility(View.VISIBLE);
            }
            String[] from = {"APP_DES","Phones","FULADD"};
            int[] to = {R.id.addnam,R.id.Pho,R.id.adddet}; // by Id
            SimpleAdapter s;
            if (isArabic)
            {s = new SimpleAdapter(this, g.getuserAddresses(), R.layout.addressdetailsarabic, from, to);}
            else
            {s = new SimpleAdapter(this, g.getuserAddresses(), R.layout.addressdetails, from, to);}

            address.setAdapter(s);
        }catch (Exception ex){}
    }

    /**
     * Opens the address editor in "New" mode with address id "0" under request code 1, which
     * onActivityResult answers by reloading the addresses.
     */
    void addaddress()
    {
        Intent h = new Intent(this, upd_Address_Market.class);
        h.putExtra("fulname", g.GetPref("fullname",this).toString());
        h.putExtra("inttyp","New");
        h.putExtra("id",g.GetPref("id",this).toString());
        h.putExtra("addid","0");
        startActivityForResult(h, 1);}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The reload runs for any result code, so cancelling the editor also refetches the
        // addresses.
        if (requestCode == 1) {new CheckProfile(this).execute();}
    }


    /**
     * Posts the order built by sendorder while a progress dialog is shown. A numeric reply is
     * taken as the order id and switches the screen to the sent panel. Any other reply, including
     * an exception's message, shows an error and clears checkassent so the user can send again.
     */
    class SaveChanges extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog progressDialog;
        String BGmsg;


        public SaveChanges(Context b)
        {super();
            progressDialog = customloading.ctor(b,
                    (g.GetPref("lang", proceed.this).equals("arabic")) ? ("إرسال الطلب إلى المتجر") : ("Sending Request To Market"));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog.show();
            this.BGmsg="";
        }

        @Override
        protected Void doInBackground(Void... params) {
            Globals g = Globals.getInstance();
            try

            {
                // headstr and detstr travel as values in one ';'-separated key:value string,
                // together with the time difference from Globals.
                BGmsg = g.WRITEDATAW("sendordercoord","insertdata","hea:" + headstr  + ";det:" + detstr + ";timdif:" + g.getmindiff()  +  ";token",  proceed.this)  ;
            }

            catch (Exception ex) {
                // String.valueOf turns a null exception message into the text "null", so BGmsg is
                // never null when isnumeric reads it.
                BGmsg = String.valueOf(ex.getMessage()) ;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            this.progressDialog.dismiss();
            if (g.isnumeric(BGmsg)) {
                // The sent panel replaces the form, and its visibility is what welldone checks to
                // decide whether to clear the basket.
                sent.setVisibility(View.VISIBLE);
                pconfs.setVisibility(View.GONE);
                ordid.setText(BGmsg);

                // For the test store, two confirmid tasks run 30 and 60 seconds later. They post
                // conftype "c" and then "d" for the new order id.
                if (g.getcurrentmark().get("ID").toString().equals("4"))
                { String ok=(isArabic) ? "حسناً" : "Ok";
                    String notif="";
                    notif=isArabic ? "إن هذا الطلب هو فقط للتجربة\nإن الإشعارات التي ستراها هي فقط نسخة للتعلم، وستساعدك لترى كيف سيتم الطلب في الوقت اللاحق.\nعندما يصل الطلب إلى المتجر سيقوم المسؤول هناك بتأكيد الطلب وتحديد وقت التسليم.\nيمكنك متابعة حالة الطلب من الشاشة الرئيسيّة أو شاشة الطلبات السابقة." :
                            "This is a test order.\nThe current request is virtual, and messages you will receive is only a simulation on how you will get your notifications later.\nWhen the request arrives to the market, the responsible there will confirm your order and assign the delivery time.\n\nYou can follow up your status on the main menu or in previous orders screen.";
                    g.Msgbox(notif, R.drawable.location, ok, proceed.this);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new confirmid(BGmsg,"c").execute();
                        }
                    }, 30000);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new confirmid(BGmsg,"d").execute();
                        }
                    }, 60000);

                }

            } else {
                String ok=(isArabic) ? "حسناً" : "Ok";
                String notif="Something went wrong\nThe order cannot be sent";
                g.Msgbox(notif, R.drawable.error, ok, proceed.this);
                checkassent=false;
            }

        }
    }
    /**
     * Posts one confirmation step for an order id, passing no context, and then asks
     * MainActivity's current instance to refresh its text.
     */
    class confirmid extends AsyncTask<Void, Void, Void> {

        Globals g;
        String BGmsg;
        String id;
        String conftype;
        public confirmid(String id,String conftype)
        {   this.id=id;
            this.conftype=conftype;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.BGmsg="";
        }

        @Override
        protected Void doInBackground(Void... params) {
            Globals g = Globals.getInstance();
            try{BGmsg = g.WRITEDATAW("confirmid","insertdata","id:"+id+";conftype:" + conftype + ";time:5 Minutes;timdif:" + g.getmindiff()  +  ";token", null);} catch(Exception ex) {BGmsg=String.valueOf(ex.getMessage());}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            MainActivity.getInstace().updateTheTextView();
        }
    }

    /**
     * Shows the settings prompt when neither GPS nor network location is on, and returns whether
     * either one is on.
     */
    private boolean checkLocation()
    {
        if(!isLocationEnabled())
            showAlert();
        return isLocationEnabled();
    }
    /**
     * The positive button opens the system location settings, and the negative button only closes
     * the dialog.
     */
    private void showAlert()
    {
        String msg="Your Locations Settings is set to 'Off'.\nPlease Enable Location to view nearest markets list";
        String yes="Enable Location";
        String no="Cancel";
        if (isArabic)
        {
            msg="لم يتم السماح لرؤية الموقع بعد\n يرجى السماح لتتمكن من رؤية المتاجر القريبة";
            yes="تفعيل السماح";
            no="إلغاء الأمر";
        }
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Enable Location")
                .setMessage(msg)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){}
                });
        dialog.show();
    }

    /**
     * Fetches the LocationManager again on each call and reports true when either the GPS or the
     * network provider is enabled.
     */
    private boolean isLocationEnabled()
    {
        locationManager = (LocationManager) this.getSystemService(this.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Location updates start once fine location is granted under code 111. A denial only shows a
     * toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                } else {
                    Toast.makeText(this, isArabic ? "تم رفض رؤية الموقع" : "Location Permission was denied", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Reloads the user's details after the address editor returns. It replaces Globals' addresses
     * only when the fetch returns rows, then refills the spinner on the UI thread.
     */
    class CheckProfile extends AsyncTask<Void, Void, Void> {
        /**
         * The progress dialog is built when the task is created, which is on the UI thread inside
         * onActivityResult.
         */
        private ProgressDialog progressDialog = customloading.ctor(  proceed.this,
                (g.GetPref("lang", proceed.this).equals("arabic")) ? ("تحميل العناوين") : ("Loading Addresses"));
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        String userid;
        public CheckProfile(Context b)
        { super();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog.show();
            userid=g.GetPref("id", proceed.this);}
        @Override
        protected Void doInBackground(Void... params) {
            Globals g = Globals.getInstance();
            data=new ArrayList<HashMap<String, String>>();
            try{
                data = g.GETDATA("getuserdet","getdata","id:" + userid , proceed.this);
                // An empty or failed fetch keeps the previous address list in Globals.
                if (data.size()>0)
                { g.setuserAddresses(data);}
                g.readnewlines( g.getuserAddresses(),"FULADD");
            }
            catch (Exception ex) {}
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                progressDialog.dismiss();;
                filladdresses();
            }catch (Exception ex){}

        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Every successful connection starts location updates, and they stop when onStop
        // disconnects the client.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection Suspended");
        // A suspended connection is retried straight away.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed. Error: " + connectionResult.getErrorCode());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects each time the screen becomes visible, and onConnected then starts the location
        // updates.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A cancelled Timer cannot be reused, and a TimerTask cannot be scheduled twice. So a new
        // Timer runs a fresh task that only calls blinkTask's run.
        myTimer = new Timer();
        myTimer.scheduleAtFixedRate(new TimerTask() { public void run() { blinkTask.run(); } }, 0, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the blinker and location tracking while the screen is hidden. onRestart and
        // onStart turn them back on.
        myTimer.cancel();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Builds a high-accuracy location request and registers this activity as its listener. Fixes
     * then arrive in onLocationChanged.
     */
    protected void startLocationUpdates() {
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);

        // If neither fine nor coarse location is granted, it returns without registering, so
        // lastcoord keeps whatever Globals held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }
}
