/*
 * Asks to withdraw a number of coins to a given number; mode starts at a fixed string and can be
 * changed through its public field.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class CoinsWithdrawRequest {
    public String number;
    public Integer coins;
    public String mode = "paytm";

    public CoinsWithdrawRequest(String number, Integer coins) {
        this.number = number;
        this.coins = coins;
    }
}
