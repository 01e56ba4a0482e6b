/*
 * Stand-in for the game's online leaderboard server, which is not rebuilt here: a plain HTTP
 * server on this machine that answers the four actions HybridServiceClient sends (createAccount,
 * login, reportStats, getLeaderBoard) from what it was sent. Accounts, their PINs and the
 * reported bests and totals are kept in memory only. A new account's PIN is the last four digits
 * of the phone number it was created with.
 *
 * Start: java -cp target/classes LeaderboardServer [port]   (default port 8765)
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class LeaderboardServer {
    /** Tables the client keeps: one per venue and their total. */
    static final int TABLES = 4;
    private static final Pattern BEST = Pattern.compile("\"T-(\\d+)-C-0\":\\[(-?\\d+)\\]");

    private static final class Account {
        final String id;
        final String name;
        final String pin;
        final int[] best = new int[TABLES];
        int games;
        int total;

        Account(String id, String name, String pin) {
            this.id = id;
            this.name = name;
            this.pin = pin;
        }
    }

    private final Map<String, Account> byName = new HashMap<>();
    private final Map<String, Account> byId = new HashMap<>();
    private HttpServer server;

    /** Starts on the port (0 picks a free one) of the loopback address; returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services/hybrid/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        DataOutputStream out = new DataOutputStream(reply);
        // Every request starts with the protocol version, the subtitle and the MIDlet version.
        in.readUTF();
        in.readUTF();
        in.readUTF();
        synchronized (this) {
            switch (action) {
                case "createAccount":
                    createAccount(in, out);
                    break;
                case "login":
                    login(in, out);
                    break;
                case "reportStats":
                    reportStats(in, out);
                    break;
                case "getLeaderBoard":
                    leaderBoard(in, out);
                    break;
                default:
                    refuse(out, 404, "Unknown action " + action);
            }
        }
        byte[] body = reply.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static void refuse(DataOutputStream out, int status, String message) throws IOException {
        out.writeInt(status);
        out.writeUTF(message);
    }

    private void createAccount(DataInputStream in, DataOutputStream out) throws IOException {
        String name = in.readUTF();
        String phone = in.readUTF().replaceAll("[^0-9]", "");
        if (name.isEmpty() || phone.length() < 4) {
            refuse(out, 1, "Enter a name and a phone number.");
        } else if (byName.containsKey(name)) {
            refuse(out, 2, "The name " + name + " is taken.");
        } else {
            Account account = new Account("A" + (byId.size() + 1), name, phone.substring(phone.length() - 4));
            byName.put(name, account);
            byId.put(account.id, account);
            out.writeInt(0);
        }
    }

    private void login(DataInputStream in, DataOutputStream out) throws IOException {
        Account account = byName.get(in.readUTF());
        String pin = in.readUTF();
        if (account == null || !account.pin.equals(pin)) {
            refuse(out, 3, "Wrong name or PIN.");
        } else {
            out.writeInt(0);
            out.writeUTF(account.id);
        }
    }

    private void reportStats(DataInputStream in, DataOutputStream out) throws IOException {
        Account account = byId.get(in.readUTF());
        in.readInt();
        int games = in.readInt();
        int total = in.readInt();
        String json = in.readUTF();
        if (account == null) {
            refuse(out, 4, "Unknown account. Log in again.");
            return;
        }
        account.games += games;
        account.total += total;
        Matcher best = BEST.matcher(json);
        while (best.find()) {
            int table = Integer.parseInt(best.group(1));
            if (table < TABLES) {
                account.best[table] = Math.max(account.best[table], Integer.parseInt(best.group(2)));
            }
        }
        out.writeInt(0);
    }

    private void leaderBoard(DataInputStream in, DataOutputStream out) throws IOException {
        Account account = byId.get(in.readUTF());
        in.readInt();
        in.readInt();
        int first = in.readInt();
        int last = Math.min(in.readInt(), TABLES - 1);
        if (account == null) {
            refuse(out, 4, "Unknown account. Log in again.");
            return;
        }
        out.writeInt(0);
        out.writeUTF(byId.size() + " hosts on the leaderboard");
        out.writeInt(account.games);
        out.writeInt(account.total);
        out.writeInt(0);
        out.writeInt(0);
        for (int table = first; table <= last + 1; table++) {
            writeTable(out, account, table <= last ? table : -1);
        }
        out.writeBoolean(false);
    }

    /** One table's top six as rank, name, best; table -1 is the sum of the venue tables. */
    private void writeTable(DataOutputStream out, Account account, int table) throws IOException {
        List<Account> ranked = new ArrayList<>(byId.values());
        ranked.sort((a, b) -> Integer.compare(score(b, table), score(a, table)));
        int rows = Math.min(6, ranked.size());
        out.writeBoolean(true);
        out.writeInt(rows);
        out.writeInt(3);
        out.writeInt(ranked.size());
        out.writeInt(ranked.indexOf(account) + 1);
        for (int i = 0; i < rows; i++) {
            out.writeUTF(Integer.toString(i + 1));
            out.writeUTF(ranked.get(i).name);
            out.writeUTF(Integer.toString(score(ranked.get(i), table)));
        }
    }

    private static int score(Account account, int table) {
        if (table >= 0) {
            return account.best[table];
        }
        // The last table, all parties, is the game's own sum of the venues.
        int sum = 0;
        for (int venue = 0; venue < TABLES - 1; venue++) {
            sum += account.best[venue];
        }
        return sum;
    }

    public static void main(String[] args) throws IOException {
        int port = new LeaderboardServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Leaderboard stand-in on http://localhost:" + port + "/");
    }
}
