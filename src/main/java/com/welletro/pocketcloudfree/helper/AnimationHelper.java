/*
 * Builds the view animations this app reuses: eight slide animations that move a view one full
 * parent width or height in or out along an edge, a listener adapter that turns animation
 * callbacks into optional Runnables, and alpha fades started directly on a view. Each slide
 * factory returns a fresh TranslateAnimation with the same 250 ms accelerating timing, so a caller
 * can attach an AnimationMonitor and start it independently. The fade helpers start the animation
 * themselves and keep the end alpha.
 */
package com.welletro.pocketcloudfree.helper;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper
{
  //*****************************
  //# Animation Helpers
  //*****************************
  public static Animation InFromLeft()
  {
    // TranslateAnimation takes X start, X end, Y start and Y end, each as a fraction of the
    // parent's size. Here X runs from -1.0, one parent width off to the left, to 0.0, the view's
    // own position, and Y stays at 0.
    Animation inFromLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,   -1.0f, Animation.RELATIVE_TO_PARENT,   0.0f,
        Animation.RELATIVE_TO_PARENT,    0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    );

    inFromLeft.setDuration(250);
    // AccelerateInterpolator starts slowly and speeds up toward the end; every slide factory uses
    // this curve with the same 250 ms duration.
    inFromLeft.setInterpolator(new AccelerateInterpolator());
    return inFromLeft;
  }

  public static Animation OutToRight()
  {
    // The out animations set no fillAfter, so when the movement ends the view is drawn back at its
    // layout position; hiding it is left to the caller, for example from an AnimationMonitor end
    // Runnable.
    Animation outtoRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,     1.0f,
        Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,     0.0f
    );

    outtoRight.setDuration(250);
    outtoRight.setInterpolator(new AccelerateInterpolator());
    return outtoRight;
  }

  public static Animation InFromTop()
  {
    Animation outtoRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,     0.0f,
        Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,     0.0f
    );

    outtoRight.setDuration(250);
    outtoRight.setInterpolator(new AccelerateInterpolator());
    return outtoRight;
  }

  public static Animation OutToTop()
  {
    // Y goes from 0.0 to -1.0, so the view ends one parent height above where it started.
    Animation outtoRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,     0.0f,
        Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,    -1.0f
    );

    outtoRight.setDuration(250);
    outtoRight.setInterpolator(new AccelerateInterpolator());
    return outtoRight;
  }

  public static Animation OutToLeft()
  {
    Animation outtoRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,    -1.0f,
        Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,     0.0f
    );

    outtoRight.setDuration(250);
    outtoRight.setInterpolator(new AccelerateInterpolator());
    return outtoRight;
  }

  public static Animation InFromRight()
  {
    Animation inFromLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,   1.0f, Animation.RELATIVE_TO_PARENT,   0.0f,
        Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    );

    inFromLeft.setDuration(250);
    inFromLeft.setInterpolator(new AccelerateInterpolator());
    return inFromLeft;
  }

  public static Animation InFromBottom()
  {
    Animation inFromLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f,
        Animation.RELATIVE_TO_PARENT,   1.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    );

    inFromLeft.setDuration(250);
    inFromLeft.setInterpolator(new AccelerateInterpolator());
    return inFromLeft;
  }

  public static Animation OutToBottom()
  {
    Animation inFromLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f,
        Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   1.0f
    );

    inFromLeft.setDuration(250);
    inFromLeft.setInterpolator(new AccelerateInterpolator());
    return inFromLeft;
  }

  /**
   * Adapts Animation.AnimationListener to three optional Runnables; each callback runs its
   * Runnable only when it is non-null, so the no-argument constructor gives a listener that does
   * nothing.
   */
  public static class AnimationMonitor implements Animation.AnimationListener
  {
    private Runnable after = null;
    private Runnable repeat = null;
    private Runnable start = null;

    public AnimationMonitor()
    {
    }

    public AnimationMonitor(Runnable after, Runnable repeat, Runnable start)
    {
      this.after = after;
      this.repeat = repeat;
      this.start = start;
    }

    // Called when an animation finishes.
    @Override
    public void onAnimationEnd(Animation animation)
    {
      if (after != null)
        after.run();
    }

    // Called repeatedly every time the animation is repeated.
    @Override
    public void onAnimationRepeat(Animation animation)
    {
      if (repeat != null)
        repeat.run();
    }

    // Called when an animation begins.
    @Override
    public void onAnimationStart(Animation animation)
    {
      if (start != null)
        start.run();
    }
  }

  //*****************************
  //# Fade Helpers
  //*****************************
  public static void Fade(View toFade, boolean in)
  {
    // The defaults fade between alpha 0.1 and 1.0 over 533 ms, so a faded-out view stays faintly
    // visible instead of becoming fully transparent.
    Fade(toFade, in, .1f, 1.f, 533);
  }

  public static void Fade(View toFade, boolean in, float low, float high, long duration)
  {
    // With in true the alpha goes from low to high, e.g. 0.1 to 1.0; with in false it goes from
    // high to low, 1.0 to 0.1.
    Animation a = new AlphaAnimation(in ? low : high, !in ? low : high);
    a.setDuration(duration);
    // Keeps the final alpha after the animation ends; without it the view would jump back to full
    // opacity.
    a.setFillAfter(true);
    toFade.startAnimation(a);
  }
}
