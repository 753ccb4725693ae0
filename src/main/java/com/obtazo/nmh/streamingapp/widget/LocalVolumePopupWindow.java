/*
 * Provides a popup with plus, minus and mute buttons that read and change the music stream volume
 * through the system AudioManager, and shows the current level in a text view. The constructor
 * must inflate the views before initData, because initData writes the starting volume and mute
 * icon into them. initData also registers a media-button receiver, which exit() unregisters.
 * Single taps step the volume by one through changeVolume, while a long press starts a handler
 * loop that repeats a step every 200 ms until the finger lifts. All button handlers share the mute
 * flag, the saved restore level and the long-press state.
 */
package com.obtazo.nmh.streamingapp.widget;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity;

import java.util.ArrayList;
import java.util.List;

public class LocalVolumePopupWindow extends PopupWindow {

	private Context mContext;
	private List<String> list = new ArrayList<String>();
	/**
	 * Popup height in dp, used by showMenu to lift the popup above its anchor; TopMargin is added
	 * to it and RightMargin shifts the popup left, all scaled by density.
	 */
	private int ItemHeight = 280;
	private int TopMargin = 7;
	private int RightMargin = 7;

	TextView mTxtVolume = null;
	ImageButton btnAddVolume = null;
	ImageButton btnSubtractVolume = null;
	ImageButton btnSetMute = null;

	/*Used for long press button add/subtract*/
	private enum VolumeButtonState{Finish, AddVolumeStarting, SubtractVolumeStarting};

	/**
	 * Only one long-press loop runs at a time: a long click starts it only from Finish, and the
	 * matching button's up or cancel event returns it to Finish.
	 */
	VolumeButtonState mVolumeButtonState = VolumeButtonState.Finish;
	protected Handler handler = new Handler();
	/**
	 * Delay in milliseconds before the first repeated step and between later steps.
	 */
	private int TIME = 200;
	/**
	 * Each run steps the volume once in the current direction, skipping the step at the bounds but
	 * still reposting itself while the state is not Finish. Holding plus at the maximum therefore
	 * keeps polling without changing anything. The label is set to the expected value before the
	 * system volume changes.
	 */
	protected Runnable runnable = new Runnable() {
		@Override
		public void run() {
			int curVolume = getCurrentVolume();
			if(mVolumeButtonState == VolumeButtonState.AddVolumeStarting){
				if(curVolume < mMaxVolume){
					mTxtVolume.setText("" + (curVolume + 1));
					adjustVolume(true);
				}
				handler.postDelayed(runnable, TIME);
			}
			else if(mVolumeButtonState == VolumeButtonState.SubtractVolumeStarting){
				if(curVolume > mMinVolume){
					mTxtVolume.setText("" + (curVolume - 1));
					adjustVolume(false);
				}
				handler.postDelayed(runnable, TIME);
			}
		}
	};

	/**
	 * Replaced in initData by the stream's real maximum; 100 remains only when no AudioManager is
	 * available.
	 */
	private int mMaxVolume = 100;
	private int mMinVolume = 0;
	private boolean mIsMute = false;
	/**
	 * Level restored when the mute button turns mute off; changeVolume keeps it at 1 or above.
	 */
	private int mLastVolumeValue = 1;

	AudioManager mAudioManager = null;
	ComponentName mComponentName = null;
	/**
	 * Every query and change in this class targets the music stream.
	 */
	private int STREAM_TYPE = AudioManager.STREAM_MUSIC;

	public LocalVolumePopupWindow(Context context) {
		super(context);
		mContext = context;
		initView();
		initData();
	}

	/**
	 * Computes the next level from the system's current volume, not from the label, and returns
	 * without any change when it would leave mMinVolume..mMaxVolume. Example: at 0 a minus tap
	 * gives -1 and is ignored; at 1 it gives 0 and takes the mute branch below.
	 */
	public void changeVolume(boolean isAdd){
		int curVolume = getCurrentVolume();
		int newVolume = curVolume + (isAdd ? 1 : -1);
		if(newVolume < mMinVolume || newVolume > mMaxVolume){
			return;
		}else {
			if(mTxtVolume != null)
				mTxtVolume.setText("" + newVolume);

			if(newVolume == 0){
				/*Reaching 0 means mute: keep the restore volume at 1 and update mute ui*/
				mLastVolumeValue = 1;
				mIsMute = true;
				updateMuteIcon();
			}
			else{
				mLastVolumeValue = newVolume;
				mIsMute = false;
				updateMuteIcon();
			}
			// The system moves one step only after the label and icon are updated, so the label
			// shows the expected level.
			adjustVolume(isAdd);
		}
	}

	/**
	 * Re-reads the system volume so the label and icon match changes made elsewhere; here a level
	 * of zero counts as muted.
	 */
	public void updateVolumeUI() {
		int curVolume = getCurrentVolume();
		mTxtVolume.setText("" + curVolume);
		mIsMute = (curVolume == 0) ? true : false;
		updateMuteIcon();
	}
	
	private void updateMuteIcon() {
		btnSetMute.setImageResource(mIsMute ? R.drawable.tableview_volumecontrol_4 : R.drawable.tableview_volumecontrol_3);
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popmenu_volume, null);
		setContentView(view);

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new BitmapDrawable());
		this.setOutsideTouchable(true);
		
		mTxtVolume = (TextView)view.findViewById(R.id.txtVolume);

		btnSetMute = (ImageButton)view.findViewById(R.id.btnSetMute);
		btnSetMute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the flag first so the icon and the branches below act on the new state.
				// The level must be saved before setMuteToPhone drops it to 0. On unmute, a stream
				// that is still silent is raised to 1. The final updateVolumeUI resyncs the flag
				// and icon from the real volume.
				mIsMute = !mIsMute;

				updateMuteIcon();
				/*must set LastVolume first*/
				if(mIsMute){
					mLastVolumeValue = getCurrentVolume();
				}
				else{
					adjustVolume(mLastVolumeValue);
				}
				setMuteToPhone(mIsMute);
				
				int cVolume = getCurrentVolume();
				if(mIsMute && cVolume != 0)
					adjustVolume(0);
				if(!mIsMute && cVolume == 0){
					adjustVolume(1);
					updateVolumeUI();
				}

				updateVolumeUI();
			}
		});

		btnAddVolume = (ImageButton)view.findViewById(R.id.btnAddVolume);
		btnAddVolume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeVolume(true);
			}
		});

		btnSubtractVolume = (ImageButton)view.findViewById(R.id.btnSubtractVolume);
		btnSubtractVolume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeVolume(false);
			}
		});

		// Returning true consumes the long press, so no ordinary single-step click fires when the
		// finger lifts.
		btnAddVolume.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(mVolumeButtonState == VolumeButtonState.Finish){
					mVolumeButtonState = VolumeButtonState.AddVolumeStarting;
					handler.postDelayed(runnable, TIME);
				}
				return true;
			}
		});
		// Returns false so the button still handles the touch for its own click and long-click
		// detection; this listener only ends the repeat loop on release or cancel.
		btnAddVolume.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mVolumeButtonState == VolumeButtonState.AddVolumeStarting && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
					handler.removeCallbacks(runnable);
					mVolumeButtonState = VolumeButtonState.Finish;
				}
				return false;
			}
		});

		btnSubtractVolume.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(mVolumeButtonState == VolumeButtonState.Finish){
					mVolumeButtonState = VolumeButtonState.SubtractVolumeStarting;
					handler.postDelayed(runnable, TIME);
				}
				return true;
			}
		});
		btnSubtractVolume.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mVolumeButtonState == VolumeButtonState.SubtractVolumeStarting && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
					handler.removeCallbacks(runnable);
					mVolumeButtonState = VolumeButtonState.Finish;
				}
				return false;
			}
		});
	}

	/**
	 * Lifts the popup by (ItemHeight+TopMargin) dp and moves it left by RightMargin dp from the
	 * anchor's screen position. Example: at density 3.0 that is (int)(287*3.0+0.5)=861 px up and
	 * (int)(7*3.0+0.5)=21 px left.
	 */
	public void showMenu(View parent) {
		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		this.getHeight();
		 float scale = mContext.getResources().getDisplayMetrics().density; 
		 int menuItemHeight = (int) ((ItemHeight + TopMargin) *scale +0.5f);
		 int rightMargin = (int) (RightMargin *scale +0.5f);
		
		this.showAtLocation(parent,Gravity.NO_GRAVITY, 
				location[0]-rightMargin, 
				location[1] - menuItemHeight);
	}

	/*init data*/
	private void initData(){
		if(mContext != null){
			mAudioManager = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			if(mAudioManager != null){
				// The component is kept in a field so that exit() can unregister the same
				// receiver.
				ComponentName componentName = new ComponentName(mContext.getPackageName(), MediaPreviewActivity.RemoteControlReceiver.class.getName());
				mComponentName = componentName;
				mAudioManager.registerMediaButtonEventReceiver(componentName);
			}
		}
		// Must run after mAudioManager is set, otherwise the fallback of 100 is used.
		mMaxVolume = getMaxVolume();
		int curVolume = getCurrentVolume();
		mTxtVolume.setText("" + curVolume);
		
		// isSupportMuteModel returns true, so the flag comes from the system's stream mute state.
		mIsMute = (isSupportMuteModel()) ? getIsMute() : (curVolume == 0);
		updateMuteIcon();
	}

	/**
	 * Steps the stream by one unit, since 1 and -1 equal ADJUST_RAISE and ADJUST_LOWER. Flags of 0
	 * mean no system volume UI is shown.
	 */
	private void adjustVolume(boolean isAdd) {
		int direction = isAdd ? 1 : -1;
		if (mAudioManager != null) {
			mAudioManager.adjustStreamVolume(STREAM_TYPE, direction, 0);
		}
	}

	/**
	 * Sets the stream to an absolute level, again with no UI flags; does nothing once exit() has
	 * cleared the manager.
	 */
	private void adjustVolume(int curVolume) {
		if (mAudioManager != null) {
			mAudioManager.setStreamVolume(STREAM_TYPE, curVolume, 0);
		}
	}

	/**
	 * Without an AudioManager the range falls back to 0..100 and the current level reads 0.
	 */
	private int getMaxVolume(){
		if(mAudioManager != null){
			return mAudioManager.getStreamMaxVolume(STREAM_TYPE);
		}
		return 100;
	}

	private int getCurrentVolume(){
		if(mAudioManager != null){
			return mAudioManager.getStreamVolume(STREAM_TYPE);
		}
		return 0;
	}

	private boolean getIsMute(){
		if (mAudioManager != null && isSupportMuteModel()) {
			return mAudioManager.isStreamMute(STREAM_TYPE);

		}
		return false;
	}

	/**
	 * Muting sets the level to 0; unmuting sends ADJUST_UNMUTE and then raises a stream that is
	 * still silent to 1.
	 */
	private void setMuteToPhone(boolean isMute){
		if (mAudioManager != null && isSupportMuteModel()) {
			if(isMute){
				adjustVolume(0);
			}
			else{
				mAudioManager.adjustStreamVolume(STREAM_TYPE, AudioManager.ADJUST_UNMUTE, 0);
				if(getCurrentVolume() == 0)
					adjustVolume(1);
			}
		}
	}

	private boolean isSupportMuteModel(){
		return true;
	}

	/**
	 * After this, volume reads return 0 and every change is ignored, because the manager is
	 * cleared.
	 */
	public void exit(){
		if(mAudioManager != null && mComponentName != null){
			mAudioManager.unregisterMediaButtonEventReceiver(mComponentName);
		}
		mAudioManager = null;
	}
}
