/*
 * Holds six string constants, each equal to its own field name, so every caller refers to a key
 * through one shared spelling instead of retyping the literal.
 */
package in.bririria.bririria.util;

public class SharedPreferenceKeys {
    public static final String askForRating = "askForRating";
    public static final String notificationSettings = "notificationSettings";
    public static final String logTournamentWin = "logTournamentWin";
    public static final String showReferralCardView = "showReferralCardView";
    public static final String isShared = "isShared";
    public static final String isUserAttributionSet = "isUserAttributionSet";
}
