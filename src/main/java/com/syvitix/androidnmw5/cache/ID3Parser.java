/*
 * Reads an ID3v2.3 or v2.4 tag from a byte array in the constructor, keeping text frames by frame
 * id plus the raw APIC picture bytes, and the getters only look these results up. Parsing stops
 * quietly at a zero frame id or an oversized picture, and any exception is logged, so whatever was
 * read before it stays available.
 */
package com.syvitix.androidnmw5.cache;

import com.syvitix.androidnmw5.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.HashMap;

public class ID3Parser {
	private byte[] albumArt;
	HashMap<String, String> textData=new HashMap<String, String>();
	
	private static final boolean DEBUG=true;
	
	public ID3Parser(byte[] content){
		try{
			DataInputStream stream=new DataInputStream(new ByteArrayInputStream(content));
			// The three marker bytes are skipped unchecked, and the next byte is the major
			// version.
			stream.skip(3);
			int ver=stream.read();
			if(ver==3 || ver==4){
				if(DEBUG)
					Log.d("vk", "Version "+ver);
				stream.read(); //irrelevant part of version info
				int flags=stream.read();
				boolean unsynchronized=(flags & 0x80)>0;
				boolean extendedHeader=(flags & 0x40)>0;
				stream.skip(4); // tag size
				if(DEBUG)
					Log.d("vk", "Tag header: unsync="+unsynchronized+", ext="+extendedHeader);
				if(unsynchronized){
					byte[] data=new byte[stream.available()];
					stream.read(data);
					// When the unsync flag is set, every zero that follows 0xFF is dropped from
					// the rest of the tag before any frame is read.
					data=unsynchronize(data);
					stream=new DataInputStream(new ByteArrayInputStream(data));
				}
				if(extendedHeader)
					stream.skip(10); // extended header
				// Each pass reads a 10-byte frame header made of a 4-byte id, a 4-byte size and 2
				// flag bytes.
				while(stream.available()>4){
					byte[] frameIdB=new byte[4];
					stream.read(frameIdB);
					if(frameIdB[0]==0){
						if(DEBUG)
							Log.i("vk", "Frame id starts with 0, exiting");
						return;
					}
					String frameId=new String(frameIdB);
					int len=stream.readInt();
					// For example, size bytes 00 00 02 01 decode to 2*128+1=257 rather than 513.
					if(ver==4) // v2.4 frame sizes are syncsafe: 7 bits a byte
						len=(len&0x7f)|((len>>1)&0x3f80)|((len>>2)&0x1fc000)|((len>>3)&0xfe00000);
					int frameFlags=stream.readShort();
					if(DEBUG)
						Log.d("vk", "Frame "+frameId+", len="+len+", flags="+frameFlags);
					if(frameId.startsWith("T") && !"TXXX".equals(frameId)){
						// text frame, skip if TXXX
						int enc=stream.read();
						// The encoding byte is counted in len, and the data is capped at what
						// remains in the stream.
						byte[] data=new byte[Math.min(len-1, stream.available())];
						stream.read(data);
						String str=new String(data, 0, data.length, enc==1 ? "UTF-16" : enc==2 ? "UTF-16BE" : enc==3 ? "UTF-8" : "cp1251");
						if(DEBUG)
							Log.d("vk", "Enc="+enc+", Data='"+str+"'");
						textData.put(frameId, str);
					}else if("APIC".equals(frameId)){
						// read counts the bytes that come before the image: the encoding and
						// picture-type bytes, then each string and its zero. A 10-character MIME
						// type with an empty description gives 2+10+1+0+1=14.
						int read=2;
						stream.read();
						while(stream.read()!=0)
							read++;
						read++;
						
						stream.read();
						while(stream.read()!=0)
							read++;
						read++;
						
						if(len-read>stream.available()){
							if(DEBUG)
								Log.w("vk", "APIC frame length exceeds tag data, exiting");
							return;
						}
						albumArt=new byte[len-read];
						stream.readFully(albumArt);
					}else{
						stream.skip(len);
					}
				}
			}else{
				Log.w("vk", "ID3 tag of unsupported version "+ver);
			}
		}catch(Exception x){
			Log.w("vk", x);
		}
	}
	
	private byte[] unsynchronize(byte[] data){
		ByteArrayInputStream in=new ByteArrayInputStream(data);
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		int b, lastByte=0;
		while(in.available()>0){
			b=in.read();
			if(b!=0 || lastByte!=0xFF)
				out.write(b);
			lastByte=b;
		}
		return out.toByteArray();
	}
	
	
	public byte[] getAlbumArt(){
		return albumArt;
	}
	
	public String getArtist(){
		return textData.get("TPE1");
	}

	public String getAlbum(){
		return textData.get("TALB");
	}

	public String getTitle(){
		return textData.get("TIT2");
	}
}
