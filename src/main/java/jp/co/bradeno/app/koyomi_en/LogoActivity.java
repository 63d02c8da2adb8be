/*
 * Acts as a splash screen that refreshes the calendar content before MainActivity opens. onCreate
 * starts a DownloadFilesTask. Its check_newfile reads a remote XML index and chooses the entry
 * dated closest before today. If that date differs from the saved one, it downloads the entry's
 * images into the spare of two directories, then points preferences at them. It then saves toolbar
 * button settings from a JSON config. The static status field carries the outcome: only
 * STATE_FADEOUT leads to MainActivity, and back, pause or destroy move it to STATE_CANCELED.
 */
package jp.co.bradeno.app.koyomi_en;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import jp.co.bradeno.app.koyomi.BaseActivity;
import jp.co.bradeno.app.koyomi.R;

import okhttp3.Response;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class LogoActivity extends BaseActivity {
	static final String TAG = "LogoActivity";
	static final int STATE_INIT = 0;
	static final int STATE_CHECKING = 1;
	static final int STATE_UPDATING = 2;
    static final int STATE_FADEOUT = 3;
    static final int STATE_CANCELED = 4;

    /**
     * Static, so the state outlives any single activity instance; onPostExecute resets it to
     * STATE_INIT for the next launch.
     */
    static int status = STATE_INIT;
    /**
     * Equals -65535; written to the "about" and "today" preferences after an update to reset those
     * views.
     */
    static int POS_INIT = -0xffff;
	/**
	 * Static handle used by the lifecycle callbacks to cancel the running task; it is cleared
	 * again in onPostExecute.
	 */
	static DownloadFilesTask download_task = null;

	ImageView logo;
	ProgressBar progress;
	SharedPreferences    pref;
	Context mContext;
	StringBuilder today;
	Handler handler;
	int mWidth, mHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Utilの初期化
		Util.init(getApplicationContext());

		mContext = getApplicationContext();
		handler = new Handler();

		setContentView(R.layout.activity_logo);

		// スクリーンサイズを取得する
		Display display = this.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// getSize only exists from API 13; older devices fall back to the deprecated
		// getWidth/getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			display.getSize(size);
		else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		mWidth = size.x;
		mHeight = size.y;

		progress = (ProgressBar) findViewById(R.id.progress);
		logo     = (ImageView) findViewById(R.id.logo);

		pref = mContext.getSharedPreferences("KOYOMI_EN", MODE_PRIVATE);

		// バックグラウンド処理の開始
		download_task = new DownloadFilesTask();
		// The three null arguments are never read by doInBackground.
		download_task.execute(new String[]{null,null,null});

		// 通知を消す
		clearNotify(mContext);
	}

	/* 通知バーの表示を消す(通知が１つしかないので、ここで消す) */
	public static void clearNotify(Context context) {
		// Cancels the notification whose id is the app_name string resource, so it only removes
		// one posted under that same id.
		NotificationManager nm = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(R.string.app_name);
	}

	/*
     * 本体ハードウェアキーが押されたときの処理
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Pressing back before the task has started leaves the state at STATE_INIT; otherwise
			// the state becomes STATE_CANCELED.
			if (status != STATE_INIT) {
				status = STATE_CANCELED;
			}
			if (download_task != null) {
				// cancel(false) lets doInBackground run to its end, but AsyncTask then calls
				// onCancelled instead of onPostExecute, so MainActivity is not started.
				download_task.cancel(false);
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
     * この画面が消えたときの処理
     */
	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen abandons the launch: the activity finishes instead of resuming later.
		status = STATE_CANCELED;
		if (download_task != null) {
			download_task.cancel(false);
		}
		//終了
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		status = STATE_CANCELED;
		// Interrupts the worker thread only if an earlier cancel has not already been requested.
		if (null != download_task && !download_task.isCancelled()) {
			download_task.cancel(true);
		}
	}

	private class DownloadFilesTask extends AsyncTask<String, Integer, Long> {
		class DATA {
			/**
			 * Holds one XML group's text values in document order, so a key's value sits in the
			 * slot right after it; more than DATA_NUM values overflow the array and send parsing
			 * into its catch.
			 */
			public String[] text = new String[DownloadFilesTask.DATA_NUM];
		}
		ArrayList<DATA> data_array = new ArrayList<DATA>();
		DATA    data = new DATA();
		StringBuilder mDate;
		static final int DATA_NUM = 100;
		String mDispDir;
		DispData disp_data;
		/**
		 * Date (yyyyMMdd as an int) of the first index entry after today, or -1 when no later
		 * entry exists; it is passed to AlertReceiver.setAlert.
		 */
		int next_update;

		@Override
	    protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Long doInBackground(String... arg0) {

			// 差分の更新
			check_newfile();

			try {
				// Runs after the content check, so a failure here is only logged and leaves the
				// earlier preference writes in place.
				Response response = Util.httpGet(getString(R.string.CONFIG_PATH));
				JSONObject jdoc = new JSONObject(response.body().string());

				JSONObject jdata = jdoc.getJSONObject("android");
				SharedPreferences.Editor editor = pref.edit();
				// Title and url must both be present; otherwise all three button keys are removed
				// so no stale button remains.
				if (!(jdata.isNull("title")) && !(jdata.isNull("url"))) {
					editor.putString("head_toolbar_btn_title", jdata.getString("title"));
					editor.putString("head_toolbar_btn_url", jdata.getString("url"));
					// Without a fallback the key is removed, as putString does with null.
					editor.putString("head_toolbar_btn_fallback", jdata.optString("fallback", null));
				} else {
					editor.remove("head_toolbar_btn_title");
					editor.remove("head_toolbar_btn_url");
					editor.remove("head_toolbar_btn_fallback");
				}
				editor.commit();
			} catch (Exception e) {
				Log.e("koyomi_en", e.toString());
			}

			return null;
		}

	    @Override
	    protected void onPostExecute(Long result) {
	    	// Only a completed check or update reaches STATE_FADEOUT; every other state, including
	    	// a cancel during checking, shows the failure toast.
	    	if (status == STATE_FADEOUT) {
	    		progress.setVisibility(View.GONE);
	    		Intent i = new Intent(getApplicationContext(), MainActivity.class);
	    		startActivity(i);
	    	} else {
	    		Toast.makeText(mContext, "Update failed. Cannot download data.\nPlease try this app again later.", Toast.LENGTH_LONG).show();
	    	}
	    	LogoActivity.this.finish();
	    	status = STATE_INIT;
	    	download_task = null;
	    }

		/**
		 * 新着ファイルをチェック
		 */
		synchronized public void check_newfile() {
			// Without a later update, this state drives the fallback branch below that uses
			// previously saved data.
			status = STATE_CHECKING;
			int ret = 0;
			// 次の更新日
			next_update = -1;

			// 日付情報の取得
			ret = updateFiles();

			// 画像のダウンロード
			if (status == STATE_UPDATING) {
				// Names the directory currently shown; new images go to the other one, so a failed
				// download never damages what is displayed.
				mDispDir = pref.getString("disp_dir", "img2");

				// 差分があれば、別のディレクトリにダウンロード
				int i = 1;
				for (i = 1; i <= disp_data.mCount; i++) {
					// Images are numbered 1 to mCount, each fetched as "n.jpg" from a path built
					// from the entry's date.
					int retDownload = downloadImage(getString(R.string.PATH_SERVER) + disp_data.mDate + getString(R.string.PATH_IPHONE), i + ".jpg");
					if (retDownload < 0) {
						ret = retDownload;
						break;
					}
				}
				// Returning here keeps disp_dir and all saved data unchanged, so the previous
				// content stays in use.
				if (ret < 0) {
					Log.i("NetworkError", "cannot get update data");
					status = STATE_CANCELED;
					return;
				}

				// 保存ディレクトリの切り替え（新しい画像だけ保存したディレクトリに切り替え）
				StringBuilder sb = new StringBuilder();
				if (mDispDir.equals("img1")) {
					sb.append("img2");
				} else {
					sb.append("img1");
				}

				// Switching disp_dir only after every image has arrived makes the new set visible
				// in one step.
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("disp_dir", sb.toString());
				editor.putString("date", disp_data.mDate);
				editor.putInt("count", disp_data.mCount);
				editor.putInt("number", disp_data.mNumber);
				editor.putInt("update", next_update);
				editor.putInt("url_cnt", disp_data.hlink.size());
				for (i=0; i<disp_data.hlink.size(); i++) {
					editor.putString("url"+i, disp_data.hlink.get(i).link);
					editor.putInt("url"+i+"top", disp_data.hlink.get(i).top);
					editor.putInt("url"+i+"left", disp_data.hlink.get(i).left);
					editor.putInt("url"+i+"width", disp_data.hlink.get(i).width);
					editor.putInt("url"+i+"height", disp_data.hlink.get(i).height);
				}
				editor.putInt("about", POS_INIT);
				editor.putInt("today", POS_INIT);
				// Integer division: number 13 gives 13/6 = 2, so the calendar offset becomes 2 *
				// -540 = -1080.
				editor.putInt("calendar", disp_data.mNumber/6 * (-540));
				editor.putInt("cur_view", MainActivity.VIEW_TODAY);
				editor.commit();

				// 次の更新日をセット
				AlertReceiver.setAlert(mContext, next_update);
				status = STATE_FADEOUT;
			// 更新データなし
			} else {
				// When the index fetch or parse failed, a saved date still lets the app open with
				// cached content; "0" means nothing was ever saved.
				int date = Integer.valueOf(pref.getString("date", "0"));
				if (date == 0) {
					// 無効なデータ
					Log.i(TAG, "cannot get update data");
					status = STATE_CANCELED;
					return;
				}
				// 次の更新日を設定
				AlertReceiver.setAlert(mContext, next_update);
				// A back press or pause during checking has already set STATE_CANCELED, and that
				// must not be overwritten.
				if (status != STATE_CANCELED) {
					status = STATE_FADEOUT;
				}
			}
		}
		public int updateFiles() {
			/* URLをGETし、保存する*/
			int ret = -1;
			// Returns -1 when the request threw, the reply was not 200, or parsing failed; status
			// only becomes STATE_UPDATING inside getNewData.
			Response response = do_get(getString(R.string.PATH_XML));
			if (response != null) {
				ret = analyze_response(response);
			}
			return ret;
		}

		/**
		 *
		 * @param uri
		 * @return レスポンス
		 */
		private Response do_get(String uri) {
			Response response = null;
			try {
				response = Util.httpGet(uri);
			} catch(Exception e) {
				Log.i(TAG, " Execute do_get ["+uri+"] : "+e.getMessage());
			}

			return response;
		}

		/**
		 * ５．レスポンスを解析する
		 * @param response レスポンス
		 * @return エラーコード（負数ならエラー）
		 */
		private int analyze_response(Response response) {
			int ret = -1;
			try {
				int responseCode = response.code();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// 解析処理
					ret = parse_resp_common(response.body().string());

					// getNewData runs only after this.data has been chosen by a successful parse.
					if (ret == 0) {
						getNewData();
					}
				} else {
					response.close();
				}
			} catch (Exception e) {
				Log.i(TAG, "analyze_response: "+e.getMessage());
			}

			return ret;
		}

		/**
		 * ６．取得したXMLを解析する
		 * @param http_str HTTP-RESPONSEのBODY
		 * @return エラーコード（負数ならエラー）
		 */
		private int parse_resp_common(String http_str) {
			int ret = -1;
			int flag = 0;
			int cnt = 0;
			int date_num = 0;

			mDate = new StringBuilder();
			mDate.append(DateFormat.format("yyyyMMdd", System.currentTimeMillis()));
			DATA    data = new DATA();
			// Today as a yyyyMMdd integer, so later dates compare as larger numbers.
			int today = Integer.valueOf(mDate.toString());

			/** XMLを解析し、保存する */
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(http_str));
				while (true) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.END_DOCUMENT) {
					    break;
					}

					int pos = parser. getDepth();

				    // Elements at depth 4 or more are the key/value strings of one index entry;
				    // each one's text is appended to the current group.
				    if(pos >= 4) {
						if (eventType == XmlPullParser.START_TAG) {
							if(parser.next() == (XmlPullParser.TEXT)) {
								data.text[cnt] = parser.getText();
								cnt++;
							}
						}
						flag = 1;
				    } else {
				    	// The first event back at a shallower depth closes the group gathered so
				    	// far and marks the parse as successful.
				    	if (flag == 1) {
				    		data_array.add(data);
				    		data = new DATA();
				    		flag = 0;
				    		cnt = 0;
				    		ret = 0; // 取得に成功
				    	}
				    }
				}
				// Only the first "date" key of each group is checked. With today at 250 and groups
				// dated 100, 200, 300, the group dated 200 is chosen and next_update becomes 300.
				for(int j=0; j<data_array.size(); j++) {
					date_num = 0;
					for (int i=0; i<DownloadFilesTask.DATA_NUM; i++) {
						if (data_array.get(j).text[i].equals("date")) {
							date_num = Integer.valueOf(data_array.get(j).text[++i]);
							// 現在時刻より未来のファイルかつ現在時刻に一番近い場合、次の更新時刻として採用する
							if (date_num > today) {
								if (j == 0){
									this.data = data_array.get(0);
								} else {
									this.data = data_array.get(j - 1);
								}
								next_update = date_num;
								ret = 0;
								return ret;
							}
							break;
						}
					}
				}
				// When no group is later than today, the last group is used; an empty document
				// makes this get(-1) throw, and the method returns -1.
				this.data = data_array.get(data_array.size() -1);
			} catch(Exception e) {
				Log.i(TAG, "parse_resp_common: "+e.getMessage());
				ret = -1;
			}
			return ret;
		}

		private void getNewData() {
			// 取得したデータ(data)から最新のデータを取得
			int date;
			boolean flag_iphone = false;
			// The saved date is compared with the chosen entry's date at the end to decide whether
			// images must be downloaded.
			date = Integer.valueOf(pref.getString("date", "0"));
			disp_data = new DispData();
			for (int i=0; i<DATA_NUM; i++){
				// 有効なデータがない場合はbreakする
				if (data.text[i] == null) {
					break;
				}
				if (data.text[i].equals("date")) {
					disp_data.mDate =  data.text[++i];
				}
				// The date is read before this check, but mainCount, number and url are only taken
				// after the "iPhone" value has appeared.
				if (flag_iphone == false){
					if (data.text[i].equals("iPhone")) {
						flag_iphone = true;
					} else {
						continue;
					}
				}
				if (data.text[i].equals("mainCount")) {
					disp_data.mCount = Integer.valueOf(data.text[++i]);
				} else if (data.text[i].equals("number")) {
					disp_data.mNumber = Integer.valueOf(data.text[++i]);
				} else if (data.text[i].equals("url")) {
					LinkData l = new LinkData();
					l.link = data.text[++i];
					int j;
					// Scans the eight slots after the link for width, height, x and y; each value
					// is scaled by 30/23, so 230 becomes 300.
					for (j=0; j<8; j++){
						if (data.text[i+j].equals("width")) {
							l.width = (int)(Integer.valueOf(data.text[++j+i]) * 30.0f / 23.0f);
						} else if (data.text[i+j].equals("height")) {
							l.height = (int)(Integer.valueOf(data.text[++j+i]) * 30.0f / 23.0f);
						} else if (data.text[i+j].equals("x")) {
							l.left = (int)(Integer.valueOf(data.text[++j+i]) * 30.0f / 23.0f);
						} else if (data.text[i+j].equals("y")) {
							l.top = (int)(Integer.valueOf(data.text[++j+i]) * 30.0f / 23.0f);
						}
					}
					disp_data.hlink.add(l);
					// Skips those eight slots so their keys are not read again as top-level keys.
					i = i+8;
				} else {
					continue;
				}
			}
			// Any difference, older or newer, from the saved date triggers a download.
			if (date != Integer.valueOf(disp_data.mDate)) {
				status = STATE_UPDATING;
			}
		}

		int downloadImage(String path, String fname) {
			int ret = -1;
			try {
				String url = path + fname;

				/* 保存先ディレクトリのパス */
				StringBuilder sb = new StringBuilder();

				/* アプリのファイル領域を参照する */
				sb.append(getApplicationContext().getFilesDir() + "/data_en");
				// Mirrors check_newfile's choice of the directory that is not currently displayed.
				if (mDispDir.equals("img1")) {
					sb.append("/img2/");
				} else {
					sb.append("/img1/");
				}

				//ディレクトリ作成
				File dir = new File(sb.toString());
				dir.mkdirs();

				/* ファイル名付与 */
				sb.append(fname);

				/* HTTP */
				Response response = Util.httpGet(url);
				int responseCode = response.code();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					try (InputStream is = response.body().byteStream();
						OutputStream os = new FileOutputStream(sb.toString())) {
						int read = 0;
						byte[] bytes = new byte[1024];
						// Copies the body in 1 KB chunks until read returns -1 at end of stream; a
						// non-200 reply leaves ret at -1 and no file is written.
						while((read = is.read(bytes)) > 0) {
							  os.write(bytes, 0, read);
						}
						os.flush();
					}

					ret = 0;
				} else {
					response.close();
				}
			}
			catch(Exception e) {
				Log.e(TAG, "downloadImage: "+e.getMessage());
			}
			return ret;
		}
	}
}
