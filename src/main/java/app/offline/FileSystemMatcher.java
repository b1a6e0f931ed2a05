/*
 * Checks whether a mount entry's file system type matches any of several type names.
 */
package app.offline;

import android.content.Context;

/** ファイルシステムのチェックを行う。 */
public class FileSystemMatcher {

	public final Context context;

	/**
	 * 指定したファイルシステムにマウントされているかどうかを調べる。
	 *
	 * @param entry 調査対象のエントリ。
	 * @param types ファイルシステムの種類を表す文字列。
	 * @return マッチした場合は true そうでない場合はfalseを返す。
	 */
	public final boolean isFileSystemType(MountEntry entry, String... types) {
		// マチしたタイプがあるかどうか調べる。
		boolean matched = false;
		for (int j = 0; (j < types.length); ++j) {
			// contains is a substring test, so ext matches ext4; for an sdfat mount, an option fs=
			// followed by the wanted name also matches, e.g. fs=vfat for vfat.
			if (entry.type.contains(types[j])) {
				matched = true;
				break;
			}

			// sdfatの場合はマウントオプションの fs= を調べる
			if (entry.type.contains("sdfat")) {
				// Options are split on commas once and cached on the entry for later calls.
				if (null == entry.parsedOptions) {
					entry.parsedOptions = entry.options.split(",");
				}
				for (String option : entry.parsedOptions) {
					if (option.contains("fs=" + types[j])) {
						matched = true;
						break;
					}
				}
			}
		}
		return matched;
	}

	/**
	 * コンストラクタ。
	 */
	public FileSystemMatcher(Context context) {
		this.context = context;
	}
}
