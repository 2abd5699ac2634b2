/*
 * Holds one row of the file details list: a key/value content row, a text-only label row, or a
 * button row that runs an action. Each constructor fixes the row type and fills the strings that
 * row type does not use with empty text.
 */
package app.details;

public class DetailItem {
    public String key, value, label;
    public ItemType type;
    public Runnable action;

    public DetailItem(String key, String value) {
        this.label = "";
        this.key = key;
        this.value = value;
        this.type = ItemType.Content;
    }

    public DetailItem(String label) {
        this.key = "";
        this.value = "";
        this.label = label;
        this.type = ItemType.Label;
    }

    public DetailItem(String label, Runnable action) {
        this.key = "";
        this.value = "";
        this.label = label;
        this.action = action;
        this.type = ItemType.Button;
    }

    public enum ItemType {
        /**
         * Codes 0 to 2 are also the list adapter's view type numbers, so they must stay contiguous
         * from zero and match count().
         */
        Content(0), Label(1), Button(2);

        int code;

        ItemType(int code) {
            this.code = code;
        }

        /**
         * Unknown codes return null, which callers must check.
         */
        public static ItemType fromCode(int code) {
            for (ItemType t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            return null;
        }

        public static int count() {
            return values().length;
        }

        public int getCode() {
            return code;
        }
    }
}
