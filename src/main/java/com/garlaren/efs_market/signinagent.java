/*
 * Runs the agent sign-in screen: it fills the mark, user and password fields from stored
 * preferences, then on save starts `SaveChanges`, which queries `getloginagent` in the background.
 * A non-empty result is kept in `Globals`, the credentials are written back to preferences,
 * `MainActivity` is told to show its agent button, and `marketagent` is opened. An empty result or
 * an exception instead shows an error box. The clear button wipes the fields and stored
 * preferences and hides that button. The `lang` preference chooses both the layout and the
 * language of every message.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class signinagent extends AppCompatActivity {

    Globals globals;
    Button saveButton;
    Button clearButton;
    EditText markInput;
    EditText personInput;
    EditText addressInput;
    ImageView backButton;
    TextView descriptionView;
    /**
     * Set once in `onCreate` from the `lang` preference and read later by `SaveChanges` to pick
     * the Arabic or English message.
     */
    boolean arabic = false;
    String infoText = "";

    /**
     * Label of the button in the failure message box; `onCreate` replaces it with the Arabic label
     * when the language is Arabic.
     */
    String okLabel  = "Ok";


@Override
public void onBackPressed() {
    // The back arrow also routes here, so both simply close this screen.
    finish();

}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signinagent);
        globals=Globals.getInstance();
        arabic = globals.GetPref("lang",this).equals("arabic");
        // The Arabic layout replaces the English one before any `findViewById` call, so it must
        // define the same view ids.
        if(arabic)
            setContentView(R.layout.activity_signinagent_ar);
        if(arabic)
            okLabel = "حسناً";
        saveButton      = findViewById(R.id.sav);
        clearButton     = findViewById(R.id.logout);
        descriptionView = findViewById(R.id.desc);
        markInput      = findViewById(R.id.mar);
        personInput      = findViewById(R.id.pers);
        backButton      = findViewById(R.id._back);
        addressInput          = findViewById(R.id.addr);
        infoText   = arabic?"إن هذه الشاشة هي للمتاجر فقط.":"This section is only for markets.";
        descriptionView.setText(infoText);
        String markcode  = globals.GetPref("agentmark",this);
        String username     = globals.GetPref("agentcod",this);
        String password   = globals.GetPref("agentPWD",this);

        // Focus moves past each stored value in order, e.g. a stored mark with no stored user
        // leaves focus on `personInput`.
        if(!markcode.equals("")) {
            markInput.setText(markcode); personInput.requestFocus();
        }
        if(!username.equals("")) {
            personInput.setText(username);
            addressInput.requestFocus();
        }

        if(!password.equals("")) {
            addressInput.setText(password);
            addressInput.requestFocus();}


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Values are trimmed but not checked for emptiness before the query is sent.
                String markcode  = markInput.getText().toString().trim();
                String username     = personInput.getText().toString().trim();
                String password   = addressInput.getText().toString().trim();

                new SaveChanges(signinagent.this,markcode,username,password).execute();

            }
        });
        // The logout button is only offered when a full set of credentials is stored
        if(markcode.equals("") || username.equals("") || password.equals(""))
            clearButton.setVisibility(View.GONE);
        // Clearing also empties the three preferences, so the next `onCreate` starts with a blank
        // form.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markInput.setText("");
                personInput.setText("");
                addressInput.setText("");
                globals.WrPref("agentmark","",signinagent.this);
                globals.WrPref("agentcod", "", signinagent.this);
                globals.WrPref("agentPWD", "", signinagent.this);
               markInput.requestFocus();
               // `MainActivity` may not exist at this point, so its agent button is only updated
               // when an instance is returned.
               if( MainActivity.getInstace() != null )
                MainActivity.getInstace().showagentbutton(false);
            }
        });


    }


    /**
     * Inner class so it can reach the activity's `globals`, `arabic` and `okLabel`; `onPreExecute`
     * and `onPostExecute` run on the UI thread around the background query.
     */
    class SaveChanges extends AsyncTask<Void, Void, Void> {

        String resultMessage           = "";
        String agentMark      = "";
        String agentCode    = "";
        String agentPassword     = "";
        /**
         * Stays false unless the query returns at least one row; `onPostExecute` uses it to choose
         * the success or failure branch.
         */
        Boolean success                  = false;
        private final ProgressDialog progressDialog ;

        public SaveChanges(Context c,String markcode,String username, String password ) {

            progressDialog = customloading.ctor(c,globals.GetPref("lang",signinagent.this).equals("arabic")?"تسجيل الدخول":"Signing In");
            agentMark = markcode;
            agentCode = username;
            agentPassword = password;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
            Globals.getInstance();

        }
        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(Void... params) {

            Globals globals = Globals.getInstance();

            ArrayList<Object> arrayList;

            try {

                // With mark M1, user u1 and password pw this builds
                // "cod:M1;username:u1;password:pw;token:", with the token left empty.
                String whereValue = "cod:"+agentMark+";username:"+agentCode+";password:"+agentPassword+";token:";
                arrayList = globals.GETDATA("getloginagent", "getdata", whereValue,signinagent.this);
                // Any non-empty list counts as a valid login and is stored in `Globals` for later
                // screens.
                if(arrayList.size()>0) {
                    success = true;
                    globals.setAgentarray(arrayList);
                }

                else
                    resultMessage = (arabic ? "المعلومات الموجودة غير صحيحة":"Invalid Username or Password ");

            } catch (Exception e) {
                // Any exception, including a null list from `GETDATA`, ends here with `success`
                // still false.
                resultMessage = (arabic ? "حدث خطأ أثناء التأكيد":"Error Appeared");

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            progressDialog.dismiss();

            if (success) {

                // Credentials are persisted only after a successful login, so a failed attempt
                // keeps the previously stored values.
                globals.WrPref("agentmark", agentMark, signinagent.this);
                globals.WrPref("agentcod", agentCode, signinagent.this);
                globals.WrPref("agentPWD",agentPassword,signinagent.this);


                infoText = arabic?"لقد تم تسجيل الدخول بنجاح":"Successfully Logged In!";
                Toast.makeText(signinagent.this, infoText, Toast.LENGTH_SHORT).show();

                if( MainActivity.getInstace() != null )
                    MainActivity.getInstace().showagentbutton(true);

                // This screen is not finished, so pressing back from `marketagent` returns here.
                Intent intent = new Intent(signinagent.this,marketagent.class);
                startActivity(intent);


            } else {


                // Shows whichever message `doInBackground` set, with the error icon and the
                // localized OK label.
                globals.Msgbox(resultMessage, R.
                        drawable.error,okLabel,signinagent.this);

            }
        }
    }


}
