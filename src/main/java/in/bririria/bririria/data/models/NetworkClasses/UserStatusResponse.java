/*
 * Result of a user status lookup: whether the user is registered, an optional score and rank, and
 * a nested breakdown of coins won. Score and rank are boxed and stay null until filled. The
 * registration flag starts false, and winnings starts as an empty Winnings object, so getWinnings
 * returns a usable value unless setWinnings was given null.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class UserStatusResponse extends BaseResponse {
    private boolean isRegistered = false;
    private Integer score;
    private Integer rank;
    private Winnings winnings = new Winnings();

    public boolean isRegistered() {
        return isRegistered;
    }

    public Integer getRank() {
        return rank;
    }

    public Integer getScore() {
        return score;
    }

    public void setRegistered(boolean registered) {
        isRegistered = registered;
    }

    /**
     * Takes a primitive int, so this method can set a rank but cannot reset it to null.
     */
    public void setRank(int rank) {
        this.rank = rank;
    }

    public Winnings getWinnings() {
        return winnings;
    }

    public void setWinnings(Winnings winnings) {
        this.winnings = winnings;
    }

    /**
     * Holds four coin amounts, each starting at 0; unlockedCoins has no counterpart among the
     * balances in UserDetails.
     */
    public static class Winnings {
        private Integer actualCoins = 0;
        private Integer addedCoins = 0;
        private Integer unlockedCoins = 0;
        private Integer bonusCoins = 0;

        public Integer getActualCoins() {
            return actualCoins;
        }

        public void setActualCoins(Integer actualCoins) {
            this.actualCoins = actualCoins;
        }

        public void setBonusCoins(Integer bonusCoins) {
            this.bonusCoins = bonusCoins;
        }

        public Integer getAddedCoins() {
            return addedCoins;
        }

        public Integer getBonusCoins() {
            return bonusCoins;
        }

        public Integer getUnlockedCoins() {
            return unlockedCoins;
        }

        public void setAddedCoins(Integer addedCoins) {
            this.addedCoins = addedCoins;
        }

        public void setUnlockedCoins(Integer unlockedCoins) {
            this.unlockedCoins = unlockedCoins;
        }
    }
}
