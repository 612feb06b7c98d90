/*
 * Builds a round image button and puts it over an activity's content. Builder collects the
 * drawable, colour, gravity and margins, converting sizes from dp to pixels with the display
 * density. create() makes the view, sets the oval ShapeDrawable as its background, and adds it
 * with the gathered FrameLayout params to android.R.id.content, above the layout set by
 * setContentView.
 */
package com.quavaren.inteccommunication;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class FloatingActionButton extends ImageView {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public static class Builder {
        private final Activity activity;
        private final float scale;
        private final FrameLayout.LayoutParams params;
        /**
         * A single oval drawable belongs to each builder, so calling create() twice gives both
         * buttons the same background object.
         */
        private final ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        private Drawable drawable;

        public Builder(Activity context) {
            activity = context;
            scale = context.getResources().getDisplayMetrics().density;
            // The button is 56 dp square: at density 2.0 that is 112 px, and the int cast
            // truncates fractions.
            params = new FrameLayout.LayoutParams((int) (56 * scale), (int) (56 * scale));
        }

        public Builder withDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            circle.getPaint().setColor(color);
            return this;
        }

        public Builder withGravity(int gravity) {
            params.gravity = gravity;
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom) {
            // Margins are given in dp, so 16 at density 1.5 becomes 24 px.
            params.setMargins((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));
            return this;
        }

        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(activity);
            button.setBackgroundDrawable(circle);
            button.setImageDrawable(drawable);
            button.setScaleType(ScaleType.CENTER);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(button, params);
            return button;
        }
    }
}
