// Stand-in for the bubble picker library's PickerItem: one bubble's title, look and selection.
// component1() is the title, as in the library's Kotlin data class.
package com.igalata.bubblepicker.model;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Equality here is by identity, since equals and hashCode are not overridden, whereas the
 * library's Kotlin data class compares two items by their property values.
 */
public class PickerItem {
    private String title;
    private BubbleGradient gradient;
    private Typeface typeface;
    private float textSize;
    private int textColor;
    private Drawable backgroundImage;
    private float overlayAlpha;
    private boolean selected;

    public String component1() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BubbleGradient getGradient() {
        return gradient;
    }

    public void setGradient(BubbleGradient gradient) {
        this.gradient = gradient;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public Drawable getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(Drawable backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public float getOverlayAlpha() {
        return overlayAlpha;
    }

    public void setOverlayAlpha(float overlayAlpha) {
        this.overlayAlpha = overlayAlpha;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
