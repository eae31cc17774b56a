/*
 * Runs the MIDlet. The constructor builds a MemoryGame, wraps it in a CardCanvas that becomes the
 * current screen with a NewGame command, deals the first game, then reads the saved ranking. The
 * MIDlet lifecycle calls are handed on to the MemoryGame's start and stop. The top five results
 * live in records, which addRecord keeps in rank order and which is written to and read from a
 * single RecordStore record as ':'-separated text. MemoryGame reads records for its ranking screen
 * and uses inputHistory and deleteConfirm for the clear-records key sequence.
 */
package jp.eldanex.j2me.card;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.CardCanvas;
import unnamed.TokenReader;

public class GameMemory extends MIDlet {
	/** ゲーム本体 */
	public MemoryGame controller;

	/** 画面表示を司るオブジェクト */
	public Display display;

	/** [新規ゲーム]コマンド */
	public Command newGameCommand = new Command("NewGame", Command.SCREEN, 0);

	/** 確認ダイアログ(ハイスコア全削除用) */
	public Alert deleteConfirm = new Alert("消去確認",
			"記録をすべて消去してもよろしいですか？", null, AlertType.CONFIRMATION);

	/** メニュー画面(ゲーム画面をCardCanvasでラップしたもの) */
	public CardCanvas menuScreen;

	/** ハイスコア上位 */
	public ScoreRecord[] records = new ScoreRecord[5];

	/** 入力履歴 (ハイスコア全削除コマンドを待ち受ける) */
	public StringBuffer inputHistory = new StringBuffer();

	/** ハイスコア保存を識別するための任意IDの文字列 */
	public static String recordStoreName = "GameMemory";

	/**
	 * コンストラクタ
	 */
	public GameMemory() {
		display = Display.getDisplay(this);

		/* ゲーム本体を作成 */
		controller = new MemoryGame(this);

		/* ゲーム画面をCardCanvasで作成 */
		menuScreen = new CardCanvas(controller);

		/* メニュー画面を表示するように設定 */
		display.setCurrent(menuScreen);

		/* [新規ゲーム]コマンドをメニューに追加 */
		menuScreen.addCommand(newGameCommand);

		/* 最初のゲームを開始 */
		controller.startNewGame();

		/* ハイスコアを復帰 */
		loadRecords();
	}

	public final void startApp() throws MIDletStateChangeException {
		// start lets MemoryGame move its clock start past the span between the pausedAt recorded
		// in pauseApp and now.
		controller.start();
	}

	public final void pauseApp() {
		controller.stop();
	}

	/**
	 * Clearing controller makes a repeated call skip the stop.
	 */
	public final void destroyApp(boolean arg0) throws MIDletStateChangeException {
		if (controller != null) {
			controller.stop();
			controller = null;
		}
	}

	/**
	 * メニューを表示する
	 */
	public final void showMenu() {
		Display.getDisplay(this).setCurrent(menuScreen);
	}

	/**
	 * タイムと手数の順位を記録する
	 */
	public final void saveRecords() {
		try {
			{
				// Each present entry appends its four fields, each followed by ':', so entries
				// join without extra separators; empty slots are skipped, so a partly filled
				// ranking stores only its entries.
				StringBuffer buff = new StringBuffer();

				for (int i = 0; i < records.length; i++) {
					ScoreRecord r;
					if ((r = records[i]) != null) {
						r.appendTo(buff, ':');
					}
				}

				byte[] recordBytes = buff.toString().getBytes("UTF8");

				RecordStore rs = RecordStore.openRecordStore(recordStoreName,
						true);

				try {
					// The whole ranking is kept in one record: a fresh store gets it by addRecord,
					// which in a new store takes ID 1, and later saves overwrite ID 1.
					if (rs.getNumRecords() == 0) {
						rs.addRecord(recordBytes, 0, recordBytes.length);
					} else {
						rs.setRecord(1, recordBytes, 0, recordBytes.length);
					}
				} finally {
					rs.closeRecordStore();
				}
			}
		} catch (Exception err) {
		}
	}

	/**
	 * 記録を全削除する
	 */
	public final void clearRecords() {
		try {
			// Deleting the whole store also drops record ID 1, so the next saveRecords starts a
			// new store; if deletion throws, for example when no store exists yet, the in-memory
			// array is left as it is.
			RecordStore.deleteRecordStore(recordStoreName);
			records = new ScoreRecord[5];
		} catch (Exception e) {
		}
	}

	/**
	 * タイムと手数の順位を復帰する
	 */
	public final void loadRecords() {
		try {
			{
				RecordStore rs;

				// With createIfNecessary false a missing store throws, and the outer catch leaves
				// records unchanged; the finally below closes the store also on the early return.
				if ((rs = RecordStore.openRecordStore(recordStoreName, false)) == null)
					return;

				byte[] recordBytes;
				try {
					if (rs.getSize() == 0)
						return;
					recordBytes = rs.getRecord(1);
				} finally {
					rs.closeRecordStore();
				}

				String source = new String(recordBytes, "UTF8");

				int index = 0;

				TokenReader reader = new TokenReader(source, ':');

				// Each pass reads one four-field entry in the order appendTo wrote it, filling
				// records from slot 0; if parsing or indexing throws, loading ends with the
				// entries read so far kept.
				while (reader.hasMoreTokens()) {
					ScoreRecord r = new ScoreRecord(this);
					r.readFrom(reader);

					records[index++] = r;
				}
			}
		} catch (Exception err) {
		}
	}

	/**
	 * レコードを追加する
	 * 
	 * @param src
	 *            追加するレコード
	 * @return ランクインした場合はtrue、そうでない場合はfalseを返す
	 */
	public final boolean addRecord(ScoreRecord src) {
		// Walks from the best slot; src goes into the first empty slot or in front of the first
		// entry that compares worse than it. Example: if src beats records[2], entries 2 and 3
		// move to 3 and 4, the old records[4] drops out, and src takes slot 2. Returns false when
		// all five slots are full and none is worse.
		for (int i = 0; i < records.length; i++) {
			ScoreRecord d;
			if ((d = records[i]) == null) {
				records[i] = src;
				return true;
			} else if (d.compareRecords(src) > 0) {
				for (int k = records.length - 2; k >= i; k--) {
					records[k + 1] = records[k];
				}

				records[i] = src;
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends value with leading zeros up to numOfDig characters, where a minus sign counts toward
	 * the width: (7, 2) gives "07" and (-5, 3) gives "-05". Numbers already that wide or wider are
	 * appended unpadded.
	 */
	public static void appendPadded(StringBuffer buff, int value, int numOfDig) {
		int disp = 0;

		if (value < 0) {
			disp = -1;
			value = -value;
			buff.append('-');
		}

		String numString = Integer.toString(value);

		int l;

		if ((l = numOfDig + disp - numString.length()) > 0) {
			buff.append("000000000000".substring(0, l));
		}

		buff.append(numString);
	}
}
