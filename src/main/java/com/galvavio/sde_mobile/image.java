/*
 * Shows the two images stored as img_x.png and img_y.png in the app's internal files folder, with
 * a title chosen from the launching intent's extras. When the screen was opened with return number
 * 2, a share menu item copies whichever images loaded into a folder under external storage, under
 * names built from the date text and table number, and offers them to other apps. onCreate sets
 * the missing-image flags and, for that case, the date text that the share handler later reads.
 * Between onResume and onPause the activity receives NFC tags in the foreground, and each tag gets
 * a text record built from the password extra.
 */
package com.galvavio.sde_mobile;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import app.nfc.NdefTextRecord;
import app.nfc.NfcHelper;
import app.text.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class image extends AppCompatActivity {

    public int returnNo;      // Return Screen No.
    public int tableNo;
    public int stepNo;             // Capture Screen No. : 0=Before Picture, 1=After Picture
    public int maxNo;
    public int portNo;
    public String address;
    public String[]  imageTitles = {"Before Images", "After Images"};

    public boolean xMissing = false;
    public boolean yMissing = false;
    public String  filesDir = "";
    public String  appDir = "";

    public String dayData;
    /** NFC helper */
    public NfcHelper nfcHelper = null;
    public String password = "";
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("Image", "N)onNewIntent");
        String strType  = "";
        // Scans the messages in order and stops at the first one whose first record has a
        // non-empty type; if there are no messages, strType stays empty.
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages != null) {
            for (Parcelable message : messages) {
                NdefMessage ndef = (NdefMessage) message;

                // Type of the first record
                NdefRecord[] records = ndef.getRecords();
                if (records.length > 0) {
                    NdefRecord record = records[0];
                    strType = new String(record.getType());
                }
                if (!strType.equals("")) {
                    break;
                }
            }
        }

        // Records of type "U" are not handled
        if ("U".equals(strType)) {
            return;
        }

        // Write the password record to the tag
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        List<NdefRecord> records = new ArrayList<>();
        // Only a masked value reaches the log; the real password is never logged here.
        StringUtil.appendAndLog(StringUtil.newBuilder("Password="), "****", "Image");
        try {
            // Locale.JAPANESE.getLanguage() yields "ja" as the record's language code. A
            // FormatException is rethrown unchecked, so it ends this call instead of being
            // skipped.
            records.add(new NdefTextRecord(password + "****", Locale.JAPANESE.getLanguage(), true).toNdefRecord());
        } catch (FormatException e) {
            throw new RuntimeException(e);
        }
        NdefMessage ndefMessage = new NdefMessage(records.toArray(new NdefRecord[records.size()]));
        // Write failures are only logged; the user sees a dialog only on success.
        nfcHelper.writeTag(tag, ndefMessage, new NfcHelper.WriteCallback() {
            @Override
            public void onError(String message, Throwable cause) {
                Log.d("Image", "N)NG :"+message);
            }
            @Override
            public void onSuccess() {
                new AlertDialog.Builder(image.this)
                        .setTitle("unlock!")
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
            }
        });
    }

    // Share button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share) {
            // From API 23 storage access is granted at runtime; without both permissions the item
            // is consumed and nothing happens, and no permission request is made here.
            if (Build.VERSION.SDK_INT >= 23) {
                // Check storage permissions
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
            File bkDir = new File(appDir);
            if (!bkDir.exists()) {
                // mkdir creates only the last folder level, so the existence check is repeated to
                // catch a failed create.
                bkDir.mkdir();
                if (!bkDir.exists()) {
                    return true;
                }
            }

            // Nothing to share when both images are missing
            if (xMissing && yMissing) {
                return true;
            }

            // Delete the earlier captures: files whose names start with "C" or "c"
            File[] files = new File(appDir).listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Only plain files are removed; subfolders are left alone, so after a share
                    // only the newest capture pair remains.
                    if (files[i].isFile()) {
                        if (files[i].getName().startsWith("C") || files[i].getName().startsWith("c")) {
                            File file = new File(appDir, files[i].getName());
                            file.delete();
                        }
                    }
                }
            }

            // Build the file name from the date and time
            String[] dayYmd = dayData.split(" ", 0);
            // dayData must hold a date and a time split by a space, with three "/" parts and three
            // ":" parts, or the indexing below throws. It is set only in onCreate's default
            // branch, which covers return number 2, the only case that shows this menu.
            String[] dateParts = dayYmd[0].split("/", 0);
            String[] timeParts = dayYmd[1].split(":", 0);

            // Pads to at least four digits: 7 gives "0007", while 12345 stays "12345".
            String tableText = String.format("%04d", tableNo);
            // Concatenates "Capture" with the three date parts, the hour and the minute;
            // appendThree is then given the seconds, "_" and the padded table number.
            String capName = StringUtil.appendThree(StringUtil.newBuilder("Capture")
                            .append(dateParts[0]).append(dateParts[1]).append(dateParts[2]).append(timeParts[0]).append(timeParts[1]),
                    timeParts[2], "_", tableText);
            File captureX = new File(appDir, StringUtil.concat(capName,"_X.png"));
            File captureY = new File(appDir, StringUtil.concat(capName,"_Y.png"));
            File captureXsrc = new File(filesDir, "img_x.png");
            File captureYsrc = new File(filesDir, "img_y.png");
            Log.d("FILE", capName + "_X.png : " + capName + "_Y.png");

            // Copy the images
            if (!xMissing) {
                Log.d("FILE_X", "OK");
                copyFile(captureXsrc, captureX);
            }
            if (!yMissing) {
                Log.d("FILE_Y", "OK");
                copyFile(captureYsrc, captureY);
            }

            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Captured Images");
            intent.putExtra(Intent.EXTRA_TEXT, "Captured Images is attached.");

            ArrayList<Uri> uris = new ArrayList<>();
            // Checks the copied files rather than the flags, so a failed copy just drops that
            // attachment; if both fail, the list is empty.
            if (captureX.exists()) {
                Log.d("FILE_X1", "OK");
                uris.add(Build.VERSION.SDK_INT >= 24 ?
                        FileProvider.getUriForFile(
                                this,
                                this.getApplicationContext().getPackageName() + ".provider",
                                captureX) : Uri.fromFile(captureX));
            }
            if (captureY.exists()) {
                Log.d("FILE_Y1", "OK");
                uris.add(Build.VERSION.SDK_INT >= 24 ?
                        FileProvider.getUriForFile(
                                this,
                                this.getApplicationContext().getPackageName() + ".provider",
                                captureY) : Uri.fromFile(captureY));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            startActivity(Intent.createChooser(intent, getText(R.string.msg_5).toString()));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_3_image);

        // appDir has no trailing slash while filesDir has one; File(parent, child) joins both
        // correctly.
        appDir = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name);
        filesDir = getFilesDir().getPath() + "/";

        // Read the extras
        Intent intent = getIntent();
        // Missing extras default to 0, which selects the button title below.
        returnNo = intent.getIntExtra("ret_no", 0);
        tableNo = intent.getIntExtra("tbl_no", 0);
        stepNo = intent.getIntExtra("st_no", 0);
        if (returnNo == 2) {
            // maxNo is read only for return number 2, the only case that passes it back to the
            // title screen.
            maxNo = intent.getIntExtra("max_no", 0);
        }
        portNo = intent.getIntExtra("port_no", 0);
        address = intent.getStringExtra("addr_no");

        // Password for the NFC tag
        password = intent.getStringExtra("pass_no");
        Log.d("IMAGE", StringUtil.newBuilder("DNO:").append(returnNo).append(" TNO:").append(tableNo)
                .append(" SENO:").append(stepNo).toString());

        nfcHelper = new NfcHelper(getApplicationContext());

        // Set the title
        String barTitle = "";
        // Cases 5 and 1 index imageTitles by stepNo, so stepNo must be 0 or 1 there. Every other
        // value, including 2, reads the date text and formats the table number and date into the
        // label_no4 string.
        switch (returnNo) {
            case 5:
                barTitle = imageTitles[stepNo];
                break;
            case 1:
                barTitle = imageTitles[stepNo];
                break;
            case 0:
                barTitle = getString(R.string.button_n1);
                break;
            default:
                dayData = intent.getStringExtra("day_data");
                String dayText = StringUtil.newBuilder(" ").append(dayData).toString();
                barTitle = String.format(getText(R.string.label_no4).toString(), tableNo, dayText);
                break;
        }
        setTitle(barTitle);

        // Load the images
        ImageView imageXView = findViewById(R.id.imageView2);
        // A missing file throws FileNotFoundException, an IOException, and sets xMissing. A file
        // that opens but cannot be decoded leaves the flag false and the view empty.
        try {
            File filePathX = new File(filesDir, "img_x.png");
            InputStream isX = new FileInputStream(filePathX);
            imageXView.setImageBitmap(BitmapFactory.decodeStream(isX));
            isX.close();
        } catch (IOException e) {
            xMissing = true;
            e.printStackTrace();
            Log.d("IMAGE", "Error");
        }
        // Same handling as the first image, setting yMissing.
        ImageView imageYView = findViewById(R.id.imageView3);
        try {
            File filePathY = new File(filesDir, "img_y.png");
            InputStream isY = new FileInputStream(filePathY);
            imageYView.setImageBitmap(BitmapFactory.decodeStream(isY));
            isY.close();
        } catch (IOException e) {
            yMissing = true;
            e.printStackTrace();
            Log.d("IMAGE", "Error");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_title, menu);
        // Returning false keeps the inflated menu hidden, so the share item appears only for
        // return number 2.
        return returnNo == 2;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("END", "IMAGE");
            // Return number 2 goes back to the title screen with its connection extras; every
            // other case simply finishes.
            if (returnNo == 2) {
                Intent intent = new Intent(image.this, title.class);
                intent.putExtra("ret_no", returnNo);
                intent.putExtra("max_no", maxNo);
                intent.putExtra("port_no", portNo);
                intent.putExtra("addr_no", address);
                startActivity(intent);
            }
            finish();
        }
        // The key event is still passed to the superclass after finish().
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies a file; errors are ignored.
     */
    public void copyFile(File srcFile, File dstFile) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            // FileOutputStream creates the target or truncates an existing one, and transferTo
            // copies the source from offset 0 for its full size in one call.
            inChannel = new FileInputStream(srcFile).getChannel();
            outChannel = new FileOutputStream(dstFile).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            outChannel.close();
            inChannel.close();
        } catch (IOException e) {
            // After a failure the channels are closed quietly, and the caller is not told that the
            // copy failed.
            try {
                if (inChannel != null) inChannel.close();
                if (outChannel != null) outChannel.close();
            } catch (IOException e2) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Image", "N)onPause");
        // Foreground dispatch is disabled whenever the activity leaves the foreground, matching
        // the enable call in onResume.
        nfcHelper.disableForegroundDispatch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Image", "N)onResume");
        // Passing this class sends tag intents back to this activity, where they arrive in
        // onNewIntent.
        nfcHelper.enableForegroundDispatch(this, getClass());
    }

}
