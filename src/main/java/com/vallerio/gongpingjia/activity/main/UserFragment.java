/*
 * Shows the account page: the login state, the phone number or dealer name, and shortcuts to
 * favourites, subscriptions, and the user's own and recommended cars. onCreateView binds the
 * views, wires the click handlers and then calls initView, which loads the saved user through
 * UserManager and picks the logged-out, plain-user or appraiser layout. The login screen is
 * launched with request code USER_FRGMT, and a RESULT_OK reply runs initView again. Logout clears
 * the stored UserManager object and puts the widgets back into the logged-out layout.
 */
package com.vallerio.gongpingjia.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.global.GPJApplication;
import com.vallerio.gongpingjia.utility.PreferenceUtils;
import com.readystatesoftware.viewbadger.BadgeView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends Fragment {
	/**
	 * Request code for every login launch here, so onActivityResult can tell those replies apart.
	 */
	static final public int USER_FRGMT = 28;

	/**
	 * These match the Activity result values (-1 and 0), and onActivityResult uses them as switch
	 * labels; only RESULT_OK is acted on.
	 */
	static final public int RESULT_OK = -1;
	static final public int RESULT_CANCELED = 0;

	/**
	 * Shared by all handlers. initView replaces it with the loaded user, which can be null when
	 * nothing is stored.
	 */
	private UserManager mUserManager = null;

	/**
	 * Text shown in phoneTextView; logout puts this same placeholder back.
	 */
	public String phone = "未登录";
	public TextView phoneTextView = null;
	private Button logoutButton = null;
	private Button loginButton = null;
	private ImageView mFavImageView = null;
	private ImageView mSubImageView = null;
	private ImageView mMyCarsImageView = null;
	private ImageView mRecmdCarsImageView = null;
	private ImageView mAvatarImageView = null;

	/**
	 * Badges sit on the car image views and show the counts from dealer info. They are hidden for
	 * plain users and after logout.
	 */
	private BadgeView mMyCarsBadge = null;
	private BadgeView mRecmdCarsBadge = null;

	private TextView coinTextView = null;

	private LinearLayout userfuncGroup = null;
	private LinearLayout dealerfuncGroup = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GPJApplication.getInstance();
		// This manager only lasts until onCreateView runs initView, which replaces it before any
		// click handler can fire.
		mUserManager = new UserManager(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user, container, false);

		phoneTextView = (TextView) view.findViewById(R.id.phoneTextView);
		logoutButton = (Button) view.findViewById(R.id.logoutButton);
		loginButton = (Button) view.findViewById(R.id.loginButton);

		// The view starts in the logged-out layout, and initView switches it over if a stored
		// login is found.
		logoutButton.setVisibility(View.INVISIBLE);
		loginButton.setVisibility(View.VISIBLE);

		mFavImageView = (ImageView) view.findViewById(R.id.favImageView);
		mSubImageView = (ImageView) view.findViewById(R.id.rssImageView);
		mMyCarsImageView = (ImageView) view.findViewById(R.id.mycarsImageView);
		mRecmdCarsImageView = (ImageView) view.findViewById(R.id.recmdcarsImageView);
		mAvatarImageView = (ImageView) view.findViewById(R.id.avatar);

		mMyCarsBadge = new BadgeView(getActivity(), mMyCarsImageView);
		mRecmdCarsBadge = new BadgeView(getActivity(), mRecmdCarsImageView);

		coinTextView = (TextView) view.findViewById(R.id.coinTextView);

		userfuncGroup = (LinearLayout) view.findViewById(R.id.userfuncGroup);
		dealerfuncGroup = (LinearLayout) view.findViewById(R.id.dealerfuncGroup);

		// Both function groups stay hidden until initView knows the user's role.
		userfuncGroup.setVisibility(View.GONE);
		dealerfuncGroup.setVisibility(View.GONE);

		mFavImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), UserFavActivity.class);
				startActivity(intent);
			}
		});
		mSubImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), UserSubActivity.class);
				startActivity(intent);
			}
		});
		mMyCarsImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This checks the application-wide login flag, not mUserManager.
				if (GPJApplication.getInstance().isLogin() == true) {
					startActivity(new Intent().setClass(getActivity(), MyCarActivity.class));
				} else {
					Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
					startActivity(new Intent().setClass(getActivity(), LoginActivity.class));
				}
			}
		});
		mRecmdCarsImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GPJApplication.getInstance().isLogin() == true) {
					startActivity(new Intent().setClass(getActivity(), RecmdCarActivity.class));
				} else {
					Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
					startActivity(new Intent().setClass(getActivity(), LoginActivity.class));
				}
			}
		});
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On success, the fields and the stored UserManager are cleared, so the next
				// initView finds no login. On error, only a toast appears and the layout is left
				// as it was.
				mUserManager.Logout(new UserManager.OnLogoutResponse() {
					@Override
					public void onLogoutSuccess() {
						phone = "未登录";
						phoneTextView.setText(phone);
						Toast.makeText(getActivity(), "已退出登录。", Toast.LENGTH_SHORT).show();

						PreferenceUtils mPreferenceUtils = new PreferenceUtils(getActivity());
						mPreferenceUtils.clearObject(UserManager.class);

						logoutButton.setVisibility(View.INVISIBLE);
						loginButton.setVisibility(View.VISIBLE);

						mMyCarsBadge.setVisibility(View.GONE);
						mRecmdCarsBadge.setVisibility(View.GONE);

						userfuncGroup.setVisibility(View.GONE);
						dealerfuncGroup.setVisibility(View.GONE);
					}

					@Override
					public void onLogoutError(String errorMessage) {
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), LoginActivity.class);
				// Starting the activity from the fragment routes the reply to this fragment's
				// onActivityResult.
				startActivityForResult(intent, USER_FRGMT);
			}
		});

		// Runs last because initView touches every view bound above.
		initView();

		return view;
	}

	private void initView() {
		// The loaded result replaces mUserManager. A null result or a missing phone is treated as
		// "no stored login", and the login screen is opened straight away. The load goes through a
		// fresh manager, since a null result from an earlier call has replaced mUserManager.
		mUserManager = new UserManager(getActivity()).LoadUserInfo();
		if (mUserManager == null) {
			LoginRequest();
		} else if (mUserManager.getPhone() == null) {
			LoginRequest();
		} else {
			logoutButton.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.INVISIBLE);

			phone = mUserManager.getPhone();
			phoneTextView.setText(phone);

			// Only an is_appraiser of exactly "y" (what the login stores) marks a dealer's
			// appraiser; any other value takes the plain-user branch below.
			if (mUserManager.getIsAppraiser().equals("y")) {
				coinTextView.setVisibility(View.VISIBLE);
				mAvatarImageView.setImageResource(R.drawable.icon_default);
				// Appraisers see the dealer name, which overwrites the phone number set just
				// before.
				phoneTextView.setText(mUserManager.getDealer_name());
				
				userfuncGroup.setVisibility(View.VISIBLE);
				dealerfuncGroup.setVisibility(View.VISIBLE);

				mMyCarsBadge.setVisibility(View.VISIBLE);
				mRecmdCarsBadge.setVisibility(View.VISIBLE);

				// The counts arrive in this callback, are stored on mUserManager and are shown on
				// the badges. All three keys are read before anything is set, so if any key is
				// missing, such as gold_coin, the JSONException leaves the coin text and both
				// badges untouched. Each initView on an appraiser account fires a new request.
				mUserManager.GetDealerInfo(new UserManager.OnGetDealerInfoResponse() {
					@Override
					public void onGetInfoSuccess(JSONObject json) {
						try {
							int cars_amount = json.getInt("cars_amount");
							int recmd_cars_amount = json.getInt("new_recommend_cars_amount");
							int coin = json.getInt("gold_coin");

							coinTextView.setText(String.valueOf(coin));
							mUserManager.setCars_amount(cars_amount);
							mUserManager.setRecmd_cars_amount(recmd_cars_amount);

							mMyCarsBadge.setText(String.valueOf(cars_amount));
							mMyCarsBadge.show();
							mRecmdCarsBadge.setText(String.valueOf(recmd_cars_amount));
							mRecmdCarsBadge.show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onGetInfoError(String errorMessage) {
						Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				// Plain users get the user functions but no dealer group or badges.
				mAvatarImageView.setImageResource(R.drawable.icon_default);
				userfuncGroup.setVisibility(View.VISIBLE);
				dealerfuncGroup.setVisibility(View.GONE);
				mMyCarsBadge.setVisibility(View.GONE);
				mRecmdCarsBadge.setVisibility(View.GONE);
			}
		}

		// Every refresh blanks the title of MainActivity's city item.
		MainActivity.getCityItem().setTitle("");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Same launch as loginButton. Because initView calls it whenever no login is stored, showing
	 * this page while logged out opens the login screen at once.
	 */
	private void LoginRequest() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), LoginActivity.class);
		startActivityForResult(intent, USER_FRGMT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case USER_FRGMT:
			switch (resultCode) {
			// Cancelled or other result codes do nothing, so the page stays in the logged-out
			// layout; RESULT_OK reloads the stored user and rebuilds the layout.
			case RESULT_OK:
				initView();
				break;
			}
			break;
		}
	}

}
