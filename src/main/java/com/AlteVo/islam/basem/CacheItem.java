package com.AlteVo.islam.basem;

/**
 * One entry of an audio cache: where its file is, whether that file is downloaded (flag), its
 * status and its download progress.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public boolean flag;
	public Status status = Status.READY;
	public int progress;

	/**
	 * A fresh item, for keys that have no entry.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
