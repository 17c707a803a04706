/*
 * Builds a titleless dialog from a layout looked up by name. The constructor writes the message
 * once and keeps handles to the title text and two containers, which later calls switch between
 * VISIBLE and GONE.
 */
package com.ralvelix.umarksdk.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralvelix.umarksdk.utils.ResourcesUtils;

/**
 * A spinner dialog. The title bar and the message box stay hidden until they are turned on.
 */
public class LoadingDialog extends Dialog {
    private final TextView tvTitle;
    private final View titleBg;
    private final View loadBg;

    public LoadingDialog(Context context, String msg) {
        super(context);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourcesUtils.getIdByName(context, "layout", "umark_dialog_loading"));
        setCanceledOnTouchOutside(false);
        tvTitle = (TextView) findViewById(ResourcesUtils.getIdByName(context, "id", "tv_loading_title"));
        titleBg = findViewById(ResourcesUtils.getIdByName(context, "id", "ll_title_bg"));
        loadBg = findViewById(ResourcesUtils.getIdByName(context, "id", "ll_load_bg"));
        ((TextView) findViewById(ResourcesUtils.getIdByName(context, "id", "tv_loading_msg")))
                .setText(msg);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the layout's own title view instead of the window title.
        tvTitle.setText(title);
    }

    public void setTitleBgVisible(boolean visible) {
        titleBg.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLoadBgVisible(boolean visible) {
        loadBg.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
