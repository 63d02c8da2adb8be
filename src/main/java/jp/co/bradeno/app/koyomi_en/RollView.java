/*
 * Shows a strip of page bitmaps laid out end to end, horizontally or vertically, at the size of
 * the first page, and lets the user drag, flick and pinch-zoom it; taps become link, purchase or
 * archive-download actions. setImages measures the strip, builds the start matrix and starts a
 * LoadThread that keeps only pages near the visible one decoded in img_array. onDraw is driven by
 * a Handler every DELAY_MILLIS while attached; it applies the pending velocity and scale to the
 * matrix, pulls overrun edges back and decays the velocity that onTouchEvent sets. A
 * DownloadFilesTask saves an archive's images into app storage and, on success, reloads the view
 * from those files.
 */
package jp.co.bradeno.app.koyomi_en;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.co.bradeno.app.koyomi.R;

import okhttp3.Response;

import org.json.JSONObject;

public class RollView extends View {

	private static final String TAG = "RollView";

	/**
	 * Used both as the redraw interval of myHandler and as the sleep between load_img passes in
	 * LoadThread.
	 */
	private static final long DELAY_MILLIS = 10;
	
	// focus control
	private boolean isAttached;
	
	/**
	 * Read in onDraw and onTouchEvent: contents 1 enables hlink taps, contents 2 enables the ball
	 * marker and the season/article grids; null disables both.
	 */
	public DispData disp_data;

	static final int INIT=0, DRAW=1;
	static final int NONE=0, DRAG=2, ZOOM=1, ADJUST =3, SCALE_ADJUST =4;
	static final int MODE_PATH=0, MODE_ID=1;
	static final int DIRECT_TATE=0, DIRECT_YOKO=1;
	/**
	 * Values of the static status field, which the download task and onDetachedFromWindow set and
	 * onTouchEvent and onPostExecute read.
	 */
	static final int STATE_INIT=0, STATE_CHECKING=1, STATE_UPDATING=2, STATE_FADEOUT=3, STATE_CANCELED=4, STATE_CONFIRM_CANCELED=5;

	/**
	 * setImages compares pos_ini with this value to choose its default start position instead of
	 * an explicit offset.
	 */
	static final float INIT_SCALE			= (0xFFFF * -1.0f);		//初期位置指定なしを示す値
	static final float ADJUST_SCALE_RATIO	= 0.3f;	//adjust_scale時に、max-scaleを超えた場合の戻し量
	static final float ADJUST_SPEED_RATIO 	= 0.85f;//フリック速度の減衰率
	static final float SCALE_ZERO			= 0.10f;//adjust_scaleの停止閾値
	static final float ADJUST_EDGE_RATIO	= 0.30f;//adjust時の端での戻し量
	static final float SPEED_ZERO			= 0.10f;	//フリック速度の停止閾値

	String 		[]str_images;
	Bitmap 		bmp;
	Paint paint;
	Paint multiply_paint;
	Bitmap bmp_ball;
	Bitmap[] img_array;
	Context mContext;

	private ScaleGestureDetector scaleGestureDetector;

	// scale
    private float fScale = 1.0f;	////画像 scale
    /**
     * Multiplies fScale by each step's factor; onDraw then applies fScale about the middle point
     * and resets it to 1, so fScale holds only the zoom since the last frame.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener _simpleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }
        
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        	fScale *= detector.getScaleFactor();
            invalidate();
            super.onScaleEnd(detector);
        }
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	fScale *= detector.getScaleFactor();    
            invalidate();
            return true;
        }
    };

    // for render handler
    private Handler myHandler = new Handler() {
    	// Redraws in DRAW state and posts the next message, so frames repeat every DELAY_MILLIS
    	// until isAttached turns false; in INIT state the loop keeps running without redrawing.
    	@Override
    	public void handleMessage(Message msg) {
    		// is attached?
    		if ( isAttached == true ) {
		    	// render apply
		    	if (state == DRAW) {
		    		invalidate();
		    	}
				
				// request next render
				sendEmptyMessageDelayed(0,DELAY_MILLIS);
    		}
    	}
    };
	
	int		bmp_w, bmp_h;			//表示ファイル単位の幅
	int		disp_w=480, disp_h=800;	//表示画面サイズ
	float 	ds=0;
	/**
	 * Snapshot of the matrix taken in onDraw; load_img reads it on the loader thread and
	 * onTouchEvent reads it to map touches into image coordinates.
	 */
	float 	[]values = new float[9];
	/**
	 * Index of the page at the leading edge of the screen, recomputed by each load_img pass.
	 */
	int		current_pos=0;			//表示しているファイル番号
	
	int 	device_direct=DIRECT_TATE;		//デバイスの方向
	int 	scroll_direct=DIRECT_YOKO;		//紙芝居の方向
	
	LoadThread load_th;
	int 	img_cnt = 0;		//表示するファイル数

	int		res_mode = MODE_PATH;	//MODE_PATH=ファイルから生成,MODE_ID=リソースから生成
	
	float	offset = 0;			//フリック後に戻す量
	float	MIN_SCALE=1f;		//scale下限
	float	MAX_SCALE=2f;		//scale上限
	/**
	 * INIT makes onDraw paint plain white, so bitmaps are not drawn while stopDrawing and
	 * setImages replace them; setImages sets DRAW only after the new loader is running.
	 */
	int		state = INIT;
	
	/**
	 * Accumulated view transform; onDraw post-multiplies each frame's translation and scale onto
	 * it instead of rebuilding it.
	 */
	Matrix matrix = new Matrix();
	
	
	// constructor
	public RollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// scale action listener
		mContext = context;
		scaleGestureDetector = new ScaleGestureDetector(context, _simpleListener);
		
		// init draw
		paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setDither(true);
		
		multiply_paint = new Paint();
		multiply_paint.setFilterBitmap(true);
		multiply_paint.setDither(true);
		multiply_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		
		// The layout editor gets the paints only; the link grid is built only on a device.
		if(isInEditMode()) return;

        season_links.clear();
        article_links.clear();
        // Builds a 72-cell grid in image coordinates, six cells per column and columns 540 apart;
        // for example i=8 gives left 606 and top 2*110+210=430, with link text "9".
        for(int i=0;i<72;i++){
        	LinkData l = new LinkData();
        	l.link = "" + (i+1);
        	l.left = (i/6)*540 + 66;
        	l.top = i%6==0? 209 : i%3*110 + (i%6< 3? 210: 587 );
        	l.width = 465;
        	l.height = 40;
        	article_links.add(l);
        }
	}
		
	/**
	 * Must run before setImages, whose MIN_SCALE is derived from disp_w/disp_h; without it the
	 * 480x800 defaults are used. Any previous ball bitmap is recycled before it is decoded again.
	 */
	public void setBounds(int _disp_w, int _disp_h){
		disp_w = _disp_w;
		disp_h = _disp_h;
		if(disp_w > disp_h)
			device_direct = DIRECT_TATE;
		else
			device_direct = DIRECT_YOKO;
		
		// ball graphic
		if(bmp_ball != null)
			if(!bmp_ball.isRecycled())
				bmp_ball.recycle();
		bmp_ball = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ball);
	}
	
	/**
	 * Resource-id variant; the caller picks the scroll axis, and pos_ini is an unscaled offset
	 * along that axis, or INIT_SCALE for the origin.
	 */
	public void setImages(int[] id , int pos_ini, int _scroll_direct){

		state = INIT;

		scroll_direct = _scroll_direct;

		// Waits for the old loader, whose release() recycles the old pages and zeroes dx/dy, so
		// the dx/dy set below are not overwritten.
		stopDrawing();
		res_mode = MODE_ID;
		images = id;
		// Only the first page is decoded here, to learn the slot size every page is drawn at; it
		// is recycled at once and LoadThread decodes pages on demand.
		bmp = BitmapFactory.decodeResource(mContext.getResources(), images[0]);
		bmp_w = bmp.getWidth();
		bmp_h = bmp.getHeight();
		bmp.recycle();
		img_cnt = id.length;
		img_array = new Bitmap[img_cnt];
		
		// default scale
		if(scroll_direct==DIRECT_YOKO){
			// The cross axis fills the screen at minimum zoom: disp_h 800 and bmp_h 1600 give
			// MIN_SCALE 0.5 and MAX_SCALE 1.0.
			MIN_SCALE = (float)disp_h/bmp_h;
			MAX_SCALE = MIN_SCALE * 2f;
			fScale = MIN_SCALE;
		}
		else{
			MIN_SCALE = (float)disp_w/bmp_w;
			MAX_SCALE = MIN_SCALE * 2f;
			fScale = MIN_SCALE;
		}
		middle.x = 0;
		middle.y = 0;
		
		offset = 0;
		if( pos_ini == INIT_SCALE ){
			dx = 0;
			dy = 0;
		}
		else{
			if(scroll_direct==DIRECT_YOKO){
				dx = pos_ini;
				dy = 0;
			}
			else{
				dx = 0;
				dy = pos_ini;
			}
		}

		// Translating before scaling about the origin scales the offset too: dx -1000 at scale 0.5
		// puts the strip 500 pixels left on screen.
		matrix = new Matrix();
		matrix.postTranslate(dx, dy);
		matrix.postScale(fScale, fScale, middle.x, middle.y);
		// The start scale already lives in the matrix, so onDraw's per-frame postScale must begin
		// from identity.
		fScale = 1f;
		middle.x = 0;
		middle.y = 0;

		// start loader thread
		load_th = new LoadThread();
		load_th.start();

		state = DRAW;
	}

	/**
	 * File-path variant; it always scrolls horizontally.
	 */
	public void setImages(String[] path, int pos_ini) throws Exception{
		state = INIT;

		scroll_direct = DIRECT_YOKO;

		stopDrawing();

	
		res_mode = MODE_PATH;
		str_images = path;
		// A null result from decodeFile makes getWidth throw, which reaches the caller through the
		// declared Exception.
		bmp = BitmapFactory.decodeFile(path[0]);
		bmp_w = bmp.getWidth();
		bmp_h = bmp.getHeight();
		bmp.recycle();
		img_cnt = path.length;
		img_array = new Bitmap[img_cnt];

		// default scale
		MIN_SCALE = (float)disp_h/bmp_h;
		MAX_SCALE = MIN_SCALE * 2f;
		fScale = MIN_SCALE;
		middle.x = 0;
		middle.y = 0;
		
		offset = 0;
		if( pos_ini == INIT_SCALE ){
			// With the scale applied, -bmp_w moves the strip one scaled page left, so the second
			// page starts at the left edge.
			dx = -bmp_w;
		}
		else{
			dx = pos_ini;
		}
		dy = 0;

		matrix = new Matrix();
		matrix.postTranslate(dx, dy);
		matrix.postScale(fScale, fScale, middle.x, middle.y);
		fScale = 1f;

		// start loader thread
		load_th = new LoadThread();
		load_th.start();

		state = DRAW;
	}

	/**
	 * Converts the screen translation back to unscaled image units, the form setImages accepts as
	 * pos_ini; translation -500 at scale 0.5 returns -1000.
	 */
	public int getImagePosition(){
		synchronized (this) {
			if(scroll_direct == DIRECT_YOKO)
				return (int)( values[Matrix.MTRANS_X] / values[Matrix.MSCALE_X] - offset/values[Matrix.MSCALE_X]);
			else
				return (int)( values[Matrix.MTRANS_Y] / values[Matrix.MSCALE_Y] - offset/values[Matrix.MSCALE_Y]);
		}
	}
	
	/**
	 * Each frame corrects the scale or the edges, applies the pending velocity and zoom, draws the
	 * pages and then decays the velocity.
	 */
	@Override
    public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(state == INIT){
			canvas.drawColor(Color.WHITE);
			return;
		}
		
		int i;
    	PointF cent;
    	synchronized (this) {
			cent = middle;
		}
		matrix.getValues(values);

		// The scale moves 30% of the way back into range per frame; at scale 0.3 with MIN_SCALE
		// 0.5 the target is 0.3+0.3*0.2=0.36, so fScale=1.2. Within SCALE_ZERO it snaps to the
		// exact bound.
		if(mode == NONE){	//フリック時に戻す
			if( values[Matrix.MSCALE_X] < MIN_SCALE ){
				mode = SCALE_ADJUST;
				fScale = (values[Matrix.MSCALE_X] + ADJUST_SCALE_RATIO*(MIN_SCALE - values[Matrix.MSCALE_X]))/values[Matrix.MSCALE_X];
				if( Math.abs(values[Matrix.MSCALE_X]-MIN_SCALE)< SCALE_ZERO ){
					fScale = MIN_SCALE/values[Matrix.MSCALE_X];
				}
			}
			else if( values[Matrix.MSCALE_X] > MAX_SCALE ){
				mode = SCALE_ADJUST;
				fScale = (MAX_SCALE + ADJUST_SCALE_RATIO*(values[Matrix.MSCALE_X] - MAX_SCALE))/values[Matrix.MSCALE_X];
				if( Math.abs(values[Matrix.MSCALE_X]-MAX_SCALE)< SCALE_ZERO ){
					fScale = MAX_SCALE/values[Matrix.MSCALE_X];
				}
			}
			// 手を離したときに閾値より小さい場合 SCALE_ADJUSTのまんまにしてしまう場合の救済処理
			if( mode == SCALE_ADJUST  ){
				// Mode returns to NONE here, so scale correction continues next frame; adjust() is
				// skipped while scale is out of range and runs once it is back in range.
				mode = NONE;
			}
			else{
				adjust();	//画像の四辺を見て端調整
			}
		}
		else if(mode == ZOOM){
			// During a pinch, zoom steps are dropped once the scale is below 0.5.
			if(values[Matrix.MSCALE_X] < 0.5) fScale = 1;
		}
		
		// Flick, drag and edge pull all reach the matrix only through vx/vy here; scaling then
		// happens about the last pinch midpoint.
		matrix.postTranslate(vx, vy);
		matrix.postScale(fScale, fScale, cent.x, cent.y);
		fScale = 1;
        canvas.setMatrix(matrix);
        canvas.translate(0, 0);
		
		// Drawn under the lock that load_img recycles under, so no slot is recycled between its
		// check and its draw.
		synchronized (this) {
			// Every slot advances the canvas by one page, empty or not, so page i always lands at
			// i*bmp_w (or i*bmp_h) in image coordinates.
			for(i=0; i< img_cnt; i++){
				bmp = img_array[i];
				if(bmp != null)
					if( !bmp.isRecycled())
						canvas.drawBitmap(bmp, 0f, 0f, paint);
				if(scroll_direct==DIRECT_YOKO)	canvas.translate(bmp_w, 0);
				else							canvas.translate(0, bmp_h);
			}
		}

		// draw balls
		if(disp_data!=null){
			if( disp_data.contents == 2){
				// Undoes the horizontal advances of the page loop so the marker is placed from the
				// strip's origin.
				canvas.translate(-bmp_w*img_cnt, 0);
				if(bmp_ball != null){
					if(!bmp_ball.isRecycled()){
						// Uses the article_links grid formula with mNumber as the index, so the
						// marker sits on the cell whose link text is mNumber+1; mNumber 7 gives x
						// 606, y 320.
						int x = disp_data.mNumber/6*540 + 66;
						int y = disp_data.mNumber%6==0? 209 : disp_data.mNumber%3*110 + (disp_data.mNumber%6< 3? 210: 587 );
						canvas.drawBitmap(bmp_ball, x, y, multiply_paint);	//ボタン表示
					}
				}
			}
		}
        
		matrix.getValues(values);
		// At exactly MIN_SCALE, motion across the scroll axis is zeroed; the comparison is exact
		// float equality.
		if( ( (scroll_direct != DIRECT_YOKO) && ( values[Matrix.MSCALE_X] == MIN_SCALE ) ) ){	//縦横反対時のMIN_SCALEは左右フリック不可に
			vx = 0;
		}
		else{
			// Velocity shrinks by 15% per frame: 20 px moves 20, then 17, then 14.45, until it is
			// below SPEED_ZERO and becomes 0.
			vx *= ADJUST_SPEED_RATIO; 
			if( Math.abs(vx) < SPEED_ZERO ){
				vx = 0;
				delta = false;
			}
		}

		if( ( (scroll_direct  != DIRECT_TATE) && 
				( values[Matrix.MSCALE_X] == MIN_SCALE ) ) ){					//縦横反対時のMIN_SCALEは左右フリック不可に
			vy = 0; 
		}
		else{
			vy *= ADJUST_SPEED_RATIO;
			if( Math.abs(vy) < SPEED_ZERO ){
				vy = 0;
				delta = false;
			}
		}
	}
    
	int[] images;
	boolean delta = false;

    float dx = 0;
	float dy = 0;
	float vx = 0;
	float vy = 0;

	/**
	 * Runs download_files off the UI thread and reports through the shared static status, which
	 * onPostExecute reads to choose between reloading the view and showing an error.
	 */
	private class DownloadFilesTask extends AsyncTask<String, Integer, Long> {
		int mNumber;
		int mCount;
		String mDir;
		String mIndexFile;
		
		boolean do_download = true;
		
	    /**
	     * mCount 22 is only the page count used before the server reply replaces it; the archive
	     * folder and index path are named from the two-digit number, e.g. 5 gives
	     * ".../archives_en/05/index".
	     */
	    public DownloadFilesTask(int number) {
	    	super();
	    	mNumber = number;
	    	mCount = 22;
	    	mDir = getContext().getFilesDir() + "/archives_en/" ; 
	        new File(String.format("%s%02d/", mDir, mNumber)).mkdirs();
	        mIndexFile = String.format("%s%02d/index", mDir, mNumber);
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	super.onCancelled();
	    }
	 
	    @Override
	    protected Long doInBackground(String... arg0) {
	    	download_files();
			return null;
	    }

	    @Override
	    protected void onPostExecute(Long result) {
	    	// progress close
	    	mProgress.setVisibility(View.GONE);
	    	
	    	// Only a run that reached FADEOUT rebuilds the view, from paths 1.jpg to mCount.jpg in
	    	// the archive folder.
	    	if( status == STATE_FADEOUT ){ //ダウンロード完了:次画面表示
				// update archive list 
	    		String [] paths = new String[mCount];
	    		for(int i=0; i<mCount; i++)
	    			paths[i] = String.format("%s%02d/%d.jpg", mDir, mNumber, i+1);

				try {
					// Casting INIT_SCALE to int still matches the INIT_SCALE check in setImages,
					// so the view starts one page in.
					setImages(paths, (int) RollView.INIT_SCALE );
				} catch (Exception e) {
					Log.e("koyomi_en", "update rollview failed");
				}
				disp_data.hlink.clear();
				disp_data.mCount = mCount;
				((MainActivity)getContext()).showArchiveView();
			}
	    	else if( status == STATE_CONFIRM_CANCELED ){
	    		// Cancel
	    	}
	    	else{ //失敗時:トースト表示
				// show error
				Toast.makeText(mContext, "Update failed. Cannot download data.\nPlease try this app again later.", Toast.LENGTH_LONG).show();
	    	}
	    	// Clearing the shared reference lets onDetachedFromWindow skip cancelling a finished
	    	// task.
	    	download_task = null;
		}

		/** ネットワークデータ取得 */
		public synchronized void download_files (){
			// While UPDATING, onTouchEvent ignores taps on the article grid, so no second download
			// starts.
			status = STATE_UPDATING;

			// 購入可能数を取得
			Response response = do_get( mContext.getString(R.string.PURCHASE_INFO) );
			if ( (response == null) || (response.code() != 200) ){
				if (response != null) response.close();
				status = STATE_CANCELED;
				Log.e("koyomi_en", "get_purchase_info error");
				return;
			}
			try {
	    		JSONObject obj = new JSONObject(response.body().string());
	    		// The page count comes from an object keyed by the two-digit archive number, in
	    		// its "android" field; a missing key throws and cancels the run.
	    		mCount = obj.getJSONObject(String.format("%02d",mNumber)).getInt("android");
			} catch (Exception e) {
				Log.e("koyomi_en","purchase_info json parse error:"+e.toString());
				status = STATE_CANCELED;
				return;
			} 
			
			// download remain count
			int count = 0;  
			// Stops at the first failed page, leaving pages already saved in place for the next
			// run to skip.
			for(int i=1; i<=mCount; i++){
				String url = String.format("%02d/%d.jpg", mNumber, i);
				int ret = downloadImage(mContext.getString(R.string.PURCHASE_PATH) + url, mDir + url);
				if (ret < 0) {
					count = -1;
					break;
				}
				count++;
			}
			if (count <0) {
				Log.i("NetworkError", "cannot get update data");
				status = STATE_CANCELED;
				return;
			}

			
			// The empty index file marks the archive complete; select_season skips its
			// confirmation dialog when the file exists.
			try {
				// create index file
				new File(mIndexFile).createNewFile();
	        }
	        catch (Exception e) {
				Log.e(TAG, "downloadArchiveImage save index: " + e.getMessage());
				status = STATE_CANCELED;
				return;
			}
			
			status = STATE_FADEOUT;
		}
	    /**
	     * Turns any exception from Util.httpGet into null, which download_files treats as a failed
	     * request.
	     */
	    private Response do_get(String url){
			try {
				return Util.httpGet(url);
			} catch (Exception e) {
				Log.i(TAG, " Execute do_get [" + url + "] : " + e.getMessage());
				return null;
			}
		}	 
		/**
		 * Returns 0 when the file already exists or has been saved, and -1 on a non-200 reply or
		 * any exception.
		 */
		int downloadImage(String uri, String file) {
	    	int ret = -1;
	        try {
	        	File dest = new File(file);
	        	// Existing files are not fetched again, so rerunning a download only fetches what
	        	// is missing.
	        	if (dest.exists() == false) {
	    			Response response = Util.httpGet(uri);
	    			if ( response.code() != 200 ){
	    				response.close();
	    				return ret;
	    			}
					try (InputStream inputStream = response.body().byteStream();
							OutputStream output = new FileOutputStream(dest.toString())) {
						byte[] buffer = new byte[1024];
						int length;
						while ((length = inputStream.read(buffer)) > 0) {
							output.write(buffer, 0, length);
						}

						output.flush();
					}
				}
	        	ret = 0;
	        }
	        catch (Exception e) {
				// A file broken off midway is removed, so the next try fetches it whole.
				new File(file).delete();
				Log.e(TAG, "downloadArchiveImage: " + e.getMessage());
			}
	        return ret;
		} 
	}
	
	ArrayList<LinkData> season_links = new ArrayList<LinkData>();
	ArrayList<LinkData> article_links = new ArrayList<LinkData>();

	/**
	 * Static, so all RollView instances share one download state.
	 */
	static int status=STATE_INIT;
	
	int mDownloadTargetNumber;
	ProgressBar mProgress;

	/**
	 * Static like status; onDetachedFromWindow cancels it and onPostExecute clears it.
	 */
	static DownloadFilesTask download_task;
	
	/**
	 * Keeps decoded only the pages from current_pos-2 up to, but not including,
	 * current_pos+visible+2; the recycle test and the load loop use the same window. Example:
	 * bmp_w 1000, scale 0.5, translation -2600, disp_w 480 gives current_pos 5, visible 0, so
	 * pages 3 to 6 stay loaded.
	 */
	void load_img(){
		int i;
		float scale = values[Matrix.MSCALE_X];
		// Before the first onDraw the snapshot is all zeros; this avoids dividing by zero.
		if(scale<= 0) scale = 1;
		
		if(scroll_direct == DIRECT_YOKO)
			current_pos = (int) (-values[Matrix.MTRANS_X] / (bmp_w*scale));
		else 
			current_pos = (int) (-values[Matrix.MTRANS_Y] / (bmp_h*scale));

		int end_pos = 0; 
		
		if(	scroll_direct==DIRECT_YOKO)
			end_pos = (int)(disp_w/(bmp_w*scale));
		else
			end_pos = (int)(disp_h/(bmp_h*scale));
		
		synchronized (this) {
			for(i=0; i< img_cnt ; i++){
				// Recycling happens under the lock onDraw draws under; the slot is cleared so the
				// load loop below decodes it again when it returns to the window.
				if( (i <= (current_pos - 3) ) || (i >= (current_pos + end_pos + 2)) )
					if(img_array[i] != null)
						if(!img_array[i].isRecycled()){
							img_array[i].recycle();
							img_array[i] = null;
						}
			}
		}

		
		int start = current_pos - 2;
		if(start<=0) start=0;
		end_pos = current_pos + end_pos + 2;
		// Decoding runs outside the lock; only the finished bitmap is stored in the slot.
		for(i=start; i< end_pos && i < img_cnt; i++){
			if( ( img_array[i] == null ) || ( img_array[i].isRecycled() ) ){
				// A local, not the field that onDraw sets on the UI thread.
				Bitmap bmp;
				if(res_mode == MODE_PATH){
					bmp = BitmapFactory.decodeFile(str_images[i]);
				}
				else
					bmp = BitmapFactory.decodeResource(mContext.getResources(), images[i]);
				img_array[i] = bmp;
			}
		}
		
	}
	
	/**
	 * Sets a pull-back velocity when an edge has moved inside the screen: left edge at +100 gives
	 * vx -30, which onDraw applies and decays. In range it leaves vx/vy as they are, so a flick
	 * continues.
	 */
	void adjust(){
		
	
		float ex = values[Matrix.MTRANS_X];
		float ey = values[Matrix.MTRANS_Y];
		float dw = values[Matrix.MSCALE_X];
		float dh = values[Matrix.MSCALE_Y];
		float ex_rev;
		float ey_rev;

		if( scroll_direct==DIRECT_YOKO){//ファイルが横に並んでいる全体を見て判定
			ex_rev = disp_w - ( bmp_w*dw*img_cnt + ex );
			ey_rev = disp_h - ( bmp_h*dh + ey );
		}
		else{								//ファイルが縦に並んでいる時は1ファイル分しか判定しない
			ex_rev = disp_w - ( bmp_w*dw + ex );
			ey_rev = disp_h - ( bmp_h*dh*img_cnt + ey );
		}
		if(ex>0){
			vx = -Math.abs(ADJUST_EDGE_RATIO*ex);
		}
		else if(ex_rev>0){
			vx = Math.abs(ADJUST_EDGE_RATIO*ex_rev);
		}

		if(ey>0){
			vy = -Math.abs(ADJUST_EDGE_RATIO*ey);
		}
		else if(ey_rev>0){
			vy = Math.abs(ADJUST_EDGE_RATIO*ey_rev);
		}
	}
	
	//スクロール処理と分岐するための原点+係数
	int 	mode = NONE;	//ZOOM=拡大縮小,DRAG=ドラッグ
	/**
	 * Last move position; each ACTION_MOVE measures its step from here.
	 */
	PointF 	pt = new PointF(); // [0], p1
	/**
	 * Down position, used to tell a tap from a drag on ACTION_UP.
	 */
	PointF 	pt_down = new PointF(); // [1], p2
	/**
	 * Pinch midpoint that onDraw scales about; it is written on two-finger moves and reset by
	 * setImages.
	 */
	PointF  middle = new PointF();

	/**
	 * Needs at least two pointers in the event; the result is written into p to avoid allocating.
	 */
	private PointF getMiddle(MotionEvent e, PointF p) {
		float xx = e.getX(0) + e.getX(1);
		float yy = e.getY(0) + e.getY(1);
		p.set(xx/2, yy/2);
		return p;
	}
	
	/**
	 * Sets the state that onDraw uses (vx/vy, middle, mode) and calls invalidate; the matrix
	 * itself changes only in onDraw.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event goes to the detector first so pinch scaling runs alongside the drag handling
		// below.
		scaleGestureDetector.onTouchEvent(event);
		boolean touched = false;
		switch( event.getAction() & MotionEvent.ACTION_MASK){
		// A new touch stops any flick or edge pull in progress.
		case MotionEvent.ACTION_DOWN:
			delta = false;
			vx = 0;
			vy = 0;
			pt.set(event.getX(), event.getY());
			pt_down.set(event.getX(), event.getY());
			touched = true;
			cnt++;
			break;
		case MotionEvent.ACTION_MOVE:
			if ((mode == NONE) || (mode == DRAG)) {
				// Only a one-finger gesture drags; after a second finger sets ZOOM, moves update
				// only the pivot until every finger is up.
				if (cnt == 1) {
					float s = values[Matrix.MSCALE_X];
					// Near minimum zoom the drag follows the scroll axis only; when zoomed in it
					// pans freely.
					if (Math.abs(Math.abs(s) - MIN_SCALE) < 0.1f) {
						mode = DRAG;
						if (scroll_direct == DIRECT_YOKO) {
							vx = event.getX() - pt.x;
							vy = 0;
							dx += (event.getX() - pt.x);
						} else {
							vx = 0;
							vy = event.getY() - pt.y;
							dy += (event.getY() - pt.y);
						}
						pt.set(event.getX(), event.getY());
					} else {
						mode = DRAG;
						vx = event.getX() - pt.x;
						vy = event.getY() - pt.y;
						dx += (event.getX() - pt.x);
						dy += (event.getY() - pt.y);
						pt.set(event.getX(), event.getY());
					}
					touched = true;
				}
			}
			else{
				if( cnt==2 ){
					middle = getMiddle(event, middle);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			delta = true;
			// A release within 30 px of the down point in both axes counts as a tap; longer moves
			// leave the flick velocity running.
			if ((Math.abs(event.getX() - pt_down.x) < 30)
					&& (Math.abs(event.getY() - pt_down.y) < 30)) {
				if(disp_data != null){
					if(disp_data.contents == 1){
						// Maps the touch to unscaled image coordinates: x 240 at scale 0.5 with
						// translation -1000 gives 480+2000=2480.
						float fx = (event.getX()/values[Matrix.MSCALE_X] - values[Matrix.MTRANS_X]/values[Matrix.MSCALE_X]);
						float fy = (event.getY()/values[Matrix.MSCALE_Y] - values[Matrix.MTRANS_Y]/values[Matrix.MSCALE_Y]);
						for (int i = 0; i < disp_data.hlink.size(); i++) {
							int top = disp_data.hlink.get(i).top;
							int left = disp_data.hlink.get(i).left;
							int width = disp_data.hlink.get(i).width;
							int height = disp_data.hlink.get(i).height;
							// Negative link coordinates are measured from the bottom of a page or
							// the right end of the strip: top -50 with bmp_h 1600 becomes 1550.
							if (top < 0) top += bmp_h;
							if (left < 0) left += bmp_w * img_cnt;
							if ((fx >= left) && (fx <= (left + width))
									&& (fy >= top) && (fy <= (top + height))) {
								Uri uri = Uri.parse(disp_data.hlink.get(i).link);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								mContext.startActivity(intent);
								break;
							}
						}
					}
					else if(disp_data.contents == 2){
						float fx = (event.getX()/values[Matrix.MSCALE_X] - values[Matrix.MTRANS_X]/values[Matrix.MSCALE_X]);
						float fy = (event.getY()/values[Matrix.MSCALE_Y] - values[Matrix.MTRANS_Y]/values[Matrix.MSCALE_Y]);

						// Both link lists are checked; a hit in season_links does not skip the
						// article_links check below.
						for (int i=0; i<season_links.size(); i++){
				    		LinkData l = season_links.get(i);
				    		int top = l.top;
							int left = l.left;
							int width = l.width;
							int height = l.height;
							if (top < 0) top += bmp_h;
							if (left < 0) left += bmp_w * img_cnt;
							if ((fx >= left) && (fx <= (left + width)) && (fy >= top) && (fy <= (top + height))) {
								Intent intent = new Intent(mContext.getApplicationContext(), BuyDetailActivity.class);
								intent.putExtra("jp.co.bradeno.app.koyomi_en.BUY", l.link);
								mContext.startActivity(intent);
								touched = true;
								break;
							}
				    	}
				    	
				    	if(status != STATE_UPDATING){
				    		// Archive Popup Display
				        	for (int i=0; i<article_links.size(); i++){
					    		LinkData l = article_links.get(i);
					    		int top = l.top;
								int left = l.left;
								int width = l.width;
								int height = l.height;
								if (top < 0) top += bmp_h;
								if (left < 0) left += bmp_w * img_cnt;
								if ((fx >= left) && (fx <= (left + width)) && (fy >= top) && (fy <= (top + height))) {
			            	        // The link text of an article cell is its archive number.
			            	        select_season(Integer.parseInt(l.link));
			            	        touched = true;
			            	        break;
								}
							}
				    	}
					} 
				}
			}
			else{
				touched = true;
			}
			// The gesture ends when the count reaches zero, which lets the next one-finger move
			// drag again.
			cnt--;
			if(cnt<=0){
				mode = NONE;
				cnt=0;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			cnt--;
			if(cnt<=0){
				mode = NONE;
				cnt=0;
			}
			touched = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger switches to zoom mode for the rest of the gesture.
			mode = ZOOM;
			touched = true;
			cnt++;
			break;
		case MotionEvent.ACTION_CANCEL:
			// A parent has taken the gesture over, so no finger is down any more.
			mode = NONE;
			cnt = 0;
			break;
		default:
			break;
		}
		invalidate();

		return touched;

	}
	
	// touch pointer count
	int cnt=0;
	
	float[] 	init_values   = new float[9];

	/**
	 * Runs load_img every DELAY_MILLIS until finish() or an interrupt, then recycles every page
	 * through release() before exiting; stopDrawing waits for that exit.
	 */
	class LoadThread extends Thread{
		boolean running = false;
		void finish(){
			running = false;
		}
		@Override
		public void run() {
			running = true;
			for(;running;){
		    	load_img();
				try {
		    		sleep(DELAY_MILLIS);
				} 
		        catch (InterruptedException e) {
		            running = false;
		        }
			}
	    	// Runs on this thread after the loop ends, so the recycling is done before
	    	// stopDrawing's wait returns.
	    	release();
	        try {
				finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts the redraw loop of myHandler.
	 */
	@Override
	protected void onAttachedToWindow() {
		isAttached = true;		
		myHandler.sendEmptyMessageDelayed(0,DELAY_MILLIS);
		super.onAttachedToWindow();
	}
	
	@Override     //このViewが画面からなくなった時の処理
	protected void onDetachedFromWindow() {
		// Stops the loader and cancels any running download, so it reports nothing to a view that
		// has left the window.
		stopDrawing();
		status = STATE_CANCELED;
		if( (download_task!=null) ){
			if (!download_task.isCancelled()) {
				download_task.cancel(true);
			}
		}
		
		isAttached = false;
		super.onDetachedFromWindow();
	}
	
	/**
	 * Recycles the pages but leaves them in the array; the slots count as empty through their
	 * isRecycled check until setImages allocates a new array.
	 */
	public void release(){
		if(img_array!= null){
			for(int i=0; i<img_array.length; i++){
				if(img_array[i] != null)
					if(!img_array[i].isRecycled()){
						img_array[i].recycle();
					}
			}
		}

		dx = 0;
		dy = 0;
	}

	/**
	 * state goes to INIT first so onDraw stops drawing bitmaps the loader is about to recycle.
	 */
	public void stopDrawing(){
		state = INIT;
		if( load_th != null ){
			load_th.finish();
			// Setting the flag ends the loop after the current pass; the interrupt wakes the
			// thread from its sleep. The loop after this spins until the thread, and with it
			// release(), has finished.
			load_th.interrupt();
			while(load_th.isAlive());
			load_th = null ;
		}
	}
	
	
    /**
     * An archive without its index file is downloaded only after the user confirms; with the index
     * present the download runs at once, and downloadImage skips the files already saved.
     */
    public void select_season(int number){
    	mDownloadTargetNumber = number;
    	
    	final File index_file = new File(String.format("%s/archives_en/%02d/index", getContext().getFilesDir(), number));
	    if ( !index_file.exists() ) {
	    	new AlertDialog.Builder(mContext)
		    	.setMessage( mContext.getString(R.string.download_confirm_message) )
		    	.setPositiveButton( mContext.getString(R.string.download_confirm_positive) ,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						do_download_season();
					}
				})
			.setNegativeButton( mContext.getString(R.string.download_confirm_negative), null)
			.show();
	    }
	    else{
	    	do_download_season();
	    }
    }
    
    /**
     * Needs the parent to contain a ProgressBar with id main_progress; it stays visible until
     * onPostExecute hides it.
     */
    public void do_download_season(){
		mProgress = (ProgressBar)((View)RollView.this.getParent()).findViewById(R.id.main_progress);
		mProgress.setVisibility( View.VISIBLE);
		download_task = new DownloadFilesTask(mDownloadTargetNumber);
		download_task.execute(new String[] { null, null, null });
    	
    }
    
}
