/*
 * Frame around the map view (MySupportMapFragment) that watches the user's touches: when a
 * gesture on the map ends, the activity hosting it is told through UpdateMapAfterUserInterection,
 * when it implements that interface. Touches still reach the map.
 */
package com.selvevik.asiamessenger.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

    public interface UpdateMapAfterUserInterection {
        void onUpdateMapAfterUserInterection();
    }

    public TouchableWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getContext() instanceof UpdateMapAfterUserInterection) {
                    ((UpdateMapAfterUserInterection) getContext()).onUpdateMapAfterUserInterection();
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
