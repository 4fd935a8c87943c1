/*
 * Runs firstInit, which subclasses override, on the first onResume only; setNeedRefresh makes the
 * next onResume run it again.
 */
package com.dornezo.yunyutong.user.ui.base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
	public boolean isFirst = true;
	public String TAG = getClass().getName();

	public int curPage = 1;
	public int pageSize = 10;

	@Override
	public void onResume() {
		super.onResume();
		if(isFirst){
			firstInit();
			isFirst = false;
		}
	}

	public void setNeedRefresh(){
		isFirst = true;
	};

	public void firstInit(){

	};
}
