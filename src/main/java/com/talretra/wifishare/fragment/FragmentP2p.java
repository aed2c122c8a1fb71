/*
 * Inflates the same fragment_home layout that FragmentHome uses and keeps it across view requests.
 * Its click and broadcast handlers switch with no cases, so no click or received action changes
 * anything.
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

public class FragmentP2p extends BaseFragment implements DalvoRoBroadcastManager.Receiver<Object>,View.OnClickListener{
	
	private ActivityMain activity;
	
	View rootView;
	
	private DalvoRoBroadcastManager broadcastManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity=(ActivityMain) getActivity();
		
		// Looked up once per creation; this class registers no actions with it.
		broadcastManager=DalvoRoBroadcastManager.getInstance(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		if(rootView==null) {
			rootView=initializingView(inflater,container);
			initializingData();
		}else{
			initializingData();
		}
		
		// Detaches the kept view from its previous container so it can be returned and attached
		// again.
		ViewGroup parent =(ViewGroup) rootView.getParent();
        if (parent != null) {
        	parent.removeView(rootView);
        }
		return rootView;
	}

	private View initializingView(LayoutInflater inflater,ViewGroup container) {
		// Uses fragment_home, the layout FragmentHome also inflates, and binds any @InjectId
		// fields from it.
		View v = inflater.inflate(R.layout.fragment_home, container, false);
		
		Injector.injecting(this, v);

		return v;
	}

	private void initializingData() {
		
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			
		}
	}

	@Override
	public void onReceiveDalvoRoBroadcast(Context context, Intent intent,Object obj) {
		String action=intent.getAction();
		
		// The switch has no cases, so every action that reaches this receiver is ignored.
		switch (action) {
	
		}
	}
}
