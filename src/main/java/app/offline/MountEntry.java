/*
 * Holds fields 1 to 3 of a split /proc/mounts line, which getStorageState builds and then matches
 * by filesystem type and mount-point substring.
 */
package app.offline;

/** /proc/mounts の1行分のエントリ。 */
public class MountEntry {

	/** マウントポイント。 */
	public final String mountPoint;

	/** ファイルシステムの種類。 */
	public final String type;

	/** マウントオプション。 */
	public final String options;

	/** カンマで分割したマウントオプション。FileSystemMatcher が初回に設定する。 */
	public String[] parsedOptions;

	/**
	 * コンストラクタ。
	 */
	public MountEntry(String mountPoint, String type, String options) {
		// Values are stored as given, with no trimming or null checks, and parsedOptions stays
		// null here.
		this.mountPoint = mountPoint;
		this.type = type;
		this.options = options;
	}
}
