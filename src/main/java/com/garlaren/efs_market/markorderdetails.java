/*
 * Shows one market order's details and lets an admin agent reply to it, schedule it, close or
 * re-open it, or open its chat. onCreate fills the status strip, header and customer address from
 * the first map of the "ordnb" extra. It fills the item list from the item cache held in Globals,
 * or through getdetails, which fetches the items and merges them into that cache. Reply buttons go
 * through onClick into the confirmid or confirmmore task, and the close button goes into
 * closeorder. On success the confirm tasks finish with RESULT_OK, while closeorder sets refresh
 * and leaves through onBackPressed, which collapses open panels in stages before finishing.
 */
package com.garlaren.efs_market;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Implements View.OnClickListener so that the reply buttons registered with this (_0, _3, the
 * timed sub buttons and _more) all share one handler, onClick(View), which tells them apart by
 * resource entry name.
 */
public class markorderdetails extends AppCompatActivity implements View.OnClickListener {
    TextView cust,conf,depart,rec,tconf,tdepart,trec,dat,add1,add2,due,cancelled,prevordnb,lvheader,head,schin;
    ImageView minim,_back,chatwith;
    TextView backtext,chattext;
    Button clo,confbut;
    TextView respondtext;
    RelativeLayout detpan;
    LinearLayout details,respond,llbuttons;
    Bundle extras;
    /**
     * data is the order list passed in the "ordnb" extra; only its element 0 is ever read. Items
     * holds the rows shown in lv, built from the cached item table filtered to this order's id.
     */
    ArrayList<Map<String,String>> data,Items;
    Globals g;
    RatingBar rat;
    ListView lv;
    /**
     * l0 to l3 are the top-level rows of the respond panel, and l11, l12, l21, l22, l23 and lmore
     * are the sub rows that _1 and _2 swap in; onBackPressed and the click listeners keep exactly
     * one of these groups visible at a time.
     */
    TableRow l0,l1,l2,l3,l11,l12,l21,l22,l23,lmore;
    /**
     * Becomes true only after closeorder succeeds; it is then copied into the result intent as the
     * "refresh" extra.
     */
    Boolean refresh=false;
    /**
     * Each timed button carries a tag of the form "unit amount" ("M" for minutes, "H" for hours),
     * which onClick(View) parses into the time sent with the reply.
     */
    Button _0,_1,_2,_3,_111,_112,_113,_121,_211,_212,_213,_221,_222,_223,_231,_232,_233,_more;

    @Override
    public void onBackPressed() {
        // Back works in stages: a sub menu inside the respond panel returns to the top-level rows,
        // then the respond panel collapses, then the details panel collapses, and only then does
        // the activity finish.
        if(respond.getHeight()>0) // collapse respond
        {
            // Top-level rows being visible (l2 with l3, or the l0 row used for scheduled orders)
            // means no sub menu is open, so the whole panel is collapsed and the admin buttons
            // come back.
            if((l2.getVisibility()==View.VISIBLE && l3.getVisibility()==View.VISIBLE) || (l0.getVisibility()==View.VISIBLE)){
                g.expand(respond,400,0);
                llbuttons.setVisibility(View.VISIBLE);
                return;
            }
            // A sub menu is open, so the top-level rows come back and every sub row is hidden,
            // leaving the panel expanded; l1 is shown only when "remind" is not "0", matching the
            // rule used in confbut and _2.
            l2.setVisibility(View.VISIBLE);
            if (data.get(0).get("remind").toString().equals("0"))
                l1.setVisibility(View.GONE);
            else
                l1.setVisibility(View.VISIBLE);
            l3.setVisibility(View.VISIBLE);
            l11.setVisibility(View.GONE);
            l12.setVisibility(View.GONE);
            l21.setVisibility(View.GONE);
            l22.setVisibility(View.GONE);
            l23.setVisibility(View.GONE);
            lmore.setVisibility(View.GONE);
            return;
        }
        if(details.getHeight()>0) //collapse details
           {g.expand(details,500,0);return;}

        // The result intent carries "refresh"="true" only when refresh was set, so the caller gets
        // RESULT_OK either way and can tell whether the order changed.
        Intent intent = new Intent();
        if(refresh)
        {intent.putExtra("refresh","true");}
        setResult(RESULT_OK,intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_markorderdetails);
        g=Globals.getInstance();
        // The English layout is inflated first and replaced by the Arabic one when the "lang"
        // preference is "arabic". Every findViewById below must run after this point so the views
        // come from the layout that is finally shown.
        Boolean arabic=g.GetPref("lang",this).equals("arabic") ;
        if (arabic)
            setContentView(R.layout.activity_markorderdetails_ar);
        detpan=(RelativeLayout)findViewById(R.id.detpanel);
        schin=(TextView)findViewById(R.id.schin);
        lvheader=(TextView)findViewById(R.id.lvheader);
        head=(TextView)findViewById(R.id.headdd);
        cust=(TextView)findViewById(R.id.cust);
        conf=(TextView)findViewById(R.id.conf);
        depart=(TextView)findViewById(R.id.depart);
        rec=(TextView)findViewById(R.id.rec);
        due=(TextView)findViewById(R.id.due);
        dat=(TextView)findViewById(R.id.dat);
        tconf=(TextView)findViewById(R.id.tconf);
        tdepart=(TextView)findViewById(R.id.tdepart);
        trec=(TextView)findViewById(R.id.trec);
        cancelled=(TextView)findViewById(R.id.canclled);
        add1=(TextView)findViewById(R.id.addr1);
        add2=(TextView)findViewById(R.id.addr2);
        prevordnb=(TextView)findViewById(R.id.prevordnb);
        minim=(ImageView)findViewById(R.id.minim);
        _back=(ImageView)findViewById(R.id._back);
        backtext=(TextView)findViewById(R.id.backtxt);
        chattext=(TextView)findViewById(R.id.chattext);
        chatwith=(ImageView)findViewById(R.id.chatwith);
        // The back arrow and its label both take the same staged path as the hardware back key.
        _back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });
        backtext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        details=(LinearLayout) findViewById(R.id.details);
        clo=(Button)findViewById(R.id.clo);
        confbut=(Button)findViewById(R.id.confbut);
        rat=(RatingBar)findViewById(R.id.rat);
        lv=(ListView)findViewById(R.id.lv);
        llbuttons=(LinearLayout)findViewById(R.id.llButtons);
        l0=(TableRow) findViewById(R.id.l0);
        l1=(TableRow) findViewById(R.id.l1);
        l2=(TableRow)findViewById(R.id.l2);
        l3=(TableRow)findViewById(R.id.l3);
        _0=(Button)findViewById(R.id._0);
        _1=(Button)findViewById(R.id._1);
        _2=(Button)findViewById(R.id._2);
        _3=(Button)findViewById(R.id._3);
        l11=(TableRow)findViewById(R.id.L11);
        l12=(TableRow)findViewById(R.id.L12);
        l21=(TableRow)findViewById(R.id.L21);
        l22=(TableRow)findViewById(R.id.L22);
        l23=(TableRow)findViewById(R.id.L23);
        lmore=(TableRow)findViewById(R.id.Lmore);
        _111=(Button)findViewById(R.id._111);
        _112=(Button)findViewById(R.id._112);
        _113=(Button)findViewById(R.id._113);
        _121=(Button)findViewById(R.id._121);
        _211=(Button)findViewById(R.id._211);
        _212=(Button)findViewById(R.id._212);
        _213=(Button)findViewById(R.id._213);
        _221=(Button)findViewById(R.id._221);
        _222=(Button)findViewById(R.id._222);
        _223=(Button)findViewById(R.id._223);
        _231=(Button)findViewById(R.id._231);
        _232=(Button)findViewById(R.id._232);
        _233=(Button)findViewById(R.id._233);
        _more=(Button)findViewById(R.id._more);
        // Only these buttons go to onClick(View); _1 and _2 get their own listeners below and open
        // sub menus instead of sending a reply.
        _111.setOnClickListener(this);
        _112.setOnClickListener(this);
        _113.setOnClickListener(this);
        _121.setOnClickListener(this);
        _211.setOnClickListener(this);
        _212.setOnClickListener(this);
        _213.setOnClickListener(this);
        _221.setOnClickListener(this);
        _222.setOnClickListener(this);
        _223.setOnClickListener(this);
        _231.setOnClickListener(this);
        _232.setOnClickListener(this);
        _233.setOnClickListener(this);
        _more.setOnClickListener(this);
        _3.setOnClickListener(this);
        _0.setOnClickListener(this);
        // Buttons _111 to _121 and _211 to _221 share the same minute values. onClick(View) later
        // gives the "_1" group a leading minus, so equal tags still produce different requests.
        _111.setTag("M 5");
        _112.setTag("M 10");
        _113.setTag("M 15");
        _121.setTag("M 30");
        _211.setTag("M 5");
        _212.setTag("M 10");
        _213.setTag("M 15");
        _221.setTag("M 30");
        _222.setTag("M 45");
        _223.setTag("H 1");
        _231.setTag("H 1.5");
        _232.setTag("H 2");
        _233.setTag("H 3");
        _more.setTag("H");
        // _3, _0 and _more carry only a unit letter. Their names are three characters or fewer, or
        // they return earlier, so onClick(View) never reads an amount from these tags.
        _3.setTag("M");
        _0.setTag("M");
        llbuttons=(LinearLayout)findViewById(R.id.llButtons);
        respondtext=(TextView)findViewById(R.id.txt);
        respond=(LinearLayout) findViewById(R.id.respond);
        extras=getIntent().getExtras();
        // The whole screen depends on element 0 of this list and on the string keys read from it
        // below; a missing key makes the toString calls throw during onCreate.
        data=(ArrayList)extras.get("ordnb");
        // For a completed order ("comp" is "true") the chat image and its label are both hidden,
        // so openchatwith cannot be reached.
        if(data.get(0).get("comp").toString().equals("true"))
        {
            chatwith.setVisibility(View.GONE);
            chattext.setVisibility(View.GONE);
        }
        String desc;
        // Default texts for the departure and receipt steps; they are replaced below only when the
        // matching date field is non-empty.
        desc=(arabic?"لم ترسل\nبعد":"Not Sended\nYet");
        depart.setText(desc);
        desc=(arabic?"لم تستلم\nبعد":"Not Received\nYet");
        rec.setText(desc);
        desc=(arabic? " طلب رقم: ":"Order Number ")+data.get(0).get("id").toString();
        head.setText(desc);

                desc=data.get(0).get("dat").toString();

        // The order date is formatted with the same pattern in both languages, only through the
        // Arabic or the plain formatter.
        desc=arabic?g.Fdatearabic(desc,"E, MMM dd, yyyy hh:mm a"):g.Fdate(desc,"E, MMM dd, yyyy hh:mm a");
        dat.setText(desc);
        // The cancelled label follows "rej", but a non-empty "depart" hides it again further down,
        // so a departed order never shows it.
        if(data.get(0).get("rej").toString().equals("false"))
            cancelled.setVisibility(View.GONE);
        else
            cancelled.setVisibility(View.VISIBLE);
        // An empty "req_dat" means the order is not yet confirmed. The confirm step then gets the
        // info icon and the departure detail line is hidden, whatever "depart" holds.
        if(data.get(0).get("req_dat").toString().equals(""))
        {
            conf.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.info, 0, 0);
            desc=(arabic?"غير مؤكدة\nبعد":"Waiting\nConfirmation");
            conf.setText(desc);
            desc=(arabic?"الحالة :غير مؤكدة بعد":"Confirmation : Waiting...");
            tconf.setText(desc);
            tdepart.setVisibility(View.GONE);
        }
        else
        {
            desc=arabic?"تاكدت في  " + g.Fdatearabic(data.get(0).get("req_dat").toString(),"E, MMM dd, yyyy hh:mm a"):"Confirmed at " + g.Fdate(data.get(0).get("req_dat").toString(),"E, MMM dd, yyyy hh:mm a");
            tconf.setText(desc);
            // Once confirmed, a non-empty "depart" marks the order as on its way with the save
            // icon and brand-coloured text. Otherwise the departure step keeps its "not sent" text
            // but still takes the brand colour with the info icon.
            if(!data.get(0).get("depart").toString().equals("")) {
                depart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savevec, 0, 0);
                g.settextcolor(depart,markorderdetails.this, R.color.ForecolorMiddle);
                g.setTextViewDrawableColor(depart,R.color.brand,this);
                desc=arabic?"في طريقها":"On Its Way";
                depart.setText(desc);
                desc=arabic?"أرسلت في " + g.Fdatearabic(data.get(0).get("depart").toString(),"E, MMM dd, yyyy hh:mm a"):"Sent at " + g.Fdate(data.get(0).get("depart").toString(),"E, MMM dd, yyyy hh:mm a");
                tdepart.setText(desc);
                cancelled.setVisibility(View.GONE);
            }
            else {
                // still not sent
                depart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.info, 0, 0);
                g.settextcolor(depart,markorderdetails.this, R.color.ForecolorMiddle);
                g.setTextViewDrawableColor(depart,R.color.brand,this);
                tdepart.setVisibility(View.GONE);
            }
        }
        // A non-empty "rec_Dat" marks the receipt step as done. Otherwise trec is made INVISIBLE
        // rather than GONE, so it still takes up its space in the layout.
        if(!data.get(0).get("rec_Dat").toString().equals("")) {
            rec.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savevec, 0, 0);
            g.settextcolor(rec,markorderdetails.this, R.color.ForecolorMiddle);
            g.setTextViewDrawableColor(rec,R.color.brand,this);
            desc=arabic?"تم الاستلام":"Received";
            rec.setText(desc);
            desc=arabic?"استلمت في " + g.Fdatearabic(data.get(0).get("rec_Dat").toString(),"E, MMM dd, yyyy hh:mm a"):"Received at " + g.Fdate(data.get(0).get("rec_Dat").toString(),"E, MMM dd, yyyy hh:mm a");
            trec.setText(desc);
        }
        else
            trec.setVisibility(View.INVISIBLE);
        // The schedule date is formatted first and the label is prefixed only afterwards. That
        // way, when formatting "sch_in" gives an empty string, the row is hidden instead of
        // showing a bare label.
        desc=data.get(0).get("sch_in").toString();
        desc=arabic ?g.Fdatearabic(desc,"E, MMM dd, yyyy hh:mm a"):g.Fdate(desc,"E, MMM dd, yyyy hh:mm a");
        schin.setText(desc);
        desc=arabic ?"جدولة الطلب لتاريخ: ":"Scheduled To: ";
        desc+=schin.getText();
        if(schin.getText().equals(""))
            schin.setVisibility(View.GONE);
        else
            schin.setText(desc);
        // The customer line and the two address lines join fields with " | "; empty fields still
        // leave their separators in place.
        desc=data.get(0).get("unam").toString()  +" | " + data.get(0).get("APP_DES").toString() ;
        cust.setText(desc);
        desc=data.get(0).get("CITY").toString() +" | " + data.get(0).get("STR").toString() ;
        add1.setText(desc);
        desc=data.get(0).get("BUIL").toString() +" | " + data.get(0).get("ADD_DIREC").toString() + "\nPhones: " + data.get(0).get("PHO1").toString()  +" | " + data.get(0).get("PHO2").toString();
        add2.setText(desc);
        // The English text goes through g.plurial with the count parsed by Integer.valueOf, so a
        // non-numeric "cnt" throws here. The Arabic text just appends the raw value.
        desc=arabic?"عدد الطلبات السابقة:"+data.get(0).get("cnt").toString(): g.plurial(Integer.valueOf(data.get(0).get("cnt").toString()),"Previous Order");
        prevordnb.setText(desc);
        // "rat" must parse as a float; the starting rating is also kept on the bar's tag.
        rat.setRating(Float.parseFloat(data.get(0).get("rat").toString()));
        rat.setTag(rat.getRating());
        g.increasedscreenid();
        // "dued" is split on spaces and the second token's first two colon parts are kept. A value
        // whose second and third tokens are "05:07:00" and "PM" shows as "05:07 PM". At least
        // three tokens and a colon in the second are needed, or indexing throws.
        desc=data.get(0).get("dued").toString().split(" ")[1];
        desc=desc.split(":")[0] + ":" + desc.split(":")[1] + " " + data.get(0).get("dued").toString().split(" ")[2]  ;
      due.setText(desc);
        // Items come from the Globals cache when it already holds rows for this order; otherwise
        // getdetails fetches them and rebuilds the list when the fetch finishes.
        if(g.getPrevMarkOrdedet()==null) {
            getdetails();  //fill Items
        }else
            {
                // The filter and both nine-entry column lists must stay identical to the dtcopy
                // call in getdetails, so that the cached and the freshly fetched paths give
                // basketadapter the same row shape.
                Items=g.dtcopy(g.getPrevMarkOrdedet(),"id:"+data.get(0).get("id").toString(),"nam,nam,UUOM,ite_id,qua,UUOM,img_ver,pric,rema","BCod,IName,IDes,id,qua,UUOM,img_ver,pric,rema" );
                // An existing cache with no rows for this order id counts as a miss and triggers a
                // fetch.
                if(Items.size()==0)
                    getdetails();
                else
                {lv.setAdapter(null);
                lv.setAdapter(new basketadapter(this,Items,true,this,true));
                lvheader.setText(arabic?"السلع المطلوبة وعددها "+String.valueOf(Items.size()):g.plurial(Items.size(),"Ordered Item"));
                // The total is the sum of price times quantity plus the agent's delivery charge.
                // For example, items at 100 x 3 and 50 x 1 give 350; with a "del_cha" of 40 the
                // header ends in 390.0. A non-numeric charge falls back to 250.
                float total=0;
                for (Map<String,String>dat:
                        (ArrayList< Map<String,String>>) Items  ) {
                    total=total+(Float.parseFloat(dat.get("pric")) * Float.parseFloat(dat.get("qua")));
                }
                // Any failure reading the charge is swallowed and the total stays without it; a
                // failure building the header suffix leaves the plain item count.
                try {
                    String deliverey_charge = g.getAgentarray().get(0).get("del_cha").toString();
                    deliverey_charge = g.isnumeric(deliverey_charge) ? deliverey_charge : "250";
                    total += Float.valueOf(deliverey_charge);
                }catch (Exception ex){}
                    try { lvheader.setText(lvheader.getText().toString() +"       "+(g.getcurrentmark().get("min_ord_cur") + " "+String.valueOf(total))); }catch (Exception ex){}
                }
            }

        minim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A details height under 100 pixels counts as collapsed, so a tap expands it with
                // the collapse icon; otherwise it shrinks to height 0 with the dropdown icon.
                if(details.getHeight()<100) {
                    minim.setImageResource(R.drawable.collapse);
                    g.expandwrap(details,700,detpan);}
                else {
                    minim.setImageResource(R.drawable.dropdown);
                    g.expand(details,500,0);
            }}
        });
        chatwith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openchatwith();
            }
        });
        chattext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openchatwith();
            } });
        // Agents whose "isadmin" is not "true" lose the whole admin button bar, so they cannot
        // reach the reply, close or re-open actions.
        if (! g.getAgentarray().get(0).get("isadmin").toString().equals("true"))
        {
            llbuttons.setVisibility(View.GONE);
        }
        // For a completed order the confirm button is hidden and the close button turns into a
        // re-open button; the clo listener reads the same "comp" value to choose which request to
        // send.
        if (data.get(0).get("comp").toString().equals("true"))
        {
            confbut.setVisibility(View.GONE);
            clo.setText(arabic?"فتح الطلب من جديد": "Re-Open Order");
            clo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.info, 0, 0, 0);
        }
        confbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String desc=(arabic?"الرد على "+data.get(0).get("unam").toString()+" على الطلب": "Reply To " + data.get(0).get("unam").toString() +" For His Request");
                respondtext.setText(desc);

                llbuttons.setVisibility(View.GONE);
                // An order with a schedule date that is not yet confirmed gets only row l0; in
                // every other case l0 is hidden and the regular rows stay, with l1 dropped when
                // "remind" is "0".
                if (!data.get(0).get("sch_in").toString().equals("") &&
                        data.get(0).get("req_dat").toString().equals(""))
                {l1.setVisibility(View.GONE);
                l2.setVisibility(View.GONE);
                l3.setVisibility(View.GONE);
                g.expandwrap(respond,400,detpan);
                }
                else {
                    l0.setVisibility(View.GONE);
                    if (data.get(0).get("remind").toString().equals("0"))
                    l1.setVisibility(View.GONE);
                    g.expandwrap(respond,400,detpan);
                    }
            }
        });
        clo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String desc=(arabic?"هل تريد فعلاً أن تغلق الطلب؟":"This will close the order. Are you sure?");
                // "1" asks closeorder to close and "0" to re-open. The value is copied into the
                // final local closed because Java lets the inner listener capture only effectively
                // final variables.
                String close="1";
                if (data.get(0).get("comp").toString().equals("true")) {
                    close="0";
                    desc=(arabic?"هل تريد فعلاً إعادت فتح الطلب؟":"Are you sure you want to re-open the order?");
                }
                String yes=(arabic?"نعم":"Yes");
                String no=(arabic?"كلا":"No");
                // g.AskMess returns the dialog's positive button with the AlertDialog stored as
                // its tag; the listener casts that tag to dismiss the dialog after starting the
                // task.
                Button AskMessb=g.AskMess(desc, R.drawable.question,yes, no, markorderdetails.this,2);
                String closed=close;
                AskMessb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new closeorder(markorderdetails.this,data.get(0).get("id").toString(),closed).execute();
                        ((AlertDialog) AskMessb.getTag()).dismiss();
                    }});
            }});
        _1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between the top-level rows l2 and l3 and sub rows l11 and l12; isShown
                // tells which group is currently open.
                if(l11.isShown() ) {
                l2.setVisibility(View.VISIBLE);
                l3.setVisibility(View.VISIBLE);
                l11.setVisibility(View.GONE);
                l12.setVisibility(View.GONE);
            }
                else{
                    l2.setVisibility(View.GONE);
                    l3.setVisibility(View.GONE);
                    l11.setVisibility(View.VISIBLE);
                    l12.setVisibility(View.VISIBLE);
                }
                // expandwrap runs again after every swap so the open panel takes the height of the
                // rows now visible.
                g.expandwrap(respond,700,detpan);
            }


        });
        _2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(l21.isShown() ) {
                    // Closing this sub menu brings back l1 only when "remind" is not "0", the same
                    // rule used when confbut opens the panel.
                    if (data.get(0).get("remind").toString().equals("0"))
                        l1.setVisibility(View.GONE);
                    else
                        l1.setVisibility(View.VISIBLE);
                    l3.setVisibility(View.VISIBLE);
                    l21.setVisibility(View.GONE);
                    l22.setVisibility(View.GONE);
                    l23.setVisibility(View.GONE);
                    lmore.setVisibility(View.GONE);}
                else{
                    l1.setVisibility(View.GONE);
                    l3.setVisibility(View.GONE);
                    l21.setVisibility(View.VISIBLE);
                    l22.setVisibility(View.VISIBLE);
                    l23.setVisibility(View.VISIBLE);
                    lmore.setVisibility(View.VISIBLE);
                }
                g.expandwrap(respond,700,detpan);
            }


        });

    }
    @Override
    public void onClick(View v) {
        Button bt = (Button) v;
        String time="";
        String conftype="";
        // Every reply carries the order id and "token" from the first data map; the token goes to
        // WRITEDATAtoken in the tasks.
        String id=data.get(0).get("id").toString();
        String token=data.get(0).get("token").toString();
            // The reply type defaults to "r", or "c" when "remind" is "0". _0 and _3 override it
            // below, while the timed buttons keep it.
            conftype = "r";
            if (data.get(0).get("remind").toString().equals("0"))
                conftype = "c";

        // Buttons are told apart by the entry part of their resource name (after the slash), so
        // renaming ids in the layout changes which branch runs.
        if( bt.getResources().getResourceName(v.getId()).split("/")[1].contains("_more"))
        {
            Boolean arabic=g.GetPref("lang",this).equals("arabic") ;
            String con,settime;
            con=(arabic?"إلغاء اللأمر":"Cancel");
            settime=(arabic?"تحديد الوقت":"Set Time");
            // askdate and asktime return the positive button with an Object[] tag holding the
            // picker at index 0 and the AlertDialog at index 1.
            Button askdb=g.askdate(con,settime,this);
            DatePicker dt=(DatePicker)((Object[])askdb.getTag())[0];
            AlertDialog alrt=(AlertDialog)((Object[])askdb.getTag())[1];
            askdb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date nowdate=new Date();
                    alrt.dismiss();
                    // The picked date is rejected when the current moment is after it, and the
                    // time step is never reached.
                    if( nowdate.after(g.GetDatePickerDate(dt)))
                    {String msg= ( arabic ? "لا يمكنك تحديد الطلب في وقت سابق" :
                            "Delivery Date cannot be set in the past");
                        String con=(arabic ? "حسناً" : "Ok");
                        g.Msgbox( msg,R.drawable.error,con,markorderdetails.this);
                    return;
                    }

                    String con=(arabic?"إلغاء اللأمر":"Cancel");
                    String settime=(arabic?"حفظ التغييرات":"Set Time");
                    Button askdb=g.asktime(con,settime,markorderdetails.this);
                    TimePicker tpick=(TimePicker)((Object[])askdb.getTag())[0];
                    AlertDialog alrt=(AlertDialog)((Object[])askdb.getTag())[1];
                    askdb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alrt.dismiss();
                            Integer hour=tpick.getCurrentHour();
                            // On the same calendar day as now, the picked time is compared with
                            // the current time in fractional hours, so 14:30 counts as 14.5.
                            if( g.Fdate(nowdate,"yyyyMMdd").equals(g.Fdate(g.GetDatePickerDate(dt),"yyyyMMdd")) && ( (tpick.getCurrentHour() + (tpick.getCurrentMinute() / 60f) ) <  ( nowdate.getHours() + (nowdate.getMinutes() / 60f))))
                            {
                                String msg= ( arabic ? "لا يمكنك تحديد الطلب في وقت سابق" :
                                        "Delivery Date cannot be set in the past");
                                String con=(arabic ? "حسناً" : "Ok");
                                g.Msgbox( msg,R.drawable.error,con,markorderdetails.this);
                                return ;
                            }

                            Float time=tpick.getCurrentHour() + (float) (tpick.getCurrentMinute() / 60);
                            String type="AM";
                            // Converts to a 12-hour clock for display and sending. For example,
                            // 14:05 gives hour "02" with type "PM", 00:05 gives "12" with "AM",
                            // and hours 1 to 11 keep their value with "AM".
                            if(tpick.getCurrentHour()>=12)
                            { type="PM";if(hour>12)hour=hour-12; }
                            else if(hour==0)hour=12;
                            // desc is the readable text and writ is the value sent as "datess";
                            // both put "@@" where a clock would show colons. For 14:05 writ ends
                            // in "02@@05@@00 PM". The parameter string itself uses ":" between
                            // keys and values.
                            String desc=g.Fdate(g.GetDatePickerDate(dt),"E, MMM dd,yyyy") + " At " + (String.format("%02d" , hour) + "@@" + String.format("%02d" , tpick.getCurrentMinute())+" " + type);
                            String writ=g.Fdate(g.GetDatePickerDate(dt),"MM/dd/yyyy") + " " + String.format("%02d" , hour)+ "@@" +String.format("%02d" ,tpick.getCurrentMinute())+ "@@00 " + type;
                            // A custom date and time go through confirmmore rather than confirmid
                            // and carry no reply type.
                            new confirmmore(markorderdetails.this,id,token,writ,desc).execute();

                        }
                    });

                }
            });
        return;
        }

        // _0 sends type "c" and _3 sends type "d", both with the literal time "null".
        if(bt.getResources().getResourceName(v.getId()).split("/")[1].equals("_0"))
        {conftype="c";
        time="null";}

        if(bt.getResources().getResourceName(v.getId()).split("/")[1].equals("_3"))
        {conftype="d";
            time="null";}

        // tag holds unit and amount, e.g. "M 5" or "H 1.5"
        if(bt.getResources().getResourceName(v.getId()).split("/")[1].length()>3)
        {   time=bt.getTag().toString().split(" ")[1] ;
            // Tag "M 5" gives "5 Minutes" and "H 1.5" gives "1.5 Hours"; the unit test is
            // case-insensitive.
            time= ( bt.getTag().toString().toLowerCase().startsWith("m")? time + " Minutes":time + " Hours") ;
            // Buttons whose names start with "_1" (_111 to _121) send a negative time, so _111
            // sends "-5 Minutes" while _211, with the same tag, sends "5 Minutes".
            time=bt.getResources().getResourceName(v.getId()).split("/")[1].startsWith("_1") ? "-"+time : time ;
        }
        Boolean arabic=g.GetPref("lang",this).equals("arabic") ;
        String con,cancel;
        con=(arabic?"هل تريد فعلاً إجابة الزبون؟":"Are you sure you want to reply the customer?");
        cancel=(arabic?"إلغاء اللأمر":"Cancel");
        String yes=(arabic?"نعم":"Yes");
        Button AskMessb=g.AskMess(con, R.drawable.question,yes, cancel, markorderdetails.this,2);
        // The reply type and time are copied into final locals because the listener below may
        // capture only effectively final variables, and both were reassigned above.
        String finconftype= conftype;
        String fintime = time;
        AskMessb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new confirmid(markorderdetails.this,id,token,finconftype, fintime).execute();
                ((AlertDialog) AskMessb.getTag()).dismiss();
            }});



    }
    void openchatwith() {
        // Passes the order id, the market and customer names and ids, and "img_ver" from the first
        // data map; all six keys must be present.
        getchat(data.get(0).get("id").toString(),
                data.get(0).get("FUL_NAM").toString(),
                data.get(0).get("mark_id").toString(),
                data.get(0).get("ID1").toString(),
                data.get(0).get("unam").toString(),
                data.get(0).get("img_ver").toString()

        );
    }
    public void getdetails()
    {
            // A progress dialog shows while the items load on a background thread; the result is
            // handed to the UI through BGmsg, where "0" means success.
            final AsyncTask<Void, Void, String> loaddetails = new AsyncTask<Void, Void, String>() {

                String BGmsg = "0";
                ProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    String desc=g.GetPref("lang",markorderdetails.this).equals("arabic") ? "الحصول على تفاصيل الطلب" : "Getting Order Details";
                    progressDialog =customloading.ctor(markorderdetails.this,desc);
                    progressDialog.show();
                }


                @Override
                protected String doInBackground(Void... params) {
                    try {

                        // Items are requested for this order id and the agent's market id; a null
                        // reply counts as failure "1".
                        ArrayList temp = g.GETDATA("getmarketordersdetails", "getdata", "id:" + data.get(0).get("id").toString() +";mark:"+g.getAgentarray().get(0).get("id").toString(),markorderdetails.this);
                        if(temp==null)
                            {BGmsg="1";return null;
                            }
                        // The first fetch becomes the cache. Later fetches are merged into it with
                        // g.Uniondt, so items of other orders already cached stay available to
                        // onCreate.
                        if(g.getPrevMarkOrdedet()==null)
                             g.setPrevMarkOrdedet(temp);
                        else{
                            g.Uniondt(g.getPrevMarkOrdedet(),temp);
                        }
                    } catch (Exception e) {
                        // String.valueOf turns a null exception message into "null", so an
                        // exception almost never leaves the success value "0" in BGmsg.
                        BGmsg = String.valueOf(e.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final String success) {
                    progressDialog.dismiss();
                    if(!BGmsg.equals("0"))
                    {g.Msgbox("Error appeared while trying to get order details.",R.drawable.error,"Ok",markorderdetails.this);return;}
                    else {
                        lv.setAdapter(null);
                        // The list is rebuilt from the whole cache filtered to this order, with
                        // the same column mapping as in onCreate.
                        Items=g.dtcopy(g.getPrevMarkOrdedet(),"id:"+data.get(0).get("id").toString(),"nam,nam,UUOM,ite_id,qua,UUOM,img_ver,pric,rema","BCod,IName,IDes,id,qua,UUOM,img_ver,pric,rema" );
                        lv.setAdapter(new basketadapter(markorderdetails.this,Items,true,markorderdetails.this,true));
                        // This path builds the header with g.plurial in both languages and joins
                        // the total with " | ", where the cached path in onCreate uses spaces.
                        lvheader.setText(g.plurial(Items.size(),"Ordered Item"));
                        float total=0;
                        for (Map<String,String>dat:
                                (ArrayList< Map<String,String>>) Items  ) {
                            total=total+(Float.parseFloat(dat.get("pric")) * Float.parseFloat(dat.get("qua")));
                        }
                        try {
                        String deliverey_charge = g.getAgentarray().get(0).get("del_cha").toString();
                        deliverey_charge = g.isnumeric(deliverey_charge) ? deliverey_charge : "250";
                        total += Float.valueOf(deliverey_charge);

                        }catch (Exception ex){}
                        try {
                            lvheader.setText(lvheader.getText().toString() +" | "+(g.getcurrentmark().get("min_ord_cur") + " "+String.valueOf(total)));
                        }catch (Exception ex){}
                    }

                }

            };
            // On Honeycomb and later, executeOnExecutor with THREAD_POOL_EXECUTOR lets this task
            // run beside other AsyncTasks instead of queueing behind them; older versions have
            // only execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                loaddetails.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                loaddetails.execute();
    }
    public void getchat(String ID, String marknam,String markid,String cusid,String cusnam,String img_ver) {
            final AsyncTask<Void, Void, String> loadchat = new AsyncTask<Void, Void, String>() {
                ArrayList datas;
                Globals g;
                ProgressDialog progressDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    g = Globals.getInstance();
                    String desc=g.GetPref("lang",markorderdetails.this).equals("arabic") ? "تحميل الدردشة" : "Loading Chat";
                    progressDialog=customloading.ctor(markorderdetails.this,desc);
                    progressDialog.show();
                }


                @Override
                protected String doInBackground(Void... params) {
                    try {
                        String cod, username, password;
                        cod = g.GetPref("agentmark" , markorderdetails.this);
                        username = g.GetPref("agentcod" , markorderdetails.this);
                        password = g.GetPref("agentPWD" , markorderdetails.this);
                        // Any empty credential preference is sent as a single space rather than an
                        // empty value in the request string.
                        cod=cod.equals("")?" ":cod;
                        username=username.equals("")?" ":username;
                        password=password.equals("")?" ":password;
                         // Any exception is swallowed here and leaves datas null, which
                         // onPostExecute reports as a loading error.
                         datas = g.GETDATA("getwhatsappordid_v1", "getdata", "ordid:" +ID+ ";useid:" +g.GetPref("id" ,markorderdetails.this)+ ";timdif:" + g.getmindiff() + ";cod:" + cod + ";username:" + username + ";password:" + password + ";token:", markorderdetails.this);

                    } catch (Exception e) {
                        String BGmsg = String.valueOf(e.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final String success) {
                    progressDialog.dismiss();

                    // When the chat data could not be fetched, the screen stays and an error box
                    // says so.
                    if(datas==null)
                    {boolean arabic=g.GetPref("lang",markorderdetails.this).equals("arabic");
                    g.Msgbox(arabic?"حدث خطأ أثناء تحميل الدردشة":"Error appeared while loading the chat.",R.drawable.error,arabic?"حسناً":"Ok",markorderdetails.this);return;}
                    // The chat rows are stored in Globals before the whatsapp activity starts, so
                    // that activity can read them from there; the extras carry only ids, names and
                    // "img_ver".
                    g.setwhatsapparray(datas);
                            Intent intent = new Intent(markorderdetails.this, whatsapp.class);
                            intent.putExtra("orderid",ID);
                            intent.putExtra("marknam",marknam);
                            intent.putExtra("markid",markid);
                            intent.putExtra("cusid",cusid);
                            intent.putExtra("cusnam",cusnam);
                            intent.putExtra("img_ver",img_ver);
                            startActivity(intent);
                        }

            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                loadchat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                loadchat.execute();
    }

    /**
     * Sends a reply with a custom date and time for the order. It first re-checks the order
     * against the server and writes only if the order is still open, then merges the updated order
     * into the cached order list.
     */
    class confirmmore extends AsyncTask<Void, Void, Void> {
        String BGmsg = "0";
        Boolean close;
        private final ProgressDialog progressDialog;
        String id,token,datess,datedesc;
        public confirmmore(Context context,String id,String token,String datess,String datedesc) {
            String desc=g.GetPref("lang",markorderdetails.this).equals("arabic") ? "إرسال الرد ..." : "Validating Reply...";
            progressDialog = customloading.ctor(context,desc);
            this.id=id;
            this.token=token;
            this.datess=datess;
            this.datedesc=datedesc;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            // BGmsg is cleared before the background step; the result codes are "1" for an
            // exception, "2" for a failed check fetch, "3" for not found, "4" for received and "5"
            // for rejected.
            BGmsg = "";
        }

        @Override
        protected Void doInBackground(Void... voids) {

            final Globals g = Globals.getInstance();
            try {
                // The order is re-validated against today's order list for this market, and that
                // list replaces the one cached in Globals.
                ArrayList<Map<String, String>> temp = g.GETDATA("getmarketorderscoord", "getdata", "dat:" + g.Fdate(new Date(), "MM/dd/yyyy") + ";mark:" + g.getAgentarray().get(0).get("id").toString() + ";timdif:" + g.getmindiff() , markorderdetails.this);
                if (temp == null) {
                    BGmsg = "2";
                    return null;
                } else {
                    g.setPrevMarkOrde(temp);
                    // An order missing from today's list is treated as closed or already handled,
                    // and nothing is written.
                    ArrayList<Map<String, String>> current = g.dtselect(g.getPrevMarkOrde(), "id:" + id);
                    if (current.size() == 0)
                    {
                        BGmsg="3";
                        return null;
                    }
                    else {
                        // An order with both a confirmation and a receipt date cannot be changed;
                        // a rejected order is refused next.
                        if(!current.get(0).get("rec_Dat").equals("") && !current.get(0).get("req_dat").equals("")  )
                        { BGmsg = "4";
                            return null;}
                        if( current.get(0).get("rej").equals("true")  )
                        { BGmsg = "5";
                            return null;}
                    }

                }
                // BGmsg now holds the server's write reply, and onPostExecute treats any reply
                // that is not an error code as success.
                BGmsg = g.WRITEDATAtoken("confirmmore", "insertdata", "id:" + id + ";datess:" + datess + ";datesdesc:" + datedesc + ";timdif:" + g.getmindiff(),token, markorderdetails.this);
                // The single order is fetched again and its fields are copied over the cached
                // entry with the same id. If that fetch returns null the write still counts as
                // done.
                temp = g.GETDATA("getmarketorder", "getdata", "id:" + id + ";mark:" + g.getAgentarray().get(0).get("id").toString() + ";timdif:" + g.getmindiff() , markorderdetails.this);
                if (temp == null)
                    return null;
                 else
                    for (Map<String, String> dt : (ArrayList<Map<String, String>>) g.getPrevMarkOrde()) {
                        if (temp.get(0).get("id").equals(dt.get("id")))
                            for (Map.Entry<String, String> t : temp.get(0).entrySet()) {
                                dt.put(t.getKey(), t.getValue());
                            }
                }
            } catch (Exception ex) {
                BGmsg = "1";
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            final Globals g = markorderdetails.this.g;
            Boolean arabic=g.GetPref("lang",markorderdetails.this).equals("arabic");
            String desc;
            String con=(arabic? "حسناً" :"Ok");
            // A reply starting with "Error" or code "1" both show the same save-error box.
            if (BGmsg.startsWith("Error")) {
                desc=(arabic?"حصل خطأ أثناء حفظ التغييرات. جرب مرة أخرى":"Error appeared while applying your request.");
                g.Msgbox(desc,R.drawable.error,con,markorderdetails.this);
                return;
            }
            if (BGmsg.equals("1")) {
                desc=(arabic?"حصل خطأ أثناء حفظ التغييرات. جرب مرة أخرى":"Error appeared while applying your request.");
                g.Msgbox(desc,R.drawable.error,con,markorderdetails.this);
                return;
            }
            if (BGmsg.equals("2")) {
                desc=(arabic?"حصل خطأ أثناء التحقق من الطلب، أو تعذر الإتصال":"Error appeared while trying to validate order or unable to connect");
                g.Msgbox(desc,R.drawable.error,con,markorderdetails.this);
                return;
            }
            if (BGmsg.equals("3")) {
                desc=(arabic?"إن هذا الطلب مغلق ولا تستطيع أن التغيير":"This order has been closed or already updated.");
                g.Msgbox(desc,R.drawable.info,con,markorderdetails.this);
                // onBackPressed follows its own staged order, so if the respond or details panel
                // is still open it collapses that panel rather than leaving the screen.
                onBackPressed();
                return;
            }
            if (BGmsg.equals("4")) {
                desc=(arabic?"إن هذا الطلب قد تم أستلامه ولا تستطيع التغيير":"This order has been assigned as received and cannot be updated.");
                g.Msgbox(desc,R.drawable.info,con,markorderdetails.this);
                return;
            }
            if (BGmsg.equals("5")) {
                desc=(arabic?"إن هذا الطلب تم إلغائه من الزبون ولا تستطيع التغيير":"This order has been cancelled by the client.");
                g.Msgbox(desc,R.drawable.info,con,markorderdetails.this);
                // A rejection found on the server is also reflected on screen through the
                // cancelled label.
                cancelled.setVisibility(View.VISIBLE);
                return;
            }
            // Success finishes directly with RESULT_OK, carrying "refresh" only if refresh was
            // already set.
            Intent intent = new Intent();
            if(refresh)
            {intent.putExtra("refresh","true");}
            setResult(RESULT_OK,intent);
            finish();
        }

    }
    /**
     * Sends a typed reply (type and time from onClick) with the same server re-check, cache merge
     * and result codes as confirmmore; only the write request differs.
     */
    class confirmid extends AsyncTask<Void, Void, Void> {
        String BGmsg = "0";
        Boolean close;
        private final ProgressDialog progressDialog;
        String id,token,time,conftype;
        public confirmid(Context context,String id,String token,String conftype,String time) {
            String desc=g.GetPref("lang",markorderdetails.this).equals("arabic") ? "إرسال الرد ..." : "Validating Reply...";
            progressDialog =customloading.ctor(context,desc);
            this.id=id;
            this.token=token;
            this.conftype=conftype;
            this.time=time;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            BGmsg = "";
        }

        @Override
        protected Void doInBackground(Void... voids) {

            final Globals g = Globals.getInstance();
            try {
                ArrayList<Map<String, String>> temp = g.GETDATA("getmarketorderscoord", "getdata", "dat:" + g.Fdate(new Date(), "MM/dd/yyyy") + ";mark:" + g.getAgentarray().get(0).get("id").toString()  + ";timdif:" + g.getmindiff(), markorderdetails.this);
                if (temp == null) {
                    BGmsg = "2";
                    return null;
                } else {
                    g.setPrevMarkOrde(temp);
                    ArrayList<Map<String, String>> current = g.dtselect(g.getPrevMarkOrde(), "id:" + id);
                    if (current.size() == 0)
                           {
                                   BGmsg="3";
                                   return null;
                            }
                    else {
                        if(!current.get(0).get("rec_Dat").equals("") && !current.get(0).get("req_dat").equals("")  )
                            { BGmsg = "4";
                                return null;}
                        if( current.get(0).get("rej").equals("true")  )
                        { BGmsg = "5";
                            return null;}
                    }

                }
                // The reply type and time go to "confirmid" along with the order id and time
                // difference, signed with the order token.
                BGmsg=g.WRITEDATAtoken("confirmid","insertdata","id:"+id+";conftype:"+conftype+";time:"+time+";timdif:"+g.getmindiff(),token,  markorderdetails.this );
                temp = g.GETDATA("getmarketorder", "getdata", "id:" + id + ";mark:" + g.getAgentarray().get(0).get("id").toString() + ";timdif:" + g.getmindiff() , markorderdetails.this);
                if (temp == null)
                    return null;
                else
                    for (Map<String, String> dt : (ArrayList<Map<String, String>>) g.getPrevMarkOrde()) {
                        if (temp.get(0).get("id").equals(dt.get("id")))
                            for (Map.Entry<String, String> t : temp.get(0).entrySet()) {
                                dt.put(t.getKey(), t.getValue());}
                    }
                    }
            catch (Exception ex)
                    {BGmsg = "1";}
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            final Globals g = markorderdetails.this.g;
            Boolean arabic=g.GetPref("lang",markorderdetails.this).equals("arabic");
            String desc;
            String con=(arabic? "حسناً" :"Ok");
            // Code "1" and any "Error" reply share one message here, where confirmmore checks them
            // separately.
            if (BGmsg.equals("1") || BGmsg.startsWith("Error")) {
                desc=(arabic?"حصل خطأ أثناء حفظ التغييرات. جرب مرة أخرى":"Error appeared while applying your request.");
                g.Msgbox(desc,R.drawable.error,con,markorderdetails.this);
                return;
            }
            if (BGmsg.equals("2")) {
                desc=(arabic?"حصل خطأ أثناء التحقق من الطلب، أو تعذر الإتصال":"Error appeared while trying to validate order or unable to connect");
                g.Msgbox(desc,R.drawable.error,con,markorderdetails.this);
                return;
            }
            if (BGmsg.equals("3")) {
                desc=(arabic?"إن هذا الطلب مغلق ولا تستطيع أن التغيير":"This order has been closed or already updated.");
                g.Msgbox(desc,R.drawable.info,con,markorderdetails.this);
                onBackPressed();
                return;
            }
            if (BGmsg.equals("4")) {
                desc=(arabic?"إن هذا الطلب قد تم أستلامه ولا تستطيع التغيير":"This order has been assigned as received and cannot be updated.");
                g.Msgbox(desc,R.drawable.info,con,markorderdetails.this);
                return;
            }
            if (BGmsg.equals("5")) {
                desc=(arabic?"إن هذا الطلب تم إلغائه من الزبون ولا تستطيع التغيير":"This order has been cancelled by the client.");
                g.Msgbox(desc,R.drawable.info,con,markorderdetails.this);
                cancelled.setVisibility(View.VISIBLE);
                return;
            }
            // Any other reply counts as success and ends the activity with RESULT_OK.
            Intent intent = new Intent();
                if(refresh)
                    {intent.putExtra("refresh","true");}
                setResult(RESULT_OK,intent);
                finish();
        }

    }
    /**
     * Closes or re-opens the order on the server according to close ("1" or "0"). On success it
     * updates the cached "comp" flag and returns to the caller with refresh set.
     */
    class closeorder extends AsyncTask<Void, Void, Void> {
            String BGmsg;
            String id,close;
            private final ProgressDialog progressDialog;

            public closeorder(Context context, String id, String close) {
                String desc="Closing Order";
                desc=  g.GetPref("lang",markorderdetails.this).equals("arabic") ? "إغلاق الطلب" :    desc ;
                // The progress text depends on the direction: "0" shows the re-opening text and
                // anything else shows the closing text.
                if (close.equals("0")) {
                    desc=  g.GetPref("lang",markorderdetails.this).equals("arabic") ? "إعادةفتح الطلب" :    "Re-Opening Order" ;
                }
                progressDialog = customloading.ctor(context,desc);
                this.id = id;
                this.close = close;
            }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            BGmsg = "";
        }

        @Override
        protected Void doInBackground(Void... voids) {

            final Globals g = Globals.getInstance();
            try {

                // The request carries the order id, the agent's "mark_cod" and the close flag; an
                // exception puts its message into BGmsg instead.
                BGmsg = g.WRITEDATAW("Closeorder" , "insertdata" , "id:" + id + ";markcod:"+g.getAgentarray().get(0).get("mark_cod").toString()+";close:" + close, markorderdetails.this);

            } catch (Exception ex) {
                BGmsg = String.valueOf(ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            final Globals g = markorderdetails.this.g;
            Boolean arabic=g.GetPref("lang",markorderdetails.this).equals("arabic");

            // Only a numeric reply other than "0" counts as success; an exception message or "0"
            // shows the error box and the screen stays.
            if(!g.isnumeric(BGmsg) || BGmsg.equals("0")) {
                String desc=(arabic?"حصل خطأ أثناء الإغلاق. جرب مرة أخرى":"Something goes wrong while trying to close the order. Please try again.");
                String con= (arabic ? "حسناً" : "Ok");
                g.Msgbox(desc,R.drawable.error,con,markorderdetails.this);
            }
            else
                {
                // The toast text is always English, whatever the language preference.
                Toast.makeText(markorderdetails.this,close.equals("1")?"Order Successfully Closed!":"Order Successfully Re-Opened!",Toast.LENGTH_LONG).show();
                if( close.equals("1"))
                    {
                    // The cached order list gets "comp" set to match the new state, so lists built
                    // from the cache reflect it without a fetch.
                    g.dtupdate(g.getPrevMarkOrde(), "id:" + id, "comp:true");
                }
                else
                    {
                    g.dtupdate(g.getPrevMarkOrde(), "id:" + id, "comp:false");
                }
                // refresh is set before onBackPressed so the result intent includes
                // "refresh"="true". If a panel is still open, that back press collapses it instead
                // of finishing.
                refresh=true;
                onBackPressed();
            }
        }

    }


}
