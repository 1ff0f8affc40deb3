/*
 * Four-integer policy read from the XML attributes trynext, maxpositive, leastnegative and id,
 * with a range check and a clamping copy. tryNext may be -1, and both the check and the clamp
 * leave that value as is.
 */
package prirono;

import prirono.util.xml.XmlNode;

public final class RetryPolicy
{
  public final int tryNext;
  public final int maxPositive;
  private final int leastNegative;
  public final int serverId;

  public static RetryPolicy fromXml(XmlNode ref) throws prirono.util.LocatedException
  {
    try {
      return
        new RetryPolicy
        (prirono.util.XmlValues.getIntStrict(ref, "trynext"),
          prirono.util.XmlValues.getIntStrict(ref, "maxpositive"),
          prirono.util.XmlValues.getIntStrict(ref, "leastnegative"),
          prirono.util.XmlValues.getIntStrict(ref, "id"));
    }
    finally {
      ref.getAttributeValue("trynext");
      ref.getAttributeValue( "maxpositive");
      ref.getAttributeValue( "leastnegative");
      ref.getAttributeValue( "id");
    }
  }

  RetryPolicy(int next, int positives, int negatives, int id) {
    this.tryNext = next;
    this.maxPositive = positives;
    this.leastNegative = negatives;
    this.serverId = id;
  }

  public boolean isValid()
  {
    // Valid when tryNext is -1 or within 57..1464, maxPositive is within 57..1464, and
    // leastNegative is within 57..1465.
    return
      (((this.tryNext == -1)
        || ((57 <= this
        .tryNext) && (this.tryNext <= 1464))) &&
        (57 <= this.maxPositive)) &&
      ((this.maxPositive <= 1464) && (57 <= this.leastNegative)) &&
      (this.leastNegative <= 1465);
  }

  public RetryPolicy clamped()
  {
    // Each value is forced into the range that isValid checks, and serverId is copied. Example:
    // tryNext 2000 becomes 1464 and leastNegative 10 becomes 57.
    return
      new RetryPolicy
        (this.tryNext != -1 ? Math.max(57, Math.min(1464, this.tryNext)) : -1,

          Math.max(57, Math.min(1464, this.maxPositive)),

          Math.max(57, Math.min(1465, this.leastNegative)),

          this.serverId);
  }

  public boolean equals(Object obj)
  {
    if ((obj instanceof RetryPolicy)) {
      RetryPolicy ptx = (RetryPolicy)obj;
      // serverId takes no part in equality, which matches hashCode, so policies that differ only
      // in id are equal.
      return ((this.tryNext == ptx.tryNext) && (this.maxPositive == ptx.maxPositive)) && (this.leastNegative == ptx.leastNegative);
    }
    else {
      return false;
    }
  }

  public int hashCode()
  {
    return this.tryNext * 12398723 + this.maxPositive * 2832277 + this.leastNegative;
  }

  public String toString()
  {
    return "PUdpR(tN: " + this.tryNext + ", mP: " + this.maxPositive + ", lN: " + this.leastNegative + ", id: " + this.serverId + ")";
  }
}
