package com.ralvelix.umarksdk.activity;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;

import com.ralvelix.umarksdk.RalveLixSdk;
import com.ralvelix.umarksdk.utils.ResourcesUtils;

/**
 * 处理权限问题的Activity
 */
public class InitActivity extends ActionBarActivity{

    private boolean isShowPermissDialog = false;
    private static InitActivity mInstance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourcesUtils.getIdByName(this,"layout","umark_activity_init"));
        // The static reference is kept for getActivity until this activity is destroyed.
        mInstance = this;
        // The request goes through the SDK's game activity, not this one, so the result callback
        // there decides the outcome.
        ActivityCompat.requestPermissions(RalveLixSdk.getInstance().getActivity(), new String[]{Manifest.permission.READ_PHONE_STATE}, RalveLixSdk.PERMISSION_REQUEST_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If no pause happened within 300 ms, no permission dialog appeared, so the permission's
        // current state is reported.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isShowPermissDialog){
                    // The permissions array is null here, and the grant array has two entries; the
                    // second value 236 is passed as is.
                    RalveLixSdk.getInstance().onRequestPermissionsResult(RalveLixSdk.PERMISSION_REQUEST_CODE,null, new int[]{checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(), Process.myUid()), 236});
                }
            }
        },300);
        // A pause means the dialog was shown; on returning, the user's answer is reported
        // immediately, and that report finishes this activity.
        if (this.isShowPermissDialog){
            RalveLixSdk.getInstance().onRequestPermissionsResult(RalveLixSdk.PERMISSION_REQUEST_CODE, null, new int[]{checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(), Process.myUid()), 236});
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isShowPermissDialog = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mInstance == this) {
            mInstance = null;
        }
    }

    public static InitActivity getActivity(){
        return mInstance;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RalveLixSdk.getInstance().onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
}
