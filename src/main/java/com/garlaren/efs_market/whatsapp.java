package com.garlaren.efs_market;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * One order's chat. The rows come from Globals.getwhatsapparray(), filled by the screen that opened
 * it and by the push service; only the rows of this order are shown.
 */
public class whatsapp extends AppCompatActivity {

    // Set only while the screen is showing, so the push service knows whether to notify.
    private static whatsapp instance;

    public static whatsapp getInstace() {
        return instance;
    }

    Globals g;
    ListView lv;
    EditText mes;
    whatsappadapter adapter;
    ArrayList<Map<String, String>> rows = new ArrayList<>();
    String orderid, marknam, markid, cusid, cusnam, img_ver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsapp);
        g = Globals.getInstance();
        if (g.GetPref("lang", this).equals("arabic"))
            setContentView(R.layout.activity_whatsapp_ar);

        Bundle extras = getIntent().getExtras();
        orderid = extras.getString("orderid", "");
        marknam = extras.getString("marknam", "");
        markid = extras.getString("markid", "");
        cusid = extras.getString("cusid", "");
        cusnam = extras.getString("cusnam", "");
        img_ver = extras.getString("img_ver", "");

        ImageView back = (ImageView) findViewById(R.id._back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The header shows the other party: the market for the customer, the customer for the
        // market's side.
        TextView hea = (TextView) findViewById(R.id.chathea);
        ImageView logo = (ImageView) findViewById(R.id.logo);
        TextView logotxt = (TextView) findViewById(R.id.logotxt);
        if (cusid.equals(Globals.GetPref("id", this))) {
            hea.setText(marknam);
            new DownloadImageTask(logo, 100, 100, false, this, null, img_ver, R.drawable.chatleft, logotxt, g.getAbreviation(marknam)).execute("M" + markid);
        } else {
            hea.setText(cusnam);
            logo.setVisibility(View.INVISIBLE);
            logotxt.setText(g.getAbreviation(cusnam));
            logotxt.setVisibility(View.VISIBLE);
        }

        lv = (ListView) findViewById(R.id.lv);
        adapter = new whatsappadapter(this, rows, this);
        lv.setAdapter(adapter);

        mes = (EditText) findViewById(R.id.mes);
        ImageView send = (ImageView) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = mes.getText().toString().trim();
                if (text.equals(""))
                    return;
                mes.setText("");
                sendmessage(text);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        // Opening the chat reads the other party's unread messages: the server is told, as for a
        // message that arrives while the chat is open. Then the order's unread count is cleared.
        loadrows();
        HashSet<String> senders = new HashSet<>();
        for (Map<String, String> r : rows)
            if (!"0".equals(r.get("news")) && !r.get("fro_id").equals(Globals.GetPref("id", this)))
                senders.add(r.get("fro_id"));
        if (MainActivity.getInstace() != null)
            for (String froid : senders)
                MainActivity.getInstace().callInformReceive(orderid, froid, true);
        Globals.dtupdate(g.getwhatsapparray(), "ord_id:" + orderid, "news:0");
        lv.setSelection(rows.size() - 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        instance = null;
    }

    /**
     * Called from the push service's thread. A new message of this order is shown at the bottom;
     * otherwise only the ticks changed. Messages of another order leave this chat alone.
     */
    public void updatelist(final String ordId, final boolean newMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!orderid.equals(ordId))
                    return;
                if (newMessage)
                    Globals.dtupdate(g.getwhatsapparray(), "ord_id:" + orderid, "news:0");
                loadrows();
                if (newMessage)
                    lv.setSelection(rows.size() - 1);
            }
        });
    }

    void loadrows() {
        rows.clear();
        rows.addAll(Globals.dtselect(g.getwhatsapparray(), "ord_id:" + orderid));
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds the message to the chat list at once, then sends it with sendwhatsapp. A failure marks
     * the row's err, which the adapter shows as the error text.
     */
    void sendmessage(final String text) {
        final String myid = Globals.GetPref("id", this);
        // The market's side writes under the agent's own name, the market's when it has none.
        final String myname = cusid.equals(myid) ? cusnam : Globals.GetPref("fullname", this).trim().equals("") ? marknam : Globals.GetPref("fullname", this);
        final HashMap<String, String> row = new HashMap<>();
        row.put("ord_id", orderid);
        row.put("marknam", marknam);
        row.put("markid", markid);
        row.put("cusid", cusid);
        row.put("cusnam", cusnam);
        row.put("imgver", img_ver);
        row.put("fro_id", myid);
        row.put("fro_nam", myname);
        row.put("mes", text);
        row.put("dat", Globals.Fdate(new Date(), "dd/MM/yyyy hh:mm:ss a"));
        row.put("rec", "");
        row.put("rea", "");
        row.put("err", "");
        row.put("audio", " ");
        row.put("video", " ");
        row.put("fdat", " ");
        row.put("news", "0");
        g.getwhatsapparray().add(row);
        loadrows();
        lv.setSelection(rows.size() - 1);

        AsyncTask<Void, Void, String> sendtask = new AsyncTask<Void, Void, String>() {
            String BGmsg;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // ':' travels as "@@" and ';' as ',', so the payload pairs stay intact.
                    BGmsg = Globals.WRITEDATAW("sendwhatsapp", "insertdata", "ordid:" + orderid + ";fro_id:" + myid
                            + ";fro_nam:" + Globals.Emptystring(myname) + ";mes:" + text.replace(":", "@@").replace(";", ",")
                            + ";timdif:" + g.getmindiff(), whatsapp.this);
                } catch (Exception e) {
                    BGmsg = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if (!Globals.isnumeric(BGmsg)) {
                    row.put("err", "1");
                    adapter.notifyDataSetChanged();
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            sendtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            sendtask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this)
            instance = null;
    }
}
