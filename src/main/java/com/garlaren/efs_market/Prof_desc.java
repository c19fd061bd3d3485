/*
 * Shows and edits the signed-in user's profile: user code, full name, email and a list of saved
 * delivery addresses, all first read from preferences held through Globals. Saving sends the name
 * and email to the server in SaveChanges and writes them back to preferences only when the reply
 * counts as success. Adding or picking an address opens upd_Address_Market with request code 1; on
 * return, CheckProfile reloads the profile and addresses from the server and then calls fillLists
 * to redraw. The "updateadd" and "fromlogin" intent extras switch the screen into address-only or
 * first-login mode. Both tasks share the progressDialog field, which onStop dismisses.
 */
package com.garlaren.efs_market;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Prof_desc extends AppCompatActivity {
    Button sav;
    Button pwd;
    TextView head;
    String id;
    AutoCompleteTextView fulnam;
    EditText ema;
    ImageView _back;
    EditText cod;
    ListView lv;
    TextView codeheader;
    TextView addadd;
    LinearLayout lytcod;
    LinearLayout lytful;
    LinearLayout lytema;
    LinearLayout welcome;
    /**
     * True when the activity was started with an "updateadd" extra; then only the address list is
     * shown and back closes without asking.
     */
    Boolean FromMainAddress;
    TextView myadd;
    boolean isArabic = false;
    SimpleAdapter addressAdapter;
    /**
     * Scratch holder for the localized message text; many handlers overwrite it before showing a
     * dialog.
     */
    String _txt="";
    String _ok="Ok";
    TableLayout tb;
    Globals g;

    String userid, password;
    List<Map<String, String>> data = null;
    /**
     * Shared by SaveChanges and CheckProfile: each task's constructor replaces it, so only the
     * most recently created dialog is tracked.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The English layout is always inflated first and replaced by the Arabic one when the
        // "lang" preference is "arabic". The findViewById calls must come after this so they bind
        // to the layout finally shown.
        setContentView(R.layout.activity_prof_desc);
        g = Globals.getInstance();
        isArabic = g.GetPref("lang", this).equals("arabic");
        if(isArabic){setContentView(R.layout.activity_prof_desc_ar);}
        if(isArabic){_ok="حسناً";}

        sav = (Button) findViewById(R.id.sav);
        myadd = (TextView) findViewById(R.id.myadd);
        fulnam = (AutoCompleteTextView) findViewById(R.id.ful_nam);
        ema = (EditText) findViewById(R.id.ema);
        addadd = (TextView) findViewById(R.id.addaddress);
        codeheader = (TextView) findViewById(R.id.codeheader);
        cod = (EditText) findViewById(R.id.cod);
        lv = (ListView) findViewById(R.id.listView);
        _back = (ImageView) findViewById(R.id._back);
        lytcod = (LinearLayout) findViewById(R.id.lytcod);
        welcome = (LinearLayout) findViewById(R.id.headerlay);
        lytful = (LinearLayout) findViewById(R.id.lytfull);
        lytema = (LinearLayout) findViewById(R.id.lytema);
        tb = (TableLayout) findViewById(R.id.tableLayout1);
        head = (TextView) findViewById(R.id.addr2);
        pwd = (Button) findViewById(R.id.pwd);
        // fillLists reads the "code" preference itself, so it does not depend on userid being
        // assigned on the next line.
        fillLists();
        userid = g.GetPref("code", this);
        id = g.GetPref("id", this);
        password = g.GetPref("password", this);

        ema.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ema.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        ema.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // An empty email is accepted; only a non-empty value that fails
                    // isValidEmaillId raises the warning when the field loses focus.
                    if (!g.isValidEmaillId(ema.getText().toString().trim()) && !ema.getText().toString().trim().equals("")) {
                        g.Msgbox
                                ("The email you entered is not valid!",
                                        R.drawable.error, "Ok", Prof_desc.this);
                    }
                }
            }
        });
        String UpdateAddressflag = null;
        try {
            // getExtras() returns null when the intent carries no extras; the resulting
            // NullPointerException is caught and the flag stays null.
            Bundle extras = getIntent().getExtras();
            UpdateAddressflag = extras.getString("updateadd");
        } catch (NullPointerException ex) {
        }
        FromMainAddress = (UpdateAddressflag == null) ? false : true;
        if (FromMainAddress) {
            tb.setVisibility(View.GONE);
            lytcod.setVisibility(View.GONE);
            lytful.setVisibility(View.GONE);
            lytema.setVisibility(View.GONE);
            sav.setVisibility(View.GONE);
            _txt="Update Addresses";
            if(isArabic){_txt="تحديث العناوين";}
            head.setText(_txt);
        }
        addadd.setTag(true);

        _back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        sav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = "";
                try {
                    // Validation order: an invalid non-empty email stops the save at once; a
                    // missing full name is then collected into msg; save runs only when msg is
                    // empty.
                    if (!g.isValidEmaillId(ema.getText().toString().trim()) && !ema.getText().toString().trim().equals("")) {
                        _txt="The email you entered is not valid!";
                        if(isArabic){_txt="البريد الإلكتروني الذي أدخلته غير صالح!";}
                        g.Msgbox
                                (_txt,
                                        R.drawable.ic_mail_outline_black_24dp, _ok, Prof_desc.this);
                        return;
                    }
                } catch (Exception e) {
                }
                _txt="";
                _txt="Full name is required.";
                if(isArabic){_txt="الاسم الكامل غير موجود";}
                // Each failed check appends a newline plus its text, so msg is empty exactly when
                // every check passed. With a blank name, msg becomes "\nFull name is required."
                msg += (fulnam.getText().toString().trim().equals("")) ? "\n" + _txt : "";

                _txt="";
                _txt="Minimum one address required.";
                if(isArabic){_txt="لم يتم إدخال أي عنوان";}

                if (!msg.equals("")) {
                    _txt="We cannot deliver if we don't know who you are\n";
                    if(isArabic){_txt="لا نستطيع توصيل الطلب إذا كنا لا نعرف من أنت\n";}
                    g.Msgbox(_txt + msg,
                            R.drawable.error, "OK", Prof_desc.this);
                    return;
                }
                new SaveChanges(Prof_desc.this).execute();
            }
        });
        pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                g.changepwd(Prof_desc.this);
            }
        });
        addadd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Intent iadd = new Intent(Prof_desc.this, upd_Address_Market.class);

                // The label passed on is the user code alone, or "code | full name" when a name is
                // entered, for example "1234 | Ann Lee".
                String name = cod.getText().toString() ;
                String complete_name  = "";

                if(!fulnam.getText().toString().equals("")) {
                    complete_name =  name+" | "+fulnam.getText().toString();
                }else {
                    complete_name = name;
                }
                iadd.putExtra("fulname", complete_name);
                iadd.putExtra("inttyp", "New");
                iadd.putExtra("id", id);
                // Address id "0" together with inttyp "New" asks the address screen to create a
                // record rather than edit one.
                iadd.putExtra("addid", "0");
                startActivityForResult(iadd, 1);

            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each adapter row is one of the maps from g.getuserAddresses(); the whole map is
                // passed on as "listmap" so the editor can prefill its fields, with "ID" and
                // "add_id" sent separately.
                HashMap<String,String> map = (HashMap<String,String>) addressAdapter.getItem(i);
                Intent ii = new Intent(Prof_desc.this, upd_Address_Market.class);
                String name = cod.getText().toString() ;
                String complete_name  = "";
                if(!fulnam.getText().toString().equals("")) {
                    complete_name =  name+" | "+fulnam.getText().toString();
                }else {
                    complete_name = name;
                }

                ii.putExtra("fulname", complete_name);
                ii.putExtra("inttyp", "update");
                ii.putExtra("id", map.get("ID"));
                ii.putExtra("addid", map.get("add_id"));
                ii.putExtra("listmap", map);
                startActivityForResult(ii, 1);
            }
        });

        String from_login = null;
        try {
            Bundle extras = getIntent().getExtras();
            from_login = extras.getString("fromlogin");
        } catch (NullPointerException ex) {
        }

        // First-login mode: the user is steered to the name field, and the code, password, address
        // and address-count views are hidden.
        if (from_login != null) {
            fulnam.requestFocus();
            cod.setVisibility(View.INVISIBLE);
            codeheader.setVisibility(View.GONE);
            welcome.setVisibility(View.VISIBLE);
            addadd.setVisibility(View.INVISIBLE);
            addadd.setVisibility(View.INVISIBLE);
            pwd.setVisibility(View.INVISIBLE);
            myadd.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The "error" literal survives only when getExtras() threw, because a present bundle
        // overwrites it with the "fromlogin" value or null.
        String from_login = "error";
        try {
            Bundle extras = getIntent().getExtras();
            from_login = extras.getString("fromlogin");
        } catch (NullPointerException ex) {
        }
        // The comparison is by reference to the same literal, so it holds only in the no-extras
        // case; the screen then closes without asking.
        if (from_login == "error") {
            finish();
            return;
        }
        if (FromMainAddress) {
            finish();
            return;
        }
        _txt="Do you want to exit";
        if(isArabic){_txt="هل تريد فعلاً الخروج؟";}
        String _y="Yes";
        if(isArabic){_y="نعم";}

        String _n="No";
        if(isArabic){_n="كلا";}
        // AskMess returns the confirming button; replacing its click listener makes "Yes" close
        // the activity.
        Button yes = g.AskMess(_txt, R.drawable.question, _y, _n, this, 2);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, used by both address launches, triggers a reload; resultCode is not
        // checked, so the reload also runs when the address screen is cancelled.
        switch (requestCode) {
            case 1:
                new CheckProfile(this).execute();
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here stops a dialog from outliving the activity's window once it is no longer
        // visible.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Rebuilds the form and address list from preferences and the address list cached in Globals;
     * it makes no network call. Any exception is shown as a toast with its message.
     */
    protected void fillLists() {
        try {
            userid = g.GetPref("code", this);
            cod.setText(userid);
            if (!g.GetPref("fullname", this).trim().equals(""))
                fulnam.setText(g.GetPref("fullname", this));
            if (!g.GetPref("email", this).trim().equals(""))
                ema.setText(g.GetPref("email", this));

            String[] from = {"APP_DES", "Phones", "FULADD"};
            // Binds the APP_DES, Phones and FULADD keys of each address map to the addnam, Pho and
            // adddet views of one row.
            addressAdapter = new SimpleAdapter(this, g.getuserAddresses(), R.layout.addressdetails, from, new int[]{R.id.addnam, R.id.Pho, R.id.adddet});
            _txt="";
            if(isArabic){
                _txt="العناوين الخاصة بي\nالعدد "+String.valueOf(g.getuserAddresses().size());
            }else {
                // The header carries the address count, e.g. three cached addresses give "My
                // Addresses (3)".
                _txt="My Addresses ("+String.valueOf(g.getuserAddresses().size())+")";
            }
            myadd.setText(_txt);
            lv.setAdapter(addressAdapter);
        } catch (Exception e) {
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the edited name and email to the server off the UI thread. Create and execute it from
     * the UI thread, because the constructor builds the dialog and onPreExecute reads the views.
     */
    class SaveChanges extends AsyncTask<Void, Void, Void> {
        String BGmsg;
        String query;
        String sid, snam, sema;
        Globals g = Globals.getInstance();

        public SaveChanges(Context ctx) {
            // Creates the loading dialog and stores it in the activity field so onStop and
            // onPostExecute can dismiss it.
            progressDialog = customloading.ctor(ctx, g.GetPref("lang", Prof_desc.this).equals("arabic") ? "حفظ التغييرات" : "Saving Changes");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            // The values are copied here on the UI thread because doInBackground must not read the
            // views.
            sid = id;
            snam = fulnam.getText().toString();
            sema = ema.getText().toString();
            // An empty email is sent as a single space instead of an empty value.
            if (sema.equals(""))
                sema=" ";
        }


        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                BGmsg = g.WRITEDATAW("updateuserhead", "insertdata", "id:" + sid + ";name:" + snam +";email:" + sema, Prof_desc.this);
                // Any numeric reply counts as success and is normalised to "0"; any other reply,
                // or an exception's message, is kept and later shown as the error text.
                if (g.isnumeric(BGmsg))
                    BGmsg = "0";
            } catch (Exception er) {
                BGmsg = String.valueOf(er.getMessage());
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null)
                progressDialog.dismiss();
            if (BGmsg.equals("0")) {
                // Preferences take the current field text, so an empty email is stored as empty
                // even though a space was sent.
                g.WrPref("fullname", fulnam.getText().toString(), Prof_desc.this);
                g.WrPref("email", ema.getText().toString(), Prof_desc.this);
            }
            String from_login = "error";
            try {
                Bundle extras = getIntent().getExtras();
                from_login = extras.getString("fromlogin");
            } catch (NullPointerException ex) {
            }

            // Without extras, a successful save just closes the screen. With extras, success shows
            // the start message and opens MainActivity without finishing this activity.
            if (from_login == "error" && BGmsg.equals("0")) {
                Prof_desc.this.finish();
                return;
            }
            if (BGmsg.equals("0")) {
                _txt="You have successfully Logged in";
                if(isArabic){_txt="لقد قمت بتسجيل الدخول بنجاح ";}

                String _s="Start";
                if(isArabic){_s="بدأ التسويق";}
                g.Msgbox(_txt, R.drawable.savevec, _s, Prof_desc.this);
                Intent i = new Intent(Prof_desc.this, MainActivity.class);
                startActivity(i);
            } else {

                _txt="Error appeared while updating";
                if(isArabic){_txt="حصل خطأ وقت التحديث";}
                g.Msgbox(_txt + "\n" + BGmsg, R.drawable.error, _ok, Prof_desc.this);
            }
        }
    }

    /**
     * Reloads the user's profile and addresses from the server, writes them into preferences and
     * the Globals cache, then redraws through fillLists.
     */
    class CheckProfile extends AsyncTask<Void, Void, Void> {
        public CheckProfile(Context ctx) {
            progressDialog = customloading.ctor(ctx, g.GetPref("lang", Prof_desc.this).equals("arabic") ? "تحميل معلومات الملف الشخصي" : "Loading Profile Info");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Globals g = Globals.getInstance();
            data = new ArrayList<>();
            try {
                // Profile lookup uses the user code from preferences as username plus the stored
                // password; a null reply ends the task and leaves the cached values untouched.
                data = g.GETDATA("getusehead", "getdata", "username:" + userid + ";password:" + g.GetPref("password", Prof_desc.this), Prof_desc.this);
                if (data == null)
                    return null;
                // Only the first returned row is read; empty "Nam" or "EMA" values do not
                // overwrite what is already stored.
                String strtext = data.get(0).get("Nam");
                if (!strtext.equals("")) {
                    g.WrPref("fullname", strtext, Prof_desc.this);
                }
                strtext = data.get(0).get("EMA");
                if (!strtext.equals("")) {
                    g.WrPref("email", strtext, Prof_desc.this);
                }
                ArrayList addresses = g.GETDATA("getuserdet", "getdata", "id:" + id, Prof_desc.this);
                // The cached address list is replaced only when at least one address comes back,
                // so an empty reply keeps the previous list.
                if (addresses != null && addresses.size() > 0)
                    g.setuserAddresses(addresses);
                g.readnewlines(g.getuserAddresses(), "FULADD");

            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
                // fillLists runs on the UI thread here, after the dialog is dismissed, so the
                // redrawn list and count reflect what doInBackground stored.
                fillLists();
            } catch (Exception e) {
            }
        }
    }
}
