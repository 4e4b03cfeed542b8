/*
 * Holds the three user strings that SessionHandler.getUserDetails fills from stored preferences;
 * each field stays null until its setter runs.
 */
package com.quadevio.invite;

public class User {

    String login;
    String username;
    String dari;

    public void setlogin(String login) {
        this.login = login;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setdari(String dari) {
        this.dari = dari;
    }

    public String getlogin() {
        return login;
    }

    public String getUsername() {
        return username;
    }

    public String getdari() {
        return dari;
    }

}
