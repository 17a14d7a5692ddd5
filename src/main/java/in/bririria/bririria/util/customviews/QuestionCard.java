/*
 * Inflates a question card layout into this FrameLayout and fills its two text views: the
 * question, and a counter such as "Q3/10" whose prefix is recoloured and enlarged with spans.
 */
package in.bririria.bririria.util.customviews;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.bririria.bririria.R;

public class QuestionCard extends FrameLayout{
    TextView questionTextView;
    TextView questionCountTextView;
    Context mContext;

    /**
     * This is the only constructor, and it is the two-argument form that layout inflation uses.
     */
    public QuestionCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_question_card, this, true);
        questionTextView = (TextView) findViewById(R.id.questionTextView);
        questionCountTextView = (TextView) findViewById(R.id.questionCountTextView);
    }

    /**
     * For 3 and 10, the text is "Q3/10" and the span covers the count before the total, "Q3".
     */
    public void setQuestionAndCount(String question, int currentCount, int totalCount){
        String questionCount = "Q"+currentCount+"/"+totalCount;
        questionTextView.setText(question);
        // The colour comes from app resources through the context saved in the constructor.
        questionCountTextView.setText(createFormatedString(questionCount, "/"+totalCount, mContext.getResources().getColor(R.color.expired_tournament_card_button)));
    }

    /**
     * Spans run from 0 to where StringToSearch last starts in StringToFormat, which must contain
     * it. The true flag makes 28 a dip size.
     */
    public SpannableString createFormatedString(String StringToFormat, String StringToSearch, int colour){
        // For "Q12/12" and "/12" the last match starts at 3, so the spans cover "Q12".
        int index = StringToFormat.lastIndexOf(StringToSearch);
        SpannableString s = new SpannableString(StringToFormat);
        s.setSpan(new ForegroundColorSpan(colour), 0, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Only the prefix gets 28 dip; the total keeps the TextView's own size and colour.
        s.setSpan(new AbsoluteSizeSpan(28, true), 0, index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return s;
    }
}
