package in.bririria.bririria.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import in.bririria.bririria.R;
import in.bririria.bririria.activities.QuestionFactory.QuestionFactoryShowQuestionActivity;
import in.bririria.bririria.data.models.NetworkClasses.QuestionFactoryQuestion;
import in.bririria.bririria.util.Constants;

import java.util.ArrayList;

/**
 * One row per question of the user, showing the question and its topic name (set on each question
 * by QuestionFactoryListQuestionsActivity). Tapping a row opens QuestionFactoryShowQuestionActivity
 * with the question as JSON.
 */
public class QuestionFactoryQuestionsAdapter extends RecyclerView.Adapter<QuestionFactoryQuestionsAdapter.ViewHolder> {

    private ArrayList<QuestionFactoryQuestion> questions;
    private Context context;

    public QuestionFactoryQuestionsAdapter(ArrayList<QuestionFactoryQuestion> questions, Context context) {
        this.questions = questions;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_question_factory_question, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final QuestionFactoryQuestion question = questions.get(position);

        holder.questionTextView.setText(question.getQuestion());
        holder.topicNameTextView.setText(question.getTopicName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen reads this JSON into the models class of the same name, whose topic
                // is a String; the number here reads into it as text.
                Intent intent = new Intent(context, QuestionFactoryShowQuestionActivity.class);
                intent.putExtra(Constants.QUESTION, new Gson().toJson(question));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView questionTextView, topicNameTextView;

        ViewHolder(View itemView) {
            super(itemView);

            questionTextView = itemView.findViewById(R.id.questionTextView);
            topicNameTextView = itemView.findViewById(R.id.topicNameTextView);
        }
    }
}
