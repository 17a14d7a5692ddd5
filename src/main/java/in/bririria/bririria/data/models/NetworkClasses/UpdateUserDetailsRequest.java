/*
 * Carries a username, name, language code and optional avatar for a user details update.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class UpdateUserDetailsRequest {

    private String avatar = null;
    private String username;
    private String name;
    private String languagePreference;

    /**
     * Leaves avatar null; the second constructor differs only in that it sets the avatar.
     */
    public UpdateUserDetailsRequest(String username, String name, String languageCode) {
        this.username = username;
        this.name = name;
        // The language code is stored under the name languagePreference.
        this.languagePreference = languageCode;
    }

    public UpdateUserDetailsRequest(String username, String name, String languageCode, String avatar) {
        this.avatar = avatar;
        this.username = username;
        this.name = name;
        this.languagePreference = languageCode;
    }
}
