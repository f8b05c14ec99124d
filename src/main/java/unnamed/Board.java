package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/*
 * Reader of the .pak archives (/res/res0.pak .. /res/res4.pak) and of raw resources.
 *
 * .pak format (all integers big-endian, as DataInputStream reads them):
 *   int32      count                  number of entries
 *   int32[count] length[0..count-1]   byte length of each entry (directory: no names, no offsets)
 *   then the entries one after another, entry i = length[i] bytes,
 *   every payload byte stored XOR key (the key the caller passes, 0x53 = 'S' in every call).
 * A decoded entry is a complete PNG file (res0 entry 2: the BitmapFont descriptor).
 * Entries are read in order only: readBlock() returns the current entry and
 * step to the next one, skip(n) steps over n whole entries.
 */
public final class Board{
	public DataInputStream in;
	public int[] lengths;
	public int count,index;
	public byte key;
	public Board(){
	}
	public final void loadArchive(String path,byte key,Class cls){
		// Any archive still open is closed first, so the index restarts at 0.
		close();
		this.key=key;
		try{
			in=new DataInputStream(cls.getResourceAsStream(path));
			count=in.readInt();
			lengths=new int[count];
			for(int n=0;n<count;n++) lengths[n]=in.readInt();
		}catch(Exception e){
			// If reading fails, the archive looks empty and readBlock returns null.
			count=0;
		}
	}
	public final byte[] readBlock(){
		if (index>=count) return null;
		byte[] data=new byte[lengths[index]];
		// The entry counts as consumed even if reading it fails.
		index++;
		try{
			in.readFully(data);
		}catch(Exception e){
			return null;
		}
		// XOR with the same key undoes the encoding. Applying it twice gives back the stored
		// bytes.
		for(int n=0;n<data.length;n++) data[n]^=key;
		return data;
	}
	public final void skip(int n){
		try{
			while (n>0 && index<count){
				int left=lengths[index];
				while (left>0){
					// skipBytes may skip fewer bytes than asked, or none at all. Reading one byte
					// then forces progress, and end of stream throws.
					int s=in.skipBytes(left);
					if (s<=0){
						in.readByte();
						s=1;
					}
					left-=s;
				}
				index++;
				n--;
			}
		}catch(Exception e){
			// After an error the archive is treated as used up.
			index=count;
		}
	}
	public final void close(){
		try{
			if (in!=null) in.close();
		}catch(Exception e){}
		in=null;
		lengths=null;
		count=0;
		index=0;
	}
	public final void closeArchive(){
		close();
	}
	// whole resource as bytes, not XORed; a relative name is taken from the package of cls
	public static final byte[] readResource(String name,Class cls){
		InputStream is=null;
		try{
			is=cls.getResourceAsStream(name);
			if (is==null) return null;
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			byte[] buf=new byte[1024];
			int r;
			while ((r=is.read(buf))>0) out.write(buf,0,r);
			return out.toByteArray();
		}catch(Exception e){
			return null;
		}finally{
			try{
				if (is!=null) is.close();
			}catch(Exception e){}
		}
	}
}
