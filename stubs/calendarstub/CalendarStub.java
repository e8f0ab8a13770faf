/*
 * Hands each accepted sign-in a random token mapped to its email, then answers feed requests that
 * carry that token: a calendar list on GET, and on a POST to a user's private/full path it keeps
 * the entry and sends it back.
 */
package calendarstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Google calendar service and its ClientLogin sign-in, which can't be reached
 * here. It serves HTTPS on 127.0.0.1 with the self-signed certificate for www.google.com kept in
 * stubs/, which the program reaches through stubs/hosts. Any filled-in email and password sign in;
 * each posted event is kept in memory for its user and printed.
 */
public class CalendarStub
{
    private HttpsServer m_Server = null;
    private Map<String, String> m_Tokens = new HashMap<String, String>();
    private Map<String, List<String>> m_Events = new HashMap<String, List<String>>();

    public static void main(String[] args) throws Exception
    {
        new CalendarStub("stubs/www.google.com.p12", 443);
        System.out.println("Calendar stand-in listening on 127.0.0.1:443");
    }

    public CalendarStub(String keystore, int port) throws Exception
    {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore))
        {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        m_Server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_Server.setHttpsConfigurator(new HttpsConfigurator(context));
        m_Server.createContext("/accounts/ClientLogin", this::login);
        m_Server.createContext("/calendar/feeds/", this::feeds);
        m_Server.start();
    }

    public synchronized List<String> getEvents(String user)
    {
        return new ArrayList<String>(m_Events.getOrDefault(user, new ArrayList<String>()));
    }

    public void stop()
    {
        m_Server.stop(0);
    }

    private synchronized void login(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : read(exchange).split("&"))
        {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String email = form.getOrDefault("Email", "");
        if (email.isEmpty() || form.getOrDefault("Passwd", "").isEmpty())
        {
            answer(exchange, 403, "text/plain", "Error=BadAuthentication\n");
            return;
        }
        String token = UUID.randomUUID().toString();
        m_Tokens.put(token, email);
        answer(exchange, 200, "text/plain", "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
    }

    private synchronized void feeds(HttpExchange exchange) throws IOException
    {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String account = auth == null ? null : m_Tokens.get(auth.replace("GoogleLogin auth=", ""));
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (account == null)
        {
            answer(exchange, 401, "text/plain", "Unknown token\n");
        }
        else if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals("/calendar/feeds/default/owncalendars/full"))
        {
            // A fixed list holding one calendar named after the account, where Google lists the
            // account's real calendars.
            String id = "https://www.google.com/calendar/feeds/default/owncalendars/full";
            answer(exchange, 200, "application/atom+xml", "<?xml version='1.0' encoding='UTF-8'?>"
                + "<feed xmlns='http://www.w3.org/2005/Atom'><id>" + id + "</id><updated>2026-01-01T00:00:00.000Z</updated>"
                + "<title>" + account + "'s calendars</title><entry><id>" + id + "/" + account + "</id>"
                + "<updated>2026-01-01T00:00:00.000Z</updated><title>" + account + "</title></entry></feed>");
        }
        else if (exchange.getRequestMethod().equals("POST") && path.length == 6 && path[4].equals("private") && path[5].equals("full"))
        {
            String entry = read(exchange);
            m_Events.computeIfAbsent(path[3], user -> new ArrayList<String>()).add(entry);
            System.out.println("Event for " + path[3] + ": " + entry);
            // Sent back unchanged, whereas Google answers with the stored entry and adds its own
            // id and links.
            answer(exchange, 201, "application/atom+xml", entry);
        }
        else
        {
            answer(exchange, 404, "text/plain", "Not found\n");
        }
    }

    private static String read(HttpExchange exchange) throws IOException
    {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
