/*
 * Holds process-wide download state in static fields, keyed by download ID, that the download
 * service and the screens read and write from different threads. Concurrent maps and copy-on-write
 * lists let readers iterate while writers change them. Volatile flags carry the stop, restart,
 * overwrite and readiness signals between threads. getLastLog reports the newest line of the log
 * list, prepare replaces that list before a new request, and waitUntilReady blocks until another
 * thread sets initialized.
 */
package app.offline;

import android.util.Pair;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ダウンロードの状態を示すクラス。
 *
 */
public class DownloadState {
	/** ダウンロードの進捗状況を表すマップ。 */
	public static ConcurrentSkipListMap<Integer, Boolean> progressMap = new ConcurrentSkipListMap<Integer, Boolean>();
	/** キャンセルが要求されたダウンロードの一覧。 */
	public static List<Integer> cancelledIds = new CopyOnWriteArrayList<Integer>();
	/**
	 * ダウンロードの中断要求。
	 * @see #loopRunning
	 */
	public static volatile boolean stopped = false;
	/** 実行中のダウンロードが終わった後に中断要求を設定から読み直す要求。 */
	public static volatile boolean restartRequested = false;
	/** 準備中（2GB制限で保留中を含む）のダウンロードの一覧。 */
	public static List<Integer> preparingIds = new CopyOnWriteArrayList<Integer>();
	/** ダウンロードの準備完了。 */
	public static volatile boolean initialized = false;
	/** ダウンロードサービスのメインループの実行中。 */
	public static volatile boolean loopRunning;
	/** 上書き確認への応答（1: 応答待ち、2: 上書き、0: それ以外）。 */
	public static volatile int overwriteChoice = 0;
	/** 上書き対象に選ばれたID */
	public static volatile int overwriteTargetId = -1;
	/** ダウンロードサービスの起動中。 */
	public static volatile boolean serviceRunning;
	/** 状態の表示文言一覧 */
	public static ConcurrentHashMap<Integer, String> statusTexts = new ConcurrentHashMap<Integer, String>();
	/** 一時停止中のマップ */
	public static ConcurrentHashMap<Integer, Boolean> pausedMap = new ConcurrentHashMap<Integer, Boolean>();
	/** サイズ */
	public static ConcurrentHashMap<Integer, Pair<Long, Long>> sizeMap = new ConcurrentHashMap<Integer, Pair<Long, Long>>();
	/** 再生可能 */
	public static ConcurrentHashMap<Integer, Boolean> playableMap = new ConcurrentHashMap<Integer, Boolean>();
	/** 進捗率（%） */
	public static ConcurrentHashMap<Integer, Integer> percentMap = new ConcurrentHashMap<Integer, Integer>();
	/** 移動中（値はキャンセル要求） */
	public static ConcurrentHashMap<Integer, Boolean> movingMap = new ConcurrentHashMap<Integer, Boolean>();
	/** 移動の進捗率（%） */
	public static ConcurrentHashMap<Integer, Double> moveProgressMap = new ConcurrentHashMap<Integer, Double>();
	/** ログ */
	public static List<String> logs = new CopyOnWriteArrayList<String>();

	public static void clearLogs() {
		// Swaps in a new list rather than clearing the old one, so a thread that already holds the
		// old list goes on seeing its entries.
		logs = new CopyOnWriteArrayList<String>();
		
	}

	/** Readies the state for a new request: its logs start empty. */
	public static void prepare() {
		clearLogs();
	}

	public static String getLastLog() {
		String last = "";
		// An empty log yields the empty string rather than null, so callers can show the result
		// directly.
		if (logs.isEmpty()) {
			last = "";
		} else {
			last = logs.get(logs.size() - 1);
		}
		return last;
	}

	public static void waitUntilReady() {
		// Blocks the calling thread, polling every 100 ms, until initialized becomes true; there is no
		// timeout.
		while (!initialized) {
			OfflineUtils.sleepQuietly(100);
		}
		
	}
}
