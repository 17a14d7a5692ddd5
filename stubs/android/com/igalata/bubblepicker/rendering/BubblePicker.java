// Stand-in for the bubble picker library's BubblePicker: a plain vertical list instead of
// animated bubbles. Child i is a TextView for the adapter's item i (tagged with that PickerItem);
// a tap selects or clears it. A selected item shows its background image, a clear one its
// gradient's colours.
package com.igalata.bubblepicker.rendering;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.igalata.bubblepicker.adapter.BubblePickerAdapter;
import com.igalata.bubblepicker.model.PickerItem;

import java.util.ArrayList;
import java.util.List;

public class BubblePicker extends LinearLayout {
    private final List<PickerItem> items = new ArrayList<>();

    public BubblePicker(Context context) {
        this(context, null);
    }

    public BubblePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Ignored here, since the rows have no bubble size, whereas the library's picker scales its
     * bubbles by this value.
     */
    public void setBubbleSize(int bubbleSize) {
    }

    public void setCenterImmediately(boolean centerImmediately) {
    }

    public void setBackground(int color) {
        setBackgroundColor(color);
    }

    /**
     * Taps here only flip the item's selected flag, with no selection listener called and no limit
     * on how many are selected, unlike the library's picker.
     */
    public void setAdapter(BubblePickerAdapter adapter) {
        removeAllViews();
        items.clear();
        for (int i = 0; i < adapter.getTotalCount(); i++) {
            final PickerItem item = adapter.getItem(i);
            items.add(item);
            final TextView row = new TextView(getContext());
            row.setTag(item);
            row.setText(item.getTitle());
            row.setTextColor(item.getTextColor());
            if (item.getTypeface() != null) {
                row.setTypeface(item.getTypeface());
            }
            if (item.getTextSize() > 0) {
                row.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.getTextSize());
            }
            showSelection(row, item);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.setSelected(!item.isSelected());
                    showSelection(row, item);
                }
            });
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public List<PickerItem> getSelectedItems() {
        List<PickerItem> selected = new ArrayList<>();
        for (PickerItem item : items) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }

    private void showSelection(TextView row, PickerItem item) {
        row.setSelected(item.isSelected());
        if (item.isSelected() && item.getBackgroundImage() != null) {
            row.setBackground(item.getBackgroundImage());
        } else if (item.getGradient() != null) {
            row.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{item.getGradient().getStartColor(), item.getGradient().getEndColor()}));
        } else {
            row.setBackground(null);
        }
    }
}
