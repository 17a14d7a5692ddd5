/*
 * Holds a list of banners, each with button text, an image url, text, subtext, a target url, ad
 * flags and an optional dialog with its own text and button labels.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.ArrayList;

public class BannerResponse extends BaseResponse {

    private ArrayList<BannerEntry> banners;

    /**
     * Returns the list itself rather than a copy; no shown code assigns it, so it may be null.
     */
    public ArrayList<BannerEntry> getBanners() {
        return banners;
    }

    public static class DialogDescription {
        public String text;
        public String okText;
        public String cancelText;
    }

    public static class BannerEntry {
        /**
         * The string fields start as empty strings, so they stay non-null unless something assigns
         * null; dialog has no default and may be null.
         */
        public String id = "";
        public String buttonText = "";
        public String imageUrl = "";
        public String text = "";
        public String subText = "";
        public String url = "";
        public DialogDescription dialog;
        public boolean isAd;
        public boolean isBriririaGoldAd;
    }
}
