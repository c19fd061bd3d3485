/*
 * Turns FAQ row maps into expandable question rows. When the "lang" preference is "arabic", it
 * inflates the faq_ar layout and reads "add_que" and "add_ans"; otherwise it uses the faq layout
 * with "que" and "ans". The ViewHolder is kept as the first element of each row view's tag array,
 * so a recycled view skips its lookups. Tapping the header text, the header image or the answer
 * toggles whether the answer is visible.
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

public class faqadapter extends BaseAdapter {

    private Context context;
    private ArrayList data;
    /**
     * Per instance, so each adapter keeps the inflater of its own context.
     */
    private LayoutInflater inflater = null;
    private Activity act;


    public faqadapter(Context c, ArrayList data, Activity act) {
        context = c;


        this.act = act;
        this.data = data;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public View getView(final int i, View convertView, ViewGroup parent) {
        Globals g = Globals.getInstance();
        final ViewHolder holder;
        if (convertView == null) {

            // The layout is chosen only when a view is first inflated, and a recycled view keeps
            // the layout it was created with.
            convertView = inflater.inflate(R.layout.faq, null);
            if(g.GetPref("lang", act).equals("arabic"))
                convertView = inflater.inflate(R.layout.faq_ar, null);

            holder = new ViewHolder();
            holder.header = (TextView) convertView.findViewById(R.id.header);
            holder.det = (TextView) convertView.findViewById(R.id.det);
            holder.adddet = (TextView) convertView.findViewById(R.id.adddet);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.imghea = (ImageView) convertView.findViewById(R.id.image);

        } else {

            holder = (ViewHolder) ((Object[]) convertView.getTag())[0];
        }


        if (g.GetPref("lang", act).equals("arabic"))
        {
            // The question text is cast and then toString is called on it, so a row without
            // "add_que" throws a NullPointerException here. "que" at the English branch behaves
            // the same way.
            holder.header.setText(((String)((Map) data.get(i)).get("add_que")).toString());
            holder.det.setText((CharSequence)((Map) data.get(i)).get("add_ans"));


        }
        else
        {
            holder.header.setText(((String)((Map) data.get(i)).get("que")).toString());
            holder.det.setText((CharSequence)((Map) data.get(i)).get("ans"));

        }

        // Stores {holder, row} so a later bind of the recycled view gets its holder back from
        // index 0.
        convertView.setTag(new Object[]{holder, data.get(i)});


        holder.imghea.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                // isShown is true only when the answer and all its ancestors are visible. A shown
                // answer gets hidden, and a hidden one is shown. The extra-detail view is made
                // visible only if its text is non-empty, and this adapter never sets that text.
                if(holder.det.isShown())
                {
                    holder.adddet.setVisibility(View.GONE);
                    holder.det.setVisibility(View.GONE);}
                else {
                    if (!holder.adddet.getText().equals(""))

                        holder.adddet.setVisibility(View.VISIBLE);
                    holder.det.setVisibility(View.VISIBLE);
                }

                // Runs after either branch, so after any tap the extra-detail view ends up hidden.
                holder.adddet.setVisibility(View.GONE);
                }
        });
        // Tapping the question text toggles the answer in the same way as tapping the header
        // image.
        holder.header.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                if(holder.det.isShown())
                {
                    holder.adddet.setVisibility(View.GONE);
                    holder.det.setVisibility(View.GONE);}

                else {
                    if (!holder.adddet.getText().equals(""))

                        holder.adddet.setVisibility(View.VISIBLE);
                    holder.det.setVisibility(View.VISIBLE);
                    }
                holder.adddet.setVisibility(View.GONE);
            }
        });
        // Tapping the answer itself uses the same toggle and can only hide it, since a hidden
        // answer can't be tapped.
        holder.det.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                if(holder.det.isShown())
                {
                    holder.adddet.setVisibility(View.GONE);
                    holder.det.setVisibility(View.GONE);}
                else {
                    if (!holder.adddet.getText().equals(""))

                        holder.adddet.setVisibility(View.VISIBLE);
                    holder.det.setVisibility(View.VISIBLE);
                  }
                holder.adddet.setVisibility(View.GONE);
            }
        });

        return convertView;
    }


    static class ViewHolder {

        TextView header;
        TextView adddet;
        TextView det;
        ImageView img;
        ImageView imghea;



    }
}
