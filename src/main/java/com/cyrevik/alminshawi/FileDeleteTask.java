package com.cyrevik.alminshawi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths; the callback hears whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// An empty path list counts as failure, so the callback hears false.
		boolean deleted = paths.length > 0;
		// A failed delete does not stop the loop; the remaining paths are still tried.
		for (String path : paths)
		{
			if (!new File(path).delete())
				deleted = false;
		}
		return deleted;
	}

	/**
	 * Runs on the main thread.
	 */
	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (callback != null)
			callback.onDeleted(deleted);
	}
}
