/*
 * Models one playing card: the constructor turns a numeric id into suit and rank, and the public
 * position and flag fields are read by CardCanvas when drawing. Ids 1 to 52 are ordinary cards and
 * JOKER (4 * 13 + 1 = 53) is the joker; BACK (0) is never a valid card id.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

public final class Card {
    private int column;
    private int row;

    public static int BACK = 0;
    public static int SUIT_COUNT = 4;
    public static int RANK_COUNT = 13;
    /**
     * Equals 53, one past the last ordinary id, so the range check in the constructor accepts 1 to
     * 53.
     */
    public static int JOKER = Card.SUIT_COUNT * Card.RANK_COUNT + 1;

    public int id;
    public int x;
    public int y;
    public int suit;
    public int rank;
    public int transform = Sprite.TRANS_NONE;
    public boolean visible = true;
    public boolean selected;

    public static int SUIT_0;
    public static int SUIT_1 = 1;
    public static int SUIT_2 = 2;
    public static int SUIT_3 = 3;

    public Card(int id) {
        if (id <= 0 || id > JOKER) {
            throw new RuntimeException("cardId:" + id);
        }
        this.id = id;
        if (id == JOKER) {
            suit = -1;
            rank = -1;
        } else {
            // Suit is zero-based and rank one-based, e.g. id 14 gives suit 13 / 13 = 1 and rank 13
            // % 13 + 1 = 1.
            suit = ((id - 1) / RANK_COUNT);
            rank = ((id - 1) % RANK_COUNT) + 1;
        }
    }

    public final boolean isJoker() {
        return suit == -1;
    }

    /**
     * The bounds are half-open and use the sprite size (51 x 69), so one pixel beyond the card's
     * drawn width still counts as a hit.
     */
    public final boolean contains(int x2, int y2) {
        if (x2 >= x
            && x2 < x + CardCanvas.CARD_SPRITE_WIDTH
            && y2 >= y
            && y2 < y + CardCanvas.CARD_SPRITE_HEIGHT) {
            return true;
        }
        return false;
    }

    public final void setPosition(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public final int[] getPosition() {
        return new int[]{column, row};
    }

    /**
     * Expects a zero-based rank, as Deck passes it; adding 1 to the result gives the constructor
     * id.
     */
    public static int indexOf(int s, int r) {
        return s * Card.RANK_COUNT + r;
    }
}
