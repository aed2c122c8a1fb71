/*
 * Hosts a full-screen support page of ad slots and closes it by itself after two minutes. onCreate
 * loads a banner and queues delayed messages. The shared handler answers each message by filling
 * one FrameLayout, or by starting the timed close. Three flags link the key, close and destroy
 * paths so that onDestroy broadcasts TAG only when the user did not close the page with the finish
 * button or the back key.
 */
package com.talretra.wifishare.activity;

import android.app.Instrumentation;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talretra.wifishare.R;
import com.talretra.wifishare.ads.UtilADView;
import com.dalvoro.common.Mylog;
import com.dalvoro.util.UtilAsyncTask;
import com.dalvoro.util.DalvoRoBroadcastManager;
import com.dalvoro.util.inject.InjectId;
import com.dalvoro.util.inject.Injector;

@SuppressWarnings({"deprecation","FieldCanBeLocal"})
public class ActivityAD extends BaseActivity
{

    // Action string sent through the broadcast manager from onDestroy when the page closes without
    // a user close.
    public static final String TAG = "com.talretra.wifishare.activity.ActivityAD.TAG";
    @InjectId(id = R.id.fl_0)
    FrameLayout frameLayout0;
    @InjectId(id = R.id.fl_1)
    FrameLayout frameLayout1;
    @InjectId(id = R.id.fl_2)
    FrameLayout frameLayout2;
    @InjectId(id = R.id.fl_3)
    FrameLayout frameLayout3;
    @InjectId(id = R.id.fl_4)
    FrameLayout frameLayout4;
    @InjectId(id = R.id.fl_5)
    FrameLayout frameLayout5;
    @InjectId(id = R.id.fl_6)
    FrameLayout frameLayout6;
    @InjectId(id = R.id.fl_7)
    FrameLayout frameLayout7;
    @InjectId(id = R.id.fl_8)
    FrameLayout frameLayout8;
    @InjectId(id = R.id.fl_9)
    FrameLayout frameLayout9;

    // Set by a user close, through the finish button or the back key; it suppresses the TAG
    // broadcast in onDestroy.
    boolean onClickFinish = false;
    boolean isVisible = true;
    // Set by the timed close before it injects back keys, so onKeyUp can tell those keys apart
    // from ones the user presses.
    boolean isHandlerBack = false;

    DalvoRoBroadcastManager broadcastManager;

    // Injector.injecting must run after setContentView, because the annotated FrameLayout ids have
    // to exist in the inflated layout before the banner call uses frameLayout0.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = DalvoRoBroadcastManager.getInstance(getActivity());
        setContentView(R.layout.activity_support_me);
        Injector.injecting(this);
        UtilADView.loadBannerADView(getActivity(), frameLayout0);
        // The delays are not in slot order: 409 fires at 100 ms, then 401 at 1 s, then 406, 407
        // and 408 at 1.1 to 1.5 s, then 402 at 3 s and on up to 410 at 15 s.
        handler.sendEmptyMessageDelayed(401, 1000);
        handler.sendEmptyMessageDelayed(402, 3000);
        handler.sendEmptyMessageDelayed(403, 5000);
        handler.sendEmptyMessageDelayed(404, 7000);
        handler.sendEmptyMessageDelayed(405, 9000);
        handler.sendEmptyMessageDelayed(406, 1100);
        handler.sendEmptyMessageDelayed(407, 1300);
        handler.sendEmptyMessageDelayed(408, 1500);
        handler.sendEmptyMessageDelayed(409, 100);
        handler.sendEmptyMessageDelayed(410, 15000);
        // Message 1 starts the automatic close after 2 * 60 * 1000 = 120000 ms.
        handler.sendEmptyMessageDelayed(1, 2 * 60 * 1000);
        UtilADView.loadAlertADView(getActivity());
    }

    // Click handler named from the layout; a user close sets the flag before finish() so onDestroy
    // skips the broadcast.
    public void onClickFinish(View v)
    {
        onClickFinish = true;
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back keys injected by the timed close arrive with isHandlerBack already true, so they
        // leave onClickFinish false and the TAG broadcast still goes out.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isHandlerBack)
        {
            onClickFinish = true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        isVisible = false;
        // Removes every queued message code, so no slot is loaded and no timed close starts after
        // the activity is gone.
        handler.removeMessages(1);
        handler.removeMessages(401);
        handler.removeMessages(402);
        handler.removeMessages(403);
        handler.removeMessages(404);
        handler.removeMessages(405);
        handler.removeMessages(406);
        handler.removeMessages(407);
        handler.removeMessages(408);
        handler.removeMessages(409);
        handler.removeMessages(410);
        handler.removeMessages(411);
        if (!onClickFinish)
        {
            broadcastManager.sendBroadcast(TAG);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        isVisible = false;
    }

    void performClick(View view)
    {

        if (view.hasOnClickListeners())
        {
            view.performClick();
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                performClick(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(final Message msg)
        {
            switch (msg.what)
            {
                // Drops any other pending message 1 so that only one close task runs.
                case 1:
                    handler.removeMessages(1);
                    UtilAsyncTask.executeAsyncTask(new AsyncTask<String, String, String>()
                    {
                        @Override
                        protected String doInBackground(String... params)
                        {
                            try
                            {
                                setResult(RESULT_OK);
                                isHandlerBack = true;
                                Instrumentation inst = new Instrumentation();
                                inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                                inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                                inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                            }
                            catch (Exception e)
                            {
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(String s)
                        {
                            if (isFinishing())
                            {
                                return;
                            }
                            finish();
                        }
                    }, new String[0]);
                    break;
                // Loads the banner into frameLayout0 a second time, 1 s after onCreate loaded it.
                // Codes 402 to 410 each fill one native slot, frameLayout1 to frameLayout9.
                case 401:
                    UtilADView.loadBannerADView(getActivity(), frameLayout0);
                    break;
                case 402:
                    UtilADView.loadNativeADView(getActivity(), frameLayout1);
                    break;
                case 403:
                    UtilADView.loadNativeADView(getActivity(), frameLayout2);
                    break;
                case 404:
                    UtilADView.loadNativeADView(getActivity(), frameLayout3);
                    break;
                case 405:
                    UtilADView.loadNativeADView(getActivity(), frameLayout4);
                    break;
                case 406:
                    UtilADView.loadNativeADView(getActivity(), frameLayout5);
                    break;
                case 407:
                    UtilADView.loadNativeADView(getActivity(), frameLayout6);
                    break;
                case 408:
                    UtilADView.loadNativeADView(getActivity(), frameLayout7);
                    break;
                case 409:
                    UtilADView.loadNativeADView(getActivity(), frameLayout8);
                    break;
                case 410:
                    UtilADView.loadNativeADView(getActivity(), frameLayout9);
                    break;
                case 411:
                    Mylog.info("模拟点击");
                    break;
            }
            return true;
        }
    });

    // Name this activity reports through the base class's event hook.
    @Override
    public String getActivityEventName()
    {
        return "ActivityAD";
    }
}
