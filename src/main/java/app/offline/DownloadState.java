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
	/** 処理待ち（未完了）のダウンロードの一覧。 */
	public static List<Integer> pendingIds = new CopyOnWriteArrayList<Integer>();
	/**
	 * ダウンロードの中断要求。
	 * @see #finished
	 */
	public static volatile boolean stopped = false;
	/** ダウンロード中を表すフラグ。 */
	public static volatile boolean downloading = false;
	/** 完了済みのダウンロードの一覧。 */
	public static List<Integer> completedIds = new CopyOnWriteArrayList<Integer>();
	/** ダウンロードの準備完了。 */
	public static volatile boolean initialized = false;
	/** ダウンロードの中断完了。 */
	public static volatile boolean finished;
	/** 同時にダウンロード可能な数を示す。 */
	public static volatile int activeCount = 0;
	/** 現在ダウンロード中のID */
	public static volatile int currentId = -1;
	/** ダウンロードの中断完了。 */
	public static volatile boolean cancelled;
	/** タイトル一覧 */
	public static ConcurrentHashMap<Integer, String> titles = new ConcurrentHashMap<Integer, String>();
	/** 一時停止中のマップ */
	public static ConcurrentHashMap<Integer, Boolean> pausedMap = new ConcurrentHashMap<Integer, Boolean>();
	/** サイズ */
	public static ConcurrentHashMap<Integer, Pair<Long, Long>> sizeMap = new ConcurrentHashMap<Integer, Pair<Long, Long>>();
	/** ダウンロード失敗 */
	public static ConcurrentHashMap<Integer, Boolean> failedMap = new ConcurrentHashMap<Integer, Boolean>();
	/** エラーコード */
	public static ConcurrentHashMap<Integer, Integer> revisionMap = new ConcurrentHashMap<Integer, Integer>();
	/** ライセンス */
	public static ConcurrentHashMap<Integer, Boolean> licensedMap = new ConcurrentHashMap<Integer, Boolean>();
	/** スピード */
	public static ConcurrentHashMap<Integer, Double> speedMap = new ConcurrentHashMap<Integer, Double>();
	/** ログ */
	public static List<String> logs = new CopyOnWriteArrayList<String>();

	public static void clearLogs() {
		// The list is replaced, not cleared, so a reader holding the old list keeps its contents.
		logs = new CopyOnWriteArrayList<String>();
		
	}

	/** Readies the state for a new request: its logs start empty. */
	public static void prepare() {
		clearLogs();
	}

	public static String getLastLog() {
		String last = "";
		// Returns an empty string when no log has been recorded.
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
