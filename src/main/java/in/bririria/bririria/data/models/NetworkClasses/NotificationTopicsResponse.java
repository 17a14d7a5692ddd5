/*
 * Lists notification topics, each a numeric topic id with a name, in a public list field that has
 * no getter.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.ArrayList;

public class NotificationTopicsResponse extends BaseResponse {
    public ArrayList<Topic> topics;

    public static class Topic {
        public Integer topic;
        public String name;
    }
}
