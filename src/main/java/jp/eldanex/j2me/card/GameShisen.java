/*
 * Runs a Shisen-sho style matching game with playing cards as a MIDlet. A board of cards is dealt,
 * and two cards of the same rank are removed when a line of at most three straight segments
 * through empty cells joins them. The MIDlet builds the nested GameController and a CardCanvas
 * around it. The controller takes key and pointer input, selects cards, checks connections with
 * findPath, and draws board, timer, path and ranking in render. A finished game's time, move count
 * and date go into a five-slot ranking, kept sorted by addScore and stored as one delimited text
 * record in the RMS, and a hidden key sequence opens an alert whose OK erases that ranking.
 */
package jp.eldanex.j2me.card;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.Card;
import unnamed.CardCanvas;
import unnamed.Deck;
import unnamed.TokenReader;

public class GameShisen extends MIDlet
{
    // アプリ
    public Display display;

    // ゲーム画面
    public GameController controller;
    public CardCanvas gameScreen;

    // コマンド
    public Command newGameCommand = new Command("NewGame", Command.SCREEN, 0);

    /**
     * Shown by the hidden key sequence in onKey. Its OK and Cancel commands and its listener are
     * attached in GameController's instance initializer, which works because this field is set
     * before the constructor body creates the controller.
     */
    public Alert confirmAlert = new Alert("消去確認", "記録をすべて消去してもよろしいですか？", null, AlertType.CONFIRMATION);

    // Rankings
    public ScoreData[] scores = new ScoreData[5];

    // 隠しコマンド用のキー入力履歴
    public StringBuffer keyLog = new StringBuffer();

    /**
     * スコアデータ抽象。
     */
    class ScoreData {
    	/** プレイ時間 millisecond */
    	public long time;
    	/**
    	 * Number of card selections made during the game, copied from moveCount.
    	 */
    	public int moves;
    	/**
    	 * Clear time as milliseconds since the epoch, turned into calendar fields by Calendar in
    	 * toString.
    	 */
    	public long date;
    	/**
    	 * selectCard sets this to an empty string; it is still written and read as the fourth
    	 * field.
    	 */
    	public String name;

    	// 順位づけ。
		public int compareTo(Object obj)
		{
			// Orders by shorter time first, then fewer moves, then earlier date. It answers 1 when
			// this entry ranks after obj and -1 otherwise, never 0. For example, equal times of
			// 60000 with moves 40 and 38 give 1, so this entry ranks second.
			ScoreData data = (ScoreData) obj;
			return this.time == data.time
						? (this.moves != data.moves ? (this.moves - data.moves > 0 ? 1 : -1)
								: (this.date - data.date > 0 ? 1 : -1))
						: (this.time - data.time > 0 ? 1 : -1);
		}

    	/**
    	 * Builds "m:ss.mmm YYYY-MM-DD HH:MM name". For time 75250 the first part is 1:15.250,
    	 * since 75250/1000/60 = 1, 75 % 60 = 15 and 75250 % 1000 = 250. The date uses Calendar's
    	 * default time zone.
    	 */
    	public String toString() {
    		StringBuffer s = new StringBuffer();
    		long time = this.time;
    		// A negative time is printed as a minus sign plus its absolute value, so the divisions
    		// and remainders below work on a non-negative number.
    		if(time < 0) {
    			s.append('-');
    			time = -time;
    		}
    		int min = (int)(time / 1000 / 60);
			int sec = (int)(time / 1000 % 60);
			int msec = (int)(time % 1000);
			s.append(min);
			s.append(':');
			appendPadded(s, sec, 2);
			s.append('.');
			appendPadded(s, msec, 3);
			s.append(" ");
    		Calendar cal = Calendar.getInstance();
    		cal.setTime(new Date(this.date));
    		appendPadded(s, cal.get(Calendar.YEAR), 4);
    		s.append('-');
    		// Calendar months start at 0, hence the +1.
    		appendPadded(s, cal.get(Calendar.MONTH) + 1, 2);
    		s.append('-');
    		appendPadded(s, cal.get(Calendar.DATE), 2);
    		s.append(' ');
    		appendPadded(s, cal.get(Calendar.HOUR_OF_DAY), 2);
    		s.append(':');
    		appendPadded(s, cal.get(Calendar.MINUTE), 2);
    		s.append(" ");
    		s.append(this.name);
    		return s.toString();
    	}
    	/** RMS永続化用。 */
    	public void appendTo(StringBuffer out, char delimiter) {
    		// Writes four fields, each followed by the delimiter including the last, in the order
    		// read consumes them: time, moves, date, name.
    		out.append(this.time);
    		out.append(delimiter);
    		out.append(this.moves);
    		out.append(delimiter);
    		out.append(this.date);
    		out.append(delimiter);
    		out.append(this.name);
    		out.append(delimiter);
    	}
    	public void read(TokenReader reader) {
    		// Takes the next four tokens in appendTo's order. A non-numeric token throws
    		// NumberFormatException, which loadScores catches.
    		this.time = Long.parseLong(reader.nextToken());
    		this.moves = Integer.parseInt(reader.nextToken());
    		this.date = Long.parseLong(reader.nextToken());
    		this.name = reader.nextToken();
    	}
    }

    /**
     * ゲームコントロールキャンバス。
     */
    class GameController extends unnamed.GameController {

		/** 取ったカード枚数 */
		public int matchedCount = 0;

		/**
		 * Incremented on every card selection, including first picks and picks that fail to match.
		 */
		public int moveCount = 0;
		/** ゲーム開始時刻 */
		public long startTime = -1;
		/** ゲームオーバー時刻 */
		public long endTime = -1;
		/** 点滅用カウンタ */
		public long lastMatchTime = -1;
		/** 停止時刻 */
		public long pauseTime = -1;

		/** カード山 */
		public Deck deck;
		/** キーでの選択位置 */
		public boolean cursorVisible = false;
		/**
		 * Cursor cell in grid coordinates. onKey keeps it within 0..cols-1 and 0..rows-1, and
		 * onPointer sets it from the tapped card.
		 */
		public int cursorX = 0;
		public int cursorY = 0;
		/** スクリーンサイズ */
		public int screenWidth;
		public int screenHeight;
		/** 盤左上座標 */
		public int x;
		/**
		 * Pixel origin of grid cell (0,0); a card's pixel position is x + column * stepX and y +
		 * row * stepY.
		 */
		public int y;
		/** 横・縦間隔 */
		public int stepX;
		/**
		 * One card sprite plus a 2-pixel gap, set in newGame.
		 */
		public int stepY;
		/** 盤カードの行列 */
		public int rows = 6;
		/**
		 * The initial 6 by 9 is replaced in newGame by 9 by 10 or 7 by 13, depending on screen
		 * width.
		 */
		public int cols = 9;
		/** カード盤 */
		public Card[][] board;
		/** 現在のパス */
		public int[][] path = null;
		/** ゲームオーバーフラグ */
		public boolean noMovesLeft = false;

		/**
		 * After a match both stay set until clearMatch marks them removed. After a failed pair
		 * both stay set until the next tap or FIRE clears them.
		 */
		public Card card1st;
		public Card card2nd;

		/**
		 * Passes the enclosing MIDlet to the base controller.
		 */
		GameController() {
			super(GameShisen.this);
		}

		{
    		// Runs with every construction, attaching OK and Cancel to the erase confirmation and
    		// routing them to this controller's commandAction.
    		GameShisen.this.confirmAlert.addCommand(unnamed.GameController.OK_COMMAND);
    		GameShisen.this.confirmAlert.addCommand(unnamed.GameController.CANCEL_COMMAND);
    		GameShisen.this.confirmAlert.setCommandListener(this);
		}

		public void start()
		{
			super.start();
			// True only when stop() ran after the game started and before its clock stopped. The
			// start is shifted so paused time is not counted: with start 1000, pause 61000 and
			// resume at 100000, start becomes 40000 and 60 s still show as played.
			if(this.endTime < 0 && this.startTime < this.pauseTime) {
				// work around.
				// ゲーム開始状態 && pause中なら、一時停止を考慮する。
				this.startTime = System.currentTimeMillis() - (this.pauseTime - this.startTime);
			}
		}
		public void stop()
		{
			// Only a started game records a pause time. Before the first selection startTime is
			// -1, so start() has nothing to shift.
			if(this.startTime >= 0) {
				this.pauseTime = System.currentTimeMillis();
			}
			super.stop();
		}

		/**
		 * Draws one frame: title, status line, cards, selection and cursor frames, the ranking
		 * before the first selection, and the red match path. Nothing is drawn until newGame has
		 * created the board.
		 */
		public void render(Graphics g, int w) {
			if(this.board == null) {
				return;
			}

			// タイトル
			String title = "四川省";
			// The text is drawn twice, black one pixel lower and then in colour, to give a drop
			// shadow.
			g.setColor(0);
			g.drawString(title, 4, 4, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xffffff);
			g.drawString(title, 3, 3, Graphics.TOP | Graphics.LEFT);

			// プレイ時間・残りカード枚数表示
			if(this.startTime > 0) { // 時間
				// The clock stops at endTime once the game is cleared or stuck; otherwise it runs
				// to now. For d = 125000, min = 2 and sec = 5, so the text ends in 2分5秒経過.
				long m = this.endTime > 0 ? this.endTime : System.currentTimeMillis();
				long d = m - this.startTime;
				int min = (int)(d / 1000 / 60);
				int sec = (int)(d / 1000 % 60);
				StringBuffer buff = new StringBuffer();
				// Remaining count is deck size minus removed cards. A cleared board is checked
				// before noMovesLeft, so it shows clear even though clearMatch also finds no moves
				// there.
				if(this.deck.size() - this.matchedCount == 0) {
					buff.append("クリア！ ");
				} else {
					if(this.noMovesLeft) {
						buff.append("手詰まり！ ");
					}
					buff.append("あと");
					buff.append(this.deck.size() - this.matchedCount);
					buff.append("枚 ");
				}
				if(min > 0) {
					buff.append(min);
					buff.append("分");
				}
				buff.append(sec);
				buff.append("秒経過");
				String s = buff.toString();
				g.setColor(0);
				g.drawString(s, w - 3, 4, Graphics.TOP | Graphics.RIGHT);
				g.setColor(0xffff00);
				g.drawString(s, w - 3, 3, Graphics.TOP | Graphics.RIGHT);
			}

			// カードの描画
    		this.canvas.drawDeck(this.deck);

    		// 選択枠の描画
    		if(this.card1st != null) {
    			g.setColor(0xff0000);
        		drawHighlight(g, this.card1st, 2);
    		}
    		if(this.card2nd != null) {
    			g.setColor(0xff0000);
        		drawHighlight(g, this.card2nd, 2);
    		}
    		if(this.cursorVisible) {
    			g.setColor(0xffff00);
        		// The cursor frame is placed by grid cell, not by a card, so it also shows on
        		// empty cells.
        		g.drawRect(
        				this.x + this.cursorX * this.stepX,
        				this.y + this.cursorY * this.stepY,
        				CardCanvas.CARD_SPRITE_WIDTH - 1, CardCanvas.CARD_SPRITE_HEIGHT - 1
        				);
    		}

    		// RANKING 表示
			if(this.startTime == -1) {
	    		// Shown only while startTime is -1, that is after newGame and before the first
	    		// selection. Empty slots are skipped but keep their place number.
	    		for(int i=0; i < GameShisen.this.scores.length; ++i) {
	    			ScoreData data = GameShisen.this.scores[i];
	    			if(data == null) {
	    				continue;
	    			}
					String str = String.valueOf(i + 1) + "位 " + data.toString();
					drawOutlinedText(g, str, w / 2, 40 + 20 * i, Graphics.TOP | Graphics.HCENTER, 0, 0xffff00);
	    		}
				// The prompt is drawn only in even half-second intervals, so it blinks on a
				// one-second cycle as frames are redrawn.
				long m = System.currentTimeMillis() / 500;
				if(m % 2 == 0) {
					drawOutlinedText(g, "Click to start.", w / 2, 200, Graphics.TOP | Graphics.HCENTER, 0, 0xffffff);
				}
			}

			// 選択枠（パス）の描画
			if(this.path != null) {
				g.setColor(0xff0000);
				// Segments join card centres: rad is half a sprite width, and half the sprite
				// height is added on y.
				int rad = CardCanvas.CARD_SPRITE_WIDTH / 2;
				for(int i=1; i < this.path.length; ++i) {
					int[] pos1 = path[i-1];
					int[] pos2 = path[i];
					// sort
					int x1 = pos1[0];
					int y1 = pos1[1];
					int x2 = pos2[0];
					int y2 = pos2[1];
					// Endpoints are ordered so the rectangle's width and height are never
					// negative. Each segment is a bar 4 pixels thick; for example, from column 2
					// to 5 in one row it is 3 * stepX + 4 wide and 4 high.
					if(x1 > x2) {
						int tmp = x1;
						x1 = x2;
						x2 = tmp;
					}
					if(y1 > y2) {
						int tmp = y1;
						y1 = y2;
						y2 = tmp;
					}
					g.fillRect(
							this.x + x1 * this.stepX - 2 + rad,
							this.y + y1 * this.stepY - 2 + CardCanvas.CARD_SPRITE_HEIGHT / 2,
							(x2 - x1) * this.stepX + 4,
							(y2 - y1) * this.stepY + 4
							);
				}
			}
		}
		private void drawOutlinedText(Graphics g, String text, int x, int y, int hAnchor, int outlineColor, int color)
		{
			// Four copies offset by one pixel up, down, right and left in the outline colour, then
			// the text on top.
			g.setColor(outlineColor);
			g.drawString(text, x + 0, y + 1, hAnchor);
			g.drawString(text, x + 0, y - 1, hAnchor);
			g.drawString(text, x + 1, y + 0, hAnchor);
			g.drawString(text, x - 1, y + 0, hAnchor);
			g.setColor(color);
			g.drawString(text, x, y, hAnchor);
		}

		/**
		 * 新しく山札を作って盤面を作る。
		 */
		public void newGame() {
			// 初期化
    		this.matchedCount = 0;
			// Every value tracking the previous game is reset, so the ranking shows again and the
			// clock waits for the first selection.
			this.moveCount = 0;
			this.startTime = -1;
			this.endTime = -1;
			this.lastMatchTime = -1;
			this.pauseTime = -1;
			this.card1st = null;
			this.card2nd = null;
			this.path = null;
			this.noMovesLeft = false;

    		// Cards are split into two decks by rank parity: even ranks and both jokers go to
    		// deck1, odd ranks to deck2, each rank in four suits. Each deck is shuffled on its
    		// own.
    		Deck deck1 = new Deck();
    		Deck deck2 = new Deck();
    		for(int i=1; i <= Card.RANK_COUNT; ++i) {
    			Deck deck = i % 2 == 0 ? deck1 : deck2;
				deck.add(new Card(Card.indexOf(Card.SUIT_0, i)));
				deck.add(new Card(Card.indexOf(Card.SUIT_2, i)));
				deck.add(new Card(Card.indexOf(Card.SUIT_1, i)));
				deck.add(new Card(Card.indexOf(Card.SUIT_3, i)));
    		}
    		deck1.add(new Card(Card.JOKER));
    		deck1.add(new Card(Card.JOKER));
    		deck1.shuffle();
    		deck2.shuffle();

    		this.deck = new Deck();
    		// For each index the merged deck takes card i from deck1, then card i from deck2,
    		// skipping a deck once it runs out. The two halves alternate while both last, and the
    		// bound of 28 indices caps each half at 28 cards.
    		for(int i=0; i < 13 * 2
    				+ 1	// ジョーカー1
    				+ 1	// ジョーカー2
    				; ++i) {
    			if(i < deck1.size()) {
    				this.deck.add(deck1.get(i));
    			}
    			if(i < deck2.size()) {
    				this.deck.add(deck2.get(i));
    			}
    		}

    		this.screenWidth = this.canvas.getWidth();
    		this.screenHeight = this.canvas.getHeight();
    		// A screen up to 480 pixels wide gets a 9 by 10 grid, wider ones 7 by 13. Both leave
    		// 54 playable cells after the empty border and centre holes: 7*8-2 and 5*11-1.
    		if(this.screenWidth <= 480) {
    			this.rows = 9;
    			this.cols = 10;
    		} else {
    			this.rows = 7;
    			this.cols = 13;
    		}
    		this.board = new Card[this.rows][this.cols];
    		this.stepX = CardCanvas.CARD_SPRITE_WIDTH + 2;
    		this.stepY = CardCanvas.CARD_SPRITE_HEIGHT + 2;
    		// Centres the grid on the screen. The border rows and columns stay empty, so paths can
    		// run around the outside of the cards.
    		this.x = (this.screenWidth - this.stepX * this.cols) / 2 + 1;
    		this.y = (this.screenHeight - this.stepY * this.rows) / 2 + 1;

    		// 盤上にカードを配置
    		int di = 0;
    		// Deals column by column, top to bottom, taking deck cards 0 to 53 in order for the 54
    		// open cells.
    		for(int x=0; x < this.cols; ++x) {
    			for(int y=0; y < this.rows; ++y) {
    				if(y == 0 || y == this.rows - 1
    						|| x == 0 || x == this.cols - 1
    						|| (this.rows == 9 ? y == 4 && (x == 4 || x == 5) : y == 3 && x == 6)
    						) {
    					continue; // 空ける。
    				}
        			Card card = deck.get(di++);
        			this.board[y][x] = card;
    				// Each card keeps its pixel position, used for drawing and hit tests, and its
    				// grid position, used by findPath and countPlayableMoves.
    				card.x = x * this.stepX + this.x;
        			card.y = y * this.stepY + this.y;
        			card.setPosition(x, y);
    			}
    		}
		}

    	/**
    	 * 選択。
    	 */
    	private void selectCard(Card card)
    	{
    		// A visible match path is finished first, so its cards are marked removed before a new
    		// selection starts.
    		if(this.path != null) {
    			// 選択したら点滅はストップ。
				clearMatch();
    		}

    		++this.moveCount;

    		if(this.card1st == null) {
    			this.card1st = card;
    			// The clock starts on the first selection after newGame, which also hides the
    			// ranking.
    			if(this.startTime == -1) {
					this.startTime = System.currentTimeMillis();
				}
    		} else if(this.card2nd == null) {
    			// 同じカードなら除去。
    			int[] pos1 = this.card1st.getPosition();
    			int[] pos2 = card.getPosition();
    			// Choosing the first card again gives null, because findPath rejects identical
    			// positions.
    			int[][] path = findPath(pos1[0], pos1[1], pos2[0], pos2[1]);
    			if(path != null) {
    				// Board cells are emptied at once so later paths can pass through them.
    				// card1st and card2nd stay set for the highlight until clearMatch.
    				this.board[pos1[1]][pos1[0]] = null;
    				this.board[pos2[1]][pos2[0]] = null;
    				this.card2nd = card;
    				this.path = path;
    				this.lastMatchTime = System.currentTimeMillis();
    				this.matchedCount += 2;
    				// The game is cleared when removed cards equal the deck size, for example 54
    				// of 54.
    				if(this.matchedCount == this.deck.size()) {
    					// ゲームクリア
    					this.endTime = System.currentTimeMillis();
    		    		// RANKING
    					ScoreData record = new ScoreData();
    					record.time = this.endTime - this.startTime;
    					record.moves = this.moveCount;
    					record.date = this.endTime;
    					record.name = "";
    					// The store is written only when the new record entered the top five.
    					if(GameShisen.this.addScore(record)) {
    						GameShisen.this.saveScores();
    					}
    				}
    			} else {
    				// 選択しなおし
    				this.card2nd = card;
    			}
    		}
    	}

    	/**
    	 * Drops both selections without touching the board, so no card is removed.
    	 */
    	private void clearSelection()
    	{
    		if(this.card1st != null) {
    			this.card1st = null;
    		}
    		if(this.card2nd != null) {
    			this.card2nd = null;
    		}
    	}

    	private void drawHighlight(Graphics g, Card card, int lineWidth)
    	{
    		// Draws lineWidth rectangles, each one pixel further out; a lineWidth of 2 gives a
    		// frame two pixels thick around the sprite.
    		for(int i=0; i < lineWidth; ++i) {
    			g.drawRect(card.x - i, card.y - i, CardCanvas.CARD_SPRITE_WIDTH + i * 2 - 1, CardCanvas.CARD_SPRITE_HEIGHT + i * 2 - 1);
    		}
    	}

    	public void onKey(int keyCode)
    	{
			// Every game action is logged first, even the press that only reveals the cursor.
			switch(this.canvas.getGameAction(keyCode)) {
			case Canvas.LEFT:
				GameShisen.this.keyLog.append("L");
				break;
			case Canvas.RIGHT:
				GameShisen.this.keyLog.append("R");
				break;
			case Canvas.UP:
				GameShisen.this.keyLog.append("U");
				break;
			case Canvas.DOWN:
				GameShisen.this.keyLog.append("D");
				break;
			case Canvas.FIRE:
				GameShisen.this.keyLog.append("F");
				// The sequence up, up, down, down, left, right, left, right, fire opens the erase
				// confirmation. The FIRE press still goes on to the cursor handling below.
				if(GameShisen.this.keyLog.toString().endsWith("UUDDLRLRF")) {
					// 記録消去の確認を表示
					GameShisen.this.display.setCurrent(confirmAlert);
				}
				break;
			}
			// Keeps only the last 10 entries, enough to hold the 9-key sequence.
			if(GameShisen.this.keyLog.length() > 10) { GameShisen.this.keyLog.delete(0, GameShisen.this.keyLog.length() - 10); }

    		// The first key after touch input only shows the cursor and does not move it.
    		if(!this.cursorVisible) {
    			this.cursorVisible = true;
    			return;
    		}
			switch(this.canvas.getGameAction(keyCode)) {
			case Canvas.LEFT:
				if(this.cursorX > 0) {
					--this.cursorX;
				}
				return;
			case Canvas.RIGHT:
				if(this.cursorX < this.cols - 1) {
					++this.cursorX;
				}
				return;
			case Canvas.UP:
				if(this.cursorY > 0) {
					--this.cursorY;
				}
				return;
			case Canvas.DOWN:
				if(this.cursorY < this.rows - 1) {
					++this.cursorY;
				}
				return;
			case Canvas.FIRE:
				try {
					// Removed cells are null on the board. FIRE starts or completes a pair when no
					// second card is set, clears a failed pair, and does nothing while a match
					// path is shown.
					Card card = this.board[this.cursorY][this.cursorX];
					if(card != null && !card.selected) {
		        		if(this.card2nd == null) {
		        			selectCard(card);
		        			return;
		        		} else if(this.path == null && this.card1st != null) {
		        			clearSelection();
		        			return;
		        		}
					}
				} catch(ArrayIndexOutOfBoundsException e) {
					// An out-of-range cursor cell is ignored.
					return;
				}
				return;
			}
    	}

    	public void onPointer(int x, int y) {
    		this.cursorVisible = false; // タッチ操作に移行
    		if(this.card2nd == null) {
    			// Hit-tests every deck card, skipping removed ones; the first card containing the
    			// point is taken.
    			Enumeration e = this.deck.elements();
    			while(e.hasMoreElements()) {
    				Card card = (Card) e.nextElement();
        			if(!card.selected && card.contains(x, y)) {
        				// Grid position is recovered from the card's pixel position, the inverse
        				// of the layout in newGame.
        				this.cursorX = (card.x - this.x) / this.stepX;
        				this.cursorY = (card.y - this.y) / this.stepY;
        				selectCard(card);
        				return;
        			}
    			}
    		} else {
    			// With a second card set, a tap anywhere clears a failed pair but is ignored while
    			// a match path is shown.
    			if(this.path == null && this.card1st != null) {
        			clearSelection();
    			}
    		}
    	}
    	/** 消えるアニメーションの終了・無視 */
    	private void clearMatch() {
    		// Both matched cards are flagged selected, which marks them removed for input and for
    		// move counting.
    		this.path = null;
    		this.lastMatchTime = -1;
			if(this.card1st != null) {
				this.card1st.selected = true;
    			this.card1st = null;
    		}
    		if(this.card2nd != null) {
    			this.card2nd.selected = true;
    			this.card2nd = null;
    		}

    		// 次の取れる組み合わせがあるかを確認。なければゲームオーバー
    		this.noMovesLeft = this.countPlayableMoves() == 0;
    		if(this.noMovesLeft) {
    			// Stops the clock for a stuck board; a cleared board also has zero moves and
    			// reaches this line.
    			this.endTime = System.currentTimeMillis();
    		}
    	}
    	public void update()
    	{
    		// Each call ends a match display older than 500 ms.
    		if(this.path != null && System.currentTimeMillis() - this.lastMatchTime > 500) {
    			clearMatch();
    		}
    	}

    	/** プレイ可能なカードのペア数を得る */
    	private int countPlayableMoves()
    	{
    		// Counts unremoved cards that have at least one reachable partner, stopping at the
    		// first partner found. One open pair therefore adds 2, and callers only test the
    		// result against zero. Up to n*(n-1) findPath calls are made.
    		int count = 0;
    		for(int i=0; i < this.deck.size(); ++i) {
    			Card card1 = this.deck.get(i);
    			if(card1 == null) {
    				continue;
    			}
    			if(card1.selected) {
        			continue;
        		}
        		int[] pos1 = card1.getPosition();
        		for(int n=0; n < this.deck.size(); ++n) {
        			Card card2 = this.deck.get(n);
        			if(card1 == card2 || card2 == null) {
        				continue;
        			}
        			if(card2.selected) {
            			continue;
            		}
        			int[] pos2 = card2.getPosition();
        			int[][] path = findPath(pos1[0], pos1[1], pos2[0], pos2[1]);
        			if(path != null) {
        				++count;
        				break; // next card
					}
    			}
    		}
    		return count;
    	}

    	public void commandAction(Command c, Displayable d)
    	{
    		// The NewGame command restarts at once, without confirmation.
    		if(c == GameShisen.this.newGameCommand) {
    			newGame();
    			return;
    		}
    		// Any command on the erase alert returns to the game screen; only OK erases the
    		// ranking.
    		if(d == GameShisen.this.confirmAlert) {
    			if(c == unnamed.GameController.OK_COMMAND) {
    				clearScores();
    			}
    			showGame();
    			return;
    		}
    		// Other commands go to the base controller.
    		super.commandAction(c, d);
    	}

    	/** カードの順位（同じ順位のカードだけが、横か縦の直線で、転換0-2回の線で結べる） */
    	private int rankAt(int x, int y) {
    		// Outside the grid and on empty cells the result is 0. searchPath treats 0 as
    		// passable, and findPath rejects it as an end point.
    		if(x < 0 || x >= this.cols || y < 0 || y >= this.rows) {
				return 0;
			}
			Card card = this.board[y][x];
			return card == null ? 0 : card.rank;
		}

    	/**
    	 * POSITION1をPOSITION2を直線2回の線で結ぶパスを得る。
    	 * @param x1 整数格子座標での位置
    	 * @param y1 整数格子座標での位置
    	 * @param x2 整数格子座標での位置
    	 * @param y2 整数格子座標での位置
    	 * @return パス
    	 */
    	private int[][] findPath(int x1, int y1, int x2, int y2) {
    		// A card cannot match itself.
    		if(x1 == x2 && y1 == y2) {
    			return null;
			}

        	int rank1 = rankAt(x1, y1);
    		int rank2 = rankAt(x2, y2);
    		if(rank1 == 0 || rank1 != rank2) {
    			return null; // 無理。
			}

			int[][] selectedPath = null;
    		// Each starting direction is searched and the shortest path kept, which is the one
    		// with fewest turns; on a tie the earlier direction wins. A path lists grid points:
    		// start, turns, end. Adjacent (2,3) and (3,3) give [[2,3],[3,3]] from the rightward
    		// search.
    		for(int i=0; i<4; ++i) { // 0:右,1:左,2:下,3:上
    			int[][] path = searchPath(x1, y1, x2, y2, i, new int[5], new int[5], 0);
    			if(path != null) {
    				if(selectedPath == null || path.length < selectedPath.length) {
    					selectedPath = path;
    				}
    			}
    		}
    		return selectedPath;
		}

    	/**
    	 * Walks straight from (x1,y1) in one direction; distance is the number of turns so far. On
    	 * the target's row or column it reaches the target or stops at the first card. Otherwise,
    	 * at each empty cell it turns toward the target's line and recurses. xp and yp share the
    	 * points across the recursion.
    	 */
    	private int[][] searchPath(int x1, int y1, int x2, int y2, int direction, int[] xp, int[] yp, int distance) {
			// A third turn is not allowed, so a path has at most three segments.
			if(distance > 2) {
				return null;
			}

			// パスに記録。
			xp[distance] = x1;
			yp[distance] = y1;

			switch(direction) {
			case 0: // right
				for(int x = x1 + 1; x < this.cols; ++x) {
					int rank = rankAt(x, y1);
					if(y1 == y2) {
						if(x == x2) {
							// found path.
							int[][] path = new int[distance + 2][2];
							for(int i=0; i <= distance; ++i) {
								path[i][0] = xp[i];
								path[i][1] = yp[i];
							}
							path[distance + 1][0] = x2;
							path[distance + 1][1] = y2;
							return path;
						} else if(rank == 0) {
							continue; // 進むことができる。
						} else {
							break; // 次の方向へ
						}
					} else if(rank == 0) {
						// Turns down if the target is lower, up otherwise. The first empty cell
						// that leads to a path wins, not the shortest one.
						int[][] path = searchPath(x, y1, x2, y2, y1 < y2 ? 2 : 3, xp, yp, distance + 1);
						if(path != null) {
							return path; // 見つかればおｋ。
						}
					} else {
						break; // 次の方向へ
					}
				}
				return null;
			case 1: // left
				for(int x = x1 - 1; x >= 0; --x) {
					int rank = rankAt(x, y1);
					if(y1 == y2) {
						if(x == x2) {
							// found path.
							int[][] path = new int[distance + 2][2];
							for(int i=0; i <= distance; ++i) {
								path[i][0] = xp[i];
								path[i][1] = yp[i];
							}
							path[distance + 1][0] = x2;
							path[distance + 1][1] = y2;
							return path;
						} else if(rank == 0) {
							continue; // 進むことができる。
						} else {
							break; // 次の方向へ
						}
					} else if(rank == 0) {
						int[][] path = searchPath(x, y1, x2, y2, y1 < y2 ? 2 : 3, xp, yp, distance + 1);
						if(path != null) {
							return path; // 見つかればおｋ。
						}
					} else {
						break; // 次の方向へ
					}
				}
				return null;
			case 2: // down
				for(int y = y1 + 1; y < this.rows; ++y) {
					int rank = rankAt(x1, y);
					if(x1 == x2) {
						if(y == y2) {
							// found path.
							int[][] path = new int[distance + 2][2];
							for(int i=0; i <= distance; ++i) {
								path[i][0] = xp[i];
								path[i][1] = yp[i];
							}
							path[distance + 1][0] = x2;
							path[distance + 1][1] = y2;
							return path;
						} else if(rank == 0) {
							continue; // 進むことができる。
						} else {
							break; // 次の方向へ
						}
					} else if(rank == 0) {
						// Turns right if the target column is greater, left otherwise.
						int[][] path = searchPath(x1, y, x2, y2, x1 < x2 ? 0 : 1, xp, yp, distance + 1);
						if(path != null) {
							return path; // 見つかればおｋ。
						}
					} else {
						break; // 次の方向へ
					}
				}
				return null;
			case 3: // up
				// From (1,1) to (3,1) with (2,1) filled, this search finds
				// [[1,1],[1,0],[3,0],[3,1]] along the empty top row.
				for(int y = y1 - 1; y >= 0; --y) {
					int rank = rankAt(x1, y);
					if(x1 == x2) {
						if(y == y2) {
							// found path.
							int[][] path = new int[distance + 2][2];
							for(int i=0; i <= distance; ++i) {
								path[i][0] = xp[i];
								path[i][1] = yp[i];
							}
							path[distance + 1][0] = x2;
							path[distance + 1][1] = y2;
							return path;
						} else if(rank == 0) {
							continue; // 進むことができる。
						} else {
							break; // 次の方向へ
						}
					} else if(rank == 0) {
						int[][] path = searchPath(x1, y, x2, y2, x1 < x2 ? 0 : 1, xp, yp, distance + 1);
						if(path != null) {
							return path; // 見つかればおｋ。
						}
					} else {
						break; // 次の方向へ
					}
				}
				return null;
			default:
				return null;
			}
		}
    };

	/** 開始メソッド */
    public void startApp() throws MIDletStateChangeException {
    	// Resumes the controller, whose start() shifts startTime past any pause.
    	this.controller.start();
    }
    /** 一時停止 */
    public void pauseApp () {
    	// Records the pause time through the controller's stop().
    	this.controller.stop();
    }
    /** 終了メソッド */
    public void destroyApp (boolean unconditional) throws MIDletStateChangeException {
    	// Stops the controller and drops the reference.
    	if(this.controller != null) {
    		this.controller.stop();
    		this.controller = null;
    	}
    }

    /**
     * コンストラクタ。
     */
    public GameShisen() {
    	// スクリーン
    	this.display = Display.getDisplay(this);
    	// コントロールキャンバス
    	this.controller = new GameController();
    	// ゲーム画面スクリーン
    	this.gameScreen = new CardCanvas(this.controller);
    	// 画面表示
    	this.display.setCurrent(this.gameScreen);
    	// コマンド登録
    	this.gameScreen.addCommand(this.newGameCommand);
    	// スタート
    	this.controller.newGame();
    	// Rankingローディング
    	loadScores();
    }

    /** ゲーム画面へ */
    public void showGame() {
    	// Returns from the erase alert to the card canvas.
    	Display.getDisplay(this).setCurrent(this.gameScreen);
    }

    /**
     * RMS store name; the ranking lives in its record 1.
     */
    public static String recordName = "GameShisen";

    // Rankingのロード・セーブ・クリア
	public void saveScores()
	{
		try {
			// All non-null entries go into one colon-separated string, four fields per entry, so
			// the store holds a single record.
			StringBuffer b = new StringBuffer();
			for(int i=0; i < this.scores.length; ++i) {
				ScoreData data = this.scores[i];
				if(data == null) {
					continue;
    			}
				data.appendTo(b, ':');
			}
			byte[] buffer = b.toString().getBytes("UTF8");
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			try {
				// The first save adds record 1; later saves overwrite it.
				if(store.getNumRecords() == 0) {
					store.addRecord(buffer, 0, buffer.length);
				} else {
					store.setRecord(1, buffer, 0, buffer.length);
				}
			} finally {
				// Closing in finally runs even if writing throws. Any exception is dropped, and
				// the ranking then exists only in memory.
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
	public void clearScores()
	{
		try {
			// The in-memory ranking is reset only if deleting the store succeeded.
			RecordStore.deleteRecordStore(recordName);
			this.scores = new ScoreData[5];
		} catch (Exception e) {
		}
	}
	public void loadScores()
	{
		try {
			// Opening with createIfNecessary false throws when no store exists; the catch leaves
			// the ranking empty.
			RecordStore store = RecordStore.openRecordStore(recordName, false);
			if(store == null) {
				return;
			}
			String data;
			try {
				if(store.getSize() == 0) {
					return; // データなし。
				}
				// Only record 1 is read, matching saveScores.
				data = new String(store.getRecord(1), "UTF8");
			} finally {
				store.closeRecordStore();
			}
			int scoreCount = 0;
			TokenReader reader = new TokenReader(data, ':');
			// Entries fill slots in stored order, which is rank order because saveScores writes
			// them top first. A sixth entry would throw and be caught, keeping the five already
			// read.
			while(reader.hasMoreTokens()) {
				ScoreData entry = new ScoreData();
				entry.read(reader);
				this.scores[scoreCount++] = entry;
			}
		} catch(Exception e) {
		}
	}
	public boolean addScore(ScoreData data)
	{
		// Inserts data in rank order: the first empty slot takes it, or the first entry ranking
		// after it is pushed down with the rest and the fifth is dropped. With times 30, 40, 50,
		// 60 and 70 s and a new 45 s, i = 2. 60 moves to slot 4, 50 to slot 3, 45 goes into slot 2
		// and 70 is dropped. Returns false when data ranks after all five.
		for(int i=0; i < this.scores.length; ++i) {
			ScoreData score = this.scores[i];
			if(score == null) {
				this.scores[i] = data;
				return true; // first found.
			}

			if(score.compareTo(data) > 0) {
				// 新しいデータが順位内。
				for(int n = this.scores.length - 2; n >= i; --n) {
					this.scores[n + 1] = this.scores[n];
				}
				this.scores[i] = data;
				return true;
			}
		}

		return false;
	}

	/**
	 * Zero-pads n to width characters, with a minus sign counting toward the width: 7 at width 2
	 * gives 07, and -5 at width 3 gives -05. A value already wider than width, such as 12345 at
	 * width 4, is not cut.
	 */
	public static void appendPadded(StringBuffer s, int n, int width)
	{
		// 指定桁数まで0で埋めて追記する。
		boolean minus = n < 0;
		if(minus) {
			n = -n; // 符号分1文字分空ける。
			s.append('-');
			--width;
		}
		String value = Integer.toString(n);
		// Adds width minus the digit count in zeros, or none when the value is already as wide.
		s.append("000000000000".substring(
				0, width > value.length() ? width - value.length() : 0));
		s.append(value);
	}
}
