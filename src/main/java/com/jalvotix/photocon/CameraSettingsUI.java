/*
 * Builds and drives an in-activity camera settings menu: a list inside the activity's menu root
 * whose rows and click handling are rebuilt for whichever submenu the static menu value names.
 * Each row click either moves to another submenu and calls setupSpinnerForState again, or writes a
 * choice into the CameraSettings singleton, sometimes pushing it to CameraWrapper, before
 * returning to the main list. The adapters draw each submenu's rows and tick the current selection
 * using the read*State helpers, which compare stored settings with the camera's supported lists.
 * goBack steps from a submenu to the main list, or from the main list calls destroy, which removes
 * the menu, stores settings, reopens the camera when resolution or shot mode changed and returns
 * the activity to camera preview.
 */
package com.jalvotix.photocon;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvotix.photocon.CameraSettings.EShotMode;
import com.jalvotix.photocon.CameraWrapper.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Each construction shows the menu again, while the current submenu and the reopen flag live in
 * static fields and so outlast any one instance.
 */
public class CameraSettingsUI {

  /**
   * List view inflated from the camerasettings layout and added to menu_root by the constructor;
   * destroy removes it again.
   */
  ListView camerasettings = null;
  /**
   * Hosting activity, used for view lookups, string resources and inflation contexts, and cast to
   * MainActivity in destroy.
   */
  Activity owner = null;

  /**
   * Which list the menu shows; SETTINGS_DESTROYED records that the menu was closed through goBack.
   */
  enum ESettingsMenu {
    SETTINGS_MAIN,
    SETTINGS_PREF,
    SETTINGS_RESOLUTION,
    SETTINGS_SCENE,
    SETTINGS_WHITE_BALANCE,
    SETTINGS_COLOR_EFFECTS,
    SETTINGS_SHOT,
    SETTINGS_DESTROYED
  }

  /**
   * Row positions of the main list, matching the order of the titles built in
   * setupSpinnerForState; the preferences click handler reuses SETTINGS_MAIN_BACK and
   * SETTINGS_MAIN_PREF as offsets for its own rows.
   */
  static final int SETTINGS_MAIN_BACK = 0;
  static final int SETTINGS_MAIN_PREF = 1;
  static final int SETTINGS_MAIN_RESOLUTION = 2;
  static final int SETTINGS_MAIN_SCENE = 3;
  static final int SETTINGS_MAIN_WHITE_BALANCE = 4;
  static final int SETTINGS_MAIN_COLOR_EFFECTS = 5;
  static final int SETTINGS_MAIN_SHOT = 6;
  static final int SETTINGS_MAIN_END = 7;

  /**
   * Static, so a new instance opens in whatever submenu was left here, unless it was
   * SETTINGS_DESTROYED, which the constructor turns back into the main list.
   */
  static ESettingsMenu menu = ESettingsMenu.SETTINGS_MAIN;

  /**
   * Set when the resolution or shot mode changes; destroy then refreshes the preview buttons,
   * reopens the camera and clears it.
   */
  private static boolean mInvalidate = false;

  private Dimensions getWidestView(Context context, Adapter adapter) {
    int maxWidth = 0;
    int maxHeight = 0;
    View view = null;
    FrameLayout fakeParent = new FrameLayout(context);
    int count = adapter.getCount();
    for (int i = 0; i < count; i++) {
      view = adapter.getView(i, view, fakeParent);
      view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
      int width = view.getMeasuredWidth();
      int height = view.getMeasuredHeight();
      if (width > maxWidth) {
        maxWidth = width;
      }
      if (height > maxHeight) {
        maxHeight = height;
      }
    }
    return new Dimensions((int)(maxWidth + maxWidth * 0.20), (int)(maxHeight * 1.03));
  }

  private class Dimensions {
    public int width;
    public int height;

    public Dimensions(int w, int h) { width = w; height = h; }
    private Dimensions() {};
  }

  private void applyListViewDims(ListView view, Adapter adapter) {
  }

  /**
   * The list is inflated with attachToRoot false and added explicitly after menu_root is made
   * visible; owner has to be assigned before setupSpinnerForState, which looks every view and
   * string up through it.
   */
  public CameraSettingsUI(Activity activity) {
    LayoutInflater inflater = LayoutInflater.from(activity);
    RelativeLayout root_layout = (RelativeLayout)activity.findViewById(R.id.menu_root);
    camerasettings = (ListView) inflater.inflate(R.layout.camerasettings, root_layout, false);
    root_layout.setVisibility(View.VISIBLE);
    root_layout.addView(camerasettings);
    if (ESettingsMenu.SETTINGS_DESTROYED == menu) {
      menu = ESettingsMenu.SETTINGS_MAIN;
    }
    owner = activity;
    setupSpinnerForState();
  }

  /**
   * Refreshes the preview container and the flash and timer buttons from CameraSettings; nothing
   * happens if the surfaceView container is not found.
   */
  public void invalidate() {
    FrameLayout layout = (FrameLayout)owner.findViewById(R.id.surfaceView);
    if (layout != null) {
      // The first child is taken as the Surface; clearing the container and adding it back leaves
      // that surface as the only child.
      Surface view = (Surface)layout.getChildAt(0);
      if (view != null) {
        layout.removeAllViews();
        layout.addView(view);
      }
      ImageButton flashb = (ImageButton)owner.findViewById(R.id.flash_btn);
      flashb.setImageResource(MainActivity.flashHash.get(CameraSettings.getInstance().getFlashMode()));
      // Dividing the timer by 5000 picks the button image: a timer of 10000 gives index 2, the
      // timer_10 drawable, and 0 gives timer_off.
      long time = CameraSettings.getInstance().getTimer() / 5000;
      int res[] = {R.drawable.timer_off,
        R.drawable.timer_5,
        R.drawable.timer_10,
        R.drawable.timer_15,
        R.drawable.timer_20 };
      ImageButton tb = (ImageButton)owner.findViewById(R.id.timer_btn);
      tb.setImageResource(res[(int)time]);
    }
  }

  /**
   * Rebuilds the list for the current menu value by setting the choice mode, installing a fresh
   * adapter and replacing the click listener; each enum value has its own branch, and click
   * handlers change menu and call back into this method to switch lists.
   */
  protected void setupSpinnerForState() {

    ListView spinner = (ListView)owner.findViewById(R.id.spinner1);
    if (ESettingsMenu.SETTINGS_MAIN == menu)  {
      spinner.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      // The resolution row shows the current choice by indexing the supported resolution strings
      // with the stored resolution index.
      String[] resolutions = CameraWrapper.getInstance().getSupportedResolutionsStrings();
      String[] MainTitles = {owner.getResources().getString(R.string.camera_back),
                             owner.getResources().getString(R.string.camera_preferences),
                             owner.getResources().getString(R.string.camera_resolution_main) + " " + resolutions[CameraSettings.getInstance().getResolutionIdx()], 
                             owner.getResources().getString(R.string.camera_scene_main), 
                             owner.getResources().getString(R.string.camera_white_balance),
                             owner.getResources().getString(R.string.camera_color_effects),
                             owner.getResources().getString(R.string.camera_shot) };

      MainSettingsAdapter spinnerArrayAdapter = new MainSettingsAdapter(owner, R.layout.simple_textview_item, MainTitles);
      spinner.setAdapter(spinnerArrayAdapter);
      applyListViewDims(spinner, spinnerArrayAdapter);
  	  spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        
  	  	// The resolution, scene, white balance and color effect submenus open only when
  	  	// CameraWrapper returns a non-null list for them; otherwise the click leaves the main list
  	  	// in place.
  	  	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
          
          switch(position)
          {
            case SETTINGS_MAIN_BACK:
            {
              // Back from the main list closes the whole menu, since goBack calls destroy while
              // menu is SETTINGS_MAIN.
              goBack();
              break;
            }
            case SETTINGS_MAIN_PREF:
            {
              menu = ESettingsMenu.SETTINGS_PREF;
              setupSpinnerForState();
              break;
            }
            case SETTINGS_MAIN_RESOLUTION:
            {
              String[] res = CameraWrapper.getInstance().getSupportedResolutionsStrings();
              if (res != null) {
                menu = ESettingsMenu.SETTINGS_RESOLUTION;
                setupSpinnerForState();
              }
              break;
            }
            case SETTINGS_MAIN_SCENE:
            {
              ArrayList<Resource> Scene = CameraWrapper.getInstance().getSupportedSceneResource(owner);
              if (Scene != null) {
                menu = ESettingsMenu.SETTINGS_SCENE;
                setupSpinnerForState();
              }
              break;
            }
            case SETTINGS_MAIN_WHITE_BALANCE:
            {
              ArrayList<String> wb = CameraWrapper.getInstance().getSupportedWhiteBalance();
              if (wb != null) {
                menu = ESettingsMenu.SETTINGS_WHITE_BALANCE;
                setupSpinnerForState();
              }
              break;
            }
            case SETTINGS_MAIN_COLOR_EFFECTS:
            {
              ArrayList<Resource> effects = CameraWrapper.getInstance().getSupportedEffects(owner);
              if (effects != null) {
                menu = ESettingsMenu.SETTINGS_COLOR_EFFECTS;
                setupSpinnerForState();
              }
              break;
            }
            case SETTINGS_MAIN_SHOT:
            {
              menu = ESettingsMenu.SETTINGS_SHOT;
              setupSpinnerForState();
              break;
            }
            default:
              break;
          }
        }
  	  });
    }
    if (ESettingsMenu.SETTINGS_RESOLUTION == menu) {
      spinner.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      String[] ResolutionTitles = CameraWrapper.getInstance().getSupportedResolutionsStrings();

      ResolutionSettingsAdapter spinnerArrayAdapter = new ResolutionSettingsAdapter(owner, R.layout.simple_list_item_multiple_choice, ResolutionTitles);
      spinner.setAdapter(spinnerArrayAdapter);
      applyListViewDims(spinner, spinnerArrayAdapter);
      spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        
        // Stores the clicked position as the resolution index and flags mInvalidate so destroy
        // reopens the camera; switching to main rebuilds its resolution title with the new value.
        public void onItemClick(AdapterView<?> list, View view, int position, long id) {
          CameraSettings.getInstance().setResolutionIdx(position);
          mInvalidate = true;
          menu = ESettingsMenu.SETTINGS_MAIN;
          setupSpinnerForState();
          return;
        }
      });
    }
    if (ESettingsMenu.SETTINGS_SCENE == menu) {
      spinner.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      // Rows come from the resource list, but clicks map positions through getSupportedScenes, so
      // both lists have to keep the same order.
      ArrayList<Resource> Scene = CameraWrapper.getInstance().getSupportedSceneResource(owner);
      SceneSettingsAdapter spinnerArrayAdapter = new SceneSettingsAdapter(owner, R.layout.simple_list_item_multiple_choice, Scene);
      spinner.setAdapter(spinnerArrayAdapter);
      applyListViewDims(spinner, spinnerArrayAdapter);
      spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        
        public void onItemClick(AdapterView<?> list, View view, int position, long id) {
          // A null scene list skips the update but still returns to the main list.
          ArrayList<String> modes = CameraWrapper.getInstance().getSupportedScenes();
          if (modes != null) {
            CameraSettings.getInstance().setSceneMode(modes.get(position));
            // The scene is applied to the camera right away, whereas a resolution change waits for
            // destroy.
            CameraWrapper.getInstance().updateSceneMode();
          }
          menu = ESettingsMenu.SETTINGS_MAIN;
          setupSpinnerForState();
          return;
        }
      });
    }
    if (ESettingsMenu.SETTINGS_COLOR_EFFECTS == menu) {
      spinner.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      // Displayed effects come from the resource list while the click looks the position up in the
      // plain effect-name list, so the two must line up entry for entry.
      ArrayList<Resource> effects = CameraWrapper.getInstance().getSupportedEffects(owner);
      ColorSettingsAdapter spinnerArrayAdapter = new ColorSettingsAdapter(owner, R.layout.simple_list_item_multiple_choice, effects);
      spinner.setAdapter(spinnerArrayAdapter);
      applyListViewDims(spinner, spinnerArrayAdapter);
      spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        
        public void onItemClick(AdapterView<?> list, View view, int position, long id) {
          ArrayList<String> modes = CameraWrapper.getInstance().getSupportedEffects();
          if (modes != null) {
            CameraSettings.getInstance().setColorEffect(modes.get(position));
            CameraWrapper.getInstance().updateColorEffect();
          }
          menu = ESettingsMenu.SETTINGS_MAIN;
          setupSpinnerForState();
          return;
        }
      });
    }
    if (ESettingsMenu.SETTINGS_WHITE_BALANCE == menu) {
      spinner.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      // Titles are display strings, while the click maps the position into
      // getSupportedWhiteBalance, so both lists share their order.
      List<String> Titles = CameraWrapper.getInstance().getSupportedWhiteBalanceStrings(owner);
     
      WhiteBalanceSettingsAdapter spinnerArrayAdapter = 
          new WhiteBalanceSettingsAdapter(owner, R.layout.simple_checkedtextview_item, Titles);
      spinner.setAdapter(spinnerArrayAdapter);
      applyListViewDims(spinner, spinnerArrayAdapter);
      spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        
        public void onItemClick(AdapterView<?> list, View view, int position, long id) {
          List<String> modes = CameraWrapper.getInstance().getSupportedWhiteBalance();
            CameraSettings.getInstance().setWhiteBalance(modes.get(position));
            CameraWrapper.getInstance().updateWhiteBalance();
          menu = ESettingsMenu.SETTINGS_MAIN;
          setupSpinnerForState();
          return;
        }
     });
    }
    if (ESettingsMenu.SETTINGS_SHOT == menu) {
      spinner.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      String[] ShotTitles = {owner.getResources().getString(R.string.camera_shot_single),
                             owner.getResources().getString(R.string.camera_shot_multi),
                             owner.getResources().getString(R.string.camera_shot_mirror) };
      ShotSettingsAdapter spinnerArrayAdapter = new ShotSettingsAdapter(owner, R.layout.simple_list_item_multiple_choice, ShotTitles);
      spinner.setAdapter(spinnerArrayAdapter);
      applyListViewDims(spinner, spinnerArrayAdapter);
      spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        
        public void onItemClick(AdapterView<?> list, View view, int position, long id) {
          // Same order as ShotTitles and readShotState: position 1 selects SHOT_MODE_MULTI.
          final EShotMode modes[] = {EShotMode.SHOT_MODE_SINGLE, EShotMode.SHOT_MODE_MULTI, EShotMode.SHOT_MODE_MIRROR };
          CameraSettings.getInstance().setShotMode(modes[position]);
          // A shot mode change also flags mInvalidate so destroy reopens the camera.
          mInvalidate = true;
          menu = ESettingsMenu.SETTINGS_MAIN;
          setupSpinnerForState();
          return;
        }
      });
    }
    if (ESettingsMenu.SETTINGS_PREF == menu) {
      spinner.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      String[] PrefTitles = {owner.getResources().getString(R.string.camera_back), 
                               owner.getResources().getString(R.string.camera_auto_focus),
                               owner.getResources().getString(R.string.camera_capture_hint),
                               owner.getResources().getString(R.string.camera_capture_sound),
                               owner.getResources().getString(R.string.camera_capture_delimiter),
                               owner.getResources().getString(R.string.camera_capture_smoother),
                               owner.getResources().getString(R.string.camera_capture_exposure)};
      
      // The layout resource is passed as -1 because this adapter's getView inflates its own layout
      // for each row type.
      PrefSettingsAdapter spinnerArrayAdapter = 
          new PrefSettingsAdapter(owner, -1, PrefTitles);
      spinner.setAdapter(spinnerArrayAdapter);
      applyListViewDims(spinner, spinnerArrayAdapter);
      
      spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        
        public void onItemClick(AdapterView<?> list, View view, int position, long id) {
          

          // Row positions: 0 back, 1 auto focus, 2 hint, 3 capture sound, 4 delimiter, 5 smoother,
          // 6 exposure; cases are written as offsets from SETTINGS_MAIN_PREF.
          switch (position) {
          
          case SETTINGS_MAIN_BACK:
            goBack();
            return;
          case SETTINGS_MAIN_PREF:
            CameraSettings.getInstance().setAutoFocus(!CameraSettings.getInstance().isAutoFocus());
            break;
          case SETTINGS_MAIN_PREF + 1:
            CameraSettings.getInstance().setHint(!CameraSettings.getInstance().isHint());
            break;
          case SETTINGS_MAIN_PREF + 2:
            CameraSettings.getInstance().setCaptureSound(!CameraSettings.getInstance().isCaptureSoundEnabled());
            break;
          case SETTINGS_MAIN_PREF + 3:
            CameraSettings.getInstance().toggleDelimiter();
            break;
          case SETTINGS_MAIN_PREF + 4:
            CameraSettings.getInstance().toggleSmoothingBorders();
            break;
          case SETTINGS_MAIN_PREF + 5:
            // The exposure row is driven by its own seek bar and lock box, so a click on the row
            // changes nothing and skips the tick toggle.
            return;
          }

          // Reverse "checked" state
          CheckedTextView customView = (CheckedTextView) view.findViewById(R.id.text);
          // Flipping the clicked row's view directly keeps its tick in step with the toggled
          // setting without rebuilding the adapter.
          customView.setChecked(customView.isChecked() ? false : true);
        }
      });
    }
  }

  /**
   * Closes the menu and applies the choices: removes the list, hides menu_root, persists settings
   * and updates the resolution, then returns the activity to camera preview; it leaves menu
   * unchanged, which goBack sets afterwards.
   */
  public void destroy() {
    RelativeLayout layout = (RelativeLayout)owner.findViewById(R.id.menu_root);
    if (layout != null) {
      layout.removeView(camerasettings);
    }
    layout.setVisibility(View.GONE);
    CameraSettings.getInstance().storeSettings(owner);
    CameraWrapper.getInstance().updateResolution();
    // The camera is released and opened again after the preview buttons are refreshed, and the
    // flag is cleared so a later close does not reopen it again.
    if (mInvalidate) {
      invalidate();
      CameraWrapper.getInstance().release();
      CameraWrapper.getInstance().open();
      mInvalidate = false;
    }
    ((MainActivity)owner).init(MainActivity.EUIState.CAMERA_PREVIEW);
  }

  /**
   * Reads the shared static value, so it reports the last state even if it was set by another
   * instance.
   */
  public ESettingsMenu state() {
    return menu;
  }
  
  /**
   * Returns 1 when the menu stays open after a submenu went back to the main list, and 0 once the
   * menu is closed; calling it again after closing keeps returning 0 without running destroy
   * twice.
   */
  public int goBack() {
  
    switch (menu) {
    case SETTINGS_RESOLUTION:
    case SETTINGS_SCENE:
    case SETTINGS_COLOR_EFFECTS: 
    case SETTINGS_SHOT:
    case SETTINGS_PREF:
    case SETTINGS_WHITE_BALANCE:
      menu = ESettingsMenu.SETTINGS_MAIN;
      setupSpinnerForState();
      return 1;
    case SETTINGS_MAIN:
      // destroy runs first, then the fall-through records SETTINGS_DESTROYED.
      destroy();
      // Fall through
    case SETTINGS_DESTROYED:
      menu = ESettingsMenu.SETTINGS_DESTROYED;
      return 0;
    }
    return 1;
  }
  
  
  /**
   * Plain text rows for the main list; getItem and getCount read the titles array given at
   * construction.
   */
  private class MainSettingsAdapter extends ArrayAdapter<String> {

    String[] titles;

    public MainSettingsAdapter(Context context, int resource, String[] objects) {
      super(context, resource, objects);
      titles = objects;
    }
    
    @Override
    public String getItem(int position) {
      return titles[position]; 
    }
    
    @Override
    public int getCount() {
      return titles.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
     
      if (view == null) {
        // Recycled rows are reused unchanged because every main row shares one text layout; only
        // the text is reset.
        view = ((android.app.Activity)getContext()).getLayoutInflater().inflate(R.layout.simple_textview_item, parent, false);
      }
      TextView viewCustom = (TextView)view.findViewById(R.id.text);
      viewCustom.setText(titles[position]);
      return view;
    }
  }

  private class WhiteBalanceSettingsAdapter extends ArrayAdapter<String> {

    List<String> titles;

    public WhiteBalanceSettingsAdapter(Context context, int resource, List<String> objects) {
      super(context, resource, objects);
      titles = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      
     View view = convertView;
     
     if (view == null) {
       view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.simple_checkedtextview_item, parent, false);
     }
     
     // The stored white balance is compared with the supported list each time a row is drawn, so
     // the tick follows the setting even on recycled views.
     boolean[] checked = readWhiteBalanceState();
     CheckedTextView viewCustom = (CheckedTextView)view.findViewById(R.id.text);
     viewCustom.setText(titles.get(position));
     viewCustom.setChecked(checked[position]);
     
     // Also sets the ListView's own checked state, so its single-choice state agrees with the tick
     // drawn on the row.
     if (parent instanceof ListView) {
       ((ListView)parent).setItemChecked(position, checked[position]);
     }
     
      return view;
    }

  }

  /**
   * Draws three row types: position 0 is the plain back row, the last position is the exposure row
   * with a seek bar and lock box, and every row between is a checkable toggle.
   */
  private class PrefSettingsAdapter extends ArrayAdapter<String> {

    String[] titles;

    public PrefSettingsAdapter(Context context, int resource, String[] objects) {
      super(context, resource, objects);
      titles = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      
      View view = convertView;
      LayoutInflater inflater = ((android.app.Activity)getContext()).getLayoutInflater();
     
      if (null == view) {
        // With seven titles, positions 1 to 5 get the checkable layout, 0 the text layout and 6
        // the seek bar layout.
        if ((position > 0) && (position < titles.length - 1)) {
          view = inflater.inflate(R.layout.simple_list_item_multiple_choice, parent, false);
        } else if (position == 0) {
          view = inflater.inflate(R.layout.simple_textview_item, parent, false);
        } else {
          view = inflater.inflate(R.layout.spinner_item, parent, false);
        }
      }
      
      boolean[] checked = readPrefState();
      TextView viewCustom = (TextView)view.findViewById(R.id.text);
      viewCustom.setText(titles[position]);

      View view_sb = view.findViewById(R.id.seekBar);
      CheckBox view_lock = (CheckBox)view.findViewById(R.id.lock);
     
      // A recycled view may be of the wrong row type; inflate the matching layout
      if ( (0 == position) && ((viewCustom instanceof CheckedTextView) || (null != view_sb)) ) {
        // The back row has to be plain text, so a recycled checkable or exposure view is swapped
        // for a fresh text row.
        view = inflater.inflate(R.layout.simple_textview_item, parent, false);
        viewCustom = (TextView)view.findViewById(R.id.text);
        viewCustom.setText(titles[position]);
      } else if ((position > 0) && 
                 (position < titles.length - 1) && 
                 (!(viewCustom instanceof CheckedTextView))) {
        view = inflater.inflate(R.layout.simple_list_item_multiple_choice, parent, false);
        viewCustom = (TextView)view.findViewById(R.id.text);
        viewCustom.setText(titles[position]);
      } else if ( (position == titles.length - 1) && (null == view_sb) ) {
        view = inflater.inflate(R.layout.spinner_item, parent, false);
        viewCustom = (TextView)view.findViewById(R.id.text);
        viewCustom.setText(titles[position]);
        // The seek bar and lock box are looked up again in the new view so the code below wires
        // the views actually shown.
        view_sb = view.findViewById(R.id.seekBar);
        view_lock = (CheckBox)view.findViewById(R.id.lock);
      }

      // Only the exposure row has a lock box; clicking it flips the stored lock and pushes it to
      // the camera.
      if (null != view_lock) {
        view_lock.setChecked(CameraSettings.getInstance().getExposureLock());
        view_lock.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            CameraSettings.getInstance().toggleExposureLock();
            CameraWrapper.getInstance().updateExposureLock();
          }
        });
      }
     
      // checked has no entry for the back row, so row position p reads checked[p - 1]; position 1
      // reads auto focus.
      if (viewCustom instanceof CheckedTextView) {
        ((CheckedTextView)viewCustom).setChecked(checked[position - 1]);
      }

      // Shifts the stored exposure by the magnitude of the minimum so the bar starts at zero: with
      // a range of -2 to 2 and a stored value of -1, progress is 1 on a bar whose max is 4.
      int exp_value = CameraSettings.getInstance().getExposureValue() +
                      Math.abs(CameraWrapper.getInstance().getMinExposureCompensation());

      // A range of zero width leaves nothing to choose, so the bar is disabled.
      if (CameraWrapper.getInstance().getMaxExposureCompensation() == CameraWrapper.getInstance().getMinExposureCompensation()) {
        if (null != view_sb) {
          ((SeekBar)view_sb).setEnabled(false);
        }
      } else if (null != view_sb) {
        ((SeekBar)view_sb).setMax(CameraWrapper.getInstance().getMaxExposureCompensation() +
                                  Math.abs(CameraWrapper.getInstance().getMinExposureCompensation()));
        ((SeekBar)view_sb).setProgress(exp_value);
        ((SeekBar)view_sb).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // Releasing the bar calls setExposureLockValue(false) on the camera.
            CameraWrapper.getInstance().setExposureLockValue(false);
          }
          
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Undoes the shift before storing: progress 1 with a minimum of -2 stores -1.
            CameraSettings.getInstance().setExposureValue(progress - Math.abs(CameraWrapper.getInstance().getMinExposureCompensation()));
          }
        });
     
      }
     
      // Only the checkable rows feed the ListView's checked state; the back and exposure rows have
      // no entry in checked.
      if (parent instanceof ListView && (viewCustom instanceof CheckedTextView)) {
        ((ListView)parent).setItemChecked(position, checked[position - 1]);
      }
     
      return view;
    }
  }

  /**
   * Three checkable rows whose ticks come from readShotState, in the same order as the titles.
   */
  private class ShotSettingsAdapter extends ArrayAdapter<String> {

    String[] titles;

    public ShotSettingsAdapter(Context context, int resource, String[] objects) {
      super(context, resource, objects);
      titles = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
     
      View view = convertView;
     
      if (view == null) {
        view = ((android.app.Activity)getContext()).getLayoutInflater().inflate(R.layout.simple_checkedtextview_item, parent, false);
      }
      boolean[] checked = readShotState(); 
      CheckedTextView viewCustom = (CheckedTextView)view.findViewById(R.id.text);
      viewCustom.setText(titles[position]);
      viewCustom.setChecked(checked[position]);

      if (parent instanceof ListView) {
        
        ((ListView)parent).setItemChecked(position, checked[position]);
      }
     
      return view;
    }
  }


  /**
   * Rows pair each resource's str text with its res image; ColorSettingsAdapter reuses the items
   * field and the count guard by subclassing.
   */
  private class SceneSettingsAdapter extends ArrayAdapter<Resource> {

    public ArrayList<Resource> items;
    
    public SceneSettingsAdapter(Context context, int resource, ArrayList<Resource> objects) {
      super(context, resource, objects);
      items = objects;
    }
  
    @Override
    public int getCount() {
      // A null list yields zero rows, so getView is never asked to read from it.
      return (null == items) ? 0 : super.getCount();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
     
      View view = convertView;
     
      if (view == null) {
        view = ((android.app.Activity)getContext()).getLayoutInflater().inflate(R.layout.text_image_item, parent, false);
      }
      // Ticks come from comparing the stored scene mode with getSupportedScenes at the same row
      // position.
      boolean[] checked = readSceneState(); 
      CheckedTextView viewCustom = (CheckedTextView)view.findViewById(R.id.text);
      ImageView imageView = (ImageView)view.findViewById(R.id.image);
      viewCustom.setText(items.get(position).str);
      imageView.setImageResource(items.get(position).res);
      viewCustom.setChecked(checked[position]);
     
      if (parent instanceof ListView) {
        
        ((ListView)parent).setItemChecked(position, checked[position]);
      }
     
      return view;
    }
  }
  
  /**
   * Ticks the row whose position equals the stored resolution index; no state array is built
   * because the setting is itself an index.
   */
  private class ResolutionSettingsAdapter extends ArrayAdapter<String> {

    String[] titles;
    
    public ResolutionSettingsAdapter(Context context, int resource, String[] objects) {
      super(context, resource, objects);
      titles = objects;
    }
  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
     
      View view = convertView;
     
      if (view == null) {
        view = ((android.app.Activity)getContext()).getLayoutInflater().inflate(R.layout.simple_checkedtextview_item, parent, false);
      }
      CheckedTextView viewCustom = (CheckedTextView)view.findViewById(R.id.text);
      viewCustom.setText(titles[position]);
      viewCustom.setChecked(position == CameraSettings.getInstance().getResolutionIdx());

      if (parent instanceof ListView) {
        ((ListView)parent).setItemChecked(position, position == CameraSettings.getInstance().getResolutionIdx());
      }

      return view;
    }
  }

  /**
   * Same rows and layout as the scene list, but ticks come from readColorEffects.
   */
  private class ColorSettingsAdapter extends SceneSettingsAdapter {

    public ColorSettingsAdapter(Context context, int resource, ArrayList<Resource> objects) {
      super(context, resource, objects);
    }
  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
     
     View view = convertView;
     
     if (view == null) {
       view = ((android.app.Activity)getContext()).getLayoutInflater().inflate(R.layout.text_image_item, parent, false);
     }
     boolean[] checked = readColorEffects(); 
     CheckedTextView viewCustom = (CheckedTextView)view.findViewById(R.id.text);
     ImageView imageView = (ImageView)view.findViewById(R.id.image);
     viewCustom.setText(items.get(position).str);
     imageView.setImageResource(items.get(position).res);
     viewCustom.setChecked(checked[position]);
    
     if (parent instanceof ListView) {
       ((ListView)parent).setItemChecked(position, checked[position]);
     }
    
      return view;
    }
  }

  /**
   * Sets true at each index where the supported scene equals the stored scene mode, so ticks line
   * up with rows built in the same order.
   */
  protected boolean[] readSceneState() {
    boolean[] out = new boolean[13];
    ArrayList<String> scenes = CameraWrapper.getInstance().getSupportedScenes();
    for (int i = 0; i < scenes.size(); i++) {
      out[i] = CameraSettings.getInstance().getSceneMode().equals(scenes.get(i));
    }
    return out;
  }

  /**
   * Sized to the supported effects, with true wherever the effect name equals the stored color
   * effect.
   */
  protected boolean[] readColorEffects() {
    ArrayList<String> effects = CameraWrapper.getInstance().getSupportedEffects();
    boolean[] out = new boolean[effects.size()];
    for (int i = 0; i < effects.size(); i++) {
      out[i] = CameraSettings.getInstance().getColorEffect().equals(effects.get(i));
    }
    return out;
  }

  /**
   * Sets true at each index where the supported white balance equals the stored one, matching rows
   * by position.
   */
  protected boolean[] readWhiteBalanceState() {
    boolean[] ret = new boolean[8];
    ArrayList<String> wb = CameraWrapper.getInstance().getSupportedWhiteBalance();
    for (int i = 0; i < wb.size(); i++) {
      ret[i] = CameraSettings.getInstance().getWhiteBalance().equals(wb.get(i));
    }

    return ret;
  }


  /**
   * Three flags in SINGLE, MULTI, MIRROR order, matching the shot titles and the click handler's
   * mode array.
   */
  protected boolean[] readShotState() {
    boolean[] out = {CameraSettings.getInstance().getShotMode().equals(EShotMode.SHOT_MODE_SINGLE),
                     CameraSettings.getInstance().getShotMode().equals(EShotMode.SHOT_MODE_MULTI),
                     CameraSettings.getInstance().getShotMode().equals(EShotMode.SHOT_MODE_MIRROR)};
    return out;
  }

	/**
	 * Five flags in the order of preference rows 1 to 5; the back and exposure rows have none,
	 * hence the position - 1 lookups in PrefSettingsAdapter.
	 */
	protected boolean[] readPrefState() {
    boolean[] out = {CameraSettings.getInstance().isAutoFocus(),
    								 CameraSettings.getInstance().isHint(), 
    								 CameraSettings.getInstance().isCaptureSoundEnabled(), 
    								 CameraSettings.getInstance().getDelimiter(),
    				 				 CameraSettings.getInstance().isSmoothBordersRequired() };
    return out;
  }


}
