/*
 * Turns raw touch events on the overlay's views into swipes or clicks. ACTION_DOWN records the
 * start x. ACTION_MOVE starts a swipe once the finger has moved farther than the system touch
 * slop, then drags the view. ACTION_UP either dismisses the view, snaps it back, or treats the
 * gesture as a click. mDownX and mSwiping hold the state of one gesture and are reset at its start
 * and end.
 */
package eu.symevia.sds.client.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import eu.symevia.sds.client.R;

/**
 * Touch listener of the audio player overlay: a horizontal swipe over a third of its width
 * dismisses the view; a tap on its text, previous, play or next view is passed on as a click. The
 * play view's tag is the drawable it shows: the pause drawable means playing.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        void onDismiss(View view);

        void onTextClicked();

        void onPreviousClicked();

        void onPauseClicked();

        void onResumeClicked();

        void onNextClicked();
    }

    private final View mView;
    private final DismissCallbacks mCallbacks;
    /**
     * Distance in pixels a finger may move and still count as a tap, scaled for the screen
     * density.
     */
    private final int mSlop;
    /**
     * Raw screen x, so the delta does not change as the view itself is translated during the drag.
     */
    private float mDownX;
    private boolean mSwiping;

    public SwipeDismissTouchListener(View view, DismissCallbacks callbacks) {
        mView = view;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Computed before the switch; on ACTION_DOWN it still uses the previous start and is not
        // used.
        float deltaX = event.getRawX() - mDownX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mSwiping = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Once a swipe begins it stays a swipe for the rest of the gesture, even if the
                // finger comes back near the start.
                mSwiping = mSwiping || Math.abs(deltaX) > mSlop;
                if (mSwiping) {
                    mView.setTranslationX(deltaX);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Translation is reset before the outcome is decided, so a swiped view that is not
                // dismissed returns to its place.
                mView.setTranslationX(0);
                if (!mSwiping) {
                    onClick(v);
                } else if (Math.abs(deltaX) > mView.getWidth() / 3) {
                    mCallbacks.onDismiss(mView);
                }
                mSwiping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mView.setTranslationX(0);
                mSwiping = false;
                return true;
            default:
                // Other actions are not consumed.
                return false;
        }
    }

    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_player_text:
                mCallbacks.onTextClicked();
                break;
            case R.id.image_player_previous:
                mCallbacks.onPreviousClicked();
                break;
            case R.id.image_player_next:
                mCallbacks.onNextClicked();
                break;
            case R.id.image_player_play:
                // A tag holding the pause icon id means playback is running, so a tap pauses; any
                // other tag, or none, resumes.
                if (Integer.valueOf(R.drawable.ic_pause_black_24dp).equals(v.getTag())) {
                    mCallbacks.onPauseClicked();
                } else {
                    mCallbacks.onResumeClicked();
                }
                break;
            default:
                break;
        }
    }
}
