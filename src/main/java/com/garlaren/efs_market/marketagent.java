/*
 * Order board for a market agent. onCreate records the activity in a static instance and wires the
 * chat, market-editor, sign-out and row-click actions. It shows the editor button only to an admin
 * agent and starts getorders, which signs in again from stored preferences when needed and keeps
 * today's orders in Globals via setPrevMarkOrde. showlist rebuilds the adapter from that shared
 * list, so edits made by markorderdetails or by updatescreen appear the next time it runs.
 * updatescreen and updatewhatsapp are called from the push service's thread and hop onto the UI
 * thread through runOnUiThread.
 */
package com.garlaren.efs_market;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The market agent's board: today's orders of the agent's market. The push service calls
 * updatescreen and updatewhatsapp from its own thread.
 */
public class marketagent extends AppCompatActivity {

    /**
     * Handle the push service reaches through getInstace. onDestroy clears it only while it still
     * points at this activity, so destroying an older board cannot unset a newer one.
     */
    static marketagent instance = null;
    Globals g;
    boolean arabic = false;
    ListView lv;
    ImageView _back;
    TextView openclose, chatbadge;
    Button chat, secret, logout;
    /**
     * Unread chat count shown on chatbadge; updatewhatsapp adds to it and opening the chat list
     * resets it to 0.
     */
    int newchats = 0;

    public static marketagent getInstace() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        g = Globals.getInstance();
        arabic = Globals.GetPref("lang", this).equals("arabic");
        setContentView(arabic ? R.layout.activity_marketagent_ar : R.layout.activity_marketagent);
        lv = findViewById(R.id.lv);
        _back = findViewById(R.id._back);
        openclose = findViewById(R.id.openclose);
        chatbadge = findViewById(R.id.chatbadge);
        chat = findViewById(R.id.chat);
        secret = findViewById(R.id.secret);
        logout = findViewById(R.id.logout);

        _back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newchats = 0;
                chatbadge.setVisibility(View.GONE);
                startActivity(new Intent(marketagent.this, whatsappmain.class));
            }
        });
        secret.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(marketagent.this, secretagent.class));
            }
        });
        // Same sign-out as signinagent's, then the board closes.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blanking the stored credentials and the agent rows stops getorders from silently
                // signing in again the next time a board opens.
                Globals.WrPref("agentmark", "", marketagent.this);
                Globals.WrPref("agentcod", "", marketagent.this);
                Globals.WrPref("agentPWD", "", marketagent.this);
                g.setAgentarray(new ArrayList());
                g.setisagent(false);
                // The main screen may be gone, hence the null check before hiding its agent entry.
                if (MainActivity.getInstace() != null)
                    MainActivity.getInstace().showagentbutton(false);
                finish();
            }
        });
        // getItem returns the position, so the row comes from the adapter's list.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList list = ((marketorderadapter) lv.getAdapter()).getArrayList();
                Map row = (Map) list.get(position);
                Intent i = new Intent(marketagent.this, markorderdetails.class);
                // The extra holds the rows of the board's list whose id matches the tapped row,
                // found with dtselect, for markorderdetails to read.
                i.putExtra("ordnb", Globals.dtselect(list, "id:" + row.get("id")));
                startActivity(i);
            }
        });
        showadmin();
        new getorders().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // markorderdetails edits or replaces the global list; show it as it is now.
        if (lv.getAdapter() != null)
            showlist();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this)
            instance = null;
    }

    void showlist() {
        // There is nothing to show until getorders has stored a list.
        if (g.getPrevMarkOrde() == null)
            return;
        // The first visible position is read before the adapter is replaced and restored after, so
        // the scroll position survives the redraw.
        int pos = lv.getFirstVisiblePosition();
        lv.setAdapter(new marketorderadapter(this, g.getPrevMarkOrde(), this));
        lv.setSelection(pos);
    }

    void showadmin() {
        boolean admin = false;
        try {
            // A missing agent row, key or value ends in the catch with admin still false, so the
            // editor button stays hidden.
            admin = g.getAgentarray().get(0).get("isadmin").toString().equals("true");
        } catch (Exception ex) {}
        secret.setVisibility(admin ? View.VISIBLE : View.GONE);
    }

    public void updatescreen(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Message forms: "marketagent" reloads every order; "opencloseagent@v" shows open
                // when v is "1" or "true" in any case, and closed otherwise; "updatereceive@id"
                // stamps that order's rec_Dat with the current time.
                if (s.equals("marketagent")) {
                    new getorders().execute();
                } else if (s.startsWith("opencloseagent@")) {
                    String v = s.substring(s.indexOf("@") + 1);
                    // For example "opencloseagent@0" gives v = "0", which is neither "1" nor
                    // "true", so Market Closed is shown.
                    boolean open = v.equals("1") || v.equalsIgnoreCase("true");
                    openclose.setText(open ? (arabic ? "المتجر مفتوح" : "Market Open") : (arabic ? "المتجر مغلق" : "Market Closed"));
                    openclose.setVisibility(View.VISIBLE);
                } else if (s.startsWith("updatereceive@")) {
                    // Edits the shared list in place, keyed "id:<order id>"; it is redrawn here
                    // only when the board already has an adapter.
                    Globals.dtupdate(g.getPrevMarkOrde(), "id:" + s.substring(s.indexOf("@") + 1),
                            "rec_Dat:" + g.Fdate(new Date(), "dd/MM/yyyy hh:mm:ss a"));
                    if (lv.getAdapter() != null)
                        showlist();
                }
            }
        });
    }

    public void updatewhatsapp(final int n) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Counts add up across pushes: two pushes of 1 show 2 until the chat button resets
                // them.
                newchats += n;
                chatbadge.setText(String.valueOf(newchats));
                chatbadge.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads today's orders of the agent's market. In a new process the agent rows are gone, so it
     * first signs in again with the stored credentials, as signinagent does.
     */
    class getorders extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        String BGmsg = "";
        /**
         * Set only when the stored credentials fail, so onPostExecute sends the agent back to sign
         * in instead of showing a plain error.
         */
        boolean signedout = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = customloading.ctor(marketagent.this, arabic ? "تحميل الطلبات" : "Loading Orders");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // With no agent rows held in Globals, the stored preferences are replayed to
                // getloginagent with an empty token.
                if (g.getAgentarray() == null || g.getAgentarray().size() == 0) {
                    ArrayList rows = Globals.GETDATA("getloginagent", "getdata", "cod:" + Globals.GetPref("agentmark", marketagent.this)
                            + ";username:" + Globals.GetPref("agentcod", marketagent.this)
                            + ";password:" + Globals.GetPref("agentPWD", marketagent.this) + ";token:", marketagent.this);
                    // An empty result means the stored credentials no longer sign in.
                    if (rows.size() == 0) {
                        signedout = true;
                        BGmsg = arabic ? "المعلومات الموجودة غير صحيحة" : "Invalid Username or Password ";
                        return null;
                    }
                    g.setAgentarray(rows);
                    g.setisagent(true);
                }
                // Asks for the orders of today's date, formatted MM/dd/yyyy, for the market id in
                // the first agent row, passing the time offset from getmindiff.
                ArrayList data = Globals.GETDATA("getmarketorderscoord", "getdata", "dat:" + g.Fdate(new Date(), "MM/dd/yyyy")
                        + ";mark:" + g.getAgentarray().get(0).get("id").toString() + ";timdif:" + g.getmindiff(), marketagent.this);
                // On null the previously stored list is kept and showlist is not reached.
                if (data == null)
                    BGmsg = arabic ? "حدث خطأ أثناء تحميل الطلبات" : "Error appeared while loading the orders.";
                else
                    g.setPrevMarkOrde(data);
            } catch (Exception ex) {
                // Any exception, including one from a failed re-sign-in request, lands here with a
                // generic message.
                BGmsg = arabic ? "حدث خطأ أثناء التأكيد" : "Error Appeared";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Called again here because a re-sign-in may only now have filled the agent rows that
            // carry isadmin.
            showadmin();
            String ok = arabic ? "حسناً" : "Ok";
            if (signedout) {
                // The stored credentials no longer sign in: back to the sign-in screen.
                g.Msgbox(BGmsg, R.drawable.error, ok, marketagent.this, true).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(marketagent.this, signinagent.class));
                        finish();
                    }
                });
                return;
            }
            if (!BGmsg.equals("")) {
                Globals.Msgbox(BGmsg, R.drawable.error, ok, marketagent.this);
                return;
            }
            // Only a load with no error message reaches showlist.
            showlist();
        }
    }
}
