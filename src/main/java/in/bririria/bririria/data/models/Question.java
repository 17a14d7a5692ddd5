/*
 * Models a quiz question: a qid, a type, a scoring factor defaulting to 1, a body holding the text
 * and options, and an answer that only setAnswer changes.
 */
package in.bririria.bririria.data.models;

import java.util.ArrayList;

public class Question {
    private int factor = 1;
    private QuestionBody body;
    private String qid;
    private int type;
    /**
     * answer is an Integer that starts null, so getAnswer may return null until setAnswer is
     * called.
     */
    private Integer answer;

    public Question() {
    }

    /**
     * Sets only the qid; body stays null, so getBody() returns null here.
     */
    public Question(String qid) {
        this.qid = qid;
    }

    public Integer getAnswer() {
        return answer;
    }

    public int getType() {
        return type;
    }

    public String getQid() {
        return qid;
    }

    public int getFactor() {
        return factor;
    }

    public QuestionBody getBody() {
        return body;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public void setAnswer(Integer answer) {
        this.answer = answer;
    }

    /**
     * QuestionBody has only the default constructor and no setters, so no shown code fills its
     * text or options.
     */
    public static class QuestionBody {
        private String text;
        private ArrayList<String> options;

        public String getText() {
            return text;
        }

        public ArrayList<String> getOptions() {
            return options;
        }
    }
}
