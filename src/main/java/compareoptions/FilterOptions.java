package compareoptions;

/**
 * What the folder compare lists: hidden files (on by default in FolderCompare), and the view
 * choices of only equal, only unique and only compared rows.
 */
public class FilterOptions {

    private boolean onlyEqual;
    private boolean unique;
    private boolean compared;
    private boolean hidden;

    public boolean isOnlyEqual() {
        return onlyEqual;
    }

    public void setOnlyEqual(boolean onlyEqual) {
        this.onlyEqual = onlyEqual;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isCompared() {
        return compared;
    }

    public void setCompared(boolean compared) {
        this.compared = compared;
    }

    /** True when hidden (dot) files take part in the compare. */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
