/*
 * Carries optional display options from a Builder to CountdownView.dynamicShow. Each setter boxes
 * its value into the matching field, and build hands over the filled object. The fields are boxed
 * so null can mark an option that was never set, and package access lets CountdownView read them
 * directly.
 */
package in.bririria.bririria.util.countdownview;

/**
 * Display options for CountdownView.dynamicShow. Every option left unset in the Builder stays
 * null here, and dynamicShow then keeps the view's current value for it.
 */
public class DynamicConfig {
    Boolean showDay, showHour, showMinute, showSecond;
    String suffixDay, suffixHour, suffixMinute, suffixSecond;
    Integer timeTextColor, suffixTextColor;

    /**
     * Private, so instances come only from the Builder.
     */
    private DynamicConfig() {
    }

    public static class Builder {
        private DynamicConfig config = new DynamicConfig();

        public Builder setShowDay(boolean show) {
            config.showDay = show;
            return this;
        }

        public Builder setShowHour(boolean show) {
            config.showHour = show;
            return this;
        }

        public Builder setShowMinute(boolean show) {
            config.showMinute = show;
            return this;
        }

        public Builder setShowSecond(boolean show) {
            config.showSecond = show;
            return this;
        }

        public Builder setSuffixDay(String suffix) {
            config.suffixDay = suffix;
            return this;
        }

        public Builder setSuffixHour(String suffix) {
            config.suffixHour = suffix;
            return this;
        }

        public Builder setSuffixMinute(String suffix) {
            config.suffixMinute = suffix;
            return this;
        }

        public Builder setSuffixSecond(String suffix) {
            config.suffixSecond = suffix;
            return this;
        }

        public Builder setTimeTextColor(int color) {
            config.timeTextColor = color;
            return this;
        }

        public Builder setSuffixTextColor(int color) {
            config.suffixTextColor = color;
            return this;
        }

        public DynamicConfig build() {
            DynamicConfig built = config;
            // The Builder starts again on a fresh object, so later setter calls cannot change a
            // config already handed out. A second build with no setters returns an all-null
            // config, which leaves the view unchanged.
            config = new DynamicConfig();
            return built;
        }
    }
}
