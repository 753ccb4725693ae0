/*
 * Shows a popup with a vertical seek bar, +/- buttons and a mute toggle that drive an
 * IRenderControl. setProgressBarValue seeds the range, level and mute flag from a Volume snapshot.
 * A tap steps the level through changeVolume. Holding a button starts a Handler loop that only
 * updates the label, and the final level is sent on release. A finished seek-bar drag sends its
 * value directly. All listeners share mCurrentVolume, mIsMute and mVolumeButtonState, and showMenu
 * places the popup above and left of an anchor view.
 */
package com.obtazo.nmh.streamingapp.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.VerticalSeekBar;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.streaminglib.Volume;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class VolumePopupWindow extends PopupWindow {

	
	private static Logger Log4j = Logger.getLogger(VolumePopupWindow.class);
	private Context mContext;
	private List<String> list = new ArrayList<String>();
	/**
	 * Size in dp that showMenu uses: ItemHeight plus TopMargin lifts the popup, and RightMargin
	 * shifts it left.
	 */
	private int ItemHeight = 280;
	private int TopMargin        = 7;
	private int RightMargin    = 7;
	VerticalSeekBar mVerticalSeekBar = null;
	TextView mTxtVolume = null;
	ImageButton btnAddVolume = null;
	ImageButton btnSubtractVolume = null;
	ImageButton btnSetMute = null;
	IRenderControl mRenderControl = null;
	
	/**
	 * Records which press-and-hold is running, if any. A long click only starts from Finish, so
	 * the add and subtract loops never run together, and only the matching touch listener sets it
	 * back.
	 */
	private enum VolumeButtonState
	{
		Finish,
		AddVolumeStarting,
		SubtractVolumeStarting
	}
	
	VolumeButtonState mVolumeButtonState = VolumeButtonState.Finish;
    
    protected Handler handler=new Handler();
    /**
     * Delay in milliseconds before the first repeat and between repeats, so a held button steps
     * ten times a second.
     */
    private int TIME = 100;
    // Repeats the volume step while a volume button is held down
    protected Runnable  runnable =new Runnable() {  
        @Override  
        public void run() {  
        	
        	// While the button is held only the label changes; mCurrentVolume reaches
        	// mRenderControl once, when the finger lifts.
        	if ( VolumeButtonState.AddVolumeStarting == mVolumeButtonState )
        	{
	            if ( mCurrentVolume < mMaxVolume ){
	            	mTxtVolume.setText(""+(++mCurrentVolume));
	            }
	            // Reposts even at the limit, so the loop keeps running until the matching
	            // ACTION_UP or ACTION_CANCEL removes it.
	            handler.postDelayed(this,TIME);
        	}
        	else if ( VolumeButtonState.SubtractVolumeStarting == mVolumeButtonState ){
	            if ( mCurrentVolume > mMinVolume ){
			        mTxtVolume.setText(""+(--mCurrentVolume));
	            }
        		handler.postDelayed(this,TIME);
        	}
        }  
    };   

	/**
	 * The range and level come from setProgressBarValue. Until it runs all three are 0, so
	 * changeVolume rejects both directions, because 0+1 and 0-1 lie outside 0..0.
	 */
	private int mCurrentVolume = 0;
	private int mMaxVolume = 0;
	private int mMinVolume = 0;
	private boolean mIsMute = false;
	
	public VolumePopupWindow(Context context, IRenderControl control) {
		super(context);
		mContext = context;
		mRenderControl = control;
        initView();
	}
	
    public void updateMute(boolean isMute)
    {
    	mIsMute = isMute;
    	updateMuteIcon();
    }
    
    /**
     * Applies a one-step change only if the result stays inside mMinVolume..mMaxVolume. For
     * example, at 10 with a maximum of 10, adding gives 11 and the call does nothing. A valid step
     * clears mute first, then sends the new level.
     */
    public void changeVolume ( boolean add )
    {
    	int newVolume = mCurrentVolume + ( add ? 1 : -1 );
    	if ( newVolume >= mMinVolume && newVolume <= mMaxVolume )
    	{
    		mCurrentVolume = newVolume;
        	if ( mVerticalSeekBar != null ){
        		mVerticalSeekBar.setProgress(mCurrentVolume);
        	}
        	
        	if ( mTxtVolume != null ){
        		mTxtVolume.setText(""+mCurrentVolume);
        	}
    		
    		if ( mIsMute ) {
    			mIsMute = false;
    			updateMuteIcon();
    			mRenderControl.setMute(mIsMute);
    		}

    		mRenderControl.setVolume(mCurrentVolume);
    	}
    }
    
    private void updateMuteIcon()
    {
		btnSetMute.setImageResource(mIsMute ? R.drawable.tableview_volumecontrol_4 : R.drawable.tableview_volumecontrol_3);
				
    }
	
    
    /**
     * Replaces the seek bar's maximum with the snapshot's, overriding the 100 set in initView.
     * Returns early if the seek bar or the snapshot is null.
     */
    public void setProgressBarValue(Volume mPara){
    	if ( mVerticalSeekBar == null || mPara == null )
    		return;
    	mVerticalSeekBar.setMax(mPara.getMaxVolume());
    	mCurrentVolume = mPara.getCurrentVolume();
    	mMinVolume = mPara.getMinVolume();
    	mMaxVolume = mPara.getMaxVolume();
        mVerticalSeekBar.setProgress(mCurrentVolume);
        mTxtVolume.setText(""+mCurrentVolume);
        mIsMute = mPara.getMute();
        updateMuteIcon();
    }

	private void initView() {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popmenu_volume, null);
		setContentView(view);
		
		setWidth(LayoutParams.WRAP_CONTENT);
		
		setHeight(LayoutParams.WRAP_CONTENT);
		
		setFocusable(true);
		// PopupWindow needs a non-null background for outside touches and the back key to dismiss
		// it on older platform versions; an empty BitmapDrawable supplies one.
		this.setBackgroundDrawable(new BitmapDrawable());

		setOutsideTouchable(true);
		
		mTxtVolume = (TextView) view.findViewById(R.id.txtVolume);
        
        mVerticalSeekBar = (VerticalSeekBar) view
                .findViewById(R.id.vertical_Seekbar);

        // Set the maximum value of the SeekBar
        mVerticalSeekBar.setMax(100);

        mVerticalSeekBar
                .setOnSeekFinishedListener(new VerticalSeekBar.OnSeekFinishedListener() {
                    @Override
                    public void onSeekFinished(int progress) {
                        Log4j.debug("onSeekFinished->progress = " + progress);
                        // A finished drag sets the level directly and leaves the mute state
                        // untouched, unlike the +/- buttons.
                        mCurrentVolume = progress;
                        mTxtVolume.setText(""+mCurrentVolume);
                        if ( mRenderControl != null ){
                        	mRenderControl.setVolume(progress);
                        }
                    }
                });
        
        btnSetMute = (ImageButton)view.findViewById(R.id.btnSetMute);
        btnSetMute.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
				mIsMute = !mIsMute;
				updateMuteIcon();
				
				if ( mRenderControl != null ) {
					mRenderControl.setMute(mIsMute);
				}
			}
		});
        
        btnAddVolume = (ImageButton)view.findViewById(R.id.btnAddVolume);
        btnAddVolume.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
		        changeVolume ( true );
			}
		});
        btnSubtractVolume = (ImageButton)view.findViewById(R.id.btnSubtractVolume);
        btnSubtractVolume.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View clickedView) {
		        changeVolume ( false );
			}
		});
        
        btnAddVolume.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View clickedView) {
				// Returning true consumes the long press, so releasing the button adds no extra
				// click step. A second long click during a running loop is ignored.
				if ( mVolumeButtonState == VolumeButtonState.Finish ){
					mVolumeButtonState = VolumeButtonState.AddVolumeStarting;
		            handler.postDelayed(runnable, TIME);
				}
				return true;
			}
		});
        
        // Returns false so the button still gets every event and can detect the long click; this
        // listener only ends a running add loop on UP or CANCEL.
        btnAddVolume.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {
				
				if ( mVolumeButtonState == VolumeButtonState.AddVolumeStarting ){
					if ( event.getAction() ==  MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
						// Removing the callback stops the loop. The level reached during the hold
						// is then unmuted and sent in one call.
						handler.removeCallbacks(runnable);
						mVolumeButtonState = VolumeButtonState.Finish;
						
						if ( mIsMute ) {
		        			mIsMute = false;
							updateMuteIcon();
							mRenderControl.setMute(mIsMute);
		    			}
						
						mRenderControl.setVolume(mCurrentVolume);
					}
				}
				return false;
			}
		});
        
        btnSubtractVolume.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View clickedView) {
				if ( mVolumeButtonState == VolumeButtonState.Finish ){
					mVolumeButtonState = VolumeButtonState.SubtractVolumeStarting;
		            handler.postDelayed(runnable, TIME);
				}
				return true;
			}
		});
        
        btnSubtractVolume.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {
				
				if ( mVolumeButtonState == VolumeButtonState.SubtractVolumeStarting ){
					if ( event.getAction() ==  MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
						handler.removeCallbacks(runnable);
						mVolumeButtonState = VolumeButtonState.Finish;
						
						if ( mIsMute ) {
		        			mIsMute = false;
							updateMuteIcon();
							mRenderControl.setMute(mIsMute);
		    			}
						
						mRenderControl.setVolume(mCurrentVolume);
					}
				}
				return false;
			}
		});
	}

    /**
     * Places the popup's top-left corner above and left of the anchor's screen position. At
     * density 2.0, paddingTop is (int)((280+7)*2+0.5)=574 px and paddingRight is (int)(7*2+0.5)=14
     * px, so an anchor at (300, 900) puts the popup at (286, 326).
     */
    public void showMenu(View relativeTo){
    	int[] location = new int[2];  
        relativeTo.getLocationOnScreen(location); 
        
        this.getHeight();
        float scale = mContext.getResources().getDisplayMetrics().density;
        
    	int paddingTop = (int) ((ItemHeight  + TopMargin) * scale + 0.5f);
    	int paddingRight = (int) ((RightMargin) * scale + 0.5f);
        
    	showAtLocation(relativeTo, Gravity.NO_GRAVITY, location[0] - paddingRight ,
				location[1] - paddingTop);
    }
}
