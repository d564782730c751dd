/*
 * Shows the signed-in user's profile, lets them switch between viewing and editing their name and
 * experience text, and lets them replace their avatar. onCreate fills the views from the locally
 * stored UserManager; for a user whose appraiser flag is "y" it also fetches server data before
 * revealing the details area. The submit button toggles isEdit and, when saving, validates and
 * sends the new text through UpdateUserData. Tapping the avatar opens a camera-or-gallery choice;
 * the result comes back through onActivityResult to doPhoto, which resolves a file path, decodes
 * and rotates it into bm, and starts LoadUpLoadTask to upload it. The upload task and the UI
 * thread share bm, service_img_url, tips and loadingDialog.
 */
package com.vallerio.gongpingjia.activity.main;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vallerio.gongpingjia.R;
import com.vallerio.gongpingjia.data.UserManager;
import com.vallerio.gongpingjia.network.NetDataJson;
import com.vallerio.gongpingjia.util.ImageUtil;
import com.vallerio.gongpingjia.util.PostFile;
import com.vallerio.gongpingjia.util.Util;
import com.vallerio.gongpingjia.widget.LoadingDialog;
import com.vallerio.gongpingjia.widget.SelectPhotoTypeDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改头像
 * 
 */
public class BasicActivity extends BaseActivity {
	/**
	 * Lets the anonymous listeners and callbacks below use the activity as a Context, where `this`
	 * would mean the listener itself.
	 */
	private BasicActivity mySelf = this;

	private TextView title_txt; // 标题标签
	private ImageView avatar; // 头像
	private EditText name_txt; // 姓名
	private TextView phone_txt; // 手机
	private TextView ad_name_txt; // 公司名称
	private EditText note_txt; // 从业经验

	private RelativeLayout appraise_layout; // 我的评价
	private RelativeLayout collect_layout; // 我的收藏
	private TextView money_txt; // 保证金
	private TextView permissions_txt; // 权限
	private ScrollView details_layout; // 整个个人详情
	private Button submit_btn; // 编辑/保存按钮

	private UserManager mUserManager = null;
	private LoadingDialog loadingDialog;

	private ImageLoader mImageLoader;

	public int PHOTO_TYPE;
	private Intent lastIntent;

	/**
	 * Relative avatar path from the upload response; the background task sets it and onPostExecute
	 * stores it and appends it to a fixed base URL for display.
	 */
	private String service_img_url = ""; // 上传服务器的地址
	public static final String KEY_PHOTO_PATH = "photo_path";
	/**
	 * Decoded, resized and rotated image handed from doPhoto to LoadUpLoadTask; if it is null the
	 * task writes no file before posting.
	 */
	public Bitmap bm;

	private String picPath = "";
	/**
	 * For the camera, set before launch so doPhoto can read the captured file afterwards; for the
	 * gallery, replaced by the Uri the picker returns.
	 */
	private Uri photoUri;
	private static final int SCALE = 5;// 照片缩小比例

	/**
	 * Request codes for startActivityForResult; doPhoto checks only for the gallery code, so any
	 * other code is handled as a camera result.
	 */
	public static final int SELECT_PIC_BY_TACK_PHOTO = 1; // 拍照
	public static final int SELECT_PIC_BY_PICK_PHOTO = 2; // 从相册选取照片

	/**
	 * false means view mode, with disabled fields on a white background; true means editable
	 * fields on a gray background and a "保存" button.
	 */
	private boolean isEdit = false; // 是否是编辑

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.busi_basic_main);
		initBase(this);

		mUserManager = new UserManager(mySelf);
		// The instance returned by LoadUserInfo replaces the freshly constructed manager and is
		// the one every later call uses.
		mUserManager = mUserManager.LoadUserInfo();

		lastIntent = getIntent();

		// Create global configuration and initialize ImageLoader with this
		// configuration
		mImageLoader = Util.initImageLoader(this, mImageLoader, "appraiser_img"); 

		// 返回
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finshActivity();
			}
		});

		title_txt = (TextView) findViewById(R.id.title_txt);

		avatar = (ImageView) findViewById(R.id.avatar);
		name_txt = (EditText) findViewById(R.id.name_txt);
		phone_txt = (TextView) findViewById(R.id.phone_txt);
		ad_name_txt = (TextView) findViewById(R.id.ad_name_txt);
		note_txt = (EditText) findViewById(R.id.note_txt);
		submit_btn = (Button) findViewById(R.id.submit_btn);

		details_layout = (ScrollView) findViewById(R.id.details_layout);
		// Hidden until the appraiser data request succeeds or fails, or shown at once for other
		// users, so partly filled details are not displayed.
		details_layout.setVisibility(View.GONE);

		appraise_layout = (RelativeLayout) findViewById(R.id.appraise_layout);
		collect_layout = (RelativeLayout) findViewById(R.id.collect_layout);
		money_txt = (TextView) findViewById(R.id.money_txt);
		permissions_txt = (TextView) findViewById(R.id.permissions_txt);

		appraise_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mySelf, AppraiseActivity.class));
			}
		});

		collect_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(mySelf, UserFavActivity.class));
			}
		});

		title_txt.setText("个人中心");
		avatar.setBackgroundResource(R.drawable.icon_default);
		name_txt.setText(mUserManager.getName());
		phone_txt.setText(mUserManager.getPhone());
		ad_name_txt.setText(mUserManager.getDealer_name());
		note_txt.setText("");

		// The stored avatar is a relative path; null or empty keeps the default icon.
		if (mUserManager.getAvatar() != null && !mUserManager.getAvatar().equals("")) {
			ImageUtil.setImageSource(avatar, "http://cdn.example/" + mUserManager.getAvatar());
		} else {
			avatar.setBackgroundResource(R.drawable.icon_default);
		}

		if (isEdit) {
			submit_btn.setText("保存");
		} else {
			submit_btn.setText("编辑");
		}

		// isEdit is always false at this point, so the screen opens in view mode.
		name_txt.setEnabled(false);
		note_txt.setEnabled(false);

		int wColor = mySelf.getResources().getColor(R.color.white);

		name_txt.setBackgroundColor(wColor);
		note_txt.setBackgroundColor(wColor);

		submit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save path: checks run in order (empty name, empty experience, name over 5
				// characters, experience over 150), and the first failure shows a tip and sends
				// nothing. For example, name "张三" with an empty experience field stops at
				// "请输入从业经验".
				if (isEdit) {
					if (name_txt.getText().toString().trim().equals("")) {
						showTips(2, "请输入姓名");
					} else if (note_txt.getText().toString().trim().equals("")) {
						showTips(2, "请输入从业经验");
					} else if (name_txt.getText().toString().trim().length() > 5) {
						showTips(2, "姓名长度最多5个字");
					} else if (note_txt.getText().toString().trim().length() > 150) {
						showTips(2, "从业经验长度最多150个字");
					} else {
						loadingDialog = new LoadingDialog(mySelf, "更新个人资料...");
						loadingDialog.show();

						mUserManager.UpdateUserData(
								name_txt.getText().toString().trim(),
								note_txt.getText().toString().trim(),
								new UserManager.OnUpdateUserDataResponse() {

									@Override
									public void onUpdateUserDataSuccess() {
										loadingDialog.dismiss();
										showTips(3, "更新个人资料成功");
										// The local model changes only after the server confirms.
										// It takes the trimmed field text at callback time, is
										// persisted, and the screen then returns to view mode.
										mUserManager.setName(name_txt.getText().toString().trim());
										mUserManager.setResume(note_txt.getText().toString().trim());
										mUserManager.SaveUserInfo(mUserManager);

										int wColor = mySelf.getResources().getColor(R.color.white);
										name_txt.setBackgroundColor(wColor);
										note_txt.setBackgroundColor(wColor);
										isEdit = false;

										submit_btn.setText("编辑");
										name_txt.setEnabled(false);
										note_txt.setEnabled(false);
									}

									@Override
									public void onUpdateUserDataError(String errorMessage) {
										// isEdit stays true, so the fields remain editable for
										// another attempt.
										loadingDialog.dismiss();
										showTips(4, "更新个人资料失败");
									}
								});
					}
				} else {
					// Entering edit mode only unlocks and grays the fields and flips the flag;
					// nothing is sent until the next tap.
					int gColor = mySelf.getResources().getColor(R.color.gray);

					name_txt.setEnabled(true);
					note_txt.setEnabled(true);

					name_txt.setBackgroundColor(gColor);
					note_txt.setBackgroundColor(gColor);

					isEdit = true;
					submit_btn.setText("保存");
				}
			}
		});

		avatar.setOnClickListener(editPhoto);

		// The server fetch happens only when the flag is exactly "y"; null or any other value
		// shows the stored data as is.
		if (mUserManager.getIsAppraiser() != null && mUserManager.getIsAppraiser().equals("y")) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.show();

			mUserManager.GetUserData(new UserManager.OnGetUserDataResponse() {

				@Override
				public void onGetUserDataError(String errorMessage) {
					loadingDialog.dismiss();

					details_layout.setVisibility(View.VISIBLE);
					Util.show(mySelf, errorMessage);
				}

				@Override
				public void onGegUserDataSuccess(JSONObject json) {
					// The fetched values update mUserManager in memory only; SaveUserInfo is not
					// called here. A missing key throws JSONException and skips the remaining
					// assignments, while the details stay visible.
					loadingDialog.dismiss();

					details_layout.setVisibility(View.VISIBLE);

					try {
						mUserManager.setAlias(json.getString("alias"));
						mUserManager.setAppraiserName(json.getString("appraiser_name"));
						mUserManager.setAvatar(json.getString("avatar"));
						mUserManager.setCommpanyName(json.getString("dealer"));
						mUserManager.setResume(json.getString("resume"));

						name_txt.setText(mUserManager.getAppraiserName());
						phone_txt.setText(mUserManager.getPhone());
						ad_name_txt.setText(mUserManager.getCommpanyName());
						note_txt.setText(mUserManager.getResume());
						// 保证金,权限
						money_txt.setText(json.getString("deposit").equals("") ? "0元" : (json.getString("deposit") + "元"));
						permissions_txt.setText(json.getString("permission"));

					} catch (JSONException e) {
						Util.LogE(e.getMessage());
					}
				}
			});
		} else {
			details_layout.setVisibility(View.VISIBLE);
		}

	}

	View.OnClickListener editPhoto = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SelectPhotoTypeDialog sd = new SelectPhotoTypeDialog(mySelf, new Handler() {

				public void handleMessage(android.os.Message msg) {

					// what == 1 with type "1" opens the camera; any other type value opens the
					// gallery.
					if (msg.what == 1) {
						if (msg.getData().get("type").toString().equals("1")) {
							takePhoto();

						} else {
							findPhoto();
						}
					}
				}
			});

			sd.show();

		}
	};

	// 拍照
	private void takePhoto() {
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full image to this fixed file on external storage, so each capture
		// overwrites the previous one.
		photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "gpjloginimage.jpg"));

		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(openCameraIntent, SELECT_PIC_BY_TACK_PHOTO);
	}

	// 相册
	private void findPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
	}

	// android 系统回调 onActivityForResult的方法
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results skip doPhoto; the superclass is called in every case.
		if (resultCode == Activity.RESULT_OK) {
			doPhoto(requestCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// 判断文件的路径
	public static String getRealFilePath(final Context context, final Uri uri) {
		if (null == uri)
			return null;
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null)
			data = uri.getPath();
		else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { ImageColumns.DATA }, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}

	private void doPhoto(int requestCode, Intent data) {

		if (requestCode == SELECT_PIC_BY_PICK_PHOTO) // 相册的路径
		{
			if (data == null) {
				showTips(2, "选择图片文件出错");
				return;
			}
			photoUri = data.getData();
			if (photoUri == null) {
				showTips(2, "选择图片文件出错");
				return;
			}

			String[] projection = { MediaStore.Images.Media.DATA };
			// managedQuery ties the cursor to the activity; it is closed here only on versions
			// below Ice Cream Sandwich.
			Cursor cursor = mySelf.managedQuery(photoUri, projection, null, null, null);
			if (cursor != null) {

				// A provider without a file-path column, or an empty result, gives no path.
				int columnIndex = cursor.getColumnIndex(projection[0]);
				picPath = columnIndex > -1 && cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
				if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					cursor.close();
				}
			}

		} else {
			// Camera branch: photoUri is the file Uri set in takePhoto, so this returns its path.
			picPath = getRealFilePath(mySelf, photoUri);
		}

		Util.LogD("...............photoUri = " + photoUri);
		Util.LogD("...............picPath = " + picPath);

		// Only names ending in .png, .PNG, .jpg or .JPG are accepted; ".jpeg" or mixed case such
		// as ".Jpg" get the error tip.
		if (picPath != null
				&& (picPath.endsWith(".png") || picPath.endsWith(".PNG") || picPath.endsWith(".jpg") || picPath.endsWith(".JPG"))) {
			int[] wdithAndHeight = ImageUtil.getImageWidhtHeightFromFilePath(picPath);
			int w = wdithAndHeight[0];
			int h = wdithAndHeight[1];

			float imageWidth;
			float imageHeight;

			// Images with both sides at most 1500 keep their size; otherwise both sides scale to
			// 75%. For example, 2000x1000 becomes 1500x750, and 1500x1500 is kept.
			if (w <= 1500 && h <= 1500) {
				imageWidth = w;
				imageHeight = h;
			} else {
				imageWidth = (float) (w * 0.75);
				imageHeight = (float) (h * 0.75);
			}

			bm = ImageUtil.convertToBitmap(picPath, (int) imageWidth, (int) imageHeight);

			// Turns the bitmap by the angle ImageUtil reads from the file, so the upload is
			// upright however it was stored.
			int degree = ImageUtil.getBitmapDegree(picPath);
			bm = ImageUtil.rotateBitmapByDegree(bm, degree);

			// The chosen local path is set on the launching intent as an OK result and reaches the
			// caller when this activity finishes.
			lastIntent.putExtra(KEY_PHOTO_PATH, picPath);

			setResult(RESULT_OK, lastIntent);

			loadingDialog = new LoadingDialog(mySelf, "上传头像...");
			loadingDialog.show();

			// The upload runs off the UI thread; the dialog shown above is dismissed in
			// onPostExecute.
			new LoadUpLoadTask().execute(0);

		} else {
			showTips(2, "选择图片文件不正确");
		}

	}

	// 上传头像
	class LoadUpLoadTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Failure message written by doInBackground and shown by onPostExecute.
		 */
		String tips = "";

		@Override
		protected String doInBackground(Integer... params) {
			File dir = new File(Environment.getExternalStorageDirectory() + "/gpjappraiser");
			if (!dir.exists())
				dir.mkdirs();

			// 文件名：日期
			String fileName = new Date().getTime() + ".jpg";

			File f = new File(dir, fileName);
			String photoUrl = f.getAbsolutePath();

			if (bm != null) {
				ImageUtil.bitmapToFile(photoUrl, bm);
			}

			File file = new File(photoUrl);
			if (!file.exists()) {
				file.mkdirs();
			}

			Util.LogD("............upload avatar photoUrl = " + photoUrl);
			String file_key = "avatar";
			Map<String, String> map = new HashMap<String, String>();

			Map<String, File> files = new HashMap<String, File>();
			files.put(file_key, new File(photoUrl));

			try {
				// The field map is empty, so the request carries only the image, under the key
				// "avatar".
				String data = PostFile.post(NetDataJson.serverDomain() + "/appraiserapi/user/avatar/upload/", map, files);
				// 图片上传
				Util.LogD("basic activity updaload data = " + data);
				JSONObject json = new JSONObject(data);
				// A "success" status stores the url and returns "600"; anything else returns "0"
				// with the server's msg. Any exception, such as a network error, unparsable JSON
				// or a missing key, returns "0" with a generic message.
				if (json.get("status").toString().equals("success")) {
					service_img_url = json.get("url").toString();
					return "600";
				} else {
					tips = json.get("msg").toString();
					return "0";
				}

			} catch (Exception e) {
				Log.e(this.toString(), "异常：" + e.toString());
				tips = "上传图片失败，请稍后再试！";
				return "0";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			loadingDialog.dismiss();
			// Only "0" counts as failure; any other result is handled as a successful upload.
			if (result.equals("0")) {
				showTips(4, tips);
			} else {
				// The new avatar path is persisted before it is displayed, so the next onCreate
				// loads the same image.
				mUserManager.setAvatar(service_img_url);
				mUserManager.SaveUserInfo(mUserManager);

				ImageUtil.setImageSource(avatar, "http://cdn.example/" + service_img_url);

				super.onPostExecute(result);
			}
		}
	}
}
