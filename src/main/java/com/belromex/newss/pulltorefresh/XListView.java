/*
 * ListView with a pull-down refresh header and a footer that loads more on an upward pull or a
 * tap; the pull gestures are handled in onTouchEvent. Dragging at the top changes the header
 * content height, damped by OFFSET_RATIO, and dragging at the bottom grows footerPull. On release,
 * a header taller than headerThreshold starts a refresh and a footer pull beyond
 * PULL_LOAD_MORE_DELTA starts a load, and each is reported to the IXListViewListener. The
 * refreshing and loading flags block new triggers until the owner calls stopRefresh or
 * stopLoadMore.
 */
package com.belromex.newss.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belromex.newss.R;

/**
 * 下拉刷新、上拉加载更多的 ListView
 */
public class XListView extends ListView {
	/**
	 * Finger travel is divided by this, so an 18px drag moves the header 10px.
	 */
	private static final float OFFSET_RATIO = 1.8f;
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private IXListViewListener listener;
	private float lastY = -1;

	private View headerContent;
	/**
	 * Natural height of the header content, read before the header is collapsed; dragging past it
	 * arms a refresh.
	 */
	private int headerThreshold;
	private TextView headerHint;
	private TextView headerTime;
	private boolean enablePullRefresh = true;
	private boolean refreshing = false;

	private View footerView;
	private TextView footerHint;
	private boolean enablePullLoad;
	private boolean loading = false;
	private int footerPull;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View headerView = inflater.inflate(R.layout.xlistview_header, null);
		headerContent = headerView.findViewById(R.id.xlistview_header_content);
		headerThreshold = headerContent.getLayoutParams().height;
		headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		addHeaderView(headerView);
		// Collapsed only after its natural height has been saved above.
		setHeaderHeight(0);

		footerView = inflater.inflate(R.layout.xlistview_footer, null);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		if (enable) {
			footerHint.setText(R.string.xlistview_footer_hint_normal);
			if (getFooterViewsCount() == 0) {
				addFooterView(footerView);
			}
		} else if (getFooterViewsCount() > 0) {
			removeFooterView(footerView);
		}
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			headerHint.setText(R.string.xlistview_header_hint_normal);
		}
		// Runs even when no refresh is active, so it also collapses a partly pulled header.
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		if (loading) {
			loading = false;
			footerHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void setFooterText(String text) {
		footerHint.setText(text);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	private int getHeaderHeight() {
		return headerContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		// Clamped so that an upward drag closes the header but never gives it a negative height.
		lp.height = Math.max(height, 0);
		headerContent.setLayoutParams(lp);
	}

	private void startLoadMore() {
		if (enablePullLoad && !loading) {
			loading = true;
			footerHint.setText(R.string.xlistview_header_hint_loading);
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Gives the gesture a starting point when this view missed the ACTION_DOWN.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (enablePullRefresh && !refreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// Example: a header at 40 with deltaY 18 gives 40 + 18 / 1.8 = 50; a negative
				// delta shrinks it the same way.
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RATIO));
				headerHint.setText(getHeaderHeight() > headerThreshold ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				// Consuming the move keeps the list from scrolling while the header is being
				// dragged.
				return true;
			} else if (enablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (footerPull > 0 || deltaY < 0)) {
				// deltaY is negative on an upward drag, so footerPull grows: 20 - (-36 / 1.8) =
				// 40.
				footerPull = Math.max((int) (footerPull - deltaY / OFFSET_RATIO), 0);
				footerHint.setText(footerPull > PULL_LOAD_MORE_DELTA ? R.string.xlistview_footer_hint_ready
						: R.string.xlistview_footer_hint_normal);
			}
			break;
		default:
			lastY = -1;
			if (getHeaderHeight() > 0) {
				// Past the threshold the header snaps to its natural height and stays open while
				// the refresh runs.
				if (getHeaderHeight() > headerThreshold && enablePullRefresh && !refreshing) {
					refreshing = true;
					headerHint.setText(R.string.xlistview_header_hint_loading);
					setHeaderHeight(headerThreshold);
					if (listener != null) {
						listener.onRefresh();
					}
				} else if (!refreshing) {
					setHeaderHeight(0);
				}
			}
			if (footerPull > PULL_LOAD_MORE_DELTA) {
				startLoadMore();
			}
			footerPull = 0;
			break;
		}
		// Every event except a header drag still reaches ListView, so scrolling and item clicks
		// keep working.
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
