/*
 * Holds a list of questions, each with its text, a list of options, the index of the correct
 * option and a scoring factor.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.ArrayList;

public class ReliveQuestionsResponse extends BaseResponse {
    private ArrayList<ReliveQuestion> questions;

    public ArrayList<ReliveQuestion> getQuestions() {
        return questions;
    }

    public static class ReliveQuestion {
        /**
         * factor starts at 1, while answerIndex has no default and may be null; the fields are
         * package-private and have getters only.
         */
        Integer factor = 1;
        String question;
        ArrayList<String> options;
        Integer answerIndex;

        public String getQuestion() {
            return question;
        }

        public ArrayList<String> getOptions() {
            return options;
        }

        public Integer getFactor() {
            return factor;
        }

        public Integer getAnswerIndex() {
            return answerIndex;
        }
    }
}
