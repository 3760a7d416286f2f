// Stand-in for the web polling service, the region API and the analytics API, on this machine.
// It serves HTTPS and the participants' WebSocket with OkHttp's MockWebServer, keeps the sessions
// a presenter starts at its console, and prints every request. Start: see README.md.
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatatec.remotepollclient.models.QuestionModel;
import com.quatatec.remotepollclient.models.ResponseDataModel;
import com.quatatec.remotepollclient.models.ResponseModel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class WebPollingService extends Dispatcher {

    /** The host names served over HTTPS; stubs/hosts maps each to this machine. */
    public static final String[] HOST_NAMES = {"api.clickerhost.example", "api.test.clickerhost.example",
        "polling.clickerhost.example", "polling-eu.clickerhost.example", "localhost"};
    public static final String TRUST_STORE_PASSWORD = "changeit";

    /** A participant of a session, known by the cookie the join sets. */
    private static class Participant {
        final String id = UUID.randomUUID().toString();
        final String locationId;
        final Session session;
        WebSocket webSocket;

        Participant(String locationId, Session session) {
            this.locationId = locationId;
            this.session = session;
        }
    }

    private static class Session {
        final String id;
        final String uuid = UUID.randomUUID().toString();
        String state = "WAITING";
        QuestionModel question;
        final Map<String, List<ResponseModel>> responses = new LinkedHashMap<>();

        Session(String id) {
            this.id = id;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final MockWebServer server = new MockWebServer();
    private final String baseUrl;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Participant> participants = new HashMap<>();
    private final List<String> analytics = new ArrayList<>();
    private final List<WebSocket> webSockets = new ArrayList<>();
    private Session current;
    private int questionNumber = 0;

    /**
     * Starts the service on 127.0.0.1:port; with a trust store path it serves HTTPS and writes there
     * the certificate of its host names, else it serves plain HTTP at 127.0.0.1.
     */
    public WebPollingService(int port, String trustStorePath) throws Exception {
        server.setDispatcher(this);
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        if (trustStorePath != null) {
            HeldCertificate.Builder builder = new HeldCertificate.Builder();
            for (String hostName : HOST_NAMES) {
                builder.addSubjectAlternativeName(hostName);
            }
            HeldCertificate certificate = builder.addSubjectAlternativeName("127.0.0.1").build();
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("web-polling-stand-in", certificate.certificate());
            try (OutputStream out = new FileOutputStream(trustStorePath)) {
                trustStore.store(out, TRUST_STORE_PASSWORD.toCharArray());
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port);
        baseUrl = trustStorePath != null ? "https://%s/" : "http://127.0.0.1:" + server.getPort() + "/";
    }

    public int getPort() {
        return server.getPort();
    }

    public List<String> getAnalytics() {
        return analytics;
    }

    public synchronized int getParticipantCount() {
        return participants.size();
    }

    public synchronized List<ResponseModel> getResponses(String questionId) {
        return current.responses.getOrDefault(questionId, List.of());
    }

    public void stop() throws IOException {
        synchronized (this) {
            webSockets.forEach(webSocket -> webSocket.close(1001, "service stopping"));
        }
        server.shutdown();
    }

    /** The polling server URL of a region: on HTTPS its own host name, else this server. */
    private String url(String hostName) {
        return String.format(baseUrl, hostName);
    }

    private Map<String, Object> region(String id, String displayName, String pollingHost) {
        return Map.of("id", id, "displayName", displayName, "urls", List.of(
            Map.of("type", "POLLING_SERVER", "url", url(pollingHost)),
            Map.of("type", "GLOBAL_TURNING_API", "url", url("api.clickerhost.example") + "global-api/" + id)));
    }

    private MockResponse json(int code, Object body) throws IOException {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
            .setBody(mapper.writeValueAsString(body));
    }

    private Participant participant(RecordedRequest request) {
        String cookies = request.getHeader("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair[0].equals("participant") && participants.containsKey(pair[1])) {
                return participants.get(pair[1]);
            }
        }
        return null;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        String body = request.getBody().readUtf8();
        System.out.println("<- " + request.getMethod() + " " + path + " " + body);
        try {
            if (path.endsWith("/region")) {
                // The first id is the one SettingsService.updateRegions selects when none is stored.
                return json(200, Map.of("regions", List.of(
                    region("turningtechnologies.com", "North America", "polling.clickerhost.example"),
                    region("eu.clickerhost.example", "Europe", "polling-eu.clickerhost.example"))));
            }
            if (path.endsWith("/analytics")) {
                analytics.add(body);
                return json(200, Map.of());
            }
            if (path.matches("/student-polling/sessions/[^/]+/remotePoll")) {
                return join(path.split("/")[3], body);
            }
            Participant participant = participant(request);
            if (participant == null) {
                return json(401, Map.of("type", "NOT_A_PARTICIPANT"));
            }
            Session session = participant.session;
            switch (path) {
                case "/polling-server/remotePollParticipant/v01/websocket":
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            synchronized (WebPollingService.this) {
                                participant.webSocket = webSocket;
                                webSockets.add(webSocket);
                            }
                        }

                        @Override
                        public void onMessage(WebSocket webSocket, String text) {
                            System.out.println("<- websocket " + text);
                        }
                    });
                case "/student-polling/recovery/state":
                    return json(200, Map.of("state", session.state));
                case "/student-polling/recovery/presentationPolling":
                    return session.question == null ? json(200, Map.of()) : json(200, Map.of("question", session.question));
                case "/student-polling/presentationPolling/responses/remotePoll":
                    ResponseDataModel data = mapper.readValue(body, ResponseDataModel.class);
                    session.responses.computeIfAbsent(data.getQuestionId(), id -> new ArrayList<>()).addAll(data.getBundledResponses());
                    for (ResponseModel response : data.getBundledResponses()) {
                        System.out.println("   answer to " + data.getQuestionId() + " from " + response.getDeviceId() + ": " + response.getResponses());
                    }
                    return json(200, Map.of());
                case "/polling-server/continueSession":
                    return json(200, Map.of());
                case "/student-polling/sessions/remotePoll":
                    participants.remove(participant.id);
                    if (participant.webSocket != null) {
                        participant.webSocket.close(1000, "left");
                    }
                    return json(200, Map.of());
                default:
                    return json(404, Map.of("type", "NOT_FOUND"));
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private MockResponse join(String sessionId, String body) throws IOException {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return json(404, Map.of("type", "SESSION_NOT_FOUND"));
        }
        String locationId = mapper.readTree(body).path("locationId").asText();
        for (Participant participant : participants.values()) {
            if (participant.session == session && participant.locationId.equals(locationId)) {
                return json(412, Map.of("type", "PARTICIPANT_ALREADY_IN_SESSION"))
                    .addHeader("Set-Cookie", "participant=" + participant.id + "; Path=/");
            }
        }
        Participant participant = new Participant(locationId, session);
        participants.put(participant.id, participant);
        return json(200, Map.of("responseWareSessionUuid", session.uuid, "presenterId", "presenter-" + session.id))
            .addHeader("Set-Cookie", "participant=" + participant.id + "; Path=/");
    }

    /** Sends one polling message, in a bundle, to every participant of the current session. */
    private void broadcast(Map<String, Object> message) throws IOException {
        String bundle = mapper.writeValueAsString(Map.of("type", "BUNDLE", "id", UUID.randomUUID().toString(),
            "messages", List.of(message)));
        for (Participant participant : participants.values()) {
            if (participant.session == current && participant.webSocket != null) {
                participant.webSocket.send(bundle);
            }
        }
    }

    public synchronized void startSession(String sessionId) {
        current = new Session(sessionId);
        sessions.put(sessionId, current);
    }

    /** Opens the question of a console command (see PresenterHost.question) and gives its id. */
    public synchronized String openQuestion(String command) throws IOException {
        current.question = PresenterHost.question(command, "web-q" + ++questionNumber);
        current.state = "PRESENTATION_POLLING";
        broadcast(Map.of("type", "PRESENTATION_POLLING", "question", current.question));
        return current.question.getId();
    }

    public synchronized void closePoll() throws IOException {
        current.question = null;
        current.state = "POLLING_CLOSED";
        broadcast(Map.of("type", "POLLING_CLOSED"));
    }

    public synchronized void endSession() throws IOException {
        broadcast(Map.of("type", "SESSION_CLOSED"));
        sessions.remove(current.id);
        participants.values().removeIf(participant -> participant.session == current);
    }

    private void command(String line) throws IOException {
        String[] words = line.trim().split("\\s+", 2);
        switch (words[0]) {
            case "start":
                startSession(words[1]);
                System.out.println("session " + words[1] + " started");
                break;
            case "mc":
            case "numeric":
            case "text":
                System.out.println("opened " + openQuestion(line));
                break;
            case "close":
                closePoll();
                break;
            case "end":
                endSession();
                break;
            case "":
                break;
            default:
                System.out.println("commands: start SESSION, mc LIMIT DUPLICATES QUESTION | A=1 answer | B=2 answer ...,"
                    + " numeric QUESTION, text QUESTION, close, end, quit");
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        String trustStore = args.length > 1 ? args[1] : "target/stubs-truststore.p12";
        WebPollingService service = new WebPollingService(port, trustStore);
        System.out.println("web polling service on https://127.0.0.1:" + service.getPort() + ", trust store " + trustStore
            + " (password " + TRUST_STORE_PASSWORD + "); type help");
        PresenterHost.readConsole(service::command);
        service.stop();
        System.exit(0);
    }
}
