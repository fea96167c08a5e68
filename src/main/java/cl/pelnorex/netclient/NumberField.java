package cl.pelnorex.netclient;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Zoned decimal number field with an overpunched sign.
 */
class NumberField extends LayoutField {
  private static final long serialVersionUID = 1L;

  private static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("HH");
  private static final SimpleDateFormat HOUR_MINUTE_FORMAT = new SimpleDateFormat("HHmm");
  private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");

  private final DecimalFormat df;

  // hour, hhmm or hhmmss
  private final SimpleDateFormat hhmmss;

  private final boolean def_numeric;
  private final BigDecimal def_number;

  NumberField(final String tag, final int len, final int dec, final String def) {
    super(tag, len, dec, def);

    // set default to 0
    if(def == null || def.trim().isEmpty()) {
      // A blank default reads as 0.
      fieldDefault = "0";
    }

    // a "*" default means the current time
    def_numeric = !"*".equals(fieldDefault);
    // For "*" the stored number is only 0; getDefaultNumber reads the clock on each call instead.
    if(!def_numeric) {
      def_number = new BigDecimal(0);
    } else {
      def_number = MessageCodec.parseBigDecimal(fieldDefault);
    }
    // Length 1 to 2 gives HH, 3 to 4 gives HHmm, and 5 or more gives HHmmss.
    if(fieldLength <= 2) hhmmss = HOUR_FORMAT;
    else if(fieldLength <= 4) hhmmss = HOUR_MINUTE_FORMAT;
    else hhmmss = TIME_FORMAT;

    // special NumberFormat
    df = new DecimalFormat("#,##0.##################");
  }

  @Override
  public int getType() {
    return SIGNED;
  }

  /** Returns the default.
   */
  @Override
  public String getDefault() {
    if(def_numeric) return fieldDefault;
    else return getCurrentTime();
  }

  /** Set the field to the default.
   */
  @Override
  public void setDefault(final Message msg, final int index) {
    setNumber(msg, index, getDefaultNumber());
  }

  private BigDecimal getDefaultNumber() {
    if(def_numeric) return def_number;
    else return MessageCodec.parseBigDecimal(getCurrentTime());
  }

  @Override
  final String readString(final Message msg, final int index) {
    BigDecimal val = getNumber(msg, index);
    return (val != null) ? val.toString() : null;
  }

  /** Retrieves the formatted number; returns null if the field is null.
   */
  @Override
  public String getString(final Message msg, final int index) {
    BigDecimal val = getNumber(msg, index);
    return (val == null) ? null : MessageCodec.formatNumber(df, val);
  }

  /** Sets the field to the number parsed from the string; "*" means the current time.
   */
  @Override
  public void setString(final Message msg, final int index, final String val) {
    if(val == null) {
      setNull(msg, index);
    } else if("*".equals(val)) {
      setNumber(msg, index, MessageCodec.parseBigDecimal(getCurrentTime()));
    } else {
      setNumber(msg, index, MessageCodec.parseBigDecimal(val));
    }
  }

  /** Retrieves the number.
   */
  @Override
  public BigDecimal getNumber(final Message msg, final int index) {
    String val = getData(msg, index);
    if(val == null) return null;

    int len = val.length();
    // An empty stored value reads as the default, not as null or zero.
    if(0 == len) return getDefaultNumber();

    boolean neg = false;

    // decode the overpunched sign in the last digit
    char c = val.charAt(len - 1);
    // Two sign forms are accepted. A digit with 0x80 set (0xB0 to 0xB9) is negative. In the letter
    // form, '{' and 'A' to 'I' are +0 to +9, and '}' and 'J' to 'R' are -0 to -9. For example,
    // "12K" reads as -122.
    if(!Character.isDigit(c)) {
      if('\u00B0' <= c && c <= '\u00B9') {
        neg = true;
        // Clearing 0x80 turns 0xB5 back into '5'.
        c = (char)(c & ~0x80);
      } else if('}' == c) {
        neg = true;
        c = '0';
      } else if('{' == c) {
        c = '0';
      } else if('J' <= c && c <= 'R') {
        neg = true;
        c = (char)(c - 'J' + '1');
      } else if('A' <= c && c <= 'I') {
        c = (char)(c - 'A' + '1');
      } else {
        throw new IllegalArgumentException("Invalid overpunch sign digit: " + (int)c);
      }
      val = val.substring(0, len - 1) + c;
    }

    BigDecimal res = MessageCodec.parseBigDecimal(val);
    // The stored digits are unscaled: "00123" with scale 2 gives 1.23.
    if(fieldScale > 0) res = res.movePointLeft(fieldScale);
    if(neg) res = res.negate();
    return res;
  }

  /** Sets the field to the number.
   */
  @Override
  public void setNumber(final Message msg, final int index, final BigDecimal val) {
    if(val == null) {
      setNull(msg, index);
      return;
    }

    // scale to an unsigned integer string
    BigDecimal v = val;
    int sign = v.signum();
    if(sign < 0) v = val.negate();
    // toBigInteger drops digits beyond the scale, so 1.239 with scale 2 becomes 123.
    if(fieldScale > 0) v = v.movePointRight(fieldScale);
    String digits = v.toBigInteger().toString();
    int len = digits.length();
    if(len > fieldLength) {
      if(msg.isStrict()) {
        throw new IllegalArgumentException("Number too big: " + digits);
      }
      // When not strict, only the leftmost fieldLength digits are kept, so 12345 in a 3-digit
      // field becomes 123.
      digits = digits.substring(0, fieldLength);
      len = fieldLength;
    }

    // negative
    if(sign < 0) {
      char c = digits.charAt(len - 1);

      // non-ANSI: set the high bit of the last digit
      if(!msg.getSignANSI()) {
        c = (char)(c | 0x80);
      } else if(c == '0') {
        // With ANSI, -0 is written as '}'.
        c = '}'; // sign negative 0
      } else {
        // sign negative 1 .. 9
        c = (char)(c + 'J' - '1');
      }
      digits = digits.substring(0, len - 1) + c;
    }

    setData(msg, index, MessageCodec.padField(digits, fieldLength));
  }

  /** Returns the current time formatted as HH, HHmm or HHmmss.
   */
  private String getCurrentTime() {
    return MessageCodec.formatDate(hhmmss, new Date());
  }
}
