package com.AlteVo.islam.basem;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The entries of one audio cache, keyed by URL. The service changes it on the main thread while
 * the saver and updater write it on their own threads, hence the concurrent map.
 */
public class AudioCacheMap
{
	/**
	 * Reports the outcome of deleting a cached file.
	 */
	public interface CacheDeleteListener
	{
		void onDeleteResult(String url, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	CacheStatusListener listener;
	CacheDeleteListener deleteListener;

	public AudioCacheMap(CacheDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Creates the entry when needed. The listener hears of a new entry or a changed status.
	 */
	public void setStatus(String key, CacheItem.Status status)
	{
		CacheItem item = items.get(key);
		if (item == null) {
			item = obtain(key);
		} else if (item.status == status) {
			return;
		}
		item.status = status;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public void setProgress(String key, int progress)
	{
		obtain(key).progress = progress;
	}

	public void setFlag(String key, boolean flag)
	{
		obtain(key).flag = flag;
	}

	public void setPath(String key, String path)
	{
		obtain(key).path = path;
	}

	public boolean hasEntry(String key)
	{
		return key != null && items.containsKey(key);
	}

	/**
	 * True when the entry is flagged as downloaded and has a path.
	 */
	public boolean hasFile(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.flag && item.path != null && item.path.length() > 0;
	}

	public String getPath(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.path != null ? item.path : "";
	}

	public CacheItem getItem(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Takes the other map's entries that this one lacks, and the other's entry wherever only the
	 * other has the file.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String key = entry.getKey();
			if (!hasEntry(key) || !hasFile(key) && other.hasFile(key)) {
				CacheItem source = entry.getValue();
				CacheItem item = new CacheItem();
				item.path = source.path;
				item.flag = source.flag;
				item.status = source.status;
				item.progress = source.progress;
				items.put(key, item);
			}
		}
	}

	/**
	 * The app's own folder on external storage, which needs no storage permission.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.AlteVo.islam.basem/files/audio").getAbsolutePath();
	}

	/**
	 * A file in getDirectory() named by the SHA-1 of the URL, followed by the URL's own file name.
	 */
	public String createPath(String url)
	{
		String hash;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(Charset.forName("UTF-8")));
			hash = String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		return new File(getDirectory(), hash + "_" + URLUtil.guessFileName(url, null, null)).getAbsolutePath();
	}

	/**
	 * Writes the count, then key, path, flag, status and progress of each entry. Returns false,
	 * leaving the stream incomplete, when stopped is set midway.
	 */
	boolean write(DataOutputStream out, AtomicBoolean stopped) throws IOException
	{
		ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
		out.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> entry : entries) {
			if (stopped.get()) {
				return false;
			}
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path != null ? item.path : "");
			out.writeBoolean(item.flag);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
		return true;
	}

	/**
	 * Reads entries in the form write gives them. Returns false when stopped is set midway.
	 */
	boolean read(DataInputStream in, AtomicBoolean stopped) throws IOException
	{
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			if (stopped.get()) {
				return false;
			}
			CacheItem item = new CacheItem();
			String key = in.readUTF();
			item.path = in.readUTF();
			item.flag = in.readBoolean();
			try {
				item.status = CacheItem.Status.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.progress = in.readInt();
			items.put(key, item);
		}
		return true;
	}
}
