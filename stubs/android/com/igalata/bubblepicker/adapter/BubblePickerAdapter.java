// Stand-in for the bubble picker library's BubblePickerAdapter: gives the picker its items.
package com.igalata.bubblepicker.adapter;

import com.igalata.bubblepicker.model.PickerItem;

public interface BubblePickerAdapter {
    int getTotalCount();

    PickerItem getItem(int position);
}
