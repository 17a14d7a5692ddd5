/*
 * Builds rows for the navigation drawer from a fixed array of DrawerMenuItem, each with a title
 * and an icon resource. The first row shows a logo in place of the normal item layout.
 */
package in.bririria.bririria.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.data.models.DrawerMenuItem;
import in.bririria.bririria.util.customviews.BorderedLayout;

public class DrawerMenuAdapter extends ArrayAdapter<DrawerMenuItem> {
    int layoutResourceId;
    Context mContext;
    /**
     * The same array the superclass was given; getView indexes it directly by position.
     */
    DrawerMenuItem list[] = null;

    public DrawerMenuAdapter(Context mContext, int layoutResourceId, DrawerMenuItem[] list) {
        super(mContext, layoutResourceId, list);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.list = list;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = null;
        // The context passed to the constructor must be an Activity, or this cast throws
        // ClassCastException.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        // Inflates a new row on every call rather than reusing convertView, so the visibility set
        // for row 0 never carries into another row.
        view = inflater.inflate(layoutResourceId, parent, false);

        ImageView iconImageView = view.findViewById(R.id.icon);
        ImageView logoImageView = view.findViewById(R.id.logoImageView);
        BorderedLayout itemLayout = view.findViewById(R.id.itemLayout);
        TextView nameTextView = view.findViewById(R.id.titleTextView);

        // Row 0 is the header, with the logo visible and the item layout gone; every other row is
        // the reverse. The title and icon are still set for row 0.
        if (position == 0) {
            logoImageView.setVisibility(View.VISIBLE);
            itemLayout.setVisibility(View.GONE);
        } else {
            logoImageView.setVisibility(View.GONE);
            itemLayout.setVisibility(View.VISIBLE);
        }

        nameTextView.setText(list[position].getTitle());

        iconImageView.setImageResource(list[position].getImage());

        return view;
    }
}
