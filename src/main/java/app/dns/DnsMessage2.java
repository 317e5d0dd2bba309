/*
 * Mirrors the 12-byte header of a DNS message, held both as the raw byte array and as decoded
 * fields. Each constructor decodes the first 12 bytes into the fields, and the getters return
 * those cached values. Each protected setter changes one field and, only when the value differs,
 * calls encode to rewrite the whole 12-byte header from the fields. The byte-array constructor
 * keeps the caller's array, so setters write into it. The copy constructor works on its own copy.
 */
package app.dns;

public class DnsMessage2
{
  /**
   * Rewrites the header only when the count changes, so setting the current value leaves data
   * untouched.
   */
  protected void setAnswers(int answers)
  {
    if (this.answers != answers) {
      this.answers = answers;
      encode();
    }
  }
  protected void setAuthorityRRs(int authorityRRs) {
    if (this.authorityRRs != authorityRRs) {
      this.authorityRRs = authorityRRs;
      encode();
    }
  }
  protected void setAdditionalRRs(int additionalRRs) {
    if (this.additionalRRs != additionalRRs) {
      this.additionalRRs = additionalRRs;
      encode();
    }
  }
  
  protected void setRcode(int rcode) {
    if (this.rcode != rcode) {
      this.rcode = rcode;
      encode();
    }
  }
  protected void setTC(boolean tc) {
    if (this.tc != tc) {
      this.tc = tc;
      encode();
    }
  }
  protected void setQR(boolean qr) {
    if (this.qr != qr) {
      this.qr = qr;
      encode();
    }
  }
  protected void setAA(boolean aa) {
    if (this.aa != aa) {
      this.aa = aa;
      encode();
    }
  }
  
  protected void setRA(boolean ra) {
    if (this.ra != ra) {
      this.ra = ra;
      encode();
    }
  }
  
  /**
   * Keeps a reference rather than a copy, so later setters change the caller's bytes; the array
   * needs at least 12 bytes or decode throws ArrayIndexOutOfBoundsException.
   */
  public DnsMessage2(byte[] data) {
    this.data = data;
    decode();
  }
  
  public DnsMessage2(DnsMessage2 msg)
  {
    // A fresh array means setters on the copy never alter msg's bytes.
    data = new byte[msg.data.length];
    System.arraycopy(msg.data, 0, data, 0, msg.data.length);
    decode();
  }
  
  // writes the header fields back into the first 12 bytes of data
  private void encode()
  {
    // Fields without setters (id, questions, opcode, rd) are written back as decoded, so only the
    // changed field alters the bytes.
    data[0] = ByteUtils.getByte(id, 2);
    data[1] = ByteUtils.getByte(id, 1);
    
    // Opcode and rcode are ORed in unmasked, so each must stay within 0..15. For example, opcode 2
    // puts 2 << 3 = 0x10 into byte 2, and decode's mask 0x7800 shifted right by 11 reads it back
    // as 2.
    data[2] = ((byte)((qr ? 128 : 0) | opcode << 3 | (aa ? 4 : 0) | (tc ? 2 : 0) | (rd ? 1 : 0)));
    data[3] = ((byte)((ra ? 128 : 0) | rcode));
    
    data[4] = ByteUtils.getByte(questions, 2);
    data[5] = ByteUtils.getByte(questions, 1);
    
    data[6] = ByteUtils.getByte(answers, 2);
    data[7] = ByteUtils.getByte(answers, 1);
    
    data[8] = ByteUtils.getByte(authorityRRs, 2);
    data[9] = ByteUtils.getByte(authorityRRs, 1);
    
    data[10] = ByteUtils.getByte(additionalRRs, 2);
    data[11] = ByteUtils.getByte(additionalRRs, 1);
  }
  
  private void decode() {
    id = ByteUtils.bytesToInt(data[0], data[1]);
    questions = ByteUtils.bytesToInt(data[4], data[5]);
    answers = ByteUtils.bytesToInt(data[6], data[7]);
    authorityRRs = ByteUtils.bytesToInt(data[8], data[9]);
    additionalRRs = ByteUtils.bytesToInt(data[10], data[11]);
    
    // Bytes 2 and 3 are read as one 16-bit flag word: QR is its top bit, then the 4-bit opcode,
    // AA, TC and RD, with RA at 0x80 and the rcode in the low 4 bits.
    int firstFlagsAndCode = ByteUtils.bytesToInt(data[2], data[3]);
    
    qr = ((firstFlagsAndCode & 0x8000) != 0);
    opcode = ((firstFlagsAndCode & 0x7800) >> 11);
    aa = ((firstFlagsAndCode & 0x400) != 0);
    tc = ((firstFlagsAndCode & 0x200) != 0);
    rd = ((firstFlagsAndCode & 0x100) != 0);
    
    ra = ((firstFlagsAndCode & 0x80) != 0);
    rcode = (firstFlagsAndCode & 0xF);
  }
  
  public int getId() {
    return id;
  }
  
  public int getQuestions() {
    return questions;
  }
  
  public int getAnswers() {
    return answers;
  }
  
  public int getAuthorityRRs() {
    return authorityRRs;
  }
  
  public int getAdditionalRRs() {
    return additionalRRs;
  }
  
  public boolean isQR() {
    return qr;
  }
  
  public boolean isAA() {
    return aa;
  }
  
  public boolean isTC() {
    return tc;
  }
  
  public boolean isRD() {
    return rd;
  }
  
  public boolean isRA() {
    return ra;
  }
  
  public int getOpcode() {
    return opcode;
  }
  
  public int getRcode() {
    return rcode;
  }
  
  @Override
  public String toString()
  {
    // The id is printed in hex without leading zeros, e.g. 0x1a.
    String msg = "Id: 0x" + Integer.toHexString(id) + "\n";
    msg = msg + "Questions: " + questions + "\t";
    msg = msg + "Answers: " + answers + "\n";
    msg = msg + "Authority RR's: " + authorityRRs + "\t";
    msg = msg + "Additional RR's: " + additionalRRs + "\n";
    
    msg = msg + "QR: " + qr + "\t";
    msg = msg + "AA: " + aa + "\n";
    msg = msg + "TC: " + tc + "\t";
    msg = msg + "RD: " + rd + "\n";
    msg = msg + "RA: " + ra + "\t";
    msg = msg + "opcode: " + opcode + "\n";
    msg = msg + "rcode: " + rcode;
    return msg;
  }
  

  private int id;
  
  private int questions;
  private int answers;
  private int authorityRRs;
  private int additionalRRs;
  
  private boolean qr;
  private boolean aa;
  private boolean tc;
  private boolean rd;
  private boolean ra;
  
  private int opcode;
  private int rcode;
  protected byte[] data;
}
