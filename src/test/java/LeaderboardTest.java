import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The online leaderboard against the stand-in server: the game runs with the online preferences
 * of p (tag 3 on, tag 4 the server's address), set before it starts as ResourceLoader sets them.
 */
public class LeaderboardTest {
    static LeaderboardServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new LeaderboardServer();
        int port = server.start(0);
        GameData.onlineEnabled = true;
        GameData.serverUrl = "http://localhost:" + port + "/";
        GameData.hintText = "party";
        GameData.subtitle = "1";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static int state(int index) throws Exception {
        return ((int[]) Harness.get(HybridServiceClient.class, null, "state"))[index];
    }

    /** Waits until the scene shows the screen (and the prompt, for text inputs) built anew. */
    private static void waitScreen(int screen, int prompt) throws Exception {
        Harness.waitFor("leaderboard screen " + screen, () -> ScoresTest.screen() == screen && state(19) == 0
                && (prompt == 0 || state(14) == prompt));
    }

    private static void waitScreen(int screen) throws Exception {
        waitScreen(screen, 0);
    }

    /** Types into the open text input and confirms it with the left soft key. */
    private static void enter(String text) throws Exception {
        GameData.setStringValue(0, text);
        Harness.key(-6);
    }

    /** From the online list, Upload without an account leads to the account choice. */
    private static void uploadWithoutAccount(int choice) throws Exception {
        GameData.selectedRow = 0;
        waitScreen(-1);
        Harness.key('8');
        Harness.key('5');
        waitScreen(8);
        Harness.key(-6);
        waitScreen(-2);
        if (choice == 1) {
            Harness.key('8');
        }
        Harness.key('5');
        waitScreen(8);
        Harness.key(-6);
        waitScreen(-4, choice == 1 ? 162 : 163);
    }

    @Test
    public void createLoginUploadAndSeeTheLeaderboard() throws Exception {
        Party game = Harness.startToMenu("party.jad");
        Harness.key('8');
        Harness.key('5');
        Harness.waitFor("the scores scene", () -> GameData.getStage() == 2);
        // New account: name, then phone digits; the server keeps it with PIN 1234.
        uploadWithoutAccount(0);
        // Multi-tap: a letter, Delete, then the same key again types the letter anew.
        Harness.key('2');
        Harness.waitFor("the delete command", () -> "Delete".equals(Harness.label(false)));
        Harness.key(-7);
        Harness.key('2');
        assertEquals("a", GameData.getStringValue(0));
        enter("Ann");
        waitScreen(-4, 185);
        enter("+44 5551234");
        Harness.waitFor("the new account's message", () -> ScoresTest.screen() == 8 && ScoresTest.text().contains("Ann"));
        Harness.key(-6);
        // Existing account with a wrong PIN: the server's message on the error screen.
        uploadWithoutAccount(1);
        enter("Ann");
        waitScreen(-4, 164);
        enter("9999");
        waitScreen(7);
        assertTrue(ScoresTest.text().contains("Wrong name or PIN."));
        Harness.key(-7);
        // The right PIN logs in, uploads the local bests and shows the leaderboard's tables.
        HybridServiceClient.getScores(1)[0] = 777;
        uploadWithoutAccount(1);
        enter("Ann");
        waitScreen(-4, 164);
        enter("1234");
        waitScreen(-3);
        Harness.key('8');
        Harness.key('5');
        waitScreen(4);
        assertTrue(ScoresTest.text().contains("Ann: 777"));
        // Next shows the following view.
        Harness.key(-6);
        Harness.waitFor("the next table", () -> state(13) == 2);
        assertEquals(2, GameData.getStage());
        // An upload cancelled while the server holds its reply, then sent again: only the new
        // request's reply counts, so its tables show and the upload count grows by one.
        Harness.key(-7);
        waitScreen(-3);
        Harness.key(-7);
        waitScreen(-1);
        int uploads = state(6);
        Thread cancelled;
        Thread current;
        synchronized (server) {
            cancelled = upload();
            Harness.key(-7);
            waitScreen(-1);
            current = upload();
        }
        cancelled.join();
        current.join();
        Harness.waitFor("the last screen of the requests", () -> state(19) == 0);
        assertEquals(-3, ScoresTest.screen());
        assertEquals(uploads + 1, state(6));
    }

    /** From the online list with an account: Upload, until the request's screen shows. */
    private static Thread upload() throws Exception {
        GameData.selectedRow = 1;
        Harness.key('5');
        waitScreen(3);
        Harness.waitFor("the cancel command", () -> "Cancel".equals(Harness.label(false)));
        return (Thread) Harness.get(HybridServiceClient.class, null, "worker");
    }
}
