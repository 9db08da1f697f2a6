/*
 * Shows one news category as a paged list with three row layouts, loading from the server once the
 * fragment's view exists and it is visible. Every request goes through requestNews, which parses
 * the JSON reply into NewsItem objects and posts them to the handler with a message code. The
 * handler merges each batch into the NewsList master copy, pushes a fresh copy into NewsAdapter
 * and stops the list's header and footer animations. Load-more appends the page named by
 * pageIndex, pull-to-refresh prepends a batch from a separate endpoint, and a failed first load
 * shows a retry layout. Tapping a row opens the detail screen with that row's data.
 */
package com.belromex.newss.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belromex.newss.NewsDetailsActivity;
import com.belromex.newss.R;
import com.belromex.newss.pulltorefresh.XListView;
import com.belromex.newss.util.HttpUtil;
import com.belromex.newss.util.LogUtil;
import com.belromex.newss.util.ToastUtils;
import com.belromex.newss.util.UsedUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * @class NewsFragment
 * @discription 新闻fragment
 * 
 */
public class NewsFragment extends LazyFragment implements XListView.IXListViewListener {
	@ViewInject(R.id.listview)
	private XListView listView;
	@ViewInject(R.id.progressBar)
	private ProgressBar progressBar;
	@ViewInject(R.id.ll_retry)
	private LinearLayout retryLayout;
	/**
	 * Static so the static ViewHolder can reach them; each onCreateView overwrites them, so all
	 * instances share the values from the most recently built view.
	 */
	private static ImageLoader imageLoader;
	private static DisplayImageOptions displayOptions;
	private NewsList newsList;
	private NewsAdapter adapter;
	/**
	 * Also static for ViewHolder, which uses it to start the detail screen; it holds the activity
	 * of the last view built.
	 */
	private static Activity activity;
	private final String TAG = "NewsFragment";
	/**
	 * Set only after injection; lazyLoad checks it so it never touches views that are still null.
	 */
	private boolean viewCreated;
	private String classId;
	/**
	 * Page to ask for on the next load-more: it starts at 1, becomes 2 after the first page loads
	 * and rises by one on each successful load-more.
	 */
	private int pageIndex = 1;
	/**
	 * Makes lazyLoad send the first-page request at most once per instance; later attempts go
	 * through the retry click.
	 */
	private boolean loadRequested;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.e(TAG, "onCreate=======url=" + classId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frg_news, null);
		x.view().inject(this, view);

		activity = this.getActivity();
		// The fragment must be created with arguments holding "class_id"; the value goes unchanged
		// into every request URL.
		classId = this.getArguments().getString("class_id");
		LogUtil.e(TAG, "NewsFragmentonCreateView+++++++++url==" + classId);
		viewCreated = true;

		imageLoader = ImageLoader.getInstance();
		displayOptions = UsedUtil.getDisplayImageOptions();

		newsList = new NewsList();

		// Pull-to-refresh stays off until the first page succeeds; load-more works from the start.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new NewsAdapter(activity, newsList.copyItems());
		listView.setAdapter(adapter);

		// Starts the first load at once if the fragment is already visible; otherwise nothing
		// happens until lazyLoad is called again.
		lazyLoad();
		return view;
	}

	@Override
	protected void lazyLoad() {
		if (viewCreated && isVisible &&!loadRequested) {
			loadRequested = true;
			progressBar.setVisibility(View.VISIBLE);
			loadFirstPage();
		}
	}

	private void loadFirstPage() {
		RequestParams requestParams = new RequestParams(HttpUtil.News_Home + "&class_id=" + classId + "&show=" + 1);
		// On success it advances pageIndex from 1 to 2, appends the items through message 102,
		// hides the progress bar and turns pull-to-refresh on.
		requestNews(requestParams, USER_REQUEST);
	}

	private void loadNextPage() {
		// With pageIndex at 2 after the first page, successive load-mores ask for show=2, show=3
		// and so on; a reply with status other than 1 ends paging with a no-more footer.
		RequestParams requestParams = new RequestParams(HttpUtil.News_Home + "&class_id=" + classId + "&show=" + pageIndex);
		requestNews(requestParams, UP_PULL);
	}
	
	/**
	 * false hides the spinner and shows the retry layout; true reverses that just before a new
	 * attempt.
	 */
	private void setLoadingState(boolean isSuccessful) {
		if (!isSuccessful) {
			progressBar.setVisibility(View.GONE);
			retryLayout.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			retryLayout.setVisibility(View.GONE);
		}
	}
	
	private void hideProgress() {
		if(progressBar!=null)
			progressBar.setVisibility(View.GONE);
	}

	@Event(value = R.id.ll_retry, type = View.OnClickListener.class)
	private void ll_retryLayoutClick(View v) {
		setLoadingState(true);
		loadFirstPage();
	}

	@Override
	public void onRefresh() {
		LogUtil.e("onRefresh", "on------------Refresh");
		// Refresh uses a different endpoint keyed by the category id rather than a page, and a
		// successful refresh leaves pageIndex unchanged.
		RequestParams mRequestParams = new RequestParams(HttpUtil.News_next_Pull + "&id=" + classId);
		requestNews(mRequestParams, DOWN_PULL);
	}

	@Override
	public void onLoadMore() {
		LogUtil.e("onLoadMore", "on----------LoadMore");
		loadNextPage();
	}

	/**
	 * These codes serve both as request types for requestNews and as handler message codes; the
	 * handler also uses the literals 102 (append a batch) and 109 (refresh failed). As a message,
	 * UP_PULL rebuilds the adapter instead of loading a page.
	 */
	private final int UP_PULL = 101;
	private final int DOWN_PULL = 103;
	private final int DOWN_REFRESH = 104;
	private final int USER_REQUEST = 105;
	private final int REFRESH_COMPLETE = 110;
	private final int FORCE_STOP = 111;
	private final int NET_ERROR = 112;

	// 适配器
	class NewsAdapter extends BaseAdapter {
		/**
		 * Must equal the number of values getItemViewType returns, so a recycled row always comes
		 * from a row with the same layout.
		 */
		final int viewTypeCount = 3;
		final int TYPE_TOP = 0;
		final int TYPE_ONE = 1;
		final int TYPE_THREE = 2;
		List<NewsItem> items = new ArrayList<NewsItem>();
		Context context;
		LayoutInflater inflater;

		public NewsAdapter(Context context, ArrayList<NewsItem> items) {
			this.items = items;
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		/**
		 * Clears and refills the adapter's own list, then redraws; callers pass a fresh copy, so
		 * the adapter never shares storage with NewsList.
		 */
		public void setItems(ArrayList<NewsItem> items) {
			if (this.items!=null) {
				this.items.clear();
				for (NewsItem holder : items) {
					this.items.add(holder);
				}
				this.notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			NewsItem info = items.get(position);
			int type = info.newsType;
			if (type == 1) {
				return TYPE_TOP;
			} else if (type == 2 || type == 4) {
				return TYPE_ONE;
			} else {
				return TYPE_THREE;
			}
		}

		@Override
		public int getViewTypeCount() {
			return viewTypeCount;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			LogUtil.e("tag", "type=" + type + ",convertView=" + convertView);
			ViewHolder vh0 = null;
			ViewHolder vh1 = null;
			ViewHolder vh3 = null;
			// A new row inflates its type's layout and stores an injected holder in the tag; a
			// recycled row reuses that holder, which fits because its view type is the same.
			if (convertView == null) {
				switch (type) {
				case TYPE_TOP:
					convertView = inflater.inflate(R.layout.item_news_topnews, null);
					vh0 = new ViewHolder();
					x.view().inject(vh0, convertView);
					convertView.setTag(vh0);
					break;
				case TYPE_ONE:
					convertView = inflater.inflate(R.layout.item_news_one, null);
					vh1 = new ViewHolder();
					x.view().inject(vh1, convertView);
					convertView.setTag(vh1);
					break;
				case TYPE_THREE:
					convertView = inflater.inflate(R.layout.item_news_three, null);
					vh3 = new ViewHolder();
					x.view().inject(vh3, convertView);
					convertView.setTag(vh3);
					break;
				}
			} else {
				switch (type) {
				case TYPE_TOP:
					vh0 = (ViewHolder) convertView.getTag();
					break;
				case TYPE_ONE:
					vh1 = (ViewHolder) convertView.getTag();
					break;
				case TYPE_THREE:
					vh3 = (ViewHolder) convertView.getTag();
					break;
				}
			}
			final NewsItem info = (NewsItem) getItem(position);
			switch (type) {
			case TYPE_TOP:
				vh0.initview(info);
				break;
			case TYPE_ONE:
				vh1.initview(info);
				break;
			case TYPE_THREE:
				vh3.initview(info);
				break;
			}
			return convertView;
		}

	}

	/**
	 * 
	 * @class ListFooterHolder
	 * @discription 底部时间栏绑定
	 * 
	 */
	class ListFooterHolder {
		@ViewInject(R.id.ll_item)
		LinearLayout itemLayout;
		LinearLayout container;
		@ViewInject(R.id.tv_time)
		TextView timeText;
		@ViewInject(R.id.tv_refresh)
		TextView refreshText;

		/**
		 * Ignores info and shows the moment of binding, formatted by UsedUtil.getTime.
		 */
		public void bindTime(NewsItem info) {
			timeText.setText(UsedUtil.getTime(System.currentTimeMillis()));
		}

	}

	/**
	 * initview copies the row's url, id, title and first image into the holder so the click
	 * handler can pass them on; images load through the fragment's static imageLoader and
	 * displayOptions.
	 */
	public static class ViewHolder {
		@ViewInject(R.id.tv_item_topic)
		TextView topicText;
		@ViewInject(R.id.tv_item_time)
		TextView timeText;
		@ViewInject(R.id.tv_source_item)
		TextView sourceText;
		@ViewInject(R.id.iv_item_score)
		ImageView scoreIcon;
		@ViewInject(R.id.iv_item)
		ImageView image1;
		@ViewInject(R.id.iv_item2)
		ImageView image2;
		@ViewInject(R.id.iv_item3)
		ImageView image3;
		@ViewInject(R.id.iv_video)
		ImageView videoIcon;
		public void initview(NewsItem info) {
			this.articleUrl = info.articleUrl;
			this.contentId = info.contentId;
			this.title = info.title;
			
			if (info.title != null) {
				topicText.setText(info.title);
			}
			if (info.timeText != null) {
				timeText.setText(info.timeText);
			}
			if (!TextUtils.isEmpty(info.extraInfo)) {
				scoreIcon.setVisibility(View.VISIBLE);
			}else {
				scoreIcon.setVisibility(View.GONE);
			}
			if (info.newsType == 4) {
				videoIcon.setVisibility(View.VISIBLE);
			}else {
				videoIcon.setVisibility(View.GONE);
			}
			if (info.copyFrom != null) {
				sourceText.setText(info.copyFrom);
			}
			switch (info.newsType) {
			case 1:
				// Top items load their image only when the URL starts with "http"; imageUrl is
				// stored either way.
				if (info.imageUrl.startsWith("http")) {
					imageLoader.displayImage(info.imageUrl, image1, displayOptions);
				}
				imageUrl = info.imageUrl;
				break;
			case 2:
				imageLoader.displayImage(info.imageUrl, image1, displayOptions);
				imageUrl = info.imageUrl;
				break;
			case 3:
				// Reads all three slots; a slot the reply did not fill stays null.
				imageLoader.displayImage(info.imageUrls[0], image1, displayOptions);
				imageLoader.displayImage(info.imageUrls[1], image2, displayOptions);
				imageLoader.displayImage(info.imageUrls[2], image3, displayOptions);
				imageUrl = info.imageUrls[0];
				break;
			case 4:
				imageLoader.displayImage(info.imageUrl, image1, displayOptions);
				imageUrl = info.imageUrl;
				break;

			default:
				break;
			}
		}

		// 新闻详情点击事件，跳转到详情页
		String articleUrl;
		String contentId;
		String title;
		String imageUrl;
		/**
		 * The request code 1006 goes through the activity's startActivityForResult, so the result
		 * reaches the hosting activity rather than this fragment.
		 */
		@Event(value = R.id.ll_item, type = View.OnClickListener.class)
		private void ll_itemLayoutClick(View view) {
			LogUtil.e("url="+articleUrl);
			Intent intent = new Intent(activity, NewsDetailsActivity.class);
			intent.putExtra("url", articleUrl);
			intent.putExtra("content_id", contentId);
			intent.putExtra("title", title);
			intent.putExtra("imageurl", imageUrl);
			activity.startActivityForResult(intent, 1006);
		}
	}

	
	
	/**
	 * time is in seconds since the epoch and the gap is taken as an absolute value. Example: 90
	 * minutes ago gives afterTime 90 and hours 1, so the hours string with 1; 30 minutes gives the
	 * minute string with 30; 10 minutes gives time_show; 1500 minutes (25 hours) falls to
	 * UsedUtil.getTime.
	 */
	private String formatTime(long time){
		long now = System.currentTimeMillis() / 1000;
		long afterTime = now - time;
		if (afterTime < 0) {
			afterTime = -afterTime;
		}
		afterTime = afterTime / 60;// 得到相差分钟数
		long hours = afterTime / 60;

		if (afterTime < 25) {
			return getResources().getString(R.string.time_show);
		} else if (afterTime < 60) {
			return String.format(getResources().getString(R.string.time_show_minute), afterTime);
		} else {
			if (hours < 24) {
				return String.format(getResources().getString(R.string.time_show_hours), hours);
			} else {
				return UsedUtil.getTime(time);
			}
		}
	}
	// 新闻列表类
	private static final class NewsList {
		ArrayList<NewsItem> items = new ArrayList<NewsItem>();

		synchronized ArrayList<NewsItem> copyItems() {
			ArrayList<NewsItem> result = new ArrayList<NewsItem>();
			result.addAll(items);
			return result;
		}

		// 上拉加载
		synchronized void appendAll(ArrayList<NewsItem> arraylist) {
			for (NewsItem info : arraylist) {
				items.add(info);
			}
		}
		// 下拉刷新
		synchronized void prependAll(ArrayList<NewsItem> arraylist) {
			// Inserting at increasing indexes keeps the batch's order at the top: [A,B] plus [X,Y]
			// gives [X,Y,A,B].
			int index = 0;
			for (NewsItem info : arraylist) {
				items.add(index++, info);
			}
		}

		// 下拉刷新
		synchronized void replaceAll(ArrayList<NewsItem> arraylist) {
			items.clear();
			for (NewsItem info : arraylist) {
				items.add(info);
			}
		}

		synchronized void clear() {
			items.clear();
		}
	}

	// 新闻item类
	private static final class NewsItem {
		String contentId;	//	新闻唯一标识
		String title;	//新闻标题
		String timeText;	//时间
		String extraInfo;
		int newsType;	//新闻类型，2为单图，3为组图，4为视频
		String articleUrl;		//新闻url
		String copyFrom;	//新闻出处
		String rewardMoney;
		/**
		 * Three fixed slots, filled by index from the reply's "imageurl" array.
		 */
		String[] imageUrls = new String[3];	//img url
		String imageUrl;		//img url
	}

	/**
	 * Sends a GET and, on a usable reply, posts the parsed batch to the handler; requestType
	 * decides which message is sent and how pageIndex and the views change.
	 */
	private void requestNews(RequestParams requestParams, final int requestType) {
		x.http().get(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					LogUtil.e("tag", result);
					// Any missing key or wrong type in the envelope or in any item throws
					// JSONException: the whole batch is dropped and the reply is handled as a
					// failed load.
					JSONObject jsonObject = new JSONObject(result);
					// 获取status，prompt，data
					int dataStatus = jsonObject.getInt("status");
					// The value is not used, but the key is still required because getString
					// throws when it is missing.
					jsonObject.getString("prompt");
					// status 1 means the reply carries data; otherwise load-more stops paging, the
					// first load shows retry and a refresh reports failure through 109.
					if (dataStatus == 1) {
						ArrayList<NewsItem> infos = new ArrayList<NewsItem>();
						JSONArray dataArray = jsonObject.getJSONArray("data");
						for (int i = 0; i < dataArray.length(); i++) {
							NewsItem info = new NewsItem();
							info.contentId = dataArray.getJSONObject(i).getString("content_id");	//	新闻唯一标识
							info.copyFrom = dataArray.getJSONObject(i).getString("copyfrom");	//新闻出处
							info.extraInfo = dataArray.getJSONObject(i).getString("fxyj");
							// URLs arrive with "&amp;" entities, which are turned back into "&"
							// before loading.
							info.imageUrl = dataArray.getJSONObject(i).getString("image").replace("&amp;", "&");		//img url
							JSONArray urlArray = dataArray.getJSONObject(i).getJSONArray("imageurl");
							for (int j = 0; j < urlArray.length(); j++) {
								String url = urlArray.getString(j).replace("&amp;", "&");
								info.imageUrls[j] = url;
							}
							
							info.newsType = dataArray.getJSONObject(i).getInt("newstype");	//新闻类型，2为单图，3为组图，4为视频
							info.rewardMoney = dataArray.getJSONObject(i).getString("r_money");
							long time = dataArray.getJSONObject(i).getLong("time");
							info.timeText = formatTime(time);	//格式化后的时间
							info.title = dataArray.getJSONObject(i).getString("title");	//新闻标题
							info.articleUrl = dataArray.getJSONObject(i).getString("arturl");	//新闻url
							// Items of any other type are still fully parsed, so their missing
							// keys still fail the batch, but they are not shown.
							if (info.newsType==4 || info.newsType==2 || info.newsType==3 || info.newsType==1) {
								infos.add(info);
							}
						}
						LogUtil.e("holderInfoList=" + infos.size());
						if (requestType == UP_PULL) {
							pageIndex++;
							handler.sendMessage(handler.obtainMessage(102, infos));
						} else if (requestType == DOWN_PULL) {
							handler.sendMessage(handler.obtainMessage(DOWN_PULL, infos));
						} else if (requestType == DOWN_REFRESH) {
							pageIndex = 1;
							handler.sendMessage(handler.obtainMessage(DOWN_REFRESH, infos));
						} else if (requestType == USER_REQUEST) {
							pageIndex++;
							handler.sendMessage(handler.obtainMessage(102, infos));
							hideProgress();
							listView.setPullRefreshEnable(true);
						}
					} else {
						if (requestType == UP_PULL) {
							handler.sendMessage(handler.obtainMessage(FORCE_STOP));
						} else if (requestType == USER_REQUEST) {
							setLoadingState(false);
						} else {
							handler.sendMessage(handler.obtainMessage(109));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onError(e, false);
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// Every failure, including parse errors passed on from onSuccess, shows the
				// service-error toast, then ends the matching request: refresh reports failure,
				// load-more sets the failure footer and the first load shows retry.
				ToastUtils.showLongToast(activity, getResources().getString(R.string.service_error));
				if (requestType == DOWN_PULL || requestType == DOWN_REFRESH) {
					handler.sendMessage(handler.obtainMessage(109));
				} else if (requestType == UP_PULL) {
					handler.sendMessage(handler.obtainMessage(NET_ERROR));
				} else if (requestType == USER_REQUEST) {
					setLoadingState(false);
				}
			}

			@Override
			public void onCancelled(org.xutils.common.Callback.CancelledException arg0) {
				Toast.makeText(x.app(), "cancelled", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinished() {

			}
		});
	}

	/**
	 * All list and adapter updates happen here; each branch ends by stopping the header and footer
	 * animations, directly or through REFRESH_COMPLETE.
	 */
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UP_PULL:
				// Builds a new adapter from a copy of the whole list; 102 and DOWN_REFRESH send
				// this only when no adapter exists.
				adapter = new NewsAdapter(activity, newsList.copyItems());
				listView.setAdapter(adapter);
				handler.sendEmptyMessage(REFRESH_COMPLETE);
				break;
			case DOWN_PULL:
				ArrayList<NewsItem> newInfos = (ArrayList<NewsItem>) msg.obj;
				newsList.prependAll(newInfos);
				if (adapter!=null) {
					adapter.setItems(newsList.copyItems());
				}
				// The toast reports the size of the new batch, not of the whole list.
				ToastUtils.showLongToast(activity, String.format(activity.getResources().getString(R.string.news_loading_num), newInfos.size()));
				handler.sendEmptyMessage(REFRESH_COMPLETE);
				break;
			case DOWN_REFRESH:
				// Drops every current item and keeps only the new batch.
				newsList.replaceAll((ArrayList<NewsItem>) msg.obj);
				if (adapter!=null) {
					adapter.setItems(newsList.copyItems());
					handler.sendEmptyMessage(REFRESH_COMPLETE);
				}else {
					handler.sendEmptyMessage(UP_PULL);
				}
				break;
			case 102:
				// 第一次是这里
				newsList.appendAll((ArrayList<NewsItem>) msg.obj);
				if (adapter!=null) {
					adapter.setItems(newsList.copyItems());
					handler.sendEmptyMessage(REFRESH_COMPLETE);
				}else {
					handler.sendEmptyMessage(UP_PULL);
				}
				break;
			// Same cleanup as REFRESH_COMPLETE plus a failure toast.
			case 109:
				listView.stopRefresh();
				listView.stopLoadMore();
				listView.setRefreshTime(getResources().getString(R.string.xlistview_header_hint_time));
				ToastUtils.showLongToast(activity, getResources().getString(R.string.xlistview_header_hint_faile));
				break;
			case REFRESH_COMPLETE:
				listView.stopRefresh();
				listView.stopLoadMore();
				listView.setRefreshTime(getResources().getString(R.string.xlistview_header_hint_time));
				break;
			// FORCE_STOP and NET_ERROR differ only in the footer text, no more items versus a
			// failed load.
			case FORCE_STOP:
				listView.stopRefresh();
				listView.stopLoadMore();
				listView.setRefreshTime(getResources().getString(R.string.xlistview_header_hint_time));
				listView.setFooterText(getResources().getString(R.string.xlistview_footer_hint_no_more));
				break;
			case NET_ERROR:
				listView.stopRefresh();
				listView.stopLoadMore();
				listView.setRefreshTime(getResources().getString(R.string.xlistview_header_hint_time));
				listView.setFooterText(getResources().getString(R.string.xlistview_footer_hint_faile));
				break;
			}
		}

	};
}
