/*
 * Holds one saved server: its id, name, user name and password, each with a getter and a setter.
 * Its string form is the name alone.
 */
package app.imageload;

/**
 * SmbSession.setFromEntry passes userName and password as the credentials, and builds the URL from
 * name.
 */
public class SmbServerEntry {
    private int id;
    private String name;
    private String userName;
    private String password;

    // Constructor with default values
    public SmbServerEntry() {
        // A new entry starts with id -1 and empty strings, so its getters return no null values
        // until a setter stores one.
        this.id = -1;
        this.name = "";
        this.userName = "";
        this.password = "";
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

    public String getPassword() {
        return password;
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

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Stores the arguments as given, with no checks, so null values pass through to the getters.
     */
    public SmbServerEntry(int id, String name, String userName, String password) {
        this.id = id;
        this.name = name;
        this.userName = userName;
        this.password = password;
    }
}
