/*
 * Binds a list of row maps to list items, each shown either as an ad panel or as a family entry
 * with two texts and an image. A row whose "cod" is "add" looks up its ad in the global ads list
 * by the serial held in "des"; any other row shows its "cod" and "des" texts and starts an image
 * download named "F" plus the row id. Each row view carries an Object array in its tag, with the
 * ViewHolder first, so a recycled view skips its findViewById lookups. The dismiss button removes
 * the ad row from this adapter and the ad from the global list, then refreshes; the big ad image
 * opens the ad's "details" link.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class familylistadapter extends BaseAdapter {

    private Context context;
    private ArrayList data;
    /**
     * When true, the "des" and "cod" texts swap places and both get smaller fixed text sizes.
     */
    private boolean arab;
    /**
     * Static, so every instance shares one inflater, and each constructor call replaces it with
     * one from its own context.
     */
    private static LayoutInflater inflater = null;
    private Activity act;

    public familylistadapter(Context c, ArrayList data, Activity act, boolean arab) {
        context = c;

        this.act = act;
        this.data = data;
        this.arab = arab;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the row map; row data is read from data or from the view tag.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public View getView(final int i, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        final Globals g = Globals.getInstance();
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.mainfamilylist, null);
            holder = new ViewHolder();
            holder.head = (TextView) convertView.findViewById(R.id.addr2);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);
            holder.img = (ImageView) convertView.findViewById(R.id.img);

            holder.addpanel = (LinearLayout) convertView.findViewById(R.id.addscreen1);
            holder.smallimgadd = (ImageView) convertView.findViewById(R.id.addimage1);
            holder.bigimgadd = (ImageView) convertView.findViewById(R.id.addbigimage1);
            holder.titleadd = (TextView) convertView.findViewById(R.id.addtitle1);
            holder.bodyadd = (TextView) convertView.findViewById(R.id.addbody1);
            holder.dismissadd = (TextView) convertView.findViewById(R.id.addbutton1);
            holder.familyhead =(LinearLayout)convertView.findViewById(R.id.familyhead) ;

        } else {

            // The tag written by an earlier bind is {holder, row}, and index 0 is the holder.
            holder = (ViewHolder) ((Object[]) convertView.getTag())[0];
        }


        final Map<String, String> row = (Map<String, String>) data.get(i);
        // rows with cod "add" show an ad, identified by its serial in des
        if (row.get("cod").equals("add")) {
            g.settextcolor(holder.dismissadd, act,R.color.ForecolorMiddle);
            holder.addpanel.setVisibility(View.VISIBLE);
            holder.familyhead.setVisibility(View.GONE);
            // Filters the global ads by "serial:<des>"; only when an ad matches is the panel
            // filled and the dismiss button shown.
            final ArrayList<Map<String, String>> ad = Globals.dtselect(g.getadslist(), "serial:" + row.get("des").toString());
            // The serial is kept on the dismiss button so that both click handlers read the ad
            // bound to this view now, even after the view is recycled for another row.
            holder.dismissadd.setTag(row.get("des").toString());

            if (ad.size() > 0) {


                // set color
                if (ad.get(0).get("tit").equals("") && ad.get(0).get("bod").equals("")) {
                    holder.addpanel.setBackgroundResource(R.color.white);
                    holder.dismissadd.setBackgroundResource(R.drawable.badge_circle);
                    g.settextcolor(holder.dismissadd, act, R.color.white);
                }

                holder.dismissadd.setVisibility(View.VISIBLE);
                g.implementadd(act, holder.titleadd, holder.bodyadd, holder.bigimgadd, holder.smallimgadd, ad.get(0).get("tit"), ad.get(0).get("bod"), ad.get(0).get("img_typ"), ad.get(0).get("img_nam"), true);

            }

        } else {
            holder.familyhead.setVisibility(View.VISIBLE);
            holder.addpanel.setVisibility(View.GONE);
            holder.dismissadd.setVisibility(View.GONE);
            // For a row with cod "X" and des "Y", the English layout shows head "X" and desc "Y";
            // with arab set it shows head "Y" and desc "X".
            holder.head.setText(arab ? row.get("des") : row.get("cod").toString());
            holder.desc.setText(arab ? row.get("cod") : row.get("des").toString());

            if(arab) {
                holder.head.setTextSize(16);
                holder.desc.setTextSize(12);


            }
            String imagename = "F" +row.get("id").toString(); // "F" + id is the image file name
            // Clearing the bitmap first keeps a recycled view from showing the previous row's
            // image while the new one loads; the tag records which image name this view now
            // expects.
            holder.img.setImageBitmap(null);
            holder.img.setTag(imagename);

            Integer size = 250;
            if (g.GetPref("quality", act).equals("2"))
                size = 250;

            // Width and height are both size, and the row's "img_ver" goes to the task together
            // with the image name.
            new DownloadImageTask(holder.img, size, size, false,
                    context, g.getdscreenid(),  row.get("img_ver").toString()).execute("F" + row.get("id"));  // downloadfile
        }
        // The tag is rewritten on every bind, so it always pairs the holder with the row that is
        // currently shown.
        convertView.setTag(new Object[]{holder, data.get(i)});

        // The listeners are set again on every bind and replace those of the view's earlier row.
        holder.dismissadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Removes by the serial on the tag: the row whose "des" matches from this
                    // adapter and the ad with that serial from the global list. Any exception is
                    // swallowed, so a failure in either step skips the refresh.
                    data = Globals.dtdelete(data, "des:" + (holder.dismissadd.getTag()));
                    g.setadslist(Globals.dtdelete(g.getadslist(), "serial:" + (holder.dismissadd.getTag())));

                    notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        });

        holder.bigimgadd.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                try
                {
                    // When no ad has the serial, get(0) throws, the exception is caught, and the
                    // tap does nothing.
                    ArrayList<Map<String, String>> ad = Globals.dtselect(g.getadslist(), "serial:" + (holder.dismissadd.getTag()));
                    g.openlink(ad.get(0).get("details"),act, act);
                }
                catch(Exception e)
                {
                }
            }
        });

        return convertView;
    }


    static class ViewHolder {
        TextView head;
        TextView desc;
        ImageView img;
        LinearLayout addpanel;
        ImageView smallimgadd;
        ImageView bigimgadd;
        TextView titleadd;
        TextView bodyadd;
        TextView dismissadd;
        LinearLayout familyhead;


           }
}
