/*
 * Counts down a visibility window on a TextView, showing the time left as minutes and seconds on
 * each tick and 00:00 at the end. At the end it also re-enables the make-visible button, but only
 * when a parent and a button holder are set.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

// set max time and min tick down interval for countdown timer
public class MDNSVisibileCountDown extends CountDownTimer {

   /**
    * Not set by the constructor; while it stays null, onFinish leaves the button as it is.
    */
   View buttonHolder;
   TextView countDownDisplayTxt = null;
   Activity parent = null;

   public MDNSVisibileCountDown(Activity _parent, long cntdownLimit, long tickDwnInterval, TextView _countDownDisplayTxt)  {
      super(cntdownLimit, tickDwnInterval);
       this.countDownDisplayTxt = _countDownDisplayTxt;
       this.parent = _parent;
   }

   @Override
   public void onTick(long millisUntilFinished) {
      long seconds;
      long minutes;
      // Example: 75500 ms gives 75 whole seconds, so minutes is 1 and seconds is 15, shown as
      // 01:15; seconds of 9 or less get a leading zero, as in 01:05.
      minutes = (millisUntilFinished/1000)/60;
      seconds = (millisUntilFinished/1000) % 60;
      if( this.countDownDisplayTxt == null ) return;
      if( seconds > 9)
         countDownDisplayTxt.setText("Visbility Timer: 0" + minutes + ":" +seconds );
      else
          countDownDisplayTxt.setText("Visbility Timer: 0" + minutes + ":0" +seconds );
 
   }

   @Override
   public void onFinish() {
      // A null display also skips re-enabling the button.
      if( this.countDownDisplayTxt == null ) return;
      countDownDisplayTxt.setText("Visbility Timer: 00:00");  

      if( this.parent!= null)
      {
         if( this.buttonHolder != null) 
         {
           Button butMakeVisible  = buttonHolder.findViewById(R.id.buttonMakeVisible);
           if( butMakeVisible != null)  butMakeVisible.setEnabled(true);   // reenable button
         }
      }
   }
}
