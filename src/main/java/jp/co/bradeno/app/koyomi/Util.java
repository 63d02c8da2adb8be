package jp.co.bradeno.app.koyomi;

import android.content.Context;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Util {
	static final String[] SEASONS = {"spring", "summer", "autumn", "winter"};
	static Context mContext;
	static OkHttpClient client = new OkHttpClient();

	public static void init(Context context) {
		mContext = context.getApplicationContext();
	}

	public static Response httpGet(String url) throws IOException {
		return client.newCall(new Request.Builder().url(url).build()).execute();
	}

	/** The purchase record of a season, kept in the preferences "KOYOMI" under its tag. */
	public static boolean isBought(String tag) {
		return mContext.getSharedPreferences("KOYOMI", Context.MODE_PRIVATE).getBoolean(tag, false);
	}

	/** Issues 1-72: 18 to a season, from spring. */
	public static String getNowSeason(int index) {
		return SEASONS[(index - 1) / 18];
	}
}
