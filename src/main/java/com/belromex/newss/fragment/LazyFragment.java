/*
 * Base fragment that records whether the pager is showing it and calls the subclass's lazyLoad
 * whenever it becomes visible to the user.
 */
package com.belromex.newss.fragment;

import android.support.v4.app.Fragment;

/**
 * 页面第一次可见时才加载数据
 */
public abstract class LazyFragment extends Fragment {
	protected boolean isVisible;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
		if (isVisibleToUser) {
			// This runs on every switch to visible, not only the first, so subclasses must guard
			// against repeat loads themselves.
			lazyLoad();
		}
	}

	protected abstract void lazyLoad();
}
