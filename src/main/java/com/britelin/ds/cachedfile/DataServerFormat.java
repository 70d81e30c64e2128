package com.britelin.ds.cachedfile;

import com.britelin.ds.DataServer;
import com.britelin.ds.SegmentArray;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;
import com.britelin.util.logging.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Layout of the data server file and helpers to read and write it.
 * <br><br>
 * The file starts with the magic number, the format version and a flag.
 * It is followed by two slots, the alternate slot at offset 11 and the
 * main slot at offset 23. Each slot holds the extent (12 bytes) of
 * the handle array. A new file holds an empty handle array at offset 35.
 * <br><br>
 * A handle array holds its creation time, a modification value, the
 * number of handles and the handles themselves.
 * 
 * @see DataServer
 */
final class DataServerFormat
{
  final static long FILE_MAGIC=993657457871L;     // = 0x0000 0007 7C86 2CCF
  final static int FORMAT_VERSION=1;              // = 0x0001
  final static int SLOT_LENGTH=12;
  final static int ROOT_LENGTH=35;
  final static int INITIAL_FILE_LENGTH=52;
  
  /**
   * The header is 8 (magic) + 2 (version) + 1 (flag) = 11 bytes, so the alternate slot starts at
   * 11 and the main slot 12 bytes later at 23; 23 + 12 = ROOT_LENGTH.
   */
  final static int ALT_SLOT_OFFSET=11;
  final static int SLOT_OFFSET=23;
  
  /**
   * Write the header at the start of the file
   * @param fd File to write header to
   * @throws IOException Writing failed.
   */
  
  static void writeHeader(CachedFile fd,boolean compressed)throws IOException
  {
    // The header, both slots and the empty handle array go out in one write at offset 0.
    Output d=new Output(12);
    d.writeLong(FILE_MAGIC);
    d.writeU2(FORMAT_VERSION);
    // The flag is the third header field, at byte 10.
    d.writeBoolean(compressed);
    // both slots point to the empty handle array that follows
    d.writeLong(ROOT_LENGTH);
    d.writeInt(17);
    d.writeLong(ROOT_LENGTH);
    d.writeInt(17);
    // the empty handle array
    d.writeLong(System.currentTimeMillis());
    d.writeLong(INITIAL_FILE_LENGTH);
    d.writeUInt(0);
    fd.writeOutput(0,d);
    fd.sync();
  }
  
  /**
   * Read the root block (35 BYTES) from the start of the file.
   * @param fd File with block
   * @throws IOException Reading failed.
   */
  
  static Input readRootBlock(CachedFile fd)throws IOException
  {
    return fd.readBytes(0,ROOT_LENGTH);
  }
  
  /**
   * Reads the 12-byte extent from the chosen slot: an 8-byte base followed by a 4-byte length.
   */
  static Extent readSlotHandle(CachedFile fd,boolean useAltSlot)throws IOException
  {
    Input io=fd.readBytes(useAltSlot?ALT_SLOT_OFFSET:SLOT_OFFSET,SLOT_LENGTH);
    return new Extent(io.readLong(),io.readInt());
  }
  
  static void writeSlotHandle(CachedFile fd,Extent header,boolean useAltSlot)throws IOException
  {
    Output io=new Output(SLOT_LENGTH);
    io.writeLong(header.base);
    io.writeInt(header.length);
    fd.writeOutput(useAltSlot?ALT_SLOT_OFFSET:SLOT_OFFSET,io);
    fd.sync();
  }
  
  /**
   * Raw 12-byte copy from the main slot into the alternate slot; restoreFromAltSlot does the
   * reverse.
   */
  final static void copyToAltSlot(CachedFile fd)throws IOException
  {
    int off=SLOT_OFFSET;
    int offAlt=ALT_SLOT_OFFSET;
    byte[] buf=new byte[SLOT_LENGTH];
    fd.readFully(off,buf,0,buf.length);
    fd.write(offAlt,buf,0,buf.length);
    fd.sync();
  }
  
  final static void restoreFromAltSlot(CachedFile fd)throws IOException
  {
    int off=SLOT_OFFSET;
    int offAlt=ALT_SLOT_OFFSET;
    byte[] buf=new byte[SLOT_LENGTH];
    fd.readFully(offAlt,buf,0,buf.length);
    fd.write(off,buf,0,buf.length);
    fd.sync();
  }
  
  /**
   * Appends a new handle array at the end of the file and returns its extent; neither slot is
   * touched here. Each handle takes 10 bytes, so three handles need 16 + 4 + 30 = 50 bytes.
   */
  static Extent writeHandleArray(CachedFile fd,Extent[] handles,Counter adjust,Extent old)throws IOException
  {
    Output io=new Output(8*2+4+6*handles.length+4*handles.length);
    io.writeLong(System.currentTimeMillis());  // CREATED
    io.writeLong(0L);       // MODIFIED
    io.writeUInt(handles.length);
    for (int i=0;i<handles.length;i++)
    {
      Extent e=handles[i];
      io.writeUL6(e.base);
      io.writeInt(e.length);
    }
    // The length must be known before adjust.update, so the modified value is first written as 0
    // and then patched at offset 8.
    int len=io.getLength();
    adjust.update(old.base,old.length,len);
    // write array modified value
    io.seek(8);
    io.writeLong(adjust.getLive());
    long base=fd.append(io.getData(),0,len);
    fd.sync();
    return new Extent(base,len);
  }
  
  /**
   * Bytes 8..15 of the array are the used count handed to setUsed, followed by the count and 10
   * bytes per entry. server.segmentArrays is replaced only after every entry has been built.
   */
  static void loadEntries(FileDataServer server,Extent extent)throws IOException
  {
    Input in=server.openInput(extent);
    in.seek(8);
    server.setUsed(in.readLong());
    int count=in.readUInt();
    SharedSegmentArray[] array=new SharedSegmentArray[count];
    for (int j=0;j<count;j++)
    {
      extent=new Extent(in.readUL6(),in.readInt());
      array[j]=new SharedSegmentArray(server,extent);
    }
    server.segmentArrays=array;
  }
  
	static Extent[] readHandleArray(CachedFile fd,Extent header)throws IOException
  {
    Input in=fd.readBytes(header.base,header.length);
    // Skips the creation time and the modified value.
    in.seek(8+8);
    final int count=in.readUInt();
    Extent[] handles=new Extent[count];
    for (int i=0;i<count;i++)
    {
      handles[i]=new Extent(in.readUL6(),in.readInt());
    }
    return handles;
  }
	
	static Extent[] entryHandles(SharedSegmentArray[] seg)throws IOException
	{
		Extent[] h=new Extent[seg.length];
		for (int i=0;i<h.length;i++)
		{
			h[i]=seg[i].saveHeader();
		}
		return h;
	}
	
	static void flushEntries(SharedSegmentArray[] seg)
	{
		for (int i=0;i<seg.length;i++)
		{
			seg[i].commit();
		}
	}

	static void refreshEntries(SharedSegmentArray[] seg)
	{
		for (int i=0;i<seg.length;i++)
		{
			seg[i].resetLocation();
		}
	}
	
	/**
	 * Returns a new array one element longer; the passed array is left unchanged.
	 */
	final static SharedSegmentArray[] appendEntry(SharedSegmentArray[] entries,SharedSegmentArray info)
	{
		final int len=entries.length;
		SharedSegmentArray[] copy=new SharedSegmentArray[len+1];
		System.arraycopy(entries,0,copy,0,len);
		copy[len]=info;
		return copy;
	}
	
	/**
	 * Entries match by getId. The passed array is shifted in place before the copy, so only the
	 * returned array is valid afterwards. Returns null when no entry has the id.
	 */
	final static SharedSegmentArray[] removeEntry(SharedSegmentArray[] entries,SharedSegmentArray info)
	{
		final int len=entries.length;
		for (int i=0;i<len;i++)
		{
			if (entries[i].getId()==info.getId())
			{
				System.arraycopy(entries,i+1,entries,i,len-i-1);
				SharedSegmentArray[] copy=new SharedSegmentArray[len-1];
				System.arraycopy(entries,0,copy,0,copy.length);
				return copy;
			}
		}
		return null;
	}

	
  /**
   * Reads every segment id from 0 up to and including the largest one used.
   */
  static void readAllSegments(SegmentArray d)throws Exception
  {
    for (int i=0;i<=d.getMaxSegmentIdUsed();i++) d.read(i);
  }
  /**
   * Test helper where 40% of calls write and the rest read. A draw below 0.025 writes a newly
   * allocated segment; other writes pick an id in the upper half. For example, with 101 as the
   * largest id, max is 50 and ids 50..99 are written.
   */
  final static void randomOperation(SegmentArray d,byte[] buf,int nb)throws Exception
  {
    // randomly allocate and write
    double draw=Math.random();
    if (draw<0.40)
    {
      int s=0;
      if (draw<0.025)
        s=d.allocate();
      else
      {
        int max=d.getMaxSegmentIdUsed()>>1;
        s=max+(int)(Math.random()*max);
      }
      d.write(s,buf,0,nb);
    }
    else
    {
      // Reads an id in [0, largest id), so the largest id itself is never read here.
      d.read((int)(Math.random()*d.getMaxSegmentIdUsed()));
    }
  }
  static int randomBlockSize()
  {
    switch((int)(Math.random()*7))
    {
    case 0:
      return 128;
    case 1:
      return 256;
    case 2:
      return 512;
    case 3:
      return 768;
    case 4:
      return 1024;
    case 5:
      return 1300;
    case 6:
      return 2500;
    case 7:
      return 3500;
    }
    return 128;
  }

  // Stress test: random reads and writes followed by defragmentation
  public static void main(String[] args)throws Exception
  {
  	byte[] buf=new byte[11000];
  	
    Logger.getLogger("com.britelin.ds.fds").setLogLevel(Logger.DEBUG);
    
    SharedIndexPageCache.setFirstLevelCacheSize(257);
    SharedIndexPageCache.setSecondLevelCacheSize(8017);
    SharedFileDataCache.setSize(3193);
    FileDataServerFactory factory=new FileDataServerFactory();
    factory.setAutoDefragmentationThreshold(33);
    factory.setCacheFileData(true);
    factory.setCompressSegments(false);
    
    File tmp=new File("d:/tmp/fds/T1");
    tmp.delete();
    
    DataServer ds=factory.create(tmp);
    SegmentArray seg=ds.allocate("segment-array");
    for (int i=0;i<100;i++)
    {
    	seg.write(seg.allocate(),buf);
    }
    int num=1024*1024;
    for (int j=0;j<5;j++)
    {
      for (int i=0;i<num;i++)
      {
        if (i%100000==0) System.out.println("** OPS="+i);
        // Halving gives write sizes from 64 to 1250 bytes, all within the 11000-byte buffer.
        randomOperation(seg,buf,randomBlockSize()>>1);
      }
      ds.commit();
      // Each of the five rounds commits before it defragments.
      ds.defragment(false);
    }
    System.out.println("Data written!");
    ds.defragment(false);
  }
}
