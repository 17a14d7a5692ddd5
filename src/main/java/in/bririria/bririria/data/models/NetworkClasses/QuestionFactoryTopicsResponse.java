/*
 * Lists question-factory topics, each with a numeric id, a name and an active flag, in a public
 * list field.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.ArrayList;

public class QuestionFactoryTopicsResponse extends BaseResponse {
    public ArrayList<Topic> topics;

    public static class Topic {
        public Integer topic;
        public String name;
        public boolean active;
    }
}
