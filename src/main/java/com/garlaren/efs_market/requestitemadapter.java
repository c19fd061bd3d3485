/*
 * Binds a list of item maps to cells of R.layout.itemlayout for browsing items in a grid. getView
 * reuses recycled cells through a ViewHolder kept as the view's tag. It fills the name, unit and
 * barcode from the row map and starts an image download keyed by the item id. Taps on the image,
 * unit and name go back to the hosting GridView as item clicks, while the zoom icon opens
 * Globals.Zoomimage for that row.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

//---------------------------------------------------------------------------------//
public class requestitemadapter extends BaseAdapter {
    /**
     * Each row is read as a Map with the keys IName, UUOM, id, BCod and img_ver.
     */
    private ArrayList data;
    /**
     * Static, so each construction replaces the inflater that every instance shares.
     */
    private static LayoutInflater inflater = null;
    private Context context;
    private Integer position;

    /**
     * Used for preference lookups and handed to the zoom dialog.
     */
    Activity act;

    public requestitemadapter(Context cont, ArrayList da, Activity act2) {
        context = cont;
        data = da;
        act = act2;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int index) {
        // Returns the position itself rather than the row map, so callers of getItem receive an
        // Integer index.
        return index;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    // class for cache
    static class ViewHolder {
        /**
         * Views are looked up once per inflated cell and kept as the cell's tag, so recycled cells
         * skip findViewById.
         */
        TextView name, unitOfMeasure, count, pric,remm, barcode,itemId;
        Button brem;
        Integer position;
        ImageView img,zooms;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        Globals globals = Globals.getInstance();

        // A null convertView means no recycled cell is available, so a new one is inflated and its
        // holder built; otherwise the holder stored in the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.itemlayout, null);
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.nam);
            holder.unitOfMeasure = (TextView) convertView.findViewById(R.id.uom);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.zooms = (ImageView) convertView.findViewById(R.id.zooms);
            holder.count = (TextView) convertView.findViewById(R.id.cou);
            holder.brem = (Button) convertView.findViewById(R.id.rem);
            holder.pric = (TextView)convertView.findViewById(R.id.pric);
            holder.remm = (TextView)convertView.findViewById(R.id.remm);
            holder.barcode = (TextView)convertView.findViewById(R.id.bra);
            holder.itemId = (TextView)convertView.findViewById(R.id.id);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //---------------------- continue filling ------------------
        holder.count.setVisibility(View.GONE);
        // Count, remove button, price and remaining fields are hidden on every bind, whatever
        // state a recycled cell was left in.
        holder.brem.setVisibility(View.GONE);
        holder.pric.setVisibility(View.GONE);
        holder.remm.setVisibility(View.GONE);
        // A row missing any of IName, UUOM, id, BCod or img_ver makes toString throw a
        // NullPointerException here or below.
        holder.name.setText((((Map) data.get(position)).get("IName").toString()));
        holder.unitOfMeasure.setText((((Map) data.get(position)).get("UUOM").toString()));
        final String itemid = (((Map) data.get(position)).get("id").toString());
        holder.barcode.setText((((Map) data.get(position)).get("BCod").toString()));
        // This text field holds the grid position, not the item's id.
        holder.itemId.setText(String.valueOf(position));

        holder.img.setTag(itemid);
        // Clearing the bitmap stops a recycled cell from showing the previous row's picture until
        // the new download finishes.
        holder.img.setImageBitmap(null);

        Integer quality = 250;
        if (Globals.GetPref("quality", act).equals("1") || Globals.GetPref("quality", act).equals("2"))
            quality = 250;
        // Width and height both get quality, which is 250 in every branch; the task also receives
        // the screen id from Globals and the row's img_ver, and runs with itemid as its argument.
        new DownloadImageTask(holder.img, quality, quality, false, context, globals.getdscreenid(), (((Map) data.get(position)).get("img_ver").toString()))
                .execute(new String[]{itemid});
// for basket
        final ArrayList<Map<String, String>> basket = globals.getUserBasket();
        final String filter = "id:" + itemid;
        Globals.dtsum(basket, filter, "qua");
        holder.count.setVisibility(View.GONE);
        holder.brem.setVisibility(View.GONE);

        //---------------------- get image into zoom ------------------
        holder.zooms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners are set on every bind and capture this call's position, so a recycled
                // cell reports the row it currently shows.
                Globals.Zoomimage((((Map) data.get(position)).get("id").toString()), (((Map) data.get(position)).get("IName").toString())
                        , (((Map) data.get(position)).get("BCod").toString()), act, (((Map) data.get(position)).get("img_ver").toString()), holder.img);

            }
        });

        // on click image
        holder.img.setOnClickListener(new View.OnClickListener() {
            // Forwarding to performItemClick lets the GridView's item click listener handle taps
            // on the image; parent must be a GridView or the cast throws ClassCastException.
            @Override
            public void onClick(View v) {
                ((GridView) parent).performItemClick(v, position, 0);

            }
        });
        // The unit and name texts forward their taps the same way.
        holder.unitOfMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GridView) parent).performItemClick(v, position, 0);

            }
        });
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GridView) parent).performItemClick(v, position, 0);

            }
        });

        return convertView;
    }



}
//---------------------------------------------------------------------------------//
