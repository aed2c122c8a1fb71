/*
 * Shows the launch screen. Two background tasks start together: one fetches the ad configuration
 * into Constants, and the other types out the app version and then checks the basic permissions.
 * Once the permissions are granted, or the user chooses to continue anyway, openADActivityMain
 * decides whether to show a splash ad from one of two providers or go straight to ActivityMain.
 * The ad callbacks, the TT error fallback and errorCount all end with ActivityMain starting and
 * this activity finishing.
 */
package com.talretra.wifishare.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talretra.wifishare.R;
import com.talretra.wifishare.ads.MyADBannerView;
import com.talretra.wifishare.ads.MyTTADView;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.entity.ADStatus;
import com.talretra.wifishare.util.Util;
import com.talretra.wifishare.util.UtilHttp;
import com.talretra.wifishare.util.UtilImageLoader;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADZoomOutListener;
import com.qq.e.comm.util.AdError;
import com.dalvoro.common.Mylog;
import com.dalvoro.net.HttpAsyncExecutor;

import java.util.ArrayList;
import java.util.List;

public class ActivityAccess extends BaseActivity implements SplashADZoomOutListener, MyTTADView.SplashDelegate {
    /**
     * Request code shared by both permission-request calls and checked in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 0b01;


    /**
     * Counts TT splash failures; showTX and showTT go straight to ActivityMain once it is above 1.
     */
    private int errorCount;

    private ViewGroup container;

    private TextView skipView;
    private TextView textVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        UtilImageLoader.initImageLoader(ActivityAccess.this);

        setContentView(R.layout.activity_access);

        skipView = findViewById(R.id.skip_view);
        textVersion = findViewById(R.id.id_version);
        container = findViewById(R.id.splash_container);

        // Stores the fetched ADStatus in Constants for openADActivityMain to read later. A failure
        // returns null and leaves Constants unchanged, so a missing status shows up there as a
        // caught exception.
        getExecutor().execute(getActivity(), new HttpAsyncExecutor.RequestTask<Context, Integer, ADStatus>() {
            @Override
            protected ADStatus doInBackground(Context... contexts) {
                try {
                    ADStatus adStatus = new UtilHttp().getAdStatus(contexts[0]);
                    Constants.setAdStatus(adStatus);
                    return adStatus;
                } catch (Exception e) {
                    Mylog.printStackTrace(e);
                    return null;
                }
            }
        }, new Context[]{this});

        getExecutor().execute(getActivity(), new HttpAsyncExecutor.RequestTask<String, String, String>() {
            long time;

            // Builds the version label one character longer per update with 200 ms between
            // updates, so an 8-character label shows 7 partial updates and then the full text
            // after about 1.4 s. This delay also keeps the splash on screen before onPostExecute
            // runs the permission check.
            @Override
            protected String doInBackground(String... params) {
                time = System.currentTimeMillis();

                try {
                    Util.cleanDownloadFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    PackageManager manager = getPackageManager();
                    PackageInfo info = manager.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
                    String vName = "版本 v" + info.versionName;
                    for (int i = 1; i < vName.length(); i++) {
                        sendProgressUpdate(new String[]{vName.substring(0, i)});
                        Thread.sleep(200);
                    }
                    sendProgressUpdate(new String[]{vName});
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            // Every entry of BASIC_PERMISSION is requested again, not just the missing ones; the
            // missing list only decides whether to ask at all.
            @Override
            protected void onPostExecute(String s) {
                List<String> permissionList = new ArrayList<>();
                for (String permission : Constants.BASIC_PERMISSION) {
                    if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(permission);
                    }
                }

                if (permissionList.isEmpty()) {
                    openADActivityMain();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(Constants.BASIC_PERMISSION, PERMISSIONS_REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(getActivity(), Constants.BASIC_PERMISSION, PERMISSIONS_REQUEST_CODE);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                textVersion.setText(values[0]);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE: {
                // An empty result array, such as when the request was interrupted, leaves the user
                // on this screen with nothing opened. Otherwise each denied permission is
                // collected, and continuing or opening settings is offered.
                if (grantResults.length > 0) {
                    List<String> list = new ArrayList<>();

                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            list.add(permissions[i]);
                        }
                    }

                    Mylog.info(list);

                    if (list.isEmpty()) {
                        openADActivityMain();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("授权提示")
                                .setMessage("您已拒绝部分授权" + " 请到设置里授权")
                                .setPositiveButton("继续使用",
                                        (dialog, which) -> openADActivityMain())
                                .setNegativeButton("去授权", (dialog, which) -> startTurnOnPermission());
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<String> list = new ArrayList<>();

        for (String permission : Constants.BASIC_PERMISSION) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }

        if (list.isEmpty()) {
            openADActivityMain();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("授权提示")
                    .setMessage("您已拒绝部分授权" + " 请到设置里授权")
                    .setPositiveButton("继续使用", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openADActivityMain();
                        }
                    }).setNegativeButton("去授权",
                    (dialog, which) -> startTurnOnPermission());
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void startTurnOnPermission() {
        // Opens the general system settings screen, not an app-specific page, with request code 1.
        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1);
    }

    public void onClickSkip(View view) {
        startActivity(new Intent(getActivity(), ActivityMain.class));
        finish();
    }

    public void openADActivityMain() {
        // The ad is skipped if ads are turned off, or when the current millisecond count mod 11
        // equals 10, which is roughly one launch in eleven.
        if (!Constants.isShowAD() || System.currentTimeMillis() % 11 >= 10) {
            startActivity(new Intent(getActivity(), ActivityMain.class));
            finish();
            return;
        }

        // If the fetch has not yet stored an ADStatus, the call on it throws, and the catch sends
        // the user to ActivityMain. The TX provider is tried before TT.
        try {
            ADStatus adStatus = Constants.getAdStatus();
            if (adStatus.isCreateTXAD()) {
                showTX();
            } else if (adStatus.isCreateTTAD()) {
                showTT();
            } else {
                startActivity(new Intent(getActivity(), ActivityMain.class));
                finish();
            }
        } catch (Exception e) {
            startActivity(new Intent(getActivity(), ActivityMain.class));
            finish();
        }
    }

    void showTX() {
        // With errorCount at 2 or more, the splash is abandoned for ActivityMain.
        if (errorCount > 1) {
            startActivity(new Intent(getActivity(), ActivityMain.class));
            finish();
            return;
        }

        SplashAD splashAD = new SplashAD(this, skipView, "YOUR_SPLASH_POS_ID", this,
                0);
        splashAD.fetchAndShowIn(container);
    }

    void showTT() {
        if (errorCount > 1) {
            startActivity(new Intent(getActivity(), ActivityMain.class));
            finish();
            return;
        }
        MyTTADView myTTADView = new MyTTADView(this);
        myTTADView.loadSplashAD(skipView, container, this);
    }

    /**
     * 广告关闭的回调
     */
    @Override
    public void onADDismissed() {
        startActivity(new Intent(getActivity(), ActivityMain.class));
        finish();
    }

    /**
     * 广告展示的回调
     */
    @Override
    public void onADPresent() {
        setShowADStatus();
    }

    /**
     * 广告点击的回调
     */
    @Override
    public void onADClicked() {
    }

    /**
     * 倒计时回调，在跳过按钮上显示剩余秒数
     *
     * @param millisUntilFinished 剩余的时间
     */
    @Override
    public void onADTick(long millisUntilFinished) {
        // The countdown is rounded to whole seconds, so 2400 ms shows 2 and 2600 ms shows 3.
        skipView.setText(String.format("点击跳过 %d", Math.round(millisUntilFinished / 1000f)));
    }

    /**
     * 没有广告可展示时的回调，直接进入主页
     *
     * @param adError 加载的广告的错误信息
     */
    @Override
    public void onNoAD(AdError adError) {
        startActivity(new Intent(getActivity(), ActivityMain.class));
        finish();
    }

    /**
     * 广告曝光的回调
     */
    @Override
    public void onADExposure() {
        setShowADStatus();
    }

    @Override
    public boolean isSupportZoomOut() {
        return false;
    }

    @Override
    public void onZoomOut() {

    }

    @Override
    public void onZoomOutPlayFinish() {
    }

    /**
     * 广告请求成功回调
     *
     * @param loadTime 加载数据的时长
     */
    @Override
    public void onADLoaded(long loadTime) {

    }

    @Override
    public void onTTADError() {
        showTX();
        errorCount++;
    }

    @Override
    public void onTTADFinish() {
        startActivity(new Intent(getActivity(), ActivityMain.class));
        finish();
    }

    @Override
    public void onTTADExposure() {
        setShowADStatus();
    }

    /**
     * Reached from the present, exposure and TT exposure callbacks. The visibility check loads the
     * banner into fl_0 only on the first call, and skipView is set fully opaque.
     */
    void setShowADStatus() {
        skipView.setAlpha(1f);
        View bannerFrame = findViewById(R.id.fl_0);
        if (bannerFrame.getVisibility() != View.VISIBLE) {
            bannerFrame.setVisibility(View.VISIBLE);
            new MyADBannerView(this, bannerFrame);
        }

    }

    @Override
    public String getActivityEventName() {
        return "ActivityAccess";
    }
}
