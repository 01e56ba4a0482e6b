/*
 * Runs a data-driven menu and dialogue screen whose scenes are records in a 615-byte resource that
 * the constructor loads once. loadStep moves a shared reader to a scene record and decides what
 * comes next. tick later calls loadScreen, which reads the rest of that record into rows, commands
 * and message-box content. Key and command callbacks only set pending flags or edit the text
 * buffer, and tick applies those flags, running each row's bit-mask operations through runOps.
 * Stage changes wait in quitPending and resultCode until applyPendingStage passes them to
 * GameData.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptScreen implements Screen {

    /**
     * Cleared by the bit-0 operation just before it ends the MIDlet from scene 24, scene 25 or a
     * jump to step 26.
     */
    public static boolean playing = true;
    /**
     * Nine ints read from the resource header right after the scene offset table, exposed through
     * getStageOffsets.
     */
    private static int[] stageOffsets;

    static {
        // The assignment runs in a static initializer that comes before the field declaration,
        // which Java permits for a plain assignment, so the constructor can fill all ten slots.
        keyLabels = new String[10];
    }

    /**
     * One row of 8 ints per visible entry: [0] flag or option-selector index, [1] target step, [2]
     * operation mask, [3] option count, [4] first label index, [5] parameter byte count, [6] first
     * value index, [7] kind (0 active, 1 hidden, any other value shown but not selectable).
     */
    private static int[][] entries;
    /**
     * Option labels for every cycling entry, laid out one after another; each entry finds its
     * block through entries[row][4].
     */
    private static String[] labels;
    /**
     * Parameter bytes for all entries, read as pairs of (int-value index, value) by operation bit
     * 5.
     */
    private static int[] values;
    private static int entryCount;
    private static byte[] data;
    /**
     * Step loaded by advance(1). An entry's target in text and panel screens also defaults to it.
     */
    private static int primaryStep;
    /**
     * Step loaded by Back, by select in mode 2, by advance(2), and by moving down on the last page
     * in mode 2.
     */
    private static int secondaryStep;
    /**
     * Screen kind from the scene record: 0 list, 1 panel with text, 2 paged message, 3 text entry,
     * and 4 to 6 set a result code without building a screen.
     */
    private static int mode;
    private static DataInputStream reader;
    /**
     * Set by loadStep; tick reacts to it by calling loadScreen, which reads from wherever loadStep
     * left the reader.
     */
    private static boolean initPending;
    private static boolean selectPressed;
    private static boolean backPending;
    private static int moveDelta;
    private static int sideDelta;
    private static CanvasHost canvas;
    private static Command[] commands;
    /**
     * Stage change waiting for applyPendingStage, with resultCode as the stage to set.
     */
    private static boolean quitPending;
    private static int resultCode;

    /**
     * Text being typed in mode 3. It never holds more than 20 characters.
     */
    private StringBuffer inputBuffer;

    /**
     * Digit of the last multi-tap key, or -1 when the next key press must start a new character.
     */
    private int lastKey;

    private int charIndex;

    /**
     * Countdown after a key press. When it reaches 0 the character being tapped is committed.
     */
    private int idleTimer;

    /**
     * True once the idle commit has run, so tick does not redraw every frame.
     */
    private boolean noInputYet;

    private int fieldIndex;

    /**
     * In text entry, 1 makes digits type themselves, and 0 cycles each key through its keyLabels
     * entry.
     */
    private int caseMode;

    private Command secondaryCommand;

    /**
     * Ten multi-tap character sets, one per digit key.
     */
    private static String[] keyLabels;

    public ScriptScreen(CanvasHost host) {
        this.lastKey = -1;
        this.noInputYet = true;
        try {
            canvas = host;
            // The whole resource is copied into data so that each later loadStep can reread it
            // from the start through a new in-memory stream.
            reader = new DataInputStream(getClass().getResourceAsStream("m"));
            data = new byte[615];
            reader.readFully(data);
            reader.close();
            reader = new DataInputStream(new ByteArrayInputStream(data));
            stageOffsets = new int[9];
            int flagCount;
            // Header: a count byte, then one 16-bit offset per scene. The table is skipped here
            // and read again by loadStep. The count also sizes the per-scene saved cursor rows.
            readValue(-(flagCount = readValue(2)) << 1);
            int slot = 0;
            do {
                if (slot >= 9) break;
                stageOffsets[slot] = readValue(4);
                ++slot;
            } while (true);
            // Skips a block whose byte length is given by the short in front of it.
            readValue(-readValue(3));
            slot = 0;
            do {
                if (slot >= 10) break;
                StringBuffer buffer = new StringBuffer();
                // Each label is a length byte followed by that many one-byte character codes.
                int len = readValue(2);
                for (int ch = 0; ch < len; ++ch) {
                    buffer.append((char) readValue(2));
                }
                keyLabels[slot] = buffer.toString();
                ++slot;
            } while (true);
            reader.close();
            reader = null;
            GameData.sceneRows = new int[flagCount];
            // Scene 4 is the first one shown.
            loadStep(4);
            return;
        } catch (Exception e1) {
            // Any read failure leaves the screen partly set up without reporting an error.
            return;
        }

    }

    public static int[] getStageOffsets(){
    	// Returns the array itself, so callers share it with this class.
    	return ScriptScreen.stageOffsets;
    }

    /**
     * Opens a screen without reading a scene record. In mode 3 the entryCount argument is used as
     * the case mode, and the text edits field 0.
     */
    public final void enter(int mode, int entryCount, Command[] commandList) {
        ScriptScreen.mode = mode;
        ScriptScreen.entryCount = entryCount;
        GameData.selectedRow = 0;
        if(ScriptScreen.mode == 3) {
            secondaryCommand = new Command(ResourceLoader.getString(183), Command.CANCEL, 1);
            caseMode = entryCount;
            fieldIndex = 0;
            String s = GameData.getStringValue(0);
            inputBuffer = new StringBuffer();
            if(s != null)
                inputBuffer.append(s);
            // The trailing underscore acts as a cursor mark for the next character.
            MessageBox.setText(inputBuffer.toString() + "_");
        }
        commands = commandList;
        if(commandList != null)
            updateCommands();
    }

    /**
     * Finds a scene record by scene id, following mode-7 branches. It leaves the reader just after
     * the two step bytes so that loadScreen can continue from there.
     */
    private void loadStep(int level) {
        reader = new DataInputStream(new ByteArrayInputStream(data));
        // Skips 2*level-1 bytes so the next short is this scene's table entry. For level 4 it
        // skips 7 bytes and reads bytes 7-8, then jumps ahead by that offset.
        readValue(-((level << 1) - 1));
        readValue(-readValue(3));
        // Mode 7 is a branch record: after one unused byte it reads an int-value index, skips as
        // many bytes as that value, and reads the scene id to load there.
        if((mode = readValue(2)) == 7) {
            readValue(2);
            readValue(-GameData.getIntValue(readValue(2)));
            loadStep(readValue(2));
        } else {
            primaryStep = readValue(2);
            secondaryStep = readValue(2);
            switch(mode) {
                case 4:
                    resultCode = 1;
                    break;

                case 5:
                    resultCode = 2;
                    break;

                case 6:
                    resultCode = 3;
                    break;

                // Only real screens set initPending. Modes 4-6 just report results 1-3.
                default:
                    resultCode = 0;
                    initPending = true;
                    break;
            }
            // A stage change is only applied in applyPendingStage, so the quit request is kept
            // pending until then.
            if(GameData.getStage() != resultCode) {
                GameData.redrawPending = false;
                quitPending = true;
            }
            // Set here so that loadScreen and updateCommands, which check the scene id, see the
            // new scene.
            GameData.setSceneId(level);
        }
        // Removes the old screen's commands before the new ones are built. After a mode-7
        // recursion, commands is already null.
        if(commands != null) {
            for(int idx = 0; idx < commands.length; idx++)
                if(commands[idx] != null)
                    canvas.unregisterCommand(commands[idx]);

        }
        commands = null;
        secondaryCommand = null;
    }

    /**
     * Reads the rest of the scene record that loadStep positioned the reader at. The field order
     * below has to match the resource byte for byte.
     */
    private void loadScreen() {
        int itemCount;
        int labelIndex;
        int valueIndex;
        int layout = readValue(2);
        int titleKey = readValue(3);
        // Text and panel screens use this single row as their only entry.
        entries = new int[1][8];
        if(mode == 2) {
            // Paged messages return right after setting their text, before the reader is closed,
            // the cursor is restored and commands are placed.
            MessageBox.beginBox(20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, layout, new int[] {
                -1, -1, -1
            });
            MessageBox.setText(ResourceLoader.getString(titleKey));
            return;
        }
        int imageId = readValue(4);
        int entry = 0;
        Image image = ResourceLoader.loadImage(imageId);
        String text = ResourceLoader.getString(titleKey);
        // A nonzero signed flag byte drops the title text and keeps only the image.
        if(readValue(1) != 0)
            text = null;
        int commandCount;
        commands = new Command[commandCount = readValue(2)];
        for(int ch = 0; ch < commandCount; ch++)
            commands[ch] = new Command(ResourceLoader.getString(readValue(3)), readValue(2), 1);

        if(mode == 0) {
            entryCount = 0;
            // In scene 21 the list record is not read, so the screen has no rows.
            if(GameData.getSceneId() != 21) {
                MessageBox.beginList(itemCount = readValue(2), image, text, layout);
                // Rows are indexed by entryCount, which counts only visible entries, so hidden
                // ones leave no gap in either the array or the MessageBox.
                entries = new int[itemCount][8];
                labels = new String[readValue(2)];
                values = new int[readValue(2)];
                labelIndex = 0;
                valueIndex = 0;
                for(int index = 0; index < itemCount; index++) {
                    int flagId = readValue(2);
                    int kind;
                    // A nonzero kind byte means the kind comes from a flag. For example, a flag
                    // value of 1 hides the entry.
                    if((kind = readValue(2)) != 0)
                        kind = GameData.getFlagValue(flagId);
                    entries[entryCount][7] = kind;
                    if(kind != 1) {
                        entries[entryCount][0] = flagId;
                        String label = ResourceLoader.getString(readValue(3));
                        Image itemImage = ResourceLoader.loadImage(readValue(4));
                        entries[entryCount][1] = readValue(2);
                        entries[entryCount][2] = readValue(2);
                        int subCount = readValue(2);
                        entries[entryCount][3] = subCount;
                        entries[entryCount][4] = labelIndex;
                        if(subCount > 0) {
                            // With options present, column 0 becomes the int-value index that
                            // stores the chosen option, and that value picks the label shown.
                            entries[entryCount][0] = readValue(2);
                            int firstIndex = labelIndex + GameData.getIntValue(entries[entryCount][0]);
                            for(int n = 0; n < subCount; n++) {
                                // Each option label has the form base + " [option]".
                                labels[labelIndex] = label + " [" + ResourceLoader.getString(readValue(3)) + "]";
                                labelIndex++;
                            }

                            label = labels[firstIndex];
                        }
                        int paramCount = readValue(2);
                        entries[entryCount][5] = paramCount;
                        entries[entryCount][6] = valueIndex;
                        if(paramCount > 0) {
                            for(int index2 = 0; index2 < paramCount; index2++) {
                                values[valueIndex] = readValue(2);
                                valueIndex++;
                            }

                        }
                        MessageBox.addItem(entryCount, itemImage, label, kind);
                        entryCount++;
                    } else {
                        // Skip the record of a hidden entry
                        readValue(-8);
                        int paramCount;
                        // The count byte here is what a visible entry reads as its option count.
                        // Skipping 2n plus 1 when n>0 covers the n option shorts and the selector
                        // byte, so n=3 skips 7 bytes.
                        readValue(-(((paramCount = readValue(2)) << 1) + Math.min(1, paramCount)));
                        // Then skips the parameter bytes, whose count comes first.
                        readValue(-readValue(2));
                    }
                }

            }
        } else {
            String text2 = null;
            if(mode == 3) {
                secondaryCommand = new Command(ResourceLoader.getString(183), Command.CANCEL, 1);
                fieldIndex = readValue(2);
                caseMode = readValue(2);
                String flagLabel = GameData.getStringValue(fieldIndex);
                inputBuffer = new StringBuffer();
                if(flagLabel != null)
                    inputBuffer.append(flagLabel);
                text2 = inputBuffer.toString();
                noInputYet = false;
            } else
            if(mode == 1)
                text2 = ResourceLoader.getString(readValue(3));
            // Column 6 stays 0, so operation bit 5 reads this screen's pairs from the start of
            // values.
            entries[0][7] = 0;
            entries[0][1] = primaryStep;
            entries[0][2] = readValue(2);
            int valueCount = readValue(2);
            entries[0][5] = valueCount;
            values = new int[valueCount << 1];
            for(int ch = 0; ch < valueCount; ch++)
                values[ch] = readValue(2);

            MessageBox.beginPanel(image, text, layout, 0, 0, -1, -1);
            MessageBox.setText(text2);
        }
        try {
            reader.close();
        } catch(Exception e1) {}
        reader = null;
        // Restores the cursor this scene last had; scene ids start at 1, so sceneRows[id - 1] is
        // its slot.
        GameData.selectedRow = GameData.sceneRows[GameData.getSceneId() - 1];
        updateCommands();
        MessageBox.scroll(0);
    }

    /**
     * Places the screen's commands, using the scene-5 variant in scene 5. While mode-3 text is
     * non-empty, Back is hidden and the Cancel command is shown so that it deletes characters
     * instead.
     */
    private void updateCommands() {
        if(secondaryCommand != null)
            canvas.unregisterCommand(secondaryCommand);
        for(int idx = 0; idx < commands.length; idx++) {
            if(GameData.getSceneId() == 5)
                canvas.clearCommandSlot(commands[idx], true);
            else
                canvas.clearCommandSlot(commands[idx], false);
            if(mode != 3 || inputBuffer.length() == 0 || commands[idx].getCommandType() != Command.BACK)
                if(GameData.getSceneId() == 5)
                    canvas.placeCommand(commands[idx], true);
                else
                    canvas.placeCommand(commands[idx], false);
        }

        if(mode == 3 && inputBuffer.length() != 0)
            canvas.registerCommand(secondaryCommand);
    }

    // Each set bit of the mask, from the highest down, selects one operation
    private void runOps(int remaining) {
        // weight is 2^bit, and the mask is reduced as each bit is handled. Mask 5 runs bit 2 and
        // then bit 0. Going high to low means values set by bits 5 and 2 are stored before bit 0
        // loads a step, whose mode-7 branch reads int values.
        for(int bit = 7; bit >= 0; bit--) {
            int weight = 1;
            for(int n = 0; n < bit; n++)
                weight <<= 1;

            if(remaining >= weight) {
                int target;
                // In scene 5, a row with no target step jumps to scene 25.
                if((target = entries[GameData.selectedRow][1]) == 0 && GameData.getSceneId() == 5)
                    target = 25;
                switch(bit) {
                    case 0:
                        if(GameData.getSceneId() == 24) {
                            playing = false;
                            GameMIDlet midlet = GameMIDlet.getInstance();
                            resultCode = 4;
                            quitPending = true;
                            try {
                                midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
                                midlet.notifyDestroyed();
                            } catch(Exception e1) {
                            }
                        } else {
                            // Scene 24 falls through and keeps looping after requesting the
                            // platform page, but this branch returns right away.
                            if(GameData.getSceneId() == 25 || target == 26) {
                                playing = false;
                                GameMIDlet midlet = GameMIDlet.getInstance();
                                resultCode = 4;
                                quitPending = true;
                                try {
                                    midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
                                    midlet.notifyDestroyed();
                                } catch(Exception e1) {
                                }
                                return;
                            } else {
                                // A scene entered by a jump starts with its cursor on the first
                                // row.
                                GameData.sceneRows[target - 1] = 0;
                                loadStep(target);
                            }
                        }
                        break;

                    case 1:
                        resultCode = 4;
                        quitPending = true;
                        break;

                    case 2:
                    {
                        int newIndex;
                        // Wraps within the option count. With 3 options, 2+1 gives 0, and 0-1
                        // gives -1 % 3 = -1, which becomes 2.
                        if((newIndex = (GameData.getIntValue(entries[GameData.selectedRow][0]) + sideDelta) % entries[GameData.selectedRow][3]) < 0)
                            newIndex = entries[GameData.selectedRow][3] - 1;
                        GameData.setIntValue(entries[GameData.selectedRow][0], newIndex);
                        // Rewrites the row's label in place to show the newly chosen option.
                        MessageBox.addItem(GameData.selectedRow, null, labels[entries[GameData.selectedRow][4] + newIndex], 0);
                        MessageBox.scroll(0);
                        break;
                    }

                    case 5:
                    {
                        int count = entries[GameData.selectedRow][5];
                        int start = entries[GameData.selectedRow][6];
                        // count is a byte count, so the loop runs once per pair. With 4 bytes,
                        // values[s] is set to values[s+1] and values[s+2] to values[s+3].
                        for(int i = 0; i < count; i += 2)
                            GameData.setIntValue(values[start + i], values[start + i + 1]);

                        break;
                    }

                    default:
                        break;
                }
                remaining -= weight;
            }
        }

    }

    /**
     * Clears the stage, then follows the primary (1) or secondary (2) step. Other values only
     * clear the stage.
     */
    public final void advance(int step) {
        GameData.setStage(0);
        switch(step) {
            case 2:
                loadStep(secondaryStep);
                break;

            case 1:
                loadStep(primaryStep);
                break;
        }
    }

    public final void applyPendingStage() {
        if(quitPending) {
            MessageBox.activate();
            GameData.setStage(resultCode);
            quitPending = false;
        }
    }

    public final void onEnter() {
    }

    /**
     * Applies input gathered since the last frame, in a fixed order: idle commit, scene build,
     * vertical move, option change, select, then back.
     */
    public final void tick(int elapsed, int totalTime) {
        idleTimer -= elapsed;
        // Clamped at 0 so the commit condition stays true once the time runs out.
        idleTimer = Math.max(0, idleTimer);
        if(idleTimer == 0 && !noInputYet && mode == 3 && inputBuffer.length() < 20) {
            lastKey = -1;
            // The cursor mark is shown only when case mode is 0.
            if(caseMode == 0)
                MessageBox.setText(inputBuffer.toString() + "_");
            else
                MessageBox.setText(inputBuffer.toString());
            MessageBox.scroll(0);
            noInputYet = true;
        }
        if(initPending) {
            loadScreen();
            initPending = false;
            // Input pressed while the previous screen was up is thrown away.
            selectPressed = false;
            sideDelta = 0;
            moveDelta = 0;
        }
        if(moveDelta != 0) {
            if(mode == 0) {
                // Moves are ignored at either end of the list instead of wrapping.
                if(GameData.selectedRow + moveDelta >= 0 && GameData.selectedRow + moveDelta < entryCount) {
                    GameData.selectedRow += moveDelta;
                    MessageBox.scroll(moveDelta);
                    GameData.sceneRows[GameData.getSceneId() - 1] = GameData.selectedRow;
                }
            } else
            if(mode == 2 && moveDelta == 1 && MessageBox.isAtLastPage()) {
                MessageBox.activate();
                loadStep(secondaryStep);
            } else {
                MessageBox.scroll(moveDelta);
            }
            moveDelta = 0;
        }
        if(sideDelta != 0) {
            // Left/right change the option only on active rows whose mask is exactly 4, so they
            // cannot trigger navigation.
            if(mode == 0 && GameData.selectedRow < entries.length && entries[GameData.selectedRow][2] == 4 && entries[GameData.selectedRow][7] == 0)
                runOps(4);
            sideDelta = 0;
        }
        if(selectPressed) {
            selectPressed = false;
            if(mode == 2) {
                MessageBox.activate();
                loadStep(secondaryStep);
            } else
            if(entries[GameData.selectedRow][7] == 0)
                if(entries[GameData.selectedRow][2] == 4) {
                    // Select on a cycling row steps forward, as if right had been pressed.
                    sideDelta = 1;
                    runOps(entries[GameData.selectedRow][2]);
                    sideDelta = 0;
                } else {
                    runOps(entries[GameData.selectedRow][2]);
                }
        }
        if(backPending) {
            loadStep(secondaryStep);
            backPending = false;
        }
    }

    public final void paintScreen(Graphics graphics) {
        MessageBox.paint(graphics);
    }

    /**
     * Key events only record intent or edit text. tick acts on the intent later.
     */
    public final void keyPressed(int keyCode, int gameAction) {
        if(mode == 3) {
            if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                int digit = keyCode - Canvas.KEY_NUM0;
                if(caseMode == 1)
                    editInput((char)(digit + Canvas.KEY_NUM0));
                else
                if(digit == lastKey) {
                    // Pressing the same key again cycles through its characters. If the label has
                    // 4 characters, index 3 wraps to 0.
                    charIndex = (charIndex + 1) % keyLabels[digit].length();
                    inputBuffer.setCharAt(inputBuffer.length() - 1, keyLabels[digit].charAt(charIndex));
                    GameData.setStringValue(fieldIndex, inputBuffer.toString());
                } else {
                    charIndex = 0;
                    editInput(keyLabels[digit].charAt(charIndex));
                }
                // The first character typed swaps Back for Cancel.
                if(inputBuffer.length() == 1)
                    updateCommands();
                lastKey = digit;
                // Starts the commit countdown in the units tick receives.
                idleTimer = 1200;
                MessageBox.setText(inputBuffer.toString());
                MessageBox.scroll(0);
            } else
            if(keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                // Pound or Down commits the pending character right away.
                idleTimer = 0;
                lastKey = -1;
            }
            noInputYet = false;
            // Key code -8 deletes the last character when there is text.
            if(keyCode == -8 && mode == 3 && inputBuffer.length() != 0) {
                editInput('\0');
                return;
            }
        } else {
            if(keyCode == Canvas.KEY_NUM2) {
                moveDelta = -1;
                return;
            }
            if(keyCode == Canvas.KEY_NUM8) {
                moveDelta = 1;
                return;
            }
            if(keyCode == Canvas.KEY_NUM5) {
                selectPressed = true;
                return;
            }
            if(keyCode == Canvas.KEY_NUM4) {
                sideDelta = -1;
                return;
            }
            if(keyCode == Canvas.KEY_NUM6) {
                sideDelta = 1;
                return;
            }
            // Other number keys are dropped here, before the game-action checks, so that they
            // never act as directions.
            if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR)
                return;
            if(gameAction == Canvas.UP) {
                moveDelta = -1;
                return;
            }
            if(gameAction == Canvas.DOWN) {
                moveDelta = 1;
                return;
            }
            if(gameAction == Canvas.FIRE) {
                selectPressed = true;
                return;
            }
            if(gameAction == Canvas.LEFT) {
                sideDelta = -1;
                return;
            }
            if(gameAction == Canvas.RIGHT)
                sideDelta = 1;
        }
    }

    public final void keyReleased(int keyCode, int gameAction) {
    }

    public final void commandAction(Command command) {
        switch(command.getCommandType()) {
            case Command.BACK:
                // Back is acted on only in list, panel and text-entry screens.
                if(mode != 0 && mode != 1 && mode != 3)
                    break;
                backPending = true;
                return;

            case Command.CANCEL:
                // While text is typed, Cancel deletes one character. With an empty buffer it does
                // nothing.
                if(mode == 3 && inputBuffer.length() != 0) {
                    editInput('\0');
                    return;
                }
                break;

            case Command.OK:
                selectPressed = true;
                return;

            case Command.HELP:
            case Command.STOP:
            default:
                break;

            case Command.EXIT:
                // Mask 2 runs only bit 1, which queues a quit with result code 4.
                runOps(2);
                break;
        }
    }

    /**
     * A NUL character means delete. Otherwise the character is appended, or once the buffer holds
     * 20 characters it replaces the last one. Every change is saved to the string field straight
     * away.
     */
    private void editInput(char ch) {
        if(ch == 0) {
            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
            // The next key press starts a new character instead of changing the one before.
            lastKey = -1;
            noInputYet = false;
            // Emptying the buffer puts Back in place of Cancel again.
            if(inputBuffer.length() == 0)
                updateCommands();
        } else
        if(inputBuffer.length() < 20)
            inputBuffer.append(ch);
        else
            inputBuffer.setCharAt(inputBuffer.length() - 1, ch);
        GameData.setStringValue(fieldIndex, inputBuffer.toString());
    }

    // Sizes 1 to 4 read a value of that kind; any other size skips -size bytes
    private static int readValue(int size) {
        // Read errors, including running past the end of data, are swallowed and return 0.
        int value = 0;
        try {
            switch(size) {
                case 1:
                    // Signed byte (size 1), unsigned byte (2), signed short (3), int (4).
                    // readValue(-7) skips 7 bytes.
                    value = reader.readByte();
                    break;

                case 2:
                    value = reader.readUnsignedByte();
                    break;

                case 3:
                    value = reader.readShort();
                    break;

                case 4:
                    value = reader.readInt();
                    break;

                case 5:
                    reader.skipBytes(-size);
                    break;

                case 6:
                case 7:
                default:
                    reader.skipBytes(-size);
                    break;
            }
        } catch(Exception e1) {
        }
        return value;
    }

    /**
     * Overrides the step used by Back and by the mode-2 continue, until the next loadStep reads a
     * new one.
     */
    public static void setSecondaryStep(int value){
    	secondaryStep = value;
    }
}
