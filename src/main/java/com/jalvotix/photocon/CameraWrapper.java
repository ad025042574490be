/*
 * Wraps the legacy android.hardware.Camera API in one shared object that opens the camera whose
 * facing matches CameraSettings, applies the settings to Camera.Parameters, previews into a
 * SurfaceTexture and takes JPEG pictures through caller-supplied callbacks. It pairs each
 * supported preview size with a picture size of the same aspect ratio, lists the device's
 * supported white balance, effect and scene modes with localized labels, and builds a small
 * preview matrix handed to PhotoconLib. It also tracks which of two capture sides, LEFT and RIGHT,
 * has been shot. The expected order is open, then setPreviewTexture, then start. release drops the
 * camera and the cached size lists, and invalidate reopens the camera and reattaches the last
 * texture. Nearly every method dereferences mCamera, so it needs open to have run first.
 */
package com.jalvotix.photocon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CameraWrapper {
	/**
	 * Created lazily by getInstance and then returned to every caller; nothing here ever resets it
	 * to null.
	 */
	private static CameraWrapper instance = null;
	private Camera mCamera;
	/**
	 * Cached preview size, refreshed by setResolution and getPreviewSize; getPreviewSizeAsString
	 * reads only this cache and never queries the camera.
	 */
	private Camera.Size mPreviewSize = null;
	private SurfaceTexture mSTexture; 
	/**
	 * Parallel lists where pictureSizes.get(i) is the picture size paired with
	 * previewSizes.get(i); both are null until getSupportedResolutions succeeds, and both go back
	 * to null on release or on a failed build.
	 */
	private List<Camera.Size> previewSizes=null;
	private List<Camera.Size> pictureSizes=null;
	/**
	 * Stays -1 until getCamera runs. getCamera only overwrites it on a facing match, so a value
	 * from an earlier call survives when a later scan finds no match.
	 */
	private int defaultCameraId=-1;
	private boolean mFrontCamera=false;
	private boolean mBackCamera=false;
	/**
	 * Set by resetCapture and consumed exactly once by invalidateCaptureIfRequired.
	 */
	private boolean mNeedInvalidate=false;
	/**
	 * Value restored by countdownCounterReset; it is public, static and not final, so other code
	 * can change it at runtime.
	 */
	public static byte NUM_MULTI_PREVIEW_ELEMENTS = 5;
	
	public enum EPictureSide { 
		LEFT,
		RIGHT
	}
	/**
	 * Indexed by EPictureSide.ordinal(), so slot 0 is LEFT and slot 1 is RIGHT.
	 */
	private boolean[] mPictureTaken=new boolean[2];
	EPictureSide side_to_capture;
	int shot_mode_counter;

	private int maxZoom;
	private int currZoom;
	/**
	 * The three callbacks are stored by setCallbacks and used by the no-argument takeJPEGPicture;
	 * the autofocus one is used only when auto focus is enabled.
	 */
	Camera.PictureCallback jpegPictureCallback;
	Camera.AutoFocusCallback myAutoFocusCallback;
	Camera.ShutterCallback shutterCallback;
	
	public void setCallbacks(Camera.PictureCallback jpegCb, Camera.AutoFocusCallback afCb,Camera.ShutterCallback shCb) {
		this.jpegPictureCallback=jpegCb;
		this.myAutoFocusCallback=afCb;
		this.shutterCallback = shCb;
	}
	
	public static CameraWrapper getInstance() {
		if(instance==null)
			instance = new CameraWrapper();
		return instance;
	}
	
	/**
	 * At construction mCamera is still null, so setZoomvalues throws inside its try and swallows
	 * the exception; maxZoom and currZoom stay 0 until open calls setZoomvalues again.
	 */
	@SuppressLint("NewApi")
	protected CameraWrapper() {
		mPictureTaken[0]=false;
		mPictureTaken[1]=false;
		this.side_to_capture=EPictureSide.LEFT;
		shot_mode_counter = 4;
		this.setZoomvalues();
	}
	
	/**
	 * Reads the camera's zoom limit and restarts the tracked zoom at 0; any exception leaves both
	 * fields as they were.
	 */
	private void setZoomvalues(){
		try{
			maxZoom = mCamera.getParameters().getMaxZoom();
			currZoom = 0;
		}catch(Exception e){
		}
	}

	/**
	 * Pre-decrement returns the new value, so a counter of 4 returns 3. There is no lower bound,
	 * so repeated calls go negative.
	 */
	public int cameraCounterDec(){
		return --shot_mode_counter;
	}
	
	public int getCountdownCounter(){
		return shot_mode_counter;
	}
	
	public void countdownCounterReset() {
		shot_mode_counter = NUM_MULTI_PREVIEW_ELEMENTS;
	}
	
	@SuppressLint("NewApi")
	protected void printSupportedSizes() {
		{
			// Verbose logging only; the reported sizes are not stored.
			List<Size> localSizes = mCamera.getParameters().getSupportedPreviewSizes();
			for(Iterator<Size> iter=localSizes.iterator();iter.hasNext();) {
				Size size = iter.next();
				Log.v("CameraWrapper", "supportedPrevSize w="+size.width+",h="+size.height);
			}
			List<Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
			for(Iterator<Size> iter=sizes.iterator();iter.hasNext();) {
				Size size = iter.next();
				Log.v("CameraWrapper", "supportedPictureSize w="+size.width+",h="+size.height);
			}
		}
	}
	
	public boolean hasFrontCamera() {
		return mFrontCamera;
	}
	public boolean hasBackCamera() {
		return mBackCamera;
	}
	
	/**
	 * position indexes the paired size lists. If the lists are null or position is out of range,
	 * nothing changes and the camera keeps its current sizes.
	 */
	private void setResolution(int position) {
		getSupportedResolutions();
		if(null!=previewSizes && previewSizes.size()>position) {
			Camera.Parameters p = mCamera.getParameters();
			p.setPreviewSize(previewSizes.get(position).width, previewSizes.get(position).height);
			p.setPictureSize(pictureSizes.get(position).width,  pictureSizes.get(position).height);
			// Continuous-picture focus is chosen only when the device lists it; otherwise the
			// focus mode is left untouched.
			List<String> focus = p.getSupportedFocusModes();
			
			if(focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			mCamera.setParameters(p);	
			// Re-read from the camera after setParameters so the cache holds the size the driver
			// actually applied.
			mPreviewSize = mCamera.getParameters().getPreviewSize();
		}
	}
	
	/**
	 * Builds the paired size lists only once; later calls return at once while both lists are
	 * non-null.
	 */
	public void getSupportedResolutions() {
		if(previewSizes==null || pictureSizes==null) {
			try {
				previewSizes = mCamera.getParameters().getSupportedPreviewSizes();
				pictureSizes = new ArrayList<Camera.Size>();
				pictureSizes.clear();
				// A preview size without a matching picture size is removed. The i-- keeps the
				// loop on the element that slid into index i. For example, 1280x720 is kept only
				// if some 16:9 picture size is at least 720 high.
				for(int i=0;i<previewSizes.size();i++) {
					Camera.Size ret = selectClosestPicture(previewSizes.get(i).width,  previewSizes.get(i).height);
					if(ret==null) {
						previewSizes.remove(i);
						i--;
					}
					else
						pictureSizes.add(ret);
				}
				// InvalidParameterException is a RuntimeException, so this mismatch lands in the
				// catch below and nulls both lists.
				if(pictureSizes.size()!=previewSizes.size())
					throw new InvalidParameterException();
			}
			catch(RuntimeException e) {
				previewSizes=null;
				pictureSizes=null;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when the size lists could not be built; otherwise returns "WxH" strings in the
	 * same order as the indexes used by setResolution.
	 */
	public String[] getSupportedResolutionsStrings() {
		getSupportedResolutions();
		String[] resolutions=null;
		if(previewSizes != null) {
			resolutions = new String[previewSizes.size()];
			for(int i=0;i<resolutions.length;i++) {
				resolutions[i] = previewSizes.get(i).width + "x" + previewSizes.get(i).height;
			}
		}			
		return resolutions;
	}
	
	private boolean compareWithEpsilon(float first, float second, float eps) {
		return Math.abs(first - second) < eps;
	}
	
	/**
	 * Returns the supported picture size with exactly the same reduced aspect ratio as w:h, at
	 * least h high and of the smallest such height, or null if none qualifies. For w=640, h=480,
	 * the gcd of 160 gives 4:3; 1600x1200 beats 2048x1536, and 320x240 is rejected because 240 <
	 * 480.
	 */
	protected Camera.Size selectClosestPicture(int w, int h) {
		List<Camera.Size> pSizes = mCamera.getParameters().getSupportedPictureSizes();
		Camera.Size ret=null;
		if(!pSizes.isEmpty()) {
			// Starting bound for the smallest height found; a size 10000 or more high can never be
			// chosen.
			int tmp_h=10000;
			int gcd = Utils.gcd(w, h);
			int ref_w = w/gcd;
			int ref_h = h/gcd;
			for(Camera.Size size:pSizes) {
				int tgcd = Utils.gcd(size.width, size.height);
				int target_w = size.width/tgcd;
				int target_h = size.height/tgcd;
				if(h <= size.height && ref_w == target_w && ref_h == target_h && tmp_h > size.height ) {
					ret = size;
					tmp_h = size.height;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Scans every camera. The last one whose facing equals CameraSettings' facing wins, and the
	 * scan also records whether any front or back camera exists.
	 */
	@SuppressLint("NewApi")
	private void getCamera() {
		int numberOfCameras = Camera.getNumberOfCameras();
		CameraInfo cameraInfo = new CameraInfo();
		for (int i = 0; i < numberOfCameras; i++) {
		      Camera.getCameraInfo(i, cameraInfo);
		      if (cameraInfo.facing == CameraSettings.getInstance().getmFacing()) {
		    	  defaultCameraId = i;
		      }
		      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		    	  mFrontCamera = true;
		      }
		      if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
		    	  mBackCamera = true; 
		      }
		}
		// Falls back to camera 0 when no match was ever found, including on a device that reports
		// no cameras.
		if(defaultCameraId==-1)
			defaultCameraId=0;
		Log.v("Photocon","select camera idx="+defaultCameraId);
	}
	
	/**
	 * Any exception, such as a null mCamera, is printed and skips the remaining steps. If
	 * stopPreview throws, the camera reference and size lists are left as they were.
	 */
	public void release() {
		try {
			mCamera.stopPreview();
	        mCamera.release();
	        mCamera = null;
	        previewSizes=null;
	        pictureSizes=null;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a NullPointerException from a camera that was never opened is swallowed; any other
	 * exception propagates.
	 */
	public void stop() {
		try {
			mCamera.stopPreview();
		}
		catch(NullPointerException e) {
		}
	}
	
	/**
	 * Camera.Parameters returns null here when the device supports no flash modes.
	 */
	public List<String> getSupportedFlashModes() throws NullPointerException {
		Camera.Parameters p = mCamera.getParameters();
		return p.getSupportedFlashModes();

	}
	
	/**
	 * Throws when the selected flash mode is not supported. start does not catch it, so preview
	 * then never starts. Devices with no flash list are left unchanged.
	 */
	public void updateFlashMode() throws RuntimeException {
		Camera.Parameters p = mCamera.getParameters();
		List<String> flashModes = p.getSupportedFlashModes();
		if( flashModes != null) {
			if(!flashModes.contains(CameraSettings.getInstance().getFlashMode())) {
				throw new RuntimeException();
			}
			p.setFlashMode(CameraSettings.getInstance().getFlashMode());
			mCamera.setParameters(p);
		}
	}

	/**
	 * Labels follow the fixed order of the checks below, not the device's order. The result is an
	 * empty list, never null, when the camera reports no white balance list.
	 */
	public ArrayList<String> getSupportedWhiteBalanceStrings(Context context) {
		ArrayList<String> ret = new ArrayList<String>();
		ArrayList<String> modes = getSupportedWhiteBalance();
		if( modes == null )
			return ret;
		
		if( modes.contains(Camera.Parameters.WHITE_BALANCE_AUTO) ) {
			ret.add(context.getResources().getString(R.string.camera_white_balance_auto));
		}
		if( modes.contains(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT) ) {
			ret.add(context.getResources().getString(R.string.camera_white_balance_cloudy_daylight));
		}
		if( modes.contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT) ) {
			ret.add(context.getResources().getString(R.string.camera_white_balance_daylight));
		}
		if( modes.contains(Camera.Parameters.WHITE_BALANCE_FLUORESCENT) ) {
			ret.add(context.getResources().getString(R.string.camera_white_balance_fluorescent));
		}
		if( modes.contains(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT) ) {
			ret.add(context.getResources().getString(R.string.camera_white_balance_warm_fluorescent));
		}
		if( modes.contains(Camera.Parameters.WHITE_BALANCE_INCANDESCENT) ) {
			ret.add(context.getResources().getString(R.string.camera_white_balance_incandescent));
		}
		if( modes.contains(Camera.Parameters.WHITE_BALANCE_SHADE) ) {
			ret.add(context.getResources().getString(R.string.camera_white_balance_shade));
		}
		if( modes.contains(Camera.Parameters.WHITE_BALANCE_TWILIGHT) ) {
			ret.add(context.getResources().getString(R.string.camera_white_balance_twilight));
		}
		
		return ret;
	}

	/**
	 * Intersects a fixed list of known modes with the device's list, keeping the fixed order and
	 * dropping vendor-specific modes. Returns null when the device returns no list.
	 */
	public ArrayList<String> getSupportedWhiteBalance() {
		ArrayList<String> modes = new ArrayList<String>();
		modes.add(Camera.Parameters.WHITE_BALANCE_AUTO);
		modes.add(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
		modes.add(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
		modes.add(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
		modes.add(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
		modes.add(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
		modes.add(Camera.Parameters.WHITE_BALANCE_SHADE);
		modes.add(Camera.Parameters.WHITE_BALANCE_TWILIGHT);
		
		List<String> list = mCamera.getParameters().getSupportedWhiteBalance();
		if( list == null)
			return null;
		modes.retainAll(list);
		return modes;
	}
	
	/**
	 * Returns null rather than an empty list when the device reports no color effects; every entry
	 * carries 0 as its drawable id.
	 */
	public ArrayList<Resource> getSupportedEffects(Context context) {
	    ArrayList<Resource> resource = new ArrayList<Resource>();
	    ArrayList<String> modes = getSupportedEffects();
	    if (modes == null)
	    	resource=null;
	    else {
	    	if( modes.contains(Camera.Parameters.EFFECT_NONE) ) {
	    		resource.add(new Resource(0,context.getResources().getString(R.string.camera_effect_none)));
	    	}
	    	if( modes.contains(Camera.Parameters.EFFECT_AQUA) ) {
	    		resource.add(new Resource(0,context.getResources().getString(R.string.camera_effect_aqua)));
	    	}
	    	if( modes.contains(Camera.Parameters.EFFECT_BLACKBOARD) ) {
	    		resource.add(new Resource(0,context.getResources().getString(R.string.camera_effect_blackboard)));
	    	}
	    	if( modes.contains(Camera.Parameters.EFFECT_MONO) ) {
	    		resource.add(new Resource(0,context.getResources().getString(R.string.camera_effect_mono)));
	    	}
	    	if( modes.contains(Camera.Parameters.EFFECT_NEGATIVE) ) {
	    		resource.add(new Resource(0,context.getResources().getString(R.string.camera_effect_nagative)));
	    	}
	    	if( modes.contains(Camera.Parameters.EFFECT_POSTERIZE) ) {
	    		resource.add(new Resource(0,context.getResources().getString(R.string.camera_effect_posterize)));
	    	}
	    	if( modes.contains(Camera.Parameters.EFFECT_SEPIA) ) {
	    		resource.add(new Resource(0,context.getResources().getString(R.string.camera_effect_sepia)));
	    	}
	    	if( modes.contains(Camera.Parameters.EFFECT_SOLARIZE) ) {
	    		resource.add(new Resource(0,context.getResources().getString(R.string.camera_effect_solarize)));
	    	}
	    	if( modes.contains(Camera.Parameters.EFFECT_WHITEBOARD) ) {
	    		resource.add(new Resource(0,context.getResources().getString(R.string.camera_effect_whiteboard)));
	    	}
	    }
	    return resource;
	}
	
	/**
	 * Like getSupportedEffects(Context) but pairs each scene label with a drawable. It returns
	 * null when the device reports no scene modes.
	 */
	public ArrayList<Resource> getSupportedSceneResource(Context context) {
		ArrayList<Resource> resource = new ArrayList<Resource>(); 
		ArrayList<String> modes = getSupportedScenes();
	
		if (modes == null)
			resource =null;
		else {
	    	if( modes.contains(Camera.Parameters.SCENE_MODE_AUTO) ) 
	    		resource.add(new Resource(R.drawable.scene_auto,context.getResources().getString(R.string.camera_scene_auto)));
	    	if( modes.contains(Camera.Parameters.SCENE_MODE_ACTION) ) 
	    		resource.add(new Resource(R.drawable.moving_objects,context.getResources().getString(R.string.camera_scene_action)));
	    	if( modes.contains(Camera.Parameters.SCENE_MODE_PORTRAIT) ) 
	    		resource.add(new Resource(R.drawable.portrait,context.getResources().getString(R.string.camera_scene_portrait)));
	    	if( modes.contains(Camera.Parameters.SCENE_MODE_LANDSCAPE) ) 
	    		resource.add(new Resource(R.drawable.distant_objects,context.getResources().getString(R.string.camera_scene_landscape)));
	    	if( modes.contains(Camera.Parameters.SCENE_MODE_NIGHT) ) 
	    		resource.add(new Resource(R.drawable.night,context.getResources().getString(R.string.camera_scene_night)));
	    	if( modes.contains(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT) ) 
	    		resource.add(new Resource(R.drawable.portrait_at,context.getResources().getString(R.string.camera_scene_portrait_night)));
	    	if( modes.contains(Camera.Parameters.SCENE_MODE_THEATRE) ) 
	    		resource.add(new Resource(R.drawable.theatre,context.getResources().getString(R.string.camera_scene_theatre)));
	    	if( modes.contains(Camera.Parameters.SCENE_MODE_BEACH) ) 
	    		resource.add(new Resource(R.drawable.beach,context.getResources().getString(R.string.camera_scene_beach)));
	    	if( modes.contains(Camera.Parameters.SCENE_MODE_SNOW) ) 
	    		resource.add(new Resource(R.drawable.snow,context.getResources().getString(R.string.camera_scene_snow)));
	    	if( modes.contains(Camera.Parameters.SCENE_MODE_SUNSET) ) 
	    		resource.add(new Resource(R.drawable.sunset,context.getResources().getString(R.string.camera_scene_sunset)));
	    	if( modes.contains(Camera.Parameters.SCENE_MODE_STEADYPHOTO) ) 
	    		resource.add(new Resource(R.drawable.anti_shake,context.getResources().getString(R.string.camera_scene_blurry)));
	    	if( modes.contains(Camera.Parameters.SCENE_MODE_PARTY) ) 
	    		resource.add(new Resource(R.drawable.party,context.getResources().getString(R.string.camera_scene_low_light)));
	    	if( modes.contains(Camera.Parameters.SCENE_MODE_HDR) ) 
	    		resource.add(new Resource(R.drawable.hdr,context.getResources().getString(R.string.camera_scene_hdr)));
	    }
	    return resource;
	}
	
	/**
	 * Same intersection pattern as getSupportedWhiteBalance, applied to color effects.
	 */
	public ArrayList<String> getSupportedEffects() {
		ArrayList<String> modes = new ArrayList<String>();
		modes.add(Camera.Parameters.EFFECT_NONE);
		modes.add(Camera.Parameters.EFFECT_AQUA);
		modes.add(Camera.Parameters.EFFECT_BLACKBOARD);
		modes.add(Camera.Parameters.EFFECT_MONO);
		modes.add(Camera.Parameters.EFFECT_NEGATIVE);
		modes.add(Camera.Parameters.EFFECT_POSTERIZE);
		modes.add(Camera.Parameters.EFFECT_SEPIA);
		modes.add(Camera.Parameters.EFFECT_SOLARIZE);
		modes.add(Camera.Parameters.EFFECT_WHITEBOARD);
		
		List<String> list = mCamera.getParameters().getSupportedColorEffects();
		if( list == null)
			return null;
		modes.retainAll(list);
		return modes;
	}

	/**
	 * Same intersection pattern, applied to scene modes.
	 */
	public ArrayList<String> getSupportedScenes() {
		ArrayList<String> modes = new ArrayList<String>();
		modes.add(Camera.Parameters.SCENE_MODE_AUTO);
		modes.add(Camera.Parameters.SCENE_MODE_ACTION);
		modes.add(Camera.Parameters.SCENE_MODE_PORTRAIT);
		modes.add(Camera.Parameters.SCENE_MODE_LANDSCAPE);
		modes.add(Camera.Parameters.SCENE_MODE_NIGHT);
		modes.add(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT);
		modes.add(Camera.Parameters.SCENE_MODE_THEATRE);
		modes.add(Camera.Parameters.SCENE_MODE_BEACH);
		modes.add(Camera.Parameters.SCENE_MODE_SNOW);
		modes.add(Camera.Parameters.SCENE_MODE_SUNSET);
		modes.add(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
		modes.add(Camera.Parameters.SCENE_MODE_PARTY);
		modes.add(Camera.Parameters.SCENE_MODE_HDR);
		
		List<String> list = mCamera.getParameters().getSupportedSceneModes();
		if( list == null)
			return null;
		modes.retainAll(list);
		return modes;
	}

	
	/**
	 * Each update method below reads fresh parameters, changes one setting from CameraSettings and
	 * writes them back, so they can be called in any order.
	 */
	public void updateSceneMode() {
		Camera.Parameters p = mCamera.getParameters();
		p.setSceneMode(CameraSettings.getInstance().getSceneMode());
		mCamera.setParameters(p);
	}

	public void updateExposureLock() {
		Camera.Parameters p = mCamera.getParameters();

		// setParameters runs even when the lock is unsupported; it then only writes back unchanged
		// parameters.
		if( p.isAutoExposureLockSupported() ) {
			p.setAutoExposureLock(CameraSettings.getInstance().getExposureLock());
		}
		mCamera.setParameters(p);
	}

	public void updateColorEffect() {
		Camera.Parameters p = mCamera.getParameters();
		p.setColorEffect(CameraSettings.getInstance().getColorEffect());
		mCamera.setParameters(p);
	}
	
	public void updateResolution() {
		setResolution(CameraSettings.getInstance().getResolutionIdx());
	}
	
	public void updateWhiteBalance() {
		Camera.Parameters p = mCamera.getParameters();
		p.setWhiteBalance(CameraSettings.getInstance().getWhiteBalance());
		mCamera.setParameters(p);
	}
	
	public void setDisplayOrientation(int degrees) {
		mCamera.setDisplayOrientation(degrees);
	}

	public int getMinExposureCompensation() {
		return mCamera.getParameters().getMinExposureCompensation();
	}

	public int getMaxExposureCompensation() {
		return mCamera.getParameters().getMaxExposureCompensation();
	}

    //是否支持自动曝光锁定及曝光补偿
	private boolean isAutoExposureSupported(Parameters p) {
		// Requires both lock support and a range that is not a single point; a camera with min ==
		// max compensation counts as unsupported.
		return (p.isAutoExposureLockSupported() && p.getMinExposureCompensation() !=  p.getMaxExposureCompensation());
	}

	public void setExposureLockValue(boolean value) {
		
		try {
			Parameters p = mCamera.getParameters();
			if( isAutoExposureSupported(p) ) {
				int exposure = CameraSettings.getInstance().getExposureValue();
				// -100000 表示未设置，取补偿范围的中间值
				if(exposure == -100000) {
					// Integer midpoint of the range: min -12 and max 12 give 0, while min -2 and
					// max 3 give 1/2, which truncates to 0.
					exposure = (p.getMaxExposureCompensation() + p.getMinExposureCompensation())/2;
				}
				// The resolved value is written back so later calls no longer see the sentinel.
				CameraSettings.getInstance().setExposureValue(exposure);
				p.setExposureCompensation(exposure);
				p.setAutoExposureLock(value);
				mCamera.setParameters(p);
			}
		}
		catch(RuntimeException e) {
		}
	}

	/**
	 * All parameters are applied before startPreview. setExposureLockValue(false) runs after it,
	 * which sets compensation and releases the exposure lock on a running preview.
	 */
	public void start() {
		
		updateWhiteBalance();
		// Can throw, which aborts start before startPreview.
		updateFlashMode();
		updateSceneMode();
		updateResolution();
		updateColorEffect();
		updateExposureLock();
		
		mCamera.startPreview();
	
		setExposureLockValue(false);
	}

	/**
	 * Reopening also reruns getCamera, so a changed facing in CameraSettings takes effect. A
	 * failure to reattach the saved texture is ignored.
	 */
	public void invalidate() {
		release();
		open();
		try{
			mCamera.setPreviewTexture(mSTexture);
		} catch(IOException e) {
		}
	}
	
	public void open() {
		// Runs on every call, even when a camera is already open, so the front/back flags and the
		// chosen id are refreshed each time.
		getCamera();//获取camera 摄像头的ID号，是前后摄像头还是默认摄像头
		if(mCamera==null) { //判断是否已经打开摄像头，开启camera
			mCamera = Camera.open(defaultCameraId);
			setZoomvalues();
			printSupportedSizes();
			disableDefaultShuttersound();
		}
	}

    //关闭默认声音
	@SuppressLint("NewApi")
	private void disableDefaultShuttersound() {
		// enableShutterSound exists only from API level 17, so older devices keep the default
		// shutter sound.
		if( Build.VERSION.SDK_INT >= 17 ) {
			mCamera.enableShutterSound(false);
		}
	}
	
	public void setPreviewTexture(SurfaceTexture prevTexture) throws IOException { 
		// The texture is remembered only after the camera accepts it; on IOException mSTexture
		// keeps the previous texture for invalidate.
		mCamera.setPreviewTexture(prevTexture);
		mSTexture = prevTexture;
		disableDefaultShuttersound();
	}
	
	@SuppressLint("NewApi")
    //根据设备方向和前后摄像头计算预览变换矩阵
	private void surfaceChanged(int width, int height) {
		// The four-element matrix starts as the identity {1,0,0,1} and is replaced per case below.
		int rotation = CameraCapture.getInstance().getRotation();

		CameraInfo info = new CameraInfo();
		float[] mMVPMatrix = { 1.0f, 0.0f, 0.0f, 1.0f };
		
		boolean isSelfie = CameraSettings.getInstance().isSelfie();
		int default_orientation = CameraCapture.getInstance().getDeviceDefaultOrientation();
		// On landscape-default devices the rotation is shifted one quarter turn, for example
		// ROTATION_90 becomes ROTATION_0, so the portrait rules below apply. ROTATION_270 also
		// presets {0,-1,1,0}, which the ROTATION_180 branch may overwrite for selfies.
		if( default_orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			switch( rotation) {
			case Surface.ROTATION_0:
				rotation = Surface.ROTATION_90;
				break;
			case Surface.ROTATION_90:
				rotation = Surface.ROTATION_0;
				break;
			case Surface.ROTATION_180:
				rotation = Surface.ROTATION_270;
				break;
			case Surface.ROTATION_270:
				mMVPMatrix[0] = 0.0f; mMVPMatrix[1] = -1.0f; mMVPMatrix[2] = 1.0f; mMVPMatrix[3] = 0.0f;
				rotation = Surface.ROTATION_180;
				break;
			default:
		      break;
			}
		} 
		
		// Example: a portrait device at ROTATION_0 gives {0,-1,1,0} for the back camera and
		// {0,1,-1,0} for a selfie. A portrait device at ROTATION_90 keeps the identity.
		if( rotation == Surface.ROTATION_0 ) {
			if( (default_orientation == Configuration.ORIENTATION_PORTRAIT && !isSelfie) || (default_orientation == Configuration.ORIENTATION_LANDSCAPE && isSelfie))   {
				mMVPMatrix[0] = 0.0f; mMVPMatrix[1] = -1.0f; mMVPMatrix[2] = 1.0f; mMVPMatrix[3] = 0.0f;
			}
			else  {
				mMVPMatrix[0] = 0.0f; mMVPMatrix[1] = 1.0f; mMVPMatrix[2] = -1.0f; mMVPMatrix[3] = 0.0f;
			}			
		}
		
		if( rotation == Surface.ROTATION_180 ) {
			if(default_orientation == Configuration.ORIENTATION_LANDSCAPE && isSelfie) {
				mMVPMatrix[0] = 0.0f; mMVPMatrix[1] = 1.0f; mMVPMatrix[2] = -1.0f; mMVPMatrix[3] = 0.0f;
			}
		}
		
		if( rotation == Surface.ROTATION_270 ) {
			// Reached directly only from ROTATION_180 on landscape-default devices, which were
			// remapped to 270 above; the result is {-1,0,0,-1}.
			mMVPMatrix[0] = -1.0f; mMVPMatrix[1] = 0.0f; mMVPMatrix[2] = 0.0f; mMVPMatrix[3] = -1.0f;
		}
		
		PhotoconLib.surfaceChanged(mMVPMatrix);
	}

	public void setSize(int w, int h) {
		surfaceChanged(w,h);
	}
	
	/**
	 * If the camera is null, the exception is swallowed and the last cached size is returned,
	 * which may be null.
	 */
	public Camera.Size getPreviewSize() {
		try {
			mPreviewSize = mCamera.getParameters().getPreviewSize();
		}
		catch(NullPointerException e) {
		}
		return mPreviewSize;
	}
	
	/**
	 * Returns null instead of throwing when no camera is open.
	 */
	public Camera.Size getPictureSize() {
		Camera.Size ret = null;
		try {
			ret = mCamera.getParameters().getPictureSize();
		}
		catch(NullPointerException e) {
		}
		return ret;
	}
	
	public String getPictureSizeAsString() {
		String s=null;
		try {
			Camera.Size mPictureSize = mCamera.getParameters().getPictureSize();
			s = mPictureSize.width + "x" + mPictureSize.height;
		}
		catch(NullPointerException e) {
		}
		return s;
	}
	
	/**
	 * Uses the cached size from setResolution or getPreviewSize, so the value can lag behind the
	 * camera.
	 */
	public String getPreviewSizeAsString() {
		String s=null;
		try {
			s = mPreviewSize.width + "x" + mPreviewSize.height;
		}
		catch(NullPointerException e) {
		}
		return s;
	}
	
	public void setPictureFormat(int fmt) {
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setPictureFormat(fmt);
		// Supported preview formats are only logged; only the picture format is changed.
		List<Integer> prevFmts = parameters.getSupportedPreviewFormats();
		for(Integer format:prevFmts) {
			Log.v("Preview format", "Format="+format);
		}
		mCamera.setParameters(parameters);
	}
	
	/**
	 * With auto focus enabled, this method only starts a focus cycle with the stored autofocus
	 * callback and takes no picture itself. Otherwise any exception from takePicture is swallowed.
	 */
	public void takeJPEGPicture() {
		if(CameraSettings.getInstance().isAutoFocus()) {
			cameraStartAutoFocus(myAutoFocusCallback);
		}
		else {
			try {
				mCamera.takePicture(shutterCallback, null, jpegPictureCallback);
			}
			catch(Exception e) {
			}
		}			
	}

    //拿到JEPG格式图片
	public void takeJPEGPicture(ShutterCallback shutterCallback,PictureCallback jpegPictureCallback) {
		// Uses the callbacks passed in rather than the stored ones; the raw-image callback is
		// always null.
		try {
			mCamera.takePicture(shutterCallback, null, jpegPictureCallback);
		}
		catch(Exception e) {
		}
        
	}

    //开始自动对焦
	private void cameraStartAutoFocus(AutoFocusCallback autoFocusCallback) {
		// Not wrapped in a try, so a failure from autoFocus reaches the caller of takeJPEGPicture.
		mCamera.autoFocus(autoFocusCallback);
	}
	
	/**
	 * Toggles between the two sides; setPictureTaken marks whichever side is current.
	 */
	public void flipCaptureSide() {
		if(side_to_capture==EPictureSide.LEFT)
			side_to_capture=EPictureSide.RIGHT;
		else
			side_to_capture=EPictureSide.LEFT;
	}
	
	public EPictureSide getCaptureSide() {
		return side_to_capture;
	}
	
	public void setCaptureSide(EPictureSide side) {
		side_to_capture = side;
	}
	
	public void updateSurfaceTexture() {
		mSTexture.updateTexImage();
	}
	
	public void setPictureTaken() {
		mPictureTaken[side_to_capture.ordinal()]=true;
	}
	public boolean isPictureTaken(EPictureSide side) {
		return mPictureTaken[side.ordinal()];
	}
	/**
	 * True only after both sides are marked, either one by one or through markFullscreenCaptured.
	 */
	public boolean isFullScreencaptured() {
		return (mPictureTaken[EPictureSide.LEFT.ordinal()] && mPictureTaken[EPictureSide.RIGHT.ordinal()]);
	}
	public void markFullscreenCaptured() {
		mPictureTaken[EPictureSide.LEFT.ordinal()]=mPictureTaken[EPictureSide.RIGHT.ordinal()]=true;
	}
	/**
	 * Clears the given side. In multi and mirror shot modes it clears both sides, since both are
	 * captured together. It always requests one invalidation.
	 */
	public void resetCapture(EPictureSide val) {
		mPictureTaken[val.ordinal()]=false;
		if(CameraSettings.getInstance().getShotMode()==CameraSettings.EShotMode.SHOT_MODE_MULTI || CameraSettings.getInstance().getShotMode()==CameraSettings.EShotMode.SHOT_MODE_MIRROR ) {
			mPictureTaken[EPictureSide.RIGHT.ordinal()]=mPictureTaken[EPictureSide.LEFT.ordinal()]=false;
		}
		mNeedInvalidate=true;
	}
	
	/**
	 * Read-and-clear, so a second call returns false until resetCapture runs again.
	 */
	public boolean invalidateCaptureIfRequired() {
		boolean ret = mNeedInvalidate;
		if( mNeedInvalidate) 
			mNeedInvalidate=false;
		return ret;
	}
	public boolean isHintRequired() {
		return CameraSettings.getInstance().isHint();
	}

    //放大
	public void zoomIn(){
		// currZoom is tracked here rather than read back from the camera and stays within [0,
		// maxZoom]. setParameters is called even at the limit, when nothing changed.
		if(mCamera.getParameters().isZoomSupported()) {
			Camera.Parameters p = mCamera.getParameters();
			if(currZoom < maxZoom){
				currZoom ++;
				p.setZoom(currZoom);
			}
			mCamera.setParameters(p);
		}
	}

    //缩小
	public void zoomOut(){
		// Mirror of zoomIn, stopping at 0.
		if(mCamera.getParameters().isZoomSupported()) {
			Camera.Parameters p = mCamera.getParameters();
			if(currZoom > 0){
				currZoom--;
				p.setZoom(currZoom);
			}
			mCamera.setParameters(p);
		}
	}
	
	/**
	 * Inner non-static class, so each instance belongs to a CameraWrapper. res holds a drawable
	 * id, or 0 when there is no icon, and str holds the localized label.
	 */
	public class Resource {
		public int res;
		public String str;
		private Resource() {
		}
		public Resource(int r,String s) {
			res = r;
			str = s;
		}
	};

}
