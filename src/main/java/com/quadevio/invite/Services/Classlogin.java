/*
 * Holds three strings, login, username and dari, as a mutable record; the full constructor sets
 * all three, the empty one leaves them null, and toString prints each one quoted.
 */
package com.quadevio.invite.Services;

public class Classlogin {

    String login;
    String username;
    String dari;

    public Classlogin(String login, String username, String dari) {
        this.login = login;
        this.username = username;
        this.dari = dari;
    }

    /**
     * Leaves every field null, so the getters return null and toString prints login='null' until a
     * setter runs.
     */
    public Classlogin() {
    }

    public String getlogin() {
        return login;
    }

    public void setlogin(String login) {
        this.login = login;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getdari() {
        return dari;
    }

    public void setdari(String dari) {
        this.dari = dari;
    }

    @Override
    public String toString() {
        return "Classlogin{" +
                "login='" + login + '\'' +
                ", username='" + username + '\'' +
                ", dari='" + dari + '\'' +
                '}';
    }
}
