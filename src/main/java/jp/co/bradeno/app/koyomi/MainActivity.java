package jp.co.bradeno.app.koyomi;

import android.graphics.Point;
import android.os.Bundle;

import java.util.Arrays;

/** The Japanese edition's calendar: 72 issues on 20 pages, laid right to left. */
public class MainActivity extends BaseActivity {
	RollView roll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// RollView's constructor reads the purchase records.
		Util.init(getApplicationContext());
		setContentView(R.layout.activity_main);

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		roll = (RollView) findViewById(R.id.roll);
		roll.setBounds(size.x, size.y);

		DispData disp_data = new DispData();
		disp_data.contents = 2;
		roll.disp_data = disp_data;
		int[] ids = new int[20];
		Arrays.fill(ids, R.drawable.calendar);
		roll.setImages(ids, (int) RollView.INIT_SCALE, RollView.DIRECT_YOKO);
	}

	/** RollView has put an archive's pages on screen: taps on them start no download. */
	public void showArchiveView() {
		roll.disp_data.contents = 1;
	}
}
