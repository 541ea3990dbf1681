/*
 * Builds an NFC Well Known Text record from a string and a language code. toNdefRecord converts
 * every CR, LF or CRLF to CRLF, so "a\rb\n" becomes "a\r\nb\r\n". It encodes the text as UTF-8 and
 * joins the status byte, the ASCII language code and the text into the payload.
 */
package app.nfc;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;

public class NdefTextRecord {

    public final String languageCode;
	public final String text;
    
    public NdefTextRecord(String data, String language, boolean utfEncoding){
        text = data;
        languageCode = language;

    }

	public NdefRecord toNdefRecord() throws FormatException {
        byte[] langBytes = null;
        byte[] textBytes = null;
        byte[] concat = null;
        
        // The language code's byte length becomes the status byte's length bits.
        langBytes = languageCode.getBytes(Charset.forName("US-ASCII"));

        // 改行コードを CRLF に揃える
        textBytes = text.replaceAll("\r\n", "\n").replaceAll("\r", "\n").replaceAll("\n", "\r\n")
        .getBytes(Charset.forName("UTF-8"));

        // ステータスバイト(言語コード長)、言語コード、本文の順に連結する
        byte[][] arrays = new byte[][]{{(byte) (0 | langBytes.length)}, langBytes, textBytes};
        // For language "en" the payload starts 0x02, 'e', 'n', then the text; bit 7 stays clear,
        // marking the text as UTF-8.
        for (byte[] array : arrays) {
            if (concat == null) {
                concat = array;
            } else {
                byte[] all = new byte[concat.length + array.length];
                System.arraycopy(concat, 0, all, 0, concat.length);
                System.arraycopy(array, 0, all, concat.length, array.length);
                concat = all;
            }
        }

        // The record has an empty id and type RTD_TEXT.
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], concat);
    }

}
