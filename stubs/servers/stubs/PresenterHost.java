// Stand-in for the presenter program's TCP host (direct connect) and for the control host of
// silent mode. It speaks TcpMessage's framed protocol, acknowledges and prints every frame it
// receives, and sends the frames typed at its console. Start: see README.md.
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatatec.remotepollclient.models.AnswerModel;
import com.quatatec.remotepollclient.models.GenericPollingMessage;
import com.quatatec.remotepollclient.models.OpenPollingMessage;
import com.quatatec.remotepollclient.models.PollingType;
import com.quatatec.remotepollclient.models.QuestionModel;
import com.quatatec.remotepollclient.models.ResponseType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.ip.messages.TcpMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ConnectionAccepted;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.ControlMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.JoinSession;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.MessageType;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.PollingMessage;
import com.quatatec.remotepollclient.pollinghost.tcpsocket.models.SetChannel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PresenterHost {

    /** One received frame: its type byte, packet id, JSON payload ("" when it has none) and message type. */
    public record Frame(byte type, int packetId, String json, String messageType) {
        Frame(byte type, int packetId, String json) {
            this(type, packetId, json, messageType(type, json));
        }

        private static String messageType(byte type, String json) {
            try {
                return json.isEmpty() ? "ACK" : new ObjectMapper().readTree(json).path(type == 0 ? "type" : "messageType").asText();
            } catch (IOException e) {
                return "?";
            }
        }
    }

    private final ServerSocket serverSocket;
    private final List<Frame> received = new CopyOnWriteArrayList<>();
    private volatile OutputStream out;
    private int packetId = 0;
    private long pollingMessageId = 0;
    private int questionNumber = 0;

    public PresenterHost(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        Thread acceptThread = new Thread(this::acceptClients, "presenter-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public List<Frame> getReceived() {
        return received;
    }

    public void close() throws IOException {
        serverSocket.close();
        dropClient();
    }

    /** Closes the client's socket without a DISCONNECT, as a lost link does. */
    public synchronized void dropClient() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    private void acceptClients() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                System.out.println("client connected from " + socket.getRemoteSocketAddress());
                synchronized (this) {
                    out = socket.getOutputStream();
                }
                Thread reader = new Thread(() -> readFrames(socket), "presenter-read");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads frames of STX, type byte, four hex digits of packet id, JSON and ETX. */
    private void readFrames(Socket socket) {
        try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
            ByteArrayOutputStream frame = null;
            int b;
            while ((b = in.read()) != -1) {
                if (b == TcpMessage.STX) {
                    frame = new ByteArrayOutputStream();
                } else if (b == TcpMessage.ETX && frame != null) {
                    byte[] bytes = frame.toByteArray();
                    handleFrame(new Frame(bytes[0], Integer.parseInt(new String(bytes, 1, 4, StandardCharsets.US_ASCII), 16),
                            new String(bytes, 5, bytes.length - 5, StandardCharsets.UTF_8)));
                    frame = null;
                } else if (frame != null) {
                    frame.write(b);
                }
            }
        } catch (IOException e) {
            // the client went away
        }
        System.out.println("client disconnected");
    }

    private void handleFrame(Frame frame) throws IOException {
        received.add(frame);
        System.out.println("<- " + frame.messageType() + " #" + frame.packetId() + " " + frame.json());
        if (frame.type() != TcpMessage.ACK && frame.packetId() > 0) {
            write(TcpMessage.ackMessage(frame.packetId()));
        }
        if ("CONNECTION_REQUEST".equals(frame.messageType())) {
            sendControl(new ConnectionAccepted());
        }
    }

    private synchronized void write(TcpMessage message) throws IOException {
        if (out == null) {
            System.out.println("no client connected");
            return;
        }
        out.write(message.getBytes());
        out.flush();
    }

    private synchronized int nextPacketId() {
        packetId = packetId >= 65535 ? 1 : packetId + 1;
        return packetId;
    }

    public void sendControl(ControlMessage message) throws IOException {
        write(TcpMessage.controlMessage(message, nextPacketId()));
    }

    public void sendPolling(PollingMessage message) throws IOException {
        message.setId(++pollingMessageId);
        write(TcpMessage.dataMessage(message, nextPacketId()));
    }

    /** Opens the question that a console command describes, e.g. "numeric How many?". */
    public String openQuestion(String command) throws IOException {
        OpenPollingMessage message = new OpenPollingMessage();
        message.setType(MessageType.PRESENTATION_POLLING);
        message.setQuestion(question(command, "q" + ++questionNumber));
        sendPolling(message);
        return message.getQuestion().getId();
    }

    /**
     * Builds the question of a console command: "mc LIMIT DUPLICATES QUESTION | A=1 answer | B=2
     * answer ...", "numeric QUESTION" or "text QUESTION"; any other command gives null.
     */
    public static QuestionModel question(String command, String id) {
        String[] words = command.trim().split("\\s+", 2);
        QuestionModel question = new QuestionModel();
        question.setId(id);
        question.setResponseLimit(1);
        question.setAnswers(new ArrayList<>());
        question.setType(PollingType.TEXT);
        if (words[0].equals("numeric") || words[0].equals("text")) {
            question.setResponseType(words[0].equals("numeric") ? ResponseType.NUMERIC : ResponseType.ALPHA_NUMERIC);
            question.setQuestionText(words[1]);
        } else if (words[0].equals("mc")) {
            String[] head = words[1].split("\\s+", 3);
            String[] parts = head[2].split("\\|");
            question.setType(PollingType.MULTIPLE_CHOICE);
            question.setResponseLimit(Integer.parseInt(head[0]));
            question.setAllowDuplicates(Boolean.parseBoolean(head[1]));
            question.setQuestionText(parts[0].trim());
            for (int i = 1; i < parts.length; i++) {
                String[] answer = parts[i].trim().split("[= ]", 3);
                AnswerModel answerModel = new AnswerModel();
                answerModel.setDisplayValue(answer[0]);
                answerModel.setTransmitValue(answer[1]);
                answerModel.setText(answer.length > 2 ? answer[2] : answer[0]);
                question.getAnswers().add(answerModel);
            }
        } else {
            return null;
        }
        return question;
    }

    public void closePoll() throws IOException {
        GenericPollingMessage message = new GenericPollingMessage();
        message.setType(MessageType.POLLING_CLOSED);
        sendPolling(message);
    }

    private void command(String line) throws IOException {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "mc":
            case "numeric":
            case "text":
                System.out.println("opened " + openQuestion(line));
                break;
            case "close":
                closePoll();
                break;
            case "disconnect":
                ControlMessage disconnect = new ControlMessage();
                disconnect.setMessageType(MessageType.DISCONNECT);
                sendControl(disconnect);
                break;
            case "drop":
                dropClient();
                break;
            case "channel": {
                String[] args = rest.split("\\s+");
                SetChannel setChannel = new SetChannel();
                setChannel.setSerialNumber(args[0]);
                setChannel.setChannel(Integer.parseInt(args[1]));
                sendControl(setChannel);
                break;
            }
            case "join": {
                String[] args = rest.split("\\s+");
                JoinSession joinSession = new JoinSession();
                joinSession.setUrl(args[0]);
                joinSession.setSessionId(args[1]);
                sendControl(joinSession);
                break;
            }
            case "":
                break;
            default:
                System.out.println("commands: mc LIMIT DUPLICATES QUESTION | A=1 answer | B=2 answer ..., numeric QUESTION,"
                        + " text QUESTION, close, disconnect, drop, channel SERIAL CHANNEL, join URL SESSION, quit");
        }
    }

    /** Carries out one line typed at a stand-in's console. */
    interface Console {
        void command(String line) throws IOException;
    }

    /** Hands the console's lines to the stand-in until "quit" or the end of the input. */
    static void readConsole(Console standIn) throws IOException {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("quit")) {
            try {
                standIn.command(line);
            } catch (RuntimeException | IOException e) {
                System.out.println("command failed: " + e);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        PresenterHost host = new PresenterHost(Integer.parseInt(args[0]));
        System.out.println("presenter host listening on port " + host.getPort() + " (type help)");
        readConsole(host::command);
        host.close();
        System.exit(0);
    }
}
