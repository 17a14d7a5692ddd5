/*
 * Models a multiple-choice question with its text, one correct answer, three incorrect answers, a
 * qid, a numeric topic and a topic name. The three constructors build a qid-and-topic reference, a
 * full question without a qid, or an empty instance; setQid and setTopicName can fill those fields
 * later.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.Arrays;
import java.util.List;

public class QuestionFactoryQuestion {
    private String question;
    private String correct;
    private List<String> incorrect;
    private String qid;
    private Integer topic;
    private String topicName;

    /**
     * The question text and answers stay null.
     */
    public QuestionFactoryQuestion(String qid, Integer topic) {
        this.qid = qid;
        this.topic = topic;
    }

    public QuestionFactoryQuestion(String question, String correct, String incorrect1, String incorrect2, String incorrect3, Integer topic) {
        this.question = question;
        this.correct = correct;
        // Arrays.asList gives a fixed-size list of exactly three items, so calling add or remove
        // on it throws UnsupportedOperationException.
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

    public Integer getTopic() {
        return topic;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }
}
