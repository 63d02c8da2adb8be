/*
 * Shows a strip of equally sized page bitmaps that scroll horizontally (each page shifted left by
 * one page width) or vertically, with drag, fling, pinch zoom and spring-back at the edges and
 * scale limits. setImages measures the first page, sets the scale limits and the starting matrix,
 * then starts a LoadThread that keeps only pages near the visible one decoded in img_array. While
 * the view is attached, a Handler tick every 10 ms redraws it; onDraw applies pending velocity and
 * zoom to the matrix, then draws. Taps are hit-tested against link rectangles, which open a URI, a
 * purchase screen or an AsyncTask that downloads a season's pages and reloads the view with them.
 * The view's own lock guards img_array between the loader thread and drawing.
 */
package jp.co.bradeno.app.koyomi;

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

import okhttp3.Response;

import org.json.JSONObject;

public class RollView extends View {
	final private static String TAG = "RollView";
	/**
	 * Values for device_direct and scroll_direct; with DIRECT_YOKO each page is drawn one bmp_w
	 * further left, with DIRECT_TATE one bmp_h further down.
	 */
	static final int DIRECT_TATE = 0;
	static final int DIRECT_YOKO = 1;
	static final int INIT = 0;
	static final int DRAW = 1;
	/**
	 * res_mode chooses whether load_img decodes str_images as file paths (MODE_PATH) or images as
	 * resource ids (MODE_ID).
	 */
	static final int MODE_PATH = 0;
	static final int MODE_ID = 1;
	/**
	 * Gesture modes held in mode: NONE lets onDraw correct scale and edges, DRAG follows one
	 * finger, ZOOM is set by a second finger, and SCALE_ADJUST lasts only within one onDraw pass.
	 */
	static final int NONE = 0;
	static final int DRAG = 2;
	static final int ZOOM = 1;
	static final int ADJUST = 3;
	static final int SCALE_ADJUST = 4;
	/**
	 * STATE_INIT and STATE_CHECKING are used by state for drawing; the others are used by the
	 * static status to report a season download's progress and outcome.
	 */
	static final int STATE_INIT = 0;
	static final int STATE_CHECKING = 1;
	static final int STATE_UPDATING = 2;
	static final int STATE_FADEOUT = 3;
	static final int STATE_CANCELED = 4;
	static final int STATE_CONFIRM_CANCELED = 5;
    /**
     * Per-frame fling decay: a velocity of 10 becomes 8.5, then 7.225, and is zeroed once it drops
     * below SPEED_ZERO.
     */
    static final float ADJUST_SPEED_RATIO = 0.85f;
    /**
     * Share of the edge overshoot turned into velocity each frame, so 100 px past the edge gives a
     * 30 px step back.
     */
    static final float ADJUST_EDGE_RATIO = 0.3f;
    /**
     * Each frame closes this share of the gap to the violated scale limit: scale 0.5 with
     * MIN_SCALE 1.0 becomes 0.65.
     */
    static final float ADJUST_SCALE_RATIO = 0.3f;
    static final float SPEED_ZERO = 0.1f;
    static final float SCALE_ZERO = 0.1f;
	/**
	 * Sentinel passed as pos_ini to start at the first page; callers pass it cast to int, which
	 * equals -65535 and still compares equal.
	 */
	static final float INIT_SCALE = -65535f;

    /**
     * Pending zoom factor; onDraw multiplies it into the matrix and then resets it to 1, so each
     * factor is applied once.
     */
    private float fScale = 1f;
	public DispData disp_data;
	Bitmap bmp;
	int bmp_w;
	int bmp_h;
	int[] images;
	String[] str_images;
	Bitmap[] img_array;
	LoadThread load_th;
	Context mContext;
	int mode = NONE;
	float ds = 0;
	/**
	 * Snapshot of the matrix taken in onDraw; load_img on the loader thread, getImagePosition and
	 * touch handling all read it.
	 */
	float[] values = new float[9];
	int current_pos = 0;
	int device_direct = DIRECT_TATE;
	int scroll_direct = DIRECT_YOKO;
	int img_cnt = 0;
	int res_mode = MODE_PATH;
	/**
	 * Display width minus the scaled page width; the starting translation, and subtracted again by
	 * getImagePosition.
	 */
	float offset = 0f;
	float MIN_SCALE = 1.0f;
	float MAX_SCALE = 2.0f;
	int disp_w = 480;
	int disp_h = 800;
	int state = STATE_INIT;
	Matrix matrix = new Matrix();
	boolean delta = false;
    float[] init_values = new float[9];
    /**
     * dx and dy accumulate drag distance; vx and vy are the per-frame translation that onDraw
     * applies and then decays.
     */
    float dx = 0.0f;
    float dy = 0.0f;
    float vx = 0.0f;
    float vy = 0.0f;
    PointF pt = new PointF();
    PointF pt_down = new PointF();
    PointF middle = new PointF();
    /**
     * Number of pointers currently down; it decides between one-finger drag and two-finger pinch.
     */
    int cnt = 0;
    Bitmap bmp_ball;
    Bitmap bmp_sumi;
    Paint paint;
    Paint multiply_paint;
	private static final long DELAY_MILLIS = 10;
	/**
	 * Link rectangles in unscaled content coordinates, measured from the matrix origin.
	 */
	ArrayList<LinkData> season_links = new ArrayList<LinkData>();
	ArrayList<LinkData> article_links = new ArrayList<LinkData>();
	/**
	 * Static, so it is shared by every instance and by the running download task.
	 */
	static int status;
    // ここで拡大・縮小の扱いをやっている
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * onScale multiplies the per-event factor into fScale; the next onDraw applies it around
     * middle.
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener _simpleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        	fScale *= detector.getScaleFactor();
            invalidate();
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	fScale *= detector.getScaleFactor();
            invalidate();
            return true;
        }
    };

    public RollView(Context context, AttributeSet attrs) {
		super(context, attrs);
        mContext = context;

        // Detector that onTouchEvent feeds with every event before its own handling.
        scaleGestureDetector = new ScaleGestureDetector(context, _simpleListener);

        paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setDither(true);

        multiply_paint = new Paint();
        multiply_paint.setFilterBitmap(true);
        multiply_paint.setDither(true);
        // The MULTIPLY blend lets the ball mark darken the page under it instead of covering it.
        multiply_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

	    // In the layout editor, setup stops here, before any call to Util.
	    if(isInEditMode()) { return; }

		String[] str_season =  {
			"spring",
			"summer",
			"autumn",
			"winter"
		};
	    season_links.clear();
	    // Season seats get links only for seasons that are not bought; each season owns 6
	    // consecutive slots.
	    for(int base = 0 ; base < 4 ; base++) {
			// 購読していない場合のみ追加する
	    	if(Util.isBought(str_season[base])) {
	    		continue;
	    	}
	    	for(int i = base * 6 ; i < (base + 1) * 6 ; i++) {
	    		LinkData data = new LinkData();
	    		data.link = str_season[base];
	    		// For slot 0, left = 540 - (int)383.617 = 157; for slot 1, 540 - (int)823.468 =
	    		// -283. The pitch is the one onDraw uses for the sumi marks, with 540 in place of
	    		// the page width.
	    		data.left = 540 - (int)((439.851f * i) + 322.617f + 61f);
	    		data.top = 351;
	    		data.width = 122;
				data.height = 42 ;
				season_links.add(data);
			}
		}
	    // link / top / left / width / height
	    article_links.clear();
		// 72 article links whose text is the 1-based number later passed to select_season; slot 0
		// has left 290, slot 1 has 540 - 396 = 144.
		for(int i = 0 ; i < 72 ; i++) {
			LinkData data = new LinkData();
			data.link = "" + (i+1);
			data.top = 447;
			data.left = 540 - (int)((i * 146.617f) + 250f);
			data.width = 146;
			data.height = 390;
			article_links.add(data);
		}
	}

	/**
	 * Width greater than height gives DIRECT_TATE, otherwise DIRECT_YOKO; the ball and sumi
	 * bitmaps are decoded again each call, after the old ones are recycled.
	 */
	public void setBounds(int _disp_w, int _disp_h) {
		disp_w = _disp_w; disp_h = _disp_h;
		if(_disp_w > _disp_h)
			device_direct = DIRECT_TATE;
		else
			device_direct = DIRECT_YOKO;
		if(bmp_ball != null && !bmp_ball.isRecycled())
			bmp_ball.recycle();
		bmp_ball = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ball);
		if(bmp_sumi != null && !bmp_sumi.isRecycled())
			bmp_sumi.recycle();
		bmp_sumi = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sumi);
	}

	public void setImages(int[] id, int pos_ini, int _scroll_direct) {
		state = STATE_INIT;
		scroll_direct = _scroll_direct;
		// The loader must be stopped before the arrays it reads are replaced.
		stopDrawing();
		res_mode = MODE_ID;
		images = id;
		// Only the first page is decoded, and only to measure it; every page is assumed to share
		// its size.
		bmp = BitmapFactory.decodeResource(mContext.getResources(), images[0]);
		bmp_w = bmp.getWidth();
		bmp_h = bmp.getHeight();
		bmp.recycle();
		img_array = new Bitmap[img_cnt = id.length];
		
		if(scroll_direct == DIRECT_YOKO) {
			// Minimum zoom fits one page to the display height, and maximum is twice that: disp_h
			// 800 and bmp_h 1600 give 0.5 and 1.0.
			MIN_SCALE = ((float)disp_h / bmp_h);
			MAX_SCALE = 2f * MIN_SCALE;
			fScale = MIN_SCALE;
		} else {
	        MIN_SCALE = ((float)disp_w / bmp_w);
	        MAX_SCALE = 2f * MIN_SCALE;
	        fScale = MIN_SCALE;
		}
        // 位置と方向の初期化
		middle.x = 0;
		middle.y = 0;
		// With disp_w 480, bmp_w 1200 and scale 0.5, offset is -120. In vertical mode the page
		// fills the width, so offset is 0.
		offset = disp_w - (bmp_w * fScale);
        // Restoring adds pos_ini, the unscaled position that getImagePosition returned earlier.
        if(pos_ini == INIT_SCALE) {
        	// 正常な呼び出し
			if(scroll_direct == DIRECT_YOKO) {
				dx = (offset / fScale);
				dy = 0;
			} else {
				dx = 0;
				dy = (offset / fScale);
			}
        } else {
        	// 復帰
			if(scroll_direct == DIRECT_YOKO) {
				dx = (offset/fScale) + pos_ini;
				dy = 0;
			} else {
				dx = 0;
				dy = (offset/fScale) + pos_ini;
			}
        }
		matrix = new Matrix();
		// The translation comes before the scale, so it is multiplied by fScale: dx -240 at 0.5
		// lands at -120, which equals offset.
		matrix.postTranslate(dx, dy);
	    matrix.postScale(fScale, fScale, middle.x, middle.y);
	 
	    // Reset so onDraw does not apply the initial scale a second time.
	    fScale = 1.0f;
	    middle.x = 0;
	    middle.y = 0;

		load_th = new LoadThread();
		load_th.start();
	    // From here on, the Handler tick redraws the view.
	    state = STATE_CHECKING;
	}
 	
	/**
	 * Always scrolls horizontally. If the first file cannot be decoded, bmp is null and the
	 * exception reaches the caller.
	 */
	public void setImages(String[] path, int pos_ini) throws Exception {
		state = STATE_INIT;
		scroll_direct = DIRECT_YOKO;
		stopDrawing();
		res_mode = MODE_PATH;
		str_images = path;
		// The first file is decoded only to measure it, and recycled at once.
		bmp = BitmapFactory.decodeFile(path[0]);
		bmp_w = bmp.getWidth();
		bmp_h = bmp.getHeight();
		bmp.recycle();
		img_array = new Bitmap[img_cnt = path.length];
        MIN_SCALE = ((float)disp_h / bmp_h);
        MAX_SCALE = 2f * MIN_SCALE;
        fScale = MIN_SCALE;
        // 位置と方向の初期化
		middle.x = 0;
		middle.y = 0;
		offset = disp_w - (bmp_w * fScale);
		if(pos_ini == INIT_SCALE) {
			// 正常な呼び出し
	        dx = (offset / fScale);
		} else {
			// 復帰
	        dx = (offset / fScale) + pos_ini;
		}
		dy = 0;

		matrix = new Matrix();
		matrix.postTranslate(dx, dy);
	    matrix.postScale(fScale, fScale, middle.x, middle.y);
	    
	    fScale = 1.0f;
	    
		load_th = new LoadThread();
		load_th.start();
	    state = STATE_CHECKING;
	}

	public int getImagePosition() {
		int i = 0;
		synchronized(this) {
			// Inverse of setImages: translation over scale, minus offset over scale. Translation
			// -120 at scale 0.5 with offset -120 gives 0.
			i = (scroll_direct == DIRECT_YOKO) ? (int)((values[Matrix.MTRANS_X] / values[Matrix.MSCALE_X]) - (offset / values[Matrix.MSCALE_X])) : (int)((values[Matrix.MTRANS_Y] / values[Matrix.MSCALE_Y]) - (offset / values[Matrix.MSCALE_Y]));
		}
		return i;
	}
	
	public void onDraw(Canvas c) {
		super.onDraw(c);
		// Until images are set, only a white background is drawn.
		if(state == STATE_INIT) {
			c.drawColor(Color.WHITE);
		}
		else {
			PointF m;
			synchronized(this) {
				m = middle;
			}
			matrix.getValues(values);
			
			// スケーリングの補正係数を取得
			if(mode == NONE) {
				if(values[Matrix.MSCALE_X] < MIN_SCALE) {
					mode = SCALE_ADJUST;
					// With scale 0.5 and MIN_SCALE 1.0, the target is 0.65 and fScale is 1.3,
					// which postScale applies this frame.
					float _s = values[Matrix.MSCALE_X] + (MIN_SCALE - values[Matrix.MSCALE_X]) * ADJUST_SCALE_RATIO;
					fScale = _s / values[Matrix.MSCALE_X];
					// 止まっちゃう時の対応
					if(Math.abs(MIN_SCALE - values[Matrix.MSCALE_X]) < SCALE_ZERO) {
						fScale = MIN_SCALE / values[Matrix.MSCALE_X];
					}
				}
				else if(values[Matrix.MSCALE_X] > MAX_SCALE) {
					mode = SCALE_ADJUST;
					float _s = MAX_SCALE + (values[Matrix.MSCALE_X] - MAX_SCALE) * ADJUST_SCALE_RATIO;
					fScale = _s / values[Matrix.MSCALE_X];
					// 止まっちゃう時の対応
					if(Math.abs(MAX_SCALE - values[Matrix.MSCALE_X]) < SCALE_ZERO) {
						fScale = MAX_SCALE / values[Matrix.MSCALE_X];
					}
				}
				// In a single frame, either scale is corrected or edges are corrected, never both.
				if(mode == SCALE_ADJUST) {
					mode = NONE;
				}
				else {
					// アジャストチェックをする
					adjust();
				}
			} else if(mode == ZOOM) {
				// Below an absolute scale of 0.5, any pinch factor is dropped for this frame.
				if(values[Matrix.MSCALE_X] < 0.5f) {
					fScale = 1.0f;
				}
			}
			
			// The velocity is applied first, then the zoom around the pinch midpoint.
			matrix.postTranslate(vx, vy);
		    matrix.postScale(fScale, fScale, m.x, m.y);
		    
		    fScale = 1.0f;

		    c.setMatrix(matrix);
			c.translate(0f, 0f);
			// Drawn under the lock that load_img recycles under, so no slot is recycled between its
			// check and its draw.
			synchronized(this) {
				// An unloaded slot leaves a gap, but the canvas still advances, so each page keeps
				// its fixed place.
				for(int i = 0; i < img_cnt ; i++) {
					bmp = img_array[i];
					if(bmp != null && !bmp.isRecycled()) {
						c.drawBitmap(bmp, 0, 0, paint);
					}
					if(scroll_direct == DIRECT_YOKO)
						c.translate(-bmp_w, 0);
					else
						c.translate(0, bmp_h);
				}
			}
			if(disp_data != null) {
				if(disp_data.contents == 2) {
					// The loop moved the canvas img_cnt pages left, so this leaves it one page
					// width right of the matrix origin.
					c.translate(bmp_w * (img_cnt + 1), 0);
					if(bmp_ball != null && !bmp_ball.isRecycled()) {
						// The ball marks the current number with the article-link pitch of
						// 146.617.
						float ball_offset = disp_data.mNumber * 146.617f + 177f + 15f;
						c.drawBitmap(bmp_ball, -ball_offset, 535, multiply_paint);
					}
					if(bmp_sumi != null && !bmp_sumi.isRecycled()) {
						// Each bought season gets a sumi mark on its 6 slots, at the positions
						// that its season links would have had.
						if(Util.isBought("spring")) {
							for(int i = 0 ; i < 6 ; i++) {
								c.drawBitmap(bmp_sumi, -((i * 439.851f) + 322.617f + 61), 351, paint);
							}
						}
						if(Util.isBought("summer")) {
							for(int i = 6 ; i < 12 ; i++) {
								c.drawBitmap(bmp_sumi, -((i * 439.851f) + 322.617f + 61), 351, paint);
							}
						}
						if(Util.isBought("autumn")) {
							for(int i = 12 ; i < 18 ; i++) {
								c.drawBitmap(bmp_sumi, -((i * 439.851f) + 322.617f + 61), 351, paint);
							}
						}
						if(Util.isBought("winter")) {
							for(int i = 18 ; i < 24 ; i++) {
								c.drawBitmap(bmp_sumi, -((i * 439.851f) + 322.617f + 61), 351, paint);
							}
						}
					}
				} 
			}
			// A fresh snapshot after this frame's changes drives the decay.
			matrix.getValues(values);
			// At exactly MIN_SCALE, motion across the scroll axis is zeroed; zoomed in, both axes
			// coast.
			if(scroll_direct == DIRECT_YOKO || values[Matrix.MSCALE_X] != MIN_SCALE) {
				vx *= ADJUST_SPEED_RATIO;
				if(Math.abs(vx) < SPEED_ZERO) { vx = 0f; delta = false; }
			}
			else
				vx = 0f;
			if(scroll_direct == DIRECT_TATE || values[Matrix.MSCALE_X] != MIN_SCALE) {
				vy *= ADJUST_SPEED_RATIO;
				if(Math.abs(vy) < SPEED_ZERO) { vy = 0f; delta = false; }
			}
			else
				vy = 0f;
		}
	}
	
    /**
     * Runs on LoadThread and uses the snapshot that onDraw last stored in values.
     */
    void load_img() {
		// A non-positive scale falls back to 1 to avoid dividing by zero.
		float s = (values[Matrix.MSCALE_X] > 0) ? values[Matrix.MSCALE_X] : 1;
		if(scroll_direct == DIRECT_YOKO)
			current_pos = (int)(values[Matrix.MTRANS_X] / (s * bmp_w));
		else
			current_pos = (int)((-values[Matrix.MTRANS_Y]) / (s * bmp_h));

		// 画面内に収まる枚数
		int load_n = (scroll_direct == DIRECT_YOKO) ? (int)(disp_w / (s * bmp_w)) : (int)(disp_h / (s * bmp_h));
		
		synchronized(this) {
			for(int i = 0 ; i < img_cnt ; i++) {
				// Slots outside [current_pos-2, current_pos+load_n+3] are recycled under the lock
				// that onDraw draws under.
				if( i < current_pos - 2 || i > current_pos + load_n + 3 ) {
					if(img_array[i] != null && !img_array[i].isRecycled()) {
						img_array[i].recycle();
						img_array[i] = null;
					}
				}
			}
		}
		
		// pos_d is exclusive, so loading reaches current_pos+load_n+2, while an already loaded
		// slot at +3 is kept.
		int pos_c = (current_pos - 2 > 0) ? current_pos - 2 : 0 ;
		int pos_d = (current_pos + load_n + 3);
		
		// Decoding happens outside the lock, so drawing is not held up by slow I/O.
		for(int i = pos_c ; i < pos_d ; i++) {
			if(i < img_cnt && (img_array[i] == null || img_array[i].isRecycled())) {
				// A local, not the field that onDraw sets on the UI thread.
				Bitmap bmp;
				if(res_mode == MODE_PATH) {
					bmp = BitmapFactory.decodeFile(str_images[i]);
				}
				else {
					bmp = BitmapFactory.decodeResource(mContext.getResources(), images[i]);
				}
				img_array[i] = bmp;
			}
		}
	}
	void adjust() {
		// disp_x is the empty space right of page 0's right edge. If it is positive, vx pushes the
		// strip right.
		float disp_x = disp_w - (bmp_w * values[Matrix.MSCALE_X] + values[Matrix.MTRANS_X]);
		// In vertical mode the strip's bottom is img_cnt pages down; in horizontal mode it is one
		// page down.
		float disp_y = (scroll_direct == DIRECT_YOKO) ? disp_h - (bmp_h * values[Matrix.MSCALE_Y] + values[Matrix.MTRANS_Y]) : disp_h - (bmp_h * values[Matrix.MSCALE_Y] * img_cnt + values[Matrix.MTRANS_Y]);
		// When the leftmost page's left edge has moved right of 0, vx pulls back 30% of the gap
		// each frame.
		if(values[Matrix.MTRANS_X] > bmp_w * values[Matrix.MSCALE_X] * (img_cnt - 1))
			vx = -Math.abs((values[Matrix.MTRANS_X] - bmp_w * values[Matrix.MSCALE_X] * (img_cnt - 1)) * ADJUST_EDGE_RATIO);
		else if(disp_x > 0)
			vx = Math.abs(disp_x * ADJUST_EDGE_RATIO);
		if(values[Matrix.MTRANS_Y] > 0)
			vy = -Math.abs(values[Matrix.MTRANS_Y] * ADJUST_EDGE_RATIO);
		else if(disp_y > 0)
			vy = Math.abs(disp_y * ADJUST_EDGE_RATIO);
	}
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		scaleGestureDetector.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch(action) {
			case MotionEvent.ACTION_UP:
				delta = true;
				ret = true;
				// Movement under 30 px on both axes from the down point counts as a tap.
				if( Math.abs(event.getX() - pt_down.x) < 30 &&
					Math.abs(event.getY() - pt_down.y) < 30) {
					ret = false;
					if(disp_data != null) {
						// 目次の場合
						if(disp_data.contents == 1) {
							// Converts the tap into the hlink rectangles' space, which is 414
							// units per page width, with x measured from the strip's left end.
							float zoom = 414f / bmp_w;
							// オフセットを足す
							float x = zoom * (bmp_w * (img_cnt - 1) - values[Matrix.MTRANS_X] / values[Matrix.MSCALE_X] + event.getX() / values[Matrix.MSCALE_X]);
							float y = zoom * ((event.getY() / values[Matrix.MSCALE_Y]) - (values[Matrix.MTRANS_Y] / values[Matrix.MSCALE_Y]));
							// ブラウザに飛ばす処理
							for(int i = 0 ; i < disp_data.hlink.size() ; i++) {
								int top = disp_data.hlink.get(i).top;
								int left = disp_data.hlink.get(i).left;
								int width = disp_data.hlink.get(i).width;
								int height = disp_data.hlink.get(i).height;
			
								// A negative top or left is measured back from the bottom or the
								// right end of the strip.
								top = (top < 0) ? bmp_h + top : top;
								left = (left < 0) ? bmp_w * img_cnt + left : left;
								if(x >= left && x <= left + width && y >= top && y <= top + height) {
									Uri uri = Uri.parse(disp_data.hlink.get(i).link);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									mContext.startActivity(intent);
									break;
								}
							}
						} else if(disp_data.contents == 2) {
							    // Tap position in unscaled content coordinates relative to the
							    // matrix origin, the space of season_links and article_links.
							    float x = (event.getX() / values[Matrix.MSCALE_X]) - values[Matrix.MTRANS_X] / values[Matrix.MSCALE_X];
							    float y = (event.getY() / values[Matrix.MSCALE_Y]) - values[Matrix.MTRANS_Y] / values[Matrix.MSCALE_Y];
							    boolean flg = false;
							
								for(int i = 0 ; i < season_links.size() ; i++) {
									LinkData data = season_links.get(i);
									int top = data.top;
									int left = data.left;
									int width = data.width;
									int height = data.height;
									if(x >= left && x <= left + width && y >= top && y <= top + height) {
										// 購入処理
										Intent _intent = new Intent(mContext.getApplicationContext(), BuyDetailActivity.class);
										_intent.putExtra("jp.co.bradeno.app.koyomi.BUY", data.link);
										mContext.startActivity(_intent);
										flg = true;
										break;
									}
								}
								// ダウンロードクリックのさい
								if(status != STATE_UPDATING) {
									for(int i = 0 ; i < article_links.size() ; i++) {
										LinkData data = article_links.get(i);
										int top = data.top;
										int left = data.left;
										int width = data.width;
										int height = data.height;
										if(x >= left && x <= left + width && y >= top && y <= top + height) {
											select_season(Integer.parseInt(data.link));
											flg = true;
											break;
										}
									}
								}
								// A tap that hits no link returns false.
								ret = flg;
						}
					}
				}
				// One finger is released; once none remain, gesture mode ends.
				if(--cnt <= 0) {
					cnt = 0;
					mode = NONE;
				}
				break;
			case MotionEvent.ACTION_DOWN:
                delta = false;
                // A new touch stops any fling in progress.
                vx = 0f; vy = 0f;
                pt.set(event.getX(), event.getY());
                pt_down.set(event.getX(), event.getY());
                cnt++;
                ret = true;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger starts a pinch; the scale detector supplies the factor and
				// ACTION_MOVE updates the midpoint.
				mode = ZOOM;
				cnt++;
				ret = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if(--cnt <= 0) {
					cnt = 0;
					mode = NONE;
				}
				ret = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				// A parent has taken the gesture over, so no pointer is down any more.
				cnt = 0;
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if(mode == NONE || mode == DRAG) {
					if(cnt == 1) {
						// Near MIN_SCALE, dragging is locked to the scroll axis; zoomed in, it
						// pans freely.
						float m = Math.abs(Math.abs(values[Matrix.MSCALE_X]) - MIN_SCALE);
						if(m < 0.1f) {
							mode = DRAG;
							if(scroll_direct == DIRECT_YOKO) {
								// The per-event distance becomes the frame velocity, so after the
								// finger lifts it carries on as a decaying fling.
								vx = (event.getX() - pt.x);
								vy = 0;
								dx += (event.getX() - pt.x);
							}
							else {
								vx = 0;
								vy = (event.getY() - pt.y);
								dy += (event.getY() - pt.y);
							}
							pt.set(event.getX(), event.getY());
						}
						else {
							mode = DRAG;
							vx = (event.getX() - pt.x);
							vy = (event.getY() - pt.y);
							dx += (event.getX() - pt.x);
							dy += (event.getY() - pt.y);
							pt.set(event.getX(), event.getY());
						}
						ret = true;
					}
				}
				else {
					if(cnt == 2) {
						// Writes into the middle field itself, which onDraw uses as the zoom
						// centre.
						middle = getMiddle(event, middle);
					}
				}
				break;
		}
		invalidate();
		return ret;
	}
	
	private PointF getMiddle(MotionEvent event, PointF pEvent) {
	    float x1 = event.getX(0);
	    float x2 = event.getX(1);
	    float y1 = event.getY(0);
	    float y2 = event.getY(1);
	    // Midpoint of pointers 0 and 1. Callers must have at least two pointers down.
	    pEvent.set((x1 + x2) / 2.0f, (y1 + y2) / 2.0f);
	    return pEvent;
	}

	protected void onAttachedToWindow() {
        isAttached = true;
        // Starts the redraw tick, which reschedules itself while isAttached holds.
        myHandler.sendEmptyMessageDelayed(0, DELAY_MILLIS);
		super.onAttachedToWindow();
	}
	
	protected void onDetachedFromWindow() {
		stopDrawing();
		// Makes a running download finish as failed.
		status = STATE_CANCELED;
		if(download_task != null && !download_task.isCancelled())
			download_task.cancel(true);
        isAttached = false;
		super.onDetachedFromWindow();
	}

	/**
	 * Recycles every loaded page and resets the drag totals; LoadThread calls this as it exits.
	 */
	public void release() {
		if(img_array != null) { 
			for(int i = 0 ; i < img_array.length ; i++) {
				if(img_array[i] != null && !img_array[i].isRecycled()) {
					img_array[i].recycle();
				}
			}
		}
	    dx = 0f; dy = 0f;
	}
	
	public void stopDrawing() {
		state = STATE_INIT;
		if(load_th != null) {
			load_th.finish();
			load_th.interrupt();
			// Busy-waits until the loader has exited, so no thread touches img_array after this
			// returns.
			while(load_th.isAlive()) {
			}
			load_th = null;
		}
	}

  	class LoadThread extends Thread {
  		/**
  		 * Cleared by finish; an interrupt during the sleep also ends the loop.
  		 */
  		boolean running = false;
  		
  		void finish() {
  			running = false;
  		}
  		
  		public void run() {
  			running = true;
  			while(running) {
  				load_img();
  				try { sleep(DELAY_MILLIS); }
  				catch ( InterruptedException e ) { running = false; }
  			}
  			release();
  			try {
  				this.finalize();
  			} catch(Throwable tx) { 
  				tx.printStackTrace();
  			}
  		}
  	}

	private boolean isAttached;
	static DownloadFilesTask download_task;
    int mDownloadTargetNumber;

    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Rescheduling stops once the view is detached; redraws happen only while images are
            // active.
            if(isAttached){
            	if(state == STATE_CHECKING) {
            		invalidate();
            	}
                sendEmptyMessageDelayed(0, DELAY_MILLIS);
            }
        }
    };

    /**
     * Only bought seasons are loaded. The index file marks a season whose pages have all been
     * downloaded.
     */
    public void select_season(int index) {
		String tag = Util.getNowSeason(index);
		if(! Util.isBought(tag)) {
			return;
		}
		mDownloadTargetNumber = index;
		File index_file = new File(String.format("%s/archives/%02d/index", getContext().getFilesDir(), index));
		// A season not yet downloaded asks for confirmation first; a complete one reloads at once,
		// and downloadImage skips pages already present.
		if(!index_file.exists()) {
	        new AlertDialog
	        .Builder(mContext)
	        .setMessage(mContext.getString(R.string.download_confirm_message))
	        .setPositiveButton(
	        	mContext.getString(R.string.download_confirm_positive),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,
	                        int whichButton) {
	                	do_download_season();
	                }
	            })
	        .setNegativeButton(mContext.getString(R.string.download_confirm_negative), null)
			.show();
		} else {
			do_download_season();
		}
    }

    public void do_download_season() {
    	// The progress bar is looked up in the parent view, so this view must sit in a layout that
    	// has main_progress.
    	mProgress = (ProgressBar)((View)(getParent())).findViewById(R.id.main_progress);
		mProgress.setVisibility(View.VISIBLE);
		download_task = new DownloadFilesTask(mDownloadTargetNumber);
		download_task.execute(new String[] {null, null, null});
    }

    ProgressBar mProgress;

    private class DownloadFilesTask extends AsyncTask<String, Integer, Long> {
    	boolean do_download = true;
    	int mNumber;
    	int mCount;
    	String mDir;
    	String mIndexFile;

    	public DownloadFilesTask(int number) {
    		mNumber = number;
    		// Placeholder page count, replaced by the count read from JSON.
    		mCount = 22;
    		mDir = getContext().getFilesDir() + "/archives/";
			// The season directory is created up front so the page files can be written into it.
			new File(String.format("%s%02d/", mDir, mNumber)).mkdirs();
			mIndexFile = String.format("%s%02d/index", mDir, mNumber);
    	}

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
            	// Runs on the UI thread after download_files has set status.
            	mProgress.setVisibility(View.GONE);
            	if(status == STATE_FADEOUT) {
            		// 成功
            		String[] file_name = new String[mCount];
               		for(int i = 0 ; i < file_name.length ; i++) {
              			// Page files are numbered from 1 and match the paths downloadImage wrote.
              			file_name[i] = String.format("%s%02d/%d.jpg", mDir, mNumber, i + 1);
               		}
       				try {
       					setImages(file_name, (int) INIT_SCALE);
       				} catch(Exception ex) {
       					Log.e("koyomi", "update rollview failed");
       				}
       				disp_data.hlink.clear();
       				disp_data.mCount = mCount;
       				((MainActivity)getContext()).showArchiveView();
            	} else if(status == STATE_CONFIRM_CANCELED) {
            		// とくになにもなし
            	} else {
            		// Every status other than success or confirmed cancel ends here.
            		Toast.makeText(mContext, "Update failed. Cannot download data.\nPlease try this app again later.", Toast.LENGTH_LONG).show();
            	}
            	download_task = null;
         }

 		public synchronized void download_files() {
			// While this status holds, article taps are ignored.
			status = STATE_UPDATING;
			Response response = do_get(mContext.getString(R.string.PURCHASE_INFO));
		int cnt = 0;
    	// With no response or a non-200 one, the download stops before any page is fetched.
    	if(response == null || response.code() != 200) {
    		if(response != null) response.close();
    		status = STATE_CANCELED;
    		Log.e("koyomi", "get_purchase_info error");
    		return;
    	}
		try {
        	JSONObject json_base = new JSONObject(response.body().string());
        	// アーカイブの枚数をjsonから取得する
        	JSONObject json = json_base.getJSONObject(String.format("%02d", mNumber));
        	mCount = json.getInt("android");
        	for(int i = 1 ; i <= mCount ; i++) {
        		String path = String.format("%02d/%d.jpg", (mNumber), i);
        		int r = downloadImage(mContext.getString(R.string.PURCHASE_PATH) + path, mDir + path);
        		// The first failed page stops the loop and marks the whole download as failed.
        		if(r < 0) {
        			cnt = -1;
        			break;
        		}
        		cnt++;
        	}
    	} catch(Exception ex) { Log.e("koyomi", "purchase_info json parse error:" + ex.toString()); status = STATE_CANCELED; return;}
    	
    	if(cnt >= 0) {
			// 成功
    		try {
    			// The index file is written only after every page succeeded, so a partial season
    			// asks again next time.
    			new File(mIndexFile).createNewFile();
    		} catch(Exception ex) { Log.e(TAG, "downloadArchiveImage save index: " + ex.getMessage()); status = STATE_CANCELED; return;}
			status = STATE_FADEOUT;
		}
		else 
		{
			Log.i("NetworkError", "cannot get update data");
			// データ失敗時
			status = STATE_CANCELED;
		}
 		}
 		
 		/**
 		 * Returns null when the request throws, which the caller treats as a failure.
 		 */
 		private Response do_get(String url) {
 			Response resp = null;
 			try {
 				resp = Util.httpGet(url);
 			} catch(Exception ex) {
 				Log.i(TAG, " Execute do_get [" + url + "] : " + ex.getMessage());
 			}
 			return resp;
 		}
 		
 		// ローカルのpathに保存する
 	    int downloadImage(String url, String localpath) { 
 	    	int result = -1;
 	    	try {
 	        File file=new File(localpath);
 	        // A page that already exists is skipped and counts as success.
 	        if(!file.exists()) {
	        	Response response = Util.httpGet(url);
	        	if(response.code() != 200) {
	        		response.close();
					return -1;
				}
				// Both streams are closed when the block ends; the body is copied in 1 KB chunks.
				try(InputStream in = response.body().byteStream(); OutputStream os = new FileOutputStream(file.toString())) {
					byte[] buf = new byte[1024];
					int len;
					while((len = in.read(buf)) > 0) {
						os.write(buf, 0, len);
					}
					os.flush();
				}
	        }
	        // 0 means the page is present; every failure returns -1.
	        result = 0;
 	    	} catch(Exception ex) {
 	    		// A page broken off midway is removed, so the next try fetches it whole.
 	    		new File(localpath).delete();
 	    		Log.e(TAG, "downloadArchiveImage: " + ex.getMessage());
 	    		return result;
 	    	}

 	    	return result;
  	    }
    }
}
