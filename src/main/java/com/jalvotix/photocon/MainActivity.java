/*
 * Runs the dual-shot camera screen: it puts a GL Surface view into the surfaceView frame, wires
 * the shutter, flash, timer, camera-switch, settings, help, store and Facebook buttons, and swaps
 * between preview, settings, photo grid and help through init. Touches go to PhotoconLib and drive
 * a repeating zoom task on a single-thread scheduler. Camera callbacks push JPEG bytes into
 * Surface.list, and the Surface reports back through the handler to show or hide the post-capture
 * buttons. Surface.list is the lock shared by touch handling and picture delivery. onStart
 * registers the camera callbacks, onResume opens the camera and restores the saved screen, and
 * onPause stops and releases the camera and saves settings.
 */
package com.jalvotix.photocon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.appnext.appnextsdk.AppnextTrack;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.kskkbys.rate.RateThisApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {
  
  /**
   * The screens init can switch to; the current one is kept in the static state field.
   */
  public enum EUIState {
    CAMERA_PREVIEW,
    SETTINGS_UI, 
    PHOTOGRID_UI,
    HELP_UI    
  }
  
  /**
   * Maps each Camera.Parameters flash mode string to its button icon. It is static and refilled in
   * onCreate, then read by the camera-switch handler and by onResume to pick the icon for the
   * stored mode.
   */
  public static HashMap<String, Integer> flashHash = new HashMap<String, Integer>();
  
  /**
   * Set when the photo grid is opened and cleared by onBackPressed, which takes a non-null value
   * to mean the grid is showing.
   */
  PhotosGridUI                 gridUI;
  /**
   * Static, so the last screen outlives the activity instance; onResume passes it back to init to
   * restore that screen.
   */
  private static EUIState      state = EUIState.CAMERA_PREVIEW;
    
  /**
   * Switches the UI to 'new_state' and stores it in {@link #state}.
   */
  public void init(EUIState new_state) {
    
    
    // Set before any views change, so it holds the new screen even when a case breaks early
    // because its views already exist.
    state = new_state;
    
    switch (state) {
    
      case CAMERA_PREVIEW:
        panelsVisibility(View.VISIBLE);
        FrameLayout layout = (FrameLayout)findViewById(R.id.surfaceView);
        if( null != layout ) {
          // The GL view is found by its tag and re-added only when absent, so calling
          // init(CAMERA_PREVIEW) while already previewing doesn't add it twice. removeAllViews
          // first clears whatever else is in the frame.
          if( null == layout.findViewWithTag( mView.getTag() ) ) {
            layout.removeAllViews();
            layout.addView(mView);
          }
        }
        // Unlocks an orientation that the help screen or a full-screen capture may have locked.
        // Clearing settingsUI makes onBackPressed treat the settings menu as closed.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        mView.requestRender();
        settingsUI = null;
        break;
      
      case PHOTOGRID_UI:
        layout = (FrameLayout)findViewById(R.id.surfaceView);
        if( null != layout ) {
          // The GL view is detached so the grid can use the frame; it comes back through the
          // CAMERA_PREVIEW case.
          layout.removeView(mView);
        }
        gridUI = new PhotosGridUI(this);
        LeaksManager.getThis().monitorObject(gridUI);
        break;

      case SETTINGS_UI:
        layout = (FrameLayout)findViewById(R.id.surfaceView);
        if( null != layout ) {
          layout.removeView(mView);
        }
        // If spinner1 is already in the layout, the settings menu is showing, so no second
        // CameraSettingsUI is made.
        if( null != findViewById(R.id.spinner1) ) {
          break;
        }
        settingsUI = new CameraSettingsUI(this);
        LeaksManager.getThis().monitorObject(settingsUI);
        break;
        
      case HELP_UI:
        // Help hides both button panels and locks to landscape. If root_help is already present,
        // the help layout was inflated before and is not added twice.
        panelsVisibility(View.GONE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if( null != findViewById(R.id.root_help) ) {
          break;
        }
        // Inflated with a null parent and added to the root by hand; onBackPressed finds it by
        // root_help and removes it from that parent.
        View view = getLayoutInflater().inflate(
            R.layout.help_layout, null);
        RelativeLayout root_layout = 
            (RelativeLayout)findViewById(R.id.root);
        root_layout.addView(view);
        root_layout.requestLayout();
        break;
        
    };
  }

  /**
   * GL view made in onCreate with the handler, and tagged with gl_view_tag so init can find it in
   * the frame.
   */
  Surface                  mView;
  CameraSettingsUI         settingsUI;
  /**
   * Progress dialog shown while a Facebook share runs. It is null until the first share, which is
   * why every cancel call is wrapped in a try block.
   */
  ProgressDialog           facebook_wait;
  /**
   * Zoom direction flags read by the repeating zoom task; onLongPress sets them and the finger
   * lift clears them.
   */
  private boolean          zoomIn;
  private boolean          zoomOut;
  private CallbackManager  callbackManager;

  /**
   * Tag given to mView so init can look it up with findViewWithTag.
   */
  String                gl_view_tag = "GL_VIEW";
  
  /**
   * Result callback for Facebook shares, handed to CameraCapture in onResume. Every outcome but
   * cancel removes the wait dialog, and an error also shows the SDK message in an alert.
   */
  private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
    @Override
    public void onCancel() {
      Log.d("HelloFacebook", "Canceled");
    }

    @Override
    public void onError(FacebookException error) {
      try {
        // facebook_wait is null until a share starts; the empty catch swallows the
        // NullPointerException from that case as well as any failure of cancel.
        facebook_wait.cancel();
      } catch (Exception e) {
        
      }
      Log.d("Photocon", String.format("Error: %s", error.toString()));
      String title = MainActivity.this.getString(R.string.facebook_error);
      String alertMessage = error.getMessage();
      showResult(title, alertMessage);
    }

    @Override
    public void onSuccess(Sharer.Result result) {
      try {
        facebook_wait.cancel();
      } catch (Exception e) {
        
      }
    }

    private void showResult(String title, String alertMessage) {
      new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(alertMessage)
          .setPositiveButton("OK",null).show();
    }
  };

  /**
   * Handle to the repeating zoom task created by Zoom, cancelled from the ACTION_UP path in
   * onTouchEvent.
   */
  private ScheduledFuture   zoomHandler;
  /**
   * One worker thread runs both the zoom ticks and the task that stops them, so a stop never runs
   * at the same time as a tick.
   */
  private ScheduledExecutorService   scheduler = Executors.newScheduledThreadPool(1);
  /**
   * Times in ms of the last ACTION_DOWN and ACTION_UP, compared to decide whether a lift ends a
   * zoom.
   */
  private long down_time;
  private long up_time;
  
  // Zooming

  final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

    // A long press resets rotation at the touch point. Unless a full-screen capture is shown, it
    // then zooms one step right away and keeps zooming: a press on the LEFT side, as judged by
    // CameraCapture.getSide, zooms in, and anywhere else zooms out.
    @Override
    public void onLongPress(MotionEvent event) {
      int x = (int) event.getX();
      int y = (int) event.getY();
      longPress = true;
      PhotoconLib.resetRotation(x, y);
      
      if (!CameraWrapper.getInstance().isFullScreencaptured()) {
        
        if (CameraCapture.getInstance().getSide(x) == CameraWrapper.EPictureSide.LEFT) {
          CameraWrapper.getInstance().zoomIn();
          zoomIn = true;
        } else {
          CameraWrapper.getInstance().zoomOut();
          zoomOut = true;
        }        
        Zoom();
      }
    }
  });

  /**
   * Set by onLongPress and cleared on each ACTION_DOWN, so it only describes the current touch.
   */
  boolean      longPress  = false;
  
  /**
   * Last position seen by onTouchEvent; with two pointers it ends as the second pointer's
   * position.
   */
  float last_touch_x;
  float last_touch_y;
  
  /**
   * Starts a task that zooms one step every 500 ms, the first after 500 ms, in the direction given
   * by zoomIn and zoomOut. It runs until the ACTION_UP handler cancels zoomHandler; each new call
   * overwrites zoomHandler with the new task.
   */
  public void Zoom() {

    Runnable zoomer = new Runnable() {
      @Override
      public void run() {
        if (zoomIn) {
          CameraWrapper.getInstance().zoomIn();
        }
        if (zoomOut) {
            CameraWrapper.getInstance().zoomOut();
        }
      }
    };
    
    zoomHandler = scheduler.scheduleAtFixedRate(zoomer, 500, 500, TimeUnit.MILLISECONDS);

  }

  /**
   * Time of the last warned back press at the preview; a second press within 2000 ms of it exits.
   * E.g. a press at 10000 ms and another at 11500 ms gives 1500 < 2000, so the activity closes; at
   * 12500 ms only the toast shows again and the window restarts.
   */
  private long lastBackPressTime = 0;
  @Override
  public void onBackPressed() {
    // check if menu is opened
    if (null != settingsUI) {
      // A result of 0 from goBack drops settingsUI; any other result keeps it for the next back
      // press.
      int ret = settingsUI.goBack();
      if (0 == ret) {
        settingsUI = null;
      }
    } else if( null != gridUI) {
        // The grid is closed by switching back to the preview, which re-adds the GL view; the
        // camera wrapper is then invalidated.
        init(MainActivity.EUIState.CAMERA_PREVIEW);
        gridUI = null;
        CameraWrapper.getInstance().invalidate();
    } else if( EUIState.HELP_UI == state ) {
      // The inflated help layout is removed from its parent before init restores the panels and
      // the free orientation.
      RelativeLayout me = (RelativeLayout)findViewById(R.id.root_help);
      ViewGroup root = (ViewGroup) me.getParent();
      root.removeView(me);
      init(EUIState.CAMERA_PREVIEW);
    } else if (System.currentTimeMillis() - lastBackPressTime < 2000) {
      super.onBackPressed();
    }
    else {
      Toast hint = Toast.makeText(this, getString(R.string.app_exit_warning), Toast.LENGTH_SHORT);
      hint.show();
      lastBackPressTime = System.currentTimeMillis();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // At most two pointers are handled, so a third finger is ignored. The masked action is read on
    // each pass but is the same for every pointer of the event.
    int pointerCount = Math.min(event.getPointerCount(), 2);

    for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++) {
      float x = event.getX(pointerIndex);
      float y = event.getY(pointerIndex);

      last_touch_x = x;
      last_touch_y = y;
      
      int maskedAction = event.getActionMasked();

      // Locks Surface.list, the same lock jpegPictureCallback holds while adding picture bytes, so
      // touch input and picture delivery don't interleave.
      synchronized (Surface.list) {
        switch (maskedAction) {
          case MotionEvent.ACTION_MOVE:
            PhotoconLib.move(pointerIndex, (int) x, (int) y);
            break;
          case MotionEvent.ACTION_DOWN:
            PhotoconLib.down(pointerIndex, (int) x, (int) y);
            // A new touch clears the long-press flag and starts timing the press.
            longPress = false;
            down_time = System.currentTimeMillis();     
            break;
          case MotionEvent.ACTION_UP:
            PhotoconLib.up(pointerIndex, (int) x, (int) y);
            up_time = System.currentTimeMillis();
            // stop zooming after a long press
            if (longPress || ((up_time - down_time) >= 500)) {
              scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                  zoomOut = false;
                  zoomHandler.cancel(true);
                  zoomIn = false;
                }
              }, 1, TimeUnit.MILLISECONDS);
            }
            break;
        }
      }
      // A render is requested once per handled pointer; afterwards the event goes to the gesture
      // detector, whose result is returned.
      mView.requestRender();
    }
    return gestureDetector.onTouchEvent(event);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Passes activity results to the Facebook CallbackManager so the login and share callbacks
    // fire.
    callbackManager.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Receives messages from the Surface; the "picture_taken" string in the data picks the action.
   * "enable" shows the store, Facebook and edit-mode buttons and hides the camera switch,
   * "disable" reverses that, and "store" loads the last saved capture into the thumbnail. The
   * contains checks run in that order, so a string holding more than one word takes the first
   * matching branch.
   */
  public final Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      String aResponse = msg.getData().getString("picture_taken");
      if ((null != aResponse) && aResponse.contains("enable")) {

        ImageButton store_btn = (ImageButton) findViewById(R.id.store_button);
        store_btn.setVisibility(View.VISIBLE);

        ImageButton fb_btn = (ImageButton) findViewById(R.id.fb_button);
        fb_btn.setVisibility(View.VISIBLE);

        ImageButton switch_btn = (ImageButton) findViewById(R.id.camera_switch_btn);
        switch_btn.setVisibility(View.GONE);

        ImageButton scroll_b = (ImageButton) findViewById(R.id.b_scroll_divide);
        scroll_b.setVisibility(View.VISIBLE);
        // Sets the edit-mode icon and passes the current post-shot edit mode's ordinal to
        // PhotoconLib, so editing starts in the stored mode.
        setPostShotEditButtonResource(scroll_b);
        PhotoconLib.editMode(CameraSettings.getInstance().getPostShotEditMode().ordinal());
      } else if ((null != aResponse) && aResponse.contains("disable")) {

        ImageButton store_btn = (ImageButton) findViewById(R.id.store_button);
        store_btn.setVisibility(View.GONE);

        ImageButton fb_btn = (ImageButton) findViewById(R.id.fb_button);
        fb_btn.setVisibility(View.GONE);

        ImageButton switch_btn = (ImageButton) findViewById(R.id.camera_switch_btn);
        switch_btn.setVisibility(View.VISIBLE);

        ImageButton scroll_b = (ImageButton) findViewById(R.id.b_scroll_divide);
        scroll_b.setVisibility(View.GONE);
      } else if (null != aResponse && aResponse.contains("store")) {
        // Decodes the file named by CameraSettings and tags the thumbnail with its path, which the
        // thumbnail click handler reads back.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ImageView image_view = (ImageView) findViewById(R.id.image_view);
            String filename = CameraSettings.getInstance().getLastCaptureFilename();
            Bitmap bmp = BitmapFactory.decodeFile(filename);
            image_view.setImageBitmap(bmp);
            image_view.setTag(filename);
            mView.requestRender();
          }
        });
      }
    }
  };

  /**
   * Runs after an autofocus pass and takes the JPEG picture whether or not focus succeeded.
   */
  Camera.AutoFocusCallback    myAutoFocusCallback = new Camera.AutoFocusCallback() {
                                             @Override
                                             public void onAutoFocus(boolean focused, Camera camera) {
                                               CameraWrapper.getInstance().takeJPEGPicture(shutterCallback, jpegPictureCallback);

                                             }
                                           };
  /**
   * Appends the JPEG bytes to Surface.list under its lock, marks the picture as taken and asks for
   * a redraw; null data is ignored. When a full-screen capture is showing, orientation is locked
   * to the current landscape or portrait family so the review screen doesn't rotate away; the next
   * shutter press unlocks it.
   */
  Camera.PictureCallback      jpegPictureCallback = new Camera.PictureCallback() {
                                             @Override
                                             public void onPictureTaken(byte[] data, Camera camera) {

                                             synchronized (Surface.list) {
                                               if (null != data) {
                                                 Surface.list.add(data);
                                                 CameraWrapper.getInstance().setPictureTaken();
                                                 mView.requestRender();

                                                 if (CameraWrapper.getInstance().isFullScreencaptured()) {
                                                   if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                                   } else {
                                                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                                   }

                                                 }

                                               }
                                             }
                                             }
                                           };
  

  /**
   * Plays sound 1 on shutter only when capture sound is enabled in the settings.
   */
  Camera.ShutterCallback      shutterCallback     = new Camera.ShutterCallback() {
                                             @Override
                                             public void onShutter() {
                                               if ( CameraSettings.getInstance().isCaptureSoundEnabled()) {
                                                SoundPlayer.getInstance().playSound(1, 0);
                                               }
                                             }
                                           };
  
  /**
   * Returns the button bar to its pre-capture look, the same result as the handler's "disable"
   * branch.
   */
  private void   hidePosImageCaptureButtons() {
    ImageButton store_btn = (ImageButton) findViewById(R.id.store_button);
    store_btn.setVisibility(View.GONE);

    ImageButton fb_btn = (ImageButton) findViewById(R.id.fb_button);
    fb_btn.setVisibility(View.GONE);
    
    ImageButton switch_btn = (ImageButton) findViewById(R.id.camera_switch_btn);
    switch_btn.setVisibility(View.VISIBLE);
    
    ImageButton scroll_b = (ImageButton) findViewById(R.id.b_scroll_divide);
    scroll_b.setVisibility(View.GONE);
 
  }
  
  /**
   * Divide mode shows the draw icon; every other mode shows the move icon.
   */
  private void setPostShotEditButtonResource(View v) {
    if (CameraSettings.getInstance().getPostShotEditMode().equals(CameraSettings.EEditMode.EDIT_DIVIDE_MODE)) {
      v.setBackgroundResource(R.drawable.edit_draw);
    } else {
      v.setBackgroundResource(R.drawable.edit_move);
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    // The handler is passed in so the Surface can post picture_taken messages back to this
    // activity.
    mView = new Surface(getApplication(), handler);
    mView.setTag(gl_view_tag);
    setContentView(R.layout.activity_main);

    FrameLayout layout = (FrameLayout) findViewById(R.id.surfaceView);
    layout.addView(mView);


    // Without camera hardware, an alert is shown whose only button finishes the activity; the
    // setup below still runs meanwhile.
    if (!Utils.checkCameraHardware(this)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(getString(R.string.no_camera_on_device)).setCancelable(false)
          .setTitle("Can't launch the app")
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
              MainActivity.this.finish();
            }
          });
      AlertDialog alert = builder.create();
      alert.show();
    }

    LeaksManager.getThis().monitorObject(this);
    
    // Left shutter: if a full-screen capture is on screen, the post-capture buttons are hidden and
    // orientation unlocked before the next shot of the LEFT side.
    ImageButton bl = (ImageButton) findViewById(R.id.Button1);
    bl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if( CameraWrapper.getInstance().isFullScreencaptured()) {
          hidePosImageCaptureButtons();
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        CameraCapture.getInstance().shutter(CameraWrapper.EPictureSide.LEFT);
        mView.requestRender();
      }

    });
    
    final ImageButton scroll_b = (ImageButton) findViewById(R.id.b_scroll_divide);
    scroll_b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggles the edit mode, passes the new mode's ordinal to PhotoconLib and updates the
        // icon; the icon is also set once at startup just below.
        CameraSettings.getInstance().togglePostShotEditMode();
        PhotoconLib.editMode(CameraSettings.getInstance().getPostShotEditMode().ordinal());
        setPostShotEditButtonResource(v);
      }
    });
    setPostShotEditButtonResource(scroll_b);

    // Right shutter, doing the same as the left one but shooting the RIGHT side.
    ImageButton br = (ImageButton) findViewById(R.id.Button2);
    br.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if( CameraWrapper.getInstance().isFullScreencaptured()) {
          hidePosImageCaptureButtons();
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        CameraCapture.getInstance().shutter(CameraWrapper.EPictureSide.RIGHT);
        mView.requestRender();
      }

    });
    
    final ImageButton switchb = (ImageButton) findViewById(R.id.camera_switch_btn);
    switchb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Settings are saved for the current camera before facing is toggled, then read back for
        // the new one, so each camera keeps its own flash mode. The camera is released and
        // reopened, and the flash button is shown only when the new camera lists more than one
        // flash mode.
        CameraSettings.getInstance().storeSettings(MainActivity.this);
        CameraSettings.getInstance().toggleFacing();
        CameraSettings.getInstance().readCurrentCameraSettings(MainActivity.this);
        final ImageButton flashb = (ImageButton) findViewById(R.id.flash_btn);
        flashb.setImageResource(flashHash.get(CameraSettings.getInstance().getFlashMode()));
        CameraWrapper.getInstance().release();
        CameraWrapper.getInstance().open();
        List<String> list = CameraWrapper.getInstance().getSupportedFlashModes();
        if( (null != list) && ( list.size() > 1 ) ) {
          flashb.setVisibility(View.VISIBLE);
        } else {
          flashb.setVisibility(View.GONE);
        }
        // re-attach the GL view
        FrameLayout layout = (FrameLayout) findViewById(R.id.surfaceView);
        if( null != layout ) {
          // Removing and re-adding the frame's first child re-attaches the GL view after the
          // camera reopens; the cast to Surface expects that view to be the first child.
          Surface view = (Surface)layout.getChildAt(0);
          if( view != null) {
            layout.removeAllViews();
            layout.addView(view);
          }
        }
      }
    });

    final ImageView image_view = (ImageView) findViewById(R.id.image_view);
    image_view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The path comes from the tag set by the handler or onResume. The directory part is
        // computed but not used, and the intent opens the internal media images collection.
        String filename = (String) v.getTag();
        @SuppressWarnings("unused")
        String path = filename.substring(0, filename.lastIndexOf("/") + 1);
        
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/internal/images/media"));
        startActivity(intent);
        
      }
    });
    
    final ImageButton help_btn = (ImageButton) findViewById(R.id.help_btn);
    help_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainActivity.this.init(EUIState.HELP_UI);
      }
    });

    final ImageButton store_btn = (ImageButton) findViewById(R.id.store_button);
    store_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if( CameraWrapper.getInstance().isFullScreencaptured()) {
          // With a full-screen capture shown, flag 0 is passed to CameraCapture for the store
          // action.
          CameraCapture.getInstance().setStoreCaptureFlag( 0 );
        }
        mView.requestRender();
      }

    });
    
    final ImageButton facebook_btn = (ImageButton) findViewById(R.id.fb_button);
    facebook_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {        
        if( CameraWrapper.getInstance().isFullScreencaptured()) {
          // With a full-screen capture shown, a wait dialog opens and flag 1 is passed for the
          // Facebook action; the share and login callbacks cancel the dialog.
          facebook_wait = ProgressDialog.show(MainActivity.this, "Please wait", MainActivity.this.getString(R.string.facebook_delay), true);
          CameraCapture.getInstance().setStoreCaptureFlag( 1 );
        }
        mView.requestRender();
      }
    });
    
    final ImageButton sb = (ImageButton) findViewById(R.id.settings_btn);
    sb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The settings button toggles: an existing menu that isn't SETTINGS_DESTROYED is
        // destroyed, otherwise init opens a new one.
        if ((settingsUI != null) && (settingsUI.state() != CameraSettingsUI.ESettingsMenu.SETTINGS_DESTROYED)) {
          settingsUI.destroy();
          settingsUI = null;
        } else {
          init(EUIState.SETTINGS_UI);
        }
      }
    });

    // Cleared first because the map is static and onCreate runs again when the activity is
    // recreated.
    flashHash.clear();
    flashHash.put(Camera.Parameters.FLASH_MODE_OFF, R.drawable.flash_off);
    flashHash.put(Camera.Parameters.FLASH_MODE_ON, R.drawable.flash_on);
    flashHash.put(Camera.Parameters.FLASH_MODE_AUTO, R.drawable.flash_auto);
    flashHash.put(Camera.Parameters.FLASH_MODE_RED_EYE, R.drawable.flash_redeye);
    flashHash.put(Camera.Parameters.FLASH_MODE_TORCH, R.drawable.flash_torch);

    final ImageButton flashb = (ImageButton) findViewById(R.id.flash_btn);
    flashb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Modes are tried in the fixed order off, on, auto, red-eye, torch, off, keeping only
        // those the camera supports, and the setting moves from the first match of the current
        // mode to the next entry. The trailing off lets the last real mode wrap to off. E.g. with
        // off, auto and torch supported the list is off, auto, torch, off: auto goes to torch,
        // torch goes to off at index 3, and off matches index 0 and goes to auto.
        String flash_mode = CameraSettings.getInstance().getFlashMode();
        String[] values = {Camera.Parameters.FLASH_MODE_OFF,
                           Camera.Parameters.FLASH_MODE_ON,
                           Camera.Parameters.FLASH_MODE_AUTO,
                           Camera.Parameters.FLASH_MODE_RED_EYE,
                           Camera.Parameters.FLASH_MODE_TORCH,
                           Camera.Parameters.FLASH_MODE_OFF};
        int[] res = { R.drawable.flash_off, 
                      R.drawable.flash_on,
                      R.drawable.flash_auto,
                      R.drawable.flash_redeye,
                      R.drawable.flash_torch,
                      R.drawable.flash_off,};
        List<String> camera_fm = CameraWrapper.getInstance().getSupportedFlashModes();
        if( null != camera_fm ) {
          List<String> supported_fm = new ArrayList<String>();
          List<Integer> supported_res = new ArrayList<Integer>();
          for(int i = 0; i < values.length; ++i) {
            if( camera_fm.contains(values[i]) ) {
              supported_res.add(res[i]);
              supported_fm.add(values[i]);
            }
          }
          // switch to the next supported mode
          ImageButton view = (ImageButton)v;
          for(int i = 0; i < supported_fm.size(); ++i) {
            if( supported_fm.get(i).equals(flash_mode) ) {
              if (supported_res.get(i).equals(R.drawable.flash_off)) {
                // Only reached when off first matches at the last index; then on is set directly.
                if( supported_fm.size()-1 == i ) {
                  CameraSettings.getInstance().setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                  view.setImageResource(R.drawable.flash_on);
                } else {
                  CameraSettings.getInstance().setFlashMode(supported_fm.get(i+1));
                  view.setImageResource(supported_res.get(i+1));
                }
              } else {
                CameraSettings.getInstance().setFlashMode(supported_fm.get(i+1));
                view.setImageResource(supported_res.get(i+1));
              }
              break;
            }
          }          
        } else {
          // With no list from the camera, the mode falls back to off. The icon is not changed in
          // that case, nor when the current mode isn't in the list.
          CameraSettings.getInstance().setFlashMode(values[0]);
        }        
        // The chosen mode is saved and then applied to the open camera.
        CameraSettings.getInstance().storeSettings(MainActivity.this);
        CameraWrapper.getInstance().updateFlashMode();        
      }
    });

    ImageButton tb = (ImageButton) findViewById(R.id.timer_btn);
    tb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The stored value divided by 5000 indexes the icons, and the next index is chosen. E.g. a
        // stored 10000 gives 2, so the next index is 3, the 15 icon, and setTimer(15) is called.
        // From index 4 the next is 5, the off icon, so the value becomes 0.
        long time = CameraSettings.getInstance().getTimer() / 5000;
        int new_time = (int) (time + 1);
        int[] values = {
            R.drawable.timer_off, R.drawable.timer_5, R.drawable.timer_10, R.drawable.timer_15,
            R.drawable.timer_20, R.drawable.timer_off};
        ImageButton view = (ImageButton) v;
        view.setImageResource(values[new_time]);
        if (values[new_time] == R.drawable.timer_off) {
          new_time = 0;
        }
        CameraSettings.getInstance().setTimer(new_time * 5);
        CameraSettings.getInstance().storeSettings(MainActivity.this);
      }
    });

    // Initialises the Facebook SDK and creates the CallbackManager that onActivityResult feeds and
    // onResume passes to CameraCapture along with the share callback.
    FacebookSdk.sdkInitialize(getApplicationContext());

    callbackManager = CallbackManager.Factory.create();

    // Every login outcome removes the wait dialog; only an error also shows the permission alert.
    LoginManager.getInstance().registerCallback(callbackManager,
        new FacebookCallback<LoginResult>() {
          @Override
          public void onSuccess(LoginResult loginResult) {           
            try {
              facebook_wait.cancel();
            } catch (Exception e) {
              
            }
          }

          @Override
          public void onCancel() {
            try {
              facebook_wait.cancel();
            } catch (Exception e) {
              
            }
          }

          @Override
          public void onError(FacebookException exception) {
            try {
              facebook_wait.cancel();
            } catch (Exception e) {
              
            }
            showAlert();
          }

          private void showAlert() {
            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.facebook_cancel)
                .setMessage(R.string.facebook_permission_error).setPositiveButton("OK", null)
                .show();
          }
        });
  }

  /**
   * Shows or hides both side button panels together; init uses it for the preview and help
   * screens.
   */
  private void  panelsVisibility( int value ) {
    RelativeLayout leftLayout = (RelativeLayout)findViewById(R.id.left_panel);
    leftLayout.setVisibility(value);
    RelativeLayout rightLayout = (RelativeLayout)findViewById(R.id.right_panel);
    rightLayout.setVisibility(value);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // The GL view is paused and the camera stopped and released before settings are saved;
    // onResume reopens the camera.
    mView.onPause();
    CameraWrapper camera = CameraWrapper.getInstance();
    camera.stop();
    camera.release();

    CameraSettings.getInstance().storeSettings(this);
    AppEventsLogger.deactivateApp(this);
  }

  @Override
  protected void onStop() {

    // Stops the sound service and sound player started in onStart, and unlocks any orientation
    // that a capture or the help screen locked.
    Intent intent = new Intent(this, SndService.class);
    stopService(intent);

    SoundPlayer.getInstance().stop(this);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    super.onStop();
  }

  boolean resume_after_on_start = false;
  @Override
  protected void onStart() {
    super.onStart();
    
    Utils.securityCheck(this);

    // The GL view is passed to LeaksManager here only while the preview screen is current.
    if( MainActivity.EUIState.CAMERA_PREVIEW == MainActivity.state ) {
      LeaksManager.getThis().monitorObject(mView);
    }
    
    Intent intent = new Intent(this, SndService.class);
    startService(intent);

    SoundPlayer.getInstance().start(this);

    // Camera callbacks are registered on each start, before onResume opens the camera.
    CameraWrapper.getInstance().setCallbacks(jpegPictureCallback, myAutoFocusCallback, shutterCallback);

    RateThisApp.onStart(this);
    RateThisApp.showRateDialogIfNeeded(this);

    AppnextTrack.track(this);
    
    // Marks that onResume follows a start, so the hint shows once per start and not on every
    // resume.
    resume_after_on_start = true;
  }
  
  @Override
  protected void onResume() {
    // Drops a wait dialog left over from a Facebook share or login; the catch covers the null case
    // when none was shown.
    try {
      facebook_wait.cancel();
    } catch (Exception e) {
      
    }

    CameraSettings.getInstance().readSettings(this);
    // Timer icon from the stored value: e.g. 15000 / 5000 = 3 picks the 15 icon. This table has no
    // trailing wrap entry.
    long time = CameraSettings.getInstance().getTimer() / 5000;
    ImageButton tb = (ImageButton) findViewById(R.id.timer_btn);
    int[] values = {
        R.drawable.timer_off, R.drawable.timer_5, R.drawable.timer_10, R.drawable.timer_15,
        R.drawable.timer_20};
    tb.setImageResource(values[(int) time]);

    // CameraCapture is created with this context, then given it again along with the Facebook
    // callback manager and share callback, before the camera opens.
    CameraCapture.getInstance(this);
    CameraCapture.getInstance().setContext(this);
    CameraCapture.getInstance().setFacebookShareDialog(callbackManager, shareCallback);
    
    CameraWrapper.getInstance().open();

    final ImageButton flashb = (ImageButton) findViewById(R.id.flash_btn);
    flashb.setImageResource(flashHash.get(CameraSettings.getInstance().getFlashMode()));
    // The flash button is hidden when the camera reports no modes or only one; a
    // NullPointerException from the lookup also hides it.
    try {
      List<String> list = CameraWrapper.getInstance().getSupportedFlashModes();
      if( (null == list) || ( list.size() <= 1 ) ) {
        flashb.setVisibility(View.GONE);
      }
    } catch ( NullPointerException e ) {
      flashb.setVisibility(View.GONE);
    }
    
    final ImageButton switchb = (ImageButton) findViewById(R.id.camera_switch_btn);

    mView.onResume();
    AppEventsLogger.activateApp(this);
    
    // Restores the screen kept in the static state, after the GL view has resumed.
    init(state);

    if (!CameraWrapper.getInstance().hasFrontCamera()) {
      switchb.setVisibility(View.GONE);
    }

    super.onResume();
    
    final ImageView image_view = (ImageView) findViewById(R.id.image_view);
    String filename = CameraSettings.getInstance().getLastCaptureFilename();
    // The thumbnail is sized to the help button drawable's dimensions, then filled with the last
    // capture and tagged with its path for the click handler.
    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.button_help);
    ViewGroup.LayoutParams params = image_view.getLayoutParams();
    params.height = bmp.getHeight();
    params.width = bmp.getWidth();
    image_view.setLayoutParams(params);
    bmp = BitmapFactory.decodeFile(filename);
    image_view.setImageBitmap(bmp);
    image_view.setTag(filename);
    
    if( resume_after_on_start ) {
      Action.getInstance().showHint( this );
      resume_after_on_start = false;
    }
  }
}
