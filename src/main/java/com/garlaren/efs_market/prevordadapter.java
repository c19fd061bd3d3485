/*
 * Binds a list of past orders, each a Map of string-valued fields, to ListView rows that show the
 * order number, the date, a confirm/depart/receive progress, the store or courier, a rating and
 * the cancel state. getView picks English or Arabic layouts and texts from the "lang" preference
 * and keeps the choice in the shared isArabic field, which the later click handlers and async
 * tasks also read. Tapping the chat label runs getchat, which loads chat data off the main thread,
 * hands it to Globals and opens the whatsapp activity. Tapping the close label asks for
 * confirmation, then SaveChanges hides the order on the server and drops it from data.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class prevordadapter extends BaseAdapter {


    private Context context;
    /**
     * Each element is cast to Map and read by keys such as "id", "dat", "req_dat" and "rej";
     * SaveChanges may swap this reference for a new list.
     */
    private ArrayList data;
    /**
     * Static, so all instances share one inflater, and each new adapter replaces it with one from
     * its own context.
     */
    private static LayoutInflater inflater = null;


    /**
     * Rewritten at the start of every getView, so the click handlers and tasks see the language
     * read during the latest bind, not the one from when they were created.
     */
    Boolean isArabic=false;
    private Activity activity;

    public prevordadapter(Context context, ArrayList d,Activity act) {
        this.context = context;
        data = d;
        activity=act;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();

    }

    /**
     * Returns the current list, which after a successful delete is the list built by dtdelete, not
     * the one passed to the constructor.
     */
    public ArrayList<Object> getArrayList(){
        return data;

    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the row's Map; callers needing the row must use
        // getArrayList().get(i).
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(final int position, View vi, final ViewGroup parent) {
        ViewHolder holder;

        Globals globals = Globals.getInstance();

                    isArabic = globals.GetPref("lang",activity).equals("arabic");

            if (vi == null) {


                // The layout is chosen only when a new row is inflated; a recycled row keeps
                // whichever layout it was first built with.
                vi = inflater.inflate(R.layout.prev_ord_ite, null);
                if (isArabic) {
                    vi = inflater.inflate(R.layout.prev_ord_ite_ar, null);
                }

                holder=new ViewHolder();


                holder.head =(TextView)vi.findViewById(R.id.addr2);;
                holder.img =(ImageView)vi.findViewById(R.id.img);
                holder.logotxt=(TextView)vi.findViewById(R.id.logotxt);
                holder.dat =(TextView)vi.findViewById(R.id.dat);
                holder.conf =(TextView)vi.findViewById(R.id.conf);
                holder.chatwith =(TextView)vi.findViewById(R.id.chatwith);
                holder.depart =(TextView)vi.findViewById(R.id.depart);
                holder.rec =(TextView)vi.findViewById(R.id.rec);
                holder.rat = (RatingBar)vi.findViewById(R.id.rat);
                holder.cancelled =(TextView)vi.findViewById(R.id.cancelled);
                holder.closed =(TextView)vi.findViewById(R.id.close);
                // Index 0 holds the ViewHolder and index 1 the row's Map at inflation time; only
                // index 0 is read back when the row is recycled.
                vi.setTag(new Object[]{holder,data.get(position)});
                holder.courr =(TextView)vi.findViewById(R.id.courr);
                holder.courrimg =(ImageView)vi.findViewById(R.id.courrimg);


            }else {
                Object[] tag=(Object[])(vi.getTag());
                holder=(ViewHolder)tag[0];
        }

            // Status texts, icons and colours are reset on every bind, because a recycled row may
            // still show the state of another order.
            String depart= "";

            if (isArabic) {
                depart = "لم ترسل\n"+"بعد";
            }else {
                depart = "Not Sended\n"+"Yet";
            }
            holder.depart.setText(depart);

            String rec= "";

            if (isArabic) {
                rec = "لم تستلم\n"+"بعد";
            }else {
                rec="Not Received\n"+"Yet";
            }
            holder.rec.setText(rec);
        String head= "";
        if (isArabic) {
            head = " طلب رقم: "+((Map)data.get(position)).get("id").toString();
        }else {
            head = "Order ID: "+((Map)data.get(position)).get("id").toString();
        }

        holder.head.setText(head);
        holder.chatwith.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    // A missing key makes toString throw, and the empty catch then makes the tap
                    // do nothing.
                    try {
                        getchat(  ((Map)data.get(position)).get("id").toString(),
                                ((Map)data.get(position)).get("FUL_NAM").toString(),
                                ((Map)data.get(position)).get("mark_id").toString(),
                                ((Map)data.get(position)).get("ID1").toString(),
                                ((Map)data.get(position)).get("unam").toString(),((Map)data.get(position)).get("img_ver").toString());
                    }catch( Exception ex){}
                }
            });
            // The chat label is hidden only when "comp" is exactly "true".
            holder.chatwith.setVisibility(((Map)data.get(position)).get("comp").toString().equals("true")?View.GONE:View.VISIBLE);
        // Default "hold" icon in the hint colour; the branches below overwrite it when the order
        // has moved on.
        holder.depart.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.hold,0,0);
        holder.depart.setTextColor(context.getResources().getColor(R.color.hint));
        globals.setTextViewDrawableColor(holder.depart,R.color.hint,context);

        holder.rec.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.hold,0,0);
        holder.rec.setTextColor(context.getResources().getColor(R.color.hint));
        globals.setTextViewDrawableColor(holder.rec,R.color.hint,context);

        // The raw "dat" value is reformatted to a pattern such as weekday, month, day, year and
        // 12-hour time.
        String dat= ((Map)data.get(position)).get("dat").toString();
            if (isArabic) {
                dat = globals.Fdatearabic(dat, "E, MMM dd, yyyy hh:mm a");
            }else {
                dat = globals.Fdate(dat, "E, MMM dd, yyyy hh:mm a");
            }
        holder.dat.setText(dat);

        holder.conf.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.savevec,0,0);
        holder.conf.setTextColor(context.getResources().getColor(R.color.ForecolorMiddle));
        globals.setTextViewDrawableColor(holder.conf,R.color.brand,context);
        String conf= "";

        if (isArabic) {
            conf = "تم التأكيد";
        }else {
            conf = "Confirmed";
        }

        holder.conf.setText(conf);
        // Worked cases: req_dat "" gives "Waiting Confirmation" and leaves the depart label at its
        // not-sent default; req_dat set with depart set gives "Confirmed" and "On Its Way";
        // req_dat set with depart "" gives "Confirmed" and keeps the not-sent text but with the
        // info icon and brand colour.
        if (((Map)data.get(position)).get("req_dat").toString()
                .equals("")) {
            if (isArabic) {
                conf= "غير مؤكدة\n"+"بعد";
            }else {
                conf = "Waiting\n" + "Confirmation";
            }

            holder.conf.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.info,0,0);
            holder.conf.setText(conf);
        }else {

            if (!((Map)data.get(position)).get("depart").toString().equals("")) {
                holder.depart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.savevec, 0, 0);
                holder.depart.setTextColor(context.getResources().getColor(R.color.ForecolorMiddle));
                globals.setTextViewDrawableColor(holder.depart, R.color.brand, context);
                if (isArabic) {
                    depart = "في طريقها";
                }else {
                    depart = "On Its Way";
                }
                holder.depart.setText(depart);
            }else {
                holder.depart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.info, 0, 0);
                holder.depart.setTextColor(context.getResources().getColor(R.color.ForecolorMiddle));
                globals.setTextViewDrawableColor(holder.depart, R.color.brand, context);
            }
        }
        // Receipt is checked on its own, whatever the confirm and depart state.
        if (!((Map)data.get(position)).get("rec_Dat").toString().equals("")) {
            holder.rec.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.savevec,0,0);
            holder.rec.setTextColor(context.getResources().getColor(R.color.ForecolorMiddle));
            globals.setTextViewDrawableColor(holder.rec,R.color.brand,context);
            if (isArabic) {
                rec= "تم الاستلام";
            }else {
                rec = "Received";
            }

            holder.rec.setText(rec);
        }
        // Store id used for the logo, replaced below by the agent's store id when an agent handled
        // the order.
        String markid;
        markid=((Map)data.get(position)).get("mark_id").toString();

            // Any "agentmark" other than "0" shows the courier line, built from "FUL_NAM" and
            // "agentmarkname".
            if (!((Map)data.get(position)).get("agentmark").toString().equals("0")
                    ) {//agent
                holder.courr.setVisibility(View.VISIBLE);
                holder.courrimg.setVisibility(View.VISIBLE);
            if (isArabic) {
                holder.courr.setText(((Map)data.get(position)).get("FUL_NAM").toString() + "عامل توصيل  " + "في " + ((Map)data.get(position)).get("agentmarkname").toString());
            }else {
                holder.courr.setText(((Map)data.get(position)).get("FUL_NAM").toString() + " At " +((Map)data.get(position)).get("agentmarkname").toString());
            }
                 markid=((Map)data.get(position)).get("agentmark").toString();
            }else {
                holder.courr.setVisibility(View.GONE);
                holder.courrimg.setVisibility(View.GONE);
            }


                // The image key is "m" plus markid, so with agentmark "0" and mark_id "15" the
                // task runs with "m15"; the abbreviation of FUL_NAM is the text shown in logotxt
                // alongside the image view.
                new DownloadImageTask(holder.img, 250, 250, false, context, null, ((Map) data.get(position)).get("img_ver").toString(), R.drawable.store, holder.logotxt, globals.getAbreviation(((Map) data.get(position)).get("FUL_NAM").toString())).execute("m" + markid);


            if (((Map)data.get(position)).get("rej").toString().equals("true")) {
            holder.cancelled.setVisibility(View.VISIBLE);
            }else {
                holder.cancelled.setVisibility(View.GONE);
            }
            // The close label shows once the order was received or rejected; with rec_Dat "" and
            // rej "false" it stays hidden.
            if (((Map)data.get(position)).get("rec_Dat").toString().equals("") && !((Map)data.get(position)).get("rej").toString().equals("true")) {

                holder.closed.setVisibility(View.GONE);
            }else {
                holder.closed.setVisibility(View.VISIBLE);
            }

            // parseFloat throws NumberFormatException if "rat" is empty or not a number.
            holder.rat.setRating(Float.parseFloat(((Map)data.get(position)).get("rat").toString()));
            // The order id is stored on the view so the click handler reads the id of whichever
            // order is bound to this row when it is tapped.
            holder.closed.setTag(((Map)data.get(position)).get("id").toString());
            holder.closed.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {

                    Globals globals=Globals.getInstance();
                    String mess = "";

                    if (isArabic) {
                        mess = "هل تريد فعلاً حذف هذا الطلب من القائمة";
                    }else {
                        mess = "This will delete this order from the history. Are you sure?";
                    }
                    String no = "";

                    if (isArabic) {
                        no = "كلا";
                    }else {
                        no = "No";
                    }
                    String yes = "";

                    if (isArabic) {
                        yes = "نعم";
                    }else {
                        yes = "Yes";
                    }
                    // AskMess returns the yes button, whose tag holds the dialog that must be
                    // dismissed before deleting.
                    final Button AskMessb = globals.AskMess(mess, R.drawable.question, yes, no, activity, 2);
                    AskMessb.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view) {
                            ((AlertDialog)AskMessb.getTag()).dismiss();
                            // The parent is cast to ListView, so this adapter must be attached to
                            // a ListView or the tap throws ClassCastException.
                            new SaveChanges(context,activity,holder.closed.getTag().toString(),(ListView)parent).execute();


                        }
                    });

                }
            });


        return vi;
    }



    /**
     * Shows a loading dialog, fetches the chat for order ID in the background, stores it in
     * Globals and opens the whatsapp activity with the order, store and customer fields as extras.
     */
    public void getchat(String ID,String marknam,String markid,String cusid,String cusnam,String img_ver){

        AsyncTask <Void,Void,String> loadchat = new  AsyncTask <Void,Void,String>() {


            ArrayList datas;
            ProgressDialog progressDialog;
            Globals globals;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                globals =Globals.getInstance();
                String chatloa = "";

                if (globals.GetPref("lang",activity).equals("arabic")) {
                    chatloa = "تحميل الدردشة";
                }else {
                    chatloa = "Loading Chat";
                }
                progressDialog = customloading.ctor(activity,chatloa);
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                Globals globals=Globals.getInstance();

                try {

                    // Empty agent preferences are sent as a single space, so every field in the
                    // parameter string has a value.
                    String codagent = globals.GetPref("agentmark",activity);
                    String codag = globals.GetPref("agentcod",activity);
                    String codpwd = globals.GetPref("agentPWD",activity);


                    if (codagent.equals("")) {
                        codagent = " ";
                    }

                    if (codag.equals("")) {
                        codag = " ";
                    }

                    if (codpwd.equals("")) {
                        codpwd = " ";
                    }

                    // Parameters are sent as semicolon-separated key:value pairs; any exception
                    // leaves datas null, which onPostExecute treats as failure.
                    datas=globals.GETDATA("getwhatsappordid_v1","getdata","ordid:"+ ID+";useid:" + globals.GetPref("id",activity)+";timdif:"+globals.getmindiff()+";cod:"+codagent+";username:"+codag+";password:"+codpwd+";token:", activity);

                } catch (Exception ex) {
                    String.valueOf(ex.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();

                // A null result means the request failed. The loading dialog is closed, no chat
                // opens and an error box says so.
                if (datas==null){
                    globals.Msgbox(isArabic?"حدث خطأ أثناء تحميل الدردشة":"Error appeared while loading the chat.", R.drawable.error, isArabic?"حسناً":"Ok", activity);
                    return;
                }

                // The chat rows are stored in the Globals singleton before the activity starts, so
                // the whatsapp screen can read them from there.
                globals.setwhatsapparray(datas);

                Intent chat= new Intent(activity,whatsapp.class);
                chat.putExtra("orderid",ID);
                chat.putExtra("marknam",marknam);
                chat.putExtra("markid",markid);

                chat.putExtra("cusid",cusid);

                chat.putExtra("cusnam",cusnam);
                chat.putExtra("img_ver",img_ver);

                context.startActivity(chat);

            }

        };

        // From Honeycomb on, the thread pool lets this load run alongside other tasks, such as
        // image downloads, instead of queuing behind them on the serial executor.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.HONEYCOMB) {
            loadchat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
            loadchat.execute();

        }

    }



    static  class ViewHolder{

        TextView head;
        ImageView img;
        ImageView img1;
        TextView logotxt;
        TextView dat ;
        TextView conf;
        TextView chatwith;
        TextView depart;
        TextView rec ;


        RatingBar rat;
        TextView cancelled ;
        TextView closed;
        TextView courr;
        ImageView courrimg;

    }


    /**
     * Asks the server to hide one order, then removes that order from data and refreshes the list,
     * or shows an error box; it reads the outer adapter's activity, isArabic and data.
     */
    class SaveChanges extends AsyncTask<Void,Void,Void> {

        private final ProgressDialog progressDialog;
        String ID;

        Globals globals;
        String BGmsg;
        Activity act;
        ListView lv;


        public SaveChanges(final Context context, final Activity activity,String ID,ListView l ) {


            Globals globals=Globals.getInstance();
            String loa = "";

            if (globals.GetPref("lang",activity).equals("arabic")) {
                loa = "حذف الطلبات";
            }else {
                loa = "Deleting Orders";
            }
            // The dialog is built here with the localized label but only shown in onPreExecute.
            progressDialog = customloading.ctor(context,loa);
            this.act = activity;
            this.ID = ID;
            this.globals = Globals.getInstance();
            lv=l;
        }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    progressDialog.show();
                    // Reset so a reply from an earlier run cannot leak into this one.
                    BGmsg = "";
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    Globals.getInstance();

                    try {
                        // On failure the exception message is stored instead; it is not numeric,
                        // so onPostExecute takes the error branch, and a null message becomes the
                        // text "null".
                        BGmsg = globals.WRITEDATAW("hideorder", "insertdata", "id:"+ID, act);
                    } catch (Exception ex) {
                        BGmsg = String.valueOf(ex.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    progressDialog.dismiss();

                    // A numeric reply from the server counts as success.
                    if (globals.isnumeric(BGmsg)) {
                        // The row whose id matches is dropped from a new list held in data, and
                        // notifyDataSetChanged redraws the ListView from it.
                        data = globals.dtdelete(data,"id:"+ID);
                        notifyDataSetChanged();
                    } else {
                        String msg = "";

                        if (isArabic) {
                            msg = "حدث خطأ أثناء محاولة حذف الطلب";
                        }else {
                            msg = "Something went wrong\n"+"Unable to delete order";
                        }
                        String ok = "";

                        if (isArabic) {
                            ok = "حسناً";
                        }else {
                            ok = "Ok";
                        }
                        globals.Msgbox(msg, R.drawable.error, ok, activity);
                    }


                }
    }

}
