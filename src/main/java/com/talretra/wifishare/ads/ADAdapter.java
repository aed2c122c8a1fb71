package com.talretra.wifishare.ads;

import android.app.Activity;

import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.List;

/**
 * A list adapter that can take native ads, plus a helper that sometimes pops up an ad alert.
 */
public interface ADAdapter {

    void onADClosed(int position, NativeExpressADView view);

    void onADLoaded(List<NativeExpressADView> list);

    class ADAdapterHelper {
        private final Activity activity;

        public ADAdapterHelper(ADAdapter adapter, Activity activity) {
            this.activity = activity;
        }

        /** Same odds as MyADAlert: shows an ad unless random % flag > limit. */
        public void showAlert(int flag, int limit) {
            new MyADAlert(activity, flag, limit);
        }
    }
}
