package prirono.util;

/**
 * Incremental 32-bit hash over chars, ints and byte buffers.
 */
public final class Hasher {


  // private instance data
  private int hashC;
  /**
   * A, B and C each take two 16-bit units in that order. Six units trigger mix, so pending stays
   * between 0 and 5 between calls.
   */
  private int hashB;
  private int hashA;
  private int pending; // number of pending 16-bit units

  /**
   * Construct a new Hasher using the default seed.
   */
  public Hasher() {
    reset();
  }

  /**
   * Reset the state of this Hasher using the default seed. (The internal state
   * will be set as if no words had been added.)
   */
  public void reset() {
    // Gives the same state as seed(305419896).
    hashA = hashB = hashC = 0x9e3779b9 + 305419896;
    pending = 0;
  }

  /**
   * Reset the state of this Hasher, with a new seed. (The internal state will be
   * set as if no words had been added.)
   *
   * @param seed the new seed to use.
   */
  public void seed(int seed) {
    hashA = hashB = hashC = 0x9e3779b9 + seed;
    pending = 0;
  }

  /**
   * Add a 16-bit unsigned char (a Java <code>char</code>) to the hash
   * calculation. Note that implicit "sign extension" isn't performed for
   * <code>char</code> type in Java, as there is for <code>int</code> type.
   *
   * @param val
   */
  public void addChar(char val) {
    // Units 1 to 6 fill A, B and C, high half first. The sixth unit completes C and mixes.
    pending++;
    switch (pending) {
      case 1:
        hashA += (val << 16);
        return;
      case 2:
        hashA += val;
        return;
      case 3:
        hashB += (val << 16);
        return;
      case 4:
        hashB += val;
        return;
      case 5:
        hashC += (val << 16);
        return;
      case 6:
        hashC += val;
        mix();
      default:
        break;
    }
  }

  public void addInt(int val) {
    // Rounds pending up to even, then adds one int. For example pending 1 becomes 4, so the int
    // goes to B and A's low half stays empty.
    pending += (pending & 1) + 2;

    switch (pending) {
      case 2:
        hashA += val;
        return;
      case 4:
        hashB += val;
        return;
      case 6:
        hashC += val;
        mix();
        return;
      // Reached only from pending 5: the partial group is mixed, then a new group starts with val
      // in A.
      case 8:
        mix();
        hashA ^= val;
        pending = 2;
        return;
      default:
        break;
    }

  }

  /**
   * The internal mixing function.
   */
  private void mix() {
    // The rotation amounts and step order determine every hash value; changing any of them changes
    // all results.
    hashA -= hashC;
    hashA ^= (hashC << 4) | (hashC >>> 28);
    hashC += hashB;
    hashB -= hashA;
    hashB ^= (hashA << 6) | (hashA >>> 26);
    hashA += hashC;
    hashC -= hashB;
    hashC ^= (hashB << 8) | (hashB >>> 24);
    hashB += hashA;
    hashA -= hashC;
    hashA ^= (hashC << 16) | (hashC >>> 16);
    hashC += hashB;
    hashB -= hashA;
    hashB ^= (hashA << 19) | (hashA >>> 13);
    hashA += hashC;
    hashC -= hashB;
    hashC ^= (hashB << 4) | (hashB >>> 28);
    hashB += hashA;

    pending = 0;
  }

  public void addBytes(byte[] bytes) {
    addBuffer(new RingBuffer(bytes));
  }

  /**
   * Final mixing of the pending state, done before the hash value is read.
   */
  private void finalMix() {
    hashC ^= hashB;
    hashC -= (hashB << 14) | (hashB >>> 18);
    hashA ^= hashC;
    hashA -= (hashC << 11) | (hashC >>> 21);
    hashB ^= hashA;
    hashB -= (hashA << 25) | (hashA >>> 7);
    hashC ^= hashB;
    hashC -= (hashB << 16) | (hashB >>> 16);
    hashA ^= hashC;
    hashA -= (hashC << 4) | (hashC >>> 28);
    hashB ^= hashA;
    hashB -= (hashA << 14) | (hashA >>> 18);
    hashC ^= hashB;
    hashC -= (hashB << 24) | (hashB >>> 8);

    pending = 0;
  }

  public void addBuffer(ByteReader in) {
    try {
      int length = in.length();
      // The length is hashed before the data, so the size is part of the result.
      addInt(length);
      // The partly filled group is finished with whole ints first, because the 12-byte path
      // assumes pending is 0.
      while (pending != 0 && length >= 4) {
        addInt(in.readInt());
        length -= 4;
      }
      // Fast path: 12 bytes go directly into A, B and C, then mix.
      while (length >= 12) {
        hashA += in.readInt();
        hashB += in.readInt();
        hashC += in.readInt();
        mix();
        length -= 12;
      }
      while (length >= 4) {
        addInt(in.readInt());
        length -= 4;
      }
      if (length >= 2) {
        addChar((char) in.readShort());
        length -= 2;
      }
      // A final odd byte is added as one 16-bit unit.
      if ((length & 1) != 0) {
        addChar((char) in.readByte());
      }
    } catch (EndOfInputException ex) {
      // A reader holding fewer bytes than its length() surfaces as an unchecked RuntimeException.
      throw new RuntimeException(ex);
    }
  }

  public int hash() {
    // Mixes only when units are pending, so repeated calls without new input return the same
    // value.
    if (pending != 0) {
      finalMix();
    }
    return hashC;
  }

}
