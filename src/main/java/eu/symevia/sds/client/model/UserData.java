package eu.symevia.sds.client.model;

/**
 * The logged-in user, as the server's account call returns it.
 */
public class UserData {

    private long id;
    private String firstName;
    private String lastName;
    private String email;

    public long getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEMail() {
        return email;
    }
}
