/*
 * Adds a share icon button to the standard media controller when it is anchored, and forwards taps
 * on it to an optional listener.
 */
package com.rentatix.aurasmaplugin.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

/**
 * Extends the MediaController to add share functionality.
 */
public class EnhancedMediaController extends MediaController {

    Context mContext;
    private OnMediaControllerInteractionListener mListener;


    public EnhancedMediaController(Context context) {
        super(context);
        // The context is kept so that setAnchorView can build the button.
        mContext = context;
    }

    public interface OnMediaControllerInteractionListener{
        void onRequestShareVideo();
    }


    /**
     * The field is read at tap time, so the listener can be set before or after anchoring.
     */
    public void setListener(OnMediaControllerInteractionListener listener) {
        mListener = listener;
    }


    @Override
    public void setAnchorView(View view) {
        super.setAnchorView(view);

        ImageButton shareButton = new ImageButton(mContext);
        shareButton.setImageResource(android.R.drawable.ic_menu_share);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // RIGHT gravity places the button at the right edge of the controller's frame.
        frameParams.gravity = Gravity.RIGHT;

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until a listener has been set.
                if(mListener != null){
                    mListener.onRequestShareVideo();
                }
            }
        });

        addView(shareButton, frameParams);
    }
}
