/*
 * Fills list rows for markets, each row a Map with string keys, showing the name, opening hours,
 * delivery range, distance from the last saved position, a logo and a courier line. getView binds
 * one row and stores in the range text's tag whether the user is within delivery range. It also
 * wires three taps: the distance line opens directions, the heart toggles the saved state through
 * Savemarket, and the open text loads the market through shopmarket. Both tasks read and write
 * market state on the Globals singleton, and on success they ask MainActivity to refresh its
 * markets. Arabic or English text is chosen from the "lang" preference.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class favoritemarketcoord extends BaseAdapter {
    private Context context;
    /**
     * Rows are Maps that getView reads by the keys ful_nam, sta_del, sto_del, maxran, dist, coord,
     * id, img_ver and agent; a missing key throws at its toString call.
     */
    private ArrayList data;
    /**
     * Static and reassigned by every constructor call, so all adapters share the inflater from the
     * latest context.
     */
    private static LayoutInflater inflater = null;
    /**
     * Read once in the constructor, so a language change shows only in a new adapter; the
     * Savemarket and shopmarket messages also read this field.
     */
    boolean isArabic=false;
    Activity act;

    public favoritemarketcoord(Context context, ArrayList Data,Activity Act) {
        this.context = context;
        this.data = Data;
        this.act = Act;
        Globals globals = Globals.getInstance();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isArabic=Globals.GetPref("lang",act).equals("arabic");
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the row Map; callers that need the row data use getArrayList
        // instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private Boolean Hideplus = false;

    /**
     * Hands back the list the adapter reads from, so any change made through it shows up in rows
     * bound after that.
     */
    public ArrayList<Object> getArrayList() {
        return data;
    }

    @Override
    public View getView(final int position,  View vi,ViewGroup  parent) {
        final Globals g = Globals.getInstance();
        ViewHolder holder;
        // A view is inflated only when none is passed in for recycling. Its tag holds the holder
        // and the row Map from inflation time, but only the holder is read back, because a
        // recycled view may now show another row.
        if(vi==null) {
            vi = inflater.inflate(R.layout.markcoordlist, null);
            holder = new ViewHolder();
            holder.markname = (TextView) vi.findViewById(R.id.markname);
            holder.ope = (TextView) vi.findViewById(R.id.ope);
            holder.open = (TextView) vi.findViewById(R.id.open);
            holder.fav = (ImageView) vi.findViewById(R.id.fav);
            holder.maxran = (TextView) vi.findViewById(R.id.maxran);
            holder.dist = (TextView) vi.findViewById(R.id.dist);
            holder.courr = (TextView) vi.findViewById(R.id.courr);
            holder.agentlin = (LinearLayout) vi.findViewById(R.id.agentlin);
            holder.logo = (ImageView) vi.findViewById(R.id.logo);
            holder.logotxt = (TextView) vi.findViewById(R.id.logotxt);
            vi.setTag(new Object[]{holder, data.get(position)});
        }
        else {
            final Object[] o = (Object[]) vi.getTag();
            holder = (ViewHolder) o[0];
        }
        // Every field is set again on each call, because a recycled view still carries the
        // previous row's text and listeners.
        holder.markname.setText(((Map) data.get(position)).get("ful_nam").toString());
        // The times are split on ':', and the first two parts are used as hours and minutes. For
        // example, "08:30:00" gives "08:30"; a time without a colon is left out.
        String[] hoursopen = ((Map) data.get(position)).get("sta_del").toString().split(":");
        String hourfrom="";
        if(hoursopen.length>1){
            hourfrom=(isArabic?"ساعات العمل: ":"Opening Hours: ")+hoursopen[0]+":"+hoursopen[1];
        }
        String[] hoursto = ((Map) data.get(position)).get("sto_del").toString().split(":");
        // Starting from the opening text means a missing closing time leaves just "Opening Hours:
        // 08:30". A missing opening time with "17:00:00" as the closing time gives " To 17:00" on
        // its own.
        String hourto=hourfrom;
        if(hoursto.length>1){
            hourto=hourfrom+(isArabic?" حتى ":" To ")+hoursto[0]+":"+hoursto[1];
        }
        hourfrom=hourto;
        holder.ope.setText(hourfrom);
        String maxranval = ((Map) data.get(position)).get("maxran").toString();
        // Above 1000 the value is divided by 1000 and shown in km, otherwise in m. US grouping
        // keeps '.' as the decimal point, so 2500 becomes "2.5 Km" and 800 becomes "800 m". A value
        // that does not parse is shown as it is.
        try {
            maxranval = Double.valueOf(maxranval) > 1000 ? NumberFormat.getNumberInstance(Locale.US).format(Double.valueOf(maxranval) / 1000) + (isArabic ? " كم" : " Km") : NumberFormat.getNumberInstance(Locale.US).format(Double.valueOf(maxranval)) + (isArabic ? " متر" : " m");
        } catch(Exception e){}
        maxranval = (isArabic ? "نطاق التسليم الأقصى: " : "Max. Delivery Range: ") + maxranval;
        holder.maxran.setText(maxranval);
         // Uses the same km/m rule as the range, so 1234 becomes "1.234 Km away" in English; in
         // Arabic the phrase goes in front of the distance.
         String dist = ((Map) data.get(position)).get("dist").toString();
         String disttxt = Double.valueOf(dist) > 1000 ? NumberFormat.getNumberInstance(Locale.US).format(Double.valueOf(dist) / 1000) + (isArabic ? " كم" : " Km") : NumberFormat.getNumberInstance(Locale.US).format(Double.valueOf(dist)) + (isArabic ? " متر" : " m");
         disttxt = isArabic ? "على بعد " + disttxt : disttxt + " away";
         // The tag is true when the row is in range, and it turns false only when both values
         // parse and the range is strictly smaller. So 2000 against 2500 gives false, equal values
         // count as in range, and unparsable values also count as in range.
         holder.maxran.setTag(true);
        try {
            Double maxrange = Double.valueOf(((Map) data.get(position)).get("maxran").toString());
            Double distance = Double.valueOf(((Map) data.get(position)).get("dist").toString());
            if (maxrange < distance) {
                holder.maxran.setTag(false);
            }
        }  catch(Exception e){}
        // The coord value is expected as "lat,lng"; an empty string hides the distance line and
        // skips the map listener.
        if (!((Map) data.get(position)).get("coord").toString().equals("")) {
            holder.dist.setVisibility(View.VISIBLE);
            try {
                // the text is only set when both coordinates parse; otherwise the line is hidden
                Location l1 = new Location("");
                l1.setLatitude(Double.valueOf(Globals.GetPref("lastcoord", act).toString().split(",")[0]));
                l1.setLongitude(Double.valueOf(Globals.GetPref("lastcoord", act).toString().split(",")[1]));
                Location l2 = new Location("");
                l2.setLatitude(Double.valueOf(((Map) data.get(position)).get("coord").toString().split(",")[0]));
                l2.setLongitude(Double.valueOf(((Map) data.get(position)).get("coord").toString().split(",")[1]));
                String distval = disttxt + (isArabic ? "\n  إضغط هنا لرؤيتها\nعلى الخريطة\"" : "\nClick Here To\nView it On Map");
                holder.dist.setText(distval);
            }
            catch (Exception e) {
                holder.dist.setVisibility(View.GONE);
            }

            // The tap reads "lastcoord" again when clicked, so the route starts at the latest
            // saved position. It builds a maps URL with saddr as that position and daddr as the
            // market, and opens it with ACTION_VIEW. Any parse or start failure is ignored without
            // a message.
            holder.dist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Location l1 = new Location("");
                        l1.setLatitude(Double.valueOf(g.GetPref("lastcoord", act).toString().split(",")[0]));
                        l1.setLongitude(Double.valueOf(g.GetPref("lastcoord", act).toString().split(",")[1]));
                        Location l2 = new Location("");
                        l2.setLatitude(Double.valueOf(((Map) data.get(position)).get("coord").toString().split(",")[0]));
                        l2.setLongitude(Double.valueOf(((Map) data.get(position)).get("coord").toString().split(",")[1]));
                        String url = "http://maps.google.com/maps?saddr=" + g.GetPref("lastcoord", act).toString().split(",")[0] + "," + g.GetPref("lastcoord", act).toString().split(",")[1] + "&daddr=" + ((Map) data.get(position)).get("coord").toString().split(",")[0] + "," + ((Map) data.get(position)).get("coord").toString().split(",")[1];
                        Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(i);
                    } catch (Exception e){

                    }

                }
            });
        }
        else
        {
            holder.dist.setVisibility(View.GONE);
        }
        // The ID keys both the logo view's tag and the image request, which adds an "M" prefix, so
        // "12" is fetched as "M12".
        final String ID = ((Map) data.get(position)).get("id").toString();
        holder.logo.setTag(ID);
        // The logo is requested at 250 by 250, with img_ver passed along. The store drawable, the
        // logo text view and an abbreviation of the market name are passed for the task to use.
        new DownloadImageTask(holder.logo, 250, 250, false, context, g.getdscreenid(), ((Map) data.get(position)).get("img_ver").toString(), R.drawable.store,holder.logotxt, g.getAbreviation(((Map) data.get(position)).get("ful_nam").toString())).execute("M" + ID);

        // The heart's tag holds the action for the next tap, not the saved state. It is false when
        // the market is already saved and true when it is not.
        ArrayList usermarks = Globals.dtselect(g.getuserMarkets(), "ID:" + ID);
        if (usermarks.size() > 0) {
            holder.fav.setTag(false);
            holder.fav.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.fav_yes, null));
        } else {
            holder.fav.setTag(true);
            holder.fav.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.fav_no, null));
        }
        holder.fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The tag is flipped before the task starts, and the new value becomes
                    // isdelete. For a saved market, false becomes true, which requests a delete;
                    // Savemarket flips it back if the request fails.
                    Boolean newval = !Boolean.valueOf(holder.fav.getTag().toString());
                    holder.fav.setTag(newval);
                    new Savemarket(act, ID, Boolean.valueOf(holder.fav.getTag().toString()), holder.fav).execute();
                } catch (Exception e){

                }
            }
        });


        holder.open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Out of range, AskMess shows a Yes/No prompt. The button it returns gets the
                    // listener that loads the market, and that button's tag holds the AlertDialog,
                    // which is dismissed afterwards. In range, the market loads at once.
                    if (!Boolean.valueOf(holder.maxran.getTag().toString()))
                    {
                        String question = isArabic?"إن موقعك يتخطى نطاق التسليم. أتريد الإستمرار؟":"Your current location is beyound the max delivery range. Continue?";
                        final Button AskMessb = g.AskMess(question, R.drawable.location, isArabic?"نعم":"Yes", isArabic?"كلا":"No", act,2);
                        AskMessb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new shopmarket(act,ID).execute();
                                ((AlertDialog)AskMessb.getTag()).dismiss();
                            }
                        });
                    } else {
                        new shopmarket(act,ID).execute();
                    }
                } catch(Exception e){}
            }
        });

        // An empty agent hides the courier line; otherwise it shows "Courrier With" and the agent
        // name, in English only.
        if (((Map) data.get(position)).get("agent").toString().equals("")) {
            holder.agentlin.setVisibility(View.GONE);
        } else {
            holder.agentlin.setVisibility(View.VISIBLE);
            holder.courr.setText("Courrier With " + ((Map) data.get(position)).get("agent").toString());
        }
        return vi;
    }

        /**
         * Saves or removes the market for the user whose ID is read from the "id" preference. It
         * shows the new heart icon before the request runs, then reverts the tag and icon in
         * onPostExecute if the request did not end with an empty message.
         */
        class Savemarket extends AsyncTask<Void, Void, Void> {
            String usesid, marketid, BGmsg;
            Boolean isdelete = false, clearbasket = false;
            Globals globals = Globals.getInstance();
            Activity act;
            ImageView img;
            public Savemarket(Activity act, String MarkId,boolean isdel,ImageView IMG) {
                this.act = act;
                isdelete = isdel;
                marketid = MarkId;
                img=IMG;
                usesid = globals.GetPref("id", act);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Sets the icon optimistically, showing the empty heart for a delete and the full
                // heart for an insert, before any server reply.
                if (isdelete){
                    img.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.fav_no, null));
                }else{
                    img.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.fav_yes, null));
                }
               }
            @Override
            protected Void doInBackground(Void... unused) {
                try {
                    ArrayList list;
                    // For an insert, countmarkid is checked first. A null reply stops with "0",
                    // and "1" in the first row's ava field stops with "1"; both count as failures
                    // in onPostExecute.
                    if (!isdelete) {
                        list = globals.GETDATA("countmarkid", "getdata", "markid:" + marketid + ";userid:" + usesid, act);
                        if (list == null) {
                            BGmsg = "0";
                            return null;
                        } else if (((Map) list.get(0)).get("ava").equals("1")) {
                            BGmsg = "1";
                            return null;
                        } else {
                            list = globals.GETDATA("insertusermarket", "insertdata", "markid:" + marketid + ";userid:" + usesid, act);
                            // When the market just saved is the temporary market, the temporary
                            // slot is cleared so the saved row takes its place.
                            if (globals.gettempmarket() != null && globals.gettempmarket().get("ID").equals(marketid)) {
                                globals.settempmarket(null);
                            }
                            if (list == null) {
                                BGmsg = "sahh";
                            }
                        }
                    } else {
                        list = globals.GETDATA("deleteusermarketnew", "insertdata", "id:" + marketid + ";userid:" + usesid, act);
                        if (list == null) {
                            BGmsg = "del";
                        }
                    }
                    // Only a null reply from the insert or delete call reaches these branches; any
                    // other reply ends with an error text, here or through the catch. After an
                    // insert the saved list is fetched again for the user and passed to
                    // readnewlines with "FULADD", while a delete removes the row locally with
                    // dtdelete.
                    if (BGmsg.equals("sahh")) {//insert saved market
                        globals.setuserMarkets(globals.GETDATA("getmarkdet", "getdata", "id:" + globals.GetPref("id", act), act));
                        globals.readnewlines(globals.getuserMarkets(), "FULADD");
                        BGmsg = "";
                    } else if (BGmsg.equals("del")) {//delete saved Market
                        globals.setuserMarkets(globals.dtdelete(globals.getuserMarkets(), "ID:" + marketid));
                        // An empty result is replaced with a new list, so later code can still add
                        // to the saved markets.
                        if (globals.getuserMarkets().size() == 0) {
                            globals.setuserMarkets(new ArrayList());
                        }
                        if (globals.gettempmarket() != null && globals.gettempmarket().get("ID").equals(marketid)) {
                            globals.settempmarket(null);
                        }
                        BGmsg = "";
                    } else {
                        BGmsg = "0";
                    }
                } catch (Exception e) {
                    // The exception text takes the place of the message, so onPostExecute sees it
                    // as non-empty and reverts the heart.
                    BGmsg = String.valueOf(e.getMessage());
                    BGmsg = "Error Appeared: " + BGmsg;
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void unused) {
                super.onPostExecute(unused);
                // An empty message means success. MainActivity refreshes with true only when a
                // deleted market is the current one, and otherwise with false; there is no refresh
                // when no current market is set.
                if (BGmsg.equals("")) {
                    if (!isdelete) {
                        BGmsg = isArabic?"لقد تم إدخال المتجر بنجاح":"Market Successfully Added";
                    } else {
                        BGmsg = isArabic?"لقد تم حذف المتجر بنجاح":"Market Successfully Deleted!";
                    }
                    MainActivity instc=MainActivity.getInstace();
                    if (globals.getcurrentmark() !=null) {
                        if (isdelete && marketid.equals(globals.getcurrentmark().get("ID"))) {
                            instc.RefeshMarketsFromotherscr(true);
                        } else {
                            instc.RefeshMarketsFromotherscr(false);
                        }
                    }
                    Toast.makeText(act, BGmsg, Toast.LENGTH_LONG).show();
                } else {
                        // Flipping the tag back restores the pre-tap action, so the next tap sends
                        // the same request again.
                        img.setTag(!Boolean.valueOf(img.getTag().toString()));
                    if (!isdelete) {//insert
                        img.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.fav_no, null));
                    } else {
                        img.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.fav_yes, null));
                    }
                }
            }
        }



        /**
         * Makes the tapped market the current one. An unsaved market is fetched and held as the
         * temporary market, while a saved one is taken from the saved list. The calling activity
         * is closed once MainActivity has been told which market to show.
         */
        class  shopmarket extends AsyncTask<Void, Void, Void> {
            private final ProgressDialog progressDialog;
            String BGmsg,marketid;
            Globals globals = Globals.getInstance();
            Activity act;
            public  shopmarket(Activity act1,String market) {
                act=act1;
                marketid=market;
                Globals globals = Globals.getInstance();
                boolean isArabic = globals.GetPref("lang", act).equals("arabic");
                // The dialog is built here with its own language lookup, shown in onPreExecute and
                // dismissed in onPostExecute whether or not the load worked.
                progressDialog =customloading.ctor(act, isArabic ? "تحضير المتجر" : "Preparing Market Information");
             }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }
            @Override
            protected Void doInBackground(final Void... unused) {
                try {
                    ArrayList list =new ArrayList();
                    // A market with no match in the saved list is fetched from the server by its
                    // ID. Its first row becomes the temporary market after readnewlines with
                    // "FULADD".
                    if (globals.dtselect(globals.getuserMarkets(), "ID:" + marketid).size() == 0) {//new market
                        list = globals.GETDATA("getonemarkdet", "getdata", "id:" + marketid, act);
                        globals.readnewlines(list, "FULADD");
                        globals.settempmarket((HashMap)list.get(0));
                    } else {
                        list=globals.dtselect(globals.getuserMarkets(), "ID:" + marketid);
                    }
                    globals.setcurrentmark((HashMap)list.get(0));
                    // A user with no saved markets gets this market added to the local list, and
                    // an insert request is sent to the server too.
                    if (globals.getuserMarkets().size()==0) {
                        globals.getuserMarkets().add(list.get(0));
                         list = globals.GETDATA("insertusermarket", "insertdata", "markid:" + marketid + ";userid:" + globals.GetPref("id",act), act);
                    }
                     BGmsg = "";
                } catch (Exception e) {
                    BGmsg = String.valueOf(e.getMessage());
                    BGmsg = "Error Appeared: " + BGmsg;
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void unused) {
                super.onPostExecute(unused);
                progressDialog.dismiss();
                if (BGmsg.equals("")) {
                    BGmsg = isArabic?"لقد تم حذف المتجر بنجاح":"Market Successfully Deleted!";
                    MainActivity instc=MainActivity.getInstace();
                    // Integer.valueOf needs a numeric ID, or this line throws on the UI thread.
                    // The ID and removefirstlogin flag are set before the refresh call.
                    instc.fromotherscreen = Integer.valueOf(marketid);
                    instc.removefirstlogin = true;
                    instc.RefeshMarketsFromotherscr(true);
                    act.finish();
               } else {
                    BGmsg = "Error Gettting Data. Please try again";
                    Toast.makeText(act, BGmsg, Toast.LENGTH_LONG).show();
                }
            }
        }

    /**
     * Caches each row's view lookups, so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        TextView markname; TextView ope; TextView open; ImageView fav; TextView maxran; TextView dist; TextView courr;LinearLayout agentlin;ImageView logo;TextView logotxt;
    }

}
