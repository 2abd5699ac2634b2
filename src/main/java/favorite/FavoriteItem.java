/*
 * Plain mutable holder for one favorite entry; checked starts false.
 */
package favorite;

public class FavoriteItem {
    public int id;
    public String name;
    public String folder;
    public boolean checked;

    public FavoriteItem(int id, String name, String folder) {
        this.id = id;
        this.folder = folder;
        this.name = name;
    }

}
