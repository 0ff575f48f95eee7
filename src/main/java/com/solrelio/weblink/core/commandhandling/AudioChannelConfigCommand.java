/*
 * Builds and parses a command that carries a list of audio channel mappings in its binary
 * container. The list constructor sizes the buffer with calculatePayload, writes the channel count
 * and payload size, then has putChannelBytes append one record per mapping, each starting where
 * the previous one ended. getChannelMappings reads the same layout back through getChannelBytes,
 * which returns the next record's offset, or -1 when the remaining bytes cannot hold a record, and
 * that ends the walk. The writer and the reader must keep the record field order in step.
 */
package com.solrelio.weblink.core.commandhandling;

import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.weblink.core.audioconfig.EAudioCodec;
import com.solrelio.weblink.core.audioconfig.EAudioOutputType;
import com.solrelio.weblink.core.audioconfig.EEndianness;
import com.solrelio.weblink.core.audioconfig.WLAudioChannelMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AudioChannelConfigCommand extends Command {
   public static final short ID = 82;
   /**
    * Fixed payload bytes: the channel count at offset 8 and the mapping payload size at offset 12.
    * Records start at 16.
    */
   private static final int CMD_STATIC_SIZE = 8;
   /**
    * Fixed bytes per record: record size, channel ID, four single bytes, six format ints and the
    * type count, 4+4+4+24+4 = 40. Each audio type adds 4 more.
    */
   private static final int CMD_DYNAMIC_UNIT_SIZE = 40;

   public AudioChannelConfigCommand(DataBuffer data) {
      super(data);
   }

   public AudioChannelConfigCommand(List<WLAudioChannelMapping> channelMapping) {
      super(ID, CMD_STATIC_SIZE + calculatePayload(channelMapping));
      // Fields are written only when the base class reports a usable container.
      if(this.isValid()) {
         int channelCount = channelMapping.size();
         this.m_binaryCommandContainer.putInt(8, channelCount);
         this.m_binaryCommandContainer.putInt(12, calculatePayload(channelMapping));
         int index = 16;

         WLAudioChannelMapping mapping;
         // Each pass writes one mapping at index and moves index to the end of what was written.
         for(Iterator it = channelMapping.iterator(); it.hasNext(); index = this.putChannelBytes(mapping, index)) {
            mapping = (WLAudioChannelMapping)it.next();
         }
      }

   }

   public int getChannelCount() {
      return this.m_binaryCommandContainer.getInt(8);
   }

   public int getMappingPayloadSize() {
      return this.m_binaryCommandContainer.getInt(12);
   }

   /**
    * Sums each record's size. A mapping with two audio types adds 40 + 2*4 = 48, and an empty list
    * gives 0, leaving only the fixed 8 bytes.
    */
   private static int calculatePayload(List<WLAudioChannelMapping> channelMapping) {
      int payload = 0;
      Iterator it = channelMapping.iterator();

      while(it.hasNext()) {
         WLAudioChannelMapping mapping = (WLAudioChannelMapping)it.next();
         payload += CMD_DYNAMIC_UNIT_SIZE + 4 * mapping.getAudioTypes().size();
      }

      return payload;
   }

   public List<WLAudioChannelMapping> getChannelMappings() {
      int channelCount = this.getChannelCount();
      int index = 16;
      // Caps the list's initial capacity by how many 40-byte records the buffer could hold, so a
      // large stored count does not allocate beyond the data. For example, a size of 96 gives
      // (96-16)/40 = 2.
      int maxCount = Math.max(0, (this.m_binaryCommandContainer.getSize() - index) / CMD_DYNAMIC_UNIT_SIZE);
      ArrayList channelMappings = new ArrayList(Math.max(0, Math.min(channelCount, maxCount)));

      // Stops early once a record read returns -1; mappings read before that stay in the list.
      for(int i = 0; i < channelCount && index >= 0; ++i) {
         index = this.getChannelBytes(channelMappings, index);
      }

      return channelMappings;
   }

   private int putChannelBytes(WLAudioChannelMapping mapping, int index) {
      // The leading int is this record's total size, the same formula that calculatePayload sums.
      this.m_binaryCommandContainer.putInt(index, CMD_DYNAMIC_UNIT_SIZE + 4 * mapping.getAudioTypes().size());
      index += 4;
      this.m_binaryCommandContainer.putInt(index, mapping.getChannelID());
      index += 4;
      this.m_binaryCommandContainer.putByte(index, (byte)mapping.getAudioOutputType().getValue());
      ++index;
      AudioFormat audioFormat = mapping.getAudioFormat();
      // The dummy format flag is stored as 1 or 0.
      this.m_binaryCommandContainer.putByte(index, (byte)(audioFormat.isDummyFormat()?1:0));
      ++index;
      this.m_binaryCommandContainer.putByte(index, (byte)audioFormat.getAudioCodec().getValue());
      ++index;
      this.m_binaryCommandContainer.putByte(index, (byte)audioFormat.getByteOrder().getValue());
      ++index;
      this.m_binaryCommandContainer.putInt(index, audioFormat.getChannelCount());
      index += 4;
      this.m_binaryCommandContainer.putInt(index, audioFormat.getSampleRate());
      index += 4;
      this.m_binaryCommandContainer.putInt(index, audioFormat.getBitsPerChannel());
      index += 4;
      this.m_binaryCommandContainer.putInt(index, audioFormat.getFramePerPacket());
      index += 4;
      this.m_binaryCommandContainer.putInt(index, audioFormat.getBytesPerFrame());
      index += 4;
      this.m_binaryCommandContainer.putInt(index, audioFormat.getBytesPerPacket());
      index += 4;
      this.m_binaryCommandContainer.putInt(index, mapping.getAudioTypes().size());
      index += 4;

      Integer type;
      for(Iterator it = mapping.getAudioTypes().iterator(); it.hasNext(); index += 4) {
         type = (Integer)it.next();
         this.m_binaryCommandContainer.putInt(index, type.intValue());
      }

      return index;
   }

   /**
    * Parses one record starting at index, appends it and returns the offset after it. It returns
    * -1 without appending when the record or its type list would run past the buffer.
    */
   private int getChannelBytes(List<WLAudioChannelMapping> channelMappings, int index) {
      int bufferSize = this.m_binaryCommandContainer.getSize();
      // A negative index marks an earlier failure, and fewer than 40 bytes left cannot hold the
      // fixed part.
      if(index < 0 || bufferSize - index < CMD_DYNAMIC_UNIT_SIZE) {
         return -1;
      }
      int payloadSize = this.m_binaryCommandContainer.getInt(index);
      index += 4;
      int channelID = this.m_binaryCommandContainer.getInt(index);
      index += 4;
      EAudioOutputType outputType = EAudioOutputType.fromValue(this.m_binaryCommandContainer.getByte(index));
      ++index;
      byte dummyFormat = this.m_binaryCommandContainer.getByte(index);
      ++index;
      EAudioCodec codec = EAudioCodec.fromInt(this.m_binaryCommandContainer.getByte(index));
      ++index;
      EEndianness byteOrder = EEndianness.fromInt(this.m_binaryCommandContainer.getByte(index));
      ++index;
      int channelCount = this.m_binaryCommandContainer.getInt(index);
      index += 4;
      int sampleRate = this.m_binaryCommandContainer.getInt(index);
      index += 4;
      int bitsPerChannel = this.m_binaryCommandContainer.getInt(index);
      index += 4;
      int framePerPacket = this.m_binaryCommandContainer.getInt(index);
      index += 4;
      int bytesPerFrame = this.m_binaryCommandContainer.getInt(index);
      index += 4;
      int bytesPerPacket = this.m_binaryCommandContainer.getInt(index);
      index += 4;
      AudioFormat audioFormat = new AudioFormat(codec, channelCount, bitsPerChannel, sampleRate);
      audioFormat.setByteOrder(byteOrder);
      audioFormat.setFramePerPacket(framePerPacket);
      audioFormat.setIsDummyFormat(dummyFormat != 0);
      audioFormat.setBytesPerFrame(bytesPerFrame);
      audioFormat.setBytesPerPacket(bytesPerPacket);
      int typeCount = this.m_binaryCommandContainer.getInt(index);
      index += 4;
      // Rejects a negative count, or one whose 4-byte entries exceed the bytes left, before
      // allocating.
      if(typeCount < 0 || typeCount > (bufferSize - index) / 4) {
         return -1;
      }
      ArrayList audioTypes = new ArrayList(typeCount);

      for(int i = 0; i < typeCount; ++i) {
         Integer type = Integer.valueOf(this.m_binaryCommandContainer.getInt(index));
         index += 4;
         // Positive types are kept and negative ones skipped. A zero type discards the types read
         // so far and skips the remaining entries, so the record ends with an empty type list
         // while index still lands after all typeCount entries.
         if(type.intValue() > 0) {
            audioTypes.add(type);
         } else if(type.intValue() == 0) {
            audioTypes.clear();
            index += 4 * (typeCount - i - 1);
            break;
         }
      }

      channelMappings.add(new WLAudioChannelMapping(channelID, audioFormat, outputType, audioTypes));
      return index;
   }
}
