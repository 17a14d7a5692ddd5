/*
 * Holds a list of passbook transactions. Each transaction has coin amounts split into bonus,
 * actual and added parts, plus tickets, an id, a message, a timestamp and a type.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.ArrayList;

public class PassbookResponse extends BaseResponse {

    private ArrayList<PassbookEntry> transactions;

    public ArrayList<PassbookEntry> getTransactions() {
        return transactions;
    }

    public static class PassbookEntry {
        /**
         * Every field starts at zero or an empty string, so the getters return non-null values
         * unless something assigns null.
         */
        private Integer bonusCoins = 0;
        private Integer actualCoins = 0;
        private Integer addedCoins = 0;
        private Integer tickets = 0;
        private String tid = "";
        private String message = "";
        private Long timestamp = 0L;
        private Integer type = 0;

        /**
         * Sums the three coin parts and leaves tickets out; for example, bonus 5, actual 20 and
         * added 0 give 25.
         */
        public Integer getTotalCoins() {
            return bonusCoins + actualCoins + addedCoins;
        }

        public Integer getBonusCoins() {
            return bonusCoins;
        }

        public Integer getActualCoins() {
            return actualCoins;
        }

        public Integer getAddedCoins() {
            return addedCoins;
        }

        public String getTid() {
            return tid;
        }

        public String getMessage() {
            return message;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public Integer getType() {
            return type;
        }

        public Integer getTickets() {
            return tickets;
        }
    }

}
