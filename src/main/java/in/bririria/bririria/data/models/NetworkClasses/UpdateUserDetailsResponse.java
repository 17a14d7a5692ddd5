/*
 * Response to a user details update that adds nothing to the inherited success flag and error.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class UpdateUserDetailsResponse extends BaseResponse {
}
