/*
 * Builds endpoint URLs for one subdomain; the base is fixed in the constructor, so a later change
 * to the property only affects clients made afterwards.
 */
package org.dorrorix.services.repository;

/**
 * Addresses of the endpoints of the DorroRix instance of one institution subdomain. The instance's
 * address is the pattern in the system property org.dorrorix.repository.url, with the subdomain put
 * in place of its %s.
 */
public class RepositoryHttpClient
{

    private final String baseUrl;

    public RepositoryHttpClient(String subdomain)
    {
        baseUrl = String.format(System.getProperty("org.dorrorix.repository.url", "http://localhost:8089/%s/"),
                subdomain);
    }

    public String getWhoamiUrl()
    {
        return baseUrl + "login/whoami";
    }

    public String getLogoutUrl()
    {
        return baseUrl + "logout";
    }
}
