package app.nfc;

public class NfcStrings {

    // 値は NdefTextRecord が読み込むだけで使用しない
    public static String text;

}
