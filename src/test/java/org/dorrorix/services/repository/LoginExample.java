/*
 * Runs the login flow by hand against whatever instance the property org.dorrorix.repository.url
 * points to: it wires the SecurityProvider from RepositoryConfig, logs in, reads the session back,
 * logs out and reads it again. The first two arguments are required; the third is optional and
 * becomes a null institution id.
 */
package org.dorrorix.services.repository;

import org.dorrorix.security.SecurityProvider;
import org.dorrorix.security.Session;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Example caller: logs a user in at the DorroRix instance, reads the session back and logs it out.
 * Arguments: user password [institutionId]
 */
public class LoginExample
{

    public static void main(String[] args)
    {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RepositoryConfig.class))
        {
            SecurityProvider provider = context.getBean(SecurityProvider.class);
            Session session = provider.logIn(args.length > 2 ? args[2] : null, args[0], args[1]);
            if (session == null)
            {
                System.out.println("Login failed for " + args[0]);
                return;
            }
            print("Logged in:", session);
            print("getSession:", provider.getSession(session.getSessionId()));
            provider.logOut(session.getSessionId());
            // Concatenated rather than passed to print, since the lookup after logout is expected
            // to give null and print would call methods on it.
            System.out.println("getSession after logout: " + provider.getSession(session.getSessionId()));
        }
    }

    private static void print(String label, Session session)
    {
        System.out.println(label + " session " + session.getSessionId() + ", institution " + session.getInstitutionId()
                + ", user " + session.getUsername() + " <" + session.getUserURI() + ">");
    }
}
