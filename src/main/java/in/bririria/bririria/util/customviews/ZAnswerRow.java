/*
 * Inflates an answer row layout into itself and hands out its bordered container, text view and
 * image view so that callers can fill and style the row.
 */
package in.bririria.bririria.util.customviews;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import in.bririria.bririria.R;

public class ZAnswerRow extends FrameLayout {
    BorderedLayout layout;
    TextView answerTextView;
    ImageView imageView;
    /**
     * The only constructor takes no AttributeSet, so this view is created in code rather than from
     * XML.
     */
    public ZAnswerRow(@NonNull Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_answer_row, this, true);
        layout = (BorderedLayout) findViewById(R.id.answerLayout);
        answerTextView = (TextView) findViewById(R.id.answerTextView);
        imageView = (ImageView) findViewById(R.id.answerImageView);
    }

    public BorderedLayout getLayout() {
        return layout;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getAnswerTextView() {
        return answerTextView;
    }
}
