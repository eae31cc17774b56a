/*
 * Holds one ranking entry: the clear time in milliseconds, moves, the clear moment and a label.
 * compareRecords orders entries for GameMemory.addRecord, appendTo and readFrom write and read the
 * four fields in the same order for storage, and format builds the line shown in the ranking.
 */
package jp.eldanex.j2me.card;

import java.util.Calendar;
import java.util.Date;

import unnamed.TokenReader;

/**
 * ハイスコアのデータクラス
 */
public class ScoreRecord {
	/** 所要時間(単位:ミリ秒) */
	public long timeMillis;

	/** 所要手数 */
	public int moves;

	/** レコードを記録した時刻 */
	public long timestamp;

	/** 表示用ラベル */
	public String label;

	/** 親クラスへの参照 */
	public final GameMemory game;

	/**
	 * コンストラクタ
	 * 
	 * @param game
	 *            GameMemoryへの参照
	 */
	public ScoreRecord(GameMemory game) {
		this.game = game;
	}

	/**
	 * レコードを比較する
	 * 
	 * @param other
	 *            比較相手のレコード
	 * @return 自分(this)側の方が優れていれば-1、 相手側のほうが優れていれば1を返す
	 */
	public final int compareRecords(Object other) {
		// Shorter time wins, then fewer moves, then the earlier timestamp; fully equal entries
		// give -1, so this never returns 0. Example: equal times with 40 moves against 38 gives 1,
		// this one ranking lower.
		ScoreRecord o = (ScoreRecord) other;
		return timeMillis == o.timeMillis ? (moves != o.moves ? (moves - o.moves > 0 ? 1 : -1) :
		/* 手数が少ないほうがよい */
		(timestamp - o.timestamp > 0 ? 1 : -1))
		/* 記録が早いほうがよい */
		: (timeMillis - o.timeMillis > 0 ? 1 : -1);
		/* 所要時間が少ないほうがよい */
	}

	/**
	 * ハイスコアの記録の文字列化(時刻、n回)
	 * 
	 * @return 表示用のハイスコアを示す文字列
	 */
	public final String format() {
		StringBuffer buff = new StringBuffer();
		long timeMillis = this.timeMillis;

		if (timeMillis < 0) {
			buff.append('-');
			timeMillis = -timeMillis;
		}

		// Example: 83045 ms gives 1:23.045, with seconds padded to two digits and milliseconds to
		// three.
		int dispMinute = (int) (timeMillis / 1000 / 60);
		int dispSecond = (int) (timeMillis / 1000 % 60);
		int dispMillisecond = (int) (timeMillis % 1000);

		buff.append(dispMinute);
		buff.append(':');

		GameMemory.appendPadded(buff, dispSecond, 2);

		buff.append('.');

		GameMemory.appendPadded(buff, dispMillisecond, 3);

		buff.append(" ");

		buff.append(moves);

		buff.append("回 ");

		// The timestamp is shown as year-month-day hour:minute in the default time zone;
		// Calendar.MONTH counts from 0, hence the +1.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(timestamp));

		GameMemory.appendPadded(buff, calendar.get(Calendar.YEAR), 4);
		buff.append('-');
		GameMemory.appendPadded(buff, calendar.get(Calendar.MONTH) + 1, 2);
		buff.append('-');
		GameMemory.appendPadded(buff, calendar.get(Calendar.DAY_OF_MONTH), 2);
		buff.append(' ');
		GameMemory.appendPadded(buff, calendar.get(Calendar.HOUR_OF_DAY), 2);
		buff.append(':');
		GameMemory.appendPadded(buff, calendar.get(Calendar.MINUTE), 2);

		buff.append(" ");
		buff.append(label);

		return buff.toString();
	}

	/**
	 * レコードの各項目を区切り文字つきでバッファに連結する
	 * 
	 * @param buff
	 *            StringBuffer
	 * @param sep
	 *            区切り文字
	 */
	public final void appendTo(StringBuffer buff, char sep) {
		// Every field, the last included, is followed by sep, so entries concatenate directly; an
		// entry with an empty label ends in two separators.
		buff.append(timeMillis);
		buff.append(sep);
		buff.append(moves);
		buff.append(sep);
		buff.append(timestamp);
		buff.append(sep);
		buff.append(label);
		buff.append(sep);
	}

	/**
	 * 保存データを読み込む
	 * 
	 * @param reader
	 *            TokenReader
	 */
	public final void readFrom(TokenReader reader) {
		// Reads the four tokens in appendTo's order; a non-numeric token throws, which loadRecords
		// catches.
		timeMillis = Long.parseLong(reader.nextToken());
		moves = Integer.parseInt(reader.nextToken());
		timestamp = Long.parseLong(reader.nextToken());
		label = reader.nextToken();
	}
}
