/*
 * Tests the repository-backed SecurityProvider against a loopback JDK HTTP server that records the
 * last request's method, path and Authorization header and answers with the status and body held
 * in static fields. startServer points org.dorrorix.repository.url at the server's port before any
 * provider exists. answerAlice resets the answer to a 200 with one result for alice and clears the
 * recorded request before each test. Tests change status and body between calls to script
 * refusals, empty results and failing logouts.
 */
package org.dorrorix.services.repository;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.dorrorix.security.SecurityProvider;
import org.dorrorix.security.Session;
import org.dorrorix.services.InstitutionRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the provider against a DorroRix instance played by a JDK HTTP server on this machine.
 */
class RepositorySecurityProviderTest
{

    static final String DEMO_URI = "http://dorrorix.org/institution/demo";
    /**
     * The %s takes zero or more result elements; filling it with an empty string gives a
     * well-formed answer with no user in it.
     */
    static final String RESULT = "<?xml version=\"1.0\"?><sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">"
            + "<head><variable name=\"username\"/><variable name=\"uri\"/></head><results>%s</results></sparql>";
    static final String ALICE = "<result><binding name=\"username\"><literal>alice</literal></binding>"
            + "<binding name=\"uri\"><uri>http://dorrorix.org/user/alice</uri></binding></result>";

    static HttpServer server;
    /**
     * The answer for the next request, read by the handler at request time, so a change between
     * two calls takes effect at once.
     */
    static int status;
    static String body;
    /**
     * Set by the handler; null means no request has reached the server since answerAlice.
     */
    static String request;
    static String authorization;

    @BeforeAll
    static void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, read back below from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Must run before any provider is made, because RepositoryHttpClient reads this pattern in
        // its constructor.
        System.setProperty("org.dorrorix.repository.url",
                "http://localhost:" + server.getAddress().getPort() + "/%s/");
    }

    @AfterAll
    static void stopServer()
    {
        server.stop(0);
    }

    @BeforeEach
    void answerAlice()
    {
        status = 200;
        body = String.format(RESULT, ALICE);
        request = null;
    }

    /**
     * Each call builds a new context from RepositoryConfig and returns its SecurityProvider bean.
     */
    static SecurityProvider springProvider()
    {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RepositoryConfig.class))
        {
            return context.getBean(SecurityProvider.class);
        }
    }

    @Test
    void springProviderLogsInWithNullOrTheConfiguredInstitution()
    {
        SecurityProvider provider = springProvider();
        // Both null and DEMO_URI are expected to reach the demo subdomain, so the configured
        // registry serves that single institution.
        for (String institutionId : new String[] {null, DEMO_URI})
        {
            Session session = provider.logIn(institutionId, "alice", "secret");
            assertEquals("alice", session.getUsername());
            assertEquals("http://dorrorix.org/user/alice", session.getUserURI());
            assertEquals(institutionId, session.getInstitutionId());
            assertEquals("GET /demo/login/whoami", request);
            // Basic scheme: Base64 of "alice:secret", the user and password joined by a colon.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes()), authorization);
        }
    }

    @Test
    void logOutPostsAndForgetsTheSessionWhateverTheAnswer()
    {
        SecurityProvider provider = springProvider();
        // The 500 round checks that the session is dropped even when the logout call fails.
        for (int logoutStatus : new int[] {200, 500})
        {
            Session session = provider.logIn(DEMO_URI, "alice", "secret");
            // getSession must return the very object logIn gave, not an equal copy.
            assertSame(session, provider.getSession(session.getSessionId()));
            status = logoutStatus;
            provider.logOut(session.getSessionId());
            assertEquals("POST /demo/logout", request);
            assertNull(provider.getSession(session.getSessionId()));
            status = 200;
        }
    }

    @Test
    void sessionsStayWhileOthersLogInConcurrently() throws Exception
    {
        SecurityProvider provider = springProvider();
        List<Session> sessions = new ArrayList<Session>();
        for (int i = 0; i < 10; i++)
        {
            sessions.add(provider.logIn(null, "alice", "secret"));
        }
        // 4000 logins on two threads while the main thread keeps checking that the ten earlier
        // sessions stay findable as the store grows.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<Session>> logins = new ArrayList<Future<Session>>();
        for (int i = 0; i < 4000; i++)
        {
            logins.add(pool.submit(() -> provider.logIn(null, "alice", "secret")));
        }
        pool.shutdown();
        while (!pool.isTerminated())
        {
            for (Session session : sessions)
            {
                assertSame(session, provider.getSession(session.getSessionId()));
            }
        }
        for (Future<Session> login : logins)
        {
            // Every concurrent login must be found again by its id afterwards, which also needs
            // the ids to be distinct.
            assertSame(login.get(), provider.getSession(login.get().getSessionId()));
        }
    }

    @Test
    void logInFailsForUnknownInstitutionRefusalMissingRepoOrNoResult()
    {
        SecurityProvider provider = springProvider();
        // An institution the registry does not know fails before any HTTP call, so request stays
        // null.
        assertNull(provider.logIn("http://dorrorix.org/institution/other", "alice", "secret"));
        assertNull(request);
        // Both 401 and 404 from the instance count as a failed login.
        for (int refusal : new int[] {401, 404})
        {
            status = refusal;
            assertNull(provider.logIn(null, "alice", "wrong"));
        }
        status = 200;
        // A 200 with no result element also fails the login.
        body = String.format(RESULT, "");
        assertNull(provider.logIn(null, "alice", "secret"));
    }

    @Test
    void severalInstitutionsNeedAnInstitutionIdAndUseItsSubdomain()
    {
        // With no single institution, a null id is refused without a request, and each mapped URI
        // reaches its own subdomain path.
        SecurityProvider provider = new RepositorySecurityProvider(new InstitutionRegistry(null, null,
                Map.of("a", "http://dorrorix.org/institution/a", "b", "http://dorrorix.org/institution/b")));
        assertNull(provider.logIn(null, "alice", "secret"));
        assertNull(request);
        for (String subdomain : new String[] {"a", "b"})
        {
            assertNotNull(provider.logIn("http://dorrorix.org/institution/" + subdomain, "alice", "secret"));
            assertEquals("GET /" + subdomain + "/login/whoami", request);
        }
    }

    @Test
    void standaloneProviderUsesTheSubdomainProperty()
    {
        // The no-argument constructor takes its subdomain from this property, which stays set
        // after the test.
        System.setProperty("org.dorrorix.subdomain", "solo");
        Session session = new RepositorySecurityProvider().logIn(null, "alice", "secret");
        assertEquals("alice", session.getUsername());
        assertEquals("GET /solo/login/whoami", request);
    }
}
