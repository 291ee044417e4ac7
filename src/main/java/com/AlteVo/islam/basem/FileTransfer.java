package com.AlteVo.islam.basem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies the body of a URL into a file.
 */
public final class FileTransfer
{
	/**
	 * Sizes the reads and hears of the progress of one transfer.
	 */
	public interface TransferListener
	{
		int getBufferSize();

		/**
		 * Called after each chunk with the bytes written so far. Returning true stops the transfer.
		 */
		boolean onProgress(long progressBytes);

		/**
		 * Called once before reading, with the content length, or 0 when it is unknown.
		 */
		void setTotalBytes(long totalBytes);
	}

	private FileTransfer()
	{
	}

	/**
	 * The body goes to a temporary file beside file, which is renamed to file only once complete,
	 * so a stopped or failed transfer leaves nothing at file. A stopped transfer returns normally.
	 * An HTTP error status, or a Content-Type in unacceptableMimeTypes, throws an IOException that
	 * names it.
	 */
	public static void transfer(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException
	{
		URLConnection connection = new URL(fromUri).openConnection();
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		File temp = null;
		try {
			if (connection instanceof HttpURLConnection) {
				int status = ((HttpURLConnection) connection).getResponseCode();
				if (status >= 400) {
					throw new IOException("HTTP status " + status + " for " + fromUri);
				}
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
				}
			}
			listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			temp = File.createTempFile("." + file.getName() + ".", ".part", file.getAbsoluteFile().getParentFile());
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(temp);
				try {
					byte[] buffer = new byte[listener.getBufferSize()];
					long bytes = 0;
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						bytes += count;
						if (listener.onProgress(bytes)) {
							return;
						}
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			if (!temp.renameTo(file)) {
				throw new IOException("Unable to rename " + temp + " to " + file);
			}
			temp = null;
		} finally {
			if (temp != null) {
				temp.delete();
			}
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}
}
