/*
 * Holds configurable app settings, each with a built-in default: help, policy and store links,
 * referral texts and links, an images field, a support address and update urls. It also inherits
 * the success flag and error of BaseResponse.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class RemoteConfig extends BaseResponse {
    public String faqs = "https://quizapp.example/faqs.html";
    public String privacy = "https://quizapp.example/privacy.html";
    public String tnc = "https://quizapp.example/terms.html";
    public String briririaReferralLink = "https://links.quizapp.example/referral";
    public String briririaGoldReferralLink = "https://links.quizapp.example/gold-referral";
    /**
     * The text contains the markers %link and %code, which the shown code never replaces, so any
     * code that uses this text must substitute both.
     */
    public String referralText = "Download QuizApp at %link and win money for answering simple questions. Apply my referral code %code to get extra coins";
    public String referralTextHeader = "Check out QuizApp";
    /**
     * The query holds a {currentVersionCode} placeholder that must be replaced before the url is
     * used.
     */
    public String briririaGoldAppUpdateUrl = "https://quizapp.example/gold?platform=android&cvc={currentVersionCode}";
    public String briririaGoldAppUpdateAvailableCheckUrl = "https://quizapp.example/gold/latestversion";
    public String supportEmail = "support@quizapp.example";
    public String briririaGoldLink = "https://quizapp.example/gold";
    public String briririaLink = "https://play.google.com/store/apps/details?id=in.bririria.bririria";
    /**
     * These fields start as empty strings, unlike the defaults above.
     */
    public String referralImage = "";
    public String referralPolicyUrl = "";
    public String paymentPromoImage = "";
    /**
     * refreshed starts false, and no shown code sets it.
     */
    public boolean refreshed = false;
    public String coinsInfoUrl = "";
}
