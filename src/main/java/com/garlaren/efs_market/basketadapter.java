/*
 * Shows basket items, one row per map in data. Each row has a name, description, quantity and
 * unit, remark, unit price and line total in the current market's currency, plus a zoomable image.
 * The plus and minus buttons change quantities in the shared basket held by Globals and store it
 * back with setUserBasket. They then call performItemClick on the parent ListView so the screen
 * can react. When isPrevious is true the rows are a past order: minus is hidden, and plus copies
 * the item into the current basket instead of changing the row.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class basketadapter extends BaseAdapter {
    private Context context;
    private ArrayList data;
    Activity act;

    /**
     * Static and replaced by each constructor, so all adapters share the inflater built last.
     */
    private static LayoutInflater inflater=null;
    private Boolean isPrevious;
    /**
     * When true, the plus button is made invisible but still keeps its space in the row.
     */
    private Boolean Hideplus = false;
    public basketadapter(Context context, ArrayList d,Boolean ispre,Activity act) {
        this.context = context;
        data = d;
        this.act = act;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isPrevious = ispre;
    }

    /**
     * Same as the four-argument constructor, plus the choice to hide the plus button.
     */
    public basketadapter(Context context, ArrayList d,Boolean ispre,Activity act,Boolean hidepl) {
        this.context = context;
        data = d;
        this.act = act;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isPrevious = ispre;
        Hideplus = hidepl;
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position, not the row map.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }


    static class ViewHolder {
        TextView head;
        TextView heatot;
        TextView heaup;
        TextView textot;
        TextView texup;
        LinearLayout lremark;
        TextView remark;
        TextView desc;
        TextView qua;
        TextView uom;
        ImageView img;
        ImageView add;
        ImageView rem;
    }

    /**
     * parent must be a ListView, since both buttons cast it for performItemClick. The language is
     * read on every call, but the Arabic or English layout is chosen only when a row is inflated,
     * so a recycled row keeps its first layout. Each row map must hold IName, IDes, UUOM, qua,
     * pric, rema, id, BCod and img_ver; defpric may be absent.
     */
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final Globals g = Globals.getInstance();
        final boolean isArabic = Globals.GetPref("lang",act).equals("arabic");

        ViewHolder h;
        View vi = convertView;
        if (convertView == null) {
            if(isArabic)
                vi = inflater.inflate(R.layout.basketitem_ar, null);
            else
                vi = inflater.inflate(R.layout.basketitem, null);
            h = new ViewHolder();

            h.head = (TextView) vi.findViewById(R.id.addr2);
            h.heatot = (TextView) vi.findViewById(R.id.hea_tot);
            h.heaup = (TextView) vi.findViewById(R.id.hea_up);
            h.textot = (TextView) vi.findViewById(R.id.tex_tot);
            h.texup = (TextView) vi.findViewById(R.id.tex_up);
            h.desc = (TextView) vi.findViewById(R.id.desc);
            h.img = (ImageView) vi.findViewById(R.id.img);
            h.qua = (TextView) vi.findViewById(R.id.qua);
            h.uom = (TextView) vi.findViewById(R.id.UUOM);
            h.add = (ImageView) vi.findViewById(R.id.adds);
            h.rem = (ImageView) vi.findViewById(R.id.rem);
            h.lremark = (LinearLayout) vi.findViewById(R.id.lineremar);
            h.remark = (TextView) vi.findViewById(R.id.textremrk);

            // Index 0 of the tag array is the holder read back on reuse; index 1 is the row the
            // view was first built for.
            Object[] holderitem = {h,data.get(position)};
            vi.setTag(holderitem);
        } else {
            // Retrieve the object of the holder.
            h = (ViewHolder) ((Object[]) vi.getTag())[0];
        }

        String totalhead = isArabic ? "المجموع:":"Total:";
        h.heatot.setText(totalhead);

        String uphead = isArabic ? "السعر الإفرادي:":"Unit Price:";
        h.heaup.setText(uphead);
        if(Hideplus)
            h.add.setVisibility(View.INVISIBLE);
        else
            h.add.setVisibility(View.VISIBLE);
        h.head.setText(((Map) data.get(position)).get("IName").toString());
        h.desc.setText(((Map) data.get(position)).get("IDes").toString());
        h.uom.setText(" X "+((Map) data.get(position)).get("UUOM").toString());
        h.qua.setText(((Map) data.get(position)).get("qua").toString());
        final String itemprice = ((Map) data.get(position)).get("pric").toString();
        String remarkstext = ((Map) data.get(position)).get("rema").toString();
        // An empty remark removes the remark line from the layout, so it takes no space.
        if(remarkstext.equals(""))
            h.lremark.setVisibility(View.GONE);
        else {
            h.lremark.setVisibility(View.VISIBLE);
            h.remark.setText(remarkstext);
        }
        // a zero price falls back to the default (approximate) price when one exists
        final Boolean isdefpricfinal = Float.valueOf(itemprice)==0&&((Map) data.get(position)).get("defpric")!=null;

        final String prics = isdefpricfinal?
                Globals.getfloat(((Map) data.get(position)).get("defpric").toString()):itemprice;


        // For example, prics 2.5 and qua 3 give a unit text of the currency then "2.5" and a total
        // of "7.5". Both are followed by "  |  Approx. " when the default price is used, joined by
        // string concatenation inside String.valueOf. A parse error leaves the fields untouched,
        // which on a recycled row may still show the previous item's values.
        if(Float.valueOf(prics)>0) {
            try{
                h.texup.setText(g.getcurrentmark().get("min_ord_cur").toString()+" "+String.valueOf(Float.valueOf(prics)+
                        ((isdefpricfinal) ?"  |  "+(isArabic ?"تقريباً":"Approx. "):"")));
                h.textot.setText(g.getcurrentmark().get("min_ord_cur").toString()+" "+String.valueOf(Float.valueOf(h.qua.getText().toString())*Float.valueOf(prics)
                        +((isdefpricfinal) ?"  |  "+(isArabic ?"تقريباً":"Approx. "):"")));
                h.texup.setVisibility(View.VISIBLE);
                h.heaup.setVisibility(View.VISIBLE);
                h.textot.setVisibility(View.VISIBLE);
                h.heatot.setVisibility(View.VISIBLE);
            }
            catch(Exception ex){

            }
        }
        else
        {
            // The unit price fields are removed from the layout while the total fields keep their
            // space. The handlers below test heatot.isShown(), so they skip total updates for
            // these rows.
            h.texup.setVisibility(View.GONE);
            h.heaup.setVisibility(View.GONE);
            h.textot.setVisibility(View.INVISIBLE);
            h.heatot.setVisibility(View.INVISIBLE);
        }
        final ViewHolder holder = h;
        h.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                g.Zoomimage(((Map) data.get(position)).get("id").toString(),((Map) data.get(position)).get("IName").toString()
                    ,((Map) data.get(position)).get("BCod").toString(),act,((Map) data.get(position)).get("img_ver").toString(),holder.img);
            }
        });
        if(isPrevious){
            h.rem.setVisibility(View.GONE);
        }
            h.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // With no registered market, plus only shows a message, in both modes.
                if(g.getuserMarkets().size()==0){
                    Toast.makeText(context,(isArabic ?"ليس لديك أي متجر مسجل، أضف متجر أولاً":"You have no market registered, Please add a market first."), Toast.LENGTH_SHORT).show();
                    return;
                }
                Integer newqua = 1;
                newqua = Integer.parseInt(holder.qua.getText().toString())+1;
                // In past-order mode the row's displayed quantity is left alone. A basket row with
                // this id gets its qua raised by one; otherwise a new row is built with qua "1",
                // and with defpric "0" when the source has none.
                if(isPrevious) {
                    Toast.makeText(context, "+1 "+ holder.head.getText().toString() +" To Basket", Toast.LENGTH_SHORT).show();
                    int existcount = Globals.dtcount(g.getUserBasket(),"id:"+((Map)data.get(position)).get("id").toString());
                    if(existcount==0){
                        Map<String,String> itemmap = new HashMap<>();
                        itemmap.put("id",((Map)data.get(position)).get("id").toString());
                        itemmap.put("IName",((Map)data.get(position)).get("IName").toString());
                        itemmap.put("BCod",((Map)data.get(position)).get("BCod").toString());
                        itemmap.put("UUOM",((Map)data.get(position)).get("UUOM").toString());
                        itemmap.put("IDes",((Map)data.get(position)).get("IDes").toString());
                        itemmap.put("qua","1");
                        itemmap.put("img_ver",((Map)data.get(position)).get("img_ver").toString());
                        itemmap.put("pric",((Map)data.get(position)).get("pric").toString());
                        itemmap.put("rema",((Map)data.get(position)).get("rema").toString());
                        itemmap.put("defpric",((Map)data.get(position)).get("defpric")==null ?"0":Globals.getfloat(((Map)data.get(position)).get("defpric").toString()));
                        g.getUserBasket().add(itemmap);
                    }
                    else
                        Globals.dtupdate(g.getUserBasket(),"id:"+((Map)data.get(position)).get("id").toString(),"qua:"+String.valueOf(Globals.dtsum(g.getUserBasket(),"id:"+((Map)data.get(position)).get("id").toString(),"qua").intValue()+1));
                    g.setUserBasket(g.getUserBasket());
                    return;
                }
                // The shown quantity, the basket row and the total are all updated here, so they
                // stay in step without rebinding the list.
                holder.qua.setText(newqua+"");
                Globals.dtupdate(g.getUserBasket(),"id:"+((Map)data.get(position)).get("id").toString(),"qua:"+newqua);
                if(holder.heatot.isShown()){
                    holder.textot.setText(g.getcurrentmark().get("min_ord_cur").toString()+" "+String.valueOf(newqua*Float.valueOf(prics)
                            +((isdefpricfinal) ?"  |  "+(isArabic ?"تقريباً":"Approx. "):"")));
                }
                g.setUserBasket(g.getUserBasket());
                ((ListView) parent).performItemClick(v, position, 0);
            }
        });
        h.rem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Integer newqua = 1;
                newqua = Integer.parseInt(holder.qua.getText().toString())-1;
                holder.qua.setText(newqua+"");
                String itemid = ((Map)data.get(position)).get("id").toString();
                // The delete test uses the basket's stored qua, not the displayed one. A stored
                // qua of 1 deletes the row, points data at the basket list itself and rebuilds the
                // list. Otherwise qua is set to the displayed value minus one.
                if(Globals.dtsum(g.getUserBasket(),"id:"+itemid,"qua").intValue()-1==0) {
                    g.setUserBasket(Globals.dtdelete(g.getUserBasket(),"id:"+itemid));
                    data = g.getUserBasket();
                    notifyDataSetChanged();
                }
                else {
                    Globals.dtupdate(g.getUserBasket(), "id:" + itemid, "qua:" + newqua);
                }

                g.setUserBasket(g.getUserBasket());
                if(holder.heatot.isShown()){
                    holder.textot.setText(g.getcurrentmark().get("min_ord_cur").toString()+" "+String.valueOf(newqua*Float.valueOf(prics)
                            +((isdefpricfinal) ?"  |  "+(isArabic ?"تقريباً":"Approx. "):"")));
                }

                ((ListView) parent).performItemClick(v, position, 0);
            }
        });

        final String itemid =((Map)data.get(position)).get("id").toString();
        h.img.setTag(itemid);
        // The old bitmap is cleared and the tag is set to this item's id before the download
        // starts, so a recycled row does not keep showing the previous item's image while the new
        // one loads.
        h.img.setImageBitmap(null);
        new DownloadImageTask(h.img,250,250,false,context,null, ((Map)data.get(position)).get("img_ver").toString()).execute(itemid);

        return vi;
    }
}
