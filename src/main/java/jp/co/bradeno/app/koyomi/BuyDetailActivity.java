package jp.co.bradeno.app.koyomi;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the store's purchase screen: the store and its billing are not rebuilt here.
 * It shows the season it was opened for and records no purchase, so every season stays unpaid.
 */
public class BuyDetailActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is named after the edition's package: jp.co.bradeno.app.koyomi(_en).BUY
		String season = getIntent().getStringExtra(getClass().getPackage().getName() + ".BUY");
		TextView text = new TextView(this);
		text.setText(season + ": purchase is not available.");
		setContentView(text);
	}
}
