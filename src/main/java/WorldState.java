/*
 * Simulates a turn-based economy in which money-like values are stored in 8-bit fixed point.
 * readHeader loads shared tuning constants and an event table. readState or readUnits loads
 * per-game unit definitions, totals and slot states, and writeState writes them back in the layout
 * readUnits expects. Each advanceTurn call sums the interpolated income, upkeep and capacity of
 * the units in 22 slots, updates income, budget, cash and stress, rolls table-driven random events
 * into an eight-entry FIFO queue, and runs at most one queued command, returning it as {command,
 * argument}. A single seeded generator drives every random choice, so the same seed, data and call
 * order replay the same game.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class WorldState {
    // Money-like values are kept as fixed point with 8 fractional bits.
    private int cash;
    private int income;
    private int budget;
    /**
     * Set from the summed unit upkeep on each turn. It is not part of the saved totals, so after a
     * load it keeps its previous value until the next advanceTurn.
     */
    private int expenses;
    /**
     * Clamped to 0..2560000 unless disableCaps was called; getStress reports it in whole points.
     */
    private int stress;

    /**
     * Indexed by the unit in slot 6: an empty slot gives index 0 (400), and units 12 to 15 give
     * indices 1 to 4. The chosen cost sets the budget cap and the threshold for type 1 events.
     */
    public static final int[] TIER_COSTS = {400, 700, 900, 1400, 2500};

    /**
     * A FIFO of up to eight pending commands held in parallel id and argument arrays. enqueue
     * drops new entries when it is full, and advanceTurn pops at most one entry per call.
     */
    private int queueSize = 0;
    private int[] queueIds = new int[8];
    private int[] queueArgs = new int[8];

    /**
     * Loaded by readHeader and shared by every instance. Each row holds an event type, a selection
     * weight used by command 13, a chance or scale value compared against a draw in 0..65535, and
     * a signed window or threshold. eventParams holds the command id and argument to enqueue.
     */
    private static int[][] eventTable;
    private static int[][] eventParams;

    /**
     * Reused by every advanceTurn call, so a caller that keeps the returned array sees it
     * overwritten on the next turn.
     */
    private int[] result = new int[2];

    /**
     * Reset to 0 on each turn and set to 1 or 2 by type 3 events. When several fire, the last one
     * in table order wins.
     */
    public int eventFlag;
    private boolean capsDisabled;

    /**
     * One row per slot: [0] the occupying unit id or -1, [1] turns elapsed, [2] total turns or -1
     * for open-ended, [3] the length of the rising phase, [4] the length of the blend phase, and
     * [5] to [7] the starting income, upkeep and capacity that interpolate works from.
     */
    private int[][] unitStates;
    /**
     * One row per unit id: [0] cost in whole units, [1] slot index, [2]/[3], [4]/[5] and [6]/[7]
     * the start and end income, upkeep and capacity, [8] and [9] the phase lengths, [10] the
     * random extra turns (-1 for open-ended), [11] the command queued on completion, and [12] the
     * done flag.
     */
    private int[][] unitDefs;

    /**
     * incomeScale, taxRate, decayRate, cashRate and moraleRate are applied as value * rate >> 8.
     * baseline is subtracted from income before moraleRate is applied.
     */
    private static int incomeScale;

    private static int taxRate;
    private static int decayRate;
    private static int cashRate;
    private static int moraleRate;
    private static int baseline;

    /**
     * Slots 0 through 7, the only slots that commands 2, 14 and 8 may clear.
     */
    private static final int[] slotIds = {0, 1, 2, 3, 4, 5, 6, 7};

    // Groups of related unit ids, filled on construction.
    private static final int[][] unitGroups = new int[48][];

    /**
     * Income from the previous turn in fixed point, kept so that type 2 and type 3 events can
     * react to the change.
     */
    public int lastIncome;
    /**
     * Set for one turn by type 2 events and cleared before each event pass.
     */
    private boolean specialA;
    private boolean specialB;
    /**
     * Whole points in 0..100. It regenerates by 5 per turn unless spendEnergy was called since the
     * last turn, and higher energy lowers type 0 event chances.
     */
    private int energy;
    private boolean energySpent;

    /**
     * Income multiplier in tenths, where 10 is neutral. Event 49 raises it and event 51 lowers it,
     * but never below 10.
     */
    private int gameSpeed = 10;
    /**
     * Unit ids whose income is scaled by currentWeights[i + 1]. Index 0 of the weight arrays
     * belongs to no unit and absorbs whatever is left of the 256 total.
     */
    private int[] boostedUnits;
    private int[] targetWeights;
    private int[] prevWeights;
    private int[] currentWeights;
    /**
     * Turns since the last rebuildWeights, 0 to 44 when the blend step reads it.
     */
    private int phase;
    /**
     * Demo timer bounds in milliseconds; 0 means the timer has not started.
     */
    private long startTime = 0;
    private long deadline = 0;
    public boolean timedOut = false;

    private int seed = 0;

    /**
     * Fills the shared unitGroups so that every id in a group maps to the same array, allocates
     * zeroed definitions, empties all slots and builds the weights.
     */
    public WorldState(int seed, int[] boostedUnits) {
        int[] group0 = {0, 1, 2};
        unitGroups[0] = group0;
        unitGroups[1] = group0;
        unitGroups[2] = group0;
        int[] group6 = {6, 7, 8};
        unitGroups[6] = group6;
        unitGroups[7] = group6;
        unitGroups[8] = group6;
        int[] group12 = {12, 13, 14, 15};
        unitGroups[12] = group12;
        unitGroups[13] = group12;
        unitGroups[14] = group12;
        unitGroups[15] = group12;
        int[] group16 = {16, 17, 18, 19};
        unitGroups[16] = group16;
        unitGroups[17] = group16;
        unitGroups[18] = group16;
        unitGroups[19] = group16;
        int[] group9 = {9, 10, 11};
        unitGroups[9] = group9;
        unitGroups[10] = group9;
        unitGroups[11] = group9;
        this.unitDefs = new int[48][];
        for (int i = 0; i < 48; i++) {
            this.unitDefs[i] = new int[13];
        }
        this.unitStates = new int[22][];
        for (int i = 0; i < 22; i++) {
            this.unitStates[i] = new int[8];
            this.unitStates[i][0] = -1;
        }
        this.seed = seed;
        this.boostedUnits = boostedUnits;
        this.targetWeights = new int[boostedUnits.length + 1];
        this.prevWeights = new int[boostedUnits.length + 1];
        this.currentWeights = new int[boostedUnits.length + 1];
        // The seed is assigned first because each rebuildWeights call draws from the generator.
        // The second call moves the first target into prevWeights, so both ends of the blend hold
        // real weight sets before the first turn.
        rebuildWeights();
        rebuildWeights();
    }

    /**
     * Reads a signed count, six unsigned 16-bit tuning values, and a signed event count followed
     * by that many events. Each event has four 16-bit fields, only the fourth signed so windows
     * and thresholds may be negative, then two unsigned params. Being static, it replaces the
     * tables for every instance, and it must run before any advanceTurn reaches the event pass.
     */
    public static int readHeader(DataInputStream in) throws IOException {
        int count = in.readShort();

        incomeScale = in.readUnsignedShort();
        taxRate   = in.readUnsignedShort();
        decayRate = in.readUnsignedShort();
        cashRate  = in.readUnsignedShort();
        moraleRate = in.readUnsignedShort();
        baseline  = in.readUnsignedShort();

        int eventCount = in.readShort();
        eventTable = new int[eventCount][4];
        eventParams = new int[eventCount][2];
        for (int i = 0; i < eventCount; i++) {
            for (int j = 0; j < 4; j++) {
                if (j == 3) eventTable[i][j] = in.readShort();
                else eventTable[i][j] = in.readUnsignedShort();
            }
            eventParams[i][0] = in.readUnsignedShort();
            eventParams[i][1] = in.readUnsignedShort();
        }
        return count + 2;
    }

    /**
     * Loads a discarded short, the twelve definition fields of each unit, a short count which
     * multiplied by scale gives bytes to skip, then the done flags and the four totals. Energy
     * resets to full and every slot is emptied, but slot fields other than [0] keep their old
     * values.
     */
    public final void readState(int scale, DataInputStream in) throws IOException {
        in.readShort();
        readUnitDefs(in);
        int remaining = scale * in.readShort();
        // skip may skip fewer bytes than asked, so it repeats until the scaled count is consumed.
        // At the end of the stream skip returns 0, and readByte then throws EOFException.
        while (remaining > 0) {
            long skipped = in.skip(remaining);
            if (skipped == 0) {
                in.readByte();
                skipped = 1;
            }
            remaining -= skipped;
        }
        readTotals(in);
        energy = 100;
        for (int i = 0; i < 22; i++) unitStates[i][0] = -1;
    }

    /**
     * Reads exactly the layout writeState produces: definitions, done flags, cash, income, budget
     * and stress as ints, then all 22 x 8 slot fields as signed shorts.
     */
    public final void readUnits(DataInputStream in) throws IOException {
        readUnitDefs(in);
        readTotals(in);
        for (int i = 0; i < 22; i++) {
            for (int j = 0; j < 8; j++) {
                unitStates[i][j] = in.readShort();
            }
        }
    }

    /**
     * Definition and slot fields go out as 16-bit shorts, so only values in -32768..32767 read
     * back unchanged. The totals are written as full fixed-point ints.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        for (int i = 0; i < 48; i++) {
            int[] u = unitDefs[i];
            for (int j = 0; j < 12; j++) out.writeShort(u[j]);
        }
        for (int i = 0; i < 48; i++) {
            int[] u = unitDefs[i];
            for (int j = 0; j < 1; j++) out.writeShort(u[j + 12]);
        }
        out.writeInt(cash);
        out.writeInt(income);
        out.writeInt(budget);
        out.writeInt(stress);
        for (int i = 0; i < 22; i++) {
            for (int j = 0; j < 8; j++) out.writeShort(unitStates[i][j]);
        }
    }

    /**
     * The done flag lives in def[12], which is saved apart from the twelve definition fields.
     */
    public final void markDone(int unit) {
        unitDefs[unit][12] = 1;
    }

    public final boolean isDone(int unit) {
        return unitDefs[unit][12] != 0;
    }

    /**
     * True only when the unit's own slot currently holds this unit. Another unit occupying the
     * same slot counts as not assigned.
     */
    public final boolean isAssigned(int unit) {
        int[] state = unitStates[unitDefs[unit][1]];
        return state[0] == unit;
    }

    /**
     * Ids 1000 and 1001 are special purchases costing 20000 and 30000 whole units with no
     * definition row; other ids use def[0]. The cost is shifted into fixed point, so a cost of 400
     * is compared against 102400.
     */
    public final boolean canAfford(int unit) {
        int costBits = 0;
        if (unit == 1000) costBits = 20000;
        else if (unit == 1001) costBits = 30000;
        else costBits = unitDefs[unit][0];
        int fixedCost = costBits << 8;
        return cash >= fixedCost;
    }

    /**
     * Deducts the cost without checking canAfford or clamping cash, and returns the whole-unit
     * cost. Ids 1000 and 1001 only cost money. Other units take over their slot and reset its
     * phase data, except unit 38 on an occupied slot, which extends the running unit instead.
     */
    public final int startUnit(int unit) {
        int initialCost = 0;
        if (unit == 1000) initialCost = 20000;
        else if (unit == 1001) initialCost = 30000;
        else {
            int[] def = unitDefs[unit];
            int slot = def[1];
            initialCost = def[0];
            int[] u = unitStates[slot];
            // This branch never writes u[0], so the unit already running keeps the slot.
            if (unit == 38 && u[0] != -1) {
                // Still inside the rising phase: both phases are lengthened and the start values
                // raised, so the ramp heads toward a higher level.
                if (u[1] < u[3]) {
                    u[3] += def[8];
                    u[4] += def[9];
                    u[2] = u[3] + u[4];
                    u[5] += def[2];
                    u[6] += def[4];
                    u[7] += def[6];
                } else {
                    // Past the rising phase: slot 21's current values are captured in whole units
                    // and a new ramp starts from raised values. Progress is placed at rI * def[8]
                    // / def[2], so def[2] must be nonzero. The turns that were left are added to
                    // the blend phase.
                    int rI = unitIncome(21) >> 8;
                    int rU = unitUpkeep(21) >> 8;
                    int rC = unitCapacity(21) >> 8;
                    int unfilled = u[2] - u[1];
                    u[1] = rI * def[8] / def[2];
                    u[3] = u[1] + def[8];
                    u[4] = unfilled + def[9];
                    u[2] = u[3] + u[4];
                    u[5] = rI + def[2];
                    u[6] = rU + def[4];
                    u[7] = rC + def[6];
                }
            } else {
                // For units 41 to 43 replacing a running unit, progress is computed before u[0]
                // changes, so it reads the old unit's upkeep. The new ramp then resumes near that
                // level: upkeep 20, def[8] 10 and def[4] 40 give progress 5, and the ramp value 40
                // * 5 / 10 is again 20.
                if ((unit == 41 || unit == 42 || unit == 43) && u[0] != -1) {
                    u[1] = (unitUpkeep(slot) >> 8) * def[8] / def[4];
                } else {
                    u[1] = 0;
                }
                u[0] = unit;
                int v4 = def[8];
                int v6 = def[9];
                int v8 = def[10];
                u[3] = v4;
                u[4] = v6;
                // A def[10] of -1 makes the unit open-ended. Otherwise the total is both phases
                // plus 0..def[10] extra turns, for example 4 + 8 + nextRandom(3) gives 12 to 14.
                if (v8 == -1) u[2] = -1;
                else u[2] = v4 + v6 + nextRandom(v8 + 1);
                u[5] = def[2];
                u[6] = def[4];
                u[7] = def[6];
            }
        }
        int fixedCost = initialCost << 8;
        cash -= fixedCost;
        return initialCost;
    }

    /**
     * Open-ended slots report 1000, well above checks such as the remaining > 1 test in type 9
     * events.
     */
    public final int remainingTurns(int slot) {
        int[] state = unitStates[slot];
        int completion = state[1];
        int slotTotal = state[2];
        return slotTotal == -1 ? 1000 : slotTotal - completion;
    }

    public final int getUnitState(int slot, int field) {
        return unitStates[slot][field];
    }

    public final int getUnitDef(int unit, int field) {
        return unitDefs[unit][field];
    }

    /**
     * The order of steps matters. Unit values are summed before the counters advance, the economy
     * is updated from those sums, and events roll only above 50 stress and queue behind commands
     * already waiting. Then one queued command runs and is returned with its argument; the command
     * is -1 when the queue was empty or command 1 started nothing.
     */
    public final int[] advanceTurn() {
        int rawIncome = 0;
        int rawUpkeep = 0;
        int rawCapacity = 0;

        // In demo mode the first call starts the clock. The first call after the deadline sets
        // timedOut and returns {-1, 0} without advancing, and later calls run normally.
        if (Party.demoMode) {
            long now = System.currentTimeMillis();
            if (startTime == 0) {
                startTime = now;
                deadline = now + Party.demoTimeMs;
            } else if (now > deadline && !timedOut) {
                timedOut = true;
                result[0] = -1;
                result[1] = 0;
                return result;
            }
        }

        int unitNumOut;

        for (int si = 0; si < 22; si++) {
            int unitId = unitStates[si][0];
            if (unitId == -1) continue;
            int[] def = unitDefs[unitId];
            int v1 = def[8];
            int v2 = def[9];
            int v3 = def[10];
            // Units whose three phase lengths are all zero contribute nothing and never advance or
            // complete.
            if (v1 == 0 && v2 == 0 && v3 == 0) continue;

            rawIncome += unitIncome(si);
            rawUpkeep += unitUpkeep(si);
            rawCapacity += unitCapacity(si);
            int[] state = unitStates[si];
            // The values above were taken at the old counter. Completion fires when the
            // pre-increment counter equals the total, so a total of 12 frees the slot on its
            // thirteenth counted turn and queues def[11] with the finished unit's id as argument.
            // Open-ended slots (total -1) never fire.
            int completionCounter = state[1]++;
            int slotTotal = state[2];
            if (slotTotal >= 0 && completionCounter == slotTotal) {
                int nextUnit = def[11];
                state[0] = -1;
                enqueue(nextUnit, unitId);
            }
        }

        lastIncome = income;
        // incomeScale is a multiplier over 256, where 256 is 1x. gameSpeed is in tenths, so 12
        // gives 1.2x income.
        income = rawIncome * incomeScale >> 8;
        if (gameSpeed != 10) {
            income = income * gameSpeed / 10;
        }
        // Negative income is floored at zero before it feeds budget and stress.
        if (income < 0) income = 0;

        // Budget grows by a share of income and shrinks by a share of itself. For example, income
        // 2560 with taxRate 64 adds 640, and budget 5120 with decayRate 32 removes 640, leaving
        // budget unchanged.
        int addBudget = income * taxRate >> 8;
        int decay = budget * decayRate >> 8;
        budget += addBudget - decay;
        expenses = rawUpkeep;

        // The cap is twice the tier cost in fixed point: with slot 6 empty, 400 << 9 = 204800,
        // which is 800 whole units for budget plus expenses. The floor of 256 (one whole unit)
        // comes after the cap, so the floor wins when expenses alone exceed the cap.
        int budgetCap = currentTierCost() << 9;
        if (budget + expenses > budgetCap) {
            budget = budgetCap - expenses;
        }
        if (budget < 256) budget = 256;

        // Cash grows by a rate share of budget plus expenses and by the raw capacity. It is then
        // clamped to 0..99999 whole units (99999 << 8 = 25599744).
        int cashDelta = budget + expenses;
        cash += (cashDelta * cashRate >> 8) + rawCapacity;
        if (cash < 0) cash = 0;
        else if (cash > 25599744) cash = 25599744;

        stress += (income - baseline) * moraleRate >> 8;
        if (stress < 0) stress = 0;
        // The cap is the 10000 whole points that the stress gauges and the mission thresholds
        // (100 to 4000) measure against.
        else if (!capsDisabled && stress > 2560000) stress = 2560000;

        // energySpent is cleared after the check, so one spendEnergy call blocks only the next
        // turn's regeneration.
        if (!energySpent) {
            energy += 5;
            if (energy > 100) energy = 100;
        }
        energySpent = false;

        // These per-turn flags are reset before the event pass, so they stay cleared whenever
        // stress is 50 or below.
        eventFlag = 0;
        specialA = false;
        specialB = false;
        int idx;
        // The event table is consulted once stress passes 50 whole points.
        if ((stress >> 8) > 50) {
            // Each row rolls on its own, and how many draws a row takes depends on the current
            // state. A change in one condition therefore shifts every later draw in this pass and
            // on later turns.
            for (idx = 0; idx < eventTable.length; idx++) {
                int[] e = eventTable[idx];
                int[] p = eventParams[idx];
                int t = e[0];
                int currentTierCost = 0;
                switch (t) {
                    // The chance scales with missing energy: v 6553 at energy 60 gives 2621 out of
                    // 65536, about 4 percent. At full energy the chance is 0, but a draw is still
                    // taken.
                    case 0: {
                        int v = e[2];
                        int decayed = v * (100 - energy);
                        int w = decayed / 100;
                        if (nextRandom(65536) < w) {
                            enqueue(p[0], p[1]);
                        }
                        break;
                    }
                    // Skipped while slot 6 holds unit 15 or while units 45 to 47 are all assigned.
                    // The chance grows with how far the whole budget exceeds the tier cost: tier
                    // 400, budget 600 and v 32768 give 200 * 32768 / 400 = 16384, a 25 percent
                    // chance.
                    case 1: {
                        int v = e[2];
                        currentTierCost = currentTierCost();
                        int totalBudget = getTotalBudget();
                        if (unitStates[6][0] != 15 && totalBudget > currentTierCost) {
                            int lead;
                            for (lead = 0; lead < 3 && isAssigned(lead + 45); lead++) {
                            }
                            if (lead < 3) {
                                int overBudget = (totalBudget - currentTierCost) * v;
                                int w = overBudget / currentTierCost;
                                if (nextRandom(65536) < w) {
                                    enqueue(p[0], p[1]);
                                }
                            }
                        }
                        break;
                    }
                    // w is the fixed-point income change times v divided by window, so a drop in
                    // income gives a negative w and no trigger. A window of 0 makes the trigger
                    // certain. A p[0] of 15 or 16 picks which special flag to set; other values
                    // set nothing.
                    case 2: {
                        int v = e[2];
                        int window = e[3];
                        unitNumOut = nextRandom(65536);
                        int w = 65536;
                        if (window != 0) {
                            int diff = income - lastIncome;
                            int product = diff * v;
                            w = product / window;
                        }
                        if (unitNumOut < w) {
                            switch (p[0]) {
                                case 15:
                                    specialB = true;
                                    break;
                                case 16:
                                    specialA = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // Fires when the fixed-point income change reaches window in window's
                    // direction (a rise for window >= 0, a fall of at least |window| when
                    // negative) and the draw is below v.
                    case 3: {
                        int v = e[2];
                        int window = e[3];
                        unitNumOut = nextRandom(65536);
                        if (((window >= 0 && income - lastIncome >= window) || (window < 0 && income - lastIncome <= window)) && unitNumOut < v) {
                            switch (p[0]) {
                                case 3:
                                    eventFlag = 2;
                                    break;
                                case 4:
                                    eventFlag = 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    // Types 6 and 7 test whole cash against e[3] as a floor or a ceiling. Type 6
                    // always draws, while type 7 draws only when its cash test passes.
                    case 6: {
                        int v = e[2];
                        int threshold = e[3];
                        unitNumOut = nextRandom(65536);
                        if (cash >> 8 >= threshold && unitNumOut < v) {
                            enqueue(p[0], p[1]);
                        }
                        break;
                    }
                    case 7: {
                        int v = e[2];
                        int threshold = e[3];
                        if (cash >> 8 <= threshold && nextRandom(65536) < v) {
                            enqueue(p[0], p[1]);
                        }
                        break;
                    }
                    // Sums the elapsed turns of the occupied slots that units 45 to 47 map to,
                    // whatever unit holds them, and divides by three times unit 45's total phase
                    // length. For example, progress 6 against an expected total of 36 with v 65536
                    // gives 10922.
                    case 8: {
                        int v = e[2];
                        int totalLead = unitDefs[45][8] + unitDefs[45][9] + unitDefs[45][10];
                        int expectedTotal = totalLead * 3;
                        unitNumOut = 0;
                        int k = 0;
                        while (k < 3) {
                            int unitId = unitDefs[45 + k][1];
                            int[] u = unitStates[unitId];
                            if (u[0] != -1) unitNumOut += u[1];
                            ++k;
                        }
                        int w = v * unitNumOut;
                        w /= expectedTotal;
                        if (nextRandom(65536) < w) {
                            enqueue(p[0], p[1]);
                        }
                        break;
                    }
                    // Runs only while slot 12 is occupied. Each of units 45 to 47 whose slot is
                    // occupied with more than one turn left gets its own roll, which enqueues p[0]
                    // with that unit's index 0 to 2 as argument.
                    case 9: {
                        int[] ru = unitStates[12];
                        if (ru[0] != -1) {
                            int v = e[2];
                            int i = 0;
                            while (i < 3) {
                                int unitId = unitDefs[45 + i][1];
                                int[] u = unitStates[unitId];
                                if (u[0] != -1) {
                                    int remaining = remainingTurns(unitId);
                                    if (remaining > 1 && nextRandom(65536) < v) {
                                        enqueue(p[0], i);
                                    }
                                }
                                ++i;
                            }
                        }
                        break;
                    }
                    case 10: {
                        int v = e[2];
                        unitNumOut = nextRandom(65536);
                        if (unitNumOut < v) {
                            enqueue(p[0], p[1]);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // Every 45 turns a new target set is drawn and the old target becomes the start. The blend
        // below moves linearly between them, so there is no jump: prev 32 and target 122 at phase
        // 15 give 32 + 90 * 15 / 45 = 62.
        ++phase;
        if (phase == 45) {
            rebuildWeights();
        }

        for (int i = 0; i < currentWeights.length; i++) {
            currentWeights[i] = prevWeights[i] + (targetWeights[i] - prevWeights[i]) * phase / 45;
        }

        int cmd = -1;
        int arg = 0;
        // Pops the oldest entry and shifts the rest down. Entries queued by this turn's events sit
        // behind older ones, and one of them runs now only if the queue was otherwise empty.
        if (queueSize > 0) {
            cmd = queueIds[0];
            arg = queueArgs[0];
            --queueSize;
            for (int k = 0; k < queueSize; k++) {
                queueIds[k] = queueIds[k + 1];
                queueArgs[k] = queueArgs[k + 1];
            }
            switch (cmd) {
                // Weighted pick over the whole event table using e[1]: weights 1, 3 and 4 give a
                // total of 8, and a pick of 5 lands on the third row. The chosen row's params are
                // queued, not run, so they execute on a later call. A zero total queues nothing.
                case 13: {
                    int total = 0;
                    int i = 0;
                    while (i < eventTable.length) {
                        total += eventTable[i][1];
                        ++i;
                    }
                    int pick = nextRandom(total);
                    int seen = 0;
                    i = 0;
                    while (i < eventTable.length) {
                        int w = eventTable[i][1];
                        if (seen <= pick && seen + w > pick) {
                            int[] p = eventParams[i];
                            enqueue(p[0], p[1]);
                            break;
                        }
                        ++i;
                        seen += w;
                    }
                    break;
                }
                // Clears one random occupied slot among 0 to 7 and returns the removed unit id, or
                // -1 if all are empty. The scan stops at the (pick + 1)th occupied slot: with
                // slots 1, 4 and 6 occupied, a pick of 1 selects slot 4.
                case 2:
                case 14: {
                    int active = 0;
                    for (int si = 0; si < slotIds.length; ++si) {
                        if (unitStates[slotIds[si]][0] != -1) {
                            ++active;
                        }
                    }
                    if (active > 0) {
                        int pick = nextRandom(active);
                        int seen = 0;
                        int chosen = 0;
                        int si = 0;
                        while (seen <= pick) {
                            if (unitStates[slotIds[si]][0] != -1) {
                                ++seen;
                                chosen = si;
                            }
                            ++si;
                        }
                        int slot = slotIds[chosen];
                        arg = unitStates[slot][0];
                        unitStates[slot][0] = -1;
                    } else {
                        arg = -1;
                    }
                    break;
                }
                // Commands 5 and 7 move arg whole units of cash, with no clamp until the next
                // turn's cash clamp.
                case 5:
                    cash += arg << 8;
                    break;
                case 7:
                    cash -= arg << 8;
                    break;
                // Clears up to three random occupied slots among 0 to 7. active drops after each
                // clear, so the next pick ranges only over slots that are still occupied, and arg
                // becomes the number cleared.
                case 8: {
                    int active = 0;
                    for (int si = 0; si < slotIds.length; ++si) {
                        if (unitStates[slotIds[si]][0] != -1) {
                            ++active;
                        }
                    }
                    int count = active < 3 ? active : 3;
                    for (int si = 0; si < count; ++si) {
                        int pick = nextRandom(active);
                        int seen = 0;
                        int chosen = 0;
                        int i = 0;
                        while (seen <= pick) {
                            if (unitStates[slotIds[i]][0] != -1) {
                                ++seen;
                                chosen = i;
                            }
                            ++i;
                        }
                        int slot = slotIds[chosen];
                        unitStates[slot][0] = -1;
                        --active;
                    }
                    arg = count;
                    break;
                }
                // Resets budget to one whole unit, removes whichever of units 45 to 47 are
                // assigned, and empties slots 11 to 13.
                case 9:
                    budget = 256;
                    for (int si = 0; si < 3; ++si) {
                        if (isAssigned(si + 45)) {
                            removeUnit(si + 45);
                        }
                    }
                    unitStates[11][0] = -1;
                    unitStates[13][0] = -1;
                    unitStates[12][0] = -1;
                    break;
                case 10:
                    if (isAssigned(arg + 45)) {
                        removeUnit(arg + 45);
                    }
                    break;
                // Starts the first unassigned unit among 45 to 47 only while slot 12 is empty, and
                // startUnit deducts its cost without an affordability check. If nothing starts,
                // the returned command becomes -1.
                case 1: {
                    boolean found = false;
                    if (unitStates[12][0] == -1) {
                        arg = -1;
                        for (int si = 0; si < 3; ++si) {
                            if (!isAssigned(si + 45)) {
                                startUnit(si + 45);
                                arg = si;
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        cmd = -1;
                    }
                    break;
                }
                // Other ids do nothing here and are returned with their argument for the caller to
                // handle.
                default:
                    break;
            }
        }
        result[0] = cmd;
        result[1] = arg;
        return result;
    }

    /**
     * Silently drops the entry once eight are pending.
     */
    private void enqueue(int id, int arg) {
        if (queueSize >= queueIds.length) return;
        queueIds[queueSize] = id;
        queueArgs[queueSize++] = arg;
    }

    /**
     * Each weight is out of 256 and at most 223 (see rebuildWeights), so a listed unit earns
     * weight/256 of its interpolated income. An id listed twice is scaled twice.
     */
    private int unitIncome(int slot) {
        int income = interpolate(slot, 5, 3);
        int boostId = unitStates[slot][0];
        for (int i = 0; i < boostedUnits.length; ++i) {
            if (boostId == boostedUnits[i]) {
                income = income * currentWeights[i + 1] >> 8;
            }
        }
        return income;
    }

    /**
     * Upkeep blends from slot field 6 to def[5], and capacity from slot field 7 to def[7].
     */
    private int unitUpkeep(int slot) {
        return interpolate(slot, 6, 5);
    }

    private int unitCapacity(int slot) {
        return interpolate(slot, 7, 7);
    }

    /**
     * The sum is taken before the shift, since + binds tighter than >>.
     */
    public final int getTotalBudget() {
        return budget + expenses >> 8;
    }

    public final int getStress() {
        return stress >> 8;
    }

    public final boolean isFortified() {
        return unitStates[6][0] == 15;
    }

    /**
     * Slot 6 must be empty or hold a unit from 12 to 15; any other id indexes outside TIER_COSTS.
     */
    private int currentTierCost() {
        int id = unitStates[6][0];
        return TIER_COSTS[id == -1 ? 0 : id - 12 + 1];
    }

    public final int getIncome() {
        return income >> 8;
    }

    public final int getCash() {
        return cash >> 8;
    }

    /**
     * Takes whole units and floors cash at zero, but unlike advanceTurn it applies no upper clamp.
     */
    public final void addCash(int amount) {
        cash += amount << 8;
        if (cash < 0) cash = 0;
    }

    /**
     * Returns the live array, so changes made through it alter income until the next turn's blend
     * overwrites it.
     */
    public final int[] getCurrentWeights() {
        return currentWeights;
    }

    public final int getEnergy() {
        return energy;
    }

    public final void setEnergy(int energy) {
        this.energy = energy;
    }

    /**
     * Marks energy as used even when it is empty, which still blocks the next regeneration. Each
     * successful call costs 8, floored at 0, so 5 becomes 0.
     */
    public final boolean spendEnergy() {
        energySpent = true;
        if (energy <= 0) return false;
        energy -= 8;
        if (energy < 0) energy = 0;
        return true;
    }

    // Linear congruential generator; returns a value in [0, max).
    public final int nextRandom(int max) {
        // The multiply and add wrap in 32 bits, and only the low 16 bits feed the result. The
        // unsigned shift keeps the result correct for max up to 65536, where the product can reach
        // 65535 * 65536 and no longer fits a signed int; a max of 0 yields 0.
        seed = -1644122275 * seed - 1644122275;
        return ((seed & 65535) * max) >>> 16;
    }

    /**
     * Changing the seed restarts the one sequence that events, unit durations and weight draws all
     * share.
     */
    public final void setSeed(int seed) {
        this.seed = seed;
    }

    /**
     * Only lifts the stress cap; the cash clamp in advanceTurn still applies.
     */
    public final void disableCaps() {
        capsDisabled = true;
    }

    public final boolean getSpecialA() {
        return specialA;
    }

    public final boolean getSpecialB() {
        return specialB;
    }

    /**
     * Amounts are in fixed point: 42 adds 200 stress points (51200 = 200 << 8), 57 and 55 move
     * 10000 whole units of cash without clamping, and 52 and 54 change budget by a truncated
     * tenth.
     */
    public final void applyEvent(int eventId, int arg) {
        int boost;
        switch (eventId) {
            case 42:
                stress += 51200;
                break;
            case 57:
                cash -= 2560000;
                break;
            case 55:
                cash += 2560000;
                break;
            // Sets cash to 100000 whole units and then starts a fixed roster, each startUnit
            // deducting its cost from that amount. An arg of 1 or 2 adds unit 3 or 4; any other
            // value adds unit 5.
            case 48: {
                cash = 25600000;
                unitStates[0][0] = -1;
                startUnit(0);
                startUnit(1);
                startUnit(2);
                unitStates[2][0] = -1;
                startUnit(6);
                unitStates[3][0] = -1;
                startUnit(9);
                unitStates[4][0] = -1;
                startUnit(10);
                unitStates[5][0] = -1;
                startUnit(11);
                unitStates[6][0] = -1;
                startUnit(12);
                startUnit(13);
                startUnit(14);
                startUnit(15);
                unitStates[7][0] = -1;
                startUnit(16);
                startUnit(17);
                startUnit(18);
                startUnit(19);
                startUnit(29);
                startUnit(39);
                startUnit(40);
                startUnit(41);
                startUnit(42);
                if (arg == 1) startUnit(3);
                else if (arg == 2) startUnit(4);
                else startUnit(5);
                break;
            }
            // Speed has no upper bound here, while 51 stops at the neutral 10.
            case 49:
                ++gameSpeed;
                break;
            case 51:
                if (gameSpeed > 10) --gameSpeed;
                break;
            case 52:
                boost = budget / 10;
                budget += boost;
                break;
            case 54:
                boost = budget / 10;
                budget -= boost;
                break;
            default:
                break;
        }
    }

    /**
     * Empties the unit's slot whatever unit holds it, which is why the callers check isAssigned
     * first.
     */
    private void removeUnit(int unit) {
        int[] def = unitDefs[unit];
        int slot = def[1];
        unitStates[slot][0] = -1;
    }

    private void readUnitDefs(DataInputStream in) throws IOException {
        for (int i = 0; i < 48; i++) {
            int[] u = unitDefs[i];
            for (int j = 0; j < 12; j++) {
                u[j] = in.readShort();
            }
        }
    }

    /**
     * Reads the done flags before the four totals, matching the order writeState uses.
     */
    private void readTotals(DataInputStream in) throws IOException {
        for (int i = 0; i < 48; i++) {
            int[] u = unitDefs[i];
            for (int j = 0; j < 1; j++) {
                u[j + 12] = in.readShort();
            }
        }
        cash = in.readInt();
        income = in.readInt();
        budget = in.readInt();
        stress = in.readInt();
    }

    /**
     * Three pieces over the slot counter: a rise from 0 to start across the first completionPoint
     * turns, a linear blend from start to end across the next incrPoint turns, then end. With
     * start 10, end 30, completionPoint 4 and incrPoint 8, progress 2 gives 1280 (5.0), progress 8
     * gives 2560 + 2560 = 5120 (20.0), and progress 12 or more gives 7680. An incrPoint of 0 skips
     * the blend without dividing. The slot must be occupied, since an empty slot's id -1 cannot
     * index unitDefs.
     */
    private int interpolate(int slot, int valIdx, int targetIdx) {
        int[] state = unitStates[slot];
        int unitId = state[0];
        int[] def = unitDefs[unitId];
        int completionPoint = state[3];
        int incrPoint = state[4];
        int progress = state[1];
        int start = state[valIdx];
        int end = def[targetIdx];
        if (progress < completionPoint) {
            return (start * progress << 8) / completionPoint;
        }
        if (progress >= completionPoint + incrPoint) {
            return end << 8;
        }
        int progressIncrement = (end - start);
        int mix = (progress - completionPoint) * progressIncrement << 8;
        mix /= incrPoint;
        return (start << 8) + mix;
    }

    /**
     * Draws a new target set that sums to 256. Entry 0 starts at 32, each boosted entry in random
     * order takes a draw below what remains, and entry 0 takes the leftover, so earlier-filled
     * entries tend to get larger shares. On the second draw, the last assigned boosted unit's
     * entry is forced if it is still empty. phase resets so the blend starts again from
     * prevWeights.
     */
    private void rebuildWeights() {
        for (int i = 0; i < targetWeights.length; ++i) {
            prevWeights[i] = targetWeights[i];
            targetWeights[i] = -1;
        }
        targetWeights[0] = 32;
        int remaining = 224;
        int lastAssigned = -1;
        for (int i = 0; i < boostedUnits.length; ++i) {
            if (isAssigned(boostedUnits[i])) {
                lastAssigned = i + 1;
            }
        }
        for (int it = boostedUnits.length; it > 0; --it) {
            int weight = nextRandom(Math.min(remaining, 256));
            int chosen = 1 + nextRandom(it);
            if (it == boostedUnits.length - 1 && lastAssigned != -1 && targetWeights[lastAssigned] == -1) {
                chosen = lastAssigned;
            } else {
                // chosen counts among still-empty entries and is advanced past every filled entry
                // up to it, so a draw of 2 with entry 1 filled lands on entry 3.
                for (int j = 1; j <= chosen; ++j) {
                    if (targetWeights[j] != -1) {
                        ++chosen;
                    }
                }
            }
            targetWeights[chosen] = weight;
            remaining -= weight;
        }
        targetWeights[0] += remaining;
        phase = 0;
    }
}
