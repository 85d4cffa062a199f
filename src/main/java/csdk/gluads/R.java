package csdk.gluads;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        /**
         * Custom progress bar style.
         */
        public static final int CustomProgressBar = 0x7F130128;
    }
}
