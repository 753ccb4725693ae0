/*
 * Implements a media control strip inflated from a layout: a seek row with current and total time,
 * and a button row with play/pause, previous, next, play-to, settings, volume and stop. Button
 * clicks and finished seek drags go to the OnButtonListener and OnSeekListener that the owner
 * sets. If a listener is null, the event is dropped. The owner pushes playback state back in
 * through the update methods. The seek bar counts whole seconds, while the listeners and time
 * texts use milliseconds. showHidePreviewBar and the auto-hide timer show or hide the strip
 * together with the externally assigned actionBar, fade backView's background, and record the
 * hidden state in isFullScreen.
 */
package com.obtazo.nmh.streamingapp.localrender;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.DarkModeUtils;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streaminglib.CommonUtils;

import java.util.List;

import org.apache.log4j.Logger;

public class PreviewBar extends LinearLayout{

    private static Logger Log4j = Logger.getLogger(PreviewBar.class);
   private View positionBar;
   private TextView durationView;
   private TextView currentTimeView;
   private SeekBar seekBar;
   /**
    * True while the user drags the thumb. updateSeekBarPosition skips its updates during that
    * time, so playback ticks do not move the thumb out from under the finger.
    */
   public boolean isSeeking;
   private ImageButton playButton;
   private ImageButton previousButton;
   private ImageButton nextButton;
   private ImageButton playtoButton;
   private ImageButton settingButton;
   private OnButtonListener onButtonListener;
   private OnSeekListener onSeekListener;
   private View buttonBar;
   public View actionBar;
   private ImageButton volumeButton;
   private ImageButton stopButton;
   /**
    * Created without an explicit Looper, so it posts to the looper of the thread that constructs
    * the view. Only the auto-hide task uses it.
    */
   private Handler handler = new Handler();
   /**
    * The pending auto-hide task, or null when none is scheduled.
    */
   private Runnable runnable;
   /**
    * True while the strip is hidden. showHidePreviewBar only acts when the requested state differs
    * from this flag.
    */
   public boolean isFullScreen = false;
   /**
    * Must be assigned by the owner before showing or hiding, because its background colour is
    * animated without a null check.
    */
   public View backView;
   /**
    * Set by the owner. If it is showing when the strip hides, it is dismissed.
    */
   public PopupWindow mCurrentPopupWindow;

    public PreviewBar(Context context) {
        super(context);
        init();
    }

    public PreviewBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init() {
        // Inflating into this layout must come first, because both setup methods look up their
        // children with findViewById.
        LayoutInflater.from(getContext()).inflate(R.layout.preview_bar, this);
        setupPositionBar();
        setupButtonBar();
    }

    private void setupPositionBar()
    {
        positionBar = findViewById(R.id.seekLayout);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        currentTimeView = (TextView) findViewById(R.id.currentTime);
        durationView = (TextView) findViewById(R.id.totalTime);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    // Progress is in whole seconds, and adding 500 ms shows the middle of that
                    // second. For example, progress 12 displays 12500 ms.
                    currentTimeView.setText(CommonUtils.durationToString(progress *1000 + 500));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeeking = false;
                if(onSeekListener != null)
                {
                    // Uses the same seconds-to-milliseconds conversion as the label, so a drag
                    // released at 12 reports 12500 to the listener.
                    onSeekListener.onSeek(seekBar, seekBar.getProgress()*1000 + 500);
                }
            }
        });

        volumeButton = (ImageButton) this.findViewById(R.id.btnVolume);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onButtonListener != null)
                    onButtonListener.onButton(view,ButtonType.Volume);
            }
        });

    }

    /**
     * Tag 1 means the pause icon is showing, i.e. the item is playing. setupButtonBar sets the tag
     * to 0 before any click, so the int cast always finds a value.
     */
    public boolean isPlayingItem()
    {
        if(playButton != null)
            return ((int)playButton.getTag() == 1);
        return false;
    }

    private void setupButtonBar()
    {
        buttonBar = findViewById(R.id.controlbar);

        playButton = (ImageButton) this.findViewById(R.id.playbutton);
        // Tag 0 goes with the play icon. The click handler and updatePlayPauseButton keep the icon
        // and the tag in step.
        playButton.setTag(0);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the icon and tag before notifying the listener. A click from tag 0 reports
                // Play, and a click from tag 1 reports Pause.
                if((int)playButton.getTag() == 0)
                {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.act_pause));
                    playButton.setTag(1);
                    if(onButtonListener != null)
                        onButtonListener.onButton(view,ButtonType.Play);
                }
                else
                {
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.act_play));
                    playButton.setTag(0);
                    if(onButtonListener != null)
                        onButtonListener.onButton(view,ButtonType.Pause);
                }
            }
        });

        previousButton = (ImageButton) this.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onButtonListener != null)
                    onButtonListener.onButton(view,ButtonType.Previous);
            }
        });

        nextButton = (ImageButton) this.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onButtonListener != null)
                    onButtonListener.onButton(view,ButtonType.Next);
            }
        });

        playtoButton = (ImageButton) this.findViewById(R.id.playtoButton);
        playtoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onButtonListener != null)
                    onButtonListener.onButton(view,ButtonType.Playto);
            }
        });

        settingButton = (ImageButton) this.findViewById(R.id.settingButton);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onButtonListener != null)
                    onButtonListener.onButton(view,ButtonType.Setting);
            }
        });
        stopButton = (ImageButton) this.findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(onButtonListener != null)
                    onButtonListener.onButton(view,ButtonType.Stop);
            }
        });
    }

    public void setVolumeButtonEnable(boolean bEnable)
    {
        if(volumeButton != null)
            volumeButton.setEnabled(bEnable);
    }


    public void setOnSeekListener(OnSeekListener listener)
    {
        onSeekListener = listener;
    }

    public void setOnButtonListener(OnButtonListener listener)
    {
        onButtonListener = listener;
    }

    public enum ButtonType
    {
        Play,
        Pause,
        Next,
        Previous,
        Playto,
        Setting,
        Volume,
        Stop
    }

    public interface OnSeekListener
    {
        void onSeek(View view, int seekPos);
    }

    public interface OnButtonListener
    {
        void onButton(View view, ButtonType type);
    }


    public void updateButtonEnabled(int position,List<MediaNode> mediaElements)
    {
        // An out-of-range position leaves every button unchanged.
        if(position >= mediaElements.size())
            return;
        MediaNode item = mediaElements.get(position);
        settingButton.setEnabled(true);
        // The first item disables previous and the last disables next. With a one-item list at
        // position 0, both are disabled.
        if(position == 0)
        	previousButton.setEnabled(false);
        else
        	previousButton.setEnabled(true);
        if(position == mediaElements.size() - 1)
        	nextButton.setEnabled(false);
        else
        	nextButton.setEnabled(true);
        
    }

    /**
     * True shows the pause icon with tag 1 (playing state), and false shows the play icon with tag
     * 0. This mirrors what a click does, but without calling the listener.
     */
    public void updatePlayPauseButton(boolean showPlay)
    {
        if(showPlay) {
            playButton.setImageDrawable(this.getResources().getDrawable(R.drawable.act_pause));
            playButton.setTag(1);
        } else {
            playButton.setImageDrawable(this.getResources().getDrawable(R.drawable.act_play));
            playButton.setTag(0);
        }
    }

    public void updateSeekBarDuration(boolean isVideoItem, int duration)
    {
        if(isVideoItem)
        {
            // While playing with a duration of 0, the row is shown but the seek bar maximum and
            // total time keep their previous values.
            if(isPlayingItem() && duration == 0)
                positionBar.setVisibility(View.VISIBLE);
            else {
                // Integer division drops partial seconds, so 95400 ms gives a maximum of 95.
                seekBar.setMax(duration / 1000);
                durationView.setText(CommonUtils.durationToString(duration));
                positionBar.setVisibility(View.VISIBLE);
            }
        }
        else {
            positionBar.setVisibility(View.GONE);
        }
    }


    public void updateSeekBarPosition(int progress)
    {
        if (!isSeeking) {
            // Adding 500 before dividing rounds to the nearest second. 12499 ms maps to 12 and
            // 12500 ms maps to 13.
            seekBar.setProgress((progress+500)/1000);
            currentTimeView.setText(CommonUtils.durationToString(progress+500));
        }
    }

    /**
     * Cancels any pending hide first, so only one timer is ever queued. The strip then hides after
     * 4000 ms unless stopped or rescheduled.
     */
    public void startAutoHideBar(boolean isNeedShowRotate)
    {
        stopAutoHideBar();
        runnable= new Runnable() {
            @Override
            public void run() {
                // Cleared before hiding, because showHidePreviewBar calls stopAutoHideBar and
                // should find nothing left to remove.
                runnable = null;
                showHidePreviewBar(false,isNeedShowRotate);
            }
        };
        handler.postDelayed(runnable,4000);
    }

    public void stopAutoHideBar()
    {
        if(runnable != null)
        {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    /**
     * Passing true shows the strip and passing false hides it. Each call cancels any pending
     * auto-hide, and actionBar and backView must already be set.
     */
    public void showHidePreviewBar(boolean isFullScreen,boolean isNeedShowRotate)
    {
        stopAutoHideBar();
        if(isFullScreen)
        {
            if(this.isFullScreen)
            {
                setVisibility(View.VISIBLE);
                actionBar.setVisibility(View.VISIBLE);
                // Fades backView from black to white, or to dark grey in dark mode, over 200 ms as
                // the strip appears.
                ObjectAnimator going = ObjectAnimator.ofObject(backView, "backgroundColor", new ArgbEvaluator(), Color.BLACK, Color.WHITE);
                if (DarkModeUtils.isDarkMode(getContext())) {
                    going = ObjectAnimator.ofObject(backView, "backgroundColor", new ArgbEvaluator(), Color.BLACK, Color.rgb(37, 37, 37));
                } else {
                    going = ObjectAnimator.ofObject(backView, "backgroundColor", new ArgbEvaluator(), Color.BLACK, Color.WHITE);
                }
                going.setDuration(200);
                going.start();
                this.isFullScreen = false;

            }
        }
        else
        {
            if(!this.isFullScreen) {
                // Closes an open popup so it does not stay on screen without its strip. Any
                // exception from dismiss is logged as a warning and the hide continues.
                if(mCurrentPopupWindow != null && mCurrentPopupWindow.isShowing())
                {
                    try {
                        mCurrentPopupWindow.dismiss();
                    }catch (Exception e)
                    {
                        Log4j.warn(e.toString());
                    }
                }

                setVisibility(View.GONE);
                actionBar.setVisibility(View.GONE);
                ObjectAnimator going;
                if (DarkModeUtils.isDarkMode(getContext())) {
                    // Reverse fade: from the mode's background colour to black while the strip
                    // disappears.
                    going = ObjectAnimator.ofObject(backView, "backgroundColor", new ArgbEvaluator(), Color.rgb(37, 37, 37), Color.BLACK);
                } else {
                    going = ObjectAnimator.ofObject(backView, "backgroundColor", new ArgbEvaluator(), Color.WHITE, Color.BLACK);
                }
                going.setDuration(200);
                going.start();
                this.isFullScreen = true;

            }
        }
    }

    /**
     * Shows the strip when it is hidden and hides it when it is showing.
     */
    public void togglePreviewBar(boolean isNeedShowRotate)
    {
        if(isFullScreen) {
            showHidePreviewBar(true,isNeedShowRotate);
        }
        else {
            showHidePreviewBar(false,isNeedShowRotate);
        }

    }

    /**
     * Only Next, Previous, Setting and Stop are mapped. Other types leave button null and do
     * nothing. Hidden buttons use GONE, so they take no space.
     */
    public void setButtonVisible(ButtonType type,boolean isVisible) {
        ImageButton button = null;
        switch (type)
        {
            case Play:
                break;
            case Pause:
                break;
            case Next:
                button = nextButton;
                break;
            case Previous:
                button = previousButton;
                break;
            case Playto:
                break;
            case Setting:
                button = settingButton;
                break;
            case Volume:
                break;
            case Stop:
                button = stopButton;
                break;
            default:
                break;
        }
        if(button != null)
            button.setVisibility(isVisible? View.VISIBLE : View.GONE);
    }

    //use to get a reference
    public View getPlayToButton()
    {
        return playtoButton;
    }

    /**
     * Maps Play, Next, Previous, Setting and Stop. Pause, Playto and Volume are ignored;
     * setVolumeButtonEnable handles the volume button separately.
     */
    public void setButtonEnabled(PreviewBar.ButtonType type, boolean isEnable) {
        ImageButton button = null;
        switch (type)
        {
            case Play:
                button = playButton;
                break;
            case Pause:
                break;
            case Next:
                button = nextButton;
                break;
            case Previous:
                button = previousButton;
                break;
            case Playto:
                break;
            case Setting:
                button = settingButton;
                break;
            case Volume:
                break;
            case Stop:
                button = stopButton;
                break;
            default:
                break;
        }
        if(button != null)
            button.setEnabled(isEnable);
    }
}
