/*
 * Holds one login that the provider builds and hands back; all four values are set once in the
 * constructor and only read afterwards.
 */
package org.dorrorix.security;

/**
 * A logged in user, with the institution id that the login was made with.
 */
public class Session
{

    private final String sessionId;
    /**
     * Keeps the id exactly as given at login, so it is null when the caller passed none, as the
     * tests expect.
     */
    private final String institutionId;
    private final String username;
    private final String userURI;

    public Session(String sessionId, String institutionId, String username, String userURI)
    {
        this.sessionId = sessionId;
        this.institutionId = institutionId;
        this.username = username;
        this.userURI = userURI;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public String getInstitutionId()
    {
        return institutionId;
    }

    public String getUsername()
    {
        return username;
    }

    public String getUserURI()
    {
        return userURI;
    }
}
