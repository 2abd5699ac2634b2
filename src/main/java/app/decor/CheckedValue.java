/*
 * Pairs an int value with a checked flag, which starts false.
 */
package app.decor;

public class CheckedValue {
    public int value;
    public boolean checked;

    public CheckedValue(int value){
        this.value = value;
    }
}
