/*
 * Reads the header at the start of a firmware stream and uses its first int to choose between a
 * nested code-image header and a 16-byte package header. In the code-image case only header is set
 * and the package fields stay zero; otherwise header stays null.
 */
package firmware.image;

import java.io.InputStream;

import app.cache.BinaryFormat;
import app.network.ObjectBridge;
import ota.ImageConstants;
import bytes.ByteUtil;

@SuppressWarnings("unused")
public final class PackageHeader
{
	public int signature;
	public short formatVersion;
	public short crc16;
	public short imageSignature;
	public final byte[] versionBytes = new byte[2];
	public int imageLength;
	public CodeImageHeader header;
	
	public static PackageHeader read(ObjectBridge reader)
	throws Exception
	{
		// peek at the signature, then rewind so the chosen parser reads it again
		int dataId = reader.readInt32();
		((InputStream)reader.target).reset();
		PackageHeader data = new PackageHeader();
		// The rewind depends on the target stream having been marked at the header start, so that
		// both branches below begin at the signature.
		boolean isCodeImage = ImageConstants.isCodeImage(dataId);
		if (isCodeImage)
		{
			data.header = CodeImageHeader.read(reader, true);
		}
		else
		{
			// The expected signature is decoded low byte first, the byte order of readInt32.
			int signature = (int) ByteUtil.readUInt32(ImageConstants.packageSignature);
			if (signature != dataId)
			{
				throw new Exception("unknow signature=" + Integer.toHexString(dataId));
			}
			// Package layout is signature 4, format version 2, CRC 2, image signature 2, project
			// and version bytes 1 each, and image length 4, which makes 16 bytes in all.
			data.signature = reader.readInt32();
			data.formatVersion = reader.readInt16();
			data.crc16 = reader.readInt16();
			data.imageSignature = reader.readInt16();
			byte prj = reader.readByte();
			byte version = reader.readByte();
			
			data.versionBytes[0] = prj;
			data.versionBytes[1] = version;
			data.imageLength = reader.readInt32();
		}
		return data;
	}
	
	@Override
	public final String toString()
	{
		// Prints the package fields only; for a code-image package these are zeros and the nested
		// header is not included.
		byte[] json = versionBytes;
		StringBuilder sb = new StringBuilder();
		try
		{
			sb.append("signature=" + new String(ByteUtil.intToBytes(signature), "UTF-8"));
			sb.append("\n");
			sb.append("format_version=" + formatVersion);
			sb.append("\n");
			sb.append("crc16=" + ByteUtil.toHexString("", ByteUtil.shortToBytes(crc16)));
			sb.append("\n");
			sb.append("image_signature=" + new String(ByteUtil.shortToBytes(imageSignature), "UTF-8"));
			sb.append("\n");
			sb.append("PRJ=" + json[0]);
			sb.append("\n");
			sb.append("VERSION=" + json[1]);
			sb.append("\n");
			sb.append("image_length=" + imageLength);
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
