package app.imageload;

/**
 * SmbSession.setFromEntry passes host and share as the user and password, and builds the URL from
 * name.
 */
public class SmbServerEntry {
    private int id;
    private String name;
    private String host;
    private String share;

    // Constructor with default values
    public SmbServerEntry() {
        this.id = -1;
        this.name = "";
        this.host = "";
        this.share = "";
    }

    // Getter methods
    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getHost() {
        return host;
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

    public void setHost(String host) {
        this.host = host;
    }

    public void setShare(String share) {
        this.share = share;
    }

    @Override
    public String toString() {
        return name;
    }

    public SmbServerEntry(int id, String name, String host, String share) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.share = share;
    }
}
