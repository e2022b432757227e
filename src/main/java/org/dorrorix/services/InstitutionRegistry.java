/*
 * Holds the institution settings a provider reads to find a subdomain: either one institution URI
 * with its subdomain, or a map from subdomain to institution URI. The map passed in is kept and
 * returned as the same reference, so later changes to it show through.
 */
package org.dorrorix.services;

import java.util.Map;

/**
 * The institutions that the services app serves, as set in services-config.xml.
 * The institution and its subdomain are set only when the app serves a single institution.
 */
public class InstitutionRegistry
{

    /**
     * Null when several institutions are served, as in the test that builds the registry with two
     * nulls and a map.
     */
    private final String institution;
    private final String subdomain;
    // Maps subdomain -> institution URI.
    private final Map<String, String> mapSubdomainToURI;

    public InstitutionRegistry(String institution, String subdomain, Map<String, String> mapSubdomainToURI)
    {
        this.institution = institution;
        this.subdomain = subdomain;
        this.mapSubdomainToURI = mapSubdomainToURI;
    }

    public String getInstitution()
    {
        return institution;
    }

    public String getSubdomain()
    {
        return subdomain;
    }

    public Map<String, String> getMapSubdomainToURI()
    {
        return mapSubdomainToURI;
    }
}
