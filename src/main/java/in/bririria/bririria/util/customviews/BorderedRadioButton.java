/*
 * Gives an AppCompatRadioButton the same layered rounded background as BorderedLayout, with a
 * selector that swaps in a pressed version when the click effect is on. It reads the same XML
 * attributes, from the BorderedLayout styleable, on top of resource defaults loaded in init. It
 * also has setters for the click effect, shadow height and corner radius as well as the colours,
 * and each setter rebuilds both drawables through refresh. The selector reacts only to the pressed
 * state, not to the checked state.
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
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import in.bririria.bririria.R;

public class BorderedRadioButton extends AppCompatRadioButton implements View.OnTouchListener {
    private int mButtonColor;
    private int mBorderColor;
    private int mShadowColor;
    private int mCornerRadius;

    /**
     * Starts on; turning it off with setClickEffectEnabled makes refresh install a background with
     * no pressed state.
     */
    private boolean isClickEffectEnabled = true;
    /**
     * In pixels; sets both the shadow strip below the button and how far the shapes shift when
     * pressed.
     */
    private int mShadowHeight;

    /**
     * Read by makeSelector; refresh always replaces both together.
     */
    private android.graphics.drawable.Drawable pressedDrawable;
    private android.graphics.drawable.Drawable unpressedDrawable;

    /**
     * Without XML attributes refresh never runs here, so the view keeps its existing background
     * until a setter or refresh is called.
     */
    public BorderedRadioButton(Context context) {
        super(context);
        init();
        setOnTouchListener(this);
    }

    public BorderedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        parseAttrs(context, attrs);
        setOnTouchListener(this);
    }

    public BorderedRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        parseAttrs(context, attrs);
        setOnTouchListener(this);
    }

    /**
     * Always returns false, leaving each event to the radio button's own handling, which sets the
     * pressed state and toggles the check on a click.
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
        // If getResources returns null, every colour and size stays 0.
        if (resources == null) return;

        mButtonColor = resources.getColor(R.color.custombutton_default_color);
        mBorderColor = resources.getColor(R.color.custombutton_default_color);
        mShadowColor = resources.getColor(R.color.custombutton_default_shadow_color);

        mShadowHeight = resources.getDimensionPixelSize(R.dimen.custombutton_default_shadow_height);
        mCornerRadius = resources.getDimensionPixelSize(R.dimen.custombutton_default_conner_radius);
    }

    private void parseAttrs(Context context, AttributeSet attrs) {
        // Uses the BorderedLayout attribute set, so XML for this view takes the same attribute
        // names as BorderedLayout.
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.BorderedLayout);
        if (attr == null) {
            return;
        }

        // Indexes that match none of the six attributes below are ignored.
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
                isClickEffectEnabled = attr.getBoolean(element, false);
            }
        }

        attr.recycle();
        // Building after the loop means both drawables see the final XML values.
        refresh();
    }

    public void refresh() {
        pressedDrawable = createPressedDrawable();
        unpressedDrawable = createUnpressedDrawable();
        updateBackground(unpressedDrawable);
    }

    private void updateBackground(final Drawable drawable) {
        if (drawable == null) return;
        if (isClickEffectEnabled) {
            // setBackground replaces the whole background, including any drawable set in XML.
            setBackground(makeSelector());
        } else {
            setBackground(createUnpressedDrawable());
        }
    }

    /**
     * The selector returns the first matching entry, and the empty state array matches anything,
     * so the pressed entry has to go first.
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
        // Eight floats, one x and one y radius per corner, as RoundRectShape requires for its
        // outer radii.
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

        // With a transparent base, nothing is drawn in the shadow strip while pressed.
        drawable_pressed.getPaint().setColor(getResources().getColor(android.R.color.transparent));

        android.graphics.drawable.Drawable[] layers_pressed = new android.graphics.drawable.Drawable[] {
                drawable_pressed, drawable_pressed1, drawable_pressed2 };
        LayerDrawable drawable_layers_pressed = new LayerDrawable(layers_pressed);
        drawable_layers_pressed.setLayerInset(0, 0, 0, 0, 0);
        // With mShadowHeight 6 the border shape is inset 3 above and 3 below, so it keeps its
        // unpressed height and moves down 3 pixels.
        drawable_layers_pressed.setLayerInset(1, 0, mShadowHeight / 2, 0, mShadowHeight - mShadowHeight / 2);
        // The 10-pixel inset is in raw pixels, not scaled by screen density, and it sets the width
        // of the border ring.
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
        // With mShadowHeight 6 the border stops 6 pixels above the bottom and the fill 16,
        // exposing a 6-pixel shadow strip.
        drawable_layers_unpressed.setLayerInset(1, 0, 0, 0, mShadowHeight);
        drawable_layers_unpressed.setLayerInset(2, 10, 10, 10, mShadowHeight + 10);

        return drawable_layers_unpressed;
    }

    public boolean isClickEffectEnabled() {
        return isClickEffectEnabled;
    }

    /**
     * Rebuilds immediately: true gives the selector, false a static unpressed background.
     */
    public void setClickEffectEnabled(boolean clickEffectEnabled) {
        isClickEffectEnabled = clickEffectEnabled;
        refresh();
    }

    public int getButtonColor() {
        return mButtonColor;
    }

    public void setButtonColor(int mButtonColor) {
        this.mButtonColor = mButtonColor;
        refresh();
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setBorderColor(int mBorderColor) {
        this.mBorderColor = mBorderColor;
        refresh();
    }

    /**
     * Overrides TextView.getShadowColor, so any caller of it gets this background shadow colour
     * instead of the text shadow colour.
     */
    @Override
    public int getShadowColor() {
        return mShadowColor;
    }

    public void setShadowColor(int mShadowColor) {
        this.mShadowColor = mShadowColor;
        refresh();
    }

    public int getShadowHeight() {
        return mShadowHeight;
    }

    /**
     * Takes pixels; values below 2 give no visible shift when pressed, because 1 / 2 is 0 in
     * integer division.
     */
    public void setShadowHeight(int mShadowHeight) {
        this.mShadowHeight = mShadowHeight;
        refresh();
    }

    public int getCornerRadius() {
        return mCornerRadius;
    }

    /**
     * Radius in pixels, applied to all four corners of all three layers.
     */
    public void setCornerRadius(int mCornerRadius) {
        this.mCornerRadius = mCornerRadius;
        refresh();
    }
}
