/*
 * Model for a user account: identity and contact fields, admin and blocked flags, referral codes,
 * a language preference, an in-memory avatar bitmap, three separate coin balances and a ticket
 * count. It extends BaseResponse. The setters replace a balance outright, and the increment
 * methods add to it. getTotalCoins computes the sum on each call instead of storing it, so the
 * three balances are the only source of the total.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import android.graphics.Bitmap;

public class UserDetails extends BaseResponse {
    private long uid;
    private String username;
    private String name;
    private String email;
    private boolean isAdmin;
    private boolean isBlocked;
    private String phone;
    private String referralCode;
    private String referredBy;
    /**
     * The coin and ticket counters start at 0, so a newly built object can be incremented and
     * totalled before any setter runs.
     */
    private Integer actualCoins = 0;
    private Integer bonusCoins = 0;
    private Integer addedCoins = 0;
    private Integer tickets = 0;
    private String avatarUrlMin;
    private String avatarUrl;
    private String languagePreference;
    private Bitmap avatar;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setActualCoins(Integer actualCoins) {
        this.actualCoins = actualCoins;
    }

    public void setBonusCoins(Integer bonusCoins) {
        this.bonusCoins = bonusCoins;
    }

    public void setAddedCoins(Integer addedCoins) {
        this.addedCoins = addedCoins;
    }

    /**
     * Unboxes the stored balance and the argument, then boxes their sum back into the field. A
     * negative argument lowers the balance. A null argument, or a balance set to null, throws
     * NullPointerException.
     */
    public void incrementActualCoins(Integer actualCoins) {
        this.actualCoins += actualCoins;
    }

    public void incrementBonusCoins(Integer bonusCoins) {
        this.bonusCoins += bonusCoins;
    }

    public void incrementAddedCoins(Integer addedCoins) {
        this.addedCoins += addedCoins;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setAvatarUrlMin(String avatarUrlMin) {
        this.avatarUrlMin = avatarUrlMin;
    }

    public long getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public String getPhone() {
        return phone;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public Integer getActualCoins() {
        return actualCoins;
    }

    public Integer getBonusCoins() {
        return bonusCoins;
    }

    public Integer getAddedCoins() {
        return addedCoins;
    }

    /**
     * Adds the three balances on every call; for example, 40 actual, 15 bonus and 5 added give 60.
     * If any of them has been set to null, the unboxing throws NullPointerException.
     */
    public Integer getTotalCoins() {
        return actualCoins + bonusCoins + addedCoins;
    }

    public String getAvatarUrlMin() {
        return avatarUrlMin;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReferredBy(String referredBy) {
        this.referredBy = referredBy;
    }

    /**
     * Falls back to "en" while no preference is stored, so this never returns null; an empty
     * string that was set is returned unchanged.
     */
    public String getLanguagePreference() {
        if (languagePreference == null) {
            return "en";
        }
        return languagePreference;
    }

    public void setLanguagePreference(String languagePreference) {
        this.languagePreference = languagePreference;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    /**
     * Tickets can only be replaced through setTickets; unlike the coin balances, there is no
     * increment method for them.
     */
    public Integer getTickets() {
        return tickets;
    }

    public void setTickets(Integer tickets) {
        this.tickets = tickets;
    }
}
