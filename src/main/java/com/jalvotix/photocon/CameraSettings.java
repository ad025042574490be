/*
 * Holds the camera app's user settings in one shared object and saves them to, and loads them
 * from, Android SharedPreferences. Callers get the object through getInstance, change it with
 * setters and toggles, then call storeSettings to write it; readSettings or
 * readCurrentCameraSettings fill the fields back. General settings go to one preferences file.
 * Flash, scene, timer, resolution, white balance, effect and autofocus go to a second file whose
 * name ends with the current facing value, so the front and back cameras keep separate values. The
 * shot mode is a static field and is never saved.
 */
package com.jalvotix.photocon;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

public class CameraSettings {

    enum EShotMode{
        SHOT_MODE_SINGLE,
        SHOT_MODE_MULTI,
        SHOT_MODE_MIRROR
    }

    enum EEditMode{
        EDIT_SCROLL_MODE,
        EDIT_DIVIDE_MODE
    }

    /**
     * Each ordinal is a bit position in mHintShowing: ordinal 0 is bit value 1, ordinal 1 is 2,
     * ordinal 2 is 4.
     */
    enum HintBits{
        HINT_SHOW_DELIMITER_HINT,
        HINT_SHOW_IMAGE_ROTATION_HINT,
        HINT_SHOW_IMAGE_SETTINGS
    }

    /**
     * Static and public, so it can be changed without getInstance. storeSettings does not save it,
     * so it starts as single-shot each time the class loads.
     */
    public static EShotMode shot_mode = EShotMode.SHOT_MODE_SINGLE;

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static CameraSettings instance = null;
    private String mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
    private String mSceneMode = Camera.Parameters.SCENE_MODE_AUTO;
    private String mEffectsMode = Camera.Parameters.EFFECT_NONE;
    private String mWhiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO;
    /**
     * Kept in milliseconds. setTimer(3) stores 3000, and getTimer returns that millisecond value.
     */
    private long timer = 0;
    private int exposure_value = 0;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean mShowDelimiter = false;
    private boolean smoothBorders;
    private int resolution_idx = 0;
    private boolean mExposureLock = false;
    private String mLastCaptureFilename = "";
    /**
     * Holds an EEditMode ordinal (0 is scroll, 1 is divide) so it can be saved as an int.
     */
    private int mEditMode = 0;
    // Bit mask of user hints still to be shown, one bit per HintBits ordinal
    private int mHintShowing = -1;

    public static String PREFS_NAME = "Photocat_Settings";
    private boolean mAutoFocus = true;
    private boolean mHint = true;
    private boolean mCaptureSound = true;

    public boolean isAutoFocus() {
        return mAutoFocus;
    }

    public boolean isHint() {
        return mHint;
    }

    public boolean isCaptureSoundEnabled() {
        return mCaptureSound;
    }

    public void setLastCaptureFilename(String filename) {
        mLastCaptureFilename = filename;
    }

    public String getLastCaptureFilename() {
        return mLastCaptureFilename;
    }

    public void setAutoFocus(boolean val)
    {
        mAutoFocus=val;
    }

    /**
     * mCaptureSound is already true from its initializer, so this assignment changes nothing.
     */
    protected CameraSettings() {
        mCaptureSound = true;
    }

    public static CameraSettings getInstance()
    {
        if(instance == null)
            instance = new CameraSettings();
        return instance;
    }

    public void setDelimiter(boolean flag) {
        mShowDelimiter = flag;
    }

    public boolean getDelimiter() {
        return mShowDelimiter;
    }

    public int getExposureValue()
    {
        return exposure_value;
    }

    public void setExposureValue(int val)
    {
        exposure_value=val;
    }


    public void toggleDelimiter() {
        mShowDelimiter = !mShowDelimiter;
    }

    public void setHint(boolean val) { mHint = val; }

    public String getWhiteBalance()
    {
        return mWhiteBalance;
    }
    public void setWhiteBalance(String white_balance) { mWhiteBalance = white_balance; }


    public String getFlashMode() {
        return mFlashMode;
    }
    public String getSceneMode() {
        return mSceneMode;
    }
    public EShotMode getShotMode() { return shot_mode; }

    public void setFlashMode(String fMode)
    {
        mFlashMode = fMode;
    }

    public void setSceneMode(String sMode)
    {
        mSceneMode = sMode;
    }

    public void setColorEffect(String sMode)
    {
        mEffectsMode = sMode;
    }

    public String getColorEffect()
    {
        return mEffectsMode;
    }

    public void setCaptureSound(boolean val){
        mCaptureSound = val;
    }

    public void setShotMode(EShotMode val){ shot_mode = val;}


    // Timer is given in seconds and stored in milliseconds
    public void setTimer(long timer)
    {
        this.timer = timer*1000;
    }

    public  boolean isSmoothBordersRequired(){ return smoothBorders;}
    public void setSmoothBordersRequired(boolean flag) { smoothBorders =flag; }

    public void toggleSmoothingBorders() {
        smoothBorders = !smoothBorders;
    }

    public long getTimer(){
        return(timer);
    }

    public void setmFacing(int mFacing) {
        this.mFacing = mFacing;
    }

    /**
     * True only for the front-facing camera. Any other facing value counts as not a selfie.
     */
    public boolean isSelfie(){
        if( mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) return true;
        return false;
    }

    public int getmFacing() {
        return mFacing;
    }

    /**
     * Only a front value flips to back. Every other value, back included, becomes front. Call
     * readCurrentCameraSettings afterwards to load the new camera's values.
     */
    public void toggleFacing() {
        if( mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT )
            mFacing=Camera.CameraInfo.CAMERA_FACING_BACK;
        else
            mFacing=Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public void setResolutionIdx(int idx)
    {
        resolution_idx = idx;
    }

    public int getResolutionIdx()
    {
        return(resolution_idx);
    }

    public boolean getExposureLock()
    {
        return mExposureLock;
    }

    public void toggleExposureLock()
    {
        mExposureLock = !mExposureLock;
    }

    public void setExposureLock(boolean value) {mExposureLock = value;}

    public void setPostShotEditMode( EEditMode mode)
    {
        mEditMode = mode.ordinal();
    }

    /**
     * (mEditMode + 1) % 2 turns 0 into 1 and 1 into 0. A loaded value such as 5 becomes 0.
     */
    public void togglePostShotEditMode()
    {
        mEditMode = (mEditMode + 1) % 2;
    }

    public void consumeUserHint(HintBits bit)
    {
        // Clears just this hint's bit. Starting from -1 (all bits set), consuming the rotation
        // hint (ordinal 1) clears bit value 2 and leaves the rest. No method here sets a bit
        // again.
        mHintShowing &= ~(1 << bit.ordinal());
    }

    public boolean getUserHintEnabled(HintBits bit)
    {
        // True while the bit is still set. Every hint starts enabled because the mask starts at
        // -1.
        return (mHintShowing & (1 << bit.ordinal())) != 0;
    }

    public EEditMode getPostShotEditMode()
    {
        EEditMode val = CameraSettings.EEditMode.EDIT_SCROLL_MODE;
        // Any stored value other than 0 or 1 falls back to scroll mode through the initial value.
        switch (mEditMode)
        {
            case 0 : val = CameraSettings.EEditMode.EDIT_SCROLL_MODE;
                break;
            case 1 : val = CameraSettings.EEditMode.EDIT_DIVIDE_MODE;
                break;
        }
        return val;
    }

    public void storeSettings(Context context)
    {
        // Mode 0 is Context.MODE_PRIVATE. The key names below must match the readers exactly,
        // including the "SMOOTH_BOARDS" spelling.
        SharedPreferences pref=context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor=pref.edit();
        editor.putInt("FACING",mFacing);
        editor.putString("LAST_CAPTURE_FILENAME",mLastCaptureFilename);
        editor.putBoolean("EXPOSURE_LOCK",mExposureLock);
        editor.putInt("EXPOSURE_VALUE",exposure_value);
        editor.putInt("EDIT_MODE", mEditMode);
        editor.putBoolean("SMOOTH_BOARDS",smoothBorders);
        editor.putBoolean("CAPTURE_HINT",mHint);
        editor.putBoolean("CAPTURE_SOUND",mCaptureSound);
        editor.putBoolean("DELIMITER",mShowDelimiter);
        editor.putInt("USER_HINT",mHintShowing);
        // commit writes synchronously, so the general file is saved before the per-camera file is
        // opened.
        editor.commit();

        // Per-camera settings are kept in a separate preferences file for each facing
        editor=context.getSharedPreferences(PREFS_NAME+"_"+mFacing, 0).edit();
        // The target file depends on mFacing at call time, so these values are filed under
        // whichever camera is current.
        editor.putBoolean("AUTO_FOCUS",mAutoFocus);
        editor.putString("FLASH_MODE",mFlashMode);
        editor.putString("SCENE_MODE", mSceneMode);
        editor.putLong("TIMER", timer);
        editor.putInt("RESOLUTION",resolution_idx);
        editor.putString("WHITE_BALANCE",mWhiteBalance);
        editor.putString("COLOR_EFFECTS",mEffectsMode);
        editor.commit();
    }

    public void readSettings(Context context)
    {
        SharedPreferences pref=context.getSharedPreferences(PREFS_NAME, 0);
        // Facing is read first because it selects the per-camera file opened below.
        mFacing=pref.getInt("FACING",Camera.CameraInfo.CAMERA_FACING_BACK);
        mLastCaptureFilename=pref.getString("LAST_CAPTURE_FILENAME","");
        mExposureLock=pref.getBoolean("EXPOSURE_LOCK",false);
        // If the key is absent, the value is -100000, not the field's initial 0.
        exposure_value=pref.getInt("EXPOSURE_VALUE",-100000);
        mEditMode=pref.getInt("EDIT_MODE",EEditMode.EDIT_SCROLL_MODE.ordinal());
        smoothBorders=pref.getBoolean("SMOOTH_BOARDS",false);
        // Several defaults for absent keys differ from the field initializers: the delimiter
        // defaults to true here, autofocus to false and flash to off.
        mShowDelimiter=pref.getBoolean("DELIMITER",true);
        mCaptureSound = pref.getBoolean("CAPTURE_SOUND",true);
        mHint = pref.getBoolean("CAPTURE_HINT",true);
        mHintShowing=pref.getInt("USER_HINT",-1);

        pref=context.getSharedPreferences(PREFS_NAME+"_"+mFacing, 0);
        mAutoFocus=pref.getBoolean("AUTO_FOCUS",false);
        mFlashMode=pref.getString("FLASH_MODE",Camera.Parameters.FLASH_MODE_OFF);
        mSceneMode=pref.getString("SCENE_MODE",Camera.Parameters.SCENE_MODE_AUTO);
        timer=pref.getLong("TIMER",0);
        resolution_idx=pref.getInt("RESOLUTION",0);
        mWhiteBalance=pref.getString("WHITE_BALANCE",Camera.Parameters.WHITE_BALANCE_AUTO);
        mEffectsMode=pref.getString("COLOR_EFFECTS",Camera.Parameters.EFFECT_NONE);
    }

    /**
     * Same as readSettings except that it skips FACING and keeps the current mFacing. After
     * toggleFacing, this loads the chosen camera's per-camera values while the general values are
     * reloaded unchanged.
     */
    public void readCurrentCameraSettings(Context context)
    {
        SharedPreferences pref=context.getSharedPreferences(PREFS_NAME, 0);
        mLastCaptureFilename=pref.getString("LAST_CAPTURE_FILENAME","");
        mExposureLock=pref.getBoolean("EXPOSURE_LOCK",false);
        exposure_value=pref.getInt("EXPOSURE_VALUE",-100000);
        mEditMode=pref.getInt("EDIT_MODE",EEditMode.EDIT_SCROLL_MODE.ordinal());
        mHint = pref.getBoolean("CAPTURE_HINT",true);
        mCaptureSound = pref.getBoolean("CAPTURE_SOUND",true);
        smoothBorders=pref.getBoolean("SMOOTH_BOARDS",false);
        mShowDelimiter=pref.getBoolean("DELIMITER",true);
        mHintShowing=pref.getInt("USER_HINT",-1);

        // The in-memory facing, not the stored one, picks the file, so unsaved edits to the
        // previous camera's fields are replaced here.
        pref=context.getSharedPreferences(PREFS_NAME+"_"+mFacing, 0);
        mAutoFocus=pref.getBoolean("AUTO_FOCUS",false);
        mFlashMode=pref.getString("FLASH_MODE",Camera.Parameters.FLASH_MODE_OFF);
        mSceneMode=pref.getString("SCENE_MODE",Camera.Parameters.SCENE_MODE_AUTO);
        mEffectsMode=pref.getString("COLOR_EFFECTS",Camera.Parameters.EFFECT_NONE);
        timer=pref.getLong("TIMER",0);
        resolution_idx=pref.getInt("RESOLUTION",0);
        mWhiteBalance=pref.getString("WHITE_BALANCE",Camera.Parameters.WHITE_BALANCE_AUTO);
    }
}
