/*
 * Shows the user's favourited cars in a pull-to-refresh list, loading them page by page through
 * UserManager and drawing each row with Volley network images held in a 10 MB in-memory cache.
 * onUpdateData reloads page 1 and replaces the shared mFavCarList, while LoadMoreData appends the
 * next page when the last row becomes visible. Both parse the returned JSON into FavCar rows and
 * finish through updateListView. The adapter reads the same list object the activity fills, so
 * every change to it is followed by notifyDataSetChanged. An edit toggle reveals a per-row delete
 * control that cancels a favourite after confirmation and drops the row locally.
 */
package com.vallerio.gongpingjia.activity.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.activity.detail.CarDetailActivity;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.widget.ConfirmDialog;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFavActivity extends BaseActivity {
	/**
	 * Same object as this, kept so inner listeners can pass the activity where a Context is
	 * needed, as the LoadingDialog does.
	 */
	private UserFavActivity mySelf = this;
	private PullToRefreshListView mPullToRefreshListView = null;

	private ImageLoader mImageLoader = null;
	private TextView mLoading = null;
	private boolean mIsLoadingMore;

	/**
	 * Becomes false once a reply reports a page_num equal to the page just loaded; LoadMoreData
	 * then only shows a tip.
	 */
	private boolean mHasMore;
	/**
	 * Last page requested; each refresh resets it to 1, and it is rolled back when a next page
	 * fails or comes back empty.
	 */
	private int mPage;
	private LoadingDialog loadingDialog;

	private FavCarListAdapter mAdapter = null;
	/**
	 * Single backing list, handed by reference to mAdapter; item clicks subtract one from the
	 * click position to index it.
	 */
	private List<FavCar> mFavCarList;
	/**
	 * Prefix joined with each row's car_thumbnail to form the image address; it is built once in
	 * onCreate.
	 */
	private String url = null;

	private ListView mListView = null;
	private UserManager mUserManager = null;

	private Button mBackImg = null;
	private ImageView no_message;
	private TextView actionTextView = null;
	/**
	 * Tracks the edit toggle; the adapter's editMode mirrors it as 1 when true and -1 when false.
	 */
	private boolean isDel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_userfav);
		initBase(mySelf);

		// Starts true so that reaching the last visible item cannot request page 2 before page 1
		// has arrived; updateListView clears it when the list is non-empty, and an empty or failed
		// next page clears it too.
		mIsLoadingMore = true;
		mHasMore = true;
		mPage = 1;

		mUserManager = new UserManager();
		// The instance returned by LoadUserInfo replaces the one just created and serves every
		// later collection request.
		mUserManager = mUserManager.LoadUserInfo();

		url = "http://images.example"
				+ GPJApplication.getInstance().getApiUrlFromMeta(
						"car_thumbnail_img");
		mFavCarList = new ArrayList<FavCar>();

		// A new queue and cache are made for each activity instance, so cached thumbnails do not
		// outlive it.
		RequestQueue mQueue = Volley.newRequestQueue(this);
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		mAdapter = new FavCarListAdapter(UserFavActivity.this, mFavCarList);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list);
		mLoading = (TextView) findViewById(R.id.loadingInfo);
		mBackImg = (Button) findViewById(R.id.backImg);

		mPullToRefreshListView.setScrollingWhileRefreshingEnabled(false);
		// Only a pull from the top triggers onRefresh; reaching the bottom is left to the
		// last-item listener for paging.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		no_message = (ImageView) findViewById(R.id.no_message);
		actionTextView = (TextView) findViewById(R.id.action);

		mBackImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The refresh time becomes the header's last-updated label before page 1
						// is requested.
						String label = DateUtils.formatDateTime(
								UserFavActivity.this,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						onUpdateData();
					}
				});

		mPullToRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						LoadMoreData();
					}
				});

		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Click positions run one ahead of the list index, so position 1 opens
				// mFavCarList.get(0); car_id travels as a string extra named id.
				intent.putExtra("id", String.valueOf(mFavCarList
						.get(position - 1).car_id));
				intent.setClass(UserFavActivity.this, CarDetailActivity.class);
				startActivity(intent);
				GPJApplication.getInstance().setClose(true);
			}
		});

		// A placeholder row is shown before setRefreshing and then removed again; the refresh
		// callback fills the list.
		FavCar carSource = new FavCar();
		mFavCarList.add(carSource);
		mAdapter.notifyDataSetChanged();
		mPullToRefreshListView.setRefreshing();
		mFavCarList.clear();
		mAdapter.notifyDataSetChanged();
		onUpdateData();

		actionTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles edit mode. Rows are redrawn so that every visible delete control follows
				// the new editMode.
				if (isDel) {
					isDel = false;
					actionTextView.setText("编辑");
					mAdapter.setEditMode(-1);
					mAdapter.notifyDataSetChanged();
				} else {
					isDel = true;
					actionTextView.setText("完成");
					mAdapter.setEditMode(1);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// A set application-wide flag asks this screen to refresh when it returns; clearing it
		// right away means one refresh per request.
		if (GPJApplication.getInstance().isRefreshFather()) {
			mPullToRefreshListView.setRefreshing();
			GPJApplication.getInstance().setRefreshFather(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// finish comes before overridePendingTransition so the slide animation applies to this
		// exit, and super.onBackPressed runs last.
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		super.onBackPressed();
	}

	/**
	 * Volley's ImageLoader consults getBitmap before fetching and hands decoded results to
	 * putBitmap, so rows showing the same image reuse one Bitmap.
	 */
	public class BitmapCache implements ImageLoader.ImageCache {
		private LruCache<String, Bitmap> mCache;

		public BitmapCache() {
			int maxSize = 10 * 1024 * 1024;
			mCache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					// Entries are weighed in bytes as rowBytes times height: a 200 by 150
					// ARGB_8888 bitmap is 800 times 150, 120,000 bytes, so about 87 fit in the
					// 10,485,760-byte limit before the least recently used are evicted.
					return value.getRowBytes() * value.getHeight();
				}
			};
		}

		@Override
		public Bitmap getBitmap(String url) {
			return mCache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}

	}

	/**
	 * Row adapter over the activity's list; it never adds rows, and only the delete flow removes
	 * them, by position.
	 */
	public class FavCarListAdapter extends BaseAdapter {

		Context context;

		private float x;
		private float ux;
		private Button delBtn;

		private final List<FavCar> mFavCarList;

		private FavCarListAdapter mySelfAdapter = this;
		/**
		 * Negative hides the row delete controls, positive shows them; rows start without them.
		 */
		private int editMode = -1;

		public FavCarListAdapter(Context context, List<FavCar> mFavCarList) {
			this.context = context;
			this.mFavCarList = mFavCarList;
		}

		@Override
		public int getCount() {

			return mFavCarList.size();
		}

		public int getEditMode() {
			return editMode;
		}

		public void setEditMode(int editMode) {
			this.editMode = editMode;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			CarSourceViewHolder holder = null;
			// Rows are inflated once and then recycled; the holder stored as the tag spares
			// repeated findViewById calls on reused views.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.list_userfav_item, null);

				holder = new CarSourceViewHolder();
				holder.carSourceImage = (NetworkImageView) convertView
						.findViewById(R.id.carSourceImage);
				holder.carSourceTitle = (TextView) convertView
						.findViewById(R.id.carSourceTitle);
				holder.carSourcePrice = (TextView) convertView
						.findViewById(R.id.carSourcePrice);
				holder.carSourceMile = (TextView) convertView
						.findViewById(R.id.carSourceMile);
				holder.carSourceTime = (TextView) convertView
						.findViewById(R.id.carSourceTime);
				holder.carSourceYear = (TextView) convertView
						.findViewById(R.id.carSourceYear);
				holder.delete = (LinearLayout) convertView
						.findViewById(R.id.delete_layout);

				convertView.setTag(holder);

			} else {
				holder = (CarSourceViewHolder) convertView.getTag();
			}

			// Any positive editMode shows the delete control on every row. The edit toggle
			// switches editMode between 1 and -1.
			if (getEditMode() > 0) {
				holder.delete.setVisibility(View.VISIBLE);
			} else {
				holder.delete.setVisibility(View.GONE);
			}

			holder.carSourceTitle.setText(mFavCarList.get(position).car_title);
			holder.carSourcePrice.setText("￥"
					+ mFavCarList.get(position).car_price);
			holder.carSourceMile.setText(mFavCarList.get(position).car_mile
					+ " 万公里");
			holder.carSourceTime.setText("收藏时间："
					+ mFavCarList.get(position).update_on);
			holder.carSourceYear.setText(mFavCarList.get(position).car_year
					+ "年上牌");
			holder.carSourceImage.setImageUrl(
					mFavCarList.get(position).url + "?imageView2/0/w/200/h/150",
					mImageLoader);
			// A new listener is set on every bind so the captured position matches the row now
			// shown, not the one the recycled view held before.
			holder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfirmDialog dialog = new ConfirmDialog(context,
							"确定取消收藏吗？", new Handler() {
								@Override
								public void handleMessage(Message msg) {
									// Only a message whose what is 1 starts the cancel; any other
									// leaves the favourite untouched.
									if (msg.what == 1) {
										loadingDialog = new LoadingDialog(
												mySelf, "取消收藏...");
										loadingDialog.show();

										// The favourite is cancelled by its car_id, not by
										// collect_id.
										mUserManager
												.CancelUserCollection(
														String.valueOf(mFavCarList
																.get(position).car_id),
														null,
														new UserManager.OnCancelUserCollectionResponse() {

															@Override
															public void onCancelSuccess() {
																// After a successful cancel, page 1 is fetched again
																// only to learn whether any favourites remain; its
																// rows are not copied into the list.
																mUserManager
																		.GetUserCollectionList(
																				"1",
																				new UserManager.OnGetUserCollectionListResponse() {

																					@Override
																					public void onGetListSucess(
																							int page_num,
																							JSONArray jsonArray) {
																						loadingDialog
																								.dismiss();
																						// The row is removed locally by the bound position,
																						// whatever page 1 returned.
																						mFavCarList
																								.remove(position);
																						// An empty page 1 means nothing is left, so the
																						// empty image shows and the edit action is hidden.
																						if (jsonArray
																								.length() == 0) {
																							no_message
																									.setVisibility(View.VISIBLE);
																							actionTextView
																									.setEnabled(false);
																							actionTextView
																									.setClickable(false);
																							actionTextView
																									.setVisibility(View.INVISIBLE);

																						}
																						mySelfAdapter
																								.notifyDataSetChanged();
																					}

																					@Override
																					public void onGetListError(
																							String errorMessage) {
																						loadingDialog
																								.dismiss();
																						// In this path the row stays in the list, since
																						// removal happens only on a successful re-fetch.
																						showTips(
																								4,
																								"取消收藏失败");

																					}
																				});

															}

															@Override
															public void onCancelError(
																	String errorMessage) {
																loadingDialog
																		.dismiss();
																showTips(
																		4,
																		errorMessage);

															}
														});

									}
								}
							});
					dialog.show();
				}
			});

			return convertView;
		}

		public final class CarSourceViewHolder {
			public NetworkImageView carSourceImage;
			public TextView carSourceTitle;
			public TextView carSourcePrice;
			public TextView carSourceMile;
			public TextView carSourceTime;
			public TextView carSourceYear;
			public LinearLayout delete;
		}
	}

	/**
	 * One parsed favourite; url stays null when the thumbnail is missing.
	 */
	public final class FavCar {
		public int collect_id;
		public int car_id;
		public String update_on;

		public String car_title;
		public String car_price;
		public String car_mile;
		public String car_thumbnail;
		public String car_year;
		public String url;
	}

	public void updateListView() {
		// An empty list leaves the refresh indicator and mIsLoadingMore as they are and only hides
		// the edit action; a list with rows shows it again.
		if (mFavCarList.size() != 0) {
			mAdapter.notifyDataSetChanged();
			mPullToRefreshListView.onRefreshComplete();
			mIsLoadingMore = false;
			actionTextView.setEnabled(true);
			actionTextView.setClickable(true);
			actionTextView.setVisibility(View.VISIBLE);
		} else {
			actionTextView.setEnabled(false);
			actionTextView.setClickable(false);
			actionTextView.setVisibility(View.INVISIBLE);
		}

	}

	private void onUpdateData() {
		// A refresh restarts paging from page 1 and assumes more pages until a reply says
		// otherwise.
		mPage = 1;
		mHasMore = true;
		no_message.setVisibility(View.GONE);

		mPullToRefreshListView.setRefreshing();
		mUserManager.GetUserCollectionList(String.valueOf(mPage),
				new UserManager.OnGetUserCollectionListResponse() {
					@Override
					public void onGetListSucess(int page_num,
							JSONArray jsonArray) {
						// Old rows are dropped only once a reply arrives, so a failed refresh
						// keeps the previous list on screen.
						mFavCarList.clear();
						mAdapter.notifyDataSetChanged();
						mPullToRefreshListView.onRefreshComplete();
						try {
							// An empty page 1 returns before updateListView, so mIsLoadingMore
							// keeps its value; after onCreate it stays true and paging stays
							// blocked.
							if (jsonArray.length() == 0) {
								no_message.setVisibility(View.VISIBLE);
								mPullToRefreshListView.onRefreshComplete();
								if (mFavCarList.size() == 0) {
									actionTextView.setEnabled(false);
									actionTextView.setClickable(false);
									actionTextView
											.setVisibility(View.INVISIBLE);
								}
								return;
							}

							for (int i = 0; i < jsonArray.length(); i++) {
								FavCar carSrc = new FavCar();
								JSONObject object = jsonArray.getJSONObject(i);
                                // getInt and getString throw JSONException when a key is absent,
                                // which jumps to the catch with the rows read so far kept in the
                                // list.
                                carSrc.collect_id = object.getInt("collect_id");
								carSrc.car_id = object.getInt("car_id");
								carSrc.update_on = object.getString("updated_on");
								carSrc.car_thumbnail = object.getString("car_thumbnail");
								carSrc.car_title = object.getString("car_title");
								carSrc.car_price = object.getString("car_price");
                                // A car_mile of "None" becomes an empty string, so the row shows
                                // only the unit text.
                                carSrc.car_mile = object.getString("car_mile").equals("None") ? "" : object.getString("car_mile");
								carSrc.car_year = object.getString("car_year");
								// getString yields the text "null" for a JSON null, so such rows
								// keep url null.
								if (carSrc.car_thumbnail != null && !carSrc.car_thumbnail.equals("null")) {
									carSrc.url = url + carSrc.car_thumbnail;
								}
								mFavCarList.add(carSrc);
							}
							// A reply of page_num 3 after page 1 keeps mHasMore true, and
							// LoadMoreData stops after it has asked for page 3.
							if (page_num == mPage) {
								mHasMore = false;
							}
						} catch (JSONException e) {
							// A malformed row shows the empty image even over rows already parsed;
							// updateListView then brings back the edit action if any rows exist.
							Util.LogE(e.getMessage());
							no_message.setVisibility(View.VISIBLE);
							mPullToRefreshListView.onRefreshComplete();
							if (mFavCarList.size() == 0) {
								actionTextView.setEnabled(false);
								actionTextView.setClickable(false);
								actionTextView.setVisibility(View.INVISIBLE);
							}
							updateListView();
							return;
						}
						updateListView();
					}

					@Override
					public void onGetListError(String errorMessage) {
						// A failed refresh keeps the existing rows with mPage at 1 and only stops
						// the indicator.
						showTips(4, errorMessage);
						mPullToRefreshListView.onRefreshComplete();
						if (mFavCarList.size() == 0) {
							actionTextView.setEnabled(false);
							actionTextView.setClickable(false);
							actionTextView.setVisibility(View.INVISIBLE);
						}
					}
				});
	}

	private void LoadMoreData() {
		// The footer is shown only when a page is requested; when no page is left the tip shows
		// instead.
		if (!mHasMore) {
			showTips(4, "没有更多了");
			mLoading.setVisibility(View.INVISIBLE);
		} else if (!mIsLoadingMore && mHasMore) {
			mLoading.setVisibility(View.VISIBLE);
			mIsLoadingMore = true;

			// The page number is advanced before the request is sent. On an empty or failed reply
			// it is rolled back and mIsLoadingMore cleared, so the next scroll asks again; a
			// malformed page keeps the rows parsed before the bad one.
			mPage++;
			mUserManager.GetUserCollectionList(String.valueOf(mPage),
					new UserManager.OnGetUserCollectionListResponse() {
						@Override
						public void onGetListSucess(int page_num,
								JSONArray jsonArray) {
							// The footer hides as soon as any reply arrives, empty or not.
							mLoading.setVisibility(View.INVISIBLE);
							try {
								if (jsonArray.length() == 0) {
									showTips(4, "暂无数据");
									mIsLoadingMore = false;
									mPage--;
									mPullToRefreshListView.onRefreshComplete();
									if (mFavCarList.size() == 0) {
										actionTextView.setEnabled(false);
										actionTextView.setClickable(false);
										actionTextView
												.setVisibility(View.INVISIBLE);
									}
									return;
								}

								for (int i = 0; i < jsonArray.length(); i++) {
									FavCar carSrc = new FavCar();
									JSONObject object = jsonArray
											.getJSONObject(i);
									// Same field mapping as onUpdateData, but rows are appended
									// after the existing ones instead of replacing them.
									carSrc.collect_id = object.getInt("collect_id");
									carSrc.car_id = object.getInt("car_id");
									carSrc.update_on = object.getString("updated_on");
									carSrc.car_thumbnail = object.getString("car_thumbnail");
									carSrc.car_title = object.getString("car_title");
									carSrc.car_price = object.getString("car_price");
                                    carSrc.car_mile = object.getString("car_mile").equals("None") ? "" : object.getString("car_mile");
									carSrc.car_year = object.getString("car_year");
									if (carSrc.car_thumbnail != null
											&& !carSrc.car_thumbnail
													.equals("null")) {
										carSrc.url = url + carSrc.car_thumbnail;
									}
									mFavCarList.add(carSrc);
								}

								// For example, page_num 2 on the second page sets mHasMore false,
								// so the next scroll only shows the tip.
								if (page_num == mPage) {
									mHasMore = false;
								}
							} catch (JSONException e) {
								// Unlike the empty and error cases, mPage is not rolled back here,
								// so the next request asks for the page after the malformed one.
								Util.LogE(e.getMessage());
								showTips(4, "暂无数据");
								mLoading.setVisibility(View.INVISIBLE);
								if (mFavCarList.size() == 0) {
									actionTextView.setEnabled(false);
									actionTextView.setClickable(false);
									actionTextView
											.setVisibility(View.INVISIBLE);
								}
								updateListView();
								return;
							}
							updateListView();
						}

						@Override
						public void onGetListError(String errorMessage) {
							showTips(4, errorMessage);
							mLoading.setVisibility(View.INVISIBLE);
							mIsLoadingMore = false;
							mPage--;
							mPullToRefreshListView.onRefreshComplete();
							if (mFavCarList.size() == 0) {
								actionTextView.setEnabled(false);
								actionTextView.setClickable(false);
								actionTextView.setVisibility(View.INVISIBLE);
							}
						}
					});
		}
	}

}
