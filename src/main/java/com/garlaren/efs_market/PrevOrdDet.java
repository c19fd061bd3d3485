/*
 * Shows one past order: its status, timeline, market logo, rating and items, along with buttons
 * that act on the order on the server. onCreate fills the views from the order map in the "ordnb"
 * extra. It builds the item list from the order-details cache held in Globals, or calls getdetails
 * to fetch it when that cache has no rows for this order. Each action (reminder, cancel, receive,
 * rate) confirms through a Globals dialog and then runs an AsyncTask that writes to the server. On
 * success, a task updates the views and raises a flag that onBackPressed turns into result extras
 * for the calling screen.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class PrevOrdDet extends AppCompatActivity {
    /**
     * Shared singleton that supplies preferences, the market and item tables, the order-details
     * cache, dialogs and server calls; every part of the screen goes through it.
     */
    Globals g;
    /**
     * List from the "ordnb" extra; only element 0 is read, a Map describing the order (id,
     * mark_id, dates, flags, rating).
     */
    ArrayList data;
    TextView head, dat, remind, cancelled, conf, trec, tconf, tdepart, depart, rec, logotxt, mark, lvheader, courrimg;
    ImageView img, chatwith;
    Button reo, canc, recc;
    RatingBar rat;
    /**
     * Rows built for this order from the details cache and shown in lv; reorder reads them, and
     * its confirm handler overwrites their prices.
     */
    ArrayList Items;
    ListView lv;
    Bundle extras;
    /**
     * Set only by the save tasks after a successful server reply and read only in onBackPressed,
     * so the caller is told just about changes that the server accepted.
     */
    Boolean changerating = false, setcancelled = false, setreceive = false;
    /**
     * Currency label put before the total; it stays "LBP" unless a current market supplies
     * min_ord_cur.
     */
    String ordcur = "LBP";
    Boolean isArabic=false;

    @Override
    public void onBackPressed() {
        // Result extras use "<order id>:<value>", for example "57:4.0" for a new rating or
        // "57:true" for a cancel; the receive extra uses "pp" as its separator, for example "57pp"
        // followed by the time formatted dd/MM/yyyy hh:mm a.
        Intent intent = new Intent();
        if (changerating) {
            intent.putExtra("rat", ((Map) data.get(0)).get("id").toString() + ":" + String.valueOf(rat.getRating()));
        }
        if (setcancelled) {
            intent.putExtra("cancelled", ((Map) data.get(0)).get("id").toString() + ":" + "true");
        }
        if (setreceive) {
            // The receive time is read here, when the screen is left, not when Savereceive got its
            // reply.
            Date now = new Date();
            String tim = g.Fdate(now, "dd/MM/yyyy hh:mm a");
            intent.putExtra("receive", ((Map) data.get(0)).get("id").toString() + "pp" + tim);
        }
        // RESULT_OK is returned even when no flag is set, and then the intent has no extras.
        setResult(RESULT_OK, intent);
        g.increasedscreenid();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prev_ord_det);
        g = Globals.getInstance();
        // The Arabic layout replaces the default one before any findViewById, so both layouts must
        // define every id looked up below.
        isArabic=g.GetPref("lang",this).equals("arabic");
        if(isArabic)
            setContentView(R.layout.activity_prev_ord_det_ar);
        ImageView back = (ImageView) findViewById(R.id._back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        if (g.getcurrentmark() != null)
        {
            ordcur = g.getcurrentmark().get("min_ord_cur").toString();
        }
        head = (TextView) findViewById(R.id.addr2);
        lvheader = (TextView) findViewById(R.id.lvheader);
        dat = (TextView) findViewById(R.id.dat);
        remind = (TextView) findViewById(R.id.remindd);
        cancelled = (TextView) findViewById(R.id.canclled);
        conf = (TextView) findViewById(R.id.conf);
        depart = (TextView) findViewById(R.id.depart);
        rec = (TextView) findViewById(R.id.rec);
        tconf = (TextView) findViewById(R.id.tconf);
        tdepart = (TextView) findViewById(R.id.tdepart);
        chatwith = (ImageView) findViewById(R.id.chatwith);
        logotxt = (TextView) findViewById(R.id.logotxt);
        trec = (TextView) findViewById(R.id.trec);
        mark = (TextView) findViewById(R.id.mark1);
        img = (ImageView) findViewById(R.id.img);
        reo = (Button) findViewById(R.id.reo);
        rat = (RatingBar) findViewById(R.id.rat);
        canc = (Button) findViewById(R.id.canc);
        recc = (Button) findViewById(R.id.clo);
        lv = (ListView) findViewById(R.id.lv);
        lv.setFocusable(false);
        // extras must hold "ordnb"; this runs before the try, so a missing extra is not turned
        // into the toast below.
        extras = getIntent().getExtras();
        data = (ArrayList) extras.get("ordnb");

        // Any missing key, failed cast or bad number in the order map jumps to the toast at the
        // end, and the listeners set after the failing step are then never attached.
        try {
            // When "comp" is "true" the chat icon is hidden, but its listener is still set.
            if (((String) ((Map) data.get(0)).get("comp")).toString().equals("true")) {
                chatwith.setVisibility(View.GONE);
            }
            chatwith.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Each of the six fields must be a String in the order map; a missing one
                        // throws here and is swallowed, so the tap does nothing.
                        getchat(((String) ((Map) data.get(0)).get("id")).toString(), ((String) ((Map) data.get(0)).get("FUL_NAM")).toString(), ((String) ((Map) data.get(0)).get("mark_id")).toString(), ((String) ((Map) data.get(0)).get("ID1")).toString(), ((String) ((Map) data.get(0)).get("unam")).toString(), ((String) ((Map) data.get(0)).get("img_ver")).toString());
                    } catch (Exception ex) {
                    }
                }
            });
            // Default labels for the "sent" and "received" steps; the date checks below replace
            // them once those steps have happened.
            String spanString = "";
            spanString =isArabic? "لم ترسل\nبعد":"Not Sended\nYet";
            depart.setText(spanString);
            spanString = isArabic? "لم تستلم\nبعد":"Not Received\nYet";
            rec.setText(spanString);
            if (isArabic)
                spanString = " طلب رقم: " + ((String) ((Map) data.get(0)).get("id")).toString();
            else
                spanString = "Order ID: " + ((String) ((Map) data.get(0)).get("id")).toString();

            head.setText(spanString);
            String datt = ((String) ((Map) data.get(0)).get("dat")).toString();
            if (isArabic)
                dat.setText(g.Fdatearabic(datt, "E, MMM dd, yyyy hh:mm a"));
            else
                dat.setText(g.Fdate(datt, "E, MMM dd, yyyy hh:mm a"));

            // Any "rej" value other than "false" marks the order as cancelled, which hides the
            // reminder, cancel and receive actions.
            if (((String) ((Map) data.get(0)).get("rej")).toString().equals("false"))
                cancelled.setVisibility(View.GONE);
            else {
                cancelled.setVisibility(View.VISIBLE);
                remind.setVisibility(View.INVISIBLE);
                canc.setVisibility(View.INVISIBLE);
                recc.setVisibility(View.INVISIBLE);
            }
            spanString = isArabic? "تم التأكيد":"Confirmed";
            conf.setText(spanString);
            // An empty req_dat means the market has not confirmed yet, so the departure line is
            // hidden as well, because an order can't be sent before it is confirmed.
            if (((String) ((Map) data.get(0)).get("req_dat")).toString().equals("")) {
                conf.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.info, 0, 0);
                spanString = isArabic? "غير مؤكدة\nبعد":"Waiting\nConfirmation";
                conf.setText(spanString);
                spanString = isArabic?"الحالة :غير مؤكدة بعد":"Confirmation : Waiting...";
                tconf.setText(spanString);
                tdepart.setVisibility(View.GONE);
            } else {
                if (isArabic)
                    spanString = "تاكدت في  "+g.Fdatearabic(((String) ((Map) data.get(0)).get("req_dat")).toString(), "E, MMM dd, yyyy hh:mm a");
                else
                    spanString = "Confirmed at " +g.Fdate(((String) ((Map) data.get(0)).get("req_dat")).toString(), "E, MMM dd, yyyy hh:mm a");
                tconf.setText(spanString);
                // A non-empty depart date means the order is on its way; cancel is hidden from
                // that point on.
                if (!((String) ((Map) data.get(0)).get("depart")).toString().equals("")) {
                    depart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savevec, 0, 0);
                    g.settextcolor(depart, this, R.color.ForecolorMiddle);
                    g.setTextViewDrawableColor(depart, R.color.brand, this);
                    spanString = isArabic? "في طريقها":"On Its Way";
                    depart.setText(spanString);
                    if (isArabic)
                        spanString = "أرسلت في " + g.Fdatearabic(((String) ((Map) data.get(0)).get("depart")).toString(), "E, MMM dd, yyyy hh:mm a");
                    else
                        spanString = "Sent at " + g.Fdate(((String) ((Map) data.get(0)).get("depart")).toString(), "E, MMM dd, yyyy hh:mm a");
                    tdepart.setText(spanString);
                    canc.setVisibility(View.GONE);
                } else {
                    depart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.info, 0, 0);
                    g.settextcolor(depart, this, R.color.ForecolorMiddle);
                    g.setTextViewDrawableColor(depart, R.color.brand, this);
                    tdepart.setVisibility(View.GONE);
                }
            }

            // A non-empty rec_Dat marks the order as received, so the reminder is hidden and trec
            // shows the formatted receive date.
            if (!((String) ((Map) data.get(0)).get("rec_Dat")).toString().equals("")) {
                rec.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savevec, 0, 0);
                g.settextcolor(rec, this, R.color.ForecolorMiddle);
                g.setTextViewDrawableColor(rec, R.color.brand, this);
                remind.setVisibility(View.INVISIBLE);
                spanString = isArabic?  "تم الاستلام":"Received";
                rec.setText(spanString);
                if (isArabic)
                    spanString = "استلمت في "+ g.Fdatearabic(((String) ((Map) data.get(0)).get("rec_Dat")).toString(), "E, MMM dd, yyyy hh:mm a");
                else
                    spanString = "Received at " + g.Fdate(((String) ((Map) data.get(0)).get("rec_Dat")).toString(), "E, MMM dd, yyyy hh:mm a");
                trec.setText(spanString);
            } else {
                trec.setVisibility(View.INVISIBLE);
            }
            String markidd = ((String) ((Map) data.get(0)).get("mark_id")).toString();
            // the logo of the agent's market is shown when one is set
            if (!((String) ((Map) data.get(0)).get("agentmark")).toString().equals("0"))
            {
                markidd = ((String) ((Map) data.get(0)).get("agentmark")).toString();
            }
            // The image task gets a 250 by 250 size, the img_ver value, ic_logo as its drawable,
            // and logotxt with the abbreviation of the market name.
            DownloadImageTask task=new DownloadImageTask(img, 250, 250, false, this, null, ((String) ((Map) data.get(0)).get("img_ver")).toString(), R.drawable.ic_logo, logotxt, g.getAbreviation(((String) ((Map) data.get(0)).get("FUL_NAM")).toString()));
            // The key is "m" followed by the chosen market id, for example "m12" when agentmark is
            // "12".
            task.execute( "m" + markidd);
            // "rat" must parse as a float (for example "4" gives 4.0); otherwise the exception
            // leads to the toast.
            rat.setRating(Float.parseFloat(((String) ((Map) data.get(0)).get("rat")).toString()));
            rat.setTag(rat.getRating());
            mark.setText(((String) ((Map) data.get(0)).get("FUL_NAM")).toString());
            g.increasedscreenid();

            // The cache is shared across screens and may hold other orders' details, so an empty
            // copy for this id means this order was never loaded and has to be fetched.
            if (g.getPrevOrdedet() == null)
                getdetails();
            else {
                // The selector is "id:" plus the order id; the second list names the cache columns
                // and the third names the keys that basketadapter and the code below read (id,
                // qua, pric, rema and others).
                Items = g.dtcopy(g.getPrevOrdedet(), "id:" + ((String) ((Map) data.get(0)).get("id")).toString(), "nam,nam,UUOM,ite_id,qua,UUOM,img_ver,pric,rema", "BCod,IName,IDes,id,qua,UUOM,img_ver,pric,rema");
                if (Items.size() == 0)
                    getdetails();
                else {
                    lv.setAdapter(null);
                    lv.setAdapter(new basketadapter(PrevOrdDet.this, Items, true, this, true));
                    if (isArabic)
                        spanString = "السلع المطلوبة وعددها "+String.valueOf(Items.size());
                    else
                        spanString = g.plurial(Items.size(), "Ordered Item");
                    lvheader.setText(spanString);
                    float total = 0;
                    // Total is the sum of pric × qua over all rows, parsed as floats; for example
                    // 1000×2 + 500×1 = 2500. A missing or non-numeric value throws and falls
                    // through to the toast.
                    for (Map<String, String> itt : (ArrayList<Map<String, String>>) Items) {
                        total = total + Float.parseFloat(itt.get("pric")) * Float.parseFloat(itt.get("qua"));
                    }
                    // The delivery charge is added when del_cha is numeric, and 250 is added
                    // otherwise; so "300" makes 2500 into 2800.0 and "" makes it 2750.0. A null
                    // del_cha throws inside this inner try and the total stays without any charge.
                    try {
                        String cha = ((String) ((Map) data.get(0)).get("del_cha")).toString();
                        total = total + Float.valueOf((g.isnumeric(cha) ? cha : "250"));
                    } catch (Exception ex) {
                    }
                    // The total is appended to the count header, for example "…    LBP 2750.0",
                    // since String.valueOf(float) always prints a decimal part.
                    if (isArabic)
                        spanString = lvheader.getText().toString() + "    المجموع: "+ ordcur + " " + String.valueOf(total);

                    else
                        spanString = lvheader.getText().toString() + "    " + ordcur + " " + String.valueOf(total);
                    lvheader.setText(spanString);
                }

            }
            remind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String sp="";
                    g.GetPref("lang",PrevOrdDet.this).equals("arabic");
                    if(isArabic)
                        sp="إن هذا سيرسل تذكير إلى المتجر، هل تريد إرسال ذلك؟";
                    else
                        sp="This will send a reminder message for the market. Confirm Sending Message?";

                    String canc="";
                    if(isArabic)
                        canc="كلا";
                    else
                        canc="No";
                    String conf="";
                    if(isArabic)
                        conf="نعم";
                    else
                        conf="Yes";
                    // AskMess returns the confirm button with its AlertDialog stored as the tag;
                    // the listener set here replaces the button's action, so it has to dismiss the
                    // dialog itself.
                    Button askmess=g.AskMess(sp,R.drawable.question,conf,canc,PrevOrdDet.this,2);
                    askmess.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((AlertDialog)askmess.getTag()).dismiss();
                            new sendreminder(PrevOrdDet.this).execute();
                        }
                    });
                }
            });
            // Reorder is offered only while a current market is set, and getcurrentmark() is read
            // again inside the handler.
            reo.setVisibility(View.VISIBLE);
            if (g.getcurrentmark() == null)
                reo.setVisibility(View.INVISIBLE);
            reo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String spanString="";
                    spanString=isArabic? "لا يوجد حالياً أي متجر. يرجى زيادة متجر أولاً":"You don't have any market registred. Please add market first!";
                    String ok="";
                    ok=isArabic?"حسناً":"Ok";

                    // Without any registered user market the handler only shows a message and
                    // never touches the basket.
                    if (g.getuserMarkets().size() == 0) {
                        g.Msgbox(spanString, R.drawable.store, ok, PrevOrdDet.this);
                    }
                    else
                    {

                        // The branches below read the result like this: null means none of the
                        // order's items are in the current catalogue, equal size means all of them
                        // are, and anything else means only some.
                        ArrayList basketafter=g.ItemsInSecond(Items,g.getAllItems(),"id");
                        Boolean rej=false;
                        String markid=((String)((Map) data.get(0)).get("mark_id")).toString();
                        // samemark only changes the wording of the messages; it does not change
                        // which items are added.
                        Boolean samemark=g.getcurrentmark().get("ID").toString().equals(markid);
                        if(basketafter != null)
                        {
                            if(basketafter.size() == Items.size())
                            {
                                spanString=isArabic? "هل تريد فعلاً إعادة طلب السلع الموجودة هنا. سيتم زيادتها إلى سلتك.":"This will add the current order to the basket. Are you sure?";
                                String canc="";
                                if(isArabic)
                                    canc="كلا";
                                else
                                    canc="No";
                                String conf="";
                                if(isArabic)
                                    conf="نعم";
                                else
                                    conf="Yes";
                                Button askmess=g.AskMess(spanString,R.drawable.question,conf,canc,PrevOrdDet.this,2);
                                askmess.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {


                                        // Before adding, each row takes the catalogue's current
                                        // pric, rema and defpric, so the basket uses today's
                                        // prices rather than the order's; a row missing from the
                                        // catalogue gets "0", "" and "0".
                                        for(Map<String,String> map:(ArrayList<Map<String,String>>) Items)
                                        {
                                            ArrayList<Map<String,String>> current=g.dtselecttop(g.getAllItems(),"id:"+map.get("id"));
                                            String pric="0",rem="",defpric="0";
                                            if(current.size()>0) {
                                                pric=current.get(0).get("pric");
                                                rem=current.get(0).get("rema");
                                                defpric=g.getfloat(current.get(0).get("defpric"));
                                            }
                                            map.put("pric",pric);
                                            map.put("rema",rem);
                                            map.put("defpric",defpric);

                                        }
                                        // The stored basket is replaced with the result of merging
                                        // these rows into it on the "id" and "qua" columns.
                                        g.setUserBasket(g.MergeSecArraySum(g.getUserBasket(),Items,"id","qua"));
                                        ((AlertDialog) askmess.getTag()).dismiss();
                                        String spanString;
                                        if(isArabic)
                                            spanString="لقد تم  زيادة هذه السلع بنجاح وعددها  "+String.valueOf(Items.size());
                                        else
                                            spanString= g.plurial(Items.size(),"Item")+" added to your basket";
                                        String ok="";
                                        ok=isArabic? "نعم":"Yes";
                                        g.Msgbox(spanString, R.drawable.ic_add_shopping_cart_black_24dp,ok, PrevOrdDet.this);
                                    }
                                });

                            }
                            else
                            {
                                // Partial case: the message gives how many items are available and
                                // names both the order's market and the current market.
                                if(isArabic)
                                    spanString="لقد تم طلب هذه السلع من  \n"+mark.getText().toString()+"\nفقط "+String.valueOf(basketafter.size())+" منها  موجودة في \n"+g.getcurrentmark().get("FUL_NAM");
                                else
                                    spanString="This order was requested from \n"+mark.getText().toString()+". Only "+g.plurial(basketafter.size(),"of these items is","of these items are")+" available in \n"+g.getcurrentmark().get("FUL_NAM");
                                // When the order came from the current market, naming the markets
                                // adds nothing, so a shorter message replaces the one above.
                                if(samemark)
                                {
                                    if(isArabic)
                                        spanString="فقط "+String.valueOf(basketafter.size())+" من هذه السلع هي موجودة.\n";
                                    else
                                        spanString="Only "+g.plurial(basketafter.size(),"of these items is","of these items are")+" available. \n";
                                }
                                String AddAvailableItems="";
                                AddAvailableItems = isArabic?"أضف هذه السلع": "Add Available Items";
                                String cancel="";
                                cancel = isArabic?"إلغاء الأمر": "Cancel";
                                Button askmess=g.AskMess(spanString,R.drawable.question,AddAvailableItems,cancel,PrevOrdDet.this,2);
                                askmess.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Same price refresh as the full-reorder case, but only
                                        // over the available subset in basketafter.
                                        for(Map<String,String> map:(ArrayList<Map<String,String>>) basketafter)
                                        {
                                            ArrayList<Map<String,String>> current=g.dtselecttop(g.getAllItems(),"id:"+map.get("id"));
                                            String pric="0",rem="",defpric="0";
                                            if(current.size()>0) {
                                                pric=current.get(0).get("pric");
                                                rem=current.get(0).get("rema");
                                                defpric=g.getfloat(current.get(0).get("defpric"));
                                            }
                                            map.put("pric",pric);
                                            map.put("rema",rem);
                                            map.put("defpric",defpric);
                                        }
                                        g.setUserBasket(g.MergeSecArraySum(g.getUserBasket(),basketafter,"id","qua"));
                                        ((AlertDialog) askmess.getTag()).dismiss();

                                        String spanString;
                                        if(isArabic)
                                            spanString="لقد تم إضافة "+ String.valueOf(basketafter.size())+" سلع إلى سلتك.";
                                        else
                                            spanString= g.plurial(basketafter.size(),"Item")+" added to your basket";
                                        String ok="";
                                        ok=isArabic? "حسناً":"Ok";

                                        g.Msgbox(spanString, R.drawable.ic_add_shopping_cart_black_24dp, ok, PrevOrdDet.this);
                                    }
                                });
                            }
                        }
                        else
                        {
                            // None-available case: only a message is shown, and it is prefixed
                            // with the order's market name when that market is not the current
                            // one.
                            if(isArabic)
                                spanString="  جميع هذه العناصر لا تتوفر في \n"+g.getcurrentmark().get("FUL_NAM")+"\n.";
                            else
                                spanString="None of these items are available now in \n"+g.getcurrentmark().get("FUL_NAM")+".";

                            ok=isArabic? "حسناً":"Ok";
                            if(!samemark)
                            {
                                if(isArabic)
                                    spanString="لقد تم طلب هذه السلع من \n"+mark.getText().toString()+". \n"+spanString;
                                else
                                    spanString="This order was requested from \n"+mark.getText().toString()+". \n"+spanString;
                            }
                            g.Msgbox(spanString, R.drawable.info, ok, PrevOrdDet.this);
                        }


                    }
                }
            });
            // Once the order is received, both receive and cancel are hidden; this runs after the
            // status block, so it also overrides the cancel state set there.
            if (!((String) ((Map) data.get(0)).get("rec_Dat")).toString().equals("")) {
                recc.setVisibility(View.GONE);
                canc.setVisibility(View.GONE);
            }
            recc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Receipt can be saved only after the market has confirmed; before that, only
                    // an information box is shown.
                    if (((String) ((Map) data.get(0)).get("req_dat")).toString().equals("")) {
                        String ok="";
                        ok=isArabic? "حسناً":"Ok";

                        String spanString="";
                        spanString=isArabic? "لم يتم تأكيد الطلب بعد":"The order has not been confirmed yet.";
                        g.Msgbox(spanString, R.drawable.info, ok, PrevOrdDet.this);
                    } else {
                        new Savereceive(PrevOrdDet.this, data).execute();

                    }
                }
            });
            canc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String spanString="";
                    if (isArabic)
                        spanString="هل تريد فعلاً إلغاء الطلب؟" ;
                    else
                        spanString="Cancel Or Reject Order For " + ((Map) data.get(0)).get("FUL_NAM");
                    String canc="";
                    canc=isArabic? "كلا":"No";
                    String conf="";
                    conf=isArabic? "نعم":"Yes";

                    // askcancel returns the confirm button with an Object[] tag: index 0 holds the
                    // reason TextView and index 1 holds the AlertDialog.
                    Button askcan=g.askcancel(
                            spanString, canc, conf
                            , PrevOrdDet.this);

                    AlertDialog alrt=(AlertDialog)((Object[])askcan.getTag())[1];
                    askcan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try
                            {
                                String rea = ((TextView) ((Object[]) askcan.getTag())[0]).getText().toString();
                                // An empty reason is sent as the text "null", so the "rea:" field
                                // of the request is never empty.
                                if (rea.equals(""))
                                    rea = "null";
                                // The dialog is passed to the task, which closes it only after a
                                // successful save, so after a failure the user can retry without
                                // retyping the reason.
                                new Savereject(PrevOrdDet.this, data,alrt, rea).execute();
                            }
                            catch (Exception ec)
                            {
                                String spanString="";
                                spanString=isArabic?"حدث خطأ أثناء محاولة الإلغاء":"Unable to save cancellation. Error Appeared";
                                String ok="";
                                ok=isArabic? "حسناً":"Ok";
                                g.Msgbox( spanString, R.drawable.error,ok, PrevOrdDet.this);
                            }
                        }
                    });
                }
            });
            // onTouch returns true for every event, so the bar never changes its own value when
            // touched; its value changes only through Saverat after the server accepts a new
            // rating.
            rat.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The dialog opens on ACTION_UP only, so one tap opens it once and not once
                    // for each move event.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        String spanString="";
                        if (isArabic)
                            spanString= "تعديل رتبة الخدمة لطلب رقم  " + ((Map) data.get(0)).get("id").toString() + "\n" + mark.getText();
                        else
                            spanString= "Apply the rate for Order ID " + ((Map) data.get(0)).get("id").toString() + "\n" + mark.getText();
                        String canc="";
                        canc=isArabic? "إلغاء الأمر":"Cancel";
                        String conf="";
                        conf=isArabic? "حفظ التغيير":"Apply Rate";
                        // askrate starts its own bar at the current rating and returns a button
                        // with an Object[] tag: index 0 holds that RatingBar and index 1 holds the
                        // AlertDialog.
                        Button askrate=g.askrate(
                                spanString, canc, conf
                                , PrevOrdDet.this, rat.getRating());
                        RatingBar askrat = (RatingBar) ((Object[]) askrate.getTag())[0];
                        AlertDialog alrt=(AlertDialog)((Object[])askrate.getTag())[1];
                        askrate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try
                                {
                                    new Saverat(PrevOrdDet.this, String.valueOf(askrat.getRating()),alrt).execute();
                                }
                                catch (Exception ec)
                                {
                                    String spanString="";
                                    spanString=isArabic?"حدث خطأ أثناء محاولة حفظ التغييرات":"Unable to save changes. Error Appeared";
                                    String ok="";
                                    ok=isArabic? "حسناً":"Ok";
                                    g.Msgbox( spanString, R.drawable.error,ok, PrevOrdDet.this);
                                }

                            }
                        });
                    }
                    return true;
                }
            });

        }
        catch (Exception ex)
        {
            int duration = Toast.LENGTH_SHORT;
            String spanString="";
            spanString =isArabic?"لقد حصل خطأ في تحميل بغض المعلومات":"Some interruption appeared!";
            Toast toast = Toast.makeText(this, spanString, duration);
            toast.show();
        }
    }
    /**
     * Fetches this order's item rows from the server, merges them into the shared details cache,
     * then rebuilds the list and total in the same way as the cached path in onCreate.
     */
    public void getdetails() {
        AsyncTask<Void, Void, String> loaddetails = new AsyncTask<Void, Void, String>() {

            // "0" means success, "1" means the server returned null, and any other value is an
            // exception message; onPostExecute treats every value except "0" as an error.
            String BGmsg = "0";
            ProgressDialog loading1;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                String msg="";
                msg=g.GetPref("lang",PrevOrdDet.this).equals("arabic")? "تحميل تفاصيل الطلب":"Getting Order Details";
                loading1 = customloading.ctor(PrevOrdDet.this, msg);
                loading1.show();

            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The request is keyed by the order id and its mark_id, in the form
                    // "id:57;mark:12".
                    ArrayList details = g.GETDATA("getuserorderdetails", "getdata","id:" + ((Map) data.get(0)).get("id").toString()+";mark:"+((Map) data.get(0)).get("mark_id").toString(), PrevOrdDet.this);
                    if (details == null) {
                        BGmsg = "1";
                    } else {
                        // The first fetch starts the cache; later fetches go through Uniondt, so
                        // other orders' rows already cached stay there for later screens.
                        if (g.getPrevOrdedet() == null)
                            g.setPrevOrdedet(details);
                        else
                            g.Uniondt(g.getPrevOrdedet(), details);
                    }
                } catch (Exception ex) {
                    // String.valueOf turns a null message into "null", so a failure can never
                    // leave BGmsg at "0".
                    BGmsg = String.valueOf(ex.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                loading1.dismiss();
                if (BGmsg.equals("0") == false) {
                    String spanString="";
                    spanString=isArabic? "حدث خطأ أثناء محاولة تحميل التفاصيل":"Error appeared while trying to get order details.";
                    String ok="";
                    ok=isArabic? "حسناً":"Ok";
                    g.Msgbox(spanString,
                            R.drawable.error,ok, PrevOrdDet.this);
                } else {
                    try {
                        lv.setAdapter(null);
                        // Rebuilt from the cache, not from details, so the same column mapping as
                        // in onCreate applies.
                        Items = g.dtcopy(g.getPrevOrdedet(), "id:" + ((Map) data.get(0)).get("id").toString(), "nam,nam,UUOM,ite_id,qua,UUOM,img_ver,pric,rema", "BCod,IName,IDes,id,qua,UUOM,img_ver,pric,rema");
                        lv.setAdapter(new basketadapter(PrevOrdDet.this, Items, true, PrevOrdDet.this, true));
                        String spanString="";
                        if (isArabic)
                            spanString=  "السلع المطلوبة وعددها  "+String.valueOf(Items.size());
                        else
                            spanString=g.plurial(Items.size(), "Ordered Item");
                        lvheader.setText(spanString);
                        float total = 0;
                        for (Map<String, String> itt : (ArrayList<Map<String, String>>) Items) {
                            total = total + Float.parseFloat(itt.get("pric")) * Float.parseFloat(itt.get("qua"));
                        }
                        // Same delivery rule as in onCreate: a numeric del_cha, otherwise 250.
                        try {
                            String cha = ((String) ((Map) data.get(0)).get("del_cha")).toString();
                            total = total + Float.valueOf((g.isnumeric(cha) ? cha : "250"));
                        } catch (Exception ex) {
                        }
                        // The currency and total are appended in the same form for both languages.
                        lvheader.setText(lvheader.getText().toString() + "    " + ordcur + " " + String.valueOf(total));
                    } catch (Exception ec) {
                    }
                }

            }
        };
        // On Honeycomb and later the thread-pool executor lets this fetch run alongside other
        // AsyncTasks instead of waiting in the serial queue.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            loaddetails.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            loaddetails.execute();

    }
    /**
     * Loads the chat for the order, stores it in Globals and opens the whatsapp screen. Any
     * failure leaves datas null, so nothing opens and an error box says so.
     */
    public void getchat(final String ID, final String marknam, final String markid, final String cusid, final String cusnam,final String img_ver) {
        AsyncTask<Void, Void, String> loadchat = new AsyncTask<Void, Void, String>() {

            ArrayList datas;
            ProgressDialog loading;
            Globals g;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                g = Globals.getInstance();
                String msg="";
                msg=g.GetPref("lang",PrevOrdDet.this).equals("arabic")? "تحميل الدردشة":"Loading Chat";
                loading = customloading.ctor(PrevOrdDet.this, msg);
                loading.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {

                    // Agent market, user name and password come from preferences; an empty value
                    // becomes a single space, so every "key:value" pair in the request has a
                    // non-empty value.
                    String cod= g.GetPref("agentmark",PrevOrdDet.this);
                    String agentusername = g.GetPref("agentcod",PrevOrdDet.this);
                    String agentPWD = g.GetPref("agentPWD",PrevOrdDet.this);
                    cod=cod.equals("")?" ":cod;
                    agentusername=agentusername.equals("")?" ":agentusername;
                    agentPWD=agentPWD.equals("")?" ":agentPWD;
                    // The request also carries the user id from preferences and the time
                    // difference from Globals, and ends with an empty token field.
                    datas = g.GETDATA("getwhatsappordid_v1","getdata","ordid:" + ID + ";useid:" + g.GetPref("id", PrevOrdDet.this) + ";timdif:" + g.getmindiff()+";cod:"+cod+";username:"+agentusername+";password:"+agentPWD+";token:", PrevOrdDet.this);
                } catch (Exception ex) {
                    String.valueOf(ex.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                loading.dismiss();
                if (datas == null) {
                    g.Msgbox(isArabic? "حدث خطأ أثناء تحميل الدردشة":"Error appeared while loading the chat.", R.drawable.error, isArabic? "حسناً":"Ok", PrevOrdDet.this);
                    return;
                }
                else {
                    // The chat rows are handed over through Globals, while the order and market
                    // fields go as intent extras.
                    g.setwhatsapparray(datas);

                    Intent iWh=new Intent(PrevOrdDet.this, whatsapp.class);
                    iWh.putExtra("orderid", ID);
                    iWh.putExtra("marknam", marknam);
                    iWh.putExtra("markid", markid);
                    iWh.putExtra("cusid", cusid);
                    iWh.putExtra("cusnam", cusnam);
                    iWh.putExtra("img_ver", img_ver);
                    PrevOrdDet.this.startActivity(iWh);
                }
            }
        };
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            loadchat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            loadchat.execute();

    }

    /**
     * Sends one reminder request for this order and reports the outcome in a message box.
     */
    class sendreminder extends AsyncTask<Void, Void, Void> {

        private final ProgressDialog progressDialog;
        String BGmsg;
        AlertDialog alert;

        public sendreminder(Context con) {
            // The progress dialog is built in the constructor, so a task object must be created on
            // the UI thread with a live activity context.
            progressDialog = customloading.ctor(con,g.GetPref("lang",PrevOrdDet.this).equals("arabic")? "إرسال التذكير":"Sending Reminder");
            alert=alert;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Globals g = Globals.getInstance();
            try {
                // The request carries the order id and the time difference from Globals.
                BGmsg = g.WRITEDATAW("resendorderrequest", "insertdata", "id:" + ((Map) data.get(0)).get("id").toString() + ";timdif:" + g.getmindiff() + ";token:", PrevOrdDet.this);


            } catch (Exception ex) {
                BGmsg = String.valueOf(ex.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Only a reply of "true", in any letter case, counts as success; a numeric reply or an
            // error text shows the error box.
            if (BGmsg.toLowerCase().equals("true")) {
                String text="";
                text=isArabic? "تم إرسال التذكير بنجاح":"Reminder Sent Successfully";
                String ok="";
                ok=isArabic? "حسناً":"Ok";
                g.Msgbox(text,R.drawable.savevec,ok,PrevOrdDet.this);
            } else {
                String text="";
                text=isArabic?"حدث خطأ أثناء محاولة إرسال التذكير":"Something went wrong\nwhile sending reminder";
                String ok="";
                ok=isArabic? "حسناً":"Ok";
                g.Msgbox(text,R.drawable.error,ok,PrevOrdDet.this);
            }

        }





    }
    /**
     * Saves a cancellation with its reason and updates the screen to the cancelled state.
     */
    class Savereject extends AsyncTask<Void, Void, Void> {

        private final ProgressDialog progressDialog;
        String BGmsg,rea;
        ArrayList data;
        AlertDialog alrt;

        public Savereject(Context con, ArrayList data,AlertDialog alrt, String rea) {
            progressDialog = customloading.ctor(con,g.GetPref("lang",PrevOrdDet.this).equals("arabic")? "حفظ التغييرات":"Saving Changes");
            this.data = data;
            this.rea = rea;
            this.alrt=alrt;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Globals g = Globals.getInstance();
            try {
                // The request carries the order id, the reason, the user id from preferences, the
                // order's add_id and the time difference.
                BGmsg = g.WRITEDATAW("rejectorder", "insertdata", "id:" + ((Map) data.get(0)).get("id").toString() + ";rea:" + rea + ";use_id:" + g.GetPref("id", PrevOrdDet.this).toString() + ";use_Add:" + ((Map) data.get(0)).get("add_id").toString() + ";timdif:" + g.getmindiff(), PrevOrdDet.this);


            } catch (Exception ex) {
                BGmsg = ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Success means a numeric reply; an error text or exception message shows the error
            // box and leaves the cancel dialog open.
            if (g.isnumeric(BGmsg) == false) {
                String txt="";
                txt=isArabic?"حدث خطأ أثناء محاولة حفظ التغييرات":"Unable to save changes. Error Appeared";
                String ok="";
                ok=isArabic?"حسناً":"Ok";
                g.Msgbox( txt, R.drawable.error,ok, PrevOrdDet.this);
            } else {
                String txt="";
                txt=isArabic? "تم حفظ التغييرات بنجاح":"Successfully Saved";
                String ok="";
                ok=isArabic? "حسناً":"Ok";
                g.Msgbox(txt,
                        R.drawable.savevec,ok
                        , PrevOrdDet.this);
                recc.setVisibility(View.GONE);
                canc.setVisibility(View.GONE);
                alrt.dismiss();
                cancelled.setVisibility(View.VISIBLE);
                remind.setVisibility(View.GONE);
                // onBackPressed then reports "<id>:true" under "cancelled".
                setcancelled = true;
            }
        }

    }


    /**
     * Saves that the order was received and switches the receive step to its done state.
     */
    class Savereceive extends AsyncTask<Void, Void, Void> {

        private final ProgressDialog progressDialog;
        String BGmsg,askrat;
        ArrayList data;

        public Savereceive(Context con, ArrayList data) {
            progressDialog = customloading.ctor(con,g.GetPref("lang",PrevOrdDet.this).equals("arabic")? "حفظ التغييرات":"Saving Changes");
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Globals g = Globals.getInstance();
            try {
                // The request carries the order id and the order map's mcod value.
                BGmsg = g.WRITEDATAW("updatereceive", "insertdata", "id:" + ((Map) data.get(0)).get("id").toString() + ";mark_cod:" + ((Map) data.get(0)).get("mcod").toString(), PrevOrdDet.this);


            } catch (Exception ex) {
                BGmsg = ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // As with the other save tasks, only a numeric reply counts as success.
            if (g.isnumeric(BGmsg) == false) {
                String txt="";
                txt=isArabic?"حدث خطأ أثناء محاولة حفظ التغييرات":"Unable to save changes. Error Appeared";
                String ok="";
                ok=isArabic?"حسناً":"Ok";
                g.Msgbox( txt, R.drawable.error,ok, PrevOrdDet.this);
            } else {
                String txt="";
                txt=isArabic? "تم حفظ التغييرات بنجاح":"Successfully Saved";
                String ok="";
                ok=isArabic? "حسناً":"Ok";
                g.Msgbox(txt,
                        R.drawable.savevec,ok
                        , PrevOrdDet.this);
                String received="";
                received=isArabic?"تم الاستلام":"Received";
                rec.setText(received);
                trec.setText(received);
                rec.setVisibility(View.VISIBLE);
                rec.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savevec, 0, 0);
                g.settextcolor(rec, PrevOrdDet.this, R.color.brand);
                g.setTextViewDrawableColor(rec, R.color.brand, PrevOrdDet.this);
                recc.setVisibility(View.GONE);
                canc.setVisibility(View.GONE);
                remind.setVisibility(View.GONE);
                // onBackPressed then reports the receive time under "receive".
                setreceive = true;
            }
        }

    }


    /**
     * Saves a new rating for this order; it reads the activity's data field, because unlike the
     * other save tasks it has no copy of its own.
     */
    class Saverat extends AsyncTask<Void, Void, Void> {

        private final ProgressDialog progressDialog;
        String BGmsg,askrat;
        AlertDialog alert;

        public Saverat(Context con, String askrat,AlertDialog alert) {
            progressDialog = customloading.ctor(con,g.GetPref("lang",PrevOrdDet.this).equals("arabic")? "حفظ التغييرات":"Saving Rate");
            // askrat is the text of the dialog's float rating, for example "3.5", and goes into
            // the request as is.
            this.askrat = askrat;
            this.alert=alert;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Globals g = Globals.getInstance();
            try {
                BGmsg = g.WRITEDATAW("updaterate", "insertdata", "id:" + ((Map) data.get(0)).get("id").toString() + ";rat:" + askrat, PrevOrdDet.this);


            } catch (Exception ex) {
                BGmsg = ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Only a numeric reply counts as success; on failure the bar keeps its old value.
            if (g.isnumeric(BGmsg) == false) {

                String txt="";
                txt=isArabic?"حدث خطأ أثناء محاولة حفظ التغييرات":"Unable to save changes. Error Appeared";
                String ok="";
                ok=isArabic?"حسناً":"Ok";
                g.Msgbox( txt, R.drawable.error,ok, PrevOrdDet.this);
            } else {
                // askrat came from String.valueOf(float), so it parses back to the same value, and
                // the page's bar then matches what was saved.
                rat.setRating(Float.valueOf(askrat));
                changerating = true;
            }
            // The rating dialog closes after both success and failure, unlike the cancel dialog.
            alert.dismiss();
        }


    }
}
