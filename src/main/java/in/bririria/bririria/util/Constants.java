/*
 * Collects shared string constants and the notification identifiers used across the app. Being
 * compile-time constants, their values are inlined into every class that reads them.
 */
package in.bririria.bririria.util;

public class Constants
{
	/**
	 * Case is kept exactly as written, so any comparison against these values is case-sensitive.
	 */
	public static final String MY_COINS = "my wallet";
	public static final String MY_PROFILE = "my profile";
	public static final String REFER_EARN = "Refer and Earn";
	public static final String NOTIFICATION_SETTINGS = "Notifications";
	public static final String CHECK_UPDATES = "check for updates";
	public static final String LEADERBOARD = "Leaderboard";
	public static final String FEEDBACK = "Feedback/help";
	public static final String HOW_TO_PLAY = "how to play";
	public static final String TERMS_CONDITIONS = "terms and conditions";
	public static final String PRIVACY_POLICY = "privacy policy";
	public static final String LOG_OUT = "log out";
	public static final String HOME = "home";
	public static final String MORE = "More";
	public static final String QUESTION_FACTORY = "Question Factory";

	/**
	 * Values do not always match names; for example, TOPIC is "QuestionTopic". Anything that
	 * writes or reads by these keys depends on the string, not the field name.
	 */
	public static final String QUESTION = "Question";
	public static final String TOPIC = "QuestionTopic";
	public static final String STATUS = "QuestionStatus";

	public static final String TOURNAMENT_TYPE = "tournamentType";
	public static final String TOURNAMENT_ID = "tournamentId";
	public static final String TOURNAMENT_QUESTIONS = "tournamentQuestions";
	public static final String TOURNAMENT = "tournament";
	public static final String TOURNAMENT_DEMO_TOPIC = "tournamentTopic";
	public static final String TOURNAMENT_SCORE = "TournamentScore";
	public static final String TOURNAMENT_SCORECARD = "tournamentScorecard";

	public static final String CHANNEL_ID = "in.bririria.bririria.notification";
	public static final String CHANNEL_NAME = "Default channel";
	/**
	 * AlarmReceiver and BriririaFirebaseMessagingService both post their notifications under this
	 * one id.
	 */
	public static final int NOTIFICATION_ID = 617;
}
