/*
 * Receives push data messages and acts on the first recognised key in the data map, checked in a
 * fixed order. Chat messages add or update rows in the shared list held by the Globals singleton.
 * They then refresh whichever screen is open, reached through the static getInstace accessors, or
 * post a notification when none is. Market, agent and advert keys are forwarded to MainActivity or
 * marketagent. Delivery and info keys post notifications through NotificationHelper. Refreshed
 * tokens go to FirebaseIDService.sendRegistrationToServer, and the date helpers at the end serve
 * the delivery branch.
 */
package com.garlaren.efs_market;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /** Firebase hands every new token here, on its own worker thread. */
    @Override
    public void onNewToken(String token) {
        // The service itself is passed as the Context for sending the token.
        FirebaseIDService.sendRegistrationToServer(token, this);
    }

    /**
     * Most branches end in return, so a message carrying several keys is handled only by the first
     * one matched. The marketagent, deliveryinfo and justinfo branches do not return, so later
     * checks still run after them.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> params = remoteMessage.getData();
        Globals globvar = Globals.getInstance();

        // Title and message are null when the keys are absent; only the notification branches use
        // them.
        String st_title = params.get("title");
        String st_mes = params.get("message");
        Log.d("Rock","Message Arrviving");
        Log.d("Rock", globvar.getappinbackground()==true?"Application In Background":"Application Active");
        if (params.containsKey("setwhatsapprec")){
            try {
                ArrayList<Map<String,String>> warr=globvar.getwhatsapparray();
                // With no stored rows there is nothing to mark, so the open chat screen is not
                // refreshed either.
                if (warr.size()==0){
                    return;
                }
                Globals.dtupdate(warr,"ord_id:" + params.get("setwhatsapprec"),"rec:"+params.get("dat"));
                if (whatsapp.getInstace()!=null) {
                    // The false flag sets this apart from a newly arrived chat message, which
                    // passes true.
                    whatsapp.getInstace().updatelist(params.get("setwhatsapprec"), false);
                }
            } catch (Exception exc){
                exc.printStackTrace();
            }
            return;
        }
        // Same flow as the branch above, but the value goes under "rea" instead of "rec".
        if (params.containsKey("setwhatsapprea")){
            try {
                ArrayList<Map<String,String>> warr=globvar.getwhatsapparray();
                if (warr.size()==0){
                    return;
                }
                Globals.dtupdate(warr,"ord_id:" + params.get("setwhatsapprea"),"rea:"+params.get("dat"));
                if (whatsapp.getInstace()!=null) {
                    whatsapp.getInstace().updatelist(params.get("setwhatsapprea"), false);
                }
            } catch (Exception exc){
                exc.printStackTrace();
            }
            return;
        }
        // The value of "whatsapp" is the order id, and the new row is stored under ord_id.
        if (params.containsKey("whatsapp")) {
            try {
                Map<String, String> datatosave = new HashMap<>();
                datatosave.put("marknam", params.get("marknam"));
                datatosave.put("markid", params.get("markid"));
                datatosave.put("cusid", params.get("cusid"));
                datatosave.put("cusnam", params.get("cusnam"));
                datatosave.put("ord_id", params.get("whatsapp"));
                datatosave.put("fro_id", params.get("fro_id"));
                datatosave.put("fro_nam", params.get("fro_nam"));
                datatosave.put("mes", params.get("mes"));
                datatosave.put("rec", "");
                // A missing "dat" throws here, and the outer catch drops the whole message. "@@"
                // becomes ":", so "10@@30" is stored as "10:30".
                datatosave.put("dat", params.get("dat").replace("@@", ":"));
                datatosave.put("imgver", params.get("imgver"));
                // A missing audio or video value is stored as a single space, not as an empty
                // string.
                datatosave.put("audio", params.containsKey("audio") ? params.get("audio") : " ");
                datatosave.put("video", params.containsKey("video") ? params.get("video") : " ");
                ArrayList<Map<String, String>> warr = globvar.getwhatsapparray();
                // Unread counter for this order. It is one more than the first stored row's
                // "news", or "1" (this message) when the order has no rows or a non-numeric count.
                // For example, a stored "2" gives "3".
                String news = "1";
                try {
                    ArrayList<Map<String, String>> lst = Globals.dtselect(warr, "ord_id:" + params.get("whatsapp"));
                    if (lst.size() > 0 && Globals.isnumeric(lst.get(0).get("news"))) {
                        news = (Integer.valueOf(lst.get(0).get("news")) + 1) + "";
                    }
                } catch (Exception exc) {
                }
                datatosave.put("news", news);
                datatosave.put("err", "");
                datatosave.put("fdat", params.containsKey("fdat") ? params.get("fdat") : " ");
                try {
                    // The order's existing rows get the new count before the new row is appended.
                    // An exception here is swallowed, so the row may go unsaved while the screens
                    // and notification still update.
                    Globals.dtupdate(warr, "ord_id:" + params.get("whatsapp"), "news:"+news);
                    warr.add(datatosave);
                } catch (Exception exc) {
                }
                // Three cases follow. With no chat screen but whatsappmain open, its list is
                // refreshed and a sound plays. With neither open, a notification is posted and
                // both badge counters are bumped. With the chat screen open, it is refreshed with
                // true and a sound plays.
                if (whatsapp.getInstace() == null) {
                    if (whatsappmain.getInstace() != null) {
                        whatsappmain.getInstace().updatelist();
                        try {
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                            r.play();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    } else {
                        try {
                            NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
                            if (params.containsKey("audio") && !params.get("audio").trim().equals("")) {
                                st_mes = params.get("fro_nam") + " sent you a voice message!";
                            }
                            // The video check runs after the audio check, so a message carrying
                            // both gets the image text.
                            if (params.containsKey("video") && !params.get("video").trim().equals("")) {
                                st_mes = params.get("fro_nam") + " sent you an image!";
                            }
                            notificationHelper.createNotification(st_title, st_mes, "Chat");
                        } catch (Exception exc) {
                        }
                        if (MainActivity.getInstace() != null) {
                            MainActivity.getInstace().updatewhatsapp(1);
                        }
                        if (marketagent.getInstace() != null) {
                            marketagent.getInstace().updatewhatsapp(1);
                        }
                    }
                } else {
                    try {
                        if (whatsapp.getInstace() != null) {
                            whatsapp.getInstace().updatelist(params.get("whatsapp"), true);
                        }
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
                // The flag passed along tells MainActivity whether the chat screen was open when
                // the message arrived.
                if (whatsapp.getInstace() != null) {
                    if (MainActivity.getInstace() != null) {
                        MainActivity.getInstace().callInformReceive(params.get("whatsapp"), params.get("fro_id"), true);
                    }
                } else {
                    if (MainActivity.getInstace() != null) {
                        MainActivity.getInstace().callInformReceive(params.get("whatsapp"), params.get("fro_id"), false);
                    }
                }
            }catch (Exception exc){
                exc.printStackTrace();
            }
            return;
        }
        if (params.containsKey("updmarkite")) {
            if (MainActivity.getInstace()!=null) {
                String upditems="";
                // When "upditems" is absent, an empty string is passed, never null.
                if (params.containsKey("upditems")){
                    upditems=params.get("upditems");
                }
                MainActivity.getInstace().refreshmarketitems(params.get("updmarkite"), upditems);
            }
            return;
        }
        if (params.containsKey("updmarkiteprice")) {
            if (MainActivity.getInstace()!=null) {
                MainActivity.getInstace().refreshprices(params.get("updmarkiteprice"), params.get("itemsprices"));
            }
            return;
        }
        // No return here, so a message that also carries one of the later keys is handled again
        // below.
        if (params.containsKey("marketagent")) {
            if (marketagent.getInstace()!=null){
                marketagent.getInstace().updatescreen("marketagent");
            }
        }
        if (params.containsKey("opencloseagent")) {
            if (marketagent.getInstace()!=null){
                marketagent.getInstace().updatescreen("opencloseagent@"+params.get("opencloseagent"));
            }
            return;
        }
        if (params.containsKey("updatereceive")) {
            if (marketagent.getInstace()!=null){
                marketagent.getInstace().updatescreen("updatereceive@"+params.get("updatereceive"));
            }
            return;
        }
        if (params.containsKey("deliveryinfo")){
            Log.d("notearrive","arrive to deliveryinfo");
            // Both keys must be present; otherwise the message text goes out unchanged.
            if (params.containsKey("dates") && params.containsKey("showdates")) {
                    Date today = new Date();
                    String orderdate=params.get("dates");
                    // The current time is formatted with the same pattern, so equal strings mean
                    // the same minute and nothing is appended.
                    String currentdate = Fdate(today, "ddMMyyhhmma");
                    if (!orderdate.equals(currentdate)) {
                        try {
                            Date selecteddate=GetdateFromString(orderdate,"ddMMyyhhmma");
                            Date realtoday=GetdateFromString(currentdate,"ddMMyyhhmma");
                            // The gap is converted to whole minutes and made positive. For
                            // example, times 10 minutes apart give 10, so text is appended; a
                            // 3-minute gap adds nothing.
                            long diffInMin = Math.abs((selecteddate.getTime() - realtoday.getTime()) / (60 * 1000));
                            if (diffInMin > 5) { /*more than 5 minutes apart*/
                                if (params.containsKey("datestext")){
                                    st_mes = st_mes + "\n" + params.get("datestext");
                                }
                                // The first six characters are the ddMMyy part, so this compares
                                // calendar days only.
                                if (!orderdate.substring(0, 6).equals(currentdate.substring(0, 6))) { /*not same day*/
                                    String showdate = params.get("showdates");
                                    Date dates=GetdateFromString(params.get("dates"),"ddMMyyhhmma");
                                    // On a different day, showdates "sameday" keeps the full date
                                    // out of the text.
                                    if (!showdate.equals("sameday")) {
                                        st_mes = st_mes + Fdate(dates, "E, MMM dd, yyyy hh:mm a");
                                    }
                                } else {
                                    Date dates=GetdateFromString(params.get("dates"),"ddMMyyhhmma");
                                    st_mes = st_mes+Fdate(dates, "hh:mm a");
                                }
                            }
                        } catch(Exception ex) {
                            // An unparsable "dates" makes GetdateFromString return null, and
                            // getTime then throws. The raw string is appended instead.
                            st_mes = (st_mes + (params.get("dates")!=null?params.get("dates"):""));
                        }
                    }
            }
            // The on-screen text refreshes before the notification is posted.
            if (MainActivity.getInstace()!=null){
                MainActivity.getInstace().updateTheTextView();
            }
            try {
                NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
                notificationHelper.createNotification(st_title, st_mes, "DeliveryInfo");
            } catch (Exception exc){}
        }
        if (params.containsKey("justinfo")) {
            try {
                NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
                notificationHelper.createNotification(st_title, st_mes,"Information");
            } catch (Exception exc){}
        }
        // The whole data map goes to MainActivity, and only if it is alive.
        if (params.containsKey("publishingadd")){
            if (MainActivity.getInstace()!=null){
                MainActivity.getInstace().downloadadd(params);
            }
            return;
        }
    }
    /**
     * Parses input in the "dd/MM/yyyy hh:mm:ss a" pattern and reformats it. Blank or unparsable
     * input gives "", and null input throws at trim.
     */
    public String Fdate(String format_date , String format){
        if (format_date.trim().equals("")){
            return "";
        }
        SimpleDateFormat initialformat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a",Locale.US);
        Date try_date = null;
        try {
            try_date = initialformat.parse(format_date);
            return  new SimpleDateFormat(format,Locale.US).format(try_date);
        } catch (ParseException e) {
            return "";
        }
    }
    /**
     * Any exception from formatting, such as one caused by an invalid pattern, yields "".
     */
    public String Fdate(Date try_date , String format){
        try {
            return  new SimpleDateFormat(format,Locale.US).format(try_date);
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Returns null on any parse failure, so callers must expect null.
     */
    public Date GetdateFromString(String format_date , String format){
        SimpleDateFormat initialformat = new SimpleDateFormat(format,Locale.US);
        try {
            return  new SimpleDateFormat(format,Locale.US).parse(format_date);
        } catch (Exception e) {
            return null;
        }
    }
}
