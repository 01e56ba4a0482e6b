/*
 * Runs a score and leaderboard screen in one of two modes, chosen per instance. Local mode keeps
 * the best row of each score table in the record store and shows it. Online mode manages an
 * account, uploads play counters and downloads leaderboards over HTTP POST. initialize must run
 * first, because it allocates the static state and values slot arrays that every other method and
 * the request thread read and write. A screen is requested by writing a code into state[19], and
 * the next tick builds it through MessageBox and ScriptScreen and records it in state[18]; an OK
 * only sets commandReceived, and the following tick acts on the screen in state[18].
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Implements Runnable so startWorker can run this same instance on the request thread, which
 * therefore shares every static field with the UI callbacks.
 */
public final class HybridServiceClient
  implements Runnable, Actionable
{
  /**
   * This is read per instance from GameData.onlineEnabled when the object is built, while every
   * other field is static and shared.
   */
  private boolean localMode = !GameData.onlineEnabled;
  private static ScriptScreen screen;
  private static CanvasHost canvas;
  private static GameMIDlet midlet;
  /**
   * Commands currently registered on the canvas; each screen change unregisters them before
   * building new ones.
   */
  private static Command[] commands;
  /**
   * Set by an OK command or a FIRE/5 key, then consumed and cleared by the next tick.
   */
  private static boolean commandReceived;
  /**
   * Per-table resource ids from the midlet: index 0 is the table title and the entries after it
   * are column headings, so a table has length - 1 score columns.
   */
  private static int[][] rowKeys;
  /**
   * Indexed [table][slot][column]; slot 0 holds the best row and slot 1 the row it displaced or
   * the latest lower one.
   */
  private static int[][][] scores;
  /**
   * Numbered slots: [0] table count, [1] columns per table, [2]-[5] ints from the leaderboard
   * reply, [6] counter set by login and reportStats, [7] and [8] games and total not yet reported,
   * [9] request step, [12] last reply status, [13] selected page, [14] prompt title id, [15]
   * screen after message 8, [16] step passed on leaving, [17] BACK target, [18] current screen,
   * [19] requested screen (0 none), [20] pending leave, [21] and [22] table range for
   * getLeaderBoard.
   */
  private static int[] state;
  /**
   * Slots: [0] downloaded footer text, [1] player name, [2] second field of createAccount, [3]
   * token from the server (empty means no account), [4] second field of login, [5]-[7] and
   * [12]-[13] fixed request fields set in initialize, [10] last server error text, [11] text for
   * the next panel.
   */
  private static String[] values;
  /**
   * The thread whose requests are current; run compares itself against it to tell whether it was
   * cancelled or replaced.
   */
  private static Thread worker;
  /**
   * When set, message screen 8 offers only OK; it is set after a successful createAccount.
   */
  private static boolean skipCancel;
  /**
   * True until a leaderboard is downloaded; after that, the extra pages state[0] and state[0] + 1
   * follow the table pages.
   */
  private static boolean singleTable = true;
  /**
   * Set by CANCEL while a request runs and reset by run when it starts.
   */
  private static boolean aborted;
  /**
   * Online rendering happens only while this is true; tick clears it after building a screen, and
   * commands and the end of run set it again.
   */
  private static boolean redraw = true;
  /**
   * Downloaded text indexed [block][row][column]; block i below state[0] belongs to table i, and
   * block state[0] is shown on page state[0].
   */
  private static String[][][] rowNames;
  /**
   * Per downloaded block: [0] row count, [1] column count, and [2] and [3], the two ints filled
   * into formatted string 175.
   */
  private static int[][] rowInfo;
  /**
   * Local mode only: the name stored with each slot of each table.
   */
  private static String[][] names = null;
  /**
   * Local mode: the last submitted row, kept for a later insert under a typed name.
   */
  private static int[] currentScores;
  /**
   * Local mode: set to 2 on submission and lowered to 1 by insertScore when the row becomes the
   * best.
   */
  private static int rank;
  private static boolean rankKnown;
  /**
   * Indexed by the request step in state[9]; the name is appended to serviceUrl to form the
   * request URL.
   */
  private static final String[] actionPaths = { "", "createAccount", "login", "reportStats", "getLeaderBoard", "createValidatedAccount", "findAccountByPhoneNumber" };
  private static final String serviceUrl = GameData.serverUrl + "services/hybrid/";

  public final void initialize(GameMIDlet game, ScriptScreen menu, CanvasHost host)
  {
    midlet = game;
    screen = menu;
    canvas = host;
    // The sizes are fixed: 23 int slots and 15 string slots, as listed on the state and values
    // fields.
    state = new int[23];
    values = new String[15];
    state[16] = 4;
    state[20] = 0;
    if (this.localMode) {
      rowKeys = midlet.getScoreTables();
      names = new String[rowKeys.length][2];
      // Columns are the table's ids minus its title, so rowKeys[0] = {title, a, b} gives 2; a
      // table with only a title still gets one column.
      int i = rowKeys[0].length - 1;
      if (i == 0)
        i = 1;
      currentScores = new int[i];
      scores = new int[rowKeys.length][2][i];
      try {
        DataInputStream stream;
        // The reader is opened only to test that the record exists; loadState reopens it.
        if ((stream = GameData.openReader("ml")) != null) {
          stream.close();
          GameData.flushRecordStore();
          loadState();
          return;
        }
        // No stored record yet: every slot is seeded with zero and the fixed default name, then
        // written, so the next start takes the load branch.
        GameData.flushRecordStore();
        values[1] = "SUMEA";
        for (int j = 0; j < scores.length; j++) {
          for (int k = 0; k < scores[j].length; k++) {
            names[j][k] = "SUMEA";
            for (int m = 0; m < scores[j][k].length; m++)
              scores[j][k][m] = 0;
          }
        }
        saveState();
      }
      catch (Exception e) {
      }
    }
    else {
      // An empty name and token mean no account; onEnter then offers account creation or login.
      values[0] = "";
      values[11] = "";
      values[3] = "";
      values[1] = "";
      // values[12], values[6] and the MIDlet version open every request body in run.
      values[12] = "73";
      values[13] = "yes";
      values[5] = "" + GameData.hintText;
      values[6] = "" + GameData.subtitle;
      values[7] = ResourceLoader.getString(189) + "-" + ResourceLoader.getString(190);
      rowKeys = midlet.getScoreTables();
      state[0] = rowKeys.length;
      state[1] = (rowKeys[0].length - 1);
      scores = new int[state[0]][2][state[1]];
      // One rowInfo row per table plus one for the extra block at index state[0].
      rowInfo = new int[state[0] + 1][4];
      // state[21] and state[22] are the first and last table index sent with getLeaderBoard; with
      // 3 tables they are 0 and 2.
      state[21] = 0;
      state[22] = (state[0] - 1);
      loadState();
    }
  }

  /**
   * Records a finished game and returns 1 when the row became the best for its table, or 2
   * otherwise. Table -1 instead adds row[0] to the running total and counts one game; both are
   * sent with, and reset by, the next accepted reportStats.
   */
  public final int submitScore(int table, int[] row)
  {
    if (table == -1) {
      state[8] += row[0];
      state[7] += 1;
      saveState();
      return 1;
    }
    // Local: rank starts at 2, insertScore drops it to 1 when the row beats the stored best, and
    // screen 44 then shows the table with a rank line.
    if (this.localMode) {
      rankKnown = true;
      rank = 2;
      for (int i = 0; i < row.length; i++)
        currentScores[i] = row[i];
      state[13] = table;
      if (currentScores[0] > scores[table][0][0])
        insertScore(currentScores, "SUMEA");
      state[19] = 44;
      return rank;
    }
    // Online, only column 0 is compared. Example: best {50, 3} and row {70, 1} give slot 1 = {50,
    // 3} and slot 0 = {70, 1}.
    for (int j = 0; j < 1; j++)
      if (row[0] > scores[table][j][0]) {
        for (int k = 0; k < state[1]; k++) {
          // Slot 0's value in column k must move to slot 1 before the next line overwrites it.
          for (int m = 1; m > j; m--)
            scores[table][m][k] = scores[table][(m - 1)][k];
          scores[table][j][k] = row[k];
        }
        saveState();
        state[13] = table;
        return 1;
      }
    return 2;
  }

  /**
   * Builds any requested screen and then handles one queued OK, both on the calling thread. Key
   * handlers, commands and the worker only set flags and slots. Online, a screen and a queued OK
   * can both be handled in the same call, rendering first.
   */
  public final void tick(int delta, int totalTime)
  {
    if (this.localMode) {
      // A nonzero state[19] is a screen request; updateMenu builds it and records it in state[18].
      if (state[19] != 0) {
        updateMenu();
        state[19] = 0;
      }
      if (commandReceived) {
        // OK on the name prompt (46) stores the typed name and inserts the pending score under it.
        // On the table list (45), GameData.selectedRow carries the chosen index.
        switch (state[18]) {
        case 46:
          state[19] = 44;
          values[1] = GameData.getStringValue(0);
          insertScore(currentScores, values[1]);
          break;
        case 45:
          state[13] = GameData.selectedRow;
          state[19] = 42;
        }
        commandReceived = false;
        return;
      }
      // With nothing queued, the screen animates and handles its own input.
      screen.tick(delta, totalTime);
      return;
    }
    // Screens that run requests while it is still working are shown only after it sets redraw at
    // its end.
    if ((state[19] != 0) && (redraw))
    {
      // This uses the same monitor as run's reply handling, so building a screen does not
      // interleave with it.
      synchronized (this) {
        if (commands != null) {
          for (int j = 0; j < commands.length; j++)
            canvas.unregisterCommand(commands[j]);
        }
        commands = null;
        int k = 0;
        int j;
        int m;
        // Each case picks the title id k, the text in values[11], the commands and the BACK/CANCEL
        // target in state[17]. Negative codes are lists or prompts built here; the others become
        // text panels after the switch.
        switch (state[19]) {
        case -1:
          // Four rows with a token and three without; without one, j - 1 is 2, the same index as
          // the account row.
          j = !values[3].equals("") ? 4 : 3;
          commands = new Command[2];
          commands[0] = new Command(ResourceLoader.getString(4), Command.OK, 1);
          commands[1] = new Command(ResourceLoader.getString(7), Command.BACK, 1);
          MessageBox.beginList(j, null, ResourceLoader.getString(151), 0);
          MessageBox.addItem(0, null, ResourceLoader.getString(152), 0);
          MessageBox.addItem(1, null, ResourceLoader.getString(154), 0);
          MessageBox.addItem(2, null, ResourceLoader.getString(157) + " (" + values[1] + ")", 0);
          MessageBox.addItem(j - 1, null, ResourceLoader.getString(155), 0);
          screen.enter(0, j, commands);
          GameData.selectedRow = 0;
          state[17] = 2;
          break;
        // Page index: below state[0] is a table, and state[0] and state[0] + 1 are pages that
        // exist only after a download.
        case 4:
          if (state[13] < state[0])
            k = rowKeys[state[13]][0];
          else if (state[13] == state[0])
            k = 178;
          else
            k = 179;
          values[11] = buildStatusText();
          // OK is offered only when there is more than one page to step through (see the handling
          // of 4 below).
          if ((state[0] > 1) || (!singleTable)) {
            commands = new Command[2];
            commands[0] = new Command(ResourceLoader.getString(180), Command.OK, 1);
            commands[1] = new Command(ResourceLoader.getString(7), Command.BACK, 1);
            state[17] = -3;
          }
          else {
            commands = new Command[1];
            commands[0] = new Command(ResourceLoader.getString(7), Command.BACK, 1);
            state[17] = -1;
          }
          break;
        // Confirmation screen; its OK clears the stored account (see case 5 below).
        case 5:
          commands = new Command[2];
          commands[0] = new Command(ResourceLoader.getString(5), Command.OK, 1);
          commands[1] = new Command(ResourceLoader.getString(7), Command.BACK, 1);
          k = 176;
          state[17] = -1;
          values[11] = ResourceLoader.getString(177);
          break;
        // Progress panel requested by run; its CANCEL abandons the worker through commandAction.
        case 3:
          commands = new Command[1];
          commands[0] = new Command(ResourceLoader.getString(8), Command.CANCEL, 1);
          k = 158;
          values[11] = ResourceLoader.getString(159);
          state[17] = -1;
          break;
        // Codes 1 and 2 schedule leaving this screen; applyPendingStage carries it out.
        case 1:
          state[20] = 1;
          break;
        case 2:
          state[20] = 2;
          break;
        // Account choice: row 1 leads to the login prompts and row 0 to creating a new account.
        case -2:
          commands = new Command[2];
          commands[0] = new Command(ResourceLoader.getString(4), Command.OK, 1);
          commands[1] = new Command(ResourceLoader.getString(7), Command.BACK, 1);
          MessageBox.beginList(2, null, ResourceLoader.getString(151), 0);
          MessageBox.addItem(0, null, ResourceLoader.getString(169), 0);
          MessageBox.addItem(1, null, ResourceLoader.getString(170), 0);
          screen.enter(0, 2, commands);
          GameData.selectedRow = 0;
          state[17] = -1;
          break;
        // Table list; after a download it has two extra rows for pages state[0] and state[0] + 1.
        case -3:
          if (!singleTable)
            j = state[0] + 2;
          else
            j = state[0];
          commands = new Command[2];
          commands[0] = new Command(ResourceLoader.getString(4), Command.OK, 1);
          commands[1] = new Command(ResourceLoader.getString(7), Command.BACK, 1);
          MessageBox.beginList(j, null, ResourceLoader.getString(151), 0);
          for (m = 0; m < state[0]; m++)
            MessageBox.addItem(m, null, ResourceLoader.getString(rowKeys[m][0]), 0);
          if (!singleTable) {
            MessageBox.addItem(state[0], null, ResourceLoader.getString(178), 0);
            MessageBox.addItem(state[0] + 1, null, ResourceLoader.getString(179), 0);
          }
          screen.enter(0, j, commands);
          // Pre-selects the page last shown.
          GameData.selectedRow = state[13];
          state[17] = -1;
          break;
        // Message screen; OK goes on to state[15], and BACK goes to 2, which leaves the screen.
        case 8:
          k = 167;
          state[17] = 2;
          if (skipCancel) {
            commands = new Command[1];
            commands[0] = new Command(ResourceLoader.getString(5), Command.OK, 1);
          }
          else {
            commands = new Command[2];
            commands[0] = new Command(ResourceLoader.getString(5), Command.OK, 1);
            commands[1] = new Command(ResourceLoader.getString(7), Command.BACK, 1);
          }
          break;
        case 6:
          k = 155;
          values[11] = ResourceLoader.getFormattedString(156, new String[] { ResourceLoader.getString(0) });
          commands = new Command[1];
          commands[0] = new Command(ResourceLoader.getString(7), Command.BACK, 1);
          state[17] = -1;
          break;
        // Error panel: the server message in values[11], if any, follows the fixed text after a
        // blank line, and null from a failed request counts as empty.
        case 7:
          k = 160;
          if (values[11] == null)
            values[11] = "";
          if (values[11] == "")
            values[11] = ResourceLoader.getString(161);
          else
            values[11] = ResourceLoader.getString(161) + "\\n\\n" + values[11];
          state[17] = -1;
          commands = new Command[1];
          commands[0] = new Command(ResourceLoader.getString(7), Command.BACK, 1);
          break;
        // Text prompt titled by the id in state[14], which also picks the prefill: the current
        // name for 162 and 163, a fixed prefix plus GameData.phonePrefix for 185, and empty
        // otherwise.
        case -4:
          MessageBox.beginPanel(null, ResourceLoader.getString(state[14]), 0, 0, 0, -1, -1);
          commands = new Command[2];
          commands[0] = new Command(ResourceLoader.getString(5), Command.OK, 1);
          commands[1] = new Command(ResourceLoader.getString(7), Command.BACK, 1);
          if ((state[14] == 162) || (state[14] == 163)) {
            GameData.setStringValue(0, values[1]);
            screen.enter(3, 0, commands);
          }
          else if (state[14] == 185) {
            GameData.setStringValue(0, ResourceLoader.getString(184) + (GameData.phonePrefix == null ? "" : GameData.phonePrefix));
            screen.enter(3, 1, commands);
          }
          else
          {
            GameData.setStringValue(0, "");
            screen.enter(3, 1, commands);
          }
          state[17] = -1;
        }

        // List screens only reset scrolling, code 2 gets no panel, and every other code becomes a
        // text panel titled k that shows values[11].
        if (state[19] < 0)
          MessageBox.scroll(0);
        else if (state[19] != 2) {
          screen.enter(1, 1, commands);
          MessageBox.beginPanel(null, ResourceLoader.getString(k), 0, 0, 0, -1, -1);
          MessageBox.setText(values[11]);
        }
        // values[11] is consumed once shown, and state[19] is cleared so the screen is built only
        // once.
        values[11] = "";
        state[18] = state[19];
        redraw = false;
        state[19] = 0;
      }
    }
    // Handles one queued OK on the screen in state[18]; j is the list row selected there.
    if (commandReceived) {
      int j = GameData.selectedRow;
      switch (state[18]) {
      case 4:
        // Steps to the next page and wraps. Example with 3 tables: before a download 2 wraps to 0;
        // after one, pages run 0 to 4 and 4 wraps to 0.
        state[13] += 1;
        if ((state[13] >= state[0]) && (singleTable) || (state[13] >= state[0] + 2))
          state[13] = 0;
        state[19] = 4;
        break;
      case 8:
        state[19] = state[15];
        break;
      case -3:
        state[19] = 4;
        state[13] = j;
        break;
      case -2:
        // Login path: message 174, then prompt 162 for the name, then prompt 164, then request
        // step 2.
        if (j == 1)
        {
          state[19] = 8;
          values[11] = ResourceLoader.getString(174);
          state[15] = -4;
          state[14] = 162;
        } else {
          // New-account path: the stored account is dropped first, then prompt 163 asks for the
          // name and 185 for the second field before request step 1.
          state[6] = 0;
          values[4] = "";
          values[3] = (values[2] = "");
          saveState();
          state[19] = 8;
          values[11] = ResourceLoader.getString(186);
          state[15] = -4;
          state[14] = 163;
        }
        break;
      case -4:
        // Each prompt stores its text from GameData.getStringValue(0) and either chains to the
        // next prompt or starts the worker.
        switch (state[14]) {
        case 185:
          values[2] = GameData.getStringValue(0);
          state[9] = 1;
          startWorker();
          break;
        case 162:
          values[1] = GameData.getStringValue(0);
          state[19] = -4;
          state[14] = 164;
          break;
        case 164:
          values[4] = GameData.getStringValue(0);
          state[9] = 2;
          startWorker();
          break;
        case 163:
          values[1] = GameData.getStringValue(0);
          state[19] = -4;
          state[14] = 185;
        }

        break;
      // Main list: row 0 browses tables, row 1 uploads counters or first asks for an account, row
      // 2 with an account asks to clear it, and the last row shows the info panel.
      case -1:
        if (j == 0) {
          singleTable = true;
          if (state[0] > 1)
            state[19] = -3;
          else
            state[19] = 4; 
        }
        else if (j == 1) {
          if (values[3].equals("")) {
            skipCancel = false;
            values[11] = ResourceLoader.getString(168);
            state[19] = 8;
            state[15] = -2;
          }
          else {
            state[9] = 3;
            startWorker();
          }
        } else if ((j == 2) && (!values[3].equals("")))
          state[19] = 5;
        else
          state[19] = 6; 
        break;
      // Confirmed: the token and login field are forgotten, the name is kept, and the main list
      // returns.
      case 5:
        state[6] = 0;
        values[4] = "";
        values[3] = "";
        saveState();
        state[19] = -1;
      }
      // Online, every handled OK allows the next requested screen to be built.
      redraw = true;
      commandReceived = false;
      return;
    }
    screen.tick(delta, totalTime);
  }

  /**
   * GameData int 11 is a one-shot flag, cleared once read. Outside local mode, when the flag is
   * not set, the user is asked for an account if values[3] is empty; otherwise stats are uploaded
   * directly.
   */
  public final void onEnter() {
    if (this.localMode) {
      if (GameData.getIntValue(11) == 1) {
        rankKnown = false;
        state[19] = 45;
        GameData.setIntValue(11, 0);
      }
    }
    else {
      if (GameData.getIntValue(11) == 1) {
        // state[16] = 4 is the secondary step handed to ScriptScreen when this screen is left.
        state[16] = 4;
        state[19] = -1;
        GameData.setIntValue(11, 0);
      } else if (values[3].equals("")) {
        skipCancel = false;
        values[11] = ResourceLoader.getString(168);
        state[19] = 8;
        state[15] = -2;
      } else {
        state[9] = 3;
        startWorker();
      }
      redraw = true;
    }
  }

  /**
   * A nonzero state[20] means leave for that step. Outside local mode, the leaderboard data and
   * commands are dropped first.
   */
  public final void applyPendingStage() {
    if (this.localMode) {
      if (state[20] != 0) {
        ScriptScreen.setSecondaryStep(state[16]);
        screen.advance(state[20]);
        state[20] = 0;
      }
    } else if (state[20] != 0) {
      // Dropping the downloaded text and footer lets the System.gc call below reclaim them.
      rowNames = null;
      values[0] = (values[10] = null);
      if (commands != null) {
        for (int j = 0; j < commands.length; j++)
          canvas.unregisterCommand(commands[j]);
      }
      commands = null;
      ScriptScreen.setSecondaryStep(state[16]);
      screen.advance(state[20]);
      state[20] = 0;
      System.gc();
    }
  }

  /**
   * All drawing goes through MessageBox, which holds whatever list or panel was last built.
   */
  public final void paintScreen(Graphics graphics)
  {
    MessageBox.paint(graphics);
  }

  /**
   * FIRE or 5 counts as OK. Online it queues a command except in text prompts (-4, -5), where the
   * screen gets the key. Locally only the table list (45) reacts, the name prompt (46) takes the
   * key as input, and other screens drop it.
   */
  public final void keyPressed(int keyCode, int gameAction)
  {
    if (this.localMode) {
      if (((keyCode == Canvas.KEY_NUM5) || (gameAction == Canvas.FIRE)) && (state[18] != 46)) {
        if (state[18] == 45)
          commandReceived = true;
      }
      else
        screen.keyPressed(keyCode, gameAction);
    }
    else
    {
      if (((keyCode != Canvas.KEY_NUM5) && (gameAction != Canvas.FIRE)) || (state[18] == -4) || (state[18] == -5))
        screen.keyPressed(keyCode, gameAction);
      else
        commandReceived = true;
    }
  }

  public final void keyReleased(int keyCode, int gameAction)
  {
  }

  /**
   * BACK and CANCEL go to the screen in state[17], and OK sets commandReceived for the next tick.
   * While a text prompt is open (-4, -5, or 46 in local mode), CANCEL is passed to the screen.
   */
  public final void commandAction(Command command)
  {
    if (this.localMode) {
      switch (command.getCommandType()) {
      case Command.BACK:
      case Command.CANCEL:
        if (state[18] == 46)
          screen.commandAction(command);
        else
          state[19] = state[17];
        return;
      case Command.OK:
        commandReceived = true;
        return;
      default:
        return;
      }
    }
    switch (command.getCommandType()) {
    case Command.BACK:
      // BACK also resets the page index, so browsing starts at the first table next time.
      state[13] = 0;
      state[19] = state[17];
      break;
    case Command.CANCEL:
      if ((state[18] == -4) || (state[18] == -5))
      {
        screen.commandAction(command);
      } else {
        if (worker != null) {
          aborted = true;
          worker = null;
        }
        state[19] = state[17];
      }
      break;
    case Command.OK:
      commandReceived = true;
    }

    redraw = true;
  }

  /**
   * Table -1 returns the unreported total in a new array; any other table returns its slot-0 array
   * itself, so a caller writing into it changes the stored scores.
   */
  public static int[] getScores(int table)
  {
    if (table == -1) {
      return new int[] { state[8] };
    }
    return scores[table][0];
  }

  /**
   * Each start replaces worker, so an older run still in progress sees it is no longer current and
   * stops after its pending request.
   */
  private void startWorker()
  {
    worker = new Thread(this);
    worker.start();
  }

  /**
   * Builds the stats payload from slot 0 of each table. Example with one table and one column
   * whose best is 120: {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[120]}]}}.
   */
  private static String toJson()
  {
    StringBuffer json = new StringBuffer();
    json.append("{");
    for (int i = 0; i < state[0]; i++) {
      if (i > 0)
        json.append(",");
      json.append("\"T-" + i + "\":{\"key\":\"T-" + i + "-C-0\",\"order\":\"d\",\"table\":[");
      for (int j = 0; j < state[1]; j++) {
        if (j > 0)
          json.append(",");
        json.append("{\"T-" + i + "-C-" + j + "\":[" + scores[i][0][j] + "]}");
      }
      json.append("]}");
    }
    json.append("}");
    return json.toString();
  }

  /**
   * Runs on the worker thread. It requests the progress screen and deactivates the canvas,
   * performs the chained requests, then reactivates the canvas and sets redraw so tick shows the
   * screen left in state[19].
   */
  public final void run()
  {
    HttpConnection connection = null;
    DataInputStream reply = null;
    ByteArrayOutputStream body = null;
    DataOutputStream out = null;
    // The last server error is cleared, so an exception without an error reply leaves the error
    // panel with only its fixed text.
    values[10] = null;
    aborted = false;
    state[19] = 3;
    canvas.setActive(false);
    // Each pass sends the request named by state[9] and then sets state[9] to the next step, or to
    // 0 to stop. login, createValidatedAccount and findAccountByPhoneNumber (2, 5, 6) chain to
    // reportStats (3), which chains to getLeaderBoard (4). Because 0 ends the loop, actionPaths[0]
    // is never requested.
    // A request that was cancelled leaves the loop, and state[9], to the worker started after it.
    while (state[9] != 0 && worker == Thread.currentThread()) {
      try {
        connection = (HttpConnection)Connector.open(serviceUrl + actionPaths[state[9]]);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("Accept-Language", ResourceLoader.getString(189));
        body = new ByteArrayOutputStream();
        // The body is built in memory first so Content-Length can be set before the output stream
        // opens.
        DataOutputStream request = new DataOutputStream(body);
        // Every body starts with these three strings; the fields after them depend on the step.
        request.writeUTF(values[12]);
        request.writeUTF(values[6]);
        request.writeUTF(midlet.getAppProperty("MIDlet-Version"));
        switch (state[9]) {
        case 5:
        // Steps 1 and 5 send the same fields.
        case 1:
          request.writeUTF(values[1]);
          request.writeUTF(values[2]);
          request.writeUTF(ResourceLoader.getString(189));
          request.writeUTF(values[7]);
          request.writeUTF(values[5]);
          request.writeUTF(values[13]);
          break;
        case 2:
          request.writeUTF(values[1]);
          request.writeUTF(values[4]);
          request.writeUTF(values[5]);
          break;
        case 3:
          request.writeUTF(values[3]);
          request.writeInt(state[6]);
          request.writeInt(state[7]);
          request.writeInt(state[8]);
          request.writeUTF(toJson());
          break;
        case 4:
          request.writeUTF(values[3]);
          // getLeaderBoard sends the fixed 5 and 1, then the first and last table index from
          // state[21] and state[22].
          request.writeInt(5);
          request.writeInt(1);
          request.writeInt(state[21]);
          request.writeInt(state[22]);
          break;
        }

        try
        {
          request.close();
        }
        catch (IOException e)
        {
        }

        connection.setRequestProperty("Content-Length", "" + body.toByteArray().length);
        out = connection.openDataOutputStream();
        out.write(body.toByteArray());
        try {
          body.close();
        } catch (IOException e) {
        }
        try {
          out.close();
        } catch (IOException e) {
        }
        reply = connection.openDataInputStream();
        synchronized (this) {
          // A CANCEL command sets aborted and drops worker while a request runs. Checking both
          // under the same monitor discards the reply and ends the loop, also when a new request
          // has started since and reset aborted.
          if (!aborted && worker == Thread.currentThread()) {
            state[12] = reply.readInt();
            // Status 0 is success, and for reportStats 11 is accepted as well.
            if ((state[12] == 0) || ((state[9] == 3) && (state[12] == 11))) {
              switch (state[9]) {
              case 1:
                saveState();
                skipCancel = true;
                state[15] = -1;
                state[19] = 8;
                values[11] = ResourceLoader.getFormattedString(166, new String[] { values[1] });
                state[9] = 0;
                break;
              case 2:
              case 5:
              case 6:
                // The reply carries the token, which is stored before chaining to reportStats so
                // that request can send it.
                state[6] = 1;
                values[3] = reply.readUTF();
                saveState();
                state[9] = 3;
                break;
              case 3:
                // Accepted games and total are zeroed so they are not sent again; status 11
                // restarts state[6] at 1 instead of incrementing it.
                state[7] = 0;
                state[8] = 0;
                if (state[12] == 11)
                  state[6] = 0;
                state[6] += 1;
                saveState();
                state[9] = 4;
                break;
              case 4:
                // Reply layout: footer text, four ints, then blocks, each preceded by a true flag
                // and ended by a false one.
                values[0] = reply.readUTF();
                state[5] = reply.readInt();
                state[4] = reply.readInt();
                state[2] = reply.readInt();
                state[3] = reply.readInt();
                int i = 0;

                rowNames = new String[state[0] + 1][6][state[1] + 2];
                while (reply.readBoolean()) {
                  if (i >= rowInfo.length || i >= rowNames.length)
                    throw new IOException();
                  int rowCount = reply.readInt();
                  int columnCount = reply.readInt();
                  int rowExtra3 = reply.readInt();
                  int rowExtra2 = reply.readInt();
                  // Counts are checked against the allocated 6 rows and state[1] + 2 columns
                  // before any string is read into them.
                  if ((rowCount < 0) || (rowCount > rowNames[i].length) || (columnCount < 0) || (columnCount > rowNames[i][0].length))
                    throw new IOException();
                  rowInfo[i][0] = rowCount;
                  rowInfo[i][1] = columnCount;
                  rowInfo[i][3] = rowExtra3;
                  rowInfo[i][2] = rowExtra2;
                  for (int j = 0; j < rowInfo[i][0]; j++)
                    for (int k = 0; k < rowInfo[i][1]; k++)
                      rowNames[i][j][k] = reply.readUTF();
                  i++;
                }
                saveState();
                // Table pages and the two extra pages become browsable, and the table list is
                // shown next; without a break, default ends the chain.
                singleTable = false;
                state[19] = -3;
              default:
                state[9] = 0;
              }
            }
            else {
              // Any other status carries a message, which is shown on error panel 7.
              values[10] = reply.readUTF();
              state[19] = 7;
              values[11] = values[10];
              state[9] = 0;
            }
          }
          else if (worker == Thread.currentThread())
            state[9] = 0;
        }
      }
      catch (Exception e) {
        synchronized (this) {
          // Status 100 or 200 from the last reply read clears the stored token and login field.
          if (!aborted && worker == Thread.currentThread())
            if ((state[12] == 100) || (state[12] == 200)) {
              values[3] = (values[4] = "");
              saveState();
            }
          state[19] = 7;
          values[11] = values[10];
        }
        if (worker == Thread.currentThread())
          state[9] = 0;
      }
      // Reply and connection are closed after every pass, successful or not; reply may still be
      // null, which the catch absorbs.
      try {
        reply.close();
      }
      catch (Exception e) {
      }
      reply = null;
      try {
        connection.close();
      }
      catch (Exception e) {
      }
      connection = null;
    }
    canvas.setActive(true);
    redraw = true;
    MessageBox.scroll(0);
    if (worker == Thread.currentThread())
      worker = null;
    System.gc();
  }

  /**
   * Builds the text for page state[13]. Before a download it shows the local best row, the column
   * headings and the unreported total. After a download it shows the downloaded rows of a table or
   * of the extra block, or the player page with the name and state[5] and state[4]; each of these
   * ends with the footer values[0].
   */
  private static String buildStatusText()
  {
    StringBuffer text = new StringBuffer("");
    if (singleTable) {
      for (int j = 0; j < 1; j++) {
        for (int k = 0; k < state[1]; k++) {
          text.append(" ");
          text.append(midlet.getLabel(scores[state[13]][j][k]));
          text.append(" ");
        }
        text.append("\\n");
      }
      // Headings appear only when a table has more than one column.
      if (state[1] > 1) {
        text.append("\\n");
        text.append(ResourceLoader.getString(181));
        text.append("\\n");

        for (int k = 1; k <= state[1]; k++) {
          text.append("  ");
          text.append(ResourceLoader.getString(rowKeys[state[13]][k]));
        }
      }

      text.append("\\n\\n");
      text.append(ResourceLoader.getString(171));
      text.append(": ");
      text.append(state[8]);
    } else if (state[13] < state[0]) {
      for (int i = 0; i < rowInfo[state[13]][0]; i++) {
        text.append(rowNames[state[13]][i][0]);
        text.append(". ");
        text.append(rowNames[state[13]][i][1]);
        text.append(": ");
        // Columns from 2 on go through midlet.getLabel when they parse as int and are shown as
        // sent otherwise; "1200" is labelled, "abc" stays as it is.
        for (int m = 2; m < rowInfo[state[13]][1]; m++)
          try {
            int n = Integer.parseInt(rowNames[state[13]][i][m]);
            text.append(midlet.getLabel(n));
          } catch (NumberFormatException e) {
            text.append(rowNames[state[13]][i][m]);
          }
        text.append("\\n");
      }

      if (state[1] > 1) {
        text.append(ResourceLoader.getString(181));
        text.append("\\n");
        for (int k = 1; k <= state[1]; k++) {
          text.append("  ");
          text.append(ResourceLoader.getString(rowKeys[state[13]][k]));
        }
      }

      text.append("\\n\\n");
      // The block's two extra ints fill formatted string 175, with [2] first.
      text.append(ResourceLoader.getFormattedString(175, new String[] { "" + rowInfo[state[13]][2], "" + rowInfo[state[13]][3] }));
      text.append("\\n\\n");
      text.append(values[0]);
    }
    else if (state[13] == state[0]) {
      for (int i = 0; i < rowInfo[state[13]][0]; i++) {
        text.append(rowNames[state[13]][i][0]);
        text.append(". ");
        text.append(rowNames[state[13]][i][1]);
        text.append(": ");
        for (int m = 2; m < rowInfo[state[13]][1]; m++)
          try {
            int n = Integer.parseInt(rowNames[state[13]][i][m]);
            text.append(midlet.getLabel(n));
          } catch (NumberFormatException e) {
            text.append(rowNames[state[13]][i][m]);
          }
        text.append("\\n");
      }
      text.append("\\n");
      text.append(ResourceLoader.getFormattedString(175, new String[] { "" + rowInfo[state[0]][2], "" + rowInfo[state[0]][3] }));
      text.append("\\n\\n");
      text.append(values[0]);
    } else {
      text.append(ResourceLoader.getString(182));
      text.append(": ");
      text.append(values[1]);
      text.append("\\n\\n");
      text.append(ResourceLoader.getString(0));
      text.append(" ");
      text.append(ResourceLoader.getString(172));
      text.append(": ");
      text.append(state[5]);
      text.append("\\n");
      text.append(ResourceLoader.getString(173));
      text.append(": ");
      text.append(state[4]);
      text.append("\\n\\n");
      text.append(values[0]);
    }
    return text.toString();
  }

  /**
   * Local counterpart of the online rendering: it builds the screen for state[19], sets the BACK
   * target in state[17] and records the screen in state[18].
   */
  private void updateMenu()
  {
    if (commands != null) {
      for (int i = 0; i < commands.length; i++)
        canvas.unregisterCommand(commands[i]);
      commands = null;
    }
    if (state[19] == 45) {
      // With one table the list is skipped: table 0 is selected and this method recurses once to
      // show it.
      if (rowKeys.length != 1) {
        int i = rowKeys.length;
        MessageBox.beginList(i, null, ResourceLoader.getString(204), 0);
        for (int j = 0; j < i; j++)
          MessageBox.addItem(j, null, ResourceLoader.getString(rowKeys[j][0]), 0);
        state[17] = 2;
        commands = new Command[2];
        commands[0] = new Command(ResourceLoader.getString(4), Command.OK, 1);
        commands[1] = new Command(ResourceLoader.getString(7), Command.BACK, 1);
        screen.enter(0, i, commands);
      } else {
        state[13] = 0;
        state[19] = 42;
        updateMenu();
      }
    } else if (state[19] == 46) {
      MessageBox.beginPanel(null, ResourceLoader.getString(206), 0, 0, 0, -1, -1);
      GameData.setStringValue(0, values[1]);
      commands = new Command[1];
      commands[0] = new Command(ResourceLoader.getString(5), Command.OK, 1);
      screen.enter(3, 0, commands);
    } else if (state[19] == 42) {
      state[17] = 2;
      MessageBox.beginPanel(null, ResourceLoader.getString(rowKeys[state[13]][0]), 0, 0, 0, -1, -1);
      MessageBox.setText(buildScoreText());
      commands = new Command[1];
      commands[0] = new Command(ResourceLoader.getString(7), Command.BACK, 1);
      screen.enter(1, 1, commands);
    } else if (state[19] == 44) {
      state[17] = 2;
      MessageBox.beginPanel(null, ResourceLoader.getString(rowKeys[state[13]][0]), 0, 0, 0, -1, -1);
      MessageBox.setText(buildScoreText());
      commands = new Command[1];
      commands[0] = new Command(ResourceLoader.getString(7), Command.BACK, 1);
      screen.enter(1, 1, commands);
    }

    // BACK from a table view returns to the list when there are several tables and otherwise
    // leaves the screen (2).
    if (state[19] == 42)
      if (rowKeys.length != 1)
        state[17] = 45;
      else
        state[17] = 2;
    if (state[19] == 2)
      state[20] = 2;
    if (state[19] == 1)
      state[20] = 1;
    state[18] = state[19];
  }

  /**
   * Text for the local table view: a rank line only right after a submission, column headings when
   * the table has more than one column, then the stored best row through midlet.getLabel.
   */
  private static String buildScoreText()
  {
    StringBuffer text = new StringBuffer();
    if ((rank <= 1) && (rankKnown)) {
      text.append(ResourceLoader.getFormattedString(199, new String[] { "" + rank }) + "\\n");
    } else if (rankKnown) {
      text.append(ResourceLoader.getFormattedString(200, new String[] { "1" }) + "\\n");
    }if (rowKeys[state[13]].length > 2) {
      text.append("  ");
      for (int i = 1; i < rowKeys[state[13]].length; i++) {
        text.append(ResourceLoader.getString(rowKeys[state[13]][i]) + "  ");
      }
      text.append("\\n");
    }
    for (int j = 0; j < 1; j++) {
      for (int k = 0; k < scores[state[13]][j].length; k++) {
        text.append("  " + midlet.getLabel(scores[state[13]][j][k]));
      }
      if (j < 0) {
        text.append("\\n");
      }
    }
    // Clearing rankKnown means a later visit to the table shows no rank line.
    rankKnown = false;
    return text.toString();
  }

  /**
   * Puts row into the selected table under name. If it beats the best in column 0, the old best
   * moves to slot 1 and rank drops by one; otherwise it replaces slot 1. The stored row is a copy,
   * so later changes to currentScores do not reach it.
   */
  private void insertScore(int[] row, String name) {
    int[] copy = new int[row.length];
    for (int i = 0; i < row.length; i++)
      copy[i] = row[i];
    int j = 0;
    // Single pass: the table keeps the top entry and the one below it.
    for (int k = 0; k >= 0; k--) {
      if (row[0] > scores[state[13]][0][0]) {
        // Slot 1 takes over slot 0's array itself, not a copy of it.
        scores[state[13]][1] = scores[state[13]][0];
        names[state[13]][1] = names[state[13]][0];
        scores[state[13]][0] = copy;
        names[state[13]][0] = name;
        rank -= 1;
        j = 1;
      }

      if ((row[0] <= scores[state[13]][0][0]) && (j == 0)) {
        scores[state[13]][1] = copy;
        names[state[13]][1] = name;
      }
    }
    saveState();
  }

  /**
   * Reads record "ml" in the layout saveState writes for the current mode, so the two methods must
   * change together. Any exception, such as from a missing or short record, is swallowed and
   * leaves the fields as they were.
   */
  private void loadState() {
    try {
      DataInputStream stream = GameData.openReader("ml");
      if (this.localMode) {
        values[1] = stream.readUTF();
        for (int i = 0; i < rowKeys.length; i++) {
          // Local mode stores only slot 0 and its name for each table.
          for (int j = 0; j < 1; j++) {
            names[i][j] = stream.readUTF();
            for (int k = 0; k < scores[i][j].length; k++)
              scores[i][j][k] = stream.readInt();
          }
        }
      }
      else {
        state[6] = stream.readInt();
        state[7] = stream.readInt();
        state[8] = stream.readInt();
        values[1] = stream.readUTF();
        values[3] = stream.readUTF();
        for (int i = 0; i < state[0]; i++) {
          // scores[0].length is the slot count, 2, so both slots of every table are read here,
          // unlike local mode.
          for (int j = 0; j < scores[0].length; j++)
            for (int k = 0; k < state[1]; k++)
              scores[i][j][k] = stream.readInt();
        }
      }
      stream.close();
      GameData.flushRecordStore();
    }
    catch (Exception e) {
    }
  }

  /**
   * Rewrites record "ml" for the current mode. Online it stores the counters state[6] to state[8],
   * the name, the token, then both slots of every table column by column; locally it stores the
   * player name, then each table's slot-0 name and row. Write failures are ignored.
   */
  private void saveState() {
    try {
      DataOutputStream stream = GameData.openWriter("ml");
      if (this.localMode) {
        stream.writeUTF(values[1]);
        for (int i = 0; i < rowKeys.length; i++) {
          for (int j = 0; j < 1; j++) {
            stream.writeUTF(names[i][j]);
            for (int k = 0; k < scores[i][j].length; k++)
              stream.writeInt(scores[i][j][k]);
          }
        }
      }
      else {
        stream.writeInt(state[6]);
        stream.writeInt(state[7]);
        stream.writeInt(state[8]);
        stream.writeUTF(values[1]);
        stream.writeUTF(values[3]);
        for (int i = 0; i < state[0]; i++) {
          for (int j = 0; j < scores[0].length; j++)
            for (int k = 0; k < state[1]; k++)
              stream.writeInt(scores[i][j][k]);
        }
      }
      stream.close();
      GameData.flushRecordStore();
    }
    catch (Exception e) {
    }
  }
}
