/*
 * Contract for logging a user in under an institution, finding sessions by id and ending them.
 */
package org.dorrorix.security;

/**
 * Logs users in, keeps their sessions and logs them out.
 */
public interface SecurityProvider
{

    Session logIn(String institutionId, String user, String password);

    void logOut(String sessionId);

    Session getSession(String sessionId);
}
