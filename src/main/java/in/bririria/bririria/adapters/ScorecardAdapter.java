/*
 * Fills one scorecard row per entry and sorts each entry into one of four outcomes: skipped, timed
 * out, answered right or answered wrong. onBindViewHolder writes the outcome text, time, score and
 * multiplier for that outcome. It colors the row through setColors and calls addAnswerEntry to
 * rebuild the option rows beneath it. The same outcome also fixes three strings (time, time left
 * and score), which a tap on the row hands to a new ScorecardDetailsDialog along with the
 * multiplier. The int constants are the color types that setColors maps to palettes, and both the
 * row and its option rows use them.
 */
package in.bririria.bririria.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.ScorecardResponse;
import in.bririria.bririria.dialogs.ScorecardDetailsDialog;
import in.bririria.bririria.util.customviews.BorderedLayout;
import in.bririria.bririria.util.customviews.ZAnswerRow;

import java.util.ArrayList;

public class ScorecardAdapter extends RecyclerView.Adapter<ScorecardAdapter.ViewHolder> {

    private ArrayList<ScorecardResponse.ScorecardEntry> list;

    /**
     * Color type codes read only by setColors; OPTION and ANSWER_SKIP share the same gray palette.
     */
    private int OPTION = 0;
    private int RESPONSE = 1;
    private int ANSWER_SKIP = 2;
    private int ANSWER_WRONG = 3;
    private int ANSWER_RIGHT = 4;
    private Context context;
    private BriririaApplication application;

    public ScorecardAdapter(ArrayList<ScorecardResponse.ScorecardEntry> list,
                            Context context) {
        this.list = list;
        this.context = context;
        // The cast requires the app's Application object to be a BriririaApplication, otherwise
        // construction throws ClassCastException.
        application = (BriririaApplication) context.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_scorecard, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Every branch below assigns all three, which the final copies made before the click
        // listener depend on.
        String yourTime, yourScore, timeDiff;

        final ScorecardResponse.ScorecardEntry entry = list.get(position);
        // Kept as a string so the factor label and the details dialog show the same text.
        final String multiplier = String.valueOf(entry.factor);

        holder.questionTextView.setText(entry.question);
        // A skip is checked before the response time, so a skipped entry never reaches the timing
        // checks.
        if (entry.isSkipped()) {
            yourTime = "NA";
            holder.yourResponseTextView.setText("You Skipped this question");
            holder.responseTimeTextView.setText("NA");
            holder.yourScoreTextView.setText("0");
            addAnswerEntry(entry, holder);
            holder.questionNumberText.setText(Integer.toString(position+1));
            setColors(holder.answerInfoLayout, ANSWER_SKIP);
            timeDiff = "NA";
            yourScore = "0";
        } else {
            // A response time of exactly 1000 is shown as time limit exceeded and scores 0,
            // whatever option was picked.
            if (entry.getResponseTime() == 1000) {
                yourTime = "NA";
                holder.yourResponseTextView.setText("Time limit exceeded");
                holder.responseTimeTextView.setText("NA");
                holder.yourScoreTextView.setText("0");
                holder.questionNumberText.setText(Integer.toString(position+1));
                // Only the row color follows correctness here; a matching response still scores 0.
                if (entry.answerIndex.equals(entry.responseIndex)) {
                    addAnswerEntry(entry, holder);
                    setColors(holder.answerInfoLayout, ANSWER_RIGHT);
                } else {
                    addAnswerEntry(entry, holder);
                    setColors(holder.answerInfoLayout, ANSWER_WRONG);
                }
                timeDiff = "NA";
                yourScore = "0";
            } else {
                if (entry.answerIndex.equals(entry.responseIndex)) {
                    yourTime = entry.getResponseTime() + "";
                    // The score is the time left times the factor: a response time of 250 with
                    // factor 2 gives timeDiff 750 and score 1500.
                    timeDiff = (1000 - entry.getResponseTime()) + "";
                    yourScore = ((1000 - entry.getResponseTime()) * entry.factor) + "";
                    holder.yourResponseTextView.setText("You answered right");
                    // The time is divided by 100 for display, so 250 shows as 2.5s.
                    holder.responseTimeTextView.setText ((double) entry.getResponseTime() / 100 + "s");
                    holder.yourScoreTextView.setText(String.valueOf((1000 - entry.getResponseTime())
                            * entry.factor));
                    addAnswerEntry(entry, holder);
                    holder.questionNumberText.setText(Integer.toString(position+1));
                    setColors(holder.answerInfoLayout, ANSWER_RIGHT);
                } else {
                    yourTime = entry.getResponseTime() + "";
                    // A wrong answer keeps its real time but scores 0 and has no time difference.
                    holder.yourResponseTextView.setText("You answered wrong");
                    holder.responseTimeTextView.setText ((double) entry.getResponseTime() / 100 + "s");
                    holder.yourScoreTextView.setText("0");
                    addAnswerEntry(entry, holder);
                    holder.questionNumberText.setText(Integer.toString(position+1));
                    setColors(holder.answerInfoLayout, ANSWER_WRONG);
                    timeDiff = "NA";
                    yourScore = "0";
                }
            }
        }
        holder.factorTextView.setText(multiplier + "x");

        // The anonymous listener can capture only final locals, hence these copies.
        final String finalYourTime = yourTime;
        final String finalTimeDiff = timeDiff;
        final String finalYourScore = yourScore;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new dialog; for every outcome except a right answer within the
                // limit, it receives a time difference of NA and a score of 0.
                new ScorecardDetailsDialog(context).setData(finalYourTime, finalTimeDiff, multiplier,
                        finalYourScore).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Sets the button, border and shadow colors of a BorderedLayout from the palette that matches
     * type; a type equal to none of the constants leaves the layout unchanged.
     */
    public void setColors(BorderedLayout layout, int type) {
        if (type == RESPONSE) {
            layout.setLayoutColors(context.getResources().getColor(R.color.active_tournament_card_button),
                    context.getResources().getColor(R.color.active_tournament_card_border),
                    context.getResources().getColor(R.color.active_tournament_card_shadow));
        } else if (type == OPTION || type == ANSWER_SKIP) {
            layout.setLayoutColors(context.getResources().getColor(R.color.expired_tournament_card_button),
                    context.getResources().getColor(R.color.expired_tournament_card_border),
                    context.getResources().getColor(R.color.expired_tournament_card_shadow));
        } else if (type == ANSWER_WRONG) {
            layout.setLayoutColors(context.getResources().getColor(R.color.promo_banner_color_button),
                    context.getResources().getColor(R.color.promo_banner_color_border),
                    context.getResources().getColor(R.color.promo_banner_color_shadow));
        } else if (type == ANSWER_RIGHT) {
            layout.setLayoutColors(context.getResources().getColor(R.color.relive_tournament_card_button),
                    context.getResources().getColor(R.color.relive_tournament_card_border),
                    context.getResources().getColor(R.color.relive_tournament_card_shadow));
        }
    }

    /**
     * Looks up the row's views once, when the row is inflated, so each bind only writes to them.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView questionTextView, yourResponseHeaderTextView, yourResponseTextView,
                responseTimeTextView, factorHeaderTextView, factorTextView, yourScoreHeaderTextView,
                yourScoreTextView, questionNumberText;
        BorderedLayout answerInfoLayout;
        LinearLayout answersLayout;

        ViewHolder(View itemView) {
            super(itemView);

            questionTextView = itemView.findViewById(R.id.questionTextView);
            yourResponseHeaderTextView = itemView.findViewById(R.id.yourResponseHeaderTextView);
            yourResponseTextView = itemView.findViewById(R.id.yourResponseTextView);
            responseTimeTextView = itemView.findViewById(R.id.responseTimeTextView);
            factorHeaderTextView = itemView.findViewById(R.id.factorHeaderTextView);
            factorTextView = itemView.findViewById(R.id.factorTextView);
            yourScoreHeaderTextView = itemView.findViewById(R.id.yourScoreHeaderTextView);
            yourScoreTextView = itemView.findViewById(R.id.yourScoreTextView);
            answerInfoLayout = itemView.findViewById(R.id.answerInfoLayout);
            // The question number goes into the view with id answerInfoCount.
            questionNumberText = itemView.findViewById(R.id.answerInfoCount);
            answersLayout = itemView.findViewById(R.id.answersLayout);
        }
    }

    /**
     * Rebuilds a holder's option rows. The container is emptied first because holders are
     * recycled, and without that, rows from an earlier entry would pile up. The correct option
     * gets the right icon and palette, and the chosen wrong option gets the wrong icon and
     * palette. Every other option gets the wrong icon on the neutral OPTION palette.
     */
    private void addAnswerEntry(ScorecardResponse.ScorecardEntry entry, ViewHolder holder) {
        ZAnswerRow answerRow;
        holder.answersLayout.removeAllViews();
        for (int i = 0; i < entry.options.size(); i++) {
            answerRow = new ZAnswerRow(context);
            answerRow.getAnswerTextView().setText(entry.options.get(i));
            if (entry.answerIndex == i) {
                answerRow.getImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.right));
                setColors(answerRow.getLayout(), ANSWER_RIGHT);
            } else if (!entry.isSkipped() && entry.responseIndex == i) {
                // The correct-answer test runs first, so a right response is marked once as right;
                // for a skipped entry responseIndex is never consulted.
                answerRow.getImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.wrong));
                setColors(answerRow.getLayout(), ANSWER_WRONG);
            } else {
                answerRow.getImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.wrong));
                setColors(answerRow.getLayout(), OPTION);
            }
            holder.answersLayout.addView(answerRow);
        }
    }
}
