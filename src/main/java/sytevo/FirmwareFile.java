/*
 * Splits a firmware blob into typed images and checks their versions against an MCU version. The
 * constructor treats a blob of exactly 1 MiB (bare, or with a 16- or 32-byte prefix) or 2 MiB
 * (bare, or with a 32-byte prefix) as a flash dump. For such a blob it reads the prefix into
 * paType and eco, reads the section table that follows, and hands each listed section to
 * parseImage. Any other size goes to parseImage whole. parseImage picks one of three formats from
 * the leading 32-bit word and the two bytes at offset 24, and the resulting images list feeds
 * getImagesByType and checkVersions.
 */
package sytevo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import app.cache.BinaryFormat;
import app.network.ObjectBridge;
import bytes.ByteUtil;
import app.image.ImageUtils;
import ota.ImageConstants;
import firmware.image.CodeImageHeader;
import firmware.image.FileSystemTable;
import firmware.image.ImageInfo;
import firmware.image.PackageHeader;

public final class FirmwareFile {
   /**
    * ImageInfo entries in the order they were parsed; a section for which parseImage returned null
    * is not added.
    */
   public final ArrayList images = new ArrayList();
   public short paType;
   public short eco;

   public FirmwareFile(byte[] data) throws Exception {
      // Both stay -1 unless the blob carries a prefix of at least two bytes.
      this.paType = -1;
      this.eco = -1;
      // A full 1 MiB or 2 MiB image, optionally preceded by a short header
      if(data.length != 1048608 && data.length != 1048592 && data.length != 1048576 && data.length != 2097152 && data.length != 2097184) {
         ImageInfo image = parseImage(data);
         if(image != null) {
            this.images.add(image);
         }
      } else {
         // The prefix length is the excess over the flash size: 1048608 gives 32 and 1048592 gives
         // 16, while 2 MiB blobs measure the excess from 2097152 instead.
         int headerLen = data.length - 1048576;
         if(data.length >= 2097152) {
            headerLen = data.length - 2097152;
         }

         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         ObjectBridge br = new ObjectBridge(7, bais);
         if(headerLen > 0) {
            byte[] PAHeader = br.readBytes(headerLen);
            System.out.println("header=" + BinaryFormat.format(0, PAHeader));
            if(PAHeader.length >= 2) {
               // Each of the first two prefix bytes is widened through a two-byte buffer whose
               // second byte is zero.
               this.paType = ByteUtil.readInt16(0, new byte[]{PAHeader[0], (byte)0});
               this.eco = ByteUtil.readInt16(0, new byte[]{PAHeader[1], (byte)0});
            }

            System.out.println("PA=" + this.paType);
            System.out.println("ECO=" + this.eco);
         }

         // The stream is marked just past the prefix, so each reset below returns there and
         // section offsets count from that point.
         FileSystemTable fst = null;
         ((InputStream) br.target).mark(0);
         // Four bytes ahead of the first 140-byte table are skipped.
         br.readBytes(4);

         // Tables are read until the stream runs out; the last one read is used
         while(true) {
            // The loop ends when reading or parsing a 140-byte block throws. If not even the first
            // block parsed, that error propagates; otherwise the last table that did parse is
            // used.
            try {
               fst = new FileSystemTable(br.readBytes(140));
            } catch (Exception e) {
               if(fst == null) {
                  throw e;
               } else {
                  System.out.println("fst=" + fst);
                  FileSystemTable.TableEntry[] entries = (FileSystemTable.TableEntry[]) fst.entries.toArray(new FileSystemTable.TableEntry[fst.entries.size()]);
                  int i = 0;

                  for(int length = entries.length; i < length; ++i) {
                     FileSystemTable.TableEntry section = entries[i];
                     // Entries with offset or length -1 are unused slots, and the OTA_Tmp and NVDS
                     // areas are not images, so all of these are passed over.
                     if(section.length != -1 && section.offset != -1 && section.type != FileSystemTable.SectionType.OTA_Tmp && section.type != FileSystemTable.SectionType.NVDS) {
                        // Written as offset > data.length - length rather than offset + length >
                        // data.length, so that two large positive values cannot overflow the int
                        // sum.
                        if(section.offset < 0 || section.length < 0 || section.offset > data.length - section.length) {
                           throw new Exception("image length error");
                        }

                        ((InputStream) br.target).reset();
                        ((InputStream) br.target).skip((long)section.offset);
                        byte[] content = br.readBytes(section.length);
                        System.out.println("name=" + section.type);
                        // A section parseImage cannot recognise yields null and is dropped without
                        // error.
                        ImageInfo section1 = parseImage(content);
                        if(section1 != null) {
                           this.images.add(section1);
                        }
                     }
                  }

                  return;
               }
            }
         }
      }
   }

   /**
    * Reads the first 32-bit word as a format code, then resets to the start. A package signature
    * gets a CRC-checked package header, the code-image magic at bytes 24-25 gets one or two
    * chained code headers, any other recognised image signature gets a single code header, and
    * anything else returns null. Input shorter than 26 bytes fails on the magic read.
    */
   public static ImageInfo parseImage(byte[] data) throws Exception {
      byte[] magic = new byte[]{data[24], data[25]};
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      ObjectBridge reader = new ObjectBridge(7, bis);
      int code = reader.readInt32();
      ((InputStream) reader.target).reset();
      ImageInfo section = new ImageInfo();
      section.data = data;
      ByteArrayInputStream bis2;
      if(ByteUtil.readInt32(0, ImageConstants.packageSignature) == code) {
         try {
            bis2 = new ByteArrayInputStream(data);
            PackageHeader header = PackageHeader.read(new ObjectBridge(7, bis2));
            // The CRC covers bytes 8 through imageLength+15, so imageLength may be at most
            // data.length - 16. For example, imageLength 1000 needs 1016 bytes and checks the 1008
            // bytes starting at offset 8.
            if(header.imageLength < 0 || header.imageLength > data.length - 16) {
               throw new Exception("read_crc_body_fail");
            }

            byte[] crcBytes = new byte[header.imageLength + 8];
            bis2.reset();
            bis2.skip(8L);
            if(bis2.read(crcBytes) != crcBytes.length) {
               throw new Exception("read_crc_body_fail");
            }

            short calculatedCrc = ByteUtil.crc16(crcBytes);
            System.out.println("crc_old=" + ByteUtil.toHexString("", ByteUtil.shortToBytes(header.crc16)));
            System.out.println("crc_new=" + ByteUtil.toHexString("", ByteUtil.shortToBytes(calculatedCrc)));
            if(calculatedCrc != header.crc16) {
               throw new Exception("CRC Error");
            }
         } catch (Exception e) {
            // Every failure inside the check, a length problem included, is rethrown as a CRC
            // error carrying the inner message.
            e.printStackTrace();
            throw new Exception("CRC Error : " + e.getMessage());
         }

         // reader still sits at offset 0 after the earlier reset, so the header is read again from
         // the start.
         PackageHeader header1 = PackageHeader.read(reader);
         byte[] vers = header1.versionBytes;
         // The version is major.minor built from the first two version bytes, each appended as a
         // signed decimal.
         String versionText = (new StringBuilder()).append("").append(vers[0]).append(".").append(vers[1]).toString();
         section.imageVersion = "" + versionText;
         ByteUtil.shortToBytes(header1.imageSignature);
         section.type = ImageConstants.sectionTypeOf(header1.imageSignature);
         // flags takes the nested header's version when one exists, else the package format
         // version; checkVersions tests it for 2.x firmware.
         section.flags = header1.header == null?header1.formatVersion:header1.header.version;
         ((InputStream) reader.target).reset();
         // Trims the result to the package header plus body, imageLength + 16 bytes, dropping
         // anything after it in the input.
         section.data = reader.readBytes(header1.imageLength + 16);
         System.out.println("\t*********percent=" + Math.round(section.data.length * 100.0 / data.length) + "%");
         FileSystemTable.SectionType mcuType = FileSystemTable.SectionType.MCU_CODE;
      } else {
         if(BinaryFormat.bytesEqual(magic, ImageConstants.CODE_IMAGE_MAGIC)) {
            CodeImageHeader firstHeader = CodeImageHeader.read(reader, true);
            CodeImageHeader hdrType = null;
            // A header whose uuid reads "patch" stands alone; otherwise a second header may follow
            // the first image.
            if((new String(firstHeader.uuid, "UTF-8")).equals("patch")) {
               hdrType = firstHeader;
            } else {
               // The next header follows the first image, padded to 16 bytes
               int pageSize = firstHeader.size + firstHeader.offset;
               pageSize += firstHeader.length;
               // Padding depends on length alone. With size 48, offset 16 and length 1000 the sum
               // is 1064, and 1000 % 16 = 8 adds 8, so the next header is sought at 1072.
               int remain16 = firstHeader.length % 16;
               if(remain16 > 0) {
                  pageSize += 16 - remain16;
               }

               ((InputStream) reader.target).reset();
               ((InputStream) reader.target).skip((long)pageSize);
               // If nothing follows the first image, the first header is reused, which selects
               // single-image extraction below.
               if(!reader.isStreamAtEnd()) {
                  hdrType = CodeImageHeader.read(reader, true);
               } else {
                  hdrType = firstHeader;
               }
            }

            section.imageVersion = hdrType.versionString();
            section.type = FileSystemTable.SectionType.MCU_CODE;
            ByteUtil.shortToBytes(hdrType.imageSignature);
            section.flags = hdrType.version;
            section.header = hdrType;
            if(section.type == FileSystemTable.SectionType.MCU_CODE) {
               // The same header object means no second header was read, so a single image is
               // extracted. Otherwise the blob holds a chained pair and is cut at the end of the
               // second image.
               if(firstHeader.equals(hdrType)) {
                  section.data = ImageUtils.extractImage(data);
               } else {
                  bis2 = new ByteArrayInputStream(data);
                  reader = new ObjectBridge(7, bis2);
                  // A fresh stream restarts at offset 0, so the first header is read again through
                  // ImageUtils and the same end offset is recomputed.
                  firstHeader = ImageUtils.readCodeHeader(reader);
                  System.out.println("fs_code_image_header_t_2nd,uuid=" + new String(firstHeader.uuid, "UTF-8"));
                  int imageEnd = firstHeader.size + firstHeader.offset;
                  imageEnd += firstHeader.length;
                  int padding = firstHeader.length % 16;
                  if(padding > 0) {
                     imageEnd += 16 - padding;
                     System.out.println("2nd_boot_loader_padding16=" + firstHeader.length % 16);
                  }

                  ((InputStream) reader.target).reset();
                  ((InputStream) reader.target).skip((long)imageEnd);
                  hdrType = ImageUtils.readCodeHeader(reader);
                  System.out.println("fs_code_image_header_t_mcu,uuid=" + new String(hdrType.uuid, "UTF-8"));
                  // The second image ends at its header start plus 48 header bytes plus its offset
                  // and length. A header at 1072 with offset 0 and length 2000 ends at 3120.
                  imageEnd += 48;
                  imageEnd += hdrType.offset;
                  imageEnd += hdrType.length;
                  // A negative value here means the int sum overflowed; either that or a too-large
                  // end rejects the image.
                  if(imageEnd < 0 || imageEnd > data.length) {
                     throw new Exception("image length error");
                  }

                  System.out.println("\t*********raw_len=" + data.length);
                  System.out.println("\t*********get_len=" + imageEnd);
                  System.out.println("\t*********percent=" + Math.round(imageEnd * 100.0 / data.length) + "%");
                  ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                  byte[] imageBytes = new byte[imageEnd];
                  // Copies the leading imageEnd bytes, which covers both chained images.
                  if(imageBytes.length != inputStream.read(imageBytes)) {
                     throw new Exception("read_bytes_fail");
                  }

                  section.data = imageBytes;
               }
            }
         } else {
            // An unrecognised leading word means the bytes are not an image, so the caller skips
            // them.
            if(!ImageConstants.isImageSignature(code)) {
               return null;
            }

            CodeImageHeader codeHeader = CodeImageHeader.read(reader, true);
            section.imageVersion = codeHeader.versionString();
            ByteUtil.shortToBytes(codeHeader.imageSignature);
            section.flags = codeHeader.version;
            // Here the type comes from the signature, unlike the magic branch, which always yields
            // MCU_CODE.
            section.type = ImageConstants.sectionTypeOf(codeHeader.imageSignature);
            section.header = codeHeader;
            section.data = ImageUtils.extractImage(data);
            FileSystemTable.SectionType mcuType = FileSystemTable.SectionType.MCU_CODE;
         }
      }

      return section;
   }

   /**
    * Throws on the first section that breaks the rules for the MCU version family; otherwise it
    * returns normally, an empty list included. For 1.2, MCU, DSP and DHA code must be 1.2, and
    * CUST_DEFAULT, DSP_PARAM and AUDIO_DATA must carry no code header. For 1.3, every section must
    * be 1.3 and those three must carry one. For 2.x, every section must be 2.x with flags 5.
    */
   public static void checkVersions(String mcu_version, ArrayList sections) throws Exception {
      if(mcu_version.startsWith("1.2")) {
         Iterator type = sections.iterator();

         while(true) {
            while(true) {
               while(type.hasNext()) {
                  ImageInfo section1 = (ImageInfo)type.next();
                  // Non-code sections pass this test whatever their version and are only checked
                  // for a header.
                  if((section1.type != FileSystemTable.SectionType.MCU_CODE && section1.type != FileSystemTable.SectionType.DSP_CODE && section1.type != FileSystemTable.SectionType.DHA_CODE) || section1.imageVersion.startsWith("1.2")) {
                     if((section1.type == FileSystemTable.SectionType.CUST_DEFAULT || section1.type == FileSystemTable.SectionType.DSP_PARAM || section1.type == FileSystemTable.SectionType.AUDIO_DATA) && section1.header != null) {
                        throw new Exception((new StringBuilder()).append("image_version_not_match, ").append(section1.type.toString()).append("(").append(section1.imageVersion).append(")").toString());
                     }
                  } else {
                     throw new Exception((new StringBuilder()).append("image_version_not_match, ").append(section1.type.toString()).append("(").append(section1.imageVersion).append(")").toString());
                  }
               }

               return;
            }
         }
      }

      if(mcu_version.startsWith("1.3")) {
         Iterator type1 = sections.iterator();

         while(true) {
            while(true) {
               // Every section, code or data, must share the 1.3 prefix.
               if(!type1.hasNext()) {
                  return;
               }

               ImageInfo section2 = (ImageInfo)type1.next();
               if(!section2.imageVersion.startsWith("1.3")) {
                  throw new Exception((new StringBuilder()).append("image_version_not_match, ").append(section2.type.toString()).append("(").append(section2.imageVersion).append(")").toString());
               }

               if((section2.type == FileSystemTable.SectionType.CUST_DEFAULT || section2.type == FileSystemTable.SectionType.DSP_PARAM || section2.type == FileSystemTable.SectionType.AUDIO_DATA) && section2.header == null) {
                  throw new Exception((new StringBuilder()).append("image_version_not_match, ").append(section2.type.toString()).append("(").append(section2.imageVersion).append(")").toString());
               }
            }
         }
      }

      if(mcu_version.startsWith("2.")) {
         Iterator type2 = sections.iterator();

         while(true) {
            while(true) {
               if(!type2.hasNext()) {
                  return;
               }

               ImageInfo section3 = (ImageInfo)type2.next();
               if(!section3.imageVersion.startsWith("2.")) {
                  throw new Exception((new StringBuilder()).append("image_version_not_match, ").append(section3.type.toString()).append("(").append(section3.imageVersion).append(")").toString());
               }

               // flags is the header or format version set in parseImage; only the value 5 is
               // accepted for 2.x.
               if(section3.flags != 5) {
                  throw new Exception((new StringBuilder()).append("formate_version_not_match, ").append(section3.type.toString()).append("(").append(section3.flags).append(")").toString());
               }
            }
         }
      }

      // Reached only when the version matches none of the supported prefixes.
      throw new Exception("not_support_mcu_version=" + mcu_version);
   }

   // First image of each type, in a fixed order of types
   public final ArrayList getImagesByType() {
      ArrayList result = new ArrayList();
      // Types outside this list are never returned and a missing type is skipped, so the result
      // holds zero to six images.
      FileSystemTable.SectionType[] order = new FileSystemTable.SectionType[]{FileSystemTable.SectionType.CUST_DEFAULT, FileSystemTable.SectionType.DSP_PARAM, FileSystemTable.SectionType.AUDIO_DATA, FileSystemTable.SectionType.DSP_CODE, FileSystemTable.SectionType.DHA_CODE, FileSystemTable.SectionType.MCU_CODE};
      int count = order.length;

      for(int i = 0; i < count; ++i) {
         FileSystemTable.SectionType type = order[i];
         ImageInfo section = null;
         Iterator iterator = this.images.iterator();

         while(iterator.hasNext()) {
            ImageInfo obj = (ImageInfo)iterator.next();
            if(obj.type == type) {
               section = obj;
               // Later images of the same type are ignored.
               break;
            }
         }

         if(section != null) {
            result.add(section);
         }
      }

      return result;
   }
}
