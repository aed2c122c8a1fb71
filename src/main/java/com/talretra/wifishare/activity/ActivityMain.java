/*
 * Hosts a four-tab screen backed by a ViewPager and keeps a floating status panel showing transfer
 * direction, speed and pending-upload count. Tab clicks, page changes and back presses all drive
 * the same pager, and every page change broadcasts an ad-dialog action plus a tab-change action
 * carrying the new position. Events arrive through the shared DalvoRoBroadcastManager.
 * Connection-state and speed actions update the panel directly. New-file and transfer-end actions
 * start a background ATFileCount that refreshes the count. The ad screen is reopened two seconds
 * after each time it returns RESULT_OK, through mHandler.
 */
package com.talretra.wifishare.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import be.ppareit.swiftp.RequestStartStopReceiver;

import com.talretra.wifishare.R;
import com.talretra.wifishare.ads.MyADAlert;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.fragment.FragmentAbout;
import com.talretra.wifishare.fragment.FragmentHome;
import com.talretra.wifishare.fragment.FragmentReceive;
import com.talretra.wifishare.fragment.FragmentSend;
import com.talretra.wifishare.service.FileAccessService;
import com.talretra.wifishare.util.Util;
import com.talretra.wifishare.util.UtilFileAccess;
import com.talretra.wifishare.view.NoScrollViewPager;
import com.dalvoro.common.Mylog;
import com.dalvoro.net.HttpAsyncExecutor;
import com.dalvoro.util.UtilAsyncTask;
import com.dalvoro.util.DalvoRoBroadcastManager;

public class ActivityMain extends BaseActivity implements View.OnClickListener, DalvoRoBroadcastManager.Receiver<Object> {
    /**
     * Received in onReceiveDalvoRoBroadcast, where it switches to tab 0 through onClick(rl[0]);
     * MyAdapter.onBackPressed sends it from tabs 1 to 3.
     */
    public final static String ACTION_GOTOTAB_MAIN = "com.talretra.wifishare.activity.ActivityMain.ACTION_GOTOTAB_MAIN";
    ImageView ivFloatingType;
    TextView tvFloatingSpeed;
    RelativeLayout rlFloatingInfo;
    TextView tvFloatingCount;
    TextView tvFloatingSpeedUnit;
    RequestStartStopReceiver ftpStartStopReceiver;

    NoScrollViewPager viewPager;
    MyAdapter adapter;
    /**
     * Time of the last back press on tab 0 that showed the exit toast; a second press within 800
     * ms leaves the app.
     */
    long backClickTime = 0;
    /**
     * tv, iv and rl are indexed by pager position 0 to 3, the same order MyAdapter.getItem uses,
     * so index i always means the same tab.
     */
    TextView[] tv = new TextView[4];
    ImageView[] iv = new ImageView[4];
    /**
     * Row i holds tab i's icons: column 0 when unselected, column 1 when selected, picked in
     * onPageSelected.
     */
    int[][] tabIcons = new int[][]{{R.drawable.ic_leak_add_gray, R.drawable.ic_leak_add_yellow}, {R.drawable.ic_upload_gray, R.drawable.ic_upload_yellow}, {R.drawable.ic_download_gray, R.drawable.ic_download_yellow},
            {R.drawable.ic_live_help_gray, R.drawable.ic_live_help_yellow}};
    RelativeLayout[] rl = new RelativeLayout[4];

    public static final int WHAT_OPEN_AD = 1;
    public static final int REQUEST_CODE_AD = 1;

    /**
     * Every RESULT_OK from ActivityAD makes onActivityResult post this message again 2 s later, so
     * the ad screen keeps returning until it finishes with another result or onDestroy clears the
     * queue.
     */
    Handler mHandler = new Handler(msg -> {
        switch (msg.what) {
            case WHAT_OPEN_AD: {
                startActivityForResult(new Intent(getActivity(), ActivityAD.class), REQUEST_CODE_AD);
                break;
            }
        }
        return true;
    });
    DalvoRoBroadcastManager broadcastManager;
    UtilFileAccess utilFileAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        utilFileAccess = new UtilFileAccess(this);

        broadcastManager = DalvoRoBroadcastManager.getInstance(this);
        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.ViewPager);

        rlFloatingInfo = findViewById(R.id.floating_info);
        ivFloatingType = findViewById(R.id.iv_type);
        tvFloatingSpeed = findViewById(R.id.tv_speed);
        tvFloatingSpeedUnit = findViewById(R.id.tv_speed_unit);
        tvFloatingCount = findViewById(R.id.tv_count);
        rl[0] = findViewById(R.id.rl_0);
        rl[1] = findViewById(R.id.rl_1);
        rl[2] = findViewById(R.id.rl_2);
        rl[3] = findViewById(R.id.rl_3);
        tv[0] = findViewById(R.id.tv_0);
        tv[1] = findViewById(R.id.tv_1);
        tv[2] = findViewById(R.id.tv_2);
        tv[3] = findViewById(R.id.tv_3);
        iv[0] = findViewById(R.id.iv_0);
        iv[1] = findViewById(R.id.iv_1);
        iv[2] = findViewById(R.id.iv_2);
        iv[3] = findViewById(R.id.iv_3);
        // Only tab 0's text is marked selected here; icons change only when onPageSelected runs.
        tv[0].setSelected(true);

        rl[0].setOnClickListener(this);
        rl[1].setOnClickListener(this);
        rl[2].setOnClickListener(this);
        rl[3].setOnClickListener(this);
        // With four pages and a limit of 4, no page is destroyed while off screen, so the fragment
        // fields in MyAdapter keep pointing at live fragments.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setPageScrollable(false);
        viewPager.setAdapter(adapter = new MyAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Reapplies both text selection and icon for all four tabs, so the tabs match the
                // page even when it was changed by setCurrentItem rather than a click.
                for (int i = 0; i < tv.length; i++) {
                    tv[i].setSelected(i == position);
                    iv[i].setImageResource(tabIcons[i][i == position ? 1 : 0]);
                }
                Mylog.info("时间戳:" + System.currentTimeMillis());
                broadcastManager.sendBroadcast(Constants.ACTION_SHOW_ADDIALOG);//切页通知弹出广告词
                // Listeners read the new position from the typed extras that genTypeExtras builds.
                broadcastManager.sendBroadcast(Constants.ACTION_MAIN_TAB_CHANGE, DalvoRoBroadcastManager.genTypeExtras(position));

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Each action registered here is removed together in onDestroy by
        // unregisterReceiver(this).
        broadcastManager.registerReceiver(ActivityMain.this, ACTION_GOTOTAB_MAIN);
        broadcastManager.registerReceiver(ActivityMain.this, Constants.ACTION_SHOW_ADDIALOG);
        broadcastManager.registerReceiver(ActivityMain.this, Constants.ACTION_TRANSLATE_END);
        broadcastManager.registerReceiver(ActivityMain.this, Constants.ACTION_TRANSLATE_SPEED);
        broadcastManager.registerReceiver(ActivityMain.this, Constants.ACTION_FILE_ACCESS_NEW);
        broadcastManager.registerReceiver(ActivityMain.this, "action.connect.state.wifi");
        broadcastManager.registerReceiver(ActivityMain.this, "action.connect.state.bluetooth");

        if (Constants.isShowAD()) {
            new MyADAlert(getActivity(), 20, 5, true);
        }
        // Started on every onCreate.
        startService(new Intent(this, FileAccessService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Only text selection changes here; the icons follow through onPageSelected, which fires
        // only when the page actually changes.
        for (int i = 0; i < rl.length; i++) {
            if (v == rl[i]) {
                tv[i].setSelected(true);
                viewPager.setCurrentItem(i, false);
            } else {
                tv[i].setSelected(false);
            }
        }
    }

    @Override
    public void onReceiveDalvoRoBroadcast(Context context, Intent intent, Object object) {
        switch (intent.getAction()) {
            case ActivityMain.ACTION_GOTOTAB_MAIN: {
                onClick(rl[0]);
                break;
            }
            case Constants.ACTION_FILE_ACCESS_NEW:
            case Constants.ACTION_TRANSLATE_END: {
                // At most one count task runs at a time; events arriving while it is still running
                // start nothing new, and its result reflects the count when it ran.
                if (handleCount == null || handleCount.isCancelled() || handleCount.isFinished()) {
                    handleCount = getExecutor().execute(this, new ATFileCount());
                }
                break;
            }
            case Constants.ACTION_SHOW_ADDIALOG: {
                Constants.isShowAD();
                break;
            }
            case "action.connect.state.bluetooth":
            case "action.connect.state.wifi": {
                // 4 = connected
                if (4 == intent.getIntExtra("connect.state", -1)) {
                    // Resource id 0 clears the icon while connected; the speed text is left as it
                    // was.
                    ivFloatingType.setImageResource(0);
                } else {
                    ivFloatingType.setImageResource(R.drawable.ic_error_outline_red);
                    tvFloatingSpeed.setText("0.0");
                    tvFloatingSpeedUnit.setText("B/s");
                }
                break;
            }
            case Constants.ACTION_TRANSLATE_SPEED: {
                // A missing type (-1) or any value other than 0 or 1 leaves the icon untouched.
                // Type 1 also overwrites the pending count written by ATFileCount with a fixed
                // label.
                int type = intent.getIntExtra("type", -1);
                long speed = intent.getLongExtra("speed", 0);
                switch (type) {
                    case 0: {
                        ivFloatingType.setImageResource(R.drawable.ic_arrow_upload_yellow);
                        break;
                    }
                    case 1: {
                        ivFloatingType.setImageResource(R.drawable.ic_arrow_download_yellow);
                        tvFloatingCount.setText("下载");
                        break;
                    }
                }
                // Example: 500 B/s is at least 100, so it falls into the Kb/s branch as 500/1024 ≈
                // 0.49, shown as "0.5". 20480 B/s gives 20.0, which is above 10 and is shown as
                // "20". Speeds of 100 GiB/s or more match no branch and leave the text unchanged.
                if (speed < 100) {
                    tvFloatingSpeedUnit.setText("B/s");
                    tvFloatingSpeed.setText(String.valueOf(speed));
                } else if (speed < 102400) {
                    tvFloatingSpeedUnit.setText("Kb/s");
                    float s = (speed / 1024f);
                    tvFloatingSpeed.setText(String.format(s > 10 ? "%1$.0f" : "%1$.1f", s));
                } else if (speed < 100 * 1024 * 1024) {
                    tvFloatingSpeedUnit.setText("Mb/s");
                    float s = speed / (1024f * 1024);
                    tvFloatingSpeed.setText(String.format(s > 10 ? "%1$.0f" : "%1$.1f", s));
                } else if (speed < 100L * 1024 * 1024 * 1024) {
                    tvFloatingSpeedUnit.setText("Gb/s");
                    float s = speed / (1024f * 1024 * 1024);
                    tvFloatingSpeed.setText(String.format(s > 10 ? "%1$.0f" : "%1$.1f", s));
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Any tab other than 0 jumps straight to tab 0. The adapter is therefore only consulted
        // with position 0, so only FragmentHome's own back handling can take effect here.
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, false);
        } else if (adapter.onBackPressed(viewPager.getCurrentItem())) {

        } else if (System.currentTimeMillis() - backClickTime > 800) {
            Toast.makeText(getActivity(), "请再按一次退出程序", Toast.LENGTH_SHORT).show();
            backClickTime = System.currentTimeMillis();
        } else {

            // moveTaskToBack returns false when this activity is not the task root, so finish() is
            // the fallback. The cleanup below runs in either case.
            if (!moveTaskToBack(true)) {
                finish();
            }
            UtilAsyncTask.executeAsyncTask(new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    try {
                        Util.cleanDownloadFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result stops the ad loop, because nothing is rescheduled.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_CODE_AD) {
            // Removing a pending message first keeps only one open queued, even when results
            // arrive close together.
            mHandler.removeMessages(WHAT_OPEN_AD);
            mHandler.sendEmptyMessageDelayed(WHAT_OPEN_AD, 2 * 1000);//放广告
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears pending ad opens so no startActivityForResult fires after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        broadcastManager.unregisterReceiver(this);
        try {
            unregisterReceiver(ftpStartStopReceiver);
        } catch (IllegalArgumentException e) {
            // ignore (means receiver wasn't registered)
        }
    }


    /**
     * instantiateItem stores each page's fragment, created or restored, in a field, which
     * onBackPressed then dereferences.
     */
    class MyAdapter extends FragmentStatePagerAdapter {
        /**
         * getItem stores the fragment it creates. instantiateItem then overwrites the field with
         * whatever the base class returns, because a fragment restored from saved state never
         * passes through getItem.
         */
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 3:
                    return fragmentAbout = new FragmentAbout();
                case 2:
                    return fragmentReceive = new FragmentReceive();
                case 1:
                    return fragmentSend = new FragmentSend();
                case 0:
                    return fragmentHome = new FragmentHome();
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            switch (position) {
                case 3: fragmentAbout = (FragmentAbout) fragment; break;
                case 2: fragmentReceive = (FragmentReceive) fragment; break;
                case 1: fragmentSend = (FragmentSend) fragment; break;
                case 0: fragmentHome = (FragmentHome) fragment; break;
            }
            return fragment;
        }

        /**
         * Returns true when the page's fragment consumed the press. Otherwise tabs 1 to 3 ask, by
         * broadcast, for a switch to tab 0 and return false. The fragment for the position must
         * already have been instantiated, since its field is dereferenced without a null check.
         */
        boolean onBackPressed(int position) {
            switch (position) {
                case 3: {
                    if (fragmentAbout.onBackPressed()) return true;
                    broadcastManager.sendBroadcast(ActivityMain.ACTION_GOTOTAB_MAIN);
                    break;
                }
                case 2: {
                    if (fragmentReceive.onBackPressed()) return true;
                    broadcastManager.sendBroadcast(ActivityMain.ACTION_GOTOTAB_MAIN);
                    break;
                }
                case 1: {
                    if (fragmentSend.onBackPressed()) return true;
                    broadcastManager.sendBroadcast(ActivityMain.ACTION_GOTOTAB_MAIN);
                    break;
                }
                case 0: {
                    if (fragmentHome.onBackPressed()) return true;
                    break;
                }
            }
            return false;
        }

        @Override
        public int getCount() {
            // Must match the length of the tv, iv, rl and tabIcons arrays, because onPageSelected
            // indexes them up to this count.
            return 4;
        }

        FragmentHome fragmentHome;
        FragmentSend fragmentSend;
        FragmentReceive fragmentReceive;
        FragmentAbout fragmentAbout;
    }

    /**
     * Handle of the latest ATFileCount, checked before starting another so that counts do not
     * overlap.
     */
    HttpAsyncExecutor.RequestHandle handleCount;

    /**
     * Counts waiting uploads off the main thread and posts the number to the floating panel. A
     * count of zero or less clears the text instead of showing 0.
     */
    class ATFileCount extends HttpAsyncExecutor.RequestTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            return utilFileAccess.getWaitUploadCount();
        }

        @Override
        protected void onPostExecute(Integer count) {
            tvFloatingCount.setText(count > 0 ? String.valueOf(count) : "");
        }
    }

    @Override
    public String getActivityEventName() {
        // Fixed name this screen reports through BaseActivity.
        return "ActivityMain";
    }

}
