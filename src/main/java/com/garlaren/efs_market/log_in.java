/*
 * Launch screen that either skips sign-in or asks for a user name and password. A non-empty "id"
 * preference means a user is already signed in, so it opens MainActivity with the splash above it
 * and finishes. Otherwise it shows the English or Arabic layout chosen by the "lang" preference.
 * Two language buttons rewrite that preference and recreate the screen, and the login button runs
 * SignIn. SignIn queries getloginuser in the background and, on a row, stores the id, code,
 * password, fullname and email preferences before moving on to Prof_desc or MainActivity.
 */
package com.garlaren.efs_market;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Map;

/**
 * Launcher: shows the splash over itself, then either goes on to the main screen (a user already
 * signed in) or signs the user in by user name and password.
 */
public class log_in extends AppCompatActivity {
    /**
     * Shared singleton used for the message boxes; it is fetched at the top of onCreate, before
     * any click can reach it.
     */
    Globals g;
    /**
     * Read once in onCreate from the "lang" preference; the layout and every message follow it,
     * and a language switch recreates the activity so it is read again.
     */
    boolean arab = false;
    EditText usr, pwd;
    Button login, eng, arb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g = Globals.getInstance();
        // A signed-in user goes straight on; the splash is started last so it shows on top.
        if (!Globals.GetPref("id", this).equals("")) {
            startActivity(new Intent(this, MainActivity.class));
            startActivity(new Intent(this, splash.class));
            // finish plus return ends onCreate here, so no layout or listeners are set on this
            // path.
            finish();
            return;
        }
        arab = Globals.GetPref("lang", this).equals("arabic");
        setContentView(arab ? R.layout.activity_log_in_ar : R.layout.activity_log_in);
        // Only at start, not when the language switch recreates the screen.
        if (savedInstanceState == null)
            startActivity(new Intent(this, splash.class));

        usr = (EditText) findViewById(R.id.usr);
        pwd = (EditText) findViewById(R.id.pwd);
        login = (Button) findViewById(R.id.login);
        eng = (Button) findViewById(R.id.eng);
        arb = (Button) findViewById(R.id.arb);

        eng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setlang("english");
            }
        });
        arb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setlang("arabic");
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String u = usr.getText().toString().trim();
                String p = pwd.getText().toString();
                // Only the user name is trimmed; the password is sent exactly as typed, so
                // surrounding spaces count.
                if (u.equals("") || p.equals("")) {
                    g.Msgbox(arab ? "يرجى إدخال إسم المستخدم وكلمة المرور" : "Please enter your user name and password.",
                            R.drawable.error, arab ? "حسناً" : "Ok", log_in.this);
                    return;
                }
                // The non-cancelable dialog shown in onPreExecute covers the screen until
                // onPostExecute, which keeps a second tap from starting another sign-in meanwhile.
                new SignIn(log_in.this, u, p).execute();
            }
        });
    }

    void setlang(String lang) {
        // Choosing the language already in use returns early, so nothing is recreated.
        if (Globals.GetPref("lang", this).equals(lang))
            return;
        Globals.WrPref("lang", lang, this);
        // recreate hands a saved state to onCreate, so the splash is not started a second time.
        recreate();
    }

    /**
     * getloginuser answers the user's row (a new user name creates the user), or no row when the
     * password is wrong.
     */
    class SignIn extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog progressDialog;
        /**
         * BGmsg stays "" on success; any non-empty text marks a failure and is the text
         * onPostExecute shows.
         */
        String user, password, BGmsg = "";
        Map<String, String> row;

        public SignIn(Context ctx, String u, String p) {
            user = u;
            password = p;
            progressDialog = customloading.ctor(ctx, arab ? "تسجيل الدخول" : "Signing In");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Parameters travel as key:value pairs joined by ';'. A null result counts as a
                // failed request, an empty list as wrong credentials, and on success only the
                // first row is used.
                ArrayList data = Globals.GETDATA("getloginuser", "getdata", "username:" + user + ";password:" + password, log_in.this);
                if (data == null)
                    BGmsg = arab ? "حدث خطأ أثناء تسجيل الدخول" : "Error appeared while signing in. Please try again.";
                else if (data.size() == 0)
                    BGmsg = arab ? "إسم المستخدم أو كلمة المرور غير صحيحة" : "Invalid Username or Password";
                else
                    row = (Map<String, String>) data.get(0);
            } catch (Exception ex) {
                // Any exception, network errors included, gives the same text as a null result.
                BGmsg = arab ? "حدث خطأ أثناء تسجيل الدخول" : "Error appeared while signing in. Please try again.";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the branches, so it closes on failure as well as on
            // success.
            progressDialog.dismiss();
            if (!BGmsg.equals("")) {
                g.Msgbox(BGmsg, R.drawable.error, arab ? "حسناً" : "Ok", log_in.this);
                return;
            }
            // ID, Nam and EMA are column names in the server's row; the stored "id" is what
            // onCreate checks next time to skip this screen.
            Globals.WrPref("id", row.get("ID"), log_in.this);
            Globals.WrPref("code", user, log_in.this);
            Globals.WrPref("password", password, log_in.this);
            Globals.WrPref("fullname", row.get("Nam"), log_in.this);
            Globals.WrPref("email", row.get("EMA"), log_in.this);
            Intent i;
            // A blank name (for example "  ", which trims to "") sends the user to the profile
            // screen with fromlogin set to "true".
            if (row.get("Nam").trim().equals("")) {
                // Prof_desc's welcome mode asks for the name, then opens the main screen.
                i = new Intent(log_in.this, Prof_desc.class);
                i.putExtra("fromlogin", "true");
            } else {
                i = new Intent(log_in.this, MainActivity.class);
            }
            startActivity(i);
            // finish takes the sign-in screen off the back stack, so back from the next screen
            // does not return here.
            finish();
        }
    }
}
