/*
 * Decodes a flash file-system table made of an 8-byte preamble, sixteen offset/length section
 * entries and a 2-byte CRC, and checks the CRC over the 136 table bytes before the constructor
 * returns. Each entry goes through readEntry, which sets its section type and appends it to
 * entries, so entries ends up holding all sixteen in table order. Only eight entries are kept as
 * fields, and toString prints just those eight.
 */
package firmware.image;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import app.network.ObjectBridge;
import bytes.ByteUtil;

public final class FileSystemTable
{
	public enum SectionType
	{
		MCU_CODE,
		DSP_CODE,
		AUDIO_DATA,
		DHA_CODE,
		MP_DATA,
		CUST_DEFAULT,
		DSP_PARAM,
		DSP1_DYNAMIC_CODE,
		Customer0,
		Customer1,
		Customer2,
		Customer3,
		NVDS,
		OTA_Tmp,
		UNKNOW,
		FF;
	}
	
	/**
	 * Holds one section's type, start offset and length. compareTo orders entries by offset alone,
	 * so two sections at the same offset compare as equal, and a null argument counts as smaller.
	 */
	public static final class TableEntry
	implements Comparable
	{
		public SectionType type = SectionType.UNKNOW;
		public int offset = 0;
		public int length = 0;
		
		@Override
		public final int compareTo(Object obj)
		{
			int result = 1;
			TableEntry entry = (TableEntry)obj;
			if (entry != null)
			{
				if (offset == entry.offset)
				{
					result = 0;
				}
				else if (offset < entry.offset)
				{
					result = -1;
				}
			}
			return result;
		}
		
		/**
		 * Prints the type, the hex bytes of offset and length joined by a dash, then the decimal
		 * length; on a conversion exception it returns an empty string.
		 */
		@Override
		public final String toString()
		{
			try
			{
				StringBuilder builder = new StringBuilder();
				builder.append("[").append(type).append("]");
				builder.append(ByteUtil.toHexString("", ByteUtil.intToBytes(offset)));
				builder.append("-");
				builder.append(ByteUtil.toHexString("", ByteUtil.intToBytes(length)));
				builder.append("[len=").append(length).append("]");
				return builder.toString();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return "";
		}
	}
	public final TableEntry mcuCode = new TableEntry();
	public final TableEntry dspCode = new TableEntry();
	public final TableEntry audioData = new TableEntry();
	public final TableEntry dhaCode = new TableEntry();
	public final TableEntry mpData = new TableEntry();
	public final TableEntry custDefault = new TableEntry();
	public final TableEntry dspParam = new TableEntry();
	public final TableEntry customer0 = new TableEntry();
	public final ArrayList entries = new ArrayList();
	
	public FileSystemTable(byte[] data)
	throws Exception
	{
		int pos = 0;
		String crc16_1 = "";
		String crc16_2 = "";
		TableEntry dspDynamicCode = new TableEntry();
		TableEntry customer1 = new TableEntry();
		TableEntry customer2 = new TableEntry();
		TableEntry customer3 = new TableEntry();
		TableEntry nvds = new TableEntry();
		TableEntry otaTmp = new TableEntry();
		// The layout needs 8 preamble bytes + 16 entries × 8 bytes + 2 CRC bytes = 138, so 140
		// covers it. Lengths other than 153 are read from index 0.
		if (data.length < 140)
		{
			throw new Exception("FileSystemTable len not enough");
		}
		// a 153-byte table starts with a 13-byte prefix that is skipped
		if (data.length == 153)
		{
			pos = 13;
		}
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		ObjectBridge din = new ObjectBridge(7, stream);
		if (pos > 0)
		{
			((InputStream)din.target).skip(pos);
		}
		// The preamble values are read only to move the stream to the first entry.
		int start_page = din.readInt32();
		int block_size = din.readInt16();
		int table_count = din.readInt16();
		// The call order below fixes which 8-byte slot maps to which section. Slots 13 and 14 are
		// read into throwaway FF entries, but those still land in entries.
		entries.clear();
		readEntry(mcuCode, SectionType.MCU_CODE, din);
		readEntry(dspCode, SectionType.DSP_CODE, din);
		readEntry(audioData, SectionType.AUDIO_DATA, din);
		readEntry(dhaCode, SectionType.DHA_CODE, din);
		readEntry(mpData, SectionType.MP_DATA, din);
		readEntry(custDefault, SectionType.CUST_DEFAULT, din);
		readEntry(dspParam, SectionType.DSP_PARAM, din);
		readEntry(dspDynamicCode, SectionType.DSP1_DYNAMIC_CODE, din);
		readEntry(customer0, SectionType.Customer0, din);
		readEntry(customer1, SectionType.Customer1, din);
		readEntry(customer2, SectionType.Customer2, din);
		readEntry(customer3, SectionType.Customer3, din);
		readEntry(new TableEntry(), SectionType.FF, din);
		readEntry(new TableEntry(), SectionType.FF, din);
		readEntry(nvds, SectionType.NVDS, din);
		readEntry(otaTmp, SectionType.OTA_Tmp, din);
		byte[] by_crc1 = din.readBytes(2);
		((InputStream)din.target).close();
		// the CRC covers the 136 table bytes in front of it
		byte[] table_byte = new byte[136];
		// The CRC is recomputed over data[pos..pos+136) and compared as hex text, so the two
		// stored bytes must match shortToBytes output byte for byte.
		System.arraycopy(data, pos, table_byte, 0, 136);
		crc16_1 = ByteUtil.toHexString("", by_crc1);
		short by_crc2 = ByteUtil.crc16(table_byte);
		crc16_2 = ByteUtil.toHexString("", ByteUtil.shortToBytes(by_crc2));
		System.out.println("crc16_1=" + crc16_1);
		System.out.println("crc16_2=" + crc16_2);
		if (!crc16_1.equals(crc16_2))
		{
			throw new Exception("File System Table CRC Error");
		}
		byte[] others = new byte[data.length - pos];
		System.arraycopy(data, pos, others, 0, others.length);
	}
	
	/**
	 * Reads offset, then length, as two int32 values and appends the same object to entries, so a
	 * field entry and its list element are one instance.
	 */
	public final void readEntry(TableEntry entry, SectionType type, ObjectBridge input)
	throws Exception
	{
		entry.type = type;
		entry.offset = input.readInt32();
		entry.length = input.readInt32();
		entries.add(entry);
	}
	
	@Override
	public final String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(mcuCode.toString()).append("=MCU_CODE\n");
		builder.append(dspCode.toString()).append("=DSP_CODE\n");
		builder.append(audioData.toString()).append("=AUDIO_DATA\n");
		builder.append(dhaCode.toString()).append("=DSP2_CODE\n");
		builder.append(mpData.toString()).append("=MP_DATA\n");
		builder.append(custDefault.toString()).append("=CUST_DEFAULT\n");
		builder.append(dspParam.toString()).append("=DSP_PARAM\n");
		builder.append(customer0.toString()).append("=Customer0\n");
		return builder.toString();
	}
}
