/*
 * Shows the signed-in user's previous orders and lets them clear closed orders from the history.
 * onCreate sets the header texts by language, wires the delete and row-click handlers, and starts
 * executeAsyncTask. That task fetches the orders into the Globals cache and calls publishdata to
 * fill the list. Row clicks open PrevOrdDet, and onActivityResult copies the rating, cancellation
 * or receive-date changes it reports back into both the adapter's list and the cached list.
 * SaveChanges asks the server to hide the closed orders and, when it reports a positive count,
 * reloads the list.
 */
package com.garlaren.efs_market;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class myorders extends AppCompatActivity {
    ListView lv;
    Globals g;
    LinearLayout noorder;
    /**
     * Set from the adapter on each row click, and updated in onActivityResult so the shown rows
     * reflect changes made in the detail screen.
     */
    ArrayList OrderHead;
    TextView noord;
    TextView headrs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myorders);
        lv=(ListView) findViewById(R.id.lvord);
        noorder=(LinearLayout) findViewById(R.id.nomarket);
        ImageView _back=(ImageView) findViewById(R.id._back);
        headrs=(TextView) findViewById(R.id.addr2);
        noord=(TextView) findViewById(R.id.blank);
        ImageView del=(ImageView) findViewById(R.id.del);
        _back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        g=g.getInstance();
        // Read once here and captured by the click handlers, so a language change applies only
        // after the screen is recreated.
        final boolean isArabic= g.GetPref("lang",myorders.this).equals("arabic");
        String header=(isArabic)?"الطلبات السابقة":"My Previous Orders";
        headrs.setText(header);
        header=(isArabic)?"لا يوجد\nطلبات سابقة":"No Orders\nAvailable";
        noord.setText(header);

        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty message means the cached list has at least one order, so the
                // confirmation path runs; a null or empty cache gets an info box instead.
                String ismsg = "";
                if (g.getPrevOrde() == null)
                    ismsg = (isArabic)? "لا يوجد طلبات سابقة لإلغائها" : "No orders available to clear";
                if (g.getPrevOrde() != null) {
                    if (g.getPrevOrde().size() == 0)
                        ismsg = (isArabic)? "لا يوجد طلبات سابقة لإلغائها" : "No orders available to clear";
                }
                String btn_text = (isArabic) ? "\u062d\u0633\u0646\u0627\u064b\u0627" : "OK";
                if (!ismsg.equals("")) {
                    g.Msgbox(ismsg, R.drawable.info, btn_text, myorders.this);
                }
                else {
                    ismsg = (isArabic) ? "هل تريد فعلاً أن تحذف جميع الطلبات؟" : "This will delete only all closed orders from your history. Are you sure?";
                    btn_text = (isArabic) ? "نعم" : "Yes";
                    final String back_text = (isArabic) ? "إلغاء الأمر" : "Cancel";
                    // The returned button carries its AlertDialog in its tag, which is how the
                    // handler below closes the dialog before starting the deletion.
                    final Button AskMessb = g.AskMess(ismsg, R.drawable.question, btn_text, back_text, myorders.this, 2);
                    AskMessb.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        ((AlertDialog)AskMessb.getTag()).dismiss();
                                                        new SaveChanges(myorders.this, myorders.this, g.GetPref("id",myorders.this)).execute();
                                                    }});
                                }
                            }

        });
        // Runs once per creation; later reloads come only from a successful deletion in
        // SaveChanges.
        executeAsyncTask();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(

                    AdapterView<?> parent, View view, int position,

                    long id) {

                lv.getAdapter().getItem(position);
                Intent i = new Intent(  myorders.this, PrevOrdDet.class);
                OrderHead=((prevordadapter)lv.getAdapter()).getArrayList();
                // The adapter's getItem yields an Integer index into its list, which picks the
                // clicked order's map so its id can look up the full record in the cache.
                HashMap<String,String> selected=(HashMap<String,String>)OrderHead.get((Integer)lv.getAdapter().getItem(position));
                i.putExtra("ordnb",Globals.dtselect(g.getPrevOrde(),"id:"+selected.get("id")));
                startActivityForResult(i, 1);
            }

        });
    }
    /**
     * PrevOrdDet returns its changes as extras: "rat" and "cancelled" hold "id:value", so "42:5"
     * sets rat to 5 on order 42, while "receive" splits on "pp", with the id before it and the
     * rec_Dat value after it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data.getStringExtra("rat")!=null){
                    String rat=data.getStringExtra("rat");
                    g.dtupdate(OrderHead,"id:"+rat.split(":")[0],"rat:"+rat.split(":")[1]);
                    g.dtupdate(g.getPrevOrde(),"id:"+rat.split(":")[0],"rat:"+rat.split(":")[1]);
                }
                if (data.getStringExtra("cancelled")!=null){
                    String cancelled=data.getStringExtra("cancelled");
                    g.dtupdate(OrderHead,"id:"+cancelled.split(":")[0],"rej:"+cancelled.split(":")[1]);
                    g.dtupdate(g.getPrevOrde(),"id:"+cancelled.split(":")[0],"rej:"+cancelled.split(":")[1]);
                }
                if (data.getStringExtra("receive")!=null){
                    String receive=data.getStringExtra("receive");
                    g.dtupdate(OrderHead,"id:"+receive.split("pp")[0],"rec_Dat:"+receive.split("pp")[1]);
                    g.dtupdate(g.getPrevOrde(),"id:"+receive.split("pp")[0],"rec_Dat:"+receive.split("pp")[1]);
                }
                // The adapter is refreshed only when at least one of the three extras was present.
                if (data.getStringExtra("rat")!=null||data.getStringExtra("receive")!=null||data.getStringExtra("cancelled")!=null)
                    ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
            }
        }
    }
    /**
     * Hides the user's closed orders on the server, then reports the outcome and reloads the list
     * when some were removed.
     */
    class SaveChanges extends AsyncTask<Void,Void,Void> {
        Globals g;
        Activity act;
        private final ProgressDialog progressDialog;
        String BGmsg;
        String ID;
        ListView lv;
        public SaveChanges(Context context, Activity  act,String ID) {
            // set progress dialog msg
            this.progressDialog = customloading.ctor(context, (g.GetPref("lang", myorders.this).equals("arabic")) ? "حذف الطلبات"
                    : "Deleting Orders");
            this.act=act;
            this.ID = ID;
            g = g.getInstance();

        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show the dialog and reset the result message
            this.progressDialog.show();
            BGmsg = "";
        }

        @Override
        protected Void doInBackground(Void... params) {
            Globals g= Globals.getInstance();
            try {
                // The server reply is expected to be a count of hidden orders; any failure leaves
                // the exception message here instead.
                BGmsg=g.WRITEDATAW("hideallorders","insertdata","useid:"+ID,act);
            } catch (Exception e) {
                BGmsg  = String.valueOf(e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            this.progressDialog.dismiss();
            final boolean arabic=g.GetPref("lang",myorders.this).equals("arabic");

            String generaltext= (arabic)? "\u062d\u0633\u0646\u0627\u064b": "Ok";
            String msg;
            // A non-numeric reply, including an exception message, is treated as an error. A zero
            // count means nothing was closed, and a positive count shows a success message and
            // triggers a fresh load.
            if (g.isnumeric(BGmsg)) {
                if (Integer.valueOf(BGmsg)==0){
                    msg = (arabic) ? "لا يوجد طلبات مغلقة" : "No closed orders found";
                    g.Msgbox(msg, R.drawable.error, generaltext, act);
                }
                else {
                    msg = (arabic) ? "لقد تم حذف جميع طلباتك السبقة بنجاح، وعددها "+BGmsg : "" + g.plurial(Integer.valueOf(BGmsg), " closed order") + " successfully deleted";
                    g.Msgbox(msg, R.drawable.savevec, generaltext, act);
                    executeAsyncTask();
                }
            } else {
                msg = (arabic) ? "حدث خطأ أثناء محاولة الإلغاء" : "Something went wrong\nUnable to delete order";
                g.Msgbox(msg, R.drawable.error, generaltext, act);
            }
            // Based on the cached list; the reload above sets it again when it arrives. A null
            // list leaves visibility unchanged.
            if (g.getPrevOrde()!=null){
                if (g.getPrevOrde().size()>0)
                    noorder.setVisibility(View.GONE); else noorder.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * A null cache returns early and leaves any previous adapter in place; otherwise the list view
     * is rebuilt from the cache, which is also kept in its tag.
     */
    void publishdata() {
        if (g.getPrevOrde() == null)
            return;
        lv.setAdapter(new prevordadapter(myorders.this, g.getPrevOrde(), this));
        lv.setTag(g.getPrevOrde());
    }
    public void executeAsyncTask() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // display a progress dialog for good user experiance
                progressDialog = customloading.ctor(myorders.this, (g.GetPref("lang", myorders.this).equals("arabic")) ? "تحميل الطلبات السابقة"
                        : "Loading Previous Orders");
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The query sends the user id and the time difference from Globals, and the
                    // result replaces the cached list even when it is null.
                    g.setPrevOrde(g.GETDATA( "getuserorder","getdata","users:"+g.GetPref("id",myorders.this)+";timdif:"+g.getmindiff(), myorders.this));
                    if (g.getPrevOrde() == null)
                        return null;
                } catch (Exception e) {
                    return String.valueOf(e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // close the dialog
                progressDialog.dismiss();
                // show the loaded orders, and an error box when the load failed
                publishdata();
                boolean arabic = g.GetPref("lang", myorders.this).equals("arabic");
                // The error box shows both when the load threw and when it returned nothing;
                // publishdata already ran and left the old rows when the cache is null.
                if (result != null || g.getPrevOrde() == null)
                    g.Msgbox(arabic ? "حدث خطأ أثناء تحميل الطلبات السابقة" : "Error appeared while loading the previous orders.", R.drawable.error, arabic ? "حسناً" : "Ok", myorders.this);
                if (g.getPrevOrde() != null) {
                    if (g.getPrevOrde().size() > 0)
                        noorder.setVisibility(View.GONE); else noorder.setVisibility(View.VISIBLE);
                 }
            }
        };
        // From Honeycomb on, the thread-pool executor lets this load run alongside other
        // AsyncTasks instead of waiting behind them on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }
}
