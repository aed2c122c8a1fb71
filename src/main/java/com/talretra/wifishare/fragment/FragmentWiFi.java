/*
 * Inflates fragment_home once, passes the fragment and its view to Injector.injecting, and returns
 * the same view on later onCreateView calls. Its click and broadcast handlers have no cases, so
 * they currently do nothing.
 */
package com.talretra.wifishare.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityMain;
import com.dalvoro.util.DalvoRoBroadcastManager;
import com.dalvoro.util.inject.Injector;

public class FragmentWiFi extends BaseFragment implements
        DalvoRoBroadcastManager.Receiver<Object>,
        View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
        broadcastManager = DalvoRoBroadcastManager.getInstance(activity);
    }

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view survives view recreation, so inflation and injection run only once.
        if (rootView == null) {
            rootView = initializingView(inflater, container);
            initializingData();
        } else {
            initializingData();
        }
        // A kept view may still sit in its old parent, and Android refuses to attach a view that
        // already has one.
        ViewGroup viewGroup = (ViewGroup) rootView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(rootView);
        }
        return rootView;
    }

    private View initializingView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        Injector.injecting(this, view);
        return view;
    }

    private void initializingData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    private ActivityMain activity;
    private DalvoRoBroadcastManager broadcastManager;

    @Override
    public void onReceiveDalvoRoBroadcast(Context context, Intent intent, Object extra) {
        switch (intent.getAction()) {

        }
    }
}
