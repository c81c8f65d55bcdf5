/*
 * A toggle switch whose circle image slides sideways inside an inflated background, moved by
 * changing the circle's left padding. onTouchEvent records the press time and x position on down
 * and drags the circle on move. On release it either animates a full toggle after a short tap or
 * settles on whichever half the circle ends in. Both release paths end in changeState, which picks
 * drawables, places the circle and notifies the OnCheckChangeListener. mCheck is the shared on/off
 * state, and setCheck changes it from outside without notifying. While the stored getCantConnect
 * flag is set, pressing an off switch only reports cantConnect.
 */
package com.brameno.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import zensato.com.R;
import zensato.com.util.VpnPreferences;

public class SwitchButton extends RelativeLayout {
    private static final String TAG = SwitchButton.class.getSimpleName();

    /**
     * In milliseconds; used both as the tap animation length and as the longest press that still
     * counts as a tap.
     */
    private static final int DURATION = 200;

    /**
     * The x position and time of the last accepted press, read on release to tell a tap from a
     * drag.
     */
    private float mTouchX;
    private long timeDown;
    // Set by a press that only reported cantConnect; the rest of that gesture is ignored.
    private boolean mBlocked;

    private boolean mCheck;
    /**
     * Left padding, in pixels, that puts the circle at the "on" end.
     */
    private int mPadding;
    private final View fBackGroundView;
    private final ImageView fCircleView;

    private OnCheckChangeListener mOnCheckChangeListener;

    private VpnPreferences mVpnPreferences;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fBackGroundView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.switch_button, null);
        fCircleView = (ImageView) fBackGroundView.findViewById(R.id.circle_view);
        mVpnPreferences = new VpnPreferences(context);
        mCheck = false;
        // Applies the off drawables and zero padding; listener is false here, so nothing is
        // notified.
        changeState(false, mCheck, false, mCheck);
        addView(fBackGroundView);
        // Converts 70 dp to pixels, for example 140 px at density 2.0; changeState falls back to
        // the measured width only when this is not positive.
        mPadding = (int) (70.0f * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // While switching on is blocked, a press on an off switch only reports
                // cantConnect, and its move and release do nothing.
                mBlocked = mVpnPreferences.getCantConnect() && mOnCheckChangeListener != null && !mCheck;
                if (mBlocked)
                {
                    mOnCheckChangeListener.cantConnect();
                }
                else {
                    // Shows the pressed drawables for the current state; with connecting false, an
                    // on switch uses on_ and circle_on.
                    changeState(true, mCheck, false, false);
                    timeDown = System.currentTimeMillis();
                    mTouchX = event.getX();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mBlocked) {
                    break;
                }
                // The expression getWidth() - getMeasuredWidth() + getPaddingLeft() serves as the
                // circle's full travel range. Example: width 200 and measured 60 with padding 0
                // give a range of 140, so dragging an on switch 50 px left sets padding 140 - 50 =
                // 90.
                if (x - mTouchX < 0 && mCheck) {
                    if ((getWidth() - fCircleView.getMeasuredWidth() + fCircleView.getPaddingLeft()) >= (mTouchX - x)) {
                        fCircleView.setPadding((int) (getWidth() - fCircleView.getMeasuredWidth() + x - mTouchX + fCircleView.getPaddingLeft()), 0, 0, 0);
                    }
                } else if (x - mTouchX > 0 && !mCheck) {
                    // Dragging an off switch to the right sets the padding to the distance moved,
                    // provided it stays within the travel range.
                    if ((getWidth() - fCircleView.getMeasuredWidth() + fCircleView.getPaddingLeft()) >= x - mTouchX) {
                        fCircleView.setPadding((int) (x - mTouchX), 0, 0, 0);
                    }
                }
                // Previews the state the drag would give: on once the padding passes half the
                // range (90 > 140 / 2 above). The same boolean is also passed as connecting, so
                // this preview uses the _activ drawables.
                changeState(true, (fCircleView.getPaddingLeft() > (getWidth() - fCircleView.getMeasuredWidth() + fCircleView.getPaddingLeft()) / 2), false,
                        fCircleView.getPaddingLeft() > (getWidth() - fCircleView.getMeasuredWidth() + fCircleView.getPaddingLeft()) / 2);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // All three actions end the gesture in the same way.
            case MotionEvent.ACTION_OUTSIDE:
                if (mBlocked) {
                    break;
                }
                long timeUp = System.currentTimeMillis();
                Animation mAnimation;
                // A short tap toggles with an animation; otherwise the drag position decides the state
                if (timeUp - timeDown < DURATION && Math.abs(x - mTouchX) < 30) {
                    if (mCheck) {
                        // TranslateAnimation only shifts the drawing by the full range, not the
                        // layout; onAnimationEnd then flips mCheck and sets the real padding.
                        mAnimation = new TranslateAnimation(0, -getWidth() + fCircleView.getMeasuredWidth() - fCircleView.getPaddingLeft(), 0, 0);
                    } else {
                        mAnimation = new TranslateAnimation(0, getWidth() - fCircleView.getMeasuredWidth() + fCircleView.getPaddingLeft(), 0, 0);
                    }
                    mAnimation.setDuration(DURATION);
                    mAnimation.setAnimationListener(mAnimationListener);
                    fCircleView.startAnimation(mAnimation);
                } else {
                    // After a drag, the switch is on only if the circle ended past the middle;
                    // changeState then reports the result to the listener.
                    mCheck = fCircleView.getPaddingLeft() > (getWidth() - fCircleView.getMeasuredWidth() + fCircleView.getPaddingLeft()) / 2;
                    changeState(false, mCheck, true, mCheck);
                }
                break;
        }
        return true;
    }

    /**
     * Finishes a tap toggle once the slide animation ends.
     */
    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mCheck = !mCheck;
            changeState(false, mCheck, true, mCheck);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * When touch is true, only the pressed drawables are swapped, based on onoff. Otherwise the
     * final layout is drawn from mCheck, and onoff is ignored. connecting picks the _activ
     * drawables, and listener reports mCheck.
     */
    @SuppressWarnings("deprecation")
    private void changeState(boolean touch, boolean onoff, boolean listener,
			boolean connecting) {
        fCircleView.setVisibility(VISIBLE);
        if(touch)
        {
            if(onoff)
            {
                if(connecting)
                {
                    fBackGroundView.setBackgroundResource(R.drawable.on__activ);
                    fCircleView.setImageResource(R.drawable.circle_on_activ);
                }
                else
                {
                    fBackGroundView.setBackgroundResource(R.drawable.on_);
                    fCircleView.setImageResource(R.drawable.circle_on);
                }
            }
            else
            {
                fBackGroundView.setBackgroundResource(R.drawable.off_);
                fCircleView.setImageResource(R.drawable.circle_off);
            }
        }
        else
        {
            // Reads the field mCheck, so callers must set it before calling.
            if (mCheck)
            {
                if(connecting)
                    fCircleView.setImageResource(R.drawable.circle_on_activ);
                else
                    fCircleView.setImageResource(R.drawable.circle_on);

                if (mPadding > 0)
                {
                    fCircleView.setPadding(mPadding, 0, 0, 0);
                }
                else
                {
                    mPadding = getWidth() - fCircleView.getMeasuredWidth() + fCircleView.getPaddingLeft();
                    fCircleView.setPadding(mPadding, 0, 0, 0);
                }
                // Layout may not be measured yet; retry positioning the circle shortly
                if (fCircleView.getPaddingLeft() < 1)
                {
                    // The Handler posts to the calling thread's looper. After 300 ms the padding
                    // step is repeated; if the padding is still below 1, the circle stays hidden
                    // and the on or on_activ background is shown.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if (mPadding > 0)
                            {
                                fCircleView.setPadding(mPadding, 0, 0, 0);
                            }
                            else
                            {
                                mPadding = getWidth() - fCircleView.getMeasuredWidth() + fCircleView.getPaddingLeft();
                                fCircleView.setPadding(mPadding, 0, 0, 0);
                            }

                            if (fCircleView.getPaddingLeft() < 1)
                            {
                                fCircleView.setVisibility(INVISIBLE);
                                if(connecting)
                                    fBackGroundView.setBackgroundResource(R.drawable.on_activ);
                                else
                                    fBackGroundView.setBackgroundResource(R.drawable.on);
                            }
                            else
                            {
                                fCircleView.setVisibility(VISIBLE);
                                if(connecting)
                                    fBackGroundView.setBackgroundResource(R.drawable.on__activ);
                                else
                                    fBackGroundView.setBackgroundResource(R.drawable.on_);
                            }
                        }

                    }, 300);

                    // Until the retry runs, the circle is hidden and the background alone shows
                    // the on state.
                    if(connecting)
                        fBackGroundView.setBackgroundResource(R.drawable.on_activ);
                    else
                        fBackGroundView.setBackgroundResource(R.drawable.on);

                    fCircleView.setVisibility(INVISIBLE);
                }
                else
                {
                    fCircleView.setVisibility(VISIBLE);
                    if(connecting)
                        fBackGroundView.setBackgroundResource(R.drawable.on__activ);
                    else
                        fBackGroundView.setBackgroundResource(R.drawable.on_);
                }
            }
            else
            {
                // Off always puts the circle at zero padding, at the left end.
                fCircleView.setVisibility(VISIBLE);
                fCircleView.setImageResource(R.drawable.circle_off);
                fCircleView.setPadding(0, 0, 0, 0);
                fBackGroundView.setBackgroundResource(R.drawable.off_);
            }
        }

        // Only the release paths and the end of the tap animation pass true, so presses, drag
        // previews and setCheck never notify.
        if (listener) {
            if (mOnCheckChangeListener != null) {
                mOnCheckChangeListener.changeState(mCheck);
            }
        }
    }

    public void setOnCheckChangeListener(OnCheckChangeListener onCheckChangeListener) {
        mOnCheckChangeListener = onCheckChangeListener;
    }

    public void setCheck(boolean check, boolean connecting) {
        // connecting forces the checked state: setCheck(false, true) leaves mCheck true and shows
        // the _activ drawables.
        mCheck = check || connecting;
        changeState(false, mCheck, false, connecting);
    }

    /**
     * changeState receives the final state after a user toggle; cantConnect is called on a press
     * that is blocked.
     */
    public interface OnCheckChangeListener {
        public void changeState(boolean check);

        public void cantConnect();
    }
}
