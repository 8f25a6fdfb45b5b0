/*
 * Holds one image: its section type, UNKNOW until set, raw bytes, parsed code header, flags and
 * version text; toString shows only type and version.
 */
package firmware.image;

public final class ImageInfo
{
	public FileSystemTable.SectionType type = FileSystemTable.SectionType.UNKNOW;
	public byte[] data;
	public CodeImageHeader header;
	public short flags;
	public String imageVersion;
	
	@Override
	public final String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("name=").append(type).append(",");
		sb.append("image_version=").append(imageVersion);
		return sb.toString();
	}
}
