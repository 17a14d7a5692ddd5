/*
 * Carries a Long score, set once in the constructor.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class UpdateReliveScoreRequest {
    public Long score;

    public UpdateReliveScoreRequest(Long score) {
        this.score = score;
    }
}
