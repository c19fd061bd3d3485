/*
 * Binds the rows of a conversation list from Maps of Strings: each row shows a heading, an unread
 * count badge, an order id line and a logo handled by DownloadImageTask. The heading is the
 * marknam field when cusid equals the stored id preference, and the cusnam field otherwise.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class whatsappmainadapter extends BaseAdapter{

    private static LayoutInflater inflater;

    private Context context;
    private ArrayList data;
    Activity act;
    Integer id;

    public whatsappmainadapter(Context context, ArrayList data, Activity act) {
        super();
        this.context=context;
        this.data=data;
        this.act=act;

        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    static class ViewHolder{

        TextView hea,sub,tim,logotxt;
        ImageView logo;

    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the row Map; getArrayList gives the Maps.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Globals g = Globals.getInstance();
        View box;
        ViewHolder holder;

        if (convertView == null) {

            box=inflater.inflate(R.layout.chatmainbox, null);

            holder = new ViewHolder();

            holder.hea=(TextView)box.findViewById(R.id.hea);
            holder.sub=(TextView)box.findViewById(R.id.subj);
            holder.tim=(TextView)box.findViewById(R.id.tim);
            holder.logo=(ImageView)box.findViewById(R.id.logo);
            holder.logotxt=(TextView)box.findViewById(R.id.logotxt);

            box.setTag(new Object[]{holder,data.get(position)});

        } else{
            Object[] objs=(Object[])convertView.getTag();
            holder=(ViewHolder)objs[0];
            box=convertView;
        }

        if (((String)((Map)data.get(position)).get("cusid")).toString().equals(Globals.GetPref("id", act))){
            holder.hea.setText(((String)((Map)data.get(position)).get("marknam")).toString());

        }else{
            holder.hea.setText(((String)((Map)data.get(position)).get("cusnam")).toString());
        }
        // The badge is hidden and reset on every bind because the row may be recycled; it shows
        // only when news is not "0", so "3" gives +3, and a missing news key leaves it hidden.
        holder.tim.setVisibility(View.GONE);

        holder.tim.setText("+"+"0");
        try{
            if (!((String)((Map)data.get(position)).get("news")).toString().equals("0")){
                holder.tim.setText("+"+((String)((Map)data.get(position)).get("news")).toString());
                holder.tim.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){}

        // A new task starts on every bind, recycled rows included, with the logo views, the imgver
        // field and g.getAbreviation of marknam.
        DownloadImageTask downloadImageTask = new DownloadImageTask(holder.logo, 100, 100, false, act,null,((String)((Map)data.get(position)).get("imgver")).toString(),R.drawable.chatleft,holder.logotxt,g.getAbreviation(((String)((Map)data.get(position)).get("marknam")).toString()));
        // The task key is markid prefixed with M, so a markid of 12 gives M12.
        downloadImageTask.execute("M" + ((String)((Map)data.get(position)).get("markid")).toString());

        holder.sub.setText("Order ID: "+((String)((Map)data.get(position)).get("ord_id")).toString());

        return box;
    }

    public ArrayList <Object> getArrayList()
    {
        return data;
    }

}
