/*
 * Encrypts one 16-byte block at a time in place with a 10-round table-driven cipher. The
 * constructor expands a 16-byte key into 44 round-key words once. write XORs in the first four
 * words, runs ten rounds that each consume four more, and stores the result back. Rounds 1 to 9
 * use the first half of the shared tables, and round 10 uses the second half, which holds one byte
 * per entry.
 */
package prirono;

import prirono.util.BinaryUtil;

public final class AesCipher implements ByteStream {
   /**
    * Feeds both the key schedule and buildTables; entries are signed Java bytes, so buildTables
    * masks them with 255.
    */
   private static final byte[] sbox = {
      99,      124, 119, 123, -14, 107, 111, -59, 48,      1, 103, 43, -2, -41, -85, 118, -54,
      -126, -55, 125, -6, 89, 71, -16, -83, -44, -94, -81, -100, -92, 114, -64, -73, -3, -109,
      38, 54, 63, -9, -52, 52, -91, -27, -15, 113, -40, 49, 21, 4, -57, 35, -61, 24, -106, 5,
      -102, 7, 18, -128, -30, -21, 39, -78, 117, 9, -125, 44, 26, 27, 110, 90, -96, 82, 59,
      -42, -77, 41, -29, 47, -124, 83, -47, 0, -19, 32, -4, -79, 91, 106, -53, -66, 57, 74, 76,
      88, -49, -48, -17, -86, -5, 67, 77, 51, -123, 69, -7, 2, 127, 80, 60, -97, -88, 81, -93,
      64, -113, -110, -99, 56, -11, -68, -74, -38, 33, 16, -1, -13, -46, -51, 12, 19, -20, 95,
      -105, 68, 23, -60, -89, 126, 61, 100, 93, 25, 115, 96, -127, 79, -36, 34, 42, -112, -120,
      70, -18, -72, 20, -34, 94, 11, -37, -32, 50, 58, 10, 73, 6, 36, 92, -62, -45, -84, 98,
      -111, -107, -28, 121, -25, -56, 55, 109, -115, -43, 78, -87, 108, 86, -12, -22, 101, 122,
      -82, 8, -70, 120, 37, 46, 28, -90, -76, -58, -24, -35, 116, 31, 75, -67, -117, -118, 112,
      62, -75, 102, 72, 3, -10, 14, 97, 53, 87, -71, -122, -63, 29, -98, -31, -8, -104, 17, 105,
      -39, -114, -108, -101, 30, -121, -23, -50, 85, 40, -33, -116, -95, -119, 13, -65, -26, 66,
      104, 65, -103, 45, 15, -80, 84, -69, 22
   };
   // Entries 0-255 serve the full rounds, entries 256-511 the final round.
   private static final int[] tables = buildTables();
   /**
    * Holds 44 words: four for the initial XOR and four for each of the ten rounds, consumed in
    * order by write.
    */
   private final int[] roundKeys;

   // Encrypts the 16-byte block at offset in place.
   @Override
   public final void write(byte[] buffer, int offset) {
      int s0 = BinaryUtil.readInt(buffer, offset) ^ roundKeys[0];
      int s1 = BinaryUtil.readInt(buffer, offset + 4) ^ roundKeys[1];
      int s2 = BinaryUtil.readInt(buffer, offset + 8) ^ roundKeys[2];
      int s3 = BinaryUtil.readInt(buffer, offset + 12) ^ roundKeys[3];

      int j = 4;

      for(int i = 1; i <= 10; ++i) {
         int tableOffset = i == 10?256:0;
         // Each output word takes one byte from every state word, starting with the top byte of
         // one word and moving down a byte per following word, and rotates each looked-up word to
         // that byte's position before XORing.
         int t0 = lookupRotated(tableOffset, s0, 24) ^ lookupRotated(tableOffset, s1, 16) ^ lookupRotated(tableOffset, s2, 8) ^ lookupRotated(tableOffset, s3, 0);
         int t1 = lookupRotated(tableOffset, s1, 24) ^ lookupRotated(tableOffset, s2, 16) ^ lookupRotated(tableOffset, s3, 8) ^ lookupRotated(tableOffset, s0, 0);
         int t2 = lookupRotated(tableOffset, s2, 24) ^ lookupRotated(tableOffset, s3, 16) ^ lookupRotated(tableOffset, s0, 8) ^ lookupRotated(tableOffset, s1, 0);
         int t3 = lookupRotated(tableOffset, s3, 24) ^ lookupRotated(tableOffset, s0, 16) ^ lookupRotated(tableOffset, s1, 8) ^ lookupRotated(tableOffset, s2, 0);
         // j runs from 4 to 43 across the ten rounds, so write uses exactly the 44 words of the
         // schedule.
         s0 = t0 ^ roundKeys[j++];
         s1 = t1 ^ roundKeys[j++];
         s2 = t2 ^ roundKeys[j++];
         s3 = t3 ^ roundKeys[j++];
      }

      BinaryUtil.writeInt(buffer, offset, s0);
      BinaryUtil.writeInt(buffer, offset + 4, s1);
      BinaryUtil.writeInt(buffer, offset + 8, s2);
      BinaryUtil.writeInt(buffer, offset + 12, s3);
   }

   /**
    * Only 16-byte keys pass the check, giving four key words and 40 derived words.
    */
   private static int[] expandKey(byte[] key, int offset, int bytes) {
      Preconditions.checkArgument(bytes == 16);
      int[] w = new int[44];

      for(int i = 0; i < 4; ++i) {
         w[i] = BinaryUtil.readInt(key, i * 4 + offset);
      }

      int temp = w[3];
      int rcon = 16777216;

      for(int i = 4; i < w.length; ++i) {
         if(i % 4 == 0) {
            temp = (temp << 8 | temp >>> 24) & -1;

            for(int j = 0; j < 4; ++j) {
               // Four passes push each low byte through sbox and shift it in from the top, so
               // after the fourth pass every byte is substituted and back in its own place.
               temp = sbox[temp & 255] << 24 | temp >>> 8;
            }

            temp ^= rcon;
            // Doubles the round constant in GF(2^8), kept in the top byte.
            if(rcon < 0) {
               // Example: rcon 0x80000000 is negative, the XOR gives 0x8D800000, and the left
               // shift then yields 0x1B000000.
               rcon ^= 226492416;
            }

            rcon <<= 1;
         }

         // Words not at a multiple of four use the previous word unchanged as temp.
         temp ^= w[i - 4];
         w[i] = temp;
      }

      return w;
   }

   private static int[] buildTables() {
      int[] tables = new int[512];

      for(int i = 0; i < 256; ++i) {
         int word = sbox[i] & 255;
         word *= 16842754;
         if((word & 256) != 0) {
            word ^= 283;
         }

         // Entries 256-511 keep only the top byte of the same word, moved to bits 0-7, for the
         // final round.
         tables[i + 256] = tables[i] = word | (word >> 8 ^ word << 8) & '\uff00';
         tables[i + 256] >>>= 24;
      }

      return tables;
   }

   private static int lookupRotated(int offset, int key, int shift) {
      int value = tables[(key >> shift & 255) + offset];
      // For shift 0, Java masks the shift count 32 to 0, so the value comes back unrotated.
      return value >>> 32 - shift | value << shift;
   }

   @Override
   public int available() {
      // Reports the block size that write processes per call.
      return 16;
   }

   public AesCipher(byte[] key, int offset, int keyLength) {
      this.roundKeys = expandKey(key, offset, keyLength);
   }
}
