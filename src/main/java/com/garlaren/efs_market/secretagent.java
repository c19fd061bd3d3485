/*
 * Lets a user browse the markets returned by the getmarketsecretagent query, filter them by full
 * name, and create or edit one market's details. onCreate wires the form and starts SearchAddress,
 * which fills data and the list. A list tap loads that row into the form through fillmarket, Add
 * opens a blank form, and ShowHeader switches between the list and the form. Text watchers set
 * AnyChanges so that leaving an edited form asks first. SaveChanges validates on the UI thread,
 * writes through updatemarketdetails, and on success reloads the list and returns to it.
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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class secretagent extends AppCompatActivity {
    Button saveButton,add;
    ImageView _back;
    private ProgressDialog progressDialog;
    /**
     * Set by generalTextWatcher on edits to the watched fields; cleared after the form is filled,
     * reset or left.
     */
    Boolean AnyChanges=false;
    /**
     * True after Add and false after a list row is picked; decides whether SaveChanges sends a
     * blank ID or marketId.
     */
    Boolean SaveAsNew=false;



    ListView listView ;
    TextView header;
    LinearLayout lhead;


    EditText code,phone1,phone2,country,reg,city,str,building,add_dir,fullName;
    CheckBox hiddenCheck,locationCheck;
    AutoCompleteTextView searchField;
    LinearLayout markdet;


    /**
     * The full market list from the server; the search filter reads from it without replacing it,
     * so clearing the search restores every row.
     */
    ArrayList<Map<String, String>> data = null;
    Globals globals;
    String backgroundMessage;
    /**
     * ID of the market loaded into the form; it is sent as the record ID when the form is not
     * being saved as new.
     */
    String marketId=" ";

    String typew;


    @Override
    public void onBackPressed() {
        // With the form hidden the list is showing, so back leaves the activity.
        if(!markdet.isShown())
            finish();
        else{
            if(AnyChanges){
                // The returned button gets the handler that returns to the list, drops the edits
                // and dismisses the dialog stored in its tag.
                final Button AskMessb = Globals.AskMess("Exit Without Save", R.drawable.question, "Yes", "No", secretagent.this, 2);
                AskMessb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        ShowHeader(true,false);
                        AnyChanges=false;
                        ((AlertDialog)AskMessb.getTag()).dismiss();

                    }});
            }else{
                // The form is showing with no edits, so back only returns to the list.
                if(markdet.isShown()){
                    ShowHeader(true,false);
                    AnyChanges=false;
                }else{
                    finish();
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secretagent);

        header=(TextView)findViewById(R.id.addr2);
        _back=(ImageView)findViewById(R.id._back);
        code=(EditText)findViewById(R.id.cod);
        phone1=(EditText)findViewById(R.id.Pho1);
        phone2=(EditText)findViewById(R.id.pho2);
        country=(EditText)findViewById(R.id.cou);
        reg=(EditText)findViewById(R.id.reg);
        city=(EditText)findViewById(R.id.city);
        str=(EditText)findViewById(R.id.Stre);
        building=(EditText)findViewById(R.id.bui);
        add_dir=(EditText)findViewById(R.id.add_dir);
        fullName=(EditText)findViewById(R.id.lbl);
        lhead=(LinearLayout)findViewById(R.id.lhead);


        searchField=(AutoCompleteTextView)findViewById(R.id.sea);
        saveButton=(Button)findViewById(R.id.sav);
        add=(Button)findViewById(R.id.Add);
        hiddenCheck=(CheckBox) findViewById(R.id.hid);
        locationCheck=(CheckBox) findViewById(R.id.loc);
        markdet=(LinearLayout)findViewById(R.id.markdet);
        // The screen opens on the list; the form appears only through ShowHeader with showheader
        // false.
        markdet.setVisibility(View. GONE);


        listView =(ListView)findViewById(R.id.lv);


        globals = Globals.getInstance();

        // Code and add_dir are not watched, so editing only those leaves AnyChanges false and back
        // returns to the list without asking.
        fullName.addTextChangedListener(generalTextWatcher);
        phone1.addTextChangedListener(generalTextWatcher);
        phone2.addTextChangedListener(generalTextWatcher);
        country.addTextChangedListener(generalTextWatcher);
        reg.addTextChangedListener(generalTextWatcher);
        city.addTextChangedListener(generalTextWatcher);
        str.addTextChangedListener(generalTextWatcher);
        building.addTextChangedListener(generalTextWatcher);

        _back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();

            }
        });


        //----------------------- add new ----------------
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Opens an empty, editable form; location is pre-checked so a new market is saved
                // with the last stored coordinates.
                ShowHeader(false,true);
                locationCheck.setChecked(true);
                SaveAsNew=true;
            }
        });



        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A new task is created for each tap, since an AsyncTask instance can execute only
                // once.
                new SaveChanges(secretagent.this).execute();
            }
        });


        // Loads the market list in the background as soon as the screen opens.
        new SearchAddress(secretagent.this).execute();


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row map is cast to HashMap for fillmarket; a row of any other Map type would
                // throw ClassCastException.
                HashMap<String,Object> obj =(HashMap<String,Object>) listView.getAdapter().getItem(position);
                fillmarket(obj);
                // Opened as an existing market, so the code field is locked and a save sends
                // marketId.
                ShowHeader(false,false);
                SaveAsNew=false;
            }
        });


        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // With no adapter the list has not loaded yet, so typing does nothing.
                if(listView.getAdapter() == null)return;
                try{
                    if (searchField.getText().toString().trim().length() > 0) {
                        if(data == null) return;
                        listView.setAdapter(null);

                        // Filters data on FUL_NAM with the typed text, e.g. typing ab builds the
                        // filter FUL_NAM:ab, and shows the result without changing data.
                        ArrayList<Map<String, String>> data2 = Globals.dtselectcontains(data, "FUL_NAM:"+ searchField.getText());
                        String[] from = { "FUL_NAM", "Phones","FULADD" };
                        int[] to = { R.id.addnam, R.id.Pho, R.id.adddet };
                        SimpleAdapter adap = new SimpleAdapter(secretagent.this, data2,
                                R.layout.markelist, from, to);
                        listView.setAdapter(adap);
                    } else {
                        // Blank or whitespace-only text puts the full list back.
                        listView.setAdapter(null);
                        String[] from = { "FUL_NAM", "Phones","FULADD" };
                        int[] to = { R.id.addnam, R.id.Pho, R.id.adddet };
                        SimpleAdapter adap = new SimpleAdapter(secretagent.this, data,
                                R.layout.markelist, from, to);
                        listView.setAdapter(adap);
                    }
                }catch(Exception e){}
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

    }//---------------------------- oncreateended--------------


    /**
     * Marks the form as edited on any text change, including those made by fillmarket and
     * ResetText, which is why both clear AnyChanges afterwards.
     */
    private TextWatcher generalTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AnyChanges=true;
        }
    };



//---------------------------------------------------------------------------------//
    class SearchAddress extends AsyncTask<Void, Void, Void> {//=======================================================================
        /**
         * Assigns the activity's progressDialog field, with a label chosen by the lang preference.
         */
        public SearchAddress(Context context) {
            progressDialog = customloading.ctor(context
                    , Globals.GetPref("lang", secretagent.this).equals("arabic") ? "تحميل قائمة المتاجر" : "Getting Markets");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // If GETDATA throws, data stays this empty list, so onPostExecute shows its error only
            // when GETDATA returns null.
            data = new ArrayList<Map<String, String>>();
            Globals.getInstance();
            try {
                data = Globals.GETDATA("getmarketsecretagent", "getdata", "",secretagent.this);
            } catch (Exception e) {  }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (data == null) {
                Globals.Msgbox("Error Appeared while trying to get Markets", R.drawable.error, "Ok", secretagent.this);
                return;
            }
            globals.readnewlines(data, "FULADD");

            // Maps FUL_NAM, Phones and FULADD onto the three text views of markelist, the same
            // mapping the search filter uses.
            final String[] from = new String[] { "FUL_NAM", "Phones","FULADD" };
            final int[] to = new int[] { R.id.addnam, R.id.Pho, R.id.adddet };

            SimpleAdapter adap = new SimpleAdapter(secretagent.this, data
                    , R.layout.markelist, from, to);
            listView.setAdapter(adap);

        }

    }

//---------------------------------------------------------------------------------//
    void ShowHeader(Boolean showheader,Boolean newmarket){
        // True shows the list and the Add button and hides the form; false shows the form, and
        // newmarket chooses between a blank, editable code field and a locked one for an existing
        // market.
        if(showheader){//show listview
            lhead.setVisibility(View.VISIBLE);
            add.setVisibility(View.VISIBLE);
            markdet.setVisibility(View. GONE);

        }else{//hide listview
            lhead.setVisibility(View.GONE);
            add.setVisibility(View.GONE);
            markdet.setVisibility(View. VISIBLE);
            if(!newmarket){
                //disable type id
                code.setEnabled(false);
            }else{
                code.setEnabled(true);
                // The fields are cleared so a new market never starts with the values of the
                // market opened last.
                ResetText();
            }



        }

    }

//---------------------------------------------------------------------------------//

    void ResetText(){
        code.setText("");
        phone1.setText("");
        phone2.setText("");
        country.setText("");
        reg.setText("");
        city.setText("");
        str.setText("");
        building.setText("");
        add_dir.setText("");
        fullName.setText("");
        // Cleared last because each setText above fires generalTextWatcher, which sets it to true.
        AnyChanges=false;
    }//end function

//---------------------------------------------------------------------------------//

    void fillmarket(HashMap<String, Object> obj){
        marketId="";
        code.setText((String)obj.get("COD"));
        phone1.setText((String) obj.get("PHO1"));
        phone2.setText((String) obj.get("PHO2"));
        country.setText((String) obj.get("COU"));
        reg.setText((String)obj.get("REG"));
        city.setText((String)obj.get("CITY"));
        str.setText((String)obj.get("STR"));
        building.setText((String)obj.get("BUIL"));
        add_dir.setText((String)obj.get("ADD_DIREC"));
        fullName.setText((String)obj.get("FUL_NAM"));
        // Kept for SaveChanges, which sends it as the ID when SaveAsNew is false.
        marketId=(String)obj.get("ID");
        // A missing hiden key throws on toString; only the exact string true checks the box.
        String k =obj.get("hiden").toString();
        hiddenCheck.setChecked(false);
        if(k.equals("true"))hiddenCheck.setChecked(true);

        // Location starts unchecked, so updating an existing market sends a blank COORD unless the
        // user checks it.
        locationCheck.setChecked(false);
        // Reset after the setText calls for the same reason as in ResetText.
        AnyChanges=false;
    }
//----------------------------- save changes function---------------
    //---------------------------------------------------------------------------------//
    class SaveChanges extends AsyncTask<Void, Void, Void> {//=======================================================================
        /**
         * Form values are copied on the UI thread in onPreExecute, so doInBackground never touches
         * the views.
         */
        String _ID,_COD,_FUL_NAM,_PHO1,_PHO2,_COORD,_COU,_REG,_CITY,_STR,_BUIL,_ADD_DIREC,type,_HID;
        private final ProgressDialog progressDialog;
        public SaveChanges(Context context) {
            // Unlike SearchAddress, this task keeps its dialog in its own field.
            progressDialog = customloading.ctor(context
                    ,  Globals.GetPref("lang", secretagent.this).equals("arabic") ? "حفظ تفاصيل المتجر" : "Saving Market Details");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            Globals.getInstance();
            try {
                // Cleared so that an error marker from an earlier save cannot block this one.
                backgroundMessage="";

                // Each empty required field adds a line, e.g. empty Code and City give two lines,
                // Code is required and City is required; Phone 2, Building and add_dir are
                // optional.
                if (code.getText().toString().trim().equals(""))requiredstring += "\nCode is required";
                if (phone1.getText().toString().trim().equals(""))requiredstring += "\nPhone 1 is required";
                if (fullName.getText().toString().trim().equals(""))requiredstring += "\nFull Name is required";
                if (country.getText().toString().trim().equals(""))requiredstring += "\nCountry is required";
                if (reg.getText().toString().trim().equals(""))requiredstring += "\nRegion is required";
                if (city.getText().toString().trim().equals(""))requiredstring += "\nCity is required";
                if (str.getText().toString().trim().equals(""))requiredstring += "\nStreet is required";

                _COORD=" ";
                // Coordinates are read before the required-field exit, so _COORD is set whenever
                // onPostExecute reads it.
                if(locationCheck.isChecked())_COORD=Globals.GetPref("lastcoord",secretagent.this).toString();
                // Any missing field sets requiredmessage and stops here; doInBackground then skips
                // the write and onPostExecute shows the message.
                if (!requiredstring.equals("")) {requiredmessage = "Some fields are required\n\n" + requiredstring;return;}

                _COD = Globals.Emptystring(code.getText().toString());
                _FUL_NAM = Globals.Emptystring(fullName.getText().toString());
                _PHO1 = Globals.Emptystring(phone1.getText().toString());
                _PHO2 = Globals.Emptystring(phone2.getText().toString());
                _COU = Globals.Emptystring(country.getText().toString());
                _REG = Globals.Emptystring(reg.getText().toString());
                _CITY = Globals.Emptystring(city.getText().toString());
                _STR = Globals.Emptystring(str.getText().toString());
                _BUIL = Globals.Emptystring(building.getText().toString());
                _ADD_DIREC = Globals.Emptystring(add_dir.getText().toString());
                // The hidden flag is sent as 1 or 0.
                _HID="0";
                if(hiddenCheck.isChecked())_HID="1";
                // A new market sends a single space as the ID; an existing one sends the id loaded
                // by fillmarket.
                _ID = SaveAsNew?" ":marketId;


                if(SaveAsNew)marketId=" ";

            } catch (Exception e) {
                // Any exception leaves a non-empty marker that makes doInBackground skip the
                // write.
                backgroundMessage="error";

            }
        }

        /**
         * Both are set when the task is constructed, before onPreExecute runs, so each save starts
         * with no leftover messages.
         */
        String requiredmessage="";
        String requiredstring="";

        @Override
        protected Void doInBackground(Void... params) {
            Globals.getInstance();
            // skip saving on an earlier error or missing required fields
            if(!backgroundMessage.equals("") || !requiredmessage.equals("")) return null;

            try {
                // Sends every field as one semicolon-separated key:value string, e.g. ID:
                // ;COD:A1;FUL_NAM:... for a new market; the reply text is kept for onPostExecute.
                backgroundMessage= Globals.WRITEDATAW("updatemarketdetails", "insertdata"
                        , "ID:"+_ID+";COD:" + _COD + ";FUL_NAM:" + _FUL_NAM + ";PHO1:" + _PHO1
                        + ";PHO2:" + _PHO2 + ";COORD:" + _COORD + ";COU:" + _COU+ ";REG:" + _REG
                        + ";CITY:" + _CITY+ ";STR:" + _STR+ ";BUIL:" + _BUIL+ ";ADD_DIREC:" + _ADD_DIREC+ ";hiden:" + _HID,secretagent.this);

            } catch (Exception e   ) {  backgroundMessage = String.valueOf(e.getMessage());
            }return null;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            progressDialog.dismiss();

            // Validation failures are reported first, and nothing else happens.
            if(!requiredmessage.equals("")){Globals.Msgbox(requiredmessage, R.drawable.error, "Return", secretagent.this);return;}

            // The write counts as successful only when the reply is numeric and not 0.
            if(!Globals.isnumeric(backgroundMessage)){
                Globals.Msgbox("There was an error while trying to save your udpates."
                        , R.drawable.error, "Ok", secretagent.this);
                return;
            }else{
                if(backgroundMessage.equals("0")){
                    Globals.Msgbox("There was an error while trying to save updates.", R.drawable.error, "Ok", secretagent.this);
                    return;
                }
            }


            // Location was asked for but no stored coordinate was found, so the user is warned,
            // though the save itself went through.
            if(_COORD.trim().equals("") && locationCheck.isChecked()){
                Globals.Msgbox("The location on your cell is not detected! Enable your location and save it again."
                        , R.drawable.question, "OK", secretagent.this);
            }

            Globals.Msgbox(("Successfully Saved!"), R.drawable.savevec, "Ok", secretagent.this);
            // Reloads the list so the saved market shows up, then switches back to the list view.
            new SearchAddress(secretagent.this).execute();//update list
            ShowHeader(true,false);


        }
    }



}
