/*
 * Turns touches on RecyclerView rows into click and long-click callbacks with the adapter
 * position. Each intercepted event over a row records that row and its position in TapListener and
 * is fed to a GestureDetector. The detector calls onSingleTapUp or onLongPress, which forward the
 * last recorded view and position to the ItemClickListener.
 */
package app.base.lib.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    private ItemClickListener listener;

    public interface ItemClickListener {
        public void onItemClick(View view, int position);
        public void onItemLongClick(View view, int position);
    }

    TapListener gestureListener;

    GestureDetector gestureDetector;

    public RecyclerItemTouchListener(Context context, ItemClickListener listener) {
        this.listener = listener;
        gestureListener = new TapListener();
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        if (childView != null && listener != null) {
            // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) while the adapter has
            // pending changes, and that value reaches the callback unchanged.
            gestureListener.setTarget(childView, rv.getChildAdapterPosition(childView));
            gestureDetector.onTouchEvent(e);
        }
        // Returning false never claims the gesture, so the RecyclerView still scrolls and
        // onTouchEvent here is never called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        private View pressedView;
        private int position;

        public void setTarget(View pressedView, int position) {
            this.pressedView = pressedView;
            this.position = position;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            listener.onItemLongClick(pressedView, position);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            listener.onItemClick(pressedView, position);
            return true;
        }
    }

}
