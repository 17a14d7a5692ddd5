/*
 * Paints a RelativeLayout's background as a rounded button drawn in three stacked layers: a base,
 * a border-coloured shape and an inner fill inset 10 pixels. Colours, shadow height and corner
 * radius start from app resources in init and may be overridden by XML attributes in parseAttrs;
 * refresh then rebuilds the pressed and unpressed drawables and installs one of them. With the
 * click effect on, the background is a selector that shows the pressed drawable while the view is
 * pressed. The pressed version drops the shadow and moves the shapes down by half the shadow
 * height.
 */
package in.bririria.bririria.util.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import in.bririria.bririria.R;

/**
 * Change the color, border color and shadow color by using properties in XML or using a setLayoutColors function
 *
 */

public class BorderedLayout extends RelativeLayout implements View.OnTouchListener {
    private int mButtonColor;
    private int mBorderColor;
    private int mShadowColor;
    private int mCornerRadius;

    /**
     * Starts on; in this class only the clickEffect XML attribute changes it, and when it is off
     * the background never reacts to presses.
     */
    private boolean isClickEffectEnabled = true;
    /**
     * Pixel height of the shadow-coloured strip below the button, which also sets how far the
     * shapes move down when pressed.
     */
    private int mShadowHeight;

    private android.graphics.drawable.Drawable pressedDrawable;
    private android.graphics.drawable.Drawable unpressedDrawable;

    /**
     * This constructor never calls refresh, so no background is set until a setter,
     * setLayoutColors or refresh is called.
     */
    public BorderedLayout(Context context) {
        super(context);
        init();
        setOnTouchListener(this);
    }

    public BorderedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        parseAttrs(context, attrs);
        setOnTouchListener(this);
    }

    public BorderedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        parseAttrs(context, attrs);
        setOnTouchListener(this);
    }

    /**
     * Returns false for every event, so the view's own touch handling still runs and sets the
     * pressed state that the selector reacts to.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return false;
            case MotionEvent.ACTION_MOVE:
                Rect rect = new Rect();
                view.getLocalVisibleRect(rect);
                if (!rect.contains((int) motionEvent.getX(), (int) motionEvent.getY() + mShadowHeight * 3)) {
                    rect.contains((int) motionEvent.getX(), (int) motionEvent.getY() - mShadowHeight * 3);
                }
                return false;
       }
        return false;
    }

    private void init() {
        isClickEffectEnabled = true;
        Resources resources = getResources();
        // With no resources, every colour and size keeps the Java default of 0.
        if (resources == null) return;

        mButtonColor = resources.getColor(R.color.custombutton_default_color);
        // The border starts with the same colour as the fill, so the ring blends into the fill
        // until a border colour is given.
        mBorderColor = resources.getColor(R.color.custombutton_default_color);
        mShadowColor = resources.getColor(R.color.custombutton_default_shadow_color);

        mShadowHeight = resources.getDimensionPixelSize(R.dimen.custombutton_default_shadow_height);
        mCornerRadius = resources.getDimensionPixelSize(R.dimen.custombutton_default_conner_radius);
    }

    private void parseAttrs(Context context, AttributeSet attrs) {
        // Reads the BorderedLayout styleable; the TypedArray must be recycled, which happens after
        // the loop.
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.BorderedLayout);
        if (attr == null) {
            return;
        }

        // getIndexCount covers only attributes actually set, so unset fields keep the values from
        // init.
        for (int i = 0; i < attr.getIndexCount(); i++) {
            int element = attr.getIndex(i);
            if (element == R.styleable.BorderedLayout_customButtonColor) {
                mButtonColor = attr.getColor(element, ContextCompat.getColor(context,R.color.custombutton_default_color));
            } else if (element == R.styleable.BorderedLayout_borderColor) {
                mBorderColor = attr.getColor(element, ContextCompat.getColor(context,R.color.custombutton_default_color));
            } else if (element == R.styleable.BorderedLayout_shadowColor) {
                mShadowColor = attr.getColor(element, ContextCompat.getColor(context, R.color.custombutton_default_shadow_color));
            } else if (element == R.styleable.BorderedLayout_shadowHeight) {
                mShadowHeight = attr.getDimensionPixelSize(element,  (int) getResources().getDimension(R.dimen.custombutton_default_shadow_height));
            } else if (element == R.styleable.BorderedLayout_cornerRadius) {
                mCornerRadius = attr.getDimensionPixelSize(element,  (int) getResources().getDimension(R.dimen.custombutton_default_conner_radius));
            } else if (element == R.styleable.BorderedLayout_clickEffect) {
                // An explicit clickEffect of false turns the selector off, so refresh below
                // installs the plain unpressed drawable.
                isClickEffectEnabled = attr.getBoolean(element, false);
            }
        }

        attr.recycle();
        // Runs only after every attribute is read, so the drawables are built once with the final
        // values.
        refresh();
    }

    public void refresh() {
        pressedDrawable = createPressedDrawable();
        unpressedDrawable = createUnpressedDrawable();
        // The argument only guards against null; which background is set depends on
        // isClickEffectEnabled.
        updateBackground(unpressedDrawable);
    }

    private void updateBackground(final Drawable drawable) {
        if (drawable == null) return;
        if (isClickEffectEnabled) {
            setBackgroundDrawable(makeSelector());
        } else {
            // Builds a fresh unpressed drawable instead of using the stored one, giving a static
            // background with no pressed state.
            setBackgroundDrawable(createUnpressedDrawable());
        }
    }


    /**
     * StateListDrawable uses the first entry whose states match, and an empty state array matches
     * every state, so the pressed entry must be added first or it would never be chosen.
     */
    public StateListDrawable makeSelector() {
        StateListDrawable res = new StateListDrawable();
        res.addState(new int[]{android.R.attr.state_pressed},
                pressedDrawable);
        res.addState(new int[]{},
                unpressedDrawable);
        return res;
    }

    private LayerDrawable createPressedDrawable() {
        // RoundRectShape takes eight outer radii, an x and y pair for each of the four corners;
        // the null inset and inner radii give solid shapes.
        float[] coner_radius = new float[] { mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius };

        // button color
        RoundRectShape shape_pressed2 = new RoundRectShape(coner_radius, null, null);
        ShapeDrawable drawable_pressed2 = new ShapeDrawable(shape_pressed2);
        drawable_pressed2.getPaint().setColor(mButtonColor);

        RoundRectShape shape_pressed1 = new RoundRectShape(coner_radius, null, null);
        ShapeDrawable drawable_pressed1 = new ShapeDrawable(shape_pressed1);

        drawable_pressed1.getPaint().setColor(mBorderColor);

        RoundRectShape shape_pressed = new RoundRectShape(coner_radius, null, null);
        ShapeDrawable drawable_pressed = new ShapeDrawable(shape_pressed);

        // The pressed base is transparent, so no shadow strip is drawn while pressed.
        drawable_pressed.getPaint().setColor(getResources().getColor(android.R.color.transparent));

        // LayerDrawable draws in array order: base at the bottom, then the border shape, then the
        // fill on top.
        android.graphics.drawable.Drawable[] layers_pressed = new android.graphics.drawable.Drawable[] {
                drawable_pressed, drawable_pressed1, drawable_pressed2 };
        LayerDrawable drawable_layers_pressed = new LayerDrawable(layers_pressed);
        drawable_layers_pressed.setLayerInset(0, 0, 0, 0, 0);
        // Splits the shadow height between top and bottom, keeping the border as tall as when
        // unpressed but lower; for mShadowHeight 7, top is 3 and bottom is 4, moving the shape
        // down 3 pixels.
        drawable_layers_pressed.setLayerInset(1, 0, mShadowHeight / 2, 0, mShadowHeight - mShadowHeight / 2);
        // The fill sits 10 pixels inside the border on every side, which leaves the border colour
        // as a 10-pixel ring; with mShadowHeight 8 its insets are 10, 14, 10, 14.
        drawable_layers_pressed.setLayerInset(2, 10, mShadowHeight / 2 + 10, 10,
                mShadowHeight - mShadowHeight / 2 + 10);
        return drawable_layers_pressed;
    }

    private LayerDrawable createUnpressedDrawable() {
        float[] coner_radius = new float[] { mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius, mCornerRadius };

        // button color
        RoundRectShape shape_unpressed2 = new RoundRectShape(coner_radius, null, null);
        ShapeDrawable drawable_unpressed2 = new ShapeDrawable(shape_unpressed2);
        drawable_unpressed2.getPaint().setColor(mButtonColor);

        RoundRectShape shape_unpressed1 = new RoundRectShape(coner_radius, null, null);
        ShapeDrawable drawable_unpressed1 = new ShapeDrawable(shape_unpressed1);

        drawable_unpressed1.getPaint().setColor(mBorderColor);

        RoundRectShape shape_unpressed = new RoundRectShape(coner_radius, null, null);
        ShapeDrawable drawable_unpressed = new ShapeDrawable(shape_unpressed);
        drawable_unpressed.getPaint().setColor(mShadowColor);

        android.graphics.drawable.Drawable[] layers_unpressed = new android.graphics.drawable.Drawable[] {
                drawable_unpressed, drawable_unpressed1, drawable_unpressed2 };
        LayerDrawable drawable_layers_unpressed = new LayerDrawable(layers_unpressed);

        drawable_layers_unpressed.setLayerInset(0, 0, 0, 0, 0);
        // The border stops mShadowHeight above the bottom, leaving that strip of the
        // shadow-coloured base visible.
        drawable_layers_unpressed.setLayerInset(1, 0, 0, 0, mShadowHeight);
        // For mShadowHeight 8 the fill is inset 10 at left, top and right and 18 at the bottom.
        drawable_layers_unpressed.setLayerInset(2, 10, 10, 10, mShadowHeight + 10);

        return drawable_layers_unpressed;
    }

    public int getmButtonColor() {
        return mButtonColor;
    }

    /**
     * Each colour setter rebuilds both drawables at once; for several colour changes
     * setLayoutColors does a single rebuild.
     */
    public void setmButtonColor(int mButtonColor) {
        this.mButtonColor = mButtonColor;
        refresh();
    }

    public int getmBorderColor() {
        return mBorderColor;
    }

    public void setmBorderColor(int mBorderColor) {
        this.mBorderColor = mBorderColor;
        refresh();
    }

    public int getmShadowColor() {
        return mShadowColor;
    }

    public void setmShadowColor(int mShadowColor) {
        this.mShadowColor = mShadowColor;
        refresh();
    }

    /**
     * Sets all three colours before one refresh, so only one set of drawables is built.
     */
    public void setLayoutColors(int mButtonColor, int mBorderColor, int mShadowColor){
        this.mButtonColor = mButtonColor;
        this.mBorderColor = mBorderColor;
        this.mShadowColor = mShadowColor;
        refresh();
    }
}
