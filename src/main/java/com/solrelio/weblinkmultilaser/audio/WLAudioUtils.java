/*
 * Static helpers for the audio layer. They map between the weblink focus enum and Android
 * AudioManager focus constants, and between Android stream types and numeric weblink audio type
 * codes. They also turn a channel count into an Android channel mask, look up an AAC
 * sampling-frequency index, and byte-swap PCM samples in place. The only shared state is
 * s_dumpCounter, which numbers debug dump files created in the public Downloads directory;
 * createDumpFile is synchronized to guard it.
 */
package com.solrelio.weblinkmultilaser.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Environment;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.wlmediamanager.EAudioFocusState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WLAudioUtils 
{
	public static final String TAG = "WLAudioUtils";

	/**
	 * WL_STREAM_FIRST and WL_STREAM_GUIDANCE share 100001. These values sit far above Android's
	 * small stream-type constants, so they can appear in the same switch as those constants
	 * without clashing.
	 */
	public static final int WL_STREAM_FIRST = 100001;
	public static final int WL_STREAM_GUIDANCE = 100001;
	public static final int WL_STREAM_ALERT = 100002;
	
	public static final String BIT_WIDTH = "bit-width";
	
	public static final String PCM_ENCODING = "pcm-encoding";
	
	public static final String MIMETYPE_AUDIO_MPEG = "audio/mpeg";
	
	public static final String MIMETYPE_AUDIO_RAW = "audio/raw";
	
	public static final String MIMETYPE_AUDIO_AAC = "audio/mp4a-latm";
	
	/**
	 * Ordered by the MPEG-4 Audio sampling-frequency index: index 0 is 96000, index 4 is 44100,
	 * index 12 is 7350.
	 */
	public static final int FREQ_TABLE[] =
	{
		96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
	};
	
	private static int s_dumpCounter = 1;
	
	/**
	 * Linear search for freq in FREQ_TABLE: 44100 gives 4 and 48000 gives 3. A rate not in the
	 * table, such as 50000, also gives 0, the same as 96000.
	 */
	public static int getAACFrequencyIndex(int freq)
	{
		for (int i = 0; i < FREQ_TABLE.length; ++i)
		{
			if(FREQ_TABLE[i] == freq)
			{
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * Two pairs share an Android constant: AF_Loss_MayDuck and AF_Loss_TransientCanDuck both give
	 * LOSS_TRANSIENT_CAN_DUCK, and AF_Gain_MayDuck and AF_Gain_TransientMay_Duck both give
	 * GAIN_TRANSIENT_MAY_DUCK. A round trip through convertFromAndroidFocusState therefore returns
	 * the second enum of each pair.
	 */
	public static int convertToAndroidFocusState(EAudioFocusState focus)
	{
		switch(focus)
		{
		case AF_Blocked_Permission:
			return AudioManager.AUDIOFOCUS_NONE;
		case AF_Loss:
			return AudioManager.AUDIOFOCUS_LOSS;
		case AF_Loss_MayDuck:
			return AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
		case AF_Loss_TransientCanDuck:
			return AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
		case AF_Loss_Transient:
			return AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
		case AF_Gain_Exclusive:
			return AudioManager.AUDIOFOCUS_GAIN;
		case AF_Gain_MayDuck:
			return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
		case AF_Gain_TransientExclusive:
			return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
		case AF_Gain_TransientMay_Duck:
			return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
		default:
			break;	
		}
		
		return AudioManager.AUDIOFOCUS_NONE;
	}
	
	/**
	 * Unlisted values fall back to AF_Blocked_Permission, the same result as AUDIOFOCUS_NONE.
	 */
	public static EAudioFocusState convertFromAndroidFocusState(int focus)
	{
		switch(focus)
		{
		case AudioManager.AUDIOFOCUS_NONE:
			return EAudioFocusState.AF_Blocked_Permission;
		case AudioManager.AUDIOFOCUS_LOSS:
			return EAudioFocusState.AF_Loss;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			return EAudioFocusState.AF_Loss_TransientCanDuck;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			return EAudioFocusState.AF_Loss_Transient;
		case AudioManager.AUDIOFOCUS_GAIN:
			return EAudioFocusState.AF_Gain_Exclusive;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			return EAudioFocusState.AF_Gain_TransientMay_Duck;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
			return EAudioFocusState.AF_Gain_TransientExclusive;
		default:
			break;	
		}
		
		return EAudioFocusState.AF_Blocked_Permission;
	}
	
	/**
	 * Only 1, 2 and 4 map exactly. Any count above 4 becomes SURROUND, while 3, 0 or a negative
	 * count gives CHANNEL_INVALID.
	 */
	public static int convertChannels(int channelCount) 
	{
		if (channelCount == 1)
		{
			return  AudioFormat.CHANNEL_OUT_MONO;
		}
		else if (channelCount == 2)
		{
			return AudioFormat.CHANNEL_OUT_STEREO;
		}
		else if (channelCount == 4)
		{
			return AudioFormat.CHANNEL_OUT_QUAD;
		}
		else if (channelCount > 4)
		{
			return AudioFormat.CHANNEL_OUT_SURROUND;
		}
		else
		{
			return AudioFormat.CHANNEL_INVALID;
		}
	}
	
	/**
	 * RING, ALARM, NOTIFICATION and WL_STREAM_ALERT all give 6, and SYSTEM and any unlisted type
	 * give 1. One case label covers both 100001 constants, since they are equal.
	 */
	public static int convertFromAndroidAudioType(int androidType)
	{
		switch(androidType)
		{
		case AudioManager.STREAM_VOICE_CALL:
			return 5;
		case AudioManager.STREAM_SYSTEM:
			return 1;
		case AudioManager.STREAM_RING:
			return 6;
		case AudioManager.STREAM_MUSIC:
			return 2;
		case AudioManager.STREAM_ALARM:
			return 6;
		case AudioManager.STREAM_NOTIFICATION:
			return 6;
		case AudioManager.STREAM_DTMF:
			return 5;
		case WLAudioUtils.WL_STREAM_ALERT:
			return 6;
		case WLAudioUtils.WL_STREAM_GUIDANCE:
			return 7;
		default:
			return 1;
		}
	}
	
	/**
	 * Not the inverse of convertFromAndroidAudioType: code 1 falls to the default and gives
	 * STREAM_MUSIC. Codes 4, 6 and 7 all give STREAM_NOTIFICATION.
	 */
	public static int convertToAndroidAudioType(int weblinkType)
	{
		switch(weblinkType)
		{
		case 2:
			return AudioManager.STREAM_MUSIC;
		case 3:
			return AudioManager.STREAM_MUSIC;
		case 4:
			return AudioManager.STREAM_NOTIFICATION;
		case 5:
			return AudioManager.STREAM_VOICE_CALL;
		case 6:
			return AudioManager.STREAM_NOTIFICATION;
		case 7:
			return AudioManager.STREAM_NOTIFICATION;

		default:
			return AudioManager.STREAM_MUSIC;
		} 
	}
	
	/**
	 * Wraps one output stream for a dump file. open must succeed before dumpAudio writes anything,
	 * and after a write error the stream is closed, so later dumpAudio calls are ignored.
	 */
	public static class AudioDumpFile
	{
		File m_dumpFile;
		int m_id;
		FileOutputStream m_writeStream;
		
		AudioDumpFile(int id, File dumpFile) 
		{
			m_id = id;
			m_dumpFile = dumpFile;
		}
		
		/**
		 * Returns false when no file was given or the file cannot be opened for writing, leaving
		 * m_writeStream null.
		 */
		boolean open()
		{
			try 
			{
				if(m_dumpFile != null)
				{
					m_writeStream = new FileOutputStream(m_dumpFile);
					return true;
				}
			} catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			return false;
		}
		
		/**
		 * The finally block clears m_writeStream even when close throws, so dumpAudio becomes a
		 * no-op afterwards.
		 */
		public void close()
		{
			try 
			{
				if (m_writeStream != null)
				{
					m_writeStream.close();
				}
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally
			{
				m_writeStream = null;
			}			
		}
		
		public void dumpAudio(byte[] dataBuffer, int offset, int sizeInBytes)
		{
			try 
			{
				if(m_writeStream != null)
				{
					m_writeStream.write(dataBuffer, offset, sizeInBytes);
				}
			} catch (IOException e) 
			{
				e.printStackTrace();
				close();
			}			
		}
	}
	
	/**
	 * Synchronized so concurrent callers get distinct ids: the first call with suffix "mix" names
	 * its file "audiodump_mix_1". An existing file with that name is deleted first so
	 * createNewFile can succeed. Returns null when creation or opening fails.
	 */
	public static synchronized AudioDumpFile createDumpFile(String suffix)
	{
		final int id = s_dumpCounter++;
		final String fileName ="audiodump_" + suffix + "_" + id;
        File dumpFile = new File (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (dumpFile.exists())
        {
        	dumpFile.delete();
        }
        
        MCSLogger.log(WLAudioUtils.TAG, "createDumpFile: " + fileName);

        try {
			if(dumpFile.createNewFile())
			{
				AudioDumpFile file = new AudioDumpFile(id, dumpFile);
				if (file.open())
				{
					return file;
				}
			}
		} catch (IOException e) 
		{
			MCSLogger.log(WLAudioUtils.TAG, "createDumpFile:", e);
		}        
		
		return null;
	}

	/**
	 * Swaps each pair of bytes in place and returns the same array: 01 02 03 04 becomes 02 01 04
	 * 03. sizeInBytes is stepped in pairs, so it is expected to be even.
	 */
	public static byte[] convert16BitPCMArrayToBigEndian(byte[] buffer, int offset, int sizeInBytes) 
	{
		int end = offset + sizeInBytes;
		for(int i = offset; i < end; i += 2)
		{
			byte tmp = buffer[i];
			buffer[i] = buffer[i + 1];
			buffer[i + 1] = tmp;
		}
		
		return buffer;
	}
	
	/**
	 * Swaps the first and third byte of each 3-byte sample in place and leaves the middle byte
	 * alone: A B C becomes C B A.
	 */
	public static byte[] convert24BitPCMArrayToBigEndian(byte[] buffer, int offset, int sizeInBytes) 
	{
		int end = offset + sizeInBytes;
		for(int i = offset; i < end; i += 3) 
		{
			byte tmp = buffer[i];
			buffer[i] = buffer[i + 2];
			buffer[i + 2] = tmp;
		}
		
		return buffer;
	}
}
