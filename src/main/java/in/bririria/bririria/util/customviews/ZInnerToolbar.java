package in.bririria.bririria.util.customviews;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.bririria.bririria.R;

/**
 * The bar at the top of the inner screens: a back button, a title and, when setExtraText is
 * called, a value with its label at the end (the wallet's total). The setters return the toolbar
 * so they can be chained.
 */
public class ZInnerToolbar extends FrameLayout {
    private TextView titleTextView;
    private Button backButton;
    private LinearLayout extraLayout;
    private TextView subTextView;
    private TextView extraLabelTextView;

    public interface BackButtonCallback {
        void onBackButtonClick();
    }

    public ZInnerToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_z_inner_toolbar, this, true);
        titleTextView = (TextView) findViewById(R.id.zToolbarTitleTextView);
        backButton = (Button) findViewById(R.id.zToolbarBackButton);
        extraLayout = (LinearLayout) findViewById(R.id.zToolbarExtraLayout);
        subTextView = (TextView) findViewById(R.id.zToolbarSubTextView);
        extraLabelTextView = (TextView) findViewById(R.id.zToolbarExtraLabelTextView);
    }

    public ZInnerToolbar setZInnerToolbar(String title) {
        titleTextView.setText(title);
        return this;
    }

    /**
     * Until this is called, the back button does nothing.
     */
    public ZInnerToolbar setBackButton(final BackButtonCallback callback) {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onBackButtonClick();
            }
        });
        return this;
    }

    /**
     * Shows the value with its label. The value's view is getSubText, so a caller can change the
     * value later without the label.
     */
    public ZInnerToolbar setExtraText(String value, String label) {
        subTextView.setText(value);
        extraLabelTextView.setText(label);
        extraLayout.setVisibility(View.VISIBLE);
        return this;
    }

    public TextView getSubText() {
        return subTextView;
    }
}
