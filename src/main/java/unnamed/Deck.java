/*
 * Holds an ordered Vector of Card objects that can be built as a full pack, shuffled and printed.
 * newDeck adds the 52 ordinary cards in id order, then the requested number of jokers. shuffle
 * swaps in a new Vector, so an Enumeration taken before shuffling still walks the old order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class Deck {
    public static Random random = new Random();
    public Vector cards = new Vector();

    public static Deck newDeck(int jokers) {
        Deck deck = new Deck();
        for (int s = 0; s < Card.SUIT_COUNT; s++) {
            for (int r = 0; r < Card.RANK_COUNT; r++) {
                // Because r runs from 0, the ids run from 1 (suit 0, rank 1) to 52 (suit 3, rank
                // 13).
                deck.add(new Card(Card.indexOf(s, r) + 1));
            }
        }

        for (int i = 0; i < jokers; i++) {
            deck.add(new Card(Card.JOKER));
        }

        return deck;
    }

    public final Enumeration elements() {
        return cards.elements();
    }

    public final synchronized void add(Card card) {
        cards.addElement(card);
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    public final Card get(int i) {
        try {
            return (Card) cards.elementAt(i);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    public final int size() {
        return cards.size();
    }


    public final synchronized void shuffle() {
        Card[] cards0 = new Card[cards.size()];
        cards.copyInto(cards0);
        // Each position i swaps with a random index from 0 to i inclusive. For example, at i = 2,
        // ic is 0, 1 or 2. Starting at 1 skips the swap at index 0, which could only swap with
        // itself.
        for (int i = 1; i < cards0.length; i++) {
            int ic = (int) (random.nextDouble() * (i + 1));
            Card card0 = cards0[i];
            cards0[i] = cards0[ic];
            cards0[ic] = card0;
        }
        Vector v = new Vector();
        for (int i = 0; i < cards0.length; i++) {
            v.addElement(cards0[i]);
        }
        cards = v;
    }

    /**
     * Prints each card as suit-rank separated by bars, e.g. "[0-1|JOKER]".
     */
    public final String toString() {
        if (cards.isEmpty()) return "[empty]";
        StringBuffer buf = new StringBuffer("[");
        for (int i = 0; i < cards.size(); i++) {
            Card card = get(i);
            if (i > 0) {
                buf.append("|");
            }

            if (card.isJoker()) {
                buf.append("JOKER");
            } else {
                buf.append(card.suit);
                buf.append("-");
                buf.append(card.rank);
            }
        }
        buf.append("]");
        return buf.toString();
    }

}
