/*
 * An image button that exposes playing and paused flags as custom drawable states, so a state-list
 * drawable can choose its image from them. setPlayPauseStates sets both flags together and then
 * asks the view to rebuild its state array through onCreateDrawableState.
 */
package com.obrafen.philips.speakerset;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AirPlayButton extends ImageButton {

  private static final int[] STATE_PLAYING = { R.attr.state_playing };
  private static final int[] STATE_PAUSED = { R.attr.state_paused };
  private boolean mIsPlaying = false;
  private boolean mIsPaused = false;

  public AirPlayButton(Context context, AttributeSet attrs) {
   super(context, attrs);
  }

  public void setPlayPauseStates(boolean bIsPlaying, boolean bIsPaused) {
   if (bIsPlaying == true) {
    mIsPlaying = true;
   } else {
    mIsPlaying = false;
   }
   if (bIsPaused == true) {
    mIsPaused = true;
   } else {
    mIsPaused = false;
   }
   refreshDrawableState();
  }

  public boolean getPlayState() {
   return mIsPlaying;
  }
  public boolean getPauseState() {
   return mIsPaused;
  }
  @Override
  public int[] onCreateDrawableState(int extraSpace) {
   // Two extra slots are reserved, one for each custom state, so both can be merged when playing
   // and paused are true at once.
   final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
   if (mIsPlaying) {
    mergeDrawableStates(drawableState, STATE_PLAYING);
   }
   if (mIsPaused) {
    mergeDrawableStates(drawableState, STATE_PAUSED);
   }
   return drawableState;
  }
 }
