/*
 * Holds every server address the app uses as string constants: HTTP endpoints built on BASE_URL,
 * two websocket URLs on their own bases, and format templates that callers fill with
 * String.format. All values are computed once, when the class is first loaded.
 */
package in.bririria.bririria.util;

/**
 * Every path is appended to BASE_URL, which has no trailing slash, so each path starts with "/".
 * The %s placeholders are filled in order by String.format.
 * The fixed addresses are the defaults; the system properties bririria.api (HTTP base, which also
 * serves /app/serverstatus), bririria.realtimeWs and bririria.gameplayWs (websocket bases) point
 * the app at another server, such as the stand-in of stubs/server.
 */
public class ApiEndpoints
{
	/**
	 * System.getProperty is read during class initialization, so setting bririria.api after
	 * ApiEndpoints has been touched changes nothing. BASE_URL is declared first because every
	 * later constant concatenates it.
	 */
	public static final String BASE_URL = System.getProperty("bririria.api", "https://api.quizapp.example");

	public static final String REQUEST_OTP_URL = BASE_URL + "/v1.0/misc/requestOtp";
	public static final String VERIFY_OTP_URL = BASE_URL + "/v1.0/misc/verifyOtp";
	public static final String REFERRAL_URL = BASE_URL + "/v1.0/user/me/referredBy";
	public static final String USER_INFO_URL = BASE_URL + "/v1.0/user/me";
	public static final String USER_UPDATE_URL = BASE_URL + "/v1.0/user/me";
	public static final String PASSBOOK_URL = BASE_URL + "/v1.0/user/me/passbook";
	public static final String BANNERS_URL = BASE_URL + "/v1.0/banner";
	/**
	 * The leaderboard queries are fixed to the first 100 entries, offset 0 and count 100, with no
	 * paging parameter left open.
	 */
	public static final String LEADERBOARD_URL = BASE_URL + "/v1.0/leaderboard/-1?offset=0&count=100";
	public static final String TIMESTAMP_URL = BASE_URL + "/v1.0/timestamp";
	/**
	 * Takes two %s arguments in order; for example, String.format(DEMO_QUIZ_URL, "a", "b") ends in
	 * "/v1.0/demo-quiz/a/b".
	 */
	public static final String DEMO_QUIZ_URL = BASE_URL + "/v1.0/demo-quiz/%s/%s";
	/**
	 * This template does not start from BASE_URL, so the bririria.api property never changes it.
	 */
	public static final String TOURNAMENT_CATEGORY_ICON_URL = "https://storage.googleapis.com/quizapp-cdn/icons/%s.png";
	public static final String TOURNAMENT_LOBBY_URL = BASE_URL + "/v1.0/mini-tournament/%s/lobby";
	public static final String TOURNAMENT_RELIVE_SET_SCORE_URL = BASE_URL + "/v1.0/mini-tournament/%s/%s/relive/me";
	public static final String TOURNAMENT_RELIVE_LEADERBOARD_URL = BASE_URL + "/v1.0/mini-tournament/%s/%s/relive/leaderboard?offset=0&count=100";
	public static final String TOURNAMENT_RELIVE_QUESTIONS_URL = BASE_URL + "/v1.0/mini-tournament/%s/%s/relive/questions";
	public static final String TOURNAMENT_DETAILS_URL = BASE_URL + "/v1.0/mini-tournament/%s/%s";
	public static final String TOURNAMENT_RELIVE_GET_RANK_URL = BASE_URL + "/v1.0/mini-tournament/%s/%s/relive/me/rank";
	public static final String TOURNAMENT_LEADERBOARD_URL = BASE_URL + "/v1.0/mini-tournament/%s/%s/leaderboard?offset=0&count=100";
	public static final String TOURNAMENT_SCORECARD_URL = BASE_URL + "/v1.0/mini-tournament/%s/%s/users/me/scorecard";
	/**
	 * This and TOURNAMENT_USER_STATUS_URL are identical strings, as are USER_INFO_URL and
	 * USER_UPDATE_URL; nothing in this class tells them apart.
	 */
	public static final String TOURNAMENT_REGISTRATION_URL = BASE_URL + "/v1.0/mini-tournament/%s/%s/users/me";
	public static final String TOURNAMENT_USER_STATUS_URL = BASE_URL + "/v1.0/mini-tournament/%s/%s/users/me";
	public static final String NOTIFICATION_TOPICS_URL = BASE_URL + "/v1.0/topic/notificationTopics";
	public static final String SUPPORTED_LANGUAGES_URL = BASE_URL + "/v1.0/misc/getSupportedLanguages";
	/**
	 * Only this endpoint changes host depending on whether the property is set; when it is unset,
	 * it uses its own fixed address rather than BASE_URL.
	 */
	public static final String SERVER_STATUS_URL = System.getProperty("bririria.api") == null ? "https://quizapp.example/app/serverstatus" : BASE_URL + "/app/serverstatus";
	public static final String SET_ANDROID_TOKEN_URL = BASE_URL + "/v1.0/user/me/androidToken";
	public static final String SET_ATTRIBUTION_URL = BASE_URL + "/v1.0/user/me/attribution";
	public static final String WITHDRAW_COINS_URL = BASE_URL + "/v1.0/user/me/coins/actualCoins";
	public static final String REMOTE_CONFIG_URL = BASE_URL + "/v1.0/misc/getRemoteConfig";


	public static final String LOGIN = BASE_URL + "/v1.0/auth/login";

	public static final String BASE_REALTIME_WS_URL = System.getProperty("bririria.realtimeWs", "wss://rt.quizapp.example");
	/**
	 * The realtime and gameplay sockets share one path and differ only in their base, and each
	 * base can be overridden on its own.
	 */
	public static final String REALTIME_WEBSOCKET_URL = BASE_REALTIME_WS_URL + "/v1.0/mini-tournament/websocket";

	public static final String BASE_GAMEPLAY_WS_URL = System.getProperty("bririria.gameplayWs", "wss://gp.quizapp.example");
	public static final String GAMEPLAY_WEBSOCKET_URL = BASE_GAMEPLAY_WS_URL + "/v1.0/mini-tournament/websocket";

	/**
	 * Built from BANNERS_URL, which must stay declared above it, since static fields initialize in
	 * textual order.
	 */
	public static final String QUESTION_FACTORY_BANNER_URL = BANNERS_URL + "/questionfactory";
	public static final String QUESTION_FACTORY_LIST_QUESTIONS_URL = BASE_URL + "/v1.0/questionfactory/me/questions";
	public static final String QUESTION_FACTORY_LIST_TOPICS_URL = BASE_URL + "/v1.0/topic/tournamentTopics";
	public static final String QUESTION_FACTORY_SUBMIT_QUESTION_URL = BASE_URL + "/v1.0/questionfactory/me/questions";


}
