/*
 * Fills two text views from the preference values, then waits on the container view. After the
 * wait it draws that view into a full-size bitmap, writes it as a PNG named after the account,
 * shows a toast with the result, and finishes whether or not the save worked.
 */
package com.ralvelix.umarksdk.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.ralvelix.umarksdk.utils.PreferenceUtils;
import com.ralvelix.umarksdk.utils.ResourcesUtils;
import com.ralvelix.umarksdk.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the account and password just saved by the one-tap register, saves a picture of them in
 * the app's Pictures folder for the player, and closes.
 */
public class ScreenShotsActivity extends Activity {
    /**
     * Milliseconds the account stays on screen before the capture. The capture needs the view's
     * laid-out size, which is still 0 during onCreate.
     */
    private static final long SHOW_TIME = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourcesUtils.getIdByName(this, "layout", "umark_screenshots"));
        // Missing values read as "", so the picture then shows empty fields and is named
        // "umark_.png".
        final String userName = PreferenceUtils.getString(this, "userName", "");
        String passWord = PreferenceUtils.getString(this, "passWord", "");
        ((TextView) findViewById(ResourcesUtils.getIdByName(this, "id", "tv_account")))
                .setText("账号: " + userName);
        ((TextView) findViewById(ResourcesUtils.getIdByName(this, "id", "tv_password")))
                .setText("密码: " + passWord);
        final View shot = findViewById(ResourcesUtils.getIdByName(this, "id", "ll_screenshot"));
        shot.postDelayed(new Runnable() {
            @Override
            public void run() {
                savePicture(shot, userName);
                // Closes the screen whether or not the save worked.
                finish();
            }
        }, SHOW_TIME);
    }

    private void savePicture(View view, String userName) {
        // A 600 by 300 view needs 600 * 300 * 4 = 720,000 bytes at ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A later save for the same user name overwrites the earlier picture.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "umark_" + userName + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            ToastUtils.ToastMsg(this, "账号密码截图已保存: " + file.getPath());
        } catch (Exception e) {
            // Any failure, from opening the file to writing it, ends in this toast.
            ToastUtils.ToastMsg(this, "账号密码截图保存失败,请牢记账号密码");
        }
    }
}
