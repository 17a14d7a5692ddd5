/*
 * Wraps a list of question-factory questions from this package; the getter returns the list
 * itself, which may be null.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.ArrayList;

public class QuestionFactoryListQuestionsResponse extends BaseResponse {
    private ArrayList<QuestionFactoryQuestion> questions;

    public ArrayList<QuestionFactoryQuestion> getQuestions() {
        return questions;
    }
}
