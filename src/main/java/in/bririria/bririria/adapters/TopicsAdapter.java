/*
 * Binds a list of topic entries to RecyclerView rows. onCreateViewHolder inflates a row, and
 * onBindViewHolder fills in its name and sets a click listener that opens the add-question screen.
 * getItemCount reports the list's size.
 */
package in.bririria.bririria.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.activities.QuestionFactory.QuestionFactoryAddQuestionActivity;
import in.bririria.bririria.data.models.NetworkClasses.QuestionFactoryTopicsResponse;
import in.bririria.bririria.util.Constants;

import java.util.ArrayList;

/**
 * One row per topic, showing its name. Tapping a row opens QuestionFactoryAddQuestionActivity for
 * that topic's id. topics is public because QuestionFactorySelectTopicActivity swaps it for the
 * search results and notifies the adapter itself.
 */
public class TopicsAdapter extends RecyclerView.Adapter<TopicsAdapter.ViewHolder> {

    /**
     * Held by reference, not copied. Replacing or changing it without a notify call leaves the
     * rows out of step with the data, and getItemCount reads its size on every layout.
     */
    public ArrayList<QuestionFactoryTopicsResponse.Topic> topics;
    private Context context;

    public TopicsAdapter(ArrayList<QuestionFactoryTopicsResponse.Topic> topics, Context context) {
        this.topics = topics;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_topic, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // position indexes the list as it stands now, so the list and the adapter's last notify
        // must agree on its length.
        final QuestionFactoryTopicsResponse.Topic topic = topics.get(position);

        holder.topicNameTextView.setText(topic.name);
        // A new listener is set on every bind because a recycled row view still holds the listener
        // for the topic it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, QuestionFactoryAddQuestionActivity.class);
                // Passed as an int, which is how QuestionFactoryAddQuestionActivity reads it.
                intent.putExtra(Constants.TOPIC, topic.topic.intValue());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return topics.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView topicNameTextView;

        ViewHolder(View itemView) {
            super(itemView);

            // Looked up once per holder, so binds that reuse this holder skip the findViewById
            // search.
            topicNameTextView = itemView.findViewById(R.id.topicNameTextView);
        }
    }
}
