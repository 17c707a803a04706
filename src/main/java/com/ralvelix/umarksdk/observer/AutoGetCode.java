/*
 * When the observed content changes, reads the body of the newest inbox SMS and puts the first
 * standalone six-digit run in it into the given EditText. The ContentObserver base delivers
 * onChange on the Handler passed in, so the text is set on that handler's thread.
 */
package com.ralvelix.umarksdk.observer;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS store and puts the 6-digit code of the newest received message into the code
 * field.
 */
public class AutoGetCode extends ContentObserver {
    /**
     * Lookarounds reject longer digit runs: "order 1234567" matches nothing, while "code 482913."
     * matches 482913.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");
    private final Activity activity;
    private final EditText etCode;

    public AutoGetCode(Activity activity, Handler handler, EditText etCode) {
        super(handler);
        this.activity = activity;
        this.etCode = etCode;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Cursor cursor;
        try {
            // Sorted newest first, so the first row is the latest message.
            cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
                    new String[] {"body"}, null, null, "date desc");
        } catch (SecurityException e) {
            // Without READ_SMS the player types the code.
            return;
        }
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                Matcher matcher = CODE.matcher(cursor.getString(0));
                if (matcher.find()) {
                    etCode.setText(matcher.group());
                }
            }
        } finally {
            cursor.close();
        }
    }
}
