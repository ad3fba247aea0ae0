package jp.ne.obbelor.lostkiss_google.resources;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int notification_icon = 2130968633;

        private drawable() {}
    }
}
