package cn.zensaro.biz.httptask.task;

/** Shapes of the JSON that the service sends. */
public final class JsonModels {

    private JsonModels() {
    }

    /** A group info event's content: which kind of change, and its result as text. */
    public static final class UpdateEntity {

        /**
         * Holds a Type value, 1 or 2, matched through getTypeFromValue.
         */
        public int type;
        public String result;

        public enum Type {
            group_type_changed(1), group_max_member_count_changed(2);

            private final int value;

            Type(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            /** The type of that value, or null. */
            public static Type getTypeFromValue(int value) {
                for (Type type : values()) {
                    if (type.value == value) {
                        return type;
                    }
                }
                // An unknown value, such as 3, gives null, so callers must handle it.
                return null;
            }
        }
    }
}
