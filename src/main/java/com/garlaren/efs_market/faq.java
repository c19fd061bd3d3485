/*
 * Shows the Frequently Asked Questions in a list. onCreate wires the back button, sets an Arabic
 * header when the "lang" preference is "arabic", and starts a background task. The task shows a
 * loading dialog, checks the network and fetches rows with GETDATA. It runs readnewlines on "ans"
 * and "add_ans" and replaces "@delexample@" in "ans" with a delivery-charge sentence.
 * onPostExecute closes the dialog, hands the rows to faqadapter through publishdata and shows an
 * error box only if processing threw. The data field is written on the background thread and read
 * on the UI thread only after that.
 */
package com.garlaren.efs_market;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class faq extends AppCompatActivity {
    TextView head;
    Globals g;
    /**
     * Holds the FAQ row maps, or null when nothing usable was loaded.
     */
    ArrayList data;
    ListView lv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        ImageView back = (ImageView) findViewById(R.id._back);
        head = (TextView) findViewById(R.id.addr2);

        if(g.GetPref("lang", this).equals("arabic"))
            head.setText("الأسئلة المتداولة");

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        g = g.getInstance();

        lv = (ListView) findViewById(R.id.lvord);
        executeAsyncTask();
    }

    /**
     * data stays null when there is no network, the fetch fails or its answers can't be
     * processed. In that case no adapter is set and the list stays empty.
     */
    void publishdata()
    {
        if(data==null)
            return;
        faqadapter adapter = new faqadapter (faq.this,data,faq.this);
        lv.setAdapter(adapter);
    }


    public void executeAsyncTask() {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            // Created and shown in onPreExecute and dismissed in onPostExecute.
            ProgressDialog progressDialog;
            // The error that stopped the answers' processing, if any.
            String er = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                String l="Loading Frequently Asked Questions";
                if(g.GetPref("lang", faq.this).equals("arabic"))
                    l="تحميل الأسئلة المتداولة";
                progressDialog = customloading.ctor(faq.this, l);
                progressDialog.show();
            }


            @Override
            protected String doInBackground(Void... params) {

                try {
                    // No network ends the task without setting er, so no error box appears and the
                    // list stays empty.
                    if(!g.isNetworkAvailable(faq.this))
                        return null;

                    data= Globals.GETDATA("getfaqnew","getdata","",faq.this);
                    if(data==null)
                        return null;
                    g.readnewlines(data,"ans");
                    g.readnewlines(data,"add_ans");
                    //@delexample@
                    String del="";
                    // The example needs a current market, so it is built only when the user has at
                    // least one. Otherwise del stays empty and the placeholder is replaced with
                    // nothing. With FUL_NAM "Store", del_cha "5" and min_ord_cur "USD" the
                    // sentence reads "For example Store will take 5 USD for delivery."
                    if(g.getuserMarkets().size()>0)
                    {
                        del="For example "+g.getcurrentmark().get("FUL_NAM").toString()+" will take "+g.getcurrentmark().get("del_cha").toString()+" "+ g.getcurrentmark().get("min_ord_cur").toString()+" for delivery.";
                        if(g.GetPref("lang", faq.this).equals("arabic"))
                            del="على سبيل المثال تكلفة التوصيل في"+g.getcurrentmark().get("FUL_NAM").toString()+" هي"+g.getcurrentmark().get("del_cha").toString()+" "+ g.getcurrentmark().get("min_ord_cur").toString();
                    }
                    // The replacement runs on the "ans" field only.
                    g.replacecharacters(data,"ans","@delexample@",del);
                } catch (Exception e) {
                    er = String.valueOf(e.getMessage());
                    // Half-processed answers are not shown.
                    data = null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // The dialog closes before publishdata runs, so it closes whether or not data
                // loaded.
                progressDialog.dismiss();
                publishdata();
                boolean arabic = g.GetPref("lang", faq.this).equals("arabic");
                if (er != null)
                    g.Msgbox(arabic ? "حدث خطأ أثناء تحميل الأسئلة المتداولة" : "Something went wrong\nUnable to load the Frequently Asked Questions",
                            R.drawable.error, arabic ? "حسناً" : "Ok", faq.this);
            }
        };
        // From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool lets
        // this task run in parallel with others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            asyncTask.execute();
    }



}
