/*
 * Carries a token and a token id, both set once in the constructor, with no getters.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class SetAndroidTokenRequest {
    private String token;
    private String tokenId;

    public SetAndroidTokenRequest(String token, String tokenId) {
        this.token = token;
        this.tokenId = tokenId;
    }
}
