/*
 * Builds local broadcasts for offline download messages through one shared instance, and can also
 * keep a text record of them in a queue. A message carries an id extra only for a single id, or
 * for an id followed by Integer.MIN_VALUE. The same rule shapes the queue entries. A per-id map of
 * the last message lets callers drop repeats.
 */
package app.offline;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DownloadStateManager
{
	public DownloadStateManager() {}

	public final synchronized void sendBroadcast(Context context, boolean queue, String message, int... paramIds)
	{
		Intent intent = new Intent("offline_broadcast_message");
		intent.putExtra("message_broadcast", message);
		if (1 == paramIds.length)
		{
			intent.putExtra("param_broadcast_id", paramIds[0]);
		}
		else if (2 == paramIds.length && Integer.MIN_VALUE == paramIds[1])
		{
			intent.putExtra("param_broadcast_id", paramIds[0]);
			intent.putExtra("param_broadcast_for_detail", paramIds[1]);
		}

		if (queue)
		{
			enqueueMessage(message, paramIds);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Returns true when the message equals the last one recorded for this id. Otherwise it records
	 * the message, except done and canceled, which clear the id so the next message for it is
	 * never treated as a repeat.
	 */
	public final boolean isDuplicateMessage(int broadcastId, String message)
	{
		String lastMessage = messageByBroadcastId.get(broadcastId);
		if (null != lastMessage && lastMessage.equals(message))
		{
			return true;
		}
		if (message.equals("message_download_done") || message.equals("message_download_canceled"))
		{
			messageByBroadcastId.delete(broadcastId);
		}
		else
		{
			messageByBroadcastId.put(broadcastId, message);
		}
		return false;
	}

	/**
	 * Only messages listed in registeredKeys are queued, as comma-joined text; for example,
	 * message "m" with id 5 becomes "m,5".
	 */
	public final synchronized void enqueueMessage(String message, int []paramIds)
	{
		if (!registeredKeys.contains(message))
		{
			return;
		}

		String queueArgs = message;
		if (1 == paramIds.length)
		{
			queueArgs += "," + paramIds[0];
		}
		else if (2 == paramIds.length && Integer.MIN_VALUE == paramIds[1])
		{
			queueArgs += "," + paramIds[0] + "," + paramIds[1];
		}
		messageQueue.offer(queueArgs);
	}

	public final SparseArray<String> messageByBroadcastId = new SparseArray<>();

	public ArrayList<String> registeredKeys = new ArrayList<>();

	public LinkedList<String> messageQueue = new LinkedList<>();

	public static DownloadStateManager instance = new DownloadStateManager();
}
