/*
 * Holds notification preferences: a version starting at 1, lists of allowed and disallowed Integer
 * ids, and a night flag that defaults to true.
 */
package in.bririria.bririria.data.models;

import java.util.ArrayList;

public class NotificationSettings {
    public int version = 1;
    public ArrayList<Integer> allowed = new ArrayList<>();
    public ArrayList<Integer> disallowed = new ArrayList<>();
    public boolean nightNotificationsAllowed = true;
}
