package app.imageload;

/**
 * SmbSession.setFromEntry passes userName and share as the user and password, and builds the URL from
 * name.
 */
public class SmbServerEntry {
    private int id;
    private String name;
    private String userName;
    private String share;

    // Constructor with default values
    public SmbServerEntry() {
        this.id = -1;
        this.name = "";
        this.userName = "";
        this.share = "";
    }

    // Getter methods
    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getShare() {
        return share;
    }

    // Setter methods
    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setShare(String share) {
        this.share = share;
    }

    @Override
    public String toString() {
        return name;
    }

    public SmbServerEntry(int id, String name, String userName, String share) {
        this.id = id;
        this.name = name;
        this.userName = userName;
        this.share = share;
    }
}
