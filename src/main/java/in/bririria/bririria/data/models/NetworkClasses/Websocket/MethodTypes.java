/*
 * Seven distinct int codes, 1 through 7, for websocket message kinds; they fit the Integer method
 * field of InMessage and OutMessage.
 */
package in.bririria.bririria.data.models.NetworkClasses.Websocket;

public class MethodTypes {
    public static final int INITIALIZED = 1;
    public static final int AUTH = 2;
    public static final int TOURNAMENT_INFO = 3;
    public static final int TOURNAMENT_QUESTION = 4;
    public static final int TOURNAMENT_START = 5;
    public static final int TOURNAMENT_FINISHED = 6;
    public static final int TOURNAMENT_ANSWER = 7;
}
