/*
 * Parses a 48-byte code-image header from an ObjectBridge into public fields, rejecting input
 * whose first int is not a code-image signature. It can then consume the key/length/value record
 * block that sits between the header and the image offset. versionString and toString only format
 * the fields that read fills in and never touch the stream.
 */
package firmware.image;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import app.cache.BinaryFormat;
import app.network.ObjectBridge;
import ota.ImageConstants;
import bytes.ByteUtil;

@SuppressWarnings("unused")
public final class CodeImageHeader
{
	public int signature;
	public int size;
	public short version;
	public short reserved16;
	public byte otaFlag;
	public byte reserved8;
	public short crc16;
	public byte[] uuid = new byte[8];
	public short imageSignature;
	public byte imageVersion1;
	public byte imageVersion2;
	public byte imageVersion3;
	public byte imageVersion4;
	public byte imageVersion5;
	public byte imageVersion6;
	public int destAddr;
	public int offset;
	public int length;
	public short encryptConfig;
	public short encryptCrc16;
	
	public final String versionString()
	{
		String versionString = "";
		// Bytes are signed, so versions 1,2,0,0,0,3 give "1.2.0.0.0.3" while a 0xFF byte prints as
		// -1.
		versionString = imageVersion1+"."+imageVersion2+"."+imageVersion3+"."+imageVersion4+"."+imageVersion5+"."+imageVersion6;
		return versionString;
	}
	
	public static CodeImageHeader read(ObjectBridge reader, boolean readImageComment)
	throws Exception
	{
		CodeImageHeader header = new CodeImageHeader();
		// Fields are read in declaration order, 4+4+2+2+1+1+2+8+2+6+4+4+4+2+2 = 48 bytes, so
		// moving or resizing one shifts every later field. The signature is checked before
		// anything else is consumed.
		header.signature = reader.readInt32();
		if (!ImageConstants.isCodeImage(header.signature))
		{
			throw new Exception("not_code_image");
		}
		header.size = reader.readInt32();
		header.version = reader.readInt16();
		header.reserved16 = reader.readInt16();
		header.otaFlag = reader.readByte();
		header.reserved8 = reader.readByte();
		header.crc16 = reader.readInt16();
		header.uuid = reader.readBytes(8);
		header.imageSignature = reader.readInt16();
		header.imageVersion1 = reader.readByte();
		header.imageVersion2 = reader.readByte();
		header.imageVersion3 = reader.readByte();
		header.imageVersion4 = reader.readByte();
		header.imageVersion5 = reader.readByte();
		header.imageVersion6 = reader.readByte();
		header.destAddr = reader.readInt32();
		header.offset = reader.readInt32();
		header.length = reader.readInt32();
		header.encryptConfig = reader.readInt16();
		header.encryptCrc16 = reader.readInt16();
		// Records are read only on request and only with a positive offset, and offsets above 4096
		// are refused, so readBytes never asks for more than 4096 bytes. With offset 0 the stream
		// stays just past the 48 header bytes.
		if ((readImageComment) && (header.offset > 0))
		{
			if (header.offset > 4096)
			{
				throw new Exception("image_offset error : "+header.offset);
			}
			// the bytes up to the image offset hold key/length/value records
			byte[] moreData = reader.readBytes(header.offset);
			ArrayList marks = new ArrayList();
			HashMap values = new HashMap();
			ByteArrayInputStream stream = new ByteArrayInputStream(moreData);
			// A separate reader over the copied block lets the loop stop at the block's end
			// without reading further into the outer stream.
			ObjectBridge din = new ObjectBridge(7, stream);
			while (!din.isStreamAtEnd())
			{
				int k = din.readByte();
				// A zero key as the final byte is padding and ends the loop; a zero key with bytes
				// after it is still parsed as a record.
				if ((k == 0) && (din.isStreamAtEnd())) {
					break;
				}
				// Lengths are masked to 0..255; a zero-length record carries no data and its key
				// is not recorded.
				int _len = din.readByte() & 0xFF;
				if (_len != 0)
				{
					byte[] data = din.readBytes(_len);
					// marks keeps each key once in first-seen order, while values keeps the data
					// of the last record with that key.
					if (!marks.contains(Byte.valueOf((byte)k))) {
						marks.add(Byte.valueOf((byte)k));
					}
					values.put(Byte.valueOf((byte)k), data);
					String msg = new String(data, StandardCharsets.UTF_8);
					if (k == 4)
					{
						String uuidStr = ByteUtil.toHexString("", BinaryFormat.parseUuidBytes(data));
						uuidStr = uuidStr.replace("-", "");
					}
					if (k == 7)
					{
						// Key 7 data is parsed and joined as signed byte values, so for example
						// bytes 1,2,3 become "1.2.3".
						byte[] uuid_data = BinaryFormat.parseUuidBytes(data);
						if (uuid_data.length != 0)
						{
							StringBuilder sb = new StringBuilder();
							byte[] parts = uuid_data;
							int i = uuid_data.length;
							for (int b = 0; b < i; b++)
							{
								byte bv = parts[b];
								if (sb.length() > 0) {
									sb.append(".");
								}
								sb.append(bv);
							}
						}
					}
				}
			}
			if (values.containsKey(Integer.valueOf(7))) {
				ByteUtil.readUInt32((byte[])values.get(Integer.valueOf(7)));
			}
		}
		return header;
	}
	
	/**
	 * Writes one name=value line per field, with uuid shown both as hex and as UTF-8 text. An
	 * exception from a conversion is printed and its message is appended to the partial text.
	 */
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			sb.append("_signature=" + new String(ByteUtil.intToBytes(signature), "UTF-8"));
			sb.append("\n");
			sb.append("_size=" + size);
			sb.append("\n");
			sb.append("_version=" + version);
			sb.append("\n");
			sb.append("_rsvd16=" + reserved16);
			sb.append("\n");
			sb.append("_ota_flag=" + otaFlag);
			sb.append("\n");
			sb.append("_rsvd8=" + reserved8);
			sb.append("\n");
			sb.append("_crc16=" + ByteUtil.toHexString("", ByteUtil.shortToBytes(crc16)));
			sb.append("\n");
			sb.append("_uuid=" + ByteUtil.toHexString("", uuid));
			sb.append("\n");
			sb.append("_uuid=" + new String(uuid, "UTF-8"));
			sb.append("\n");
			sb.append("_image_signature=" + new String(ByteUtil.shortToBytes(imageSignature), "UTF-8"));
			sb.append("\n");
			sb.append("_image_version=[" + imageVersion1 + "][" + imageVersion2 + "][" + imageVersion3 + "][" + imageVersion4 + "][" + imageVersion5 + "][" + imageVersion6 + "]");
			sb.append("\n");
			sb.append("_image_dest_addr=" + destAddr);
			sb.append("\n");
			sb.append("_image_offset=0x" + offset);
			sb.append("\n");
			sb.append("_image_length=" + length);
			sb.append("\n");
			sb.append("_image_encrypt_config=" + encryptConfig);
			sb.append("\n");
			sb.append("_image_encrypt_crc16=" + ByteUtil.toHexString("", ByteUtil.shortToBytes(encryptCrc16)));
			sb.append("\n");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sb.append(e.getMessage());
		}
		return sb.toString();
	}
}
