/*
 * Draws cards and the screen on a GameCanvas and forwards key and pointer presses to a
 * GameController. The constructor links itself back into the controller, which must happen before
 * the controller's loop can paint. Each frame paintScreen fills the background, draws the footer,
 * lets the controller render, then flushes the off-screen buffer.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class CardCanvas extends GameCanvas {
    public static int CARD_WIDTH = 50;
    public static int CARD_HEIGHT = 68;
    /**
     * Sprite regions are one pixel larger than the card pitch used to step through the image.
     */
    public static int CARD_SPRITE_WIDTH = CARD_WIDTH + 1;
    public static int CARD_SPRITE_HEIGHT = CARD_HEIGHT + 1;

    public int BACKGROUND_COLOR = 0x8000;
    public String footerText = "(C)2006 Sample Works";
    public int TEXT_COLOR = 0x3000;

    public Image cardImage;
    public GameController controller;

    public CardCanvas(GameController controller) {
        super(false); //key events are not suppressed
        if (controller == null) throw new NullPointerException("contoll is null.");
        this.controller = controller;
        this.controller.canvas = this;
        this.setCommandListener(controller);
        this.addCommand(GameController.EXIT_COMMAND);

        try {
            // If loading fails, only the exception's class name is printed and cardImage stays
            // null.
            cardImage = Image.createImage("/card.png");
        } catch (Exception e) {
            System.out.println(e.getClass().getName());
        }
    }

    public final void drawDeck(Deck deck) {
        for (Enumeration e = deck.elements(); e.hasMoreElements(); ) {
            drawCard((Card)e.nextElement());
        }
    }

    private void drawCard(Card card) {
        if (!card.visible) return;

        int id = card.id;
        // A selected card is drawn face down, using the back image.
        if (card.selected) {
            id = Card.BACK;
        } else if (card.isJoker()) {
            id = Card.JOKER;
        }
        drawCardAt(card.x, card.y, card.transform, id);
    }


    /**
     * The card image is a grid: rank n sits in column n and suit s in row s, and the extra column
     * 13 holds the joker in row 0 and the back in row 1. For example, id 14 gives r = 13, s = 1, n
     * = 0, so the region starts at (0, 68). Ids outside 0 to 53 throw.
     */
    private void drawCardAt(int x, int y, int transform, int card) {
        Graphics g = getGraphics();

        int x0, y0;
        if (card == Card.BACK) {
            x0 = Card.RANK_COUNT * CARD_WIDTH;
            y0 = 1 * CARD_HEIGHT;
        } else if (card == Card.JOKER) {
            x0 = Card.RANK_COUNT * CARD_WIDTH;
            y0 = 0 * CARD_HEIGHT;
        } else if (card > Card.BACK && card < Card.JOKER) {
            int r = card - 1;
            int s = r / Card.RANK_COUNT;
            int n = r % Card.RANK_COUNT;
            x0 = n * CARD_WIDTH;
            y0 = s * CARD_HEIGHT;
        } else throw new IllegalArgumentException("card is invalid:" + card);
        g.drawRegion(cardImage, x0, y0, CARD_SPRITE_WIDTH, CARD_SPRITE_HEIGHT, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void paintScreen() {
        // 描画するグラフィックスオブジェクトの取得
        final Graphics g = getGraphics();
        final int width = getWidth();
        final int height = getHeight();
        //背景色で塗りきる
        g.setColor(BACKGROUND_COLOR);
        g.fillRect(0, 0, width, height);
        //テキスト描画
        g.setColor(TEXT_COLOR);
        // The footer is anchored 3 pixels in from the bottom-right corner.
        g.drawString(footerText, width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
        //ゲーム描画
        controller.render(g, width);
        //終了処理
        flushGraphics();
    }

    public final void keyPressed(int keyCode) {
        controller.onKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
    }

    public final void pointerPressed(int x, int y) {
        controller.onPointer(x, y);
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }


}
