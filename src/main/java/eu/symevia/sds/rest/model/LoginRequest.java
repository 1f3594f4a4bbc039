package eu.symevia.sds.rest.model;

// Body of the login.
public class LoginRequest {
    public String login;
    public String password;
}
