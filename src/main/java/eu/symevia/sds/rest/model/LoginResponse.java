package eu.symevia.sds.rest.model;

// Answer of the login: the session token.
public class LoginResponse {
    public String token;
}
