package dialog;

/**
 * One row of a list dialog: its text (what an ArrayAdapter shows) and an icon beside it.
 */
public class DialogItem {
    public final String text;
    public final int iconRes;

    public DialogItem(String text, int iconRes) {
        this.text = text;
        this.iconRes = iconRes;
    }

    @Override
    public String toString() {
        return text;
    }
}
