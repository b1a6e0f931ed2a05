/*
 * Moves one downloaded content folder from its current storage location to the other one by
 * copying it and then switching over with a rename. execute copies everything into a staging
 * folder under the target root. It can also move a separate legacy primary file, and its metadata
 * file, between video directories. It then renames the staging folder onto the destination and
 * deletes the source. Progress and cancellation go through the shared DownloadState maps, keyed by
 * content id: copying fills up to 95 percent, and 96, 98 and 100 are set at fixed steps. Every
 * return from execute goes through notifyResult, which broadcasts the outcome and clears this
 * content's map entries.
 */
package jp.co.ixnerex.cencplayerlib.offline.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;
import jp.co.ixnerex.cencplayerlib.offline.core.WsdMetadataHelper;

import app.offline.DownloadState;
import app.offline.DownloadStateManager;
import app.offline.OfflineDbHelper;
import app.offline.OfflineUtils;

public class MoveContentRunnable extends Runner {

    /**
     * Service that owns the progress notification; copyFile and execute report progress through
     * it.
     */
    public MoveContentService service;
    public Context context;

    public int contentId;
    /**
     * Current location index. Zero maps to target 1 and any other value maps to target 0. After a
     * successful move, execute overwrites it with the target before writing it to the database.
     */
    public int location;
    public String sourcePath;
    /**
     * A staging copy inside a fixed hidden folder under the target root. It is renamed to
     * destinationPath only after all copies succeed, so a partial copy never sits at the
     * destination path.
     */
    public String movingPath;
    public String destinationPath;
    /**
     * The denominator for all progress. copiedSize adds up across every copyFile call in this run,
     * so the percentage covers the legacy files and the folder together.
     */
    public long totalSize;
    public long copiedSize;

    /**
     * These four are set only when a legacy file name is passed; a null primaryFileName turns off
     * every legacy-file step in execute.
     */
    public String primaryFileName;
    public String oldPrimaryDir;
    public String newPrimaryDir;
    public String secondaryFileName;

    /**
     * Computes all paths up front from the current location and its opposite. For example, with
     * currentLocation 0 and path "a", the source is the location-0 offline directory plus "/a",
     * while the staging and destination paths sit under the location-1 directory.
     */
    public MoveContentRunnable(MoveContentService service, int contentId, int currentLocation, String path, long totalSize, String compatOldWsdcFileName) {
        this.service = service;
        this.context = service.getApplicationContext();

        this.contentId = contentId;
        this.location = currentLocation;
        sourcePath = OfflineContentUtils.getOfflineDirectory(context, location) + "/" + path;
        movingPath = OfflineContentUtils.getOfflineDirectory(context, (location != 0) ? 0 : 1)
                + "/.MOVING_39E019DC_A8C7_4F3A_9270_86D234EC9769/" + path;
        destinationPath = OfflineContentUtils.getOfflineDirectory(context, (location != 0) ? 0 : 1) + "/" + path;

        this.totalSize = totalSize;
        copiedSize = 0;

        if (null != compatOldWsdcFileName) {
            primaryFileName = compatOldWsdcFileName;
            oldPrimaryDir = OfflineContentUtils.getVideoDirectory(context, location);
            newPrimaryDir = OfflineContentUtils.getVideoDirectory(context, (location != 0) ? 0 : 1);
            // The metadata lookup yields a path or null; only the bare name is kept so it can be
            // joined to both the old and the new video directory.
            secondaryFileName = WsdMetadataHelper.findMetadataJson(oldPrimaryDir, primaryFileName);
            if (null != secondaryFileName) {
                secondaryFileName = new File(secondaryFileName).getName();
            }
        }

        // Marks the move as running and not canceled; the copy loops treat a later true value in
        // this entry as a cancel request.
        DownloadState.movingMap.put(this.contentId, false);
    }

    /**
     * Publishes the result message key and drops this content's entries from both maps, so
     * afterwards movingMap.get returns null and no cancel can be read. It then removes the shared
     * hidden staging folder only when it is empty, which keeps folders that other moves have
     * staged there. A failure in that cleanup is printed and ignored.
     */
    public final void notifyResult(String message) {
        DownloadStateManager.instance.sendBroadcast(context, true, message, new int[]{contentId, Integer.MIN_VALUE});
        DownloadState.movingMap.remove(contentId);
        DownloadState.moveProgressMap.remove(contentId);

        // 後始末
        try {
            File dir = new File(movingPath);
            File parent = new File(dir.getParent());
            if (parent.exists() && parent.isDirectory()) {
                if (parent.listFiles().length == 0) {
                    parent.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // ここでエラーにはしない
        }
    }

    /**
     * Copies one file in 1 MiB chunks, updating progress as it goes, and returns false on cancel
     * or on any exception. If dst already exists with the same MD5 as src, it returns true without
     * copying. Progress is scaled by 0.95: for example, if OfflineUtils.percent gives 50, then
     * 47.5 is stored in moveProgressMap and 47 is shown.
     */
    public final boolean copyFile(File src, String dst) {
        File dstFile = new File(dst);
        if (dstFile.exists()) {
            String srcMd5 = OfflineUtils.computeMd5(src.getAbsolutePath());
            String dstMd5 = OfflineUtils.computeMd5(dst);
            if (srcMd5.equals(dstMd5)) {
                return true;
            }
        }

        byte buf[] = new byte[1024 * 1024];
        final int tickMillis = 200;
        final double ratio = 0.95;
        final int notifyTicks = 4;
        // Progress is recorded at most about every 200 ms. The notification is updated only on
        // every 5th such tick, because ticks must exceed notifyTicks (4).
        long nextTimestamp = tickMillis + System.currentTimeMillis();
        double copiedPercent;
        FileInputStream is = null;
        FileOutputStream os = null;
        int size;
        int ticks = 0;
        boolean copied = true;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dst);
            while (-1 != (size = is.read(buf, 0, buf.length))) {
                os.write(buf, 0, size);
                copiedSize += size;

                if (nextTimestamp < System.currentTimeMillis()) {
                    nextTimestamp = tickMillis + System.currentTimeMillis();

                    copiedPercent = OfflineUtils.percent(copiedSize, totalSize);
                    DownloadState.moveProgressMap.put(contentId, copiedPercent * ratio);

                    // 通知の更新は間引く
                    ticks++;
                    if (notifyTicks < ticks) {
                        // Passes updateFrequently as true, whereas the final report after the loop
                        // goes through updateProgress, which passes false.
                        service.updateProgressNotification(contentId, (int) (copiedPercent * ratio), 100, null, true);
                        ticks = 0;
                    }

                    OfflineUtils.sleepQuietly(10);
                }

                // Checked after every chunk, so a cancel stops within one 1 MiB write; the finally
                // block still closes both streams, and execute removes the partial file together
                // with the staging folder.
                Boolean cancel = DownloadState.movingMap.get(contentId);
                if (null != cancel && cancel) {
                    return false;
                }
            }
            // A last report once the stream ends, so the stored value includes the chunks written
            // since the last tick.
            copiedPercent = OfflineUtils.percent(copiedSize, totalSize);
            DownloadState.moveProgressMap.put(contentId, copiedPercent * ratio);
            service.updateProgress(contentId, (int) (copiedPercent * ratio), 100, null);
            OfflineUtils.sleepQuietly(100);
        } catch (Exception e) {
            e.printStackTrace();
            copied = false;
            DownloadState.logs.add(e.getLocalizedMessage());
        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return copied;
    }

    /**
     * Recursively mirrors src under dst, creating each subdirectory before copying into it, and
     * stops at the first false from a file or a subfolder. Cancel is checked once per directory
     * here and once per chunk inside copyFile.
     */
    public final boolean copyDirectory(File src, String dst) {
        Boolean cancel = DownloadState.movingMap.get(contentId);
        if (null != cancel && cancel) {
            return false;
        }

        File files[] = src.listFiles();
        for (File f : files) {
            String to = dst + "/" + f.getName();
            if (f.isDirectory()) {
                OfflineUtils.ensureDirectory(to);
                if (false == copyDirectory(f, to)) {
                    return false;
                }
            } else {
                if (false == copyFile(f, to)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The order is: validate, stage the copies, rename into place, delete the source, then record
     * the new location. A failure before the renames deletes only the staging folder; a failure
     * during the renames also deletes destinationPath and any legacy files already moved.
     */
    @Override
    public void execute() {
        try {
            // Equal paths mean both locations resolve to the same directory, which is reported as
            // a system error.
            if (sourcePath.equals(destinationPath)) {
                DownloadState.logs.add("");
                notifyResult("message_system_error");
                return;
            }

            File sourceDirectory = new File(sourcePath);
            if (false == sourceDirectory.isDirectory()) {
                DownloadState.logs.add("");
                notifyResult("message_system_error");
                return;
            }
            // The staging folder has to exist before any copy, because copyFile opens files
            // directly inside it.
            if (OfflineUtils.ensureDirectory(movingPath) == false) {
                DownloadState.logs.add("");
                notifyResult("message_system_error");
                return;
            }

            // 開始：進捗更新
            OfflineUtils.cancelNotification(context, contentId);
            // Progress is reset to 0 before copying starts, after any earlier notification for
            // this content has been cleared.
            DownloadState.moveProgressMap.put(contentId, 0d);
            service.updateProgress(contentId, 0L, 100, null);

            // The legacy files are staged before the folder contents, so a failure there stops the
            // move before the bulk copy.
            if (null != primaryFileName) {
                // メイン：カレントディレクトリ(レガシーフォルダ)から一時フォルダへ
                {
                    boolean copied = copyFile(new File(oldPrimaryDir + "/" + primaryFileName), movingPath + "/" + primaryFileName);
                    if (false == copied) {
                        OfflineUtils.deleteQuietly(movingPath);
                        // A failed copy counts as a cancel only if the map entry is true;
                        // otherwise it is logged as a system error.
                        Boolean cancel = DownloadState.movingMap.get(contentId);
                        if ((null != cancel) && cancel) {
                            notifyResult("message_content_move_canceled");
                        } else {
                            DownloadState.logs.add("");
                            notifyResult("message_system_error");
                        }
                        return;
                    }
                }
                // サブ：カレントディレクトリ(レガシーフォルダ)から一時フォルダへ
                if (null != secondaryFileName) {
                    boolean copied = copyFile(new File(oldPrimaryDir + "/" + secondaryFileName), movingPath + "/" + secondaryFileName);
                    if (false == copied) {
                        OfflineUtils.deleteQuietly(movingPath);
                        Boolean cancel = DownloadState.movingMap.get(contentId);
                        if ((null != cancel) && cancel) {
                            notifyResult("message_content_move_canceled");
                        } else {
                            DownloadState.logs.add("");
                            notifyResult("message_system_error");
                        }
                        return;
                    }
                }
            }
            // 補足：残りをコピー
            if (false == copyDirectory(sourceDirectory, movingPath)) {
                OfflineUtils.deleteQuietly(movingPath);
                Boolean cancel = DownloadState.movingMap.get(contentId);
                if ((null != cancel) && cancel) {
                    notifyResult("message_content_move_canceled");
                } else {
                    DownloadState.logs.add("");
                    notifyResult("message_system_error");
                }
                return;
            }
            // 96 marks the end of copying, just above the 95 percent ceiling of copyFile.
            DownloadState.moveProgressMap.put(contentId, 96d);
            service.updateProgress(contentId, 96L, 100, null);

            File primaryDestFile = null;
            File secondaryDestFile = null;
            // メイン：一時フォルダから新しい保存先へ移動
            if (null != primaryFileName) {
                // 保存先がなければ作成
                if (false == new File(newPrimaryDir).exists()) {
                    OfflineUtils.ensureDirectory(newPrimaryDir);
                }
                // The legacy files are renamed out of staging first; otherwise the folder rename
                // below would carry them into destinationPath.
                File movedPrimaryFile = new File(movingPath + "/" + primaryFileName);
                primaryDestFile = new File(newPrimaryDir + "/" + primaryFileName);
                // renameTo reports failure by returning false, not by throwing; false here rolls
                // back by deleting staging and the destination path.
                if (false == movedPrimaryFile.renameTo(primaryDestFile)) {
                    OfflineUtils.deleteQuietly(movingPath);
                    // コピーしたものを削除
                    OfflineUtils.deleteQuietly(destinationPath);
                    DownloadState.logs.add("");
                    notifyResult("message_system_error");
                    return;
                } else {
                    // サブがあれば一緒に移動
                    if (null != secondaryFileName) {
                        File movedSecondaryFile = new File(movingPath + "/" + secondaryFileName);
                        secondaryDestFile = new File(newPrimaryDir + "/" + secondaryFileName);
                        if (false == movedSecondaryFile.renameTo(secondaryDestFile)) {
                            // Deletes the primary file that was already moved, so the new video
                            // directory is not left with only half of the pair.
                            primaryDestFile.delete();
                            OfflineUtils.deleteQuietly(movingPath);
                            // コピーしたものを削除
                            OfflineUtils.deleteQuietly(destinationPath);
                            DownloadState.logs.add("");
                            notifyResult("message_system_error");
                            return;
                        }
                    }
                }
            }
            // 最後：一時フォルダから移動先へ
            if (false == new File(movingPath).renameTo(new File(destinationPath))) {
                // The folder rename failed after the legacy files were placed, so those files are
                // deleted to undo the whole move.
                if (null != primaryDestFile) {
                    primaryDestFile.delete();
                    if (null != secondaryDestFile) {
                        secondaryDestFile.delete();
                    }
                }
                OfflineUtils.deleteQuietly(movingPath);
                // コピーしたものを削除
                OfflineUtils.deleteQuietly(destinationPath);
                DownloadState.logs.add("");
                notifyResult("message_system_error");
                return;
            }
            // 98 is reached only once the destination folder is fully in place.
            DownloadState.moveProgressMap.put(contentId, 98d);
            service.updateProgress(contentId, 98L, 100, null);

            // 後始末(移動時の成功条件に含めない)
            if (null != primaryFileName) {
                // The old copies are deleted only after the new ones are in place; results of
                // these deletes are ignored.
                new File(oldPrimaryDir + "/" + primaryFileName).delete();
                if (null != secondaryFileName) {
                    new File(oldPrimaryDir + "/" + secondaryFileName).delete();
                }
            }
            OfflineUtils.deleteQuietly(sourcePath);

            // 完了
            DownloadState.moveProgressMap.put(contentId, 100d);
            service.updateProgress(contentId, 100L, 100, null);

            // 完了PATCH
            SQLiteDatabase db = OfflineDbHelper.getInstance(context).getWritableDatabase();
            // location now holds the target, which is written to the library row for this content
            // id.
            location = (0 == location) ? 1 : 0;
            db.execSQL("update library set location=? where _id=?;",
                    new String[]{String.valueOf(location), String.valueOf(contentId)});

            // 結果通知
            notifyResult("message_content_move_done");
        } catch (Exception e) {
            // Any unexpected exception during the move is logged and reported as a system error.
            e.printStackTrace();
            DownloadState.logs.add("" + e.getLocalizedMessage());
            notifyResult("message_system_error");
        }
    }
}
