/*
 * Shows the fixed fragment_home_hint layout, inflated once and returned again on each later view
 * request.
 */
package com.talretra.wifishare.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityMain;
import com.dalvoro.util.inject.Injector;

public class FragmentHomeHint extends BaseFragment {
	
	private ActivityMain activity;
	
	View rootView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity=(ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// Keeps the first inflated view; later calls only rerun initializingData, which has no
		// body here.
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
		View v = inflater.inflate(R.layout.fragment_home_hint, container, false);
		
		// Binds @InjectId fields from the inflated view; this class declares no such fields.
		Injector.injecting(this, v);
		
		return v;
	}
	
	private void initializingData() {
		
	}
}
