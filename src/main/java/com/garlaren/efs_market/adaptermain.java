/*
 * Binds product rows, each a map of string fields, into a grid item layout. Each row shows a
 * cleaned-up name, a unit, a barcode, a price (or an approximate default price), a favorite icon
 * and the quantity already held in the shared basket kept by Globals. Tapping the image, name,
 * barcode, price, unit or remark adds one to that item's basket quantity, creating a basket entry
 * on first use. The remove button subtracts one and deletes the entry when it reaches zero. Every
 * basket change ends with performItemClick on the parent grid, and two background tasks send
 * favorite and barcode changes to the server and then patch the cached item list.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter over a raw list of Map rows. getView expects its parent to be a GridView and every row
 * to hold the keys IName, BCod, UUOM, id, pric, rema, IDes, img_ver, fav and defpric, since each
 * is read with toString.
 */
public class adaptermain extends BaseAdapter {
    Activity act;
    boolean arab;
    private Integer position;
    private Context context;
    private ArrayList data;
    /**
     * Static and replaced by every constructor call, so all instances share the inflater from the
     * most recently built adapter.
     */
    private static LayoutInflater inflater = null;

    public adaptermain(Context context, ArrayList all, Activity act) {
        this.context = context;
        data = all;
        this.act = act;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Caches the row's views in the recycled view's tag, so rebinding a row skips the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView nam;
        TextView pric,remm,bodyadd,  bra, dismissadd;
        TextView UOM, cou, id, titleadd;
        ImageView img, zooms, fav,smallimgadd,bigimgadd;
        Integer position;
        Button scan, brem;
        RelativeLayout headerr;
        ScrollView addpanel;
    }
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself rather than the row map, so code that needs the row must index
     * data directly.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        View vi = convertView;
        final Globals g = Globals.getInstance();
         // Read on every bind, so a language preference change shows up the next time rows are
         // redrawn.
         arab = Globals.GetPref("lang",act).equals("arabic");
        final ViewHolder holder;
        // A recycled convertView already carries its holder. Because rows are reused, every
        // visibility and text below is set explicitly on each bind; otherwise a row would keep the
        // previous item's state.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.itemlayout, null);
            holder = new ViewHolder();
            holder.nam = vi.findViewById(R.id.nam);
            holder.pric = vi.findViewById(R.id.pric);
            holder.remm = vi.findViewById(R.id.remm);
            holder.headerr = vi.findViewById(R.id.headssr);
            holder.UOM = vi.findViewById(R.id.uom);
            holder.img = vi.findViewById(R.id.img);
            holder.zooms = vi.findViewById(R.id.zooms);
            holder.fav = vi.findViewById(R.id.fav);
            holder.cou = vi.findViewById(R.id.cou);
            holder.brem = vi.findViewById(R.id.rem);
            holder.scan = vi.findViewById(R.id.getbarcode);
            holder.bra = vi.findViewById(R.id.bra);
            holder.id = vi.findViewById(R.id.id);

            // Ad panel views
            holder.addpanel = vi.findViewById(R.id.addscreen1);

            holder.smallimgadd = vi.findViewById(R.id.addimage1);
            holder.bigimgadd = vi.findViewById(R.id.addbigimage1);
            holder.titleadd = vi.findViewById(R.id.addtitle1);
            holder.bodyadd = vi.findViewById(R.id.addbody1);
            holder.dismissadd = vi.findViewById(R.id.addbutton1);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        // The header is hidden only when the user is an agent, hide-barcodes is on and the item
        // already has an IDes value. If either flag is still null, the header is left as the
        // recycled view had it.
        if (g.getisagent() != null && g.gethidebarcodes() != null)
        {
            if (g.getisagent()) {
                if (g.gethidebarcodes() && !((Map) data.get(position)).get("IDes").toString().equals("")) {
                    holder.headerr.setVisibility(View.GONE);
                } else
                {
                    holder.headerr.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                holder.headerr.setVisibility(View.VISIBLE);
            }
        }
        holder.brem.setText(arab ? "إضغط هنا لإزالته" : "Click Here to Remove");
        // Strips the unit from the end of the name and the barcode from its start, ignoring case.
        // Example: IName "123 Milk 1L", BCod "123" and UUOM "1L" become "123 Milk ", then " Milk
        // ", which is shown as "Milk". An empty unit or barcode removes nothing.
        String nam = ((Map) data.get(position)).get("IName").toString().trim();
        String bar = ((Map) data.get(position)).get("BCod").toString().trim();
        String uom = ((Map) data.get(position)).get("UUOM").toString().trim();
        if (nam.toLowerCase().endsWith(uom.toLowerCase())) {
            nam = nam.substring(0, nam.length() - uom.length());
        }
        if (nam.toLowerCase().startsWith(bar.toLowerCase())) {
            nam = nam.substring(bar.trim().length());
        }
        holder.nam.setText(nam.trim());
        holder.UOM.setText(uom.trim());
        String ID = ((Map) data.get(position)).get("id").toString();
        String pric = ((Map) data.get(position)).get("pric").toString();
        holder.bra.setText(bar.trim());
        holder.remm.setText(((Map) data.get(position)).get("rema").toString());
        // Blank remarks collapse the remark view so it takes no space in the cell.
        if (((Map) data.get(position)).get("rema").toString().equals("")) {
            holder.remm.setVisibility(View.GONE);
        } else
        {
            holder.remm.setVisibility(View.VISIBLE);
        }
        // Hidden by default and shown only for agents. Its label switches from "Scan Barcode" to
        // the stored IDes barcode once one has been saved.
        holder.scan.setVisibility(View.GONE);
        holder.scan.setText("Scan Barcode");
        if (g.getisagent() != null && g.getisagent()) {
            holder.scan.setVisibility(View.VISIBLE);
            if (!((Map) data.get(position)).get("IDes").toString().equals("")) {
                holder.scan.setText(((Map) data.get(position)).get("IDes").toString());
            }
        }
        // Stores the adapter position as text in the hidden id view.
        holder.id.setText(position + "");
        // Clearing the bitmap before starting a new download stops a recycled row from showing the
        // previous item's picture while this one loads.
        holder.img.setTag(ID);
        holder.img.setImageBitmap(null);
        Integer size = 200;
        if (Globals.GetPref("quality", act).equals("1") || Globals.GetPref("quality", act).equals("2")) {
            size = 200;
        }
        // A new download task starts on every bind, keyed by the item id and passing the row's
        // img_ver.
        new DownloadImageTask(holder.img, size, size, false, context, g.getdscreenid(), ((Map) data.get(position)).get("img_ver").toString()).execute(ID);
        holder.fav.setImageResource(R.drawable.fav_no);
        if (!((Map) data.get(position)).get("fav").toString().equals("0")) {
            holder.fav.setImageResource(R.drawable.fav_yes);
        }
        // Sums the qua column over basket rows whose id equals this item's id. This total drives
        // the badge and the remove button below.
        Integer qua = Globals.dtsum(g.getUserBasket(), "id:" + ID, "qua");
        holder.cou.setVisibility(View.GONE);
        holder.brem.setVisibility(View.GONE);
        // Float.valueOf throws on a non-numeric price. A positive price is shown as the currency
        // and then the float, so "12" appears as "<currency> 12.0".
        if (Float.valueOf(pric) > 0) {
            holder.pric.setText(g.getcurrentmark().get("min_ord_cur").toString() + " " + Float.valueOf(pric));
            holder.pric.setVisibility(View.VISIBLE);
        } else {
            // With no positive price, defpric is normalised with Globals.getfloat and shown after
            // an "Approx." prefix, with the currency placed after the number. If neither value is
            // positive, the price view is hidden.
            String dpric = Globals.getfloat(((Map) data.get(position)).get("defpric").toString());
            if (Float.valueOf(dpric) > 0) {
                holder.pric.setText(arab ? "السعر تقريباً " + Float.valueOf(dpric) + " " + g.getcurrentmark().get("min_ord_cur").toString()
                        : "Approx. " + Float.valueOf(dpric) + " " + g.getcurrentmark().get("min_ord_cur").toString());
                holder.pric.setVisibility(View.VISIBLE);
            } else
            {
                holder.pric.setVisibility(View.GONE);
            }
        }
        // The badge "+qua" and the remove button appear only when the basket already holds some of
        // this item.
        if (qua > 0) {
            holder.cou.setText( "+" + qua);
            holder.cou.setVisibility(View.VISIBLE);
            holder.brem.setVisibility(View.VISIBLE);
            holder.brem.setText(arab ? "إضغط هنا لإزالته" : "Click Here to Remove");
        }
        // Reads the row from data at click time, keyed by the captured position, and opens the
        // zoom view over the current image.
        holder.zooms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String b_id = ((Map) data.get(position)).get("id").toString();
                String b_nam = ((Map) data.get(position)).get("IName").toString();
                String b_bar = ((Map) data.get(position)).get("BCod").toString();
                Globals.Zoomimage(b_id, b_nam, b_bar, act, ((Map) data.get(position)).get("img_ver").toString(),holder.img );
            }
        });
        // Passes delete=true when fav is anything other than "0", so tapping a favorite removes it
        // and tapping a non-favorite adds it.
        holder.fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new changefav(act, !((Map) data.get(position)).get("fav").toString().equals("0"), ((Map) data.get(position)).get("id").toString(),holder.fav).execute();
            }
        });
        // Adds one unit. The new quantity comes from the visible badge rather than from the
        // basket: a badge showing "+3" gives 4, and a hidden badge gives 1. On first use a new
        // basket map is built by copying the row's fields; otherwise only its qua is replaced
        // through dtupdate. The list is then handed back through setUserBasket, and
        // performItemClick notifies the grid's item listener, which requires parent to be a
        // GridView.
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer qua = 1;
                if (holder.cou.isShown()) {
                    qua = Integer.parseInt(holder.cou.getText().toString().replace("+",""))+1;
                }
                holder.cou.setText( "+" + qua);
                holder.cou.setVisibility(View.VISIBLE);
                holder.brem.setVisibility(View.VISIBLE);
                if (Globals.dtcount(g.getUserBasket(), "id:" + ID) == 0) {
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("id", ((Map) data.get(position)).get("id").toString());
                    item.put("IName", ((Map) data.get(position)).get("IName").toString());
                    item.put("BCod", ((Map) data.get(position)).get("BCod").toString());
                    item.put("UUOM", ((Map) data.get(position)).get("UUOM").toString());
                    item.put("IDes", ((Map) data.get(position)).get("UUOM").toString());
                    item.put("qua", String.valueOf(qua));
                    item.put("img_ver", ((Map) data.get(position)).get("img_ver").toString());
                    item.put("pric", ((Map) data.get(position)).get("pric").toString());
                    item.put("rema", ((Map) data.get(position)).get("rema").toString());
                    item.put("defpric", Globals.getfloat(((Map) data.get(position)).get("defpric").toString()));
                    g.getUserBasket().add(item);
                } else
                {
                    Globals.dtupdate(g.getUserBasket(), "id:" + ID, "qua:" + qua);
                }
                g.setUserBasket(g.getUserBasket());
                ((GridView) parent).performItemClick( view, position, 0);
            }
        });
        // Same add-one logic as the image tap, so tapping the remark text also adds to the basket.
        // Any change to the add logic has to be made in all six copies.
        holder.remm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer qua = 1;
                if (holder.cou.isShown()) {
                    qua = Integer.parseInt(holder.cou.getText().toString().replace("+",""))+1;
                }
                holder.cou.setText( "+" + qua);
                holder.cou.setVisibility(View.VISIBLE);
                holder.brem.setVisibility(View.VISIBLE);
                if (Globals.dtcount(g.getUserBasket(), "id:" + ID) == 0) {
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("id", ((Map) data.get(position)).get("id").toString());
                    item.put("IName", ((Map) data.get(position)).get("IName").toString());
                    item.put("BCod", ((Map) data.get(position)).get("BCod").toString());
                    item.put("UUOM", ((Map) data.get(position)).get("UUOM").toString());
                    item.put("IDes", ((Map) data.get(position)).get("UUOM").toString());
                    item.put("qua", String.valueOf(qua));
                    item.put("img_ver", ((Map) data.get(position)).get("img_ver").toString());
                    item.put("pric", ((Map) data.get(position)).get("pric").toString());
                    item.put("rema", ((Map) data.get(position)).get("rema").toString());
                    item.put("defpric", Globals.getfloat(((Map) data.get(position)).get("defpric").toString()));
                    g.getUserBasket().add(item);
                } else
                {
                    Globals.dtupdate(g.getUserBasket(), "id:" + ID, "qua:" + qua);
                }
                g.setUserBasket(g.getUserBasket());
                ((GridView) parent).performItemClick( view, position, 0);
            }
        });
        // Same add-one logic as the image tap, triggered by tapping the barcode text.
        holder.bra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer qua = 1;
                if (holder.cou.isShown()) {
                    qua = Integer.parseInt(holder.cou.getText().toString().replace("+",""))+1;
                }
                holder.cou.setText( "+" + qua);
                holder.cou.setVisibility(View.VISIBLE);
                holder.brem.setVisibility(View.VISIBLE);
                if (Globals.dtcount(g.getUserBasket(), "id:" + ID) == 0) {
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("id", ((Map) data.get(position)).get("id").toString());
                    item.put("IName", ((Map) data.get(position)).get("IName").toString());
                    item.put("BCod", ((Map) data.get(position)).get("BCod").toString());
                    item.put("UUOM", ((Map) data.get(position)).get("UUOM").toString());
                    item.put("IDes", ((Map) data.get(position)).get("UUOM").toString());
                    item.put("qua", String.valueOf(qua));
                    item.put("img_ver", ((Map) data.get(position)).get("img_ver").toString());
                    item.put("pric", ((Map) data.get(position)).get("pric").toString());
                    item.put("rema", ((Map) data.get(position)).get("rema").toString());
                    item.put("defpric", Globals.getfloat(((Map) data.get(position)).get("defpric").toString()));
                    g.getUserBasket().add(item);
                } else
                {
                    Globals.dtupdate(g.getUserBasket(), "id:" + ID, "qua:" + qua);
                }
                g.setUserBasket(g.getUserBasket());
                ((GridView) parent).performItemClick( view, position, 0);
            }
        });
        // Same add-one logic as the image tap, triggered by tapping the price.
        holder.pric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer qua = 1;
                if (holder.cou.isShown()) {
                    qua = Integer.parseInt(holder.cou.getText().toString().replace("+",""))+1;
                }
                holder.cou.setText( "+" + qua);
                holder.cou.setVisibility(View.VISIBLE);
                holder.brem.setVisibility(View.VISIBLE);
                if (Globals.dtcount(g.getUserBasket(), "id:" + ID) == 0) {
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("id", ((Map) data.get(position)).get("id").toString());
                    item.put("IName", ((Map) data.get(position)).get("IName").toString());
                    item.put("BCod", ((Map) data.get(position)).get("BCod").toString());
                    item.put("UUOM", ((Map) data.get(position)).get("UUOM").toString());
                    item.put("IDes", ((Map) data.get(position)).get("UUOM").toString());
                    item.put("qua", String.valueOf(qua));
                    item.put("img_ver", ((Map) data.get(position)).get("img_ver").toString());
                    item.put("pric", ((Map) data.get(position)).get("pric").toString());
                    item.put("rema", ((Map) data.get(position)).get("rema").toString());
                    item.put("defpric", Globals.getfloat(((Map) data.get(position)).get("defpric").toString()));
                    g.getUserBasket().add(item);
                } else
                {
                    Globals.dtupdate(g.getUserBasket(), "id:" + ID, "qua:" + qua);
                }
                g.setUserBasket(g.getUserBasket());
                ((GridView) parent).performItemClick( view, position, 0);
            }
        });
        // Same add-one logic as the image tap, triggered by tapping the unit.
        holder.UOM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer qua = 1;
                if (holder.cou.isShown()) {
                    qua = Integer.parseInt(holder.cou.getText().toString().replace("+",""))+1;
                }
                holder.cou.setText( "+" + qua);
                holder.cou.setVisibility(View.VISIBLE);
                holder.brem.setVisibility(View.VISIBLE);
                if (Globals.dtcount(g.getUserBasket(), "id:" + ID) == 0) {
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("id", ((Map) data.get(position)).get("id").toString());
                    item.put("IName", ((Map) data.get(position)).get("IName").toString());
                    item.put("BCod", ((Map) data.get(position)).get("BCod").toString());
                    item.put("UUOM", ((Map) data.get(position)).get("UUOM").toString());
                    item.put("IDes", ((Map) data.get(position)).get("UUOM").toString());
                    item.put("qua", String.valueOf(qua));
                    item.put("img_ver", ((Map) data.get(position)).get("img_ver").toString());
                    item.put("pric", ((Map) data.get(position)).get("pric").toString());
                    item.put("rema", ((Map) data.get(position)).get("rema").toString());
                    item.put("defpric", Globals.getfloat(((Map) data.get(position)).get("defpric").toString()));
                    g.getUserBasket().add(item);
                } else
                {
                    Globals.dtupdate(g.getUserBasket(), "id:" + ID, "qua:" + qua);
                }
                g.setUserBasket(g.getUserBasket());
                ((GridView) parent).performItemClick( view, position, 0);
            }
        });
        // Same add-one logic as the image tap, triggered by tapping the name.
        holder.nam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer qua = 1;
                if (holder.cou.isShown()) {
                    qua = Integer.parseInt(holder.cou.getText().toString().replace("+",""))+1;
                }
                holder.cou.setText( "+" + qua);
                holder.cou.setVisibility(View.VISIBLE);
                holder.brem.setVisibility(View.VISIBLE);
                if (Globals.dtcount(g.getUserBasket(), "id:" + ID) == 0) {
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("id", ((Map) data.get(position)).get("id").toString());
                    item.put("IName", ((Map) data.get(position)).get("IName").toString());
                    item.put("BCod", ((Map) data.get(position)).get("BCod").toString());
                    item.put("UUOM", ((Map) data.get(position)).get("UUOM").toString());
                    item.put("IDes", ((Map) data.get(position)).get("UUOM").toString());
                    item.put("qua", String.valueOf(qua));
                    item.put("img_ver", ((Map) data.get(position)).get("img_ver").toString());
                    item.put("pric", ((Map) data.get(position)).get("pric").toString());
                    item.put("rema", ((Map) data.get(position)).get("rema").toString());
                    item.put("defpric", Globals.getfloat(((Map) data.get(position)).get("defpric").toString()));
                    g.getUserBasket().add(item);
                } else
                {
                    Globals.dtupdate(g.getUserBasket(), "id:" + ID, "qua:" + qua);
                }
                g.setUserBasket(g.getUserBasket());
                ((GridView) parent).performItemClick( view, position, 0);
            }
        });
        // askbarcode returns the dialog's save button, whose tag is an Object array holding the
        // Dialog at index 0 and the EditText at index 1. Its click listener is replaced here with
        // the save logic.
        holder.scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button but = g.askbarcode(((Map) data.get(position)).get("IName").toString(), holder.img, act, arab ? "حفظ التغييرات" : "Save", arab ? "إلغاء الأمر" : "Cancel");
                EditText barcod = (EditText) ((Object[]) but.getTag())[1];
                Dialog dial = (Dialog) ((Object[]) but.getTag())[0];
                but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // An empty field keeps the dialog open and alternates the hint between
                            // two prompts on each press, so the user sees a change every time.
                            if (barcod.getText().toString().trim().equals("")) {
                                barcod.setHint(barcod.getHint().toString().contains("First") ? "No Barcode Detected!" : "Scan The Barcode First!");
                                return;
                            } else
                            {
                                // The barcode dialog is passed to the task, which dismisses it
                                // only after the server accepts the barcode.
                                new SaveBarcode(act, barcod.getText().toString(), ((Map) data.get(position)).get("id").toString(), dial).execute();
                            }
                        } catch (Exception ex) {
                            // Only errors thrown while starting the save reach this message box;
                            // server failures are reported by SaveBarcode itself.
                            g.Msgbox(arab ? "حدث خطأ أثناء حفظ التعديلات" : "Unable to update rating. Error Appeared", R.drawable.error, arab ? "حسناً" : "Ok", act);
                        }
                    }
                });
            }
        });
        // Removes one unit. A badge of "+3" gives 2; at 0 the badge and the button are hidden,
        // although the text "+0" is still written.
        holder.brem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer qua = 1;
                if (holder.cou.isShown()) {
                    qua = Integer.parseInt(holder.cou.getText().toString().replace("+",""))-1;
                }
                if (qua == 0) {
                    holder.cou.setVisibility(View.GONE);
                    holder.brem.setVisibility(View.GONE);
                }
                holder.cou.setText( "+" + qua);
                // Compares the basket total, not the badge, against one. Deleting the entry when
                // that total reaches zero keeps zero-quantity rows out of the basket; otherwise
                // qua is overwritten with the badge-derived value.
                if(Globals.dtsum(g.getUserBasket(), "id:" + ID,"qua")-1==0)
                {
                    g.setUserBasket(Globals.dtdelete(g.getUserBasket(), "id:" + ID));
                }
                else
               { Globals.dtupdate(g.getUserBasket(), "id:" + ID, "qua:" + qua);
                g.setUserBasket(g.getUserBasket());}
                ((GridView) parent).performItemClick( view, position, 0);
            }
        });
        return vi;
    }

    /**
     * Sends a favorite add or remove for one item in the background, then updates the icon and the
     * cached item list only if the call succeeded. On failure nothing is shown and the icon stays
     * as it was.
     */
    class changefav extends AsyncTask<Void, Void, Void> {
        Globals g = Globals.getInstance();
        String result = "";
        boolean error = false, delete;
        String item;
        Activity ctx;
        ImageView img;
        public changefav(Activity c, boolean del, String i, ImageView im) {
            delete = del;
            item = i;
            ctx = c;
            img=im;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The payload is a semicolon-separated list of key:value pairs, for example
                // "user:<id>;item:<item>;delete:1". A null reply counts as an error, as does an
                // exception.
                result = g.WRITEDATAW("addfavite", "insertdata", "user:" + g.GetPref("id", ctx) + ";item:" + item + ";delete:" + (delete == true ? "1" : "0"), ctx);
                if (result == null)
                    error = true;
            } catch (Exception ex) {
                error = true;
                result = "Error Appeared: " + String.valueOf(ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            final Globals g = this.g;
            Boolean arab = g.GetPref("lang", ctx).equals("arabic");
            // The fav column is set to "0" on removal and to the item id on addition, so any
            // non-"0" value later reads as a favorite in getView and in the next click.
            if (error == false) {
                img.setImageResource(delete?R.drawable.fav_no: R.drawable.fav_yes);
                g.dtupdate(g.getAllItems(), "id:" + item, "fav:" + (delete ? "0" : item));
                // Removing a favorite filters the family list down to rows whose id is not -1.
                if (delete) {
                    g.setAllFamilies(g.dtselect(g.getAllFamilies(),"id:!-1"));
                }
                // ValidateFavorite is called only when the fav:0 check on the item list passes and
                // no family with id -1 remains.
                if (g.dtcolumn_difthen(g.getAllItems(), "fav:0") && g.dtselect(g.getAllFamilies(),"id:-1").size() == 0) {
                    g.ValidateFavorite();
                }
            }
        }

    }


    /**
     * Saves a scanned barcode for an item behind a progress dialog. An empty BGmsg after the
     * background call means success; any other value is the error text shown to the user.
     */
    class SaveBarcode extends AsyncTask<Void, Void, Void> {
        Globals g = Globals.getInstance();
        String BGmsg = "";
        String Barcode;
        Dialog dia;
        Activity ctx;
        String Code;
        private final ProgressDialog progressDialog;

        public SaveBarcode(Activity act, String Bar, String cod, Dialog dialog) {
            Barcode = Bar;
            dia = dialog;
            Code = cod;
            // The progress dialog is built in the constructor with a localised label, so it is
            // ready before onPreExecute shows it.
            progressDialog = customloading.ctor(act, g.GetPref("lang", act).equals("arabic") ? "حفظ الكود" : "Saving Barcode of the item");
            ctx = act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                BGmsg = "";
                // Sends "barcode:<value>;code:<item id>". A null reply or an exception leaves
                // BGmsg non-empty, which marks the save as failed.
                String reply = g.WRITEDATAW("insertbarcode", "insertdata", "barcode:" + Barcode + ";code:" + Code, ctx);
                if (reply == null) {
                    BGmsg = "Error";
                }

            } catch (Exception ex) {
                BGmsg = "Error Appeared: " + String.valueOf(ex.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            Boolean arab = g.GetPref("lang", ctx).equals("arabic");
            // On success the barcode dialog is closed and the item's IDes is set to the new
            // barcode. The next bind then uses it as the scan button label and can hide the header
            // for agents. On failure the dialog stays open so the user can retry.
            if (BGmsg.equals("")) {
                BGmsg = "Barcode Successfully Saved.";
                if (g.GetPref("lang", ctx).equals("arabic")) {
                    BGmsg = "تم الحفظ بنجاح";
                }
                dia.dismiss();
                g.dtupdate(g.getAllItems(), "id:" + Code, "IDes:" + Barcode);
            }
            // The result box is shown in both cases with the same icon, carrying either the
            // localised success text or the error message.
            g.Msgbox(BGmsg, R.drawable.savevec, (arab == true ? "حسناً" : "Ok"), ctx);
        }
    }
}
