/*
 * Authenticates users against a remote repository's whoami URL using HTTP basic credentials, and
 * keeps each session together with the HttpClient that logged it in. The constructors fill
 * mapInstIdToRepoClient, which maps an institution id to a RepositoryHttpClient. logIn picks the
 * client by institution id and parses the SPARQL XML answer for username and uri. It then stores a
 * Session and the HttpClient under a random UUID. logOut posts to the logout URL with that stored
 * client and then drops both entries, while getSession only reads the session map.
 */
package org.dorrorix.services.repository;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HostParams;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dorrorix.security.SecurityProvider;
import org.dorrorix.security.Session;
import org.dorrorix.services.InstitutionRegistry;

/**
 * Security provider that works using HTTP basic authentication against a
 * remote DorroRix Instance endpoint.
 *
 */
public final class RepositorySecurityProvider implements SecurityProvider
{

    private static final Log log = LogFactory.getLog(RepositorySecurityProvider.class);
    /**
     * Read once when the class loads, so a log level changed later does not switch these debug
     * messages on or off.
     */
    private static final boolean isDebugEnabled = log.isDebugEnabled();

    /**
     * Keys are the institution ids passed to logIn, as registry URI strings, or null for a default
     * client; written only in the constructors and read afterwards.
     */
    private final Map<String, RepositoryHttpClient> mapInstIdToRepoClient;


    // Maps sessionId -> Session.
    private Map<String, Session> mapIdToSession;

    // Maps sessionId -> HttpClient.
    private Map<String, HttpClient> mapIdToHttpClient;


    /**
     * Constructor needed to log in users in standalone mode.
     * Creates a simple hash map that contains an item
     * with key null. The reason for this is that the logIn
     * method looks up the repository client for a specific institution id,
     * but in standalone mode we always have a null value for the
     * institution id.
     */
    public RepositorySecurityProvider()
    {
        mapInstIdToRepoClient = new HashMap<String, RepositoryHttpClient>();
        // The session maps are not final and have no initialiser, so every constructor must call
        // this before any login.
        mapSessionStructures();
        RepositoryHttpClient repoClient =
                new RepositoryHttpClient(System.getProperty("org.dorrorix.subdomain"));
        // The null key lets logIn(null, ...) reach this client; System.getProperty gives null here
        // if org.dorrorix.subdomain is unset.
        mapInstIdToRepoClient.put(null, repoClient);
    }


    /**
     * With a current institution, one client serves both the null key and that subdomain's URI.
     * Otherwise each subdomain-to-URI entry gets its own client keyed by URI, and with no null key
     * a logIn with a null institution id fails.
     */
    public RepositorySecurityProvider(InstitutionRegistry institutionRegistry)
    {
        mapInstIdToRepoClient = new HashMap<String, RepositoryHttpClient>();
        mapSessionStructures();
        if (institutionRegistry.getInstitution() != null)
        {
            RepositoryHttpClient repoClient = new RepositoryHttpClient(institutionRegistry.getSubdomain());
            mapInstIdToRepoClient.put(null, repoClient);
            // If the subdomain has no URI in the map, uriStr is null and this put replaces the
            // null entry with the same client, leaving one entry.
            String uriStr = institutionRegistry.getMapSubdomainToURI().get(institutionRegistry.getSubdomain());
            mapInstIdToRepoClient.put(uriStr, repoClient);
        }
        else
        {
            for (Map.Entry<String, String> entry : institutionRegistry.getMapSubdomainToURI().entrySet())
            {
                // Example: entries {a -> uriA, b -> uriB} yield two clients, for subdomains a and
                // b, found under uriA and uriB.
                RepositoryHttpClient repoClient = new RepositoryHttpClient(entry.getKey());
                mapInstIdToRepoClient.put(entry.getValue(), repoClient);
            }
        }


    }

    /**
     * Returns a new Session only for a 200 whoami response that binds both username and uri; every
     * other outcome, exceptions included, is logged and gives null instead of throwing.
     */
    public Session logIn(String institutionId, String user, String password)
    {
        // Each login gets a fresh client holding these credentials; it is kept with the session so
        // logOut calls the repository as the same user.
        HttpClient client = getHttpClient(user, password);

        RepositoryHttpClient repoClient = mapInstIdToRepoClient.get(institutionId);
        if (repoClient == null)
        {
            log.error("Unrecognized login institution id: " + institutionId);
            return null;
        }

        int status = 0;
        ResultSet results = null;
        String responseBody = null;

        GetMethod method = new GetMethod(repoClient.getWhoamiUrl());
        try
        {
            if (isDebugEnabled)
            {
                log.debug("Authenticating user " + user + " at " + repoClient.getWhoamiUrl());
            }

            status = client.executeMethod(method);

            // The body is read before the status check so that error responses can be logged
            // below.
            responseBody = getStringFromInputStream(method.getResponseBodyAsStream());

            if (status != HttpStatus.SC_OK)
            {
                // A 404 is logged as the repository being unavailable, a 401 at info level as the
                // user not being authorized, and any other non-200 status logs the raw body.
                if (status == HttpStatus.SC_NOT_FOUND)
                {
                    log.error("Repo unavailable");
                }
                else
                {
                    if (status == HttpStatus.SC_UNAUTHORIZED)
                    {
                        log.info("not authorized to get user information (login/whoami) : " + user);
                    }
                    else
                    {
                        log.error(responseBody);
                    }
                }
                return null;
            }

            // Parses the SPARQL XML results format that the Accept header from getHttpClient asks
            // for.
            results = ResultSetFactory.fromXML(responseBody);
            if (results == null)
            {
                log.error("whoami response body is null");
                return null;
            }
            
            // Only the first row is used; if the result has none, the failure ends in the catch
            // block below and null is returned.
            QuerySolution soln = results.nextSolution();
            
            Literal username = soln.getLiteral("username");
            if (username == null)
            {
                log.error("Could not authenticate, null username in response body: " + user);
                return null;
            }

            Resource userURI = soln.getResource("uri");
            if (userURI == null)
            {
                log.error("Could not authenticate, null uri in response body: " + user);
                return null;
            }

            if (isDebugEnabled)
            {
                log.debug("Authenticated user: " + username.getString() + " " + userURI.getURI());
            }

            // Generate a new session ID and session object and return.
            String sessionId = UUID.randomUUID().toString();
            Session session = new Session(sessionId, institutionId, username.getString(), userURI.getURI());
            // Both maps share the session id as key and are written only after every check passed,
            // so logOut can find the client and its session together.
            mapIdToSession.put(sessionId, session);
            mapIdToHttpClient.put(sessionId, client);
            return session;
        } catch (Exception e)
        {
            log.error("problem getting user info " + repoClient.getWhoamiUrl() +
                    " Message from repo: " + responseBody + "; Exception " + e);
            return null;
        } finally
        {
            // Runs on every path, including early returns and exceptions; the connection is closed
            // so that no idle connection stays open between login and logout.
            method.releaseConnection();
            client.getHttpConnectionManager().closeIdleConnections(0);
        }
    }

    /**
     * Ids missing from either map return before any request, yet the finally block still removes
     * whatever entries exist; the remote logout status only changes what is logged.
     */
    public void logOut(String sessionId)
    {
        PostMethod method = null;
        try
        {
            HttpClient client = mapIdToHttpClient.get(sessionId);
            Session session = mapIdToSession.get(sessionId);
            if (client == null)
            {
                return;
            }
            if (session == null)
            {
                return;
            }
            // Uses the institution id recorded at login, so the logout goes to the repository that
            // authenticated the user.
            RepositoryHttpClient repoClient = mapInstIdToRepoClient.get(session.getInstitutionId());
            method = new PostMethod(repoClient.getLogoutUrl());
            if (isDebugEnabled)
            {
                log.debug("Trying to logout at " + repoClient.getLogoutUrl());
            }

            int status = client.executeMethod(method);

            if (status == HttpStatus.SC_OK)
            {
                if (isDebugEnabled)
                {
                    log.debug("logout succeded");
                }
            }
            else
            {
                log.info("Could not logout user: HTTP Status: " + status);
            }
        } catch (Exception e)
        {
            log.error("Unexpected error during logout  " + e);
        } finally
        {
            if (method != null)
            {
                method.releaseConnection();
            }
            // Entries are removed even when the remote call failed or threw, so the session always
            // ends locally.
            HttpClient client = mapIdToHttpClient.remove(sessionId);
            if (client != null)
            {
                client.getHttpConnectionManager().closeIdleConnections(0);
            }
            mapIdToSession.remove(sessionId);
        }
    }

    /**
     * Returns null for ids never issued or already logged out.
     */
    public Session getSession(String sessionId)
    {
        return mapIdToSession.get(sessionId);
    }


    private void mapSessionStructures()
    {
        // Each get, put and remove on these two maps holds the map's lock, unlike
        // mapInstIdToRepoClient, which is written only in the constructors.
        mapIdToSession = Collections.synchronizedMap(new HashMap<String, Session>());
        mapIdToHttpClient = Collections.synchronizedMap(new HashMap<String, HttpClient>());
    }

    private HttpClient getHttpClient(String username, String password)
    {
        HttpClient client = new HttpClient();
        // A connection manager per client means closing idle connections in logIn and logOut
        // touches only this user's connections.
        client.setHttpConnectionManager(new MultiThreadedHttpConnectionManager());
        client.getState().setCredentials(
                AuthScope.ANY,
                new UsernamePasswordCredentials(username, password));
        // Every request asks for SPARQL XML results, the format logIn parses.
        client.getHostConfiguration().getParams().setParameter(HostParams.DEFAULT_HEADERS,
                Collections.singletonList(new Header("Accept", "application/sparql-results+xml")));
        // Sends the basic credentials with the first request instead of waiting for a 401
        // challenge; AuthScope.ANY offers them to any host and realm.
        client.getParams().setAuthenticationPreemptive(true);
        return client;
    }

    private String getStringFromInputStream(InputStream in) throws IOException
    {
        StringWriter writer = new StringWriter();
        // Decodes the whole body as UTF-8, whatever charset the response declares.
        IOUtils.copy(in, writer, "UTF-8");
        return writer.toString();
    }

}
