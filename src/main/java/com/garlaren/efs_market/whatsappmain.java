/*
 * Chat list built from the shared message list in Globals.getwhatsapparray(). loadrows walks that
 * list from its end and keeps the first row met for each ord_id, so each order shows its latest
 * message and the most recently active order comes first. The list is rebuilt on every resume and,
 * through updatelist, whenever the push service adds a message while the screen is in front.
 * Tapping a row passes that row's order, market and customer fields to whatsapp as extras.
 */
package com.garlaren.efs_market;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The list of chats: one row per order of Globals.getwhatsapparray(), the newest message of each,
 * newest conversation first. A row opens that order's chat.
 */
public class whatsappmain extends AppCompatActivity {

    // Set only while the screen is showing.
    private static whatsappmain instance;

    /**
     * Returns null while the screen is paused, so the push service can skip the refresh.
     */
    public static whatsappmain getInstace() {
        return instance;
    }

    Globals g;
    ListView lv;
    whatsappmainadapter adapter;
    /**
     * The adapter's backing list: loadrows clears and refills this same object, so
     * notifyDataSetChanged is enough to redraw.
     */
    ArrayList<Map<String, String>> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsappmain);
        g = Globals.getInstance();
        if (g.GetPref("lang", this).equals("arabic"))
            setContentView(R.layout.activity_whatsappmain_ar);

        ImageView back = (ImageView) findViewById(R.id._back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        lv = (ListView) findViewById(R.id.lv);
        // The empty view appears when there are no chats at all.
        lv.setEmptyView(findViewById(R.id.empty));
        adapter = new whatsappmainadapter(this, rows, this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reading from the adapter's list keeps the position in step with the rows as
                // shown.
                Map row = (Map) adapter.getArrayList().get(position);
                Intent chat = new Intent(whatsappmain.this, whatsapp.class);
                chat.putExtra("orderid", row.get("ord_id").toString());
                chat.putExtra("marknam", row.get("marknam").toString());
                chat.putExtra("markid", row.get("markid").toString());
                chat.putExtra("cusid", row.get("cusid").toString());
                chat.putExtra("cusnam", row.get("cusnam").toString());
                chat.putExtra("img_ver", row.get("imgver").toString());
                startActivity(chat);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
        loadrows();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so pushes arriving while another screen is in front skip this one;
        // onResume reloads anyway.
        instance = null;
    }

    /** Called from the push service's thread after a message was added to the chat list. */
    public void updatelist() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadrows();
            }
        });
    }

    void loadrows() {
        rows.clear();
        // Walking from the end keeps the newest message of each order.
        HashSet<String> seen = new HashSet<>();
        List<Map<String, String>> warr = g.getwhatsapparray();
        // For messages of orders [7, 8, 7] in list order, the walk takes the last 7 first, then 8,
        // and skips the earlier 7 because the set's add returns false for a repeat.
        for (int i = warr.size() - 1; i >= 0; i--) {
            if (seen.add(warr.get(i).get("ord_id")))
                rows.add(warr.get(i));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause has usually cleared it already; the check drops the handle only while it still
        // points at this activity.
        if (instance == this)
            instance = null;
    }
}
