/*
 * Runs a live wallpaper whose engine paints a background image and up to a configured number of
 * animated sprites that enter from a screen edge, wander, hover, rest and leave. Settings are
 * parsed in onSharedPreferenceChanged, which also empties the sprite slots and recycles the static
 * bitmaps. The next draw sees the recycled background and rebuilds everything in initDraw.
 * drawFrame locks the surface, calls draw, and reposts itself through the Handler every
 * iDisplaySpeed milliseconds while visible, so each frame advances every slot by one step of a
 * random state machine. The bitmaps are static, so all engines of the service share them.
 */
package jp.gr.java_conf.alpha.dragonfly;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Random;

public class DragonflyWallpaperService extends WallpaperService {
	/**
	 * Set in onCreate from the package's debuggable flag; every Log.d call in this class is gated
	 * on it.
	 */
	public static boolean isDebugMode = false;
	public final static String LOG_D_TAG = "DragonflyWallpaper";
	public static final String SHARED_PREFS_NAME = "jp.gr.java_conf.alpha.dragonfly.DragonflyWallpaperSetting";
	/**
	 * Number of sprite slots per engine, and also the base of the emerge roll in draw
	 * (MAX_DSPLAY_NUM*100 = 1000).
	 */
	public static final int MAX_DSPLAY_NUM = 10;
	/**
	 * Row count of bitAnimation, one row per selected type; iSelectedType has the same length.
	 */
	public static final int MAX_DISPLAY_TYPES = 5;
	/**
	 * The preference keys animation_type1 through animation_type16 are checked, and the type
	 * number also picks REAL_SCALE[type-1].
	 */
	public static final int SELECTABLE_TYPES = 16;
	public static final int STATE_REST = 0;
	public static final int STATE_FLY = 1;
	public static final int STATE_FLY2 = 2;
	public static final int STATE_HOVER = 3;
	public static final int STATE_FLYAWAY = 4;
	public static final int ACTION_END = 3;
	/**
	 * An empty slot is filled when nextInt(1000) <= EMERGE_ODDS*10, which is 51 of 1000 outcomes,
	 * about 5% per frame.
	 */
	public static final int EMERGE_ODDS = 5;

	/**
	 * Static, so it is shared by every engine; draw treats null or recycled as the signal to
	 * rebuild it and the sprite frames.
	 */
	public static Bitmap mBackgroundImageFar;
	
	/**
	 * Per-type size factor, indexed by type number minus one, applied only in relative scale mode
	 * on top of fDisplayScale.
	 */
	public static final float[] REAL_SCALE = {
		1.42f,1.14f, 0.88f, 0.92f,0.91f,
		0.78f, 0.64f, 0.63f, 0.76f, 0.77f,
		1.47f, 0.33f, 0.8f, 0.64f, 0.63f, 0.38f};
	/**
	 * The display_scale preference (1 to 9) picks entry value-1, so the default "3" gives 0.75.
	 */
	public static final float[] FIX_SCALE = {0.5f,0.625f, 0.75f, 0.875f, 1.0f, 1.125f, 1.25f, 1.375f, 1.5f};
	/**
	 * Row i holds the frames of iSelectedType[i] in columns 0..2; AnimationState.iBitmapNumber
	 * names the row and iAnimation-1 names the column.
	 */
	public static Bitmap[][] bitAnimation = new Bitmap[MAX_DISPLAY_TYPES][4]; // 表示するアニメーション

	public DragonflyWallpaperService() {
		super();
	}

	@Override
	public void onCreate() {
		isDebugMode = DeployUtil.isDebuggable(this);
		if(isDebugMode) Log.d(LOG_D_TAG,"onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if(isDebugMode) Log.d(LOG_D_TAG,"onDestroy");
		super.onDestroy();
	}

	/* (非 Javadoc)
	 * @see android.service.wallpaper.WallpaperService#onCreateEngine()
	 */
	public Engine onCreateEngine() {
		if(isDebugMode) Log.d(LOG_D_TAG,"onCreateEngine");
		return new AlphaWallpaperEngine();
	}


	/**
	 * 壁紙エンジン
	 *
	 */
	class AlphaWallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener{
		/**
		 * drawFrame removes pending posts before it reposts drawRunnable, so at most one frame is
		 * ever queued here.
		 */
		private final Handler handler = new Handler();
		/**
		 * Follows onVisibilityChanged and is cleared when the surface is destroyed; drawFrame
		 * reschedules only while it is true.
		 */
		private boolean isVisible;

		private int iBackGround;
		private int iDispWidth;
		private int iDispHeight;
		private int iDisplayNumber;
		/**
		 * Delay in milliseconds passed to postDelayed between frames; the default of 120 gives
		 * about 8 frames a second.
		 */
		private int iDisplaySpeed;
		/**
		 * True when display_scalemode is "1"; sprites are then scaled by their type's REAL_SCALE
		 * times fDisplayScale.
		 */
		private boolean isRelativeRatio;
		private float fDisplayScale;

		private int iMemoryClass;

		private Context mContext;

		private int iSelectedCount;  // 選択された蜻蛉の種類数
		private int[] iSelectedType = new int[MAX_DISPLAY_TYPES];  // 選択された蜻蛉の種類(1..16)
		private Random objRandom = new Random();

		/**
		 * Replaced with fresh objects whenever settings change or the bitmaps are rebuilt; an
		 * iAnimationType of 0 marks a slot as empty.
		 */
		private AnimationState[] AnimationStates = new AnimationState[MAX_DSPLAY_NUM];  // アニメーションの状態

		SharedPreferences prefs;
		private final Runnable drawRunnable = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		public AlphaWallpaperEngine() {
			super();
			if(isDebugMode) Log.d(LOG_D_TAG,"AlphaWallpaperEngine()");
			prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			ActivityManager activityManager =(ActivityManager)getSystemService(ACTIVITY_SERVICE);  
			iMemoryClass = activityManager.getMemoryClass();
			if(isDebugMode) Log.d(LOG_D_TAG,"getMemoryClass()=:"+iMemoryClass);
		}

		/**
		 * Re-reads every setting whatever the key, so lifecycle callbacks call it with a null key
		 * to force a full reload. Integer.parseInt throws on a stored value that is not numeric.
		 */
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if(isDebugMode) Log.d(LOG_D_TAG,"onSharedPreferenceChanged");

			String strBackground = prefs.getString("background_type", "1");
			iBackGround = Integer.parseInt(strBackground);

			String strDisplaySpeed = prefs.getString("display_speed", "120");
			iDisplaySpeed = Integer.parseInt(strDisplaySpeed);

			String scaleMode = prefs.getString("display_scalemode", "1");
			if (scaleMode.equals("1")){
				isRelativeRatio = true;
			} else {
				isRelativeRatio = false;
			}

			String strScale = prefs.getString("display_scale", "3");
			fDisplayScale = FIX_SCALE[Integer.parseInt(strScale)-1];
			String strMaxDisplayNumber = prefs.getString("max_display", "5");
			// Upper bound of the slot loops in draw and onTouchEvent, so it has to stay within
			// MAX_DSPLAY_NUM.
			iDisplayNumber = Integer.parseInt(strMaxDisplayNumber);

			// Checked types are packed into iSelectedType in ascending order; for example,
			// checking 3 and 9 gives {3, 9} with a count of 2.
			iSelectedCount = 0;
			for(int i=1;i<=SELECTABLE_TYPES;i++){
				String chkPrefName = "animation_type"+String.valueOf(i);
				if(prefs.getBoolean(chkPrefName, false)){
					iSelectedType[iSelectedCount]=i;
					iSelectedCount++;
				}
			}
			// With nothing checked, types 1, 7 and 12 are used so that draw always has a row to
			// pick from.
			if(iSelectedCount == 0){
				iSelectedType[0] = 1;
				iSelectedType[1] = 7;
				iSelectedType[2] = 12;
				iSelectedCount = 3;
			}
			// The shared bitmaps are reloaded for the new selection, maybe by another engine first,
			// so this engine's slots, which point at their rows, are emptied as well.
			for(int i=0;i<MAX_DSPLAY_NUM;i++){
				AnimationStates[i] = new AnimationState();
			}
			// Recycling the background is what makes the next draw call initDraw; here the sprite
			// frames are recycled only together with it.
			if(mBackgroundImageFar != null){
				mBackgroundImageFar.recycle();
				mBackgroundImageFar = null;
				for(int i=0;i<MAX_DISPLAY_TYPES;i++){
					for(int j=0;j<4;j++){
						if(bitAnimation[i][j] != null){
							bitAnimation[i][j].recycle();
							bitAnimation[i][j] = null;
						}
					}
				}
			}
		}

		/**
		 * Rebuilds the slots, the screen size, the background and the sprite frames for the
		 * current selection. draw calls it whenever the shared background is null or recycled,
		 * before any bitmap is read.
		 */
		private void initDraw() {
			if(isDebugMode) Log.d(LOG_D_TAG,"initDraw");	
			for(int i=0;i<MAX_DSPLAY_NUM;i++){
				AnimationStates[i] = new AnimationState();
			}
			mContext = getBaseContext();
			Resources mRes = mContext.getResources();

			WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE); 
				Display disp = wm.getDefaultDisplay();
				// The default display's size is the canvas target rectangle and also the bound for
				// spawning and culling sprites.
				iDispWidth = disp.getWidth();
				iDispHeight = disp.getHeight();

				// Frees the previous set before decoding, so the old and new bitmaps are not held
				// at the same time.
				if(mBackgroundImageFar != null){
					mBackgroundImageFar.recycle();
					mBackgroundImageFar = null;
					for(int i=0;i<MAX_DISPLAY_TYPES;i++){
						for(int j=0;j<4;j++){
							if(bitAnimation[i][j] != null){
								bitAnimation[i][j].recycle();
								bitAnimation[i][j] = null;
							}
						}
					}
				}
				mContext = getBaseContext();
				mRes = mContext.getResources();

				// The background is looked up by name as background_<n>, where n comes from the
				// background_type preference.
				int iResourceID = getResources().getIdentifier(
						"background_"+String.valueOf(iBackGround), "drawable", getPackageName());
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPurgeable = true;
				Bitmap bitmap = BitmapFactory.decodeResource(mRes, iResourceID, opt);
				// When decoding fails, the sprite frames are not loaded either.
				if (bitmap == null) {
					if(isDebugMode) Log.d(LOG_D_TAG,"Background:decodeResource error");
					mBackgroundImageFar = null;
				}else{
					// On a landscape display a region at most iDispHeight wide and iDispWidth tall
					// is cut from the top-left and turned 90 degrees. For example, a 1280x720
					// screen and an 800x1400 image give a 720x1280 crop that becomes 1280x720.
					if(iDispWidth > iDispHeight){
						int iWidth,iHeight;
						if(bitmap.getWidth() > iDispHeight){
							iWidth = iDispHeight;
						}else{
							iWidth=bitmap.getWidth();
						}
						if(bitmap.getHeight() > iDispWidth){
							iHeight = iDispWidth;		
						}else{
							iHeight=bitmap.getHeight();
						}
						Matrix matrix = new Matrix();
						matrix.preRotate(90f);
						try{
							mBackgroundImageFar = Bitmap.createBitmap(bitmap,0,0,iWidth,iHeight,matrix,false);
						}catch(Exception e){
							if(isDebugMode) Log.d(LOG_D_TAG,"Background:createBitmap exception");
						}
					}else{
						// On a portrait or square display the top-left region is cut to at most
						// the screen size without rotation; draw then stretches it over the full
						// screen.
						int iWidth,iHeight;
						if(bitmap.getWidth() > iDispWidth){
							iWidth = iDispWidth;
						}else{
							iWidth=bitmap.getWidth();
						}
						if(bitmap.getHeight() > iDispHeight){
							iHeight = iDispHeight;		
						}else{
							iHeight=bitmap.getHeight();
						}
						try{
							mBackgroundImageFar = Bitmap.createBitmap(bitmap,0,0,iWidth,iHeight);
						}catch(Exception e){
							if(isDebugMode) Log.d(LOG_D_TAG,"Background:createBitmap exception");
						}
					}
					// Each selected type gets three frames, animation<type>_1 to _3, in row i; the
					// fourth column of the row stays empty.
					for(int i=0;i<iSelectedCount;i++){
						for(int k=0;k<3;k++){
							String strResourceName = "animation"+String.valueOf(iSelectedType[i])+"_"+String.valueOf(k+1);
							int iAnimationID = getResources().getIdentifier(strResourceName, "drawable", getPackageName());
							// Example: type 1 at the default scale gives 1.42 * 0.75 = 1.065, so a
							// frame 100 px wide becomes 106 px after truncation.
							if(isRelativeRatio){
									bitmap = BitmapFactory.decodeResource(mRes,iAnimationID);
									bitAnimation[i][k] = Bitmap.createScaledBitmap(bitmap, 
										(int)(bitmap.getWidth() * REAL_SCALE[iSelectedType[i]-1] * fDisplayScale),
										(int)(bitmap.getHeight() * REAL_SCALE[iSelectedType[i]-1] * fDisplayScale), false);
							}else{
									bitmap = BitmapFactory.decodeResource(mRes,iAnimationID);
									bitAnimation[i][k] = Bitmap.createScaledBitmap(bitmap, 
										(int)(bitmap.getWidth()  * fDisplayScale), (int)(bitmap.getHeight()  * fDisplayScale), false);
							}	
						}
					}
				}
		}
		 
		/* (非 Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onCreate(android.view.SurfaceHolder)
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			if(isDebugMode) Log.d(LOG_D_TAG,"onCreate:Engine");
			prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);
			// Needed for onTouchEvent to receive the taps that send sprites away.
			setTouchEventsEnabled(true);
		}

		/* (非 Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onDestroy()
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			if(isDebugMode) Log.d(LOG_D_TAG,"onDestroy:Engine");
			// Unregisters the listener and drops the queued frame, so no draw runs after the
			// engine is gone.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			handler.removeCallbacks(drawRunnable);
		}

		/* (非 Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onVisibilityChanged(boolean)
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			if(isDebugMode) Log.d(LOG_D_TAG,"onVisibilityChanged:"+visible);
			isVisible = visible;
			// Becoming visible draws at once and restarts the frame loop. Hiding cancels the
			// queued frame, and because isVisible is now false, drawFrame does not repost.
			if (visible) {
				prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
				prefs.registerOnSharedPreferenceChangeListener(this);
				drawFrame();
			} else {
				handler.removeCallbacks(drawRunnable);
			}
		}

		/* (非 Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onSurfaceChanged(android.view.SurfaceHolder, int, int, int)
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			if(isDebugMode) Log.d(LOG_D_TAG,"onSurfaceChanged");
			// The null key re-reads every setting and recycles the bitmaps, so the draw below
			// rebuilds them for the new surface.
			onSharedPreferenceChanged(prefs, null);
			drawFrame();
		}
		
		/* (非 Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onSurfaceCreated(android.view.SurfaceHolder)
		 */
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			if(isDebugMode) Log.d(LOG_D_TAG,"onSurfaceCreated");
		}

		/* (非 Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onSurfaceDestroyed(android.view.SurfaceHolder)
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			if(isDebugMode) Log.d(LOG_D_TAG,"onSurfaceDestroyed");
			// Clearing the flag stops drawFrame from rescheduling if a draw is still in progress.
			isVisible = false;
			handler.removeCallbacks(drawRunnable);
		}

		/* (非 Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onDesiredSizeChanged(int, int)
		 */
		@Override
		public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
			if(isDebugMode) Log.d(LOG_D_TAG,"onDesiredSizeChanged:desiredWidth="+desiredWidth+", desiredHeight="+desiredHeight);
			onSharedPreferenceChanged(prefs, null);
			drawFrame();
		}

		/* (非 Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onOffsetsChanged(float, float, float, float, int, int)
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			if(isDebugMode) Log.d(LOG_D_TAG,"onOffsetsChanged:xOffset="+xOffset+", yOffset="+yOffset
					+", xStep="+xOffsetStep+", yStep="+yOffsetStep+", xPixels="+xPixelOffset+", yPixels="+yPixelOffset);
			// Draws one frame; the offsets themselves do not move the image.
			drawFrame();
		}

		/* (非 Javadoc)
		 * @see android.service.wallpaper.WallpaperService.Engine#onTouchEvent(android.view.MotionEvent)
		 */
		@Override
		public void onTouchEvent(MotionEvent event) {
			if(isDebugMode) Log.d(LOG_D_TAG,"onTouchEvent");
			// Only the initial press counts. A box of 30% of the half width and 80% of the half
			// height around a sprite's centre sends an occupied slot to fly-away; half sizes of 40
			// and 30 accept a tap up to 12 px sideways and 24 px vertically from the centre.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				float fX = event.getX();
				float fY = event.getY();
				for(int i=0;i<iDisplayNumber;i++){
					AnimationState bs = AnimationStates[i];
					int iX = Math.abs((int)fX-(bs.iPositionX+bs.iHalfWidth));
					int iY = Math.abs((int)fY-(bs.iPositionY+bs.iHalfHeight));
					if ((iX <= bs.iHalfWidth*0.3) && (iY<= bs.iHalfHeight*0.8)){
						if(bs.iAnimationType != 0){
							bs.iState = STATE_FLYAWAY;
						}
					}
				}
			}
			super.onTouchEvent(event);
		}

		/**
		 * Reached both from the Handler and directly from lifecycle callbacks, so calls are
		 * serialised.
		 */
		private synchronized void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			if (holder == null) return;
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					draw(c);
				}
			} finally {
				if (c != null){
					try{
					holder.unlockCanvasAndPost(c);
					}catch(IllegalArgumentException e){
						if(isDebugMode) Log.d(LOG_D_TAG,"unlockCanvasAndPost:IllegalArgumentException");
					}
				}
			}
			handler.removeCallbacks(drawRunnable);
			if (isVisible) {
				handler.postDelayed(drawRunnable, iDisplaySpeed);
			}
		}

		/**
		 * Advances every slot by one step and paints the frame. Empty slots may spawn a sprite;
		 * live ones inside the margin update state, heading, frame and position; slots that drift
		 * past the margin are emptied.
		 */
		public void draw(Canvas c){
			c.save();
			// The rebuild must come before the background and any bitAnimation row are read; the
			// recycle in onSharedPreferenceChanged triggers it.
			if((mBackgroundImageFar == null) || (mBackgroundImageFar.isRecycled())){
				initDraw();
			}
			Rect dst = new Rect(0, 0, iDispWidth, iDispHeight);
			c.drawBitmap(mBackgroundImageFar,null,dst,null);
			for(int i=0;i<iDisplayNumber;i++){
				AnimationState bs = AnimationStates[i];
				if(bs.iAnimationType == 0){
					if(objRandom.nextInt(MAX_DSPLAY_NUM*100)<=EMERGE_ODDS*10){
						// With one selected type, row 0 is used directly. Otherwise a random row
						// is picked, its index kept in iBitmapNumber and its type in
						// iAnimationType.
						if(iSelectedCount <= 1){
							bs.iAnimationType = iSelectedType[0];
							bs.iBitmapNumber = 0;
							bs.iHalfHeight = bitAnimation[0][0].getHeight()/2;
							bs.iHalfWidth = bitAnimation[0][0].getWidth()/2;
							bs.iHalfDiagonal =(int) Math.sqrt(bs.iHalfHeight*bs.iHalfHeight + bs.iHalfWidth*bs.iHalfWidth);
						}else{
							int num = objRandom.nextInt(iSelectedCount);
							bs.iAnimationType = iSelectedType[num];
							bs.iBitmapNumber = num;
							bs.iHalfHeight = bitAnimation[num][0].getHeight()/2;
							bs.iHalfWidth = bitAnimation[num][0].getWidth()/2;
							bs.iHalfDiagonal =(int) Math.sqrt(bs.iHalfHeight*bs.iHalfHeight + bs.iHalfWidth*bs.iHalfWidth);
						}
						bs.iState = STATE_FLY;
						bs.iAnimation = 1;
						// Half of spawns start at mid-height on the left or right edge and half at
						// mid-width on the top or bottom, each heading within 15 degrees of
						// straight across. Angles follow screen coordinates (0 right, 90 down, 180
						// left, 270 up), so 195 - nextInt(31) gives 165..195, leftward from the
						// right edge.
						if(objRandom.nextBoolean()){
							bs.iPositionY = iDispHeight/2 - bs.iHalfHeight;
							if(objRandom.nextBoolean()){
								bs.iDirection = 15 - objRandom.nextInt(31);
								// Starting three half-heights left of the screen keeps the sprite
								// just inside the culling margin checked below.
								bs.iPositionX = -bs.iHalfHeight*3;
							}else{
								bs.iDirection = 195 - objRandom.nextInt(31);
								bs.iPositionX = iDispWidth+bs.iHalfHeight;
							}
						}else{
							bs.iPositionX = iDispWidth/2 - bs.iHalfWidth;
							if(objRandom.nextBoolean()){
								bs.iDirection = 105 - objRandom.nextInt(31);
								bs.iPositionY = -bs.iHalfHeight*3;
							}else{
								bs.iDirection = 285 - objRandom.nextInt(31);
								bs.iPositionY = iDispHeight+bs.iHalfHeight;
							}
						}
					}
				}else{	
					// X and Y must lie strictly between -(3*halfH+1) and size+halfH+1, a range
					// that includes every spawn point. With a half height of 30 on a 720 px width,
					// X may run from -90 to 750; outside this range the slot is emptied.
					if((bs.iPositionX > -(bs.iHalfHeight*3+1)) && (bs.iPositionX < (iDispWidth+bs.iHalfHeight+1))
							&& (bs.iPositionY > -(bs.iHalfHeight*3+1)) && (bs.iPositionY < (iDispHeight+bs.iHalfHeight+1))){
						int iCenterX = bs.iPositionX + bs.iHalfWidth;
						int iCenterY = bs.iPositionY + bs.iHalfHeight;
						// State changes only while the centre is on screen; off-screen sprites are
						// forced to fly.
						if((iCenterX > 0) && (iCenterX < iDispWidth) &&(iCenterY > 0) &&(iCenterY < iDispHeight)){
							// Odds per frame out of 1000: fly to hover 301, rest to hover 21,
							// fly-away back to fly 21, hover to fly 51. Hover to rest is 11 on a
							// second roll and is allowed only for slot 0.
							if(bs.iState == STATE_FLY){
								if(objRandom.nextInt(1000)<=300){
									bs.iState = STATE_HOVER;
								}
							}else if(bs.iState == STATE_REST){
								if(objRandom.nextInt(1000)<=20){
									bs.iState = STATE_HOVER;
								}
							}else if(bs.iState == STATE_FLYAWAY){
								if(objRandom.nextInt(1000)<=20){
									bs.iState = STATE_FLY;
								}
							}else if(bs.iState == STATE_HOVER){
								if(objRandom.nextInt(1000)<=50){
									bs.iState = STATE_FLY;
								}else if(objRandom.nextInt(1000)<=10 && i < 1){
									bs.iState = STATE_REST;
								}
							}
							// On 201 of 1000 frames a hovering sprite turns by -25..25 degrees;
							// the heading is then wrapped into 0..359, so -10 becomes 350.
							if(objRandom.nextInt(1000)<=200){
								if(bs.iState == STATE_HOVER){
									bs.iDirection += 25-objRandom.nextInt(51);
								}
								if(bs.iDirection<0){							
									bs.iDirection += 360;
								}else if(bs.iDirection >= 360){
									bs.iDirection -= 360;
								}
							}
						}else{
							bs.iState = STATE_FLY;
						}
						// Frames 1 and 2 alternate while moving or hovering; resting shows frame
						// 3.
						if(bs.iState == STATE_FLY){
							if(bs.iAnimation >= 2){
								bs.iAnimation= 1;
							}else{
								bs.iAnimation= 2;
							}
						}else if((bs.iState ==  STATE_FLY2) || (bs.iState ==  STATE_FLYAWAY)){
							if(bs.iAnimation >= 2){
								bs.iAnimation= 1;
							}else{
								bs.iAnimation= 2;
							}
						}else if(bs.iState ==  STATE_HOVER){
							if(bs.iAnimation >= 2){
								bs.iAnimation= 1;
							}else{
								bs.iAnimation= 2;
							}
						}else if(bs.iState ==  STATE_REST){
							bs.iAnimation= 3;
						}
						if((bs.iState ==  STATE_HOVER) || (bs.iState ==  STATE_REST)){
							// 休止中は位置を変えない
							if(bs.iState ==  STATE_HOVER){
								// Hovering jitters each axis by up to 2 px in either direction.
								if(objRandom.nextBoolean()){
									bs.iPositionX += objRandom.nextInt(3);
								}else{
									bs.iPositionX -= objRandom.nextInt(3);
								}
								if(objRandom.nextBoolean()){
									bs.iPositionY += objRandom.nextInt(3);
								}else{
									bs.iPositionY -= objRandom.nextInt(3);
								}
							}
						}else if((bs.iState ==  STATE_FLY2) || (bs.iState ==  STATE_FLYAWAY)){
							// Fly-away moves a full half height per frame along the heading;
							// heading 90 with a half height of 30 moves 30 px down.
							bs.iPositionX += (int)(Math.cos(Math.toRadians(bs.iDirection))*(bs.iHalfHeight));
							bs.iPositionY += (int)(Math.sin(Math.toRadians(bs.iDirection))*(bs.iHalfHeight));
						}else{
							// Normal flight draws separate random distances of 0..halfH-1 for x
							// and y, so the path wobbles around the heading.
							bs.iPositionX += (int)(Math.cos(Math.toRadians(bs.iDirection))*(objRandom.nextInt(bs.iHalfHeight)));
							bs.iPositionY += (int)(Math.sin(Math.toRadians(bs.iDirection))*(objRandom.nextInt(bs.iHalfHeight)));
						}
						// Rotation is about the sprite's centre: the centre is moved to the
						// origin, turned by heading+90 degrees, then moved to its screen position.
						Matrix matrix = new Matrix();
						matrix.reset();
						matrix.postTranslate(-bs.iHalfWidth,-bs.iHalfHeight);
						matrix.postRotate(bs.iDirection+90);
						matrix.postTranslate(bs.iHalfWidth+bs.iPositionX, bs.iHalfHeight+bs.iPositionY);
						// Frames 1..3 map to the three loaded columns of the sprite's row.
						c.drawBitmap(bitAnimation[bs.iBitmapNumber][bs.iAnimation-1],matrix,null);
					}else{
						bs.iAnimationType = 0;
					}
				}
			}
			c.restore();
		} 
	}
}
