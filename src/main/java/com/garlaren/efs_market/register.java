/*
 * Lets the user apply to register a new market. Four text fields are checked for blank input, then
 * a background task sends them with the user id from preferences to the server and reports success
 * or failure in a message box. The language preference picks both the layout and every string
 * shown. A shared flag records whether any field was edited; the back icon, the cancel button and
 * the back key all use it to decide between closing at once and asking first.
 */
package com.garlaren.efs_market;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class register extends AppCompatActivity {
    EditText mark, addr, pers, phon;
    ImageView back;
    Button sav, can;

    TextView desc;
    Globals globals;

    /**
     * Set by the shared text watcher on any edit and never cleared, so once anything has been
     * typed, even if it was deleted again, leaving asks for confirmation.
     */
    boolean AnyChanges = false;
    boolean isArabic = false;

    /**
     * Scratch text reused for each message before it is handed to a dialog, written by the click
     * handlers and by SaveChanges alike.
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
        setContentView(R.layout.activity_register);

        globals = globals.getInstance();
        isArabic = globals.GetPref("lang", this).equals("arabic");
        if (isArabic) {
            // The Arabic layout replaces the English one before any view is looked up, so both
            // layouts must define every id used below.
            setContentView(R.layout.activity_register_ar);
        }


        sav = (Button) findViewById(R.id.sav);
        can = (Button) findViewById(R.id.del);
        desc = (TextView) findViewById(R.id.desc);
        mark = (EditText) findViewById(R.id.mar);
        pers = (EditText) findViewById(R.id.pers);
        phon = (EditText) findViewById(R.id.phon);
        back = (ImageView) findViewById(R.id._back);
        addr = (EditText) findViewById(R.id.addr);

        oks = isArabic ? "حسناً" : "Ok";

        desc.setText("Enter the bellow info and apply a new registration.\nIt's totally free.\n\nOnce applied, Eazy Shop operators will call you back within 24 hours.");
        if (isArabic) {
            desc.setText("يرجى إدخال المعلومات التالية لتسجيل المتجر الجديد.\nالتسجيل مجاني\n\nبمجرد تطبيق الطلب، سيتصل بك أحد العاملين في Eazy Shop بخلال أربعة وعشرون ساعة.");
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
                // Each field is trimmed before the blank test, so input of only spaces counts as
                // missing, and any one blank field stops the save with a single shared message.
                if (pers.getText().toString().trim().equals("") ||
                        mark.getText().toString().trim().equals("") ||
                        phon.getText().toString().trim().equals("") ||
                        addr.getText().toString().trim().equals("")) {

                    txt = isArabic ? "إن جميع الحقول ضرورية!" : "All fields are required!";
                    globals.Msgbox(txt, R.drawable.error, oks, register.this);
                    return;
                }

                String _mark = mark.getText().toString().trim();
                String _pers = pers.getText().toString().trim();
                String _addr = addr.getText().toString().trim();
                String _phon = phon.getText().toString().trim();

                // A fresh task is built on each click because an AsyncTask instance can be
                // executed only once.
                new SaveChanges(register.this, _mark, _pers, _addr, _phon).execute();

            }
        });

        // Cancel and the back icon both go through onBackPressed, so the unsaved-changes prompt
        // covers every way out of the form.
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

        // AskMess shows the question and returns a view whose click finishes the activity; without
        // that click the activity stays open with its input.
        globals.AskMess(txt, R.drawable.question, yes, no, this, 2)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        register.this.finish();
                    }
                });
    }

    /**
     * Inner task that holds the trimmed values, posts them off the UI thread and shows the result
     * on the UI thread, reading the outer globals, isArabic, oks and txt.
     */
    class SaveChanges extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog progressDialog;

        String mark, pers, addr, phon;

        String BGmsg;

        public SaveChanges(Context context, String _mark, String _pers,
                           String _addr, String _phon) {

            progressDialog = customloading.ctor(context, globals.GetPref("lang", register.this).equals("arabic") ? "تطبيق التسجيل" : "Applying Registration");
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
            // Cleared before each run, so the result test below only sees what this run wrote.
            BGmsg = "";
        }

        @Override
        protected Void doInBackground(Void... voids) {

            globals.getInstance();

            try {

                // Fields are joined as semicolon-separated key:value pairs; for user id 7, mark
                // "Corner", pers "Sam", addr "Main St" and phon "555" the text is
                // "user:7;mark:Corner;pers:Sam;addr:Main St;phon:555".
                BGmsg = globals.WRITEDATAW("RegisterNewMarket", "insertdata",
                        "user:"+globals.GetPref("id", register.this) +
                                ";mark:" + mark + ";pers:" + pers +
                                ";addr:" + addr + ";phon:" + phon, register.this);
            } catch (Exception e) {
                // A failure's message goes into BGmsg too (a null message becomes the text
                // "null"), so it is judged by the same test as a server reply.
                BGmsg = String.valueOf(e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);

            progressDialog.dismiss();

            // Only a numeric reply other than "0" counts as saved; for example "15" shows the
            // success box, while "0" or an error text shows the failure box.
            if (globals.isnumeric(BGmsg) && !BGmsg.equals("0")) {
                // Saved
                txt = isArabic ? "لقد أتممت التسجيل بنجاح\n" +
                        "سيتصلون بك أحد من العاملين لدينا بخلال أربعة وعشرون ساعة.\n" +
                        "شكراً لك" : "You have successfully applied the registration.\nOur Operators will call you within in the next 24 hours. Thank You.";
                globals.Msgbox(txt, R.drawable.savevec, oks, register.this, true)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                register.this.finish();
                            }
                        });
            } else {
                txt = isArabic ?
                        "لقد حدث خطأ أثناء محاولة حفظ المعلومات، يرجى المحاولة من جديد" :
                        "Something goes wrong while trying to register the current market details. Please try again.";
                // On failure the form stays open with its contents so the user can try again.
                globals.Msgbox(txt, R.drawable.error, oks, register.this);
            }

            return;
        }
    }

}
