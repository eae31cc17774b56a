/*
 * Plays a concentration game on a grid of cards. startNewGame shuffles a new Deck, lays it row by
 * row over a rows × cols grid sized from the canvas width and turns every card face down; a card's
 * selected flag set to true means face down. The first key or pointer press starts a preview in
 * which update shows one row at a time; after it, onKey moves a cursor and onPointer hits cards,
 * both calling flipCard, which counts moves, starts the clock, matches pairs by rank and on a full
 * clear offers a ScoreRecord to GameMemory. render draws the status line, cards, highlights,
 * cursor and, before the preview, the ranking, while start and stop keep paused time off the
 * clock.
 */
package jp.eldanex.j2me.card;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import unnamed.Card;
import unnamed.CardCanvas;
import unnamed.Deck;
import unnamed.GameController;

public class MemoryGame extends GameController {
	/** めくられたカード */
	public Card firstCard;

	/** めくられたカード */
	public Card secondCard;

	/** そろえたカードの数 */
	public int matchedCount;

	/** 手数 */
	public int moveCount;

	/** 開始した時刻 */
	public long startTime;

	/** クリアした時刻 */
	public long endTime;

	/** 停止した時刻 */
	public long pausedAt;

	/** カードの山 */
	public Deck deck;

	/** カーソル有効フラグ */
	public boolean cursorActive;

	/** カーソル列 */
	public int cursorCol;

	/** カーソル行 */
	public int cursorRow;

	/** ゲーム画面の幅 */
	public int canvasWidth;

	/** 左上のカードの位置 */
	public int gridX;

	/** 左上のカードの位置 */
	public int gridY;

	/** カードの配置間隔(横) */
	public int cellWidth;

	/** カードの配置間隔(縦) */
	public int cellHeight;

	/** 行数 */
	public int rows;

	/** 列数 */
	public int cols;

	/** カードの配置 */
	public Card[][] cards;

	/** プレビュー開始時刻、プレビュー前の状態は-1 */
	public long previewStart;

	/** プレビュー時間(ミリ秒) */
	public long previewDuration;

	/** プレビューが終了したらtrue */
	public boolean previewDone;

	/** 親クラスへの参照 */
	public final GameMemory game;

	/**
	 * コンストラクタ
	 * 
	 * @param game
	 *            親クラスへの参照
	 */
	public MemoryGame(GameMemory game) {
		super(game);

		this.game = game;

		/* 初期化 */
		matchedCount = 0;
		moveCount = 0;
		startTime = -1;
		endTime = -1;
		pausedAt = -1;
		cursorActive = false;
		cursorCol = 0;
		cursorRow = 0;
		// These values are replaced by startNewGame, which picks rows and cols from the canvas
		// width.
		rows = 6;
		cols = 9;
		previewStart = -1;
		// Each preview row stays face up for this many milliseconds before the next row takes its
		// turn.
		previewDuration = 500;

		/* 確認ダイアログ */
		{
			// The shared confirmation alert gets its commands and listener once, here, so
			// commandAction receives its OK and cancel choices.
			game.deleteConfirm.addCommand(OK_COMMAND);
			game.deleteConfirm.addCommand(CANCEL_COMMAND);
			game.deleteConfirm.setCommandListener(this);
		}
	}

	/**
	 * ゲーム更新/処理の開始
	 */
	public final void start() {
		super.start();

		// Moves the start forward by the paused span so the clock leaves out time spent paused.
		// Started at 1000, paused at 5000 and resumed at 9000 gives 5000, so 4000 ms still show.
		// After the clear the clock has stopped, and the start stays.
		if (endTime < 0 && startTime < pausedAt) {
			startTime = System.currentTimeMillis() - (pausedAt - startTime);
		}
	}

	/**
	 * ゲーム更新/処理の停止
	 */
	public final void stop() {
		// Only a running clock records a pause time; before the first flip startTime is -1 and
		// pausedAt stays -1, so start makes no shift.
		if (startTime >= 0) {
			pausedAt = System.currentTimeMillis();
		}
		super.stop();
	}

	/**
	 * ゲームを描画する
	 * 
	 * @param g
	 *            グラフィックス描画オブジェクト
	 * @param w
	 *            ゲームエリアの幅(単位:ドット)
	 */
	public final void render(Graphics g, int w) {
		/* タイトル文字列 */
		final String title = "神経衰弱";

		// Nothing is drawn until startNewGame has built the grid.
		if (cards == null)
			return;

		{
			// Each text is drawn in black one pixel lower first, giving a drop shadow under the
			// coloured copy.
			g.setColor(0x000000);
			g.drawString(title, 4, 4, Graphics.TOP | Graphics.LEFT);

			g.setColor(0xffffff);
			g.drawString(title, 3, 3, Graphics.TOP | Graphics.LEFT);
		}

		// The status line appears once the first flip has set startTime; after the clear, endTime
		// freezes the shown time. Example: 125000 ms elapsed gives min 2 and sec 5.
		if (startTime > 0) {
			long currentTime = endTime > 0 ? endTime : System.currentTimeMillis();

			long diff = currentTime - startTime;
			int min = (int) ((diff / 1000) / 60);
			int sec = (int) ((diff / 1000) % 60);

			StringBuffer buff = new StringBuffer();

			// deck.size() minus matchedCount is the number of cards not yet paired; zero means the
			// game is cleared.
			if (deck.size() - matchedCount == 0) {
				buff.append("クリア！ ");
			} else {
				buff.append("あと");
				buff.append(deck.size() - matchedCount);
				buff.append("枚 ");
			}

			buff.append("めくり");
			buff.append(moveCount);
			buff.append("回 ");

			/* ゲーム開始から1分未満の場合は分を省略 */
			if (min > 0) {
				buff.append(min);
				buff.append("分");
			}
			buff.append(sec);
			buff.append("秒経過");

			String message = buff.toString();

			g.setColor(0x000000);
			g.drawString(message, w - 3, 4, Graphics.TOP | Graphics.RIGHT);

			g.setColor(0xffff00);
			g.drawString(message, w - 3, 3, Graphics.TOP | Graphics.RIGHT);
		}

		/* デッキの描画 */
		canvas.drawDeck(deck);

		/* めくられたカードの周りをハイライト */
		if (firstCard != null) {
			// The face-up first card, and the second one left up after a mismatch, get a 2-pixel
			// red frame.
			g.setColor(0xff0000);
			drawCardFrame(g, firstCard, 2);
		}

		if (secondCard != null) {
			g.setColor(0xff0000);
			drawCardFrame(g, secondCard, 2);
		}

		/* キーボードカーソル描画 */
		if (cursorActive) {
			g.setColor(0xffff00);
			// The cursor frames the cell at cursorCol and cursorRow, using the same origin and
			// spacing as the card positions.
			g.drawRect(gridX + cursorCol * cellWidth, gridY + cursorRow * cellHeight, CardCanvas.CARD_SPRITE_WIDTH - 1,
					CardCanvas.CARD_SPRITE_HEIGHT - 1);
		}

		/* トップメッセージ */
		if (!previewDone && previewStart == -1) {
			{
				// Before the first press of a game, neither previewing nor past the preview, the
				// ranking is listed 20 pixels apart from y 40, skipping empty slots.
				for (int i = 0; i < game.records.length; i++) {
					ScoreRecord sr;
					if ((sr = game.records[i]) != null) {
						String entry = new StringBuffer(String.valueOf(i + 1)).append("位 ").append(sr.format()).toString();

						drawOutlinedText(g, entry, w / 2, 40 + 20 * i, Graphics.TOP | Graphics.HCENTER, 0x000000, 0xffff00);
					}
				}
			}

			// Integer division by 500 changes parity every half second, so the prompt blinks.
			if ((System.currentTimeMillis() / 500) % 2 == 0) {
				String message = "Click to start.";

				drawOutlinedText(g, message, w / 2, 200, Graphics.TOP | Graphics.HCENTER, 0x000000, 0xffffff);
			}
			return;
		}
	}

	/**
	 * Draws the text four times in clSurround, shifted one pixel up, down, left and right, then
	 * once in clInner on top, which outlines it.
	 */
	private static void drawOutlinedText(Graphics g, String message, int tx, int ty, int anchor, int clSurround, int clInner) {
		g.setColor(clSurround);
		g.drawString(message, tx + 0, ty + 1, anchor);
		g.drawString(message, tx + 0, ty - 1, anchor);
		g.drawString(message, tx + 1, ty + 0, anchor);
		g.drawString(message, tx - 1, ty + 0, anchor);

		g.setColor(clInner);
		g.drawString(message, tx, ty, anchor);
	}

	/**
	 * 新しいゲームを始める
	 */
	public final void startNewGame() {
		/* 初期化 */
		matchedCount = 0;
		moveCount = 0;
		startTime = -1;
		endTime = -1;
		pausedAt = -1;
		// previewStart -1 with previewDone false is the waiting state: render shows the ranking
		// and the next key or click starts the preview.
		previewStart = -1;
		previewDone = false;
		firstCard = null;
		secondCard = null;

		/* デッキを作成してシャッフル */
		deck = Deck.newDeck(2);
		deck.shuffle();

		/* 画面サイズを取得 */
		{
			canvasWidth = canvas.getWidth();
		}

		/* 画面幅から行数と列数を決定する */
		if (canvasWidth <= 480) {
			// Canvases up to 480 wide get 7 rows of 8, wider ones 5 rows of 11, that is 56 or 55
			// cells.
			rows = 7;
			cols = 8;
		} else {
			rows = 5;
			cols = 11;
		}

		cards = new Card[rows][cols];

		{
			cellWidth = CardCanvas.CARD_SPRITE_WIDTH + 2;
			cellHeight = CardCanvas.CARD_SPRITE_HEIGHT + 2;

			// Splits the width left over by the columns equally on both sides; each cell adds a
			// 2-pixel gap to the sprite size.
			gridX = (canvasWidth - cellWidth * cols) / 2 + 1;
			gridY = 20; /* 上部のメッセージの下から配置 */

			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					// Cards are dealt row by row as card r * cols + c; a null from the deck leaves
					// an empty cell, which update and onKey skip.
					Card card = deck.get(r * cols + c);

					cards[r][c] = card;

					if (card == null)
						continue;

					card.x = gridX + c * cellWidth;
					card.y = gridY + r * cellHeight;

					// Every card starts face down, and only face-down cards can be picked.
					card.selected = true;
				}
			}
		}
	}

	/**
	 * カードをひっくり返す
	 */
	private void flipCard(Card picked) {
		/* 面を表側にする */
		picked.selected = false;

		// Each single card turned counts as one move, so a pair costs two.
		moveCount++;

		if (firstCard == null) {
			firstCard = picked;

			/* ゲームスタート */
			if (startTime == -1) {
				// The clock starts on the first flip of a game, not when the preview starts.
				startTime = System.currentTimeMillis();
			}
		} else {
			// A pair matches on equal rank; both cards stay face up and, no longer selected, can't
			// be picked again, while both references clear for the next pair.
			if (firstCard.rank == picked.rank) {
				firstCard = null;
				secondCard = null;

				matchedCount += 2;

				/* 全てのカードをそろえたらクリア */
				if (matchedCount == deck.size()) {
					// Pairing every card is the clear: endTime fixes the clock, and the result
					// goes to GameMemory.addRecord and is written to storage only when it ranks.
					endTime = System.currentTimeMillis();

					/* ランクインしたか判定 */
					ScoreRecord score = new ScoreRecord(game);

					score.timeMillis = endTime - startTime;
					score.moves = moveCount;
					score.timestamp = endTime;
					score.label = "";

					boolean hiscoreUpdated = game.addRecord(score);

					if (hiscoreUpdated) {
						game.saveRecords();
					}
				}
			} else {
				// On a mismatch both cards stay face up until the next FIRE or click calls
				// unflipCards.
				secondCard = picked;
			}
		}
	}

	private void unflipCards() {
		/* 選んだカードの面を裏にする */
		if (firstCard != null) {
			firstCard.selected = true;
			firstCard = null;
		}

		if (secondCard != null) {
			secondCard.selected = true;
			secondCard = null;
		}
	}

	private static void drawCardFrame(Graphics g, Card c, int thickness) {
		for (int i = 0; i < thickness; i++) {
			// Each pass draws one pixel further out, so thickness 2 gives a frame on the card edge
			// plus one pixel around it.
			g.drawRect(c.x - i, c.y - i, CardCanvas.CARD_SPRITE_WIDTH + i * 2 - 1, CardCanvas.CARD_SPRITE_HEIGHT + i * 2 - 1);
		}
	}

	/**
	 * キーが押されたときのイベント処理
	 * 
	 * @param keycode
	 *            押されたキーのキーコード
	 */
	public final void onKey(int keycode) {
		/* 隠しコマンド(記録消去)用の入力履歴 */
		switch (canvas.getGameAction(keycode)) {
		// Direction and FIRE presses are logged in every game state, before the preview checks
		// below, so the sequence works at any time.
		case Canvas.UP:
			game.inputHistory.append("U");
			break;

		case Canvas.DOWN:
			game.inputHistory.append("D");
			break;

		case Canvas.LEFT:
			game.inputHistory.append("L");
			break;

		case Canvas.RIGHT:
			game.inputHistory.append("R");
			break;

		case Canvas.FIRE:
			game.inputHistory.append("F");

			if (game.inputHistory.toString().endsWith("UUDDLRLRF")) {
				game.display.setCurrent(game.deleteConfirm);
			}
			break;
		}

		// Keeps only the last 10 characters, enough for the 9-character sequence; the history
		// lives on GameMemory and survives new games.
		if (game.inputHistory.length() > 10) {
			game.inputHistory.delete(0, game.inputHistory.length() - 10);
		}

		/* プレビュー開始していなければタイマーを回す */
		if (!previewDone) {
			// The first key of a game only starts the preview; keys during the preview are
			// ignored.
			if (previewStart == -1) {
				previewStart = System.currentTimeMillis();
			}
			return;
		}

		/* キー操作開始 */
		if (!cursorActive) {
			// After the preview the first key only shows the cursor, so it neither moves it nor
			// flips a card.
			cursorActive = true;
			return;
		}

		switch (canvas.getGameAction(keycode)) {
		case Canvas.LEFT:
			// Moves stop at the grid edge, where the key has no effect.
			if (cursorCol > 0) {
				cursorCol--;
				return;
			}
			break;

		case Canvas.RIGHT:
			if (cursorCol < cols - 1) {
				cursorCol++;
				return;
			}
			break;

		case Canvas.UP:
			if (cursorRow > 0) {
				cursorRow--;
				return;
			}
			break;

		case Canvas.DOWN:
			if (cursorRow < rows - 1) {
				cursorRow++;
				return;
			}
			break;

		case Canvas.FIRE:
			// startNewGame does not reset the cursor, so after a switch to a grid with fewer rows
			// or columns it can point past the array; the catch makes FIRE do nothing then.
			try {
				Card card;
				// Only a face-down card reacts: with no mismatched pair showing it is flipped,
				// otherwise FIRE just turns the showing pair back.
				if ((card = cards[cursorRow][cursorCol]) != null && card.selected) {
					if (secondCard == null) {
						flipCard(card);
						return;
					} else if (firstCard != null) {
						unflipCards();
						return;
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				/* 範囲外のカーソル位置は無視する */
			}
			break;
		}
	}

	/**
	 * ポインタイベント処理
	 * 
	 * @param px
	 *            X座標
	 * @param py
	 *            Y座標
	 */
	public final void onPointer(int px, int py) {
		/* 未操作の場合 */
		if (!previewDone) {
			// Pointer input does not feed the clear-records history; as with keys, the first click
			// only starts the preview.
			if (previewStart == -1) {
				previewStart = System.currentTimeMillis();
			}
			return;
		}

		/* クリックイベントではカーソル消去 */
		cursorActive = false;

		/* 2枚を表向きにしたままの状態で戻すのみ */
		if (secondCard != null) {
			// While a mismatched pair shows, any click just turns it back, even one on another
			// card.
			if (firstCard != null) {
				unflipCards();
			}
			return;
		}

		/* しまわれていないカードを検索 */
		for (Enumeration e = deck.elements(); e.hasMoreElements();) {
			// Searches the deck itself, not the grid, for a face-down card under the point;
			// face-up and paired cards are skipped.
			Card c = (Card) e.nextElement();

			/* 裏向き状態であることのチェックと、 ポイントの当たり判定 */
			if (!c.selected || !c.contains(px, py))
				continue;

			/* カードのオフセット座標 / 幅 を行列の位置にしてカーソルを配置 */
			cursorCol = (c.x - gridX) / cellWidth;
			// Together with the column above, puts the cursor on the hit cell so later key moves
			// start there; a card at gridX + 3 * cellWidth gives column 3.
			cursorRow = (c.y - gridY) / cellHeight;

			/* カードをめくる */
			flipCard(c);

			break;
		}
	}

	/**
	 * 画面とは無関係のデータ処理
	 */
	public final void update() {
		/* プレビュー中は一行ずつ順にカードを表向きにする */
		if (previewStart >= 0) {
			long currentTime = System.currentTimeMillis();

			// Example with 500 ms rows: 1200 ms after the start gives doneRows 2, so row 2 is
			// turned face up and the loop below turns rows 1 and 0 back down.
			int doneRows = (int) ((currentTime - previewStart) / previewDuration);

			/* 対象の行のカードを表向きに */
			if (doneRows >= 0 && doneRows < rows) {
				/* 対象の行のセルのカードを参照 */
				for (int c = 0; c < cols; c++) {
					Card card;
					if ((card = cards[doneRows][c]) != null) {
						/* 表向きに */
						card.selected = false;
					}
				}

				previewDone = false;
			} else {
				/* プレビュー終了 */
				previewDone = true;
				// Once every row has had its turn the preview ends; doneRows set to rows makes the
				// loop turn all rows face down, and previewStart -1 stops further preview work.
				previewStart = -1;
				doneRows = rows;
			}

			/* それまでの行のカードを裏向きに */
			while (--doneRows >= 0 && doneRows < rows) {
				/* 対象の行のセルのカードを参照 */
				for (int c = 0; c < cols; c++) {
					// The rows shown in earlier steps are turned face down again, also those a
					// pause of the game loop skipped.
					Card card;
					if ((card = cards[doneRows][c]) != null) {
						/* 裏向きに */
						card.selected = true;
					}
				}
			}
		}
	}

	/**
	 * コマンドが選択されたときのイベント処理
	 * 
	 * @param c
	 *            選択されたコマンド
	 * @param d
	 *            選択されたコマンドに関連づけられたdisplayable
	 */
	public final void commandAction(Command c, Displayable d) {
		// NewGame deals a new game at once; the confirmation alert's OK clears the ranking, and
		// both its choices return to the game screen. Other commands go to GameController.
		if (c == game.newGameCommand) {
			startNewGame();
		} else if (d == game.deleteConfirm) {
			if (c == OK_COMMAND) {
				game.clearRecords();
			}
			game.showMenu();
		} else {
			super.commandAction(c, d);
		}
	}
}
