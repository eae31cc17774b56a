/*
 * Drives the memory card game through the Phone helper with taps, game-action keys and soft keys,
 * then checks the controller's fields and the text it draws. Each test calls start first, since it
 * sets phone, app and game; stop pauses the host after every test. In this game a card's selected
 * flag is true while the card lies face down, and find and the assertions read it that way. Most
 * tests call preview before playing, because taps only turn cards once the timed showing of the
 * deal is over.
 */
package jp.eldanex.j2me.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import unnamed.Card;
import unnamed.CardCanvas;
import unnamed.Deck;

public class GameMemoryTest {
    private Phone phone;
    private GameMemory app;
    private MemoryGame game;

    /**
     * Builds a new Phone on every call, so a test that stops and starts again finds its earlier
     * records only with the "file" store.
     */
    private void start(String rms) throws Exception {
        phone = new Phone("GameMemory", rms);
        app = (GameMemory) phone.midlet;
        game = app.controller;
    }

    @After
    public void stop() throws Exception {
        phone.host.pauseApp();
    }

    /** The first tap starts the preview; play begins when it is over. */
    private void preview() throws InterruptedException {
        // Any card would do, since the tap starts the preview without turning the card; waitFor
        // fails the test if previewDone is not set within five seconds.
        phone.tap(game.cards[0][0]);
        Phone.waitFor(() -> game.previewDone, 5000);
    }

    /** A face-down card other than this one, of the same rank or of another. */
    private Card find(Card other, boolean sameRank) {
        for (int i = 0; i < game.deck.size(); i++) {
            Card c = game.deck.get(i);
            // Cards already turned up or matched have selected false and are skipped, so only
            // cards still in play are picked.
            if (c != other && c.selected && (c.rank == other.rank) == sameRank) {
                return c;
            }
        }
        // Reached when no other face-down card has the rank relation asked for.
        throw new AssertionError("no face-down card to pick");
    }

    @Test
    public void startShowsAFaceDownDealWithPromptAndSoftKeys() throws Exception {
        start("memory");
        phone.assertStartScreen(game, "神経衰弱");
        assertEquals(7, game.rows);
        assertEquals(8, game.cols);
        Set<Integer> ids = new HashSet<Integer>();
        int jokers = 0;
        for (Card[] row : game.cards) {
            for (Card c : row) {
                if (c != null) {
                    assertTrue("face down", c.selected);
                    // Every card must fit on the 480-pixel-wide screen and end above y 780.
                    assertTrue(c.x >= 0 && c.x + CardCanvas.CARD_SPRITE_WIDTH <= 480 && c.y + CardCanvas.CARD_SPRITE_HEIGHT <= 780);
                    jokers += c.isJoker() ? 1 : 0;
                    ids.add(c.id);
                }
            }
        }
        assertEquals(2, jokers);
        // Counts distinct ids rather than cards, so two cards that share an id count once.
        assertEquals(52 + 1, ids.size());
    }

    @Test
    public void previewShowsEachRowInTurnThenPlayBegins() throws Exception {
        start("memory");
        phone.tap(game.cards[3][3]);
        // previewStart above zero shows the preview began, while the tapped card itself stays face
        // down.
        assertTrue("the tap only starts the preview", game.previewStart > 0 && game.cards[3][3].selected);
        for (int r = 0; r < game.rows; r++) {
            // Samples row r in the middle of its 500 ms step; for r = 2 that is previewStart +
            // 1250. Math.max keeps the sleep at zero when the loop runs late.
            Thread.sleep(Math.max(0, game.previewStart + r * 500 + 250 - System.currentTimeMillis()));
            for (int row = 0; row < game.rows; row++) {
                for (Card c : game.cards[row]) {
                    if (c != null) {
                        // At each step only the row of that step is face up and every other row is
                        // face down.
                        assertEquals("row " + row + " at step " + r, row != r, c.selected);
                    }
                }
            }
        }
        Phone.waitFor(() -> game.previewDone, 1000);
        // A card of the last row turned up as soon as play begins stays up.
        Card last = game.cards[game.rows - 1][0];
        phone.tap(last);
        // Sleeps longer than one 500 ms preview step, so any step still to come would have turned
        // the card down before the check.
        Thread.sleep(600);
        assertFalse(last.selected);
    }

    @Test
    public void tapsTurnCardsUpKeepPairsAndTurnMismatchesDown() throws Exception {
        start("memory");
        preview();
        Card a = game.cards[0][0];
        phone.tap(a);
        assertFalse(a.selected);
        assertTrue("the first card starts the clock", game.startTime > 0);
        // b has a's rank, so this tap matches the pair and both stay up; matchedCount counts
        // cards, so one pair makes 2.
        Card b = find(a, true);
        phone.tap(b);
        assertFalse(a.selected || b.selected);
        assertEquals(2, game.matchedCount);

        // c differs in rank from a, and d from c, so the two make a mismatch that stays up until
        // the next tap.
        Card c = find(a, false);
        Card d = find(c, false);
        phone.tap(c);
        phone.tap(d);
        assertFalse(c.selected || d.selected);
        String status = Phone.status(game);
        // Four taps so far and 2 of 54 cards matched give あと52枚 めくり4回; the rest of the line is the
        // clock.
        assertTrue(status, status.startsWith("あと52枚 めくり4回 "));
        // b is already matched, so this tap only turns the mismatch down and selects nothing.
        phone.tap(b);
        assertTrue("the next tap turns the mismatch down", c.selected && d.selected);
        assertNull(game.firstCard);
        assertNull(game.secondCard);
    }

    @Test
    public void jokersPairWithEachOtherOnly() throws Exception {
        start("memory");
        preview();
        Card joker = null;
        // Walks the deck until it reaches a joker; the deal holds two, so the loop ends.
        for (int i = 0; joker == null; i++) {
            joker = game.deck.get(i).isJoker() ? game.deck.get(i) : null;
        }
        phone.tap(joker);
        phone.tap(find(joker, false));
        // A joker with a card of another rank is a mismatch, and this tap only turns both down, so
        // nothing is matched.
        phone.tap(joker);
        assertEquals(0, game.matchedCount);
        phone.tap(joker);
        // find picks a face-down card of the joker's rank, and that pair is matched.
        phone.tap(find(joker, true));
        assertEquals(2, game.matchedCount);
    }

    private void moveCursorTo(int col, int row) throws InterruptedException {
        // Presses one key at a time, columns before rows, and rechecks the cursor after each
        // press.
        while (game.cursorCol != col || game.cursorRow != row) {
            phone.keys(game.cursorCol < col ? "R" : game.cursorCol > col ? "L" : game.cursorRow < row ? "D" : "U");
        }
    }

    @Test
    public void keysShowAndMoveTheCursorAndFireTurnsCards() throws Exception {
        start("memory");
        preview();
        phone.keys("L");
        assertTrue("the first key shows the cursor", game.cursorActive);
        phone.keys("LURDF");
        // With the cursor kept inside the grid, the sequence ends on column 1, row 1, and F turns
        // cards[1][1] up.
        assertEquals("the cursor stays in the grid", "1,1", game.cursorCol + "," + game.cursorRow);
        Card first = game.cards[1][1];
        assertFalse(first.selected);
        int col = 2;
        // Walks right along row 1 to the first card whose rank differs from the card turned up, so
        // the second FIRE makes a mismatch.
        while (game.cards[1][col].rank == first.rank) {
            col++;
        }
        moveCursorTo(col, 1);
        phone.keys("F");
        assertSame(game.cards[1][col], game.secondCard);
        moveCursorTo(0, 0);
        phone.keys("F");
        // The third FIRE, on cards[0][0], only turns the mismatch down and leaves that card face
        // down too.
        assertTrue("FIRE turns the mismatch down", first.selected && game.cards[1][col].selected);
        assertTrue(game.cards[0][0].selected);
    }

    @Test
    public void clearRecordsTheRankingAndKeepsItAcrossNewGameAndRestart() throws Exception {
        start("file");
        app.clearRecords(); // forgets earlier runs
        preview();
        // Each card still face down is tapped with a same-rank partner, so the 54 cards take 27
        // pairs and 54 taps, giving めくり54回.
        for (int i = 0; i < game.deck.size(); i++) {
            Card c = game.deck.get(i);
            if (c.selected) {
                phone.tap(c);
                phone.tap(find(c, true));
            }
        }
        String cleared = Phone.status(game);
        assertTrue(cleared, cleared.startsWith("クリア！ めくり54回 "));
        // The status line counts seconds, so an unchanged line after 1.1 s shows the clock has
        // stopped.
        Thread.sleep(1100);
        assertEquals("the clock stops", cleared, Phone.status(game));
        phone.assertStoppedClockStaysOverAPause(() -> game.startTime);
        ScoreRecord record = app.records[0];
        // The record's time runs from the first tap to the clear.
        assertEquals(game.endTime - game.startTime, record.timeMillis);
        assertEquals(54, record.moves);

        phone.press("NewGame");
        String line = "1位 " + record.format();
        // The ranking line gives place, time as minutes:seconds.millis, flips, then date and time
        // to the minute.
        assertTrue(line, line.matches("1位 \\d+:\\d\\d\\.\\d{3} 54回 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d "));
        assertTrue(Phone.texts(game).contains(line));
        // Stopping and starting again with the file store shows the ranking was saved, not only
        // held in memory.
        stop();
        start("file");
        assertTrue(Phone.texts(game).contains(line));
    }

    /**
     * Fills a record's fields directly, with an empty label, without playing a game.
     */
    private ScoreRecord record(long time, int moves, long date) {
        ScoreRecord r = new ScoreRecord(app);
        r.timeMillis = time;
        r.moves = moves;
        r.timestamp = date;
        r.label = "";
        return r;
    }

    @Test
    public void rankingOrdersByTimeThenFlipsThenDateKeepsFiveAndIsSavedInOrder() throws Exception {
        start("memory");
        // Records rank by time, then by fewer moves, then by earlier date, so the three at 60000
        // ms end as 30/1000, 30/3000, 40/2000.
        assertTrue(app.addRecord(record(60000, 40, 2000)));
        assertTrue(app.addRecord(record(60000, 30, 3000)));
        assertTrue(app.addRecord(record(60000, 30, 1000)));
        app.saveRecords();
        assertTrue(app.addRecord(record(50000, 99, 9000)));
        assertTrue(app.addRecord(record(70000, 1, 1)));
        // With five records kept, 80000 ms is slower than all of them, so addRecord turns it away
        // and returns false.
        assertFalse(app.addRecord(record(80000, 1, 1)));
        app.saveRecords();
        // Empties the array so loadRecords must read the order back from the store.
        app.records = new ScoreRecord[5];
        app.loadRecords();
        StringBuffer order = new StringBuffer();
        for (ScoreRecord r : app.records) {
            order.append(r.timeMillis).append('/').append(r.moves).append('/').append(r.timestamp).append(' ');
        }
        assertEquals("50000/99/9000 60000/30/1000 60000/30/3000 60000/40/2000 70000/1/1 ", order.toString());
    }

    @Test
    public void newGameDealsAfreshWithNothingOfTheOldGameLeft() throws Exception {
        start("memory");
        preview();
        Card old = game.cards[0][0];
        phone.tap(old);
        Deck oldDeck = game.deck;
        phone.press("NewGame");
        // The new game gets a new deck and clears the selection, clock and move count.
        assertNotSame(oldDeck, game.deck);
        assertNull(game.firstCard);
        assertEquals(-1, game.startTime);
        assertEquals(0, game.moveCount);
        Phone.waitFor(() -> Phone.texts(game).contains("Click to start."), 1500);
        preview();
        // old was face up in the last game; a card of its rank in the new deal is only a first
        // pick, so nothing is matched.
        Card same = find(old, true);
        phone.tap(same);
        assertSame(same, game.firstCard);
        assertEquals(0, game.matchedCount);

        boolean kept = false; // a shuffle may leave a card in its place
        // Over twenty shuffles of a new deck, at least one card must stay at its index in some
        // run.
        for (int n = 0; n < 20; n++) {
            Deck deck = Deck.newDeck(2);
            Card[] before = new Card[deck.size()];
            for (int i = 0; i < before.length; i++) {
                before[i] = deck.get(i);
            }
            deck.shuffle();
            for (int i = 0; i < before.length; i++) {
                kept |= deck.get(i) == before[i];
            }
        }
        assertTrue(kept);
    }

    @Test
    public void erasingTheRankingAsksFirst() throws Exception {
        start("memory");
        app.addRecord(record(60000, 40, 2000));
        app.saveRecords();
        phone.assertEraseAsksFirst(app.deleteConfirm, () -> {
            app.loadRecords();
            return app.records[0] != null;
        });
    }

    @Test
    public void pauseStopsTheLoopAndLeavesThePauseOutOfTheClock() throws Exception {
        start("memory");
        phone.tap(game.cards[0][0]);
        // Pauses 700 ms in, during the second row's step, for as long as a whole preview at 500 ms
        // a row.
        Thread.sleep(700);
        phone.host.pauseApp();
        Thread.sleep(game.rows * 500);
        phone.host.startApp();
        Phone.waitFor(() -> game.previewDone, 1000);
        Thread.sleep(100);
        for (int i = 0; i < game.deck.size(); i++) {
            assertTrue("a pause in the preview leaves no row up", game.deck.get(i).selected);
        }
        // This tap starts the clock, which the pause check then measures.
        phone.tap(game.cards[0][0]);
        phone.assertPauseIsLeftOut(game, () -> game.startTime);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        start("memory");
        phone.assertExitAsksFirst(game);
    }
}
