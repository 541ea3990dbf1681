/*
 * Shows a heater program's parameters, reusing table_fusion's static file reading, reply parsing,
 * parameter loading and row building. onCreate reads set_tbl_fh.txt for the title and one reply,
 * fills items and params, and builds the name dialog whose clicks go to HeaterItemClickListener.
 * It then lists every parameter in mode 0. In mode 1, Back returns to the full list; otherwise it
 * opens title with the received extras and ret_no 4.
 */
package com.galvavio.sde_mobile;

import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.net.HeaterItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the heater program title saved: set_tbl_fh.txt (table number, row text, "NC R HEA nnn I"
 * reply), 1set_tbl_fh.txt ("PC R nnn NAME VALUE ...") and main's set_check.txt (NAME
 * DIGIT MIN MAX UNIT groups). Mode 0 lists every parameter, mode 1 the one chosen in dialog.
 */
public class table_heater extends AppCompatActivity {
    public String tag = "Heater Table";
    public AlertDialog dialog;
    public int mode = 0;
    public int tblNo;
    /**
     * Parameter names in the order shown, which is also the dialog's order.
     */
    public ArrayList<String> items = new ArrayList<>();
    /**
     * Per name: the scaled value with its unit, and the scaled MIN - MAX range.
     */
    public HashMap<String, String[]> params = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_3_table_heater);
        tblNo = getIntent().getIntExtra("tbl_no", 0);
        Log.d(tag, "[no]" + tblNo);
        String[] fh = table_fusion.readFile(this, "set_tbl_fh.txt").split("\n", 0);
        setTitle(String.format("%03d %s", tblNo, fh.length > 1 ? fh[1] : ""));
        ((TextView) findViewById(R.id.textView14)).setText(table_fusion.reply(fh, 2));
        table_fusion.loadParams(this, items, params);
        // The dialog's positions follow the order of items, the same list the listener is given.
        dialog = new AlertDialog.Builder(this).setItems(items.toArray(new String[0]), null).create();
        dialog.getListView().setOnItemClickListener(new HeaterItemClickListener(this, items));
        ((ListView) findViewById(R.id.listView14)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.show();
            }
        });
        setMode(0);
    }

    public void setMode(int m) {
        mode = m;
        // Setting mode 1 redraws nothing. The following selectItem shows a single row, with its
        // MIN - MAX range because mode is then 1.
        if (mode == 0) showRows(items);
    }

    public void selectItem(String name) {
        // A name missing from params would fail in table_fusion.rows, so only names taken from
        // items belong here.
        showRows(Collections.singletonList(name));
    }

    public void showRows(List<String> names) {
        ((ListView) findViewById(R.id.listView14)).setAdapter(table_fusion.rows(this, names, params, mode == 1));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mode == 1) {
                setMode(0);
            } else {
                // Back to the heater list with the extras this screen was given.
                Intent intent = new Intent(this, title.class);
                // All incoming extras, tbl_no among them, go back to title.
                intent.putExtras(getIntent());
                intent.putExtra("ret_no", 4);
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
