/*
 * Inflates a single info row and shows the string given to the constructor; the text is set once
 * and has no setter.
 */
package in.bririria.bririria.util.customviews;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.bririria.bririria.R;

public class ZInfoRow extends FrameLayout{
    private TextView stringTextView;
    /**
     * There is no AttributeSet constructor, so this row is built only in code.
     */
    public ZInfoRow(@NonNull Context context, String infoString) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_z_info_row, this, true);
        stringTextView = (TextView) findViewById(R.id.stringTextView);
        stringTextView.setText(infoString);
    }
}
