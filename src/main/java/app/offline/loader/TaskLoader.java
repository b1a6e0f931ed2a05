/*
 * Runs license acquisition for a download on a thread pool, one AsyncTask at a time. onForceLoad
 * cancels any pending task, creates a new LoadTask and executes it. The task's callbacks send the
 * result either to deliverResult or to finishTask. runningTask and pendingTask are volatile
 * because both the callbacks and the worker read them. acquireLicense reads the download's library
 * row and loads its parcel document. It then stores a license row, either with unlimited values or
 * from an acquired key set, and returns the download id on success or -1 on failure; work is
 * serialised per download id through DownloadState.pausedMap.
 */
package app.offline.loader;

import android.content.Context;
import android.os.AsyncTask;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.gigaadvance.mrdp.R;

import java.io.File;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import app.offline.DownloadState;
import app.offline.LicenseLoader;
import app.offline.OfflineDbHelper;
import app.offline.OfflineLicenseUtils;
import app.offline.OfflineLoader;
import app.offline.OfflineUtils;
import app.offline.ParcelDocument;

import jp.co.ixnerex.cencplayerlib.offline.core.OfflineContentUtils;

/**
 * Abstract Loader that provides an {@link AsyncTask} to do the work.
 * 
 */
public abstract class TaskLoader<D> extends BaseLoader<D> {
    
    public final class LoadTask  extends AsyncTask<Void, Void, D> implements Runnable  {

        /**
         * Counted down once when onPostExecute or onCancelled ends, even if they throw, so a
         * thread waiting on it is released.
         */
        public final CountDownLatch doneLatch = new CountDownLatch(1);

        @Override public D doInBackground(Void... params) {
            return acquireLicense();
        }
        
        @Override public void onPostExecute(D result) {
            try {
                // A result from a task that is no longer the pending one goes to finishTask. The
                // current task delivers only if the loader was not abandoned, clearing
                // contentChanged and the pending slot first.
                if (pendingTask != this) {
                    TaskLoader.this.finishTask(this, result);
                } else if (!abandoned) {
                    contentChanged = false;
                    pendingTask = null;
                    TaskLoader.this.deliverResult(result);
                }
            } finally {
                doneLatch.countDown();
            }
        }
        
        @Override public void onCancelled(D result) {
            try {
                TaskLoader.this.finishTask(this, result);
            } finally {
                doneLatch.countDown();
            }
        }
        
        /**
         * Lets the task be posted as a Runnable; running it only tries to start whatever task is
         * pending.
         */
        @Override public void run() {
            TaskLoader.this.executePendingTask();
        }
    }
    
    public final Executor executor;
    public volatile LoadTask runningTask;
    public volatile LoadTask pendingTask;

    public TaskLoader(Context context) {
        super(context);
        // Uses the shared AsyncTask thread pool, so loads do not queue behind the serial executor.
        executor = AsyncTask.THREAD_POOL_EXECUTOR;
    }
    
    /**
     * Drops any pending task and starts a new one.
     */
    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        // Cancelling first clears pendingTask, so the new task replaces it; executePendingTask
        // starts it only if no task is running.
        cancelLoad();
        pendingTask = new LoadTask();
        executePendingTask();
    }

    /**
     * Acts only when task is the running one, so a stale task's result is dropped. If content
     * changed meanwhile, a started loader restarts through its OfflineLoader view (the cast throws
     * otherwise); a stopped loader only sets stopPending. Clearing runningTask then lets the next
     * pending task start.
     */
    public void finishTask(LoadTask task, D result) {
        if (runningTask == task) {
            if (contentChanged) {
                if (started) {
                    // Restart the load on the offline loader
                    OfflineLoader offlineLoader = (OfflineLoader) this;
                    offlineLoader.cancelLoad();
                    offlineLoader.pendingTask = offlineLoader.new LoadTask();
                    offlineLoader.executePendingTask();
                    offlineLoader.loaded = true;
                }
                else  
                    stopPending=true;
            }
            runningTask = null;
            executePendingTask();
        }       
    }  
    
    public void executePendingTask() {
        // Starts a task only when none is running and one is pending; otherwise it waits for
        // finishTask to call here again.
        if (runningTask == null && pendingTask != null) {
            LoadTask task = pendingTask;
            // ordinal 1: RUNNING, 2: FINISHED
            if (task.getStatus() != AsyncTask.Status.PENDING) {
                // Ordinals follow AsyncTask.Status: PENDING 0, RUNNING 1, FINISHED 2. A task that
                // is not pending cannot be executed again, so each branch throws.
                int ordinal = task.getStatus().ordinal();
                if (ordinal == 1) {
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                }
                if (ordinal != 2) {
                    throw new IllegalStateException("We should never reach this state");
                }
                throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
            }
            task.executeOnExecutor(executor, (Void[]) null);
        }
    }


    /**
     * Runs on the worker thread. Every return removes the download id from pausedMap and resets
     * LicenseLoader.initialized. The Integer result is cast to D: the download id on success, or
     * -1 on failure.
     */
    public D acquireLicense() {
		LicenseLoader licenseLoader = (LicenseLoader) this;
		LicenseLoader.initialized = true;
		
		Context context = licenseLoader.context;
		int downloadId = licenseLoader.downloadId;
    	
		// Polls every 100 ms until no other worker holds this download id, then claims it so later
		// workers for the same id wait.
		while (DownloadState.pausedMap.get(downloadId) != null) {
    		OfflineUtils.sleepQuietly(100L);
    	}
    	DownloadState.pausedMap.put(downloadId, true);				
    
    	int licenseId = -1;		
    	SQLiteDatabase db = OfflineDbHelper.getInstance(context).getWritableDatabase();
		Cursor cursor= db.rawQuery("select universal_name, revision, path, location from library where _id=?;",
				new String[] { String.valueOf(downloadId) });

    	// With no library row for this id, a database error is logged and -1 is returned.
    	if (!cursor.moveToFirst()) {
    		cursor.close();
			DownloadState.logs.add(context.getString(R.string.offline_error_database));
			DownloadState.pausedMap.remove(downloadId);
			LicenseLoader.initialized=false;
			return (D) Integer.valueOf(licenseId);
    	}

    	String universalName = cursor.getString(0);
    	String revision = cursor.getString(1);
    	String localUri = cursor.getString(2);
    	int location = cursor.getInt(3);
		cursor.close();

		// The asset directory is the storage location's offline directory followed by "/" and the
		// row's relative path.
		String offlineDirectory = OfflineContentUtils.getOfflineDirectory(context, location);
        String assetDirectory = offlineDirectory + "/" + localUri;
        
    	ParcelDocument document = new ParcelDocument();
    	if (!document.load(assetDirectory))
    	{
			DownloadState.logs.add(context.getString(R.string.offline_error_load_pmparcel));
			DownloadState.pausedMap.remove(downloadId);
			LicenseLoader.initialized=false;
			return (D) Integer.valueOf(licenseId);
    	}
    	
		String mediaUrl = document.getMediaUrl();
		if (TextUtils.isEmpty(mediaUrl)) {
			DownloadState.logs.add(context.getString(R.string.offline_error_get_media_url));
			DownloadState.pausedMap.remove(downloadId);
			LicenseLoader.initialized=false;
			return (D) Integer.valueOf(licenseId);
		}
		
		// The media path is resolved against the asset directory and canonicalised; a missing file
		// is logged with the same media URL error.
		File mediaUrlFile=new File(OfflineUtils.canonicalPath(assetDirectory + "/" + mediaUrl));
        if(!mediaUrlFile.exists()){
			DownloadState.logs.add(context.getString(R.string.offline_error_get_media_url));
			DownloadState.pausedMap.remove(downloadId);
			LicenseLoader.initialized=false;
			return (D) Integer.valueOf(licenseId);
        }	

        String contentUrl = OfflineUtils.canonicalPath(assetDirectory + "/" + mediaUrl);	
        
		String licenseUrl = document.getLicenseUrl();
		// No license URL means no license is needed: a row with Long.MAX_VALUE for remaining and
		// purchase time is stored, and the download id is returned as success.
		if (TextUtils.isEmpty(licenseUrl)) {
       		Date current = new Date();
			db.execSQL("replace into license(universal_name, revision, licensed_date, remaining_time, purchase_time, update_date) values(?, ?, ?, ?, ?, ?);",
					new String[] { universalName, revision, OfflineUtils.formatDateTime(current), String.valueOf(Long.MAX_VALUE), String.valueOf(Long.MAX_VALUE), OfflineUtils.formatDateTime(current) });
			DownloadState.pausedMap.remove(downloadId);
			LicenseLoader.initialized=false;
			return (D) Integer.valueOf(downloadId);
		}
		
		long remainingRent = OfflineLicenseUtils.getRemainingPlaybackTime(context, universalName, revision);
		// A remaining playback time other than 0, Long.MIN_VALUE or -9223372036854775807 counts as
		// a usable license already held, so nothing new is fetched.
		if (0L != remainingRent
				&& Long.MIN_VALUE != remainingRent
				&& -9223372036854775807L != remainingRent) {
			DownloadState.pausedMap.remove(downloadId);
			LicenseLoader.initialized=false;
			return (D) Integer.valueOf(downloadId);
		}
		
		Long licenseUrlExpiry = document.getLicenseUrlExpiry();
		String licenseId64Stringto;
        // A license is requested only when the expiry is present and not yet past in milliseconds.
        // The && short-circuit skips the request for an expired URL. On success the key set id and
        // both durations are stored.
        if (licenseUrlExpiry != null && licenseUrlExpiry >= new Date().getTime()
				&& (licenseId64Stringto = OfflineLicenseUtils.acquireLicenseBase64(context, contentUrl, licenseUrl)) != null) {
			Pair<Long, Long> duration =
					OfflineLicenseUtils.getLicenseRemainingSec(context, licenseUrl, licenseId64Stringto);
			Date current = new Date();
			db.execSQL("replace into license(universal_name, revision, keyset_id, licensed_date, remaining_time, purchase_time, update_date) values(?, ?, ?, ?, ?, ?, ?);",
					new String[] { universalName, revision, licenseId64Stringto, OfflineUtils.formatDateTime(current), String.valueOf(duration.first), String.valueOf(duration.second), OfflineUtils.formatDateTime(current) });
			DownloadState.pausedMap.remove(downloadId);
			LicenseLoader.initialized=false;
			return (D) Integer.valueOf(downloadId);
		}
		// An expired URL or a failed acquisition logs an error, releases the id, and has the
		// LicenseLoader replace the license row before -1 is returned.
		DownloadState.logs.add(context.getString(R.string.offline_error_get_license));
		DownloadState.pausedMap.remove(downloadId);
		licenseLoader.replaceLicense(db, universalName, revision);
    	LicenseLoader.initialized=false;
		return (D) Integer.valueOf(licenseId);
	}   
}
