/*
 * Stand-in for a remote DorroRix instance, so that the library can be tried on this machine. JDK only.
 * Run: java stubs/RepositoryStub.java PORT USERS_FILE
 * Each line of the users file reads: subdomain username password uri. Under /SUBDOMAIN/ it serves, with
 * HTTP basic authentication against the users of that subdomain, GET login/whoami (SPARQL results XML
 * binding username and uri) and POST logout. It prints one line a request.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class RepositoryStub
{

    public static void main(String[] args) throws Exception
    {
        // Maps subdomain -> username -> {password, uri}.
        Map<String, Map<String, String[]>> users = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[1])))
        {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4)
            {
                users.computeIfAbsent(fields[0], k -> new HashMap<>()).put(fields[1], new String[] {fields[2], fields[3]});
            }
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            // "", subdomain, endpoint
            String[] parts = path.split("/", 3);
            Map<String, String[]> institution = parts.length == 3 ? users.get(parts[1]) : null;
            String endpoint = parts.length == 3 ? method + " " + parts[2] : "";
            String user = null;
            String[] known = null;
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.startsWith("Basic "))
            {
                String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                        StandardCharsets.UTF_8).split(":", 2);
                user = credentials[0];
                known = institution == null ? null : institution.get(user);
                if (known != null && !(credentials.length == 2 && known[0].equals(credentials[1])))
                {
                    known = null;
                }
            }
            String body = "";
            int status;
            if (institution == null || !(endpoint.equals("GET login/whoami") || endpoint.equals("POST logout")))
            {
                status = 404;
            }
            else if (known == null)
            {
                status = 401;
            }
            else
            {
                status = 200;
                if (method.equals("GET"))
                {
                    body = "<?xml version=\"1.0\"?><sparql xmlns=\"http://www.w3.org/2005/sparql-results#\">"
                            + "<head><variable name=\"username\"/><variable name=\"uri\"/></head><results><result>"
                            + "<binding name=\"username\"><literal>" + user + "</literal></binding>"
                            + "<binding name=\"uri\"><uri>" + known[1] + "</uri></binding></result></results></sparql>";
                    exchange.getResponseHeaders().set("Content-Type", "application/sparql-results+xml");
                }
            }
            System.out.println(method + " " + path + " " + user + " " + status);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("DorroRix stand-in listening on port " + server.getAddress().getPort());
    }
}
