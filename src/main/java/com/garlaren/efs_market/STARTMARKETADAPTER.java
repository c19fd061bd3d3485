/*
 * Fills a list of markets, one row per map in data, showing each market's name, opening hours,
 * maximum delivery range, favourite mark and logo. getView binds a new or recycled row and hooks
 * its Open button to shopmarket. shopmarket is an AsyncTask that loads the market in the
 * background and makes it the current market in Globals. On success it hands the market's ID to
 * MainActivity and closes the activity. Text is in Arabic or English according to the "lang"
 * preference, which is read once when the adapter is built.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

public class STARTMARKETADAPTER extends BaseAdapter {
    private Context context;
    private ArrayList data;
    Activity act;
    private Boolean Hideplus = false;
    private static LayoutInflater inflater = null;
    boolean isArabic = false;
    /**
     * The inflater is static, so each new adapter replaces the one that every instance uses. act
     * must be non-null, since the language preference, the dialogs and the tasks all use it.
     */
    public STARTMARKETADAPTER(Context context, ArrayList d,Activity act) {
        this.context = context;
        data = d;
        this.act = act;
        Globals.getInstance();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isArabic = Globals.GetPref("lang",act).equals("arabic");
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself rather than the row map; the row data is reached through
     * getArrayList().
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public ArrayList<Object> getArrayList() {
        return  data;
    }

    static class ViewHolder {
        TextView markname;
        TextView ope;
        ImageView logo;
        TextView logotxt;
        TextView open;
        TextView maxran;
        LinearLayout agentlin;
        TextView courr;
        ImageView fav;
    }
    /**
     * When convertView is non-null the holder is read back from the tag and every field is set
     * again below, because a recycled row still shows the previous market's values. Each row map
     * must hold FUL_NAM, sta_del, sto_del, maxran, ID and img_ver, since each is read with
     * toString() and a missing key throws.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Globals g = Globals.getInstance();
        favoritemarketcoord.ViewHolder h;
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.startmarket, null);
            h = new favoritemarketcoord.ViewHolder();
            h.markname = (TextView) vi.findViewById(R.id.markname);
            h.ope = (TextView) vi.findViewById(R.id.ope);
            h.open = (TextView) vi.findViewById(R.id.open);
            h.fav = (ImageView) vi.findViewById(R.id.fav);
            h.maxran = (TextView) vi.findViewById(R.id.maxran);
            h.logotxt = (TextView) vi.findViewById(R.id.logotxt);
            h.courr = (TextView) vi.findViewById(R.id.courr);
            h.agentlin = (LinearLayout) vi.findViewById(R.id.agentlin);

            h.logo = (ImageView) vi.findViewById(R.id.logo);
            // Index 0 of the tag array is the holder; index 1 keeps the row the view was first
            // made for and is not refreshed when the view is reused.
            Object[] holderitem = {h,data.get(position)};
            vi.setTag(holderitem);
        } else {
            // Retrieve the object of the holder.
            h = (favoritemarketcoord.ViewHolder) ((Object[]) vi.getTag())[0];
        }

        h.markname.setText(((Map) data.get(position)).get("FUL_NAM").toString());
        String ope = "";
        // Times are split on ':' and only the first two parts are shown, e.g. "08:30:00" gives
        // "08:30"; a time without a colon is left out.
        String[] ops = ((Map) data.get(position)).get("sta_del").toString().split(":");
        if(ops.length>1)
            ope = (isArabic ?"ساعات العمل: ":"Opening Hours: ")+ops[0]+":"+ops[1];
        // The closing time is appended even when there is no opening part, so an unsplittable
        // opening time with a closing time of "10:00" shows " To 10:00" alone.
        String[] ops2 = ((Map) data.get(position)).get("sto_del").toString().split(":");
        if(ops2.length>1)
            ope += (isArabic ?" حتى ":" To ")+ops2[0]+":"+ops2[1];
        h.ope.setText(ope);

        final String maxran = ((Map) data.get(position)).get("maxran").toString();
        String distanceS = "";
        // maxran is in metres; only values above 1000 switch to km, e.g. 2500 gives "2.5 Km" and
        // 1000 gives "1,000 m" (US grouping); a value that does not parse is shown as it is.
        try {
            if(Double.valueOf(maxran)>1000)
                distanceS =NumberFormat.getNumberInstance(Locale.US).format((Double.valueOf(maxran)/1000))+(isArabic ?" كم":" Km");
            else
                distanceS =NumberFormat.getNumberInstance(Locale.US).format(Double.valueOf(maxran))+(isArabic ?" متر":" m");
        } catch (Exception e){
            distanceS = maxran;
        }
        h.maxran.setText((isArabic ?"نطاق التسليم الأقصى: ":"Max. Delivery Range: ")+distanceS);
        // These rows carry no distance, so Open goes ahead without asking.
        h.maxran.setTag(true);
        // The ID is captured as a final string, so the click handlers and shopmarket use this
        // row's market even after the view is rebound.
        final String ID = ((Map) data.get(position)).get("ID").toString();
        h.logo.setTag(ID);

        // A row with this ID in the user's markets marks the market as a favourite and sets tag
        // false with fav_yes; otherwise the tag is true with fav_no.
        if(Globals.dtselect(g.getuserMarkets(),"ID:"+ID).size()>0){
            h.fav.setTag(false);
            h.fav.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.fav_yes, null));
        }
        else{
            h.fav.setTag(true);
            h.fav.setImageDrawable(ResourcesCompat.getDrawable(act.getResources(), R.drawable.fav_no, null));
        }

        final favoritemarketcoord.ViewHolder holder = h;
        h.open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // A false Boolean in the maxran tag asks the user to confirm first; any
                    // exception in this handler drops the click silently.
                    if(!(Boolean) holder.maxran.getTag()){
                        String donetext = isArabic ? "إن موقعك يتخطى نطاق التسليم. أتريد الإستمرار؟": "You current location is beyound the max delivery range. Continue?";
                        // AskMess returns the Yes button, whose tag holds the AlertDialog; the Yes
                        // handler starts shopmarket and then dismisses that dialog.
                        final Button AskMessb = g.AskMess(donetext,R.drawable.location,isArabic ?"نعم":"Yes",isArabic ?"كلا":"No",
                                act,2);
                        AskMessb.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new shopmarket(act,ID).execute();
                                ((AlertDialog) AskMessb.getTag()).dismiss();
                            }
                        });
                    }
                    else
                        new shopmarket(act,ID).execute();
                }
                catch (Exception e){
                }
            }
        });

        // fetch the market logo
        new DownloadImageTask(h.logo, 250, 250, false, context,g.getdscreenid(),((Map) data.get(position)).get("img_ver").toString(),R.drawable.store,h.logotxt,g.getAbreviation(((Map) data.get(position)).get("FUL_NAM").toString())).execute("M"+ID);

        return vi;
    }

    /**
     * A new instance is made for each click, because an AsyncTask may execute only once. The
     * progress dialog is built in the constructor so that onPreExecute can show it.
     */
    class shopmarket extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog progressDialog;
        Globals g = Globals.getInstance();
        String marketid;

        String BGmsg;
        Activity act;

        public shopmarket(Activity act,String marketid) {
            this.act = act;
            this.marketid = marketid;
            progressDialog = customloading.ctor(act,(Globals.GetPref("lang",act).equals("arabic") ? "تحضير المتجر":"Preparing Market Information"));
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                ArrayList<Object> acc = new ArrayList<Object>();
                // A market not yet in the user's list is fetched through GETDATA with
                // getonemarkdet, passed through readnewlines on FULADD and kept as the temp
                // market. A known market is taken from the local list instead. Either way the
                // first row of acc becomes the current market, so an empty result throws and ends
                // in the error branch.
                if(Globals.dtselect(g.getuserMarkets(),"ID:"+marketid).size()==0) {
                    acc = g.GETDATA("getonemarkdet","getdata","id:"+marketid,act);
                    g.readnewlines(acc, "FULADD");
                    g.settempmarket((HashMap) acc.get(0));
                }
                else
                    acc = Globals.dtselect(g.getuserMarkets(),"ID:"+marketid);

                g.setcurrentmark((HashMap)acc.get(0));

                // This market is added locally and registered with insertusermarket only when the
                // user has no markets at all.
                if(g.getuserMarkets().size()==0) {
                    g.getuserMarkets().add(acc.get(0));
                    g.GETDATA("insertusermarket", "insertdata", "markid:" + marketid+ ";userid:" +Globals.GetPref("id",act), act);
                }
                BGmsg = "";
            }
            catch (Exception e){
                // An empty BGmsg signals success to onPostExecute; any exception leaves it
                // non-empty.
                BGmsg = "Error Appeared: "+String.valueOf(e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On success marketid must parse as an int, since it goes to MainActivity through
            // Integer.valueOf. MainActivity then refreshes its markets and this activity is
            // closed.
            if(BGmsg.equals("")) {
                BGmsg =isArabic ?"لقد تم حذف المتجر بنجاح":"Market Successfully Deleted!";
                MainActivity ma = MainActivity.getInstace();
                ma.fromotherscreen = Integer.valueOf(marketid);
                ma.RefeshMarketsFromotherscr(true);
                act.finish();
            }
            else
            {
                // The exception text kept in BGmsg is replaced by a fixed English message before
                // it is shown.
                BGmsg ="Error Gettting Data. Please try again";
                Toast.makeText(act, BGmsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
