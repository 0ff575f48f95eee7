/*
 * Caches bitmaps by URL in a static map and fetches missing ones on a new thread per call.
 * downloadBitmap decodes the stream, stores the bitmap through saveIcon and then calls the
 * notification on that worker thread. A failed fetch or decode is only logged and produces no
 * callback. getBitmap and saveIcon synchronize on the class, so map access is serialized.
 */
package com.solrelio.wlhostappmultilaser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solrelio.mcs.logger.MCSLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

class IconManager
{
	
	protected static final String TAG = "BitmapManager";

	/**
	 * Entries are never removed; the map grows with each distinct URL.
	 */
	private static HashMap<String, Bitmap> m_bitmaps = new HashMap<String, Bitmap>();
	
	static synchronized Bitmap getBitmap(String url)
	{
		return m_bitmaps.get(url);
	}
	
	interface IBitmapNotification
	{
		void onIconDownloaded(String url, Bitmap bitmap);
	}

	static void downloadBitmap(final String url, final IBitmapNotification notification)
	{
		Thread th = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				InputStream in = null;
				Bitmap result = null;
				try
				{
					in = new URL(url).openStream();
					result = BitmapFactory.decodeStream(in);
				}
				catch (Exception e)
				{
					MCSLogger.log(MCSLogger.eError, TAG, "Error", e);
				}
				finally
				{
					try
					{
						if (in != null)
							in.close();
					}
					catch (IOException e)
					{
					}
				}
				
				// decodeStream yields null for undecodable data, so nothing is cached or reported
				// then.
				if (result != null)
				{
					saveIcon(url, result);
					notification.onIconDownloaded(url, result);
				}
				
			}
			
		});
		
		th.start();
	}

	protected static synchronized void saveIcon(String url, Bitmap bitmap)
	{
		m_bitmaps.put(url, bitmap);			
	}
	
	
}
