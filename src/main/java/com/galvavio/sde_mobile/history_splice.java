/*
 * Reads the stored splice record file from the app's files directory and lists it in a ListView as
 * label/value rows. onCreate collects the file's lines. showRecord splits the header line on
 * spaces, picks fields by position and pairs them with one of title's three header arrays, chosen
 * by model. addRows and addRow append one map per row to rows, which the SimpleAdapter then binds.
 * Back opens title with the extras this screen received.
 */
package com.galvavio.sde_mobile;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the splice record that title saved to set_tbl_se.txt (the "LD nnnnn" reply: a header
 * line, then its further lines) as label/value rows, with the labels and fields that
 * title.exportSpliceCsv writes for the model.
 */
public class history_splice extends AppCompatActivity {
    public String tag = "Splice Data History";
    public ArrayList<Map<String, String>> rows = new ArrayList<>();
    public int tblNo;
    public int maxNo;
    public String model = "";
    public String serial = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_3_history_splice);
        Intent intentOld = getIntent();
        tblNo = intentOld.getIntExtra("tbl_no", 0);
        maxNo = intentOld.getIntExtra("max_no", 0);
        model = intentOld.getStringExtra("model_no");
        serial = intentOld.getStringExtra("serial_no");
        Log.d(tag, "[no]" + tblNo + "[max]" + maxNo + "[model]" + model);
        // label_no2 is a format string filled with the button_n1 text, the record number and the
        // total, for example record 2 of 3.
        setTitle(String.format(getText(R.string.label_no2).toString(), getString(R.string.button_n1), tblNo, maxNo));
        ArrayList<String> lines = new ArrayList<>();
        // The try-with-resources closes the file even when showRecord throws partway through.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(getFilesDir().getPath() + "/set_tbl_se.txt"), "utf-8"))) {
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                lines.add(line);
            }
            showRecord(lines);
        } catch (IOException | IndexOutOfBoundsException e) {
            // A missing file or a record with too few fields shows only the rows built before it.
            Log.d(tag, "set_tbl_se.txt: " + e);
        }
        ((ListView) findViewById(R.id.listView12)).setAdapter(new SimpleAdapter(this, rows, R.layout.layout_history,
                new String[]{"Name", "Data"}, new int[]{R.id.h_title, R.id.h_data}));
    }

    /**
     * Same fields as title.exportSpliceCsv: S179 and the other non-S124 models take the program
     * and fiber names from the lines after the header. S124 has one line per fiber and then the
     * program and fiber names as its last three lines.
     */
    public void showRecord(ArrayList<String> lines) {
        // A limit of 0 keeps empty tokens in the middle and drops only trailing ones. A doubled
        // space therefore shifts every later field position.
        String[] v = lines.get(0).split(" ", 0);
        String[] ymd = v[2].split("/", 0);
        // The date field is split on '/' and its parts reversed, so a/b/c becomes c/b/a, followed
        // by the time field v[3].
        String date = ymd[2] + "/" + ymd[1] + "/" + ymd[0] + " " + v[3];
        // The model checks are substring matches, so any model name containing S179 takes this
        // 19-field layout.
        if (model.contains("S179")) {
            addRows(title.spliceHeaders, new String[]{v[1], v[15], v[7], date, v[4], v[5], lines.get(1), lines.get(2), lines.get(3),
                    v[12], v[13], v[8], v[6], v[9], v[10], v[11], result(v[14]), model, serial});
        } else if (!model.contains("S124")) {
            // This extended layout needs at least 25 header fields and five lines after the
            // header. Fewer raise an IndexOutOfBoundsException, which onCreate catches.
            addRows(title.extendedSpliceHeaders, new String[]{v[1], v[23], v[24], v[7], date, v[4], v[5], lines.get(1), lines.get(2), lines.get(3), lines.get(4), lines.get(5),
                    v[22], v[12], v[13], v[8], v[14], v[15], v[6], v[9], v[10], v[11], v[20], v[16], v[17], v[18], v[19], result(v[21]), model, serial});
        } else {
            int remNum = lines.size() - 4;
            addRows(title.seriesS124Headers, new String[]{v[1], v[9], v[10], v[6], date, v[4], v[5], lines.get(remNum + 1), lines.get(remNum + 2), lines.get(remNum + 3),
                    v[7], v[8], model, serial});
            // The summary header and each fiber's line: first column as the label, the rest as
            // the value.
            int c = title.spliceSummaryHeader.indexOf(',');
            // spliceSummaryHeader must contain a comma. Everything before the first comma becomes
            // the label and the rest becomes the value.
            addRow(title.spliceSummaryHeader.substring(0, c), title.spliceSummaryHeader.substring(c + 1));
            for (int fiber = 1; fiber <= remNum; fiber++) {
                String[] d = lines.get(fiber).split(" ", 0);
                // Each fiber line shows its tokens 1 to 6 joined by commas. Its token 0 is
                // replaced by the fiber's index.
                addRow(String.valueOf(fiber), d[1] + "," + d[2] + "," + d[3] + "," + d[4] + "," + d[5] + "," + d[6]);
            }
        }
    }

    /**
     * A "NULL" result is shown as "No Error", as in the CSV.
     */
    public String result(String s) {
        return s.equals("NULL") ? "No Error" : s;
    }

    public void addRows(String[] names, String[] values) {
        // The loop runs over names, so values must be at least as long. Extra values are ignored.
        for (int i = 0; i < names.length; i++) {
            addRow(names[i], values[i]);
        }
    }

    public void addRow(String name, String data) {
        Map<String, String> row = new HashMap<>();
        row.put("Name", name);
        row.put("Data", data);
        rows.add(row);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back to the splice list with the extras this screen was given.
            Intent intent = new Intent(this, title.class);
            // putExtras copies every incoming extra, including tbl_no, max_no, model_no and
            // serial_no. ret_no is then set on top.
            intent.putExtras(getIntent());
            intent.putExtra("ret_no", 0);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
