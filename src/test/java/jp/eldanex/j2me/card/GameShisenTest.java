/*
 * Drives the Shisen card game, where face-up cards of one rank are removed in pairs when a line of
 * at most three straight segments through empty cells joins them. Each test seeds Deck.random
 * through start so the deal is fixed, then taps, presses keys or soft keys through Phone and
 * checks the controller's board, selection, path and clock. Here selected is false while a card
 * lies face up on the board and true once it is taken off. removePair and playOut play whole games
 * by trying pairs, and join lays out small boards by hand to call the private findPath by
 * reflection.
 */
package jp.eldanex.j2me.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import unnamed.Card;
import unnamed.CardCanvas;
import unnamed.Deck;

public class GameShisenTest {
    /** Deals that removing the first joinable pair found, again and again, clears or leaves stuck. */
    private static final int CLEARS = 1;
    private static final int STUCK = 6;

    private Phone phone;
    private GameShisen app;
    private GameShisen.GameController game;

    private void start(String rms, int deal) throws Exception {
        // Set before the MIDlet starts, so its first deal comes from this seed.
        Deck.random = new Random(deal);
        phone = new Phone("GameShisen", rms);
        app = (GameShisen) phone.midlet;
        game = app.controller;
    }

    @After
    public void stop() throws Exception {
        phone.host.pauseApp();
    }

    private boolean onBoard(Card c) {
        int[] p = c.getPosition();
        // getPosition gives column then row, while board is indexed row first; a card taken off no
        // longer sits at its position.
        return game.board[p[1]][p[0]] == c;
    }

    /** Taps a and then b; true when the game took them off. */
    private boolean removePair(Card a, Card b) throws Exception {
        int matched = game.matchedCount;
        phone.tap(a);
        phone.tap(b);
        // The pair was not taken, so a third tap clears both selections before the next try.
        if (game.matchedCount == matched) {
            phone.tap(a);
            return false;
        }
        // Waits until the drawn path is gone, since the pair leaves the board only then.
        Phone.waitFor(() -> game.path == null, 2000);
        return true;
    }

    /** Removes the first joinable pair found until the game says none is left. */
    private void playOut() throws Exception {
        // noMovesLeft ends the loop both on a clear and on a stuck board.
        while (!game.noMovesLeft) {
            boolean removed = false;
            // Tries pairs in deck order, removes the first one the game accepts, then scans again
            // from the start.
            for (int i = 0; i < game.deck.size() && !removed; i++) {
                for (int j = i + 1; j < game.deck.size() && !removed; j++) {
                    Card a = game.deck.get(i);
                    Card b = game.deck.get(j);
                    removed = onBoard(a) && onBoard(b) && a.rank == b.rank && removePair(a, b);
                }
            }
            // Fails when the game still reports moves left but no pair on the board could be
            // removed.
            assertTrue("a pair is left to remove", removed);
        }
    }

    @Test
    public void startShowsTheBoardFaceUpWithAnEmptyRing() throws Exception {
        start("memory", CLEARS);
        phone.assertStartScreen(game, "四川省");
        assertEquals(9, game.rows);
        assertEquals(10, game.cols);
        int cards = 0;
        for (int y = 0; y < game.rows; y++) {
            for (int x = 0; x < game.cols; x++) {
                Card c = game.board[y][x];
                // Row 0, column 0 and the last row and column form the empty ring around the
                // cards.
                if (y == 0 || x == 0 || y == game.rows - 1 || x == game.cols - 1) {
                    assertNull("the ring is empty", c);
                } else if (c != null) {
                    cards++;
                    assertFalse("face up", c.selected);
                    assertTrue(c.x >= 0 && c.x + CardCanvas.CARD_SPRITE_WIDTH <= 480 && c.y + CardCanvas.CARD_SPRITE_HEIGHT <= 780);
                }
            }
        }
        // The 7 by 8 inside holds 56 cells, so 54 cards leave two of them empty.
        assertEquals(54, cards);
    }

    /** Two cards of one rank in the first row, which are always joined round the empty ring. */
    private Card[] pairInFirstRow() {
        // Row 1 is the first row inside the ring; two cards in it join by going up into row 0,
        // across and back down, two turns.
        for (int x = 1; x < game.cols - 1; x++) {
            for (int x2 = x + 1; x2 < game.cols - 1; x2++) {
                if (game.board[1][x].rank == game.board[1][x2].rank) {
                    return new Card[] {game.board[1][x], game.board[1][x2]};
                }
            }
        }
        throw new AssertionError("no pair in the first row");
    }

    private void moveCursorTo(Card card) throws InterruptedException {
        int[] p = card.getPosition();
        while (game.cursorX != p[0] || game.cursorY != p[1]) {
            // Presses one key at a time, columns before rows, and rechecks the cursor after each
            // press.
            phone.keys(game.cursorX < p[0] ? "R" : game.cursorX > p[0] ? "L" : game.cursorY < p[1] ? "D" : "U");
        }
    }

    @Test
    public void tapsRemoveAJoinedPairAndClearAnUnjoinedOne() throws Exception {
        start("memory", CLEARS);
        Card[] pair = pairInFirstRow();
        Card a = pair[0];
        Card b = pair[1];
        phone.tap(a);
        assertSame(a, game.card1st);
        assertTrue("the first card starts the clock", game.startTime > 0);
        phone.tap(b);
        assertNotNull("the path is drawn", game.path);
        // While the path shows, both cards still have selected false; within 600 ms the path is
        // gone and they are taken off.
        assertFalse(a.selected || b.selected);
        Thread.sleep(600);
        assertNull(game.path);
        assertTrue("both are taken off", a.selected && b.selected && !onBoard(a) && !onBoard(b));
        assertEquals(2, game.matchedCount);

        Card c = game.board[2][1];
        // d is the card right of c, or the card below c when that right neighbour shares c's rank.
        Card d = game.board[2][2].rank != c.rank ? game.board[2][2] : game.board[3][1];
        phone.tap(c);
        phone.tap(d);
        // An unjoined pair stays selected as card1st and card2nd until the next tap clears both.
        assertSame(d, game.card2nd);
        assertTrue(onBoard(c) && onBoard(d));
        phone.tap(c);
        assertNull(game.card1st);
        assertNull(game.card2nd);
    }

    @Test
    public void keysShowAndMoveTheCursorAndFireSelectsOrClears() throws Exception {
        start("memory", CLEARS);
        phone.keys("D");
        assertTrue("the first key shows the cursor", game.cursorVisible);
        // D here only shows the cursor, which stays in row 0.
        assertEquals(0, game.cursorY);
        phone.keys("LURDF");
        // After LURDF the cursor is on column 1, row 1, and FIRE selects board[1][1] as the first
        // card.
        assertEquals("the cursor stays on the board", "1,1", game.cursorX + "," + game.cursorY);
        Card first = game.board[1][1];
        assertSame(first, game.card1st);
        phone.keys("D");
        // Moves down column 1 past cards of the first card's rank, so the next FIRE picks one of
        // another rank.
        while (game.board[game.cursorY][1].rank == first.rank) {
            phone.keys("D");
        }
        phone.keys("F");
        assertSame(game.board[game.cursorY][1], game.card2nd);
        phone.keys("F");
        assertNull(game.card1st);
        assertNull(game.card2nd);
        // The two FIREs that selected cards count as moves; the third, which cleared them, does
        // not.
        assertEquals("selections count as moves", 2, game.moveCount);

        Card[] pair = pairInFirstRow();
        moveCursorTo(pair[0]);
        phone.keys("F");
        moveCursorTo(pair[1]);
        phone.keys("F");
        assertNotNull("the path is drawn", game.path);
        // D and FIRE while the path is still drawn; the pair is taken off all the same.
        phone.keys("DF");
        Thread.sleep(600);
        assertTrue("FIRE while the path shows leaves the pair to be taken off", pair[0].selected && pair[1].selected);
    }

    @Test
    public void noJoinablePairLeftIsStuckAndStopsTheClock() throws Exception {
        start("memory", STUCK);
        playOut();
        assertTrue(game.matchedCount < 54);
        String stuck = Phone.status(game);
        // The status names the cards left: with 40 matched it would read 手詰まり！ あと14枚.
        assertTrue(stuck, stuck.startsWith("手詰まり！ あと" + (54 - game.matchedCount) + "枚 "));
        Thread.sleep(1100);
        // The status line counts seconds, so an unchanged line after 1.1 s shows the clock has
        // stopped.
        assertEquals("the clock stops", stuck, Phone.status(game));
        phone.assertStoppedClockStaysOverAPause(() -> game.startTime);
    }

    @Test
    public void clearRecordsTheRankingAndKeepsItAcrossNewGameAndRestart() throws Exception {
        start("file", CLEARS);
        app.clearScores(); // forgets earlier runs
        playOut();
        assertEquals(54, game.matchedCount);
        assertTrue(Phone.status(game), Phone.status(game).startsWith("クリア！ "));
        GameShisen.ScoreData record = app.scores[0];
        // The stored record's moves equal the game's move count at the clear.
        assertEquals(game.moveCount, record.moves);

        phone.press("NewGame");
        String line = "1位 " + record.toString();
        // The Shisen ranking line shows time and date but no move count.
        assertTrue(line, line.matches("1位 \\d+:\\d\\d\\.\\d{3} \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d "));
        assertTrue(Phone.texts(game).contains(line));
        stop();
        start("file", CLEARS);
        assertTrue(Phone.texts(game).contains(line));
    }

    private GameShisen.ScoreData score(long time, int moves, long date) {
        // ScoreData is an inner class, so it is built through the app instance.
        GameShisen.ScoreData s = app.new ScoreData();
        s.time = time;
        s.moves = moves;
        s.date = date;
        s.name = "";
        return s;
    }

    @Test
    public void rankingOrdersByTimeThenMovesThenDateKeepsFiveAndIsSavedInOrder() throws Exception {
        start("memory", CLEARS);
        // Scores rank by time, then by fewer moves, then by earlier date; the fifth fills the
        // table, so the sixth at 80000 ms is turned away.
        assertTrue(app.addScore(score(60000, 40, 2000)));
        assertTrue(app.addScore(score(60000, 30, 3000)));
        assertTrue(app.addScore(score(60000, 30, 1000)));
        app.saveScores();
        assertTrue(app.addScore(score(50000, 99, 9000)));
        assertTrue(app.addScore(score(70000, 1, 1)));
        assertFalse(app.addScore(score(80000, 1, 1)));
        app.saveScores();
        // Empties the array so loadScores must read the order back from the store.
        app.scores = new GameShisen.ScoreData[5];
        app.loadScores();
        StringBuffer order = new StringBuffer();
        for (GameShisen.ScoreData s : app.scores) {
            order.append(s.time).append('/').append(s.moves).append('/').append(s.date).append(' ');
        }
        assertEquals("50000/99/9000 60000/30/1000 60000/30/3000 60000/40/2000 70000/1/1 ", order.toString());
    }

    @Test
    public void newGameDealsAfreshWithNothingOfTheOldGameLeft() throws Exception {
        start("memory", STUCK);
        playOut();
        Card old = null;
        // Finds a card still on the stuck board and selects it, so the new game must drop that
        // selection.
        for (int i = 0; old == null; i++) {
            old = onBoard(game.deck.get(i)) ? game.deck.get(i) : null;
        }
        phone.tap(old);
        phone.press("NewGame");
        assertNull(game.card1st);
        assertNull(game.card2nd);
        assertNull(game.path);
        assertFalse(game.noMovesLeft);
        assertEquals(-1, game.startTime);
        assertEquals(0, game.matchedCount);
        // Waits for the prompt, which shows the new game is waiting for its first tap.
        Phone.waitFor(() -> Phone.texts(game).contains("Click to start."), 1500);
        Card picked = game.board[1][1];
        phone.tap(picked);
        assertSame(picked, game.card1st);
        // The first tap of the new game starts the clock, and the status counts all 54 cards
        // again.
        assertTrue(Phone.status(game), Phone.status(game).startsWith("あと54枚 "));
    }

    @Test
    public void erasingTheRankingAsksFirst() throws Exception {
        start("memory", CLEARS);
        app.addScore(score(60000, 40, 2000));
        app.saveScores();
        phone.assertEraseAsksFirst(app.confirmAlert, () -> {
            app.loadScores();
            return app.scores[0] != null;
        });
    }

    @Test
    public void pauseStopsTheLoopAndLeavesThePauseOutOfTheClock() throws Exception {
        start("memory", CLEARS);
        // Selecting a card starts the clock before the pause check.
        phone.tap(game.board[1][1]);
        phone.assertPauseIsLeftOut(game, () -> game.startTime);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        start("memory", CLEARS);
        phone.assertExitAsksFirst(game);
    }

    /**
     * Lays out a board from rows of text ('.' empty, A and B cards of two ranks, X cards of a third)
     * and asks the game for the path that joins A at its first place to A at its second.
     */
    private int[][] join(String... rows) throws Exception {
        // Replaces the game's board and size with the layout, so a layout need not be 9 by 10 or
        // have a ring.
        game.board = new Card[rows.length][rows[0].length()];
        game.rows = rows.length;
        game.cols = rows[0].length();
        int[] ends = new int[4];
        int found = 0;
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char ch = rows[y].charAt(x);
                if (ch == '.') {
                    continue;
                }
                // A, B and X get ranks 1, 2 and 13, so only the A cards match each other.
                game.board[y][x] = new Card(Card.indexOf(0, ch == 'X' ? 13 : ch - 'A' + 1));
                if (ch == 'A') {
                    // Stores x then y of each A in reading order, so the first A found is the
                    // start of the path.
                    ends[found++] = x;
                    ends[found++] = y;
                }
            }
        }
        // findPath is private and takes the two ends as x, y, x, y.
        Method findPath = game.getClass().getDeclaredMethod("findPath", int.class, int.class, int.class, int.class);
        findPath.setAccessible(true);
        // The path comes back as its points, both ends and each turn included, or null when no
        // line joins them.
        return (int[][]) findPath.invoke(game, ends[0], ends[1], ends[2], ends[3]);
    }

    @Test
    public void pairsJoinByAtMostThreeStraightLinesThroughEmptyCells() throws Exception {
        start("memory", CLEARS);
        // A path of two points is a straight line, three points has one turn and four has two.
        assertEquals("adjacent", 2, join("....", ".AA.", "....").length);
        assertEquals("straight over empty cells", 2, join("A..A").length);
        assertNull("straight line blocked, no way round", join("XXXXX", "XA.BA", "XXXXX"));
        assertEquals("one turn", 3, join("A..", "XX.", "XXA").length);
        // The X between the A's blocks the straight line, so the path goes up into the empty top
        // row and back down.
        assertEquals("round the ring, two turns", 4, join(".....", ".AXA.", ".XXX.").length);
        assertEquals("two turns the other way", 4, join("A.X", "X..", "X.A").length);
        // From (1,1) the only way goes right, down, left and down again, three turns, so findPath
        // returns null.
        assertNull("three turns are too many",
                join("XXXXXXX",
                     "XA..XXX",
                     "XXX.XXX",
                     "XX..XXX",
                     "XX.XXXX",
                     "XXAXXXX",
                     "XXXXXXX"));
        assertNull("different ranks", join("A.B"));
    }
}
