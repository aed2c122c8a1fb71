package com.talretra.wifishare.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;

import com.dalvoro.net.HttpAsyncExecutor;
import com.talretra.wifishare.util.Util;

/**
 * Base of the app's activities: records the screen metrics in Util and gives access to the shared executor.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Util.widthPixels = metrics.widthPixels;
        Util.density = metrics.density;
    }

    public Activity getActivity() {
        return this;
    }

    public HttpAsyncExecutor getExecutor() {
        return HttpAsyncExecutor.getInstance();
    }

    /** Page name for analytics. */
    public String getActivityEventName() {
        return getClass().getSimpleName();
    }

    public boolean isDestroyedCompatible() {
        return isDestroyed();
    }
}
