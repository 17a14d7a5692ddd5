/*
 * Models a multiple-choice question with its text, one correct and three incorrect answers, a qid
 * and a topic. Unlike the class of the same name in NetworkClasses, it keeps the topic as a
 * String, has a topic setter and has no topic name.
 */
package in.bririria.bririria.data.models;

import java.util.Arrays;
import java.util.List;

public class QuestionFactoryQuestion {
    private String question;
    private String correct;
    private List<String> incorrect;
    private String qid;
    private String topic;

    /**
     * Sets only the qid and topic; the question text and answers stay null.
     */
    public QuestionFactoryQuestion(String qid, String topic) {
        this.qid = qid;
        this.topic = topic;
    }

    public QuestionFactoryQuestion(String question, String correct, String incorrect1, String incorrect2, String incorrect3, String topic) {
        this.question = question;
        this.correct = correct;
        // Arrays.asList returns a fixed-size list of three items, so adding or removing throws
        // UnsupportedOperationException.
        this.incorrect = Arrays.asList(incorrect1, incorrect2, incorrect3);
        this.topic = topic;
    }

    /**
     * Leaves every field null.
     */
    public QuestionFactoryQuestion() {
    }

    public String getQuestion() {
        return question;
    }

    public String getCorrect() {
        return correct;
    }

    public List<String> getIncorrect() {
        return incorrect;
    }

    public String getQid() {
        return qid;
    }

    public String getTopic() {
        return topic;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
