/*
 * Builds a fusion program's parameter list from three files in the app's files directory and shows
 * it in one ListView. onCreate takes the title and two reply texts from set_tbl_fh.txt. loadParams
 * then pairs each parameter in 1set_tbl_fh.txt with its set_check.txt entry, filling items and
 * params. Tapping any row opens a dialog of the names, whose clicks go to FusionItemClickListener.
 * mode decides whether the list shows every row or one row with its range. The static helpers are
 * also called by table_heater.
 */
package com.galvavio.sde_mobile;

import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.net.FusionItemClickListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the fusion program title saved: set_tbl_fh.txt (table number, row text, "NC R FUS nnn L"
 * and "R" replies), 1set_tbl_fh.txt ("PC R nnn NAME VALUE ...") and main's set_check.txt (NAME
 * DIGIT MIN MAX UNIT groups). Mode 0 lists every parameter, mode 1 the one chosen in dialog.
 */
public class table_fusion extends AppCompatActivity {
    public String tag = "Fusion Table";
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
        setContentView(R.layout.activity_3_table_fusion);
        tblNo = getIntent().getIntExtra("tbl_no", 0);
        Log.d(tag, "[no]" + tblNo);
        String[] fh = readFile(this, "set_tbl_fh.txt").split("\n", 0);
        setTitle(String.format("%03d %s", tblNo, fh.length > 1 ? fh[1] : ""));
        ((TextView) findViewById(R.id.textView13)).setText(getString(R.string.error_4) + ": " + reply(fh, 2) + "\n" + getString(R.string.error_5) + ": " + reply(fh, 3));
        loadParams(this, items, params);
        // The dialog is built from items as loaded, so its positions match the indices of the list
        // handed to the listener.
        dialog = new AlertDialog.Builder(this).setItems(items.toArray(new String[0]), null).create();
        dialog.getListView().setOnItemClickListener(new FusionItemClickListener(this, items));
        ((ListView) findViewById(R.id.listView13)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.show();
            }
        });
        setMode(0);
    }

    /**
     * The program's parameters in 1set_tbl_fh.txt, in order, with set_check.txt's DIGIT, MIN, MAX and
     * UNIT. Parameters without a set_check.txt entry are left out, as wifi.buildCsvRow does.
     * table_heater reads its program the same way.
     */
    public static void loadParams(Context context, ArrayList<String> items, HashMap<String, String[]> params) {
        // Splitting on any whitespace merges all lines into one token stream. An empty file gives
        // a single empty token.
        String[] c = readFile(context, "set_check.txt").trim().split("\\s+");
        HashMap<String, Integer> checks = new HashMap<>();
        int p = 0;
        while (p < c.length && (c[p].equals("PI") || c[p].startsWith("ALL_"))) p++;
        // Each name maps to its index k, so c[k+1] to c[k+4] are DIGIT, MIN, MAX and UNIT. A
        // trailing group of fewer than five tokens is dropped, and a repeated name keeps its last
        // group.
        for (; p + 4 < c.length; p += 5) checks.put(c[p], p);
        String[] v = readFile(context, "1set_tbl_fh.txt").trim().split("\\s+");
        // Tokens 0 to 2 are the reply prefix. From index 3 the tokens are read as NAME VALUE
        // pairs, and a final name without a value is ignored.
        for (int i = 3; i + 1 < v.length; i += 2) {
            Integer k = checks.get(v[i]);
            if (k == null) continue;
            items.add(v[i]);
            // For example, VALUE 1500 with DIGIT 1 and UNIT ms gives "150 ms". A name that appears
            // twice is listed twice, and both rows show the later value.
            params.put(v[i], new String[]{scale(v[i + 1], c[k + 1]) + " " + c[k + 4], scale(c[k + 2], c[k + 1]) + " - " + scale(c[k + 3], c[k + 1])});
        }
    }

    public static String readFile(Context context, String name) {
        StringBuilder sb = new StringBuilder();
        // readLine strips CR and LF, so lines are rejoined with "\n" alone. A file that can't be
        // opened gives an empty string rather than an exception.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(context.getFilesDir().getPath() + "/" + name), "utf-8"))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.d("Program Table", name + ": " + e);
        }
        return sb.toString();
    }

    /**
     * The text after the five command fields of a reply line: "NC R FUS 001 L SM" gives "SM".
     */
    public static String reply(String[] lines, int i) {
        // Limit 6 keeps everything after the fifth space in f[5], inner spaces included. An index
        // past the end, or a line of five fields or fewer, gives "".
        String[] f = i < lines.length ? lines[i].split(" ", 6) : new String[0];
        return f.length > 5 ? f[5] : "";
    }

    /**
     * value x 10^-digit, whole numbers without a decimal point, as wifi.buildCsvRow writes them.
     */
    public static String scale(String value, String digit) {
        try {
            // movePointLeft works in decimal, so 1234 with digit 2 becomes 12.34 before the
            // conversion to double.
            double d = new BigDecimal(value).movePointLeft(Integer.parseInt(digit)).doubleValue();
            // A whole result such as 150.0 prints as "150". Anything else prints as the double's
            // own text.
            return d == (int) d ? String.valueOf((int) d) : String.valueOf(d);
        } catch (NumberFormatException e) {
            // A value or digit that is not a number is returned unscaled.
            return value;
        }
    }

    public void setMode(int m) {
        mode = m;
        // Switching to mode 1 redraws nothing. The rows stay as they are until selectItem shows
        // the chosen one.
        if (mode == 0) showRows(items);
    }

    public void selectItem(String name) {
        // The single row shows its range only if mode is already 1 when this is called.
        showRows(Collections.singletonList(name));
    }

    public void showRows(List<String> names) {
        ((ListView) findViewById(R.id.listView13)).setAdapter(rows(this, names, params, mode == 1));
    }

    /**
     * Name and value with unit; with range (mode 1) the MIN - MAX range too. table_heater shows its rows the same way.
     */
    public static SimpleAdapter rows(Context context, List<String> names, HashMap<String, String[]> params, boolean range) {
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        for (String name : names) {
            Map<String, String> row = new HashMap<>();
            row.put("Name", name);
            // Every name passed must have an entry in params. items holds only names that
            // loadParams also put into params.
            row.put("Data", params.get(name)[0] + (range ? " (" + params.get(name)[1] + ")" : ""));
            rows.add(row);
        }
        return new SimpleAdapter(context, rows, R.layout.layout_history, new String[]{"Name", "Data"}, new int[]{R.id.h_title, R.id.h_data});
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In mode 1, Back returns to the full list instead of leaving the screen.
            if (mode == 1) {
                setMode(0);
            } else {
                // Back to the fusion list with the extras this screen was given.
                Intent intent = new Intent(this, title.class);
                intent.putExtras(getIntent());
                intent.putExtra("ret_no", 3);
                startActivity(intent);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
