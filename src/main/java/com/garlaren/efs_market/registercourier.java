/*
 * Lets the user apply to register as a courier for an existing market. On start, a background task
 * fetches the list of market codes and attaches it as suggestions to the market field. It also
 * keeps the rows in a shared field that the save button later checks the typed market against.
 * After the four fields pass a blank check and that lookup, a second task posts them with the user
 * id to the server and reports the result. The language preference picks the layout and every
 * string shown. A shared edit flag makes the back icon, cancel button and back key ask before
 * leaving a changed form.
 */
package com.garlaren.efs_market;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class registercourier extends AppCompatActivity {
    AutoCompleteTextView mark;
    EditText addr, pers, phon;
    ImageView back;
    Button sav, can;

    TextView desc;
    Globals globals;

    /**
     * Rows from the market-code request, written by the background load and read by the save
     * handler; it stays null until a load succeeds.
     */
    ArrayList<Map<String, String>> data;

    /**
     * Set by the shared text watcher on any edit and never cleared, so after any typing leaving
     * asks for confirmation.
     */
    boolean AnyChanges = false;
    boolean isArabic = false;

    /**
     * Scratch text reused for every message before it is handed to a dialog, by the click handlers
     * and by SaveChanges.
     */
    String txt = "";
    String oks;

    private TextWatcher generalTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AnyChanges = Boolean.TRUE;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registercourier);

        globals = globals.getInstance();
        isArabic = globals.GetPref("lang", this).equals("arabic");
        if (isArabic) {
            // The Arabic layout replaces the English one before any lookup, so both layouts must
            // define every id found below.
            setContentView(R.layout.activity_registercourier_ar);
        }


        sav = (Button) findViewById(R.id.sav);
        can = (Button) findViewById(R.id.del);
        desc = (TextView) findViewById(R.id.desc);
        mark = (AutoCompleteTextView) findViewById(R.id.mar);
        pers = (EditText) findViewById(R.id.pers);
        phon = (EditText) findViewById(R.id.phon);
        back = (ImageView) findViewById(R.id._back);
        addr = (EditText) findViewById(R.id.addr);

        oks = isArabic ? "حسناً" : "Ok";

        desc.setText("Enter the bellow info and apply a new registration.\nIt's totally free.\n\nOnce applied, Eazy Shop operators will call you back within 24 hours.");
        if (isArabic) {
            desc.setText("يرجى إدخال المعلومات التالية للتسجيل.\nالتسجيل مجاني\n\nبمجرد تطبيق الطلب، سيتصل بك أحد العاملين في Eazy Shop بخلال أربعة وعشرون ساعة.");
        }


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        sav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are trimmed before the blank test, so spaces alone count as missing; one
                // shared message covers any blank field.
                if (pers.getText().toString().trim().equals("") ||
                        mark.getText().toString().trim().equals("") ||
                        phon.getText().toString().trim().equals("") ||
                        addr.getText().toString().trim().equals("")) {

                    txt = isArabic ? "إن جميع الحقول مطلوبة!" : "All fields are required!";
                    globals.Msgbox(txt, R.drawable.error, oks, registercourier.this);
                    return;
                }

                // The entered market must exist in the loaded market list
                if (globals.dtselect(data, "cod:" + mark.getText().toString().toLowerCase()).size() == 0) {

                    txt = isArabic ? "إن المتجر الذي تم إدخاله غير موجود. يرجى إدخال متجر من القائمة المقترحة" :
                            "The Market " + mark.getText() + " is not available. Please select a market from the suggested list.";
                    globals.Msgbox(txt, R.drawable.error, oks, registercourier.this);
                    return;
                }


                String _mark = mark.getText().toString().trim();
                String _pers = pers.getText().toString().trim();
                String _addr = addr.getText().toString().trim();
                String _phon = phon.getText().toString().trim();

                // A new task per click, since an AsyncTask instance can run only once; the values
                // passed in are the trimmed ones.
                new SaveChanges(registercourier.this, _mark, _pers, _addr, _phon).execute();

            }
        });

        // Cancel and the back icon both route through onBackPressed so the unsaved-changes prompt
        // covers every exit.
        can.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mark.addTextChangedListener(generalTextWatcher);
        addr.addTextChangedListener(generalTextWatcher);
        pers.addTextChangedListener(generalTextWatcher);
        phon.addTextChangedListener(generalTextWatcher);

        // Started last in onCreate, after the views and listeners exist, so onPostExecute can
        // attach the adapter to the market field.
        executeAsyncTask();

    }


    @Override
    public void onBackPressed() {
        if (!AnyChanges) {
            this.finish();
            return;
        }
        txt = isArabic ? "هل تريد فعلاً الخروج؟" : "Do you want to exit";
        String yes = isArabic ? "نعم" : "Yes";
        String no = isArabic ? "كلا" : "No";

        // AskMess shows the question and returns a view whose click finishes the activity;
        // otherwise the form stays open.
        globals.AskMess(txt, R.drawable.question, yes, no, this, 2)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        registercourier.this.finish();
                    }
                });
    }

    /**
     * Loads the market codes once per onCreate: the dialog opens on the UI thread, the request and
     * the adapter are built in the background, and the adapter is attached back on the UI thread.
     */
    public void executeAsyncTask() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            ProgressDialog progressDialog;
            ArrayAdapter<String> adapter;
            String[] markets;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = customloading.ctor(registercourier.this, globals.GetPref("lang", registercourier.this).equals("arabic") ? "تحميل قائمة المتاجر" : "Loading Markets List");
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {

                    // With no network the task ends at once, leaving data and adapter unchanged,
                    // so there are no suggestions and the save check has no rows to match.
                    if (!globals.isNetworkAvailable(registercourier.this)) {
                        return null;
                    }
                    data = globals.GETDATA("getmarketcods", "getdata", "", registercourier.this);

                    if (data == null) {
                        return null;
                    }

                    // One suggestion per row, taken from its "cod" value and kept in row order.
                    markets = new String[data.size()];
                    Integer cnt = 0;
                    for (Map<String, String> dat : data) {
                        markets[cnt] = dat.get("cod").toString();
                        cnt++;
                    }

                    // The adapter is assigned last, so any exception above leaves it null and
                    // onPostExecute attaches nothing.
                    adapter = new ArrayAdapter<String>(registercourier.this, android.R.layout.simple_list_item_1, markets);

                } catch (Exception e) {
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Every path through doInBackground reaches this point, so the loading dialog is
                // closed whether the load worked or not.
                progressDialog.dismiss();

                if (adapter != null) {
                    mark.setAdapter(adapter);
                }
            }
        };

        // From Honeycomb on, plain execute() runs tasks one at a time on a serial executor, so the
        // load is sent to the thread pool instead, where it is not queued behind other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }


    /**
     * Inner task that posts the application off the UI thread and shows the result on it, reading
     * the outer globals, isArabic, oks and txt.
     */
    class SaveChanges extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog progressDialog;

        String mark, pers, addr, phon;

        String BGmsg;

        public SaveChanges(Context context, String _mark, String _pers,
                           String _addr, String _phon) {

            progressDialog = customloading.ctor(context, globals.GetPref("lang", registercourier.this).equals("arabic") ? "تطبيق التسجيل" : "Applying Registration");

            mark = _mark;
            pers = _pers;
            phon = _phon;
            addr = _addr;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

            globals.getInstance();
            // Cleared before each run so the result test only sees this run's reply.
            BGmsg = "";
        }

        @Override
        protected Void doInBackground(Void... voids) {

            globals.getInstance();

            try {

                // Same key:value payload as a market registration but sent to a different service
                // name; for user id 7 and mark "corner" it begins "user:7;mark:corner;".
                BGmsg = globals.WRITEDATAW("RegisterNewMarketCourier", "insertdata",
                        "user:" + globals.GetPref("id", registercourier.this) +
                                ";mark:" + mark + ";pers:" + pers +
                                ";addr:" + addr + ";phon:" + phon, registercourier.this);
            } catch (Exception e) {
                // The failure message is stored in BGmsg (a null one becomes "null") and is judged
                // by the same test as a reply.
                BGmsg = String.valueOf(e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);

            progressDialog.dismiss();

            // Only a numeric reply other than "0" counts as success, such as "15"; "0" or any
            // error text shows the failure box.
            if (globals.isnumeric(BGmsg) && !BGmsg.equals("0")) {
                // Saved
                txt = isArabic ? "لقد أتممت التسجيل بنجاح\n" +
                        "سيتصلون بك أحد من العاملين لدينا بخلال أربعة وعشرون ساعة.\n" +
                        "شكراً لك" : "You have successfully applied the registration.\nOur Operators will call you within in the next 24 hours. Thank You.";

                globals.Msgbox(txt, R.drawable.savevec, oks, registercourier.this, true)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                registercourier.this.finish();
                            }
                        });
            } else {
                txt = isArabic ?
                        "لقد حدث خطأ أثناء محاولة حفظ المعلومات، يرجى المحاولة من جديد" :
                        "Something goes wrong while trying to register the current market details. Please try again.";
                // On failure the form and its input stay in place for another try.
                globals.Msgbox(txt, R.drawable.error, oks, registercourier.this);
            }

            return;
        }
    }
}
