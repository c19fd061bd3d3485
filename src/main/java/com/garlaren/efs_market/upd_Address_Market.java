/*
 * An Android screen for adding, editing or deleting one of the user's addresses. onCreate reads
 * the intent extras: an intent type starting with "N" opens an empty form, and any other type
 * starts SearchAddress to load and fill an existing address. The save and delete buttons each ask
 * for confirmation, set the shared querytype and then run SaveChanges. SaveChanges checks the form
 * and copies it on the UI thread, sends it in the background, then shows the result and closes the
 * screen on success. A text watcher sets AnyChanges, which onBackPressed checks before it leaves.
 */
package com.garlaren.efs_market;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class upd_Address_Market extends AppCompatActivity {

    /**
     * Carries status between the SaveChanges phases: "" means go on, "error" means the form check
     * failed, "0" means the server accepted the request, and anything else is message text shown
     * to the user.
     */
    String BGmsg;

    String intentType;
    String userid;

    /**
     * "i" inserts, "u" updates and "d" deletes; a click handler must set it before SaveChanges
     * runs, because onPreExecute copies it into the task.
     */
    private String querytype="i";

    /**
     * Stays "0" in add mode, where SaveChanges sends add_id "0" anyway.
     */
    String addressid="0";
    String id="0";
    EditText cod;
    EditText pho1;
    EditText pho2;
    EditText cou;
    EditText city;
    EditText str;
    EditText bui;
    EditText lbl;

    EditText reg;

    EditText add_dir;

    Button sav;
    Button del;

    ImageView _back;

    TextView hea;


    Globals g;
    /**
     * Used only by SearchAddress; SaveChanges keeps its own dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only by generalTextWatcher and read by onBackPressed to decide whether to ask before
     * leaving.
     */
    Boolean AnyChanges=false;

    boolean isArabic=false;

String _txt="";
String _ok="Ok";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upd__address__market);

        g = Globals.getInstance();

        isArabic = Globals.GetPref("lang",this).equals("arabic");
        // The Arabic layout replaces the first one before any findViewById call, so both layouts
        // must define the same view ids.
        if (isArabic) {
            setContentView(R.layout.activity_upd__address__market_ar);
        }
        if(isArabic)
        {
            _ok="حسناً";
        }

        hea=findViewById(R.id.addr2);
        _back=findViewById(R.id._back);
        cod=findViewById(R.id.cod);
        pho1=findViewById(R.id.Pho1);
        pho2=findViewById(R.id.pho2);
        cou=findViewById(R.id.cou);
        reg=findViewById(R.id.reg);
        city=findViewById(R.id.city);
        str=findViewById(R.id.Stre);
        bui=findViewById(R.id.bui);
        add_dir=findViewById(R.id.add_dir);
        lbl=findViewById(R.id.lbl);
        sav=findViewById(R.id.sav);
        del=findViewById(R.id.del);

        g=g.getInstance();

        userid=g.GetPref("code",this);

        Bundle extras = getIntent().getExtras();

        cod.setText(extras.getString("fulname"));
        intentType=extras.getString("inttyp");
        // Add mode hides delete and skips loading; every other intent type is treated as an edit
        // of addid.
        if(intentType.startsWith("N")) {

            _txt = isArabic ? "إضافة عنوان جديد" : "Add New Address";
            hea.setText(_txt);
            id=extras.getString("id");

            del.setVisibility(View.GONE);


        }
        else {
            addressid=extras.getString("addid");
            id=extras.getString("id");
            // Runs asynchronously, so the fields are empty until SearchAddress.onPostExecute fills
            // them.
            new upd_Address_Market.SearchAddress(upd_Address_Market.this).execute();
        }




        _back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting is refused while the user's address list has fewer than two entries;
                // for example, with a size of 1 the handler shows a message and returns.
                if(g.getuserAddresses().size()<2) {
                    _txt=isArabic?"لديك فقط عنوان واحد. لا يمكنك حذفه.":"You have only one address. You cannot delete it.";

                    Globals.Msgbox(_txt, R.drawable.info,_ok,upd_Address_Market.this);
                    return;
                }
                _txt = isArabic ? "هل تريد فعلاً حذف هذا العنوان؟" : "Are you sure you want to delete this address";

                String _yes = isArabic ? "نعم" : "Yes";
                String _no = isArabic ? "كلا" : "No";


                // AskMess returns the positive button, and its tag holds the AlertDialog, which
                // this handler closes after it starts the delete.
                Button yes =   g.AskMess(_txt,R.drawable.question,_yes,_no,upd_Address_Market.this,2);
                yes.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Must be set before execute, since SaveChanges.onPreExecute reads it when
                        // the task starts.
                        querytype="d";
                        new upd_Address_Market.SaveChanges(upd_Address_Market.this).execute();
                        ((AlertDialog)yes.getTag()).dismiss();
                    }
                });
            }
        });


        sav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(intentType.startsWith("N")) {
                    querytype = "i";
                }
                else{
                    querytype = "u";

                }
                // Joins city and street with " | " only when both are present: "A" and "B" give "A
                // | B", and an empty city with street "B" gives "B". These strings only feed the
                // confirmation dialog; SaveChanges reads each field on its own.
                String tempcit=city.getText().toString();

                if (!str.getText().toString().equals("")) {
                    if (!tempcit.equals("")) {
                        tempcit = tempcit + " | ";
                    }
                    tempcit += str.getText().toString();
                }
                String tempbui=bui.getText().toString();

                if (!add_dir.getText().toString().equals("")) {
                    if (!tempbui.equals("")) {
                        tempbui = tempbui + " | ";
                    }
                    tempbui += add_dir.getText().toString();
                }

                String tempphone=pho1.getText().toString();

                if (!pho2.getText().toString().equals("")) {
                    if (!tempphone.equals("")) {
                        tempphone = tempphone + " | ";
                    }
                    tempphone += pho2.getText().toString();
                }

                // Confirmaddress shows the summary and returns the confirm button, whose tag holds
                // the dialog to close before saving.
                Button confirm = g.Confirmaddress(lbl.getText().toString(),tempcit,tempbui, tempphone,upd_Address_Market.this);

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AlertDialog)confirm.getTag()).dismiss();
                        new upd_Address_Market.SaveChanges(upd_Address_Market.this).execute();
                    }
                });

            }
        });
    }

    @Override
    public void onBackPressed() {
        // The watcher is attached only after an existing address loads, so in add mode this branch
        // is always taken and back leaves at once.
        if (!AnyChanges) {
            finish();
        }
        else{
            _txt=isArabic?"هل تريد فعلاً الخروج من دون حفظ المعلومات؟":"Exit Without Save";

            String _yes = isArabic?"نعم":"Yes";
            String _no = isArabic?"كلا":"No";



            Button yes =   g.AskMess(_txt,R.drawable.question,_yes,_no,upd_Address_Market.this,2);
            // Confirming leaves without saving.
            yes.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    finish();
                }

            });
        }
    }


    /**
     * Splits a save into three phases: onPreExecute checks and copies the form on the UI thread,
     * doInBackground sends the request, and onPostExecute reports the result and closes the screen
     * on success.
     */
    class SaveChanges extends AsyncTask<Void, Void, Void> {

        private final ProgressDialog progressDialog;



        String _PHO1;
        String _PHO2;
        String _COU;
        String _REG;
        String _CITY;
        String _STR;
        String _BUIL;

        String _APP_DES;

        String _ADD_DIREC;
        String _ID;
        String _ADD_ID;

        String type;
        String query;



        public SaveChanges(Context context) {
            // The message language follows the stored "lang" preference.
            this.progressDialog = customloading.ctor(context, g.GetPref("lang",upd_Address_Market.this).equals("arabic")?"حفظ التغييرات":"Saving Address Details");
        }

        protected void onPreExecute() {
            super.onPreExecute();

            this.progressDialog.show();

            Globals.getInstance();
            BGmsg="";

            String errors="";


            // Phone 1 and the label must not be blank after trimming; each failure adds its own
            // line to the error text.
            if(pho1.getText().toString().trim().equals("")) {
                errors+=(isArabic?"\nالتلفون ضروري":"\nPhone 1 is required");
            }

            if(lbl.getText().toString().trim().equals("")) {
                errors+=(isArabic?"\nأسم العنوان ضروري":"\nAddress label is required");
            }


            // Any error shows a dialog and marks BGmsg "error", so doInBackground sends nothing
            // and onPostExecute only closes the progress dialog.
            if(!errors.equals("")){
                Globals.Msgbox((isArabic?"بعض الحقول ضرورية\n\n":"Some fields are required\n\n")+errors,R.drawable.error,isArabic?"الرجوع":"Return",upd_Address_Market.this);
                BGmsg="error";
                return;
            }


            // View values are read here, on the UI thread, so doInBackground works only on these
            // copied strings.
            _PHO1 = Globals.Emptystring(pho1.getText().toString());

            _PHO2 = Globals.Emptystring(pho2.getText().toString());


            _COU = Globals.Emptystring(cou.getText().toString());

            _REG = Globals.Emptystring(reg.getText().toString());

            _CITY = Globals.Emptystring(city.getText().toString());
            _STR = Globals.Emptystring(str.getText().toString());

            _BUIL = Globals.Emptystring(bui.getText().toString());

            _APP_DES = Globals.Emptystring(lbl.getText().toString());

            _ADD_DIREC = Globals.Emptystring(add_dir.getText().toString());



            type=querytype;
            _ID=id;
            // Inserts send add_id "0"; updates and deletes send the loaded addressid.
            _ADD_ID ="0";

            if(!querytype.equals("i")){
                _ADD_ID=addressid;
            }

        }

        protected Void doInBackground(Void... params) {

            Globals.getInstance();

            if(!BGmsg.equals(""))
                return null;
            try {

                // A delete sends only ID and add_id. Any other type goes to "updateuserdet" as
                // key:value pairs separated by ";", where type tells the server whether to insert
                // or update, and COORD and COORD_DES are sent as the text null.
                if(type.equals("d"))
                    BGmsg = g.WRITEDATAW("deleteuserdet","insertdata",
                            "ID:"+_ID+";add_id:"+ _ADD_ID, upd_Address_Market.this);
                else
                    BGmsg = g.WRITEDATAW("updateuserdet","insertdata",
                            "type:"+type+";"+"ID:"+_ID+";PHO1:"+_PHO1+";PHO2:"+_PHO2+";COORD:null;COORD_DES:null;COU:"+_COU+";REG:"+_REG+";CITY:"+_CITY+";STR:"+_STR+";BUIL:"+_BUIL+";APP_DES:"+_APP_DES+";ADD_DIREC:"+_ADD_DIREC+";add_id:"+ _ADD_ID, upd_Address_Market.this);
                // Any numeric reply counts as success and becomes "0"; for example, "57" becomes
                // "0", while a non-numeric reply is kept as the message to show.
                if(g.isnumeric(BGmsg))
                    BGmsg="0";
            } catch (Exception ex) {
                // String.valueOf turns a missing exception message into the text "null", so the
                // toast still has text.
                BGmsg = String.valueOf(ex.getMessage());
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // remember success before BGmsg is replaced by the message text
            Boolean succeeded = BGmsg.equals("0");
            // BGmsg is replaced by the success text for delete or update in the chosen language.
            if(succeeded){
                BGmsg=type.equals("d")?(isArabic?"تم الحذف بنجاح":"Successfully Deleted"):(isArabic?"تم التحديث بنجاح":"Successfully Updated");


            }
            // A failed form check has already shown its dialog, so no toast is added.
            if(!BGmsg.equals("error"))
                Toast.makeText(upd_Address_Market.this,BGmsg, Toast.LENGTH_SHORT).show();

            if(succeeded)
                finish();

        }
    }

    class SearchAddress extends AsyncTask<Void, Void, Void> {

        /**
         * Stays null only if GETDATA itself returns null; a thrown exception leaves the empty list
         * made in doInBackground.
         */
        List<Map<String, String>> data=null;



        public SearchAddress(Context context) {
            // The dialog is stored in the activity field so onPostExecute can close it.
            upd_Address_Market.this.progressDialog = customloading.ctor(context, g.GetPref("lang",upd_Address_Market.this).equals("arabic")?"تحميل تفاصيل العنوان":"Opening Address Details");
        }

        protected void onPreExecute() {
            super.onPreExecute();

            upd_Address_Market.this.progressDialog.show();


        }

        protected Void doInBackground(Void... params) {
            data=new ArrayList<>();
            Globals.getInstance();
            try {

                // The user's id goes in the username key, and the address is chosen by addressid.
                data=g.GETDATA("getuseaddr","getdata","username:"+id+";addressid:"+addressid, upd_Address_Market.this);


            } catch (final Exception ex) {
                // a Toast must be shown on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(upd_Address_Market.this, String.valueOf(ex.getMessage()),Toast.LENGTH_LONG).show();
                    }
                });

            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            upd_Address_Market.this.progressDialog.dismiss();

            if(data==null)
                return;

            // Each row overwrites the same fields, so if several rows come back, the last one
            // wins.
            for(int i=0;i<data.size();i++){

                HashMap<String, String> map = (HashMap<String, String>) data.get(i);
                map.keySet().iterator();

                pho1.setText(map.get("PHO1"));
                pho2.setText(map.get("PHO2"));
                cou.setText(map.get("COU"));
                reg.setText(map.get("REG"));
                city.setText(map.get("CITY"));
                str.setText(map.get("STR"));
                bui.setText(map.get("BUIL"));
                lbl.setText(map.get("APP_DES"));
                add_dir.setText(map.get("ADD_DIREC"));


            }

            // Watchers are added only after the fields are filled, so the setText calls above do
            // not mark the form as changed.
            lbl.addTextChangedListener(generalTextWatcher);
            pho1.addTextChangedListener(generalTextWatcher);
            pho2.addTextChangedListener(generalTextWatcher);
            cou.addTextChangedListener(generalTextWatcher);
            reg.addTextChangedListener(generalTextWatcher);

            city.addTextChangedListener(generalTextWatcher);
            str.addTextChangedListener(generalTextWatcher);
            bui.addTextChangedListener(generalTextWatcher);

        }
    }

    private TextWatcher generalTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit to a watched field, even one that is undone later, makes back ask before
            // leaving.
            AnyChanges=true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
