/*
 * Serves the MCP endpoint over HTTP on the loopback interface and passes each POST body to an
 * McpDispatcher. start creates the server and its single worker thread and stop tears both down;
 * the synchronized methods guard the shared server and executor fields, with null meaning not
 * running. Each exchange runs through handleExchange, which checks path, Origin, bearer token and
 * method in that order, then reads a size-limited body and writes the dispatcher's reply. A null
 * reply becomes 202 with no body.
 */
package de.dravilix.iagentbridge.mcp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The HTTP transport of the Model Context Protocol: clients send their JSON-RPC messages by
 * HTTP POST.
 * <p>
 * DESIGN NOTES
 * <ul>
 *   <li>The server binds to the loopback interface only.</li>
 *   <li>Requests must carry the bearer token given at construction.</li>
 *   <li>Requests with an Origin header are accepted only from local origins.</li>
 * </ul>
 * </p>
 */
public class McpHttpServer {

  /**
   * The path of the MCP endpoint.
   */
  public static final String PATH = "/mcp"; //$NON-NLS-1$

  /**
   * The maximum size, in bytes, a request may have until it is rejected. The limit keeps a
   * huge or never-ending body from exhausting the memory.
   */
  public static final int MAX_REQUEST_SIZE = 4 * 1024 * 1024;

  /**
   * The trailing space is part of the prefix; "Bearer" with nothing after it is shorter than the
   * prefix and fails.
   */
  private static final String BEARER = "Bearer "; //$NON-NLS-1$

  private static final String POST = "POST"; //$NON-NLS-1$

  private static final String THREAD_NAME = "iAgentBridge Server"; //$NON-NLS-1$

  /**
   * The Origin values allowed: local origins only, which keeps Web pages (e.g. by DNS
   * rebinding) from reaching the server.
   */
  private static final Pattern LOCAL_ORIGIN = Pattern.compile("https?://(localhost|127\\.0\\.0\\.1|\\[::1\\])(:\\d+)?/?", //$NON-NLS-1$
      Pattern.CASE_INSENSITIVE);

  private final McpDispatcher dispatcher;
  /**
   * Stored trimmed as UTF-8 bytes; isAuthorized trims the candidate the same way before comparing.
   */
  private final byte[] token;

  /**
   * Both fields are null while stopped; they are set in start and cleared in stop under the
   * object's lock.
   */
  private HttpServer server;
  private ExecutorService executor;

  /**
   * Constructs a new server.
   *
   * @param aDispatcher the dispatcher evaluating the messages.
   * @param aToken the token expected in the authorization. May not be {@code null} or empty.
   * @throws IllegalArgumentException if the token is empty.
   */
  public McpHttpServer(McpDispatcher aDispatcher, String aToken) {
    // A token of blanks only counts as empty, since it is trimmed before use.
    if (aToken == null || aToken.trim().isEmpty()) {
      throw new IllegalArgumentException("The token must not be empty."); //$NON-NLS-1$
    }
    dispatcher = aDispatcher;
    token = aToken.trim().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Starts the server. It accepts requests only on the loopback interface, at {@link #PATH}.
   *
   * @param aPort the port to listen at.
   * @throws IOException if the port cannot be opened.
   * @throws IllegalStateException if the server is already running.
   */
  public synchronized void start(int aPort) throws IOException {

    if (server != null) {
      throw new IllegalStateException("The server is already running."); //$NON-NLS-1$
    }

    // A backlog of 0 leaves the queue length to the system default; a port of 0 lets the system
    // choose one, readable through getPort.
    HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
    // HttpServer matches contexts by path prefix, so "/mcp/x" also reaches handleExchange, which
    // checks the exact path itself.
    httpServer.createContext(PATH, this::handleExchange);

    // A single daemon thread: one call at a time.
    executor = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, THREAD_NAME);
      // As a daemon the worker does not keep the JVM alive; with one thread, exchanges are handled
      // strictly one after another.
      thread.setDaemon(true);
      return thread;
    });
    httpServer.setExecutor(executor);
    httpServer.start();

    // Set only after the server started, so a failed create leaves the object stopped and start
    // may be called again.
    server = httpServer;
  }

  /**
   * Returns the port the server really runs at. The port given at start might be 0, i.e. "any
   * port".
   *
   * @return the port, or -1 if the server is not running.
   */
  public synchronized int getPort() {
    if (server == null) {
      return -1;
    }
    return server.getAddress().getPort();
  }

  /**
   * Stops the server. A request running at that moment gets no proper reply any longer.
   */
  public synchronized void stop() {
    if (server == null) {
      return;
    }
    // A delay of 0 does not wait for running exchanges; shutdownNow then interrupts the worker.
    server.stop(0);
    executor.shutdownNow();

    server = null;
    executor = null;
  }

  /**
   * Tells whether an Origin header is acceptable. A request without an origin is acceptable as
   * well; browsers do send their origin.
   *
   * @param anOrigin the origin header of the request; {@code null} is also acceptable.
   * @return {@code true} if the request may be processed.
   */
  public static boolean isAllowedOrigin(String anOrigin) {
    if (anOrigin == null) {
      return true;
    }
    return LOCAL_ORIGIN.matcher(anOrigin.trim()).matches();
  }

  /**
   * Checks an authorization header for a correct bearer token of this server.
   *
   * @param anAuthorization the authorization header of the request, may be {@code null}.
   * @return {@code true} on correct login.
   */
  public boolean isAuthorized(String anAuthorization) {

    if (anAuthorization == null) {
      return false;
    }

    String header = anAuthorization.trim();
    // The prefix is compared ignoring case, so "bearer abc" is accepted like "Bearer abc".
    if (!header.regionMatches(true, 0, BEARER, 0, BEARER.length())) {
      return false;
    }

    byte[] candidate = header.substring(BEARER.length()).trim().getBytes(StandardCharsets.UTF_8);
    // The candidate is trimmed too: "  Bearer   abc  " yields "abc". The time
    // MessageDigest.isEqual takes does not depend on where the first differing byte lies.
    return MessageDigest.isEqual(token, candidate);
  }

  private void handleExchange(HttpExchange anExchange) throws IOException {
    try {
      // Answers 404 for deeper paths such as "/mcp/x", which the prefix context would otherwise
      // accept.
      if (!PATH.equals(anExchange.getRequestURI().getPath())) {
        sendStatus(anExchange, HttpURLConnection.HTTP_NOT_FOUND);
        return;
      }
      // Origin is checked before the token, so a foreign origin gets 403 even with a valid token;
      // the method check comes after authorization, so an unauthorized GET gets 401, not 405.
      if (!isAllowedOrigin(anExchange.getRequestHeaders().getFirst("Origin"))) { //$NON-NLS-1$
        sendStatus(anExchange, HttpURLConnection.HTTP_FORBIDDEN);
        return;
      }
      if (!isAuthorized(anExchange.getRequestHeaders().getFirst("Authorization"))) { //$NON-NLS-1$
        sendStatus(anExchange, HttpURLConnection.HTTP_UNAUTHORIZED);
        return;
      }
      if (!POST.equals(anExchange.getRequestMethod())) {
        anExchange.getResponseHeaders().set("Allow", POST); //$NON-NLS-1$
        sendStatus(anExchange, HttpURLConnection.HTTP_BAD_METHOD);
        return;
      }

      // A message that needs no reply (notification or response) is acknowledged with 202.
      String request = readRequest(anExchange.getRequestBody());
      // readRequest returns null once the body passed MAX_REQUEST_SIZE; the rest of the body is
      // left unread.
      if (request == null) {
        sendStatus(anExchange, HttpURLConnection.HTTP_ENTITY_TOO_LARGE);
        return;
      }
      String response = dispatcher.handle(request);
      if (response == null) {
        sendStatus(anExchange, HttpURLConnection.HTTP_ACCEPTED);
        return;
      }

      byte[] body = response.getBytes(StandardCharsets.UTF_8);
      anExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
      // The exact byte length is sent, so the client knows where the JSON ends.
      anExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
      try (OutputStream out = anExchange.getResponseBody()) {
        out.write(body);
      }
    } catch (RuntimeException e) {
      // If headers were already sent, sending 500 fails and sendInternalError swallows the
      // IOException; the finally block still closes the exchange.
      sendInternalError(anExchange);
    } finally {
      anExchange.close();
    }
  }

  private static void sendStatus(HttpExchange anExchange, int aStatus) throws IOException {
    // A length of -1 tells HttpServer that the response has no body.
    anExchange.sendResponseHeaders(aStatus, -1);
  }

  private static void sendInternalError(HttpExchange anExchange) {
    try {
      sendStatus(anExchange, HttpURLConnection.HTTP_INTERNAL_ERROR);
    } catch (IOException e) {
      // The status can no longer be sent; the exchange is closed anyway.
    }
  }

  private static String readRequest(InputStream anInput) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    int count;
    while ((count = anInput.read(chunk)) != -1) {
      buffer.write(chunk, 0, count);
      // Checked after each chunk, so a body of exactly MAX_REQUEST_SIZE bytes is accepted and up
      // to one chunk more is buffered before rejection.
      if (buffer.size() > MAX_REQUEST_SIZE) {
        return null;
      }
    }
    // Malformed UTF-8 sequences become replacement characters rather than failing.
    return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
  }
}
