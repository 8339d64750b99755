/*
 * A round floating button drawn by hand as a filled circle with an optional centred icon. Builder
 * collects the color, icon, gravity and margins, and create() applies them. create() then adds the
 * button, with a fixed 56 dp size, to a FrameLayout. The button's color and icon can only be set
 * through Builder, because the setters are private. Pressing darkens the circle through
 * drawableStateChanged, and releasing restores the stored color.
 */
package com.bellarel.manager.componentes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Botón redondo flotante: un círculo relleno del color del botón con el icono centrado. Se crea
 * con {@link Builder}, que lo añade al FrameLayout indicado en la posición y márgenes pedidos.
 */
public class FloatingActionButton extends View {

    /**
     * Both width and height of the button. At density 2.0 this becomes 112 px through dpToPx.
     */
    private static final int SIZE_DP = 56;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int buttonColor = Color.WHITE;
    private Drawable drawable;

    public FloatingActionButton(Context context) {
        super(context);
        setClickable(true);
        circlePaint.setColor(buttonColor);
    }

    /**
     * Private, so only the nested Builder can call it. The color is fixed once create() returns.
     */
    private void setButtonColor(int color) {
        buttonColor = color;
        circlePaint.setColor(color);
        invalidate();
    }

    private void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pulsado, el círculo se oscurece un poco.
        if (isPressed()) {
            float[] hsv = new float[3];
            Color.colorToHSV(buttonColor, hsv);
            // Only the brightness is scaled: a value of 1.0 becomes 0.8, while the hue, saturation
            // and alpha are kept. buttonColor itself is never changed, so on release the else
            // branch restores it exactly.
            hsv[2] *= 0.8f;
            circlePaint.setColor(Color.HSVToColor(Color.alpha(buttonColor), hsv));
        } else {
            circlePaint.setColor(buttonColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is taken from the shorter side, so a non-square view still draws a true
        // circle at its centre.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawCircle(centerX, centerY, radius, circlePaint);

        if (drawable != null) {
            // El icono a su tamaño propio (o a la mitad del botón si no tiene), centrado.
            int iconWidth = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : (int) radius;
            int iconHeight = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : (int) radius;
            // Casting truncates, so an odd leftover width shifts the icon at most one pixel toward
            // the top-left.
            int left = (int) (centerX - iconWidth / 2f);
            int top = (int) (centerY - iconHeight / 2f);
            drawable.setBounds(left, top, left + iconWidth, top + iconHeight);
            drawable.draw(canvas);
        }
    }

    /** Configura el botón y, con create(), lo añade al FrameLayout. */
    public static class Builder {
        private final Activity activity;
        private final FrameLayout parent;
        private final float density;
        private Drawable drawable;
        private int buttonColor = Color.WHITE;
        private int gravity = Gravity.BOTTOM | Gravity.RIGHT;
        /**
         * Stored already in pixels, because withMargins converts them. Any margin never set stays
         * 0.
         */
        private int marginLeft, marginTop, marginRight, marginBottom;

        /** Sin parent (null) el botón va al contenido de la actividad. */
        public Builder(Activity activity, FrameLayout parent) {
            this.activity = activity;
            this.parent = parent;
            // Read once here, so every dp value this builder converts uses the same density.
            this.density = activity.getResources().getDisplayMetrics().density;
        }

        public Builder withDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            this.buttonColor = color;
            return this;
        }

        /** Gravity dentro del FrameLayout, p. ej. Gravity.BOTTOM | Gravity.RIGHT. */
        public Builder withGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /** Márgenes en dp. */
        public Builder withMargins(int left, int top, int right, int bottom) {
            marginLeft = dpToPx(left);
            marginTop = dpToPx(top);
            marginRight = dpToPx(right);
            marginBottom = dpToPx(bottom);
            return this;
        }

        public FloatingActionButton create() {
            FloatingActionButton button = new FloatingActionButton(activity);
            button.setButtonColor(buttonColor);
            button.setDrawable(drawable);

            int size = dpToPx(SIZE_DP);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravity);
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            // With no parent, the activity's content view is used and must be a FrameLayout for
            // this cast to work.
            FrameLayout container = parent != null ? parent
                    : (FrameLayout) activity.findViewById(android.R.id.content);
            // The gravity travels in the LayoutParams, so the FrameLayout places the button. Each
            // call to create() adds a new button.
            container.addView(button, params);
            return button;
        }

        private int dpToPx(int dp) {
            // Adding 0.5 before truncating rounds to the nearest pixel: 16 dp at density 1.33
            // gives 21.28, plus 0.5 is 21.78, which becomes 21.
            return (int) (dp * density + 0.5f);
        }
    }
}
