package cl.pelnorex.netclient;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Message class is used to hold and process the contents of a message of
 * <em>Net</em> client/server applications.
 *
 * <p>A Message instance allows handling the following features:
 * <ul>
 * <li>The main <strong>message data</strong>.
 * <li><strong>Message labels</strong>.
 * <li><strong>Message header codes</strong>.
 * <li>Data-only <strong>(unchecked) text messages</strong>.
 * <li><strong>XML conversion</strong> of the message contents.
 * <li><strong>Layout support</strong> for access to named fields.
 * <li><strong>Serialization support</strong> to and from byte arrays.
 * </ul>
 *
 * <p>When a message uses a layout (see the {@link #setLayout(Layout) setLayout}
 * method), the message data is accessed through the fields of that layout.
 * The {@link #getData() getData} method returns the raw data, while methods
 * such as {@link #getString(String) getString} access single fields.
 *
 * <p><strong>Standard Message Labels</strong>
 * <blockquote><table>
 * <tr><td>Host:             </td><td>Label 72 (<tt>H</tt>)
 * <tr><td>Tran Name:        </td><td>Label 84 (<tt>T</tt>)
 * <tr><td>Tran Server:      </td><td>Label 83 (<tt>S</tt>)
 * <tr><td>Timestamp:        </td><td>Label 116 (<tt>t</tt>)
 * <tr><td>Process ID:       </td><td>Label 80 (<tt>P</tt>)
 * <tr><td>Process Name:     </td><td>Label 112 (<tt>p</tt>)
 * <tr><td>Correlation ID:   </td><td>Label 81 (<tt>Q</tt>)
 * <tr><td>Error Name:       </td><td>Label 69 (<tt>E</tt>)
 * <tr><td>Layout Name:      </td><td>Label 70 (<tt>F</tt>)
 * <tr><td>Layout Checksum:  </td><td>Label 75 (<tt>K</tt>)
 * <tr><td>Layout Signature: </td><td>Label 77 (<tt>M</tt>)
 * <tr><td>Job ID:           </td><td>Label 74 (<tt>J</tt>)
 * <tr><td>Multicast Class:  </td><td>Label 49 (<tt>1</tt>)
 * <tr><td>Multicast Group:  </td><td>Label 50 (<tt>2</tt>)
 * <tr><td>Multicast Queue:  </td><td>Label 51 (<tt>3</tt>)
 * <tr><td>Multicast Priority:</td><td>Label 52 (<tt>4</tt>)
 * <tr><td>Multicast Client: </td><td>Label 53 (<tt>5</tt>)
 * <tr><td>Multicast User:   </td><td>Label 54 (<tt>6</tt>)
 * <tr><td>Multicast Chat:   </td><td>Label 55 (<tt>7</tt>)
 * <tr><td>Tran Client:      </td><td>Label 67 (<tt>C</tt>)
 * <tr><td>Unique ID:        </td><td>Label 85 (<tt>U</tt>)
 * <tr><td>Version:          </td><td>Label 86 (<tt>V</tt>)
 * <tr><td>Server Name:      </td><td>Label 101 (<tt>e</tt>)
 * <tr><td>Location:         </td><td>Label 71 (<tt>G</tt>)
 * <tr><td>Encoding:         </td><td>Label 88 (<tt>X</tt>)
 * <tr><td>Boot Host:        </td><td>Label 98 (<tt>b</tt>)
 * <tr><td>Default Host:     </td><td>Label 100 (<tt>d</tt>)
 * <tr><td>Local Host:       </td><td>Label 108 (<tt>l</tt>)
 * <tr><td>Security Host:    </td><td>Label 115 (<tt>s</tt>)
 * <tr><td>Tran Originator:  </td><td>Label 111 (<tt>o</tt>)
 * <tr><td>Signature:        </td><td>Label 102 (<tt>f</tt>)
 * <tr><td>Window:           </td><td>Label 87 (<tt>W</tt>)
 * </table></blockquote>
 *
 * <p><a id="messages"><strong>Well-Known Message Codes</strong></a>
 * <blockquote><table>
 * <tr><td>Transaction:   </td><td>Oper 32 (<tt>' '</tt>)
 * <tr><td>Reply:         </td><td>Oper 50 (<tt>'2'</tt>)
 * <tr><td>Multicast:     </td><td>Oper 85 (<tt>'U'</tt>)
 * <tr><td>Reply+Hold:    </td><td>Oper 54 (<tt>'6'</tt>)
 * <tr><td>Release Hold:  </td><td>Oper 55 (<tt>'7'</tt>)
 * <tr><td>One Way:       </td><td>Oper 89 (<tt>'Y'</tt>)
 * <tr><td>Force Reboot:  </td><td>Prot 51 (<tt>'3'</tt>)
 * <tr><td>Force Message: </td><td>Prot 48 (<tt>'0'</tt>)
 * <tr><td>Reboot:        </td><td>Prot 36 (<tt>'$'</tt>)
 * <tr><td>Shutdown:      </td><td>Prot 49 (<tt>'1'</tt>)
 * </table></blockquote>
 */
public final
class Message implements Serializable, Cloneable
{
   private static final long   serialVersionUID = 1L;
   /**
    * Read once at class load. setDefaultSignANSI changes only messages created afterwards, because
    * each instance copies it into mySignANSI.
    */
   private static boolean defaultSignANSI = Boolean.getBoolean("cl.pelnorex.netclient.signansi");
   private boolean myStrict = defaultStrict;
   private int myType = ' ';
   private int mySequence = 32;
   private int myOpCode = 32;
   /**
    * The min and max start inverted ('z'..'0') so that the serialize label loop is empty until a
    * label is set. setLabel resets them to this inverted state when it creates the array.
    */
   private int myMinKeyLabel = 'z';
   private int myMaxKeyLabel = '0';
   private String[] myLabels;
   private String myMcastName;
   private int myServerCode;
   private int mySessionID = 32;
   /**
    * New messages default to the ACK reply code, masked to one byte like the setter does.
    */
   private int myTranCode = (Reply.ACK & 0xFF);
   private int myFormCode;
   private int myProtCode = 32;
   private Layout myLayout;
   /**
    * This is declared after myStrict but is a static constant, so it is already set when myStrict
    * is initialised per instance.
    */
   private static final boolean defaultStrict = Boolean.getBoolean("cl.pelnorex.netclient.strict");
   private boolean mySignANSI = defaultSignANSI;

   /** <a id="oper_code">Net "operator codes".</a> These codes are found
    * in the <em>operator code field</em> of the message header. See
    * also the <a href="#proto_code">Protocol Codes</a> section. */
   public interface Oper
   {
         /** Connect */       public static final int Connect      = '1';
         /** Reply */         public static final int Reply        = '2';
         /** Broadcast */     public static final int Broadcast    = '3';
         /** Transaction */   public static final int Transaction  = ' ';
         /** TransactionEnc */public static final int TransactionEnc = 'E';
         /** BroadcastEnc */  public static final int BroadcastEnc = 'C';
         /** ReplyEnc */      public static final int ReplyEnc     = 'B';
         /** SessionID */     public static final int SessionID    = '8';
         /** Quit */          public static final int Quit         = '5';
         /** Operator reply */public static final int OperatorReply    = '9';
         /** Host transaction */ public static final int HostTransaction = '9';
         /** ReplyAndHold */  public static final int ReplyAndHold = '6';
         /** ReleaseHold */   public static final int ReleaseHold  = '7';
         /** Reinitialize */  public static final int Reinit       = 'R';
         /** Multicast */     public static final int Multicast    = 'U';
         /** MulticastEnc */  public static final int MulticastEnc = 'Z';
         /** One way */       public static final int OneWay       = 'Y';
         /** Fatal and hold */public static final int FatalAndHold= 'X';
   }

   /** <a id="reply_code">Special reply codes.</a> */
   public interface Reply
   {
         /** ACK */           public static final int ACK  = '#';
         /** NAK */           public static final int NAK  = '$';
         /** Abort */         public static final int Abort= '"';
         /** User1 */         public static final int User1= '%';
         /** User2 */         public static final int User2= '&';
         /** User3 */         public static final int User3= '\'';
         /** User4 */         public static final int User4= '(';
         /** User5 */         public static final int User5= ')';
         /** User6 */         public static final int User6= '*';
         /** User7 */         public static final int User7= '+';
         /** User8 */         public static final int User8= ',';
         /** User9 */         public static final int User9= '-';
   }

   /** <a id="type_code">Net "message types".</a> */
   public interface Type
   {
         /** CipherKey */     public static final int CipherKey    = 'K';
         /** Hello */         public static final int Hello        = 'N';
         /** Data */          public static final int Data         = ' ';
         /** PollAck*/        public static final int PollAck      = 'A';
         /** Ciphered */      public static final int Ciphered     = 'B';
         /** OpenCiphered */  public static final int OpenCiphered = 'b';
         /** Poll */          public static final int Poll         = 'E';
   }

   /** <a id="proto_code">Net protocol codes.</a> */
   public interface Prot
   {
         /** Shutdown */      public static final int Shutdown     = '1';
         /** Reboot */        public static final int Reboot       = '$';
         /** ForceMessage */  public static final int ForceMessage = '0';
         /** RebootGranted */ public static final int RebootGranted = '5';
         /** ForceReboot */   public static final int ForceReboot = '3';
         /** Message */       public static final int Message      = '4';
   }

   /** <a id="lbl_codes">Net standard message labels.</a> */
   public interface Label
   {
         int MinKey           = '0';
         int MaxKey           = 'z';
         /**
          * 'z' - '0' + 1 = 75 slots. A label key k is stored at index k - '0'.
          */
         int Count            = MaxKey - MinKey + 1;

         /** TranServer */    public static final int TranServer   = 'S';
         /** TranName */      public static final int TranName     = 'T';
         /** HostName */      public static final int HostName     = 'H';
         /** TranClient */    public static final int TranClient   = 'C';
         /** ErrorName */     public static final int ErrorName    = 'E';
         /** CorrelationID */ public static final int CorrelationID= 'Q';
         /** ProcessName */   public static final int ProcessName  = 'p';
         /** ProcessID */     public static final int ProcessID    = 'P';
         /** UniqueID */      public static final int UniqueID     = 'U';
         /** Version */       public static final int Version      = 'V';
         /** Window */        public static final int Window       = 'W';
         /** Encoding */      public static final int Encoding     = 'X';
         /** ServerName */    public static final int ServerName   = 'e';
         /** LayoutName */    public static final int LayoutName   = 'F';
         /** LayoutChecksum */public static final int LayoutChecksum = 'K';
         /** GsLocation */    public static final int GsLocation   = 'G';
         /** MulticastClass */public static final int MulticastClass = '1';
         /** MulticastGroup */public static final int MulticastGroup = '2';
         /** MulticastQueue */public static final int MulticastQueue = '3';
         /** MulticastPriority */  public static final int MulticastPriority = '4';
         /** MulticastClient */    public static final int MulticastClient = '5';
         /** MulticastChat */      public static final int MulticastChat   = '7';
         /** Tran Originator */    public static final int TranOriginator  = 'o';
         /** Tran Timestamp */     public static final int TranTimestamp   = 't';
         /** Net Signature */      public static final int Signature       = 'f';
         /** Layout Signature */   public static final int LayoutSignature = 'M';
         /** Multicast User */     public static final int MulticastUser  = '6';
         /** Job ID */             public static final int JobID          = 'J';
         /** Default Host */       public static final int DefaultHost    = 'd';
         /** Local Host */         public static final int LocalHost      = 'l';
         /** Boot host */          public static final int BootHost       = 'b';
         /** Security host */      public static final int SecurityHost   = 's';
   }


   /**
    * Returns the strict flag of this message. The default value comes from
    * the system property <b>cl.pelnorex.netclient.strict</b>.
    * @return True if this message is strict.
    */
   public final boolean isStrict()
   {
      return myStrict;
   }

   /**
    * Sets the strict flag of this message.
    * @param value True to set strictness on.
    */
   public final void setStrict(boolean value)
   {
      myStrict = value;
   }

   /**
    * Returns the sign ANSI flag of this message. The default value comes from
    * {@link #getDefaultSignANSI()}.
    * @return The sign ANSI flag.
    */
   public final boolean getSignANSI()
   {
      return mySignANSI;
   }

   /**
    * Sets the sign ANSI flag of this message.
    * @param value The new sign ANSI flag.
    */
   public final void setSignANSI(boolean value)
   {
      mySignANSI = value;
   }

   /**
    * Returns the sign ANSI flag given to new messages. Initially it comes from
    * the system property <b>cl.pelnorex.netclient.signansi</b>.
    * @return The default sign ANSI flag.
    */
   public static boolean getDefaultSignANSI()
   {
      return defaultSignANSI;
   }

   /**
    * Sets the sign ANSI flag given to messages created afterwards.
    * @param value The new default sign ANSI flag.
    */
   public static void setDefaultSignANSI(boolean value)
   {
      defaultSignANSI = value;
   }

   /** Creates a message with empty data. */
   public Message()
   {
      this("");
   }

   /**
    * Creates a message with the given data.
    * @param data Data content for the new message ({@code null} is taken as
    *             an empty string).
    */
   public Message(String data)
   {
      setData(data);
   }

   /**
    * Gets the Net <em>message type</em>, usually one of the
    * <a href="#type_code">message type codes</a>.
    * @return Type code.
    */
   public final int getType()
   {
      return myType;
   }

   /**
    * Sets the Net <em>message type</em>.
    * @param tcode Type code
    */
   public final void setType(int tcode)
   {
      myType = tcode;
   }

   /**
    * Gets the Net sequence number of this message.
    * @return Sequence number (from 0 to 255).
    */
   public final int getSequence()
   {
      return mySequence;
   }

   /**
    * Sets the Net sequence number of this message. Only the low 8 bits are
    * kept.
    * @param seq Sequence number.
    */
   public final void setSequence(int seq)
   {
      // Only the low byte is kept. For example, 300 becomes 44.
      mySequence = seq & 0xFF;
   }

   /**
    * Gets the Net operator code of this message, usually one of the
    * <a href="#oper_code">operator codes</a>.
    * @return Operator code (from 0 to 255).
    */
   public final int getOperCode()
   {
      return myOpCode;
   }

   /**
    * Sets the Net operator code of this message. Only the low 8 bits are
    * kept.
    * @param code Operator code.
    */
   public final void setOperCode(int code)
   {
      myOpCode = code & 0xFF;
   }

   /**
    * Gets the Net session ID of this message.
    * @return Session ID (from 0 to 255).
    */
   public final int getSessionID()
   {
      return mySessionID;
   }

   /**
    * Sets the Net session ID of this message. Only the low 8 bits are kept.
    * @param id Session ID.
    */
   public final void setSessionID(int id)
   {
      mySessionID = id & 0xFF;
   }

   /**
    * Gets the Net transaction code of this message. This code is also called
    * "reply code", and refers to the same header field value.
    * @return Transaction code (from 0 to 255).
    */
   public final int getTranCode()
   {
      return myTranCode;
   }

   /**
    * Sets the Net transaction code of this message. Only the low 8 bits are
    * kept.
    * @param code Transaction code (see the <a href="#reply_code">
    * reply code</a> table for well-known codes).
    */
   public final void setTranCode(int code)
   {
      myTranCode = code & 0xFF;
   }

   /**
    * Returns: {@link #getTranCode}.
    * @return Reply code.
    */
   public final int getReplyCode()
   {
      return getTranCode();
   }

   /**
    * Sets: {@link #setTranCode(int) setTranCode}.
    * @param code Reply code (see the <a href="#reply_code">reply code</a>
    * table for well-known codes).
    */
   public final void setReplyCode(int code)
   {
      setTranCode(code);
   }

   /**
    * Gets the Net protocol code of this message.
    * @return Protocol code (see the <a href="#proto_code">protocol code</a>
    * table for well-known codes).
    */
   public final int getProtCode()
   {
      return myProtCode;
   }

   /**
    * Sets the Net protocol code of this message. Only the low 8 bits are
    * kept.
    * @param code Protocol code (see the <a href="#proto_code">
    * protocol code</a> table for well-known codes).
    */
   public final void setProtCode(int code)
   {
      myProtCode = code & 0xFF;
   }

   /**
    * Gets the Net server code of this message.
    * @return Server code.
    */
   public final int getServerCode()
   {
      return myServerCode;
   }

   /**
    * Sets the Net server code of this message.
    * @param code New server code.
    */
   public final void setServerCode(int code)
   {
      myServerCode = code;
   }

   /**
    * Gets the Net <em>format code</em> of this message.
    * @return Format code.
    */
   public final int getFormCode()
   {
      return myFormCode;
   }

   /**
    * Sets the Net <em>format code</em> of this message.
    * @param code New format code.
    */
   public final void setFormCode(int code)
   {
      myFormCode = code;
   }

   /**
    * Returns the multicast name read by {@link #unserialize(byte[], int, int,
    * boolean) unserialize} from a message whose operator code is
    * {@link Oper#Multicast}.
    * @return The multicast name, or {@code null} if none was read.
    */
   public final String getMulticastName()
   {
      return myMcastName;
   }

   /**
    * Returns the lower bound of the keys of the labels set in this message.
    * @return Lowest label key.
    */
   public final int getMinLabelKey()
   {
      return myMinKeyLabel;
   }

   /**
    * Returns the upper bound of the keys of the labels set in this message.
    * Keys from {@link #getMinLabelKey} up to this value cover all labels.
    * @return Highest label key.
    */
   public final int getMaxLabelKey()
   {
      return myMaxKeyLabel;
   }

   /**
    * Returns whether the given label key exists in this message.
    * @param key Label key identifier (see {@link Label}).
    * @return True if the label is present, false if not or if the key is out
    *         of range.
    */
   public final boolean hasLabel(int key)
   {
      int offset = key - Label.MinKey;
      if ((offset < 0) || (offset >= Label.Count)) {
         return false;
      }
      // Out-of-range keys return false here, while getLabel and setLabel throw for them.
      return (myLabels != null) && (myLabels[offset] != null);
   }

   /**
    * Retrieves the specified message label.<p>
    * {@code key} values must be in the range {@link Label#MinKey} to
    * {@link Label#MaxKey}.<br>
    * Suggested values are the ones defined in {@link Label}.
    * @param key Label key identifier.
    * @return Label value, or {@code null} if the label is not defined in this
    *         message.
    * @throws IndexOutOfBoundsException If the key is out of range.
    */
   public final String getLabel(int key)
   {
      int offset = key - Label.MinKey;
      if ((offset < 0) || (offset >= Label.Count)) {
         throw new IndexOutOfBoundsException("label key is out-of-bounds: " + key);
      }
      return (myLabels == null) ? null : myLabels[offset];
   }

   /**
    * Sets the specified message label.<p>
    * {@code key} values must be in the range {@link Label#MinKey} to
    * {@link Label#MaxKey}.<br>
    * Suggested values are the ones defined in {@link Label}.
    * @param key   Label key identifier.
    * @param value New label value, or {@code null} to remove the label for
    *              this message.
    * @throws IndexOutOfBoundsException If the key is out of range.
    */
   public final void setLabel(int key, String value)
   {
      int offset = key - Label.MinKey;
      if ((offset < 0) || (offset >= Label.Count)) {
         throw new IndexOutOfBoundsException("label key is out-of-bounds: " + key);
      }
      if (myLabels == null) {
         if (value == null) {
            return;
         }
         // The array is created lazily on the first non-null value. Setting null on a message
         // without labels stays allocation-free.
         myLabels = new String[Label.Count];
         myMinKeyLabel = Label.MaxKey;
         myMaxKeyLabel = Label.MinKey;
      }
      // The bounds only grow. Removing the extreme label leaves them wide, which serialize
      // tolerates because it skips null slots.
      if (value != null) {
         if (myMinKeyLabel > key) {
            myMinKeyLabel = key;
         }
         if (myMaxKeyLabel < key) {
            myMaxKeyLabel = key;
         }
      }
      myLabels[offset] = value;
   }

   /**
    * Removes the specified message label from this message.
    * <p>{@code key} values must be in the range {@link Label#MinKey} to
    * {@link Label#MaxKey}.<br>
    * Suggested values are the ones defined in {@link Label}.
    * @param key Label key identifier (see {@link #setLabel setLabel}).
    * @throws IndexOutOfBoundsException If the key is out of range.
    */
   public final void removeLabel(int key)
   {
      int offset = key - Label.MinKey;
      if ((offset < 0) || (offset >= Label.Count)) {
         throw new IndexOutOfBoundsException("label key is out-of-bounds: " + key);
      }
      if (myLabels != null) {
         myLabels[offset] = null;
      }
   }

   /**
    * Removes all labels from the current message.
    */
   public final void removeLabels()
   {
      // Dropping the array makes the next setLabel reset min and max to their inverted initial
      // state.
      myLabels = null;
   }

   /** If true, {@link #serialize(boolean)} writes only the message data. */
   private boolean myIsDataOnly;

   /**
    * Returns true if this message is handled as a data-only message. For
    * such a message the {@link #serialize() serialize} method simply returns
    * the data itself.
    * <p>The default value is {@code false}.
    *
    * @return True if this message is "data-only".
    */
   public final boolean isDataOnly()
   {
      return myIsDataOnly;
   }

   /**
    * Sets whether this message is handled as a data-only message. See
    * {@link #isDataOnly()} for more information about this.
    * @param value True if this message is data-only.
    */
   public final void setDataOnly(boolean value)
   {
      myIsDataOnly = value;
   }

   /** The message data. */
   char[] myData;

   /**
    * Returns the message data converted to an array of bytes.
    *
    * @return An array of bytes with the message data. Never {@code null}.
    *
    * @see #setDataBytes(byte[]) setDataBytes
    */
   public final byte[] getDataBytes()
   {
      // A fresh String is built from the char array, so later edits to the data do not affect the
      // returned bytes.
      return MessageCodec.toBytes(new String(myData));
   }

   /**
    * Sets the message data from an array of bytes, the reverse of
    * {@link #getDataBytes}.
    *
    * @param bytes A byte array with the new data; {@code null} or empty sets
    * empty data.
    *
    * @see #getDataBytes()
    */
   public final void setDataBytes(byte[] bytes)
   {
      if ((bytes == null) || (bytes.length == 0)) {
         setData("");
         return;
      }
      setData(MessageCodec.decodeString(bytes, 0, bytes.length));
   }

   /**
    * Returns the whole message data, without removing any padding spaces at
    * the end.
    * @return Data contents for this message (never {@code null}).
    */
   public final String getDataAll()
   {
      return new String(myData);
   }

   /**
    * Returns the whole message data, with trailing spaces removed.
    * @return Data contents for this message (never {@code null}).
    */
   public final String getData()
   {
      char[] data = myData;
      int i;
      // This scans back over trailing spaces only. Other whitespace and the 0x1a null marker are
      // kept.
      for (i = data.length; i > 0 && (data[i - 1] == ' '); i--) {
      }
      return new String(data, 0, i);
   }

   /**
    * Replaces the message data with the given string.
    * @param data New data contents ({@code null} is taken as an empty string).
    */
   public final void setData(String data)
   {
      if (data == null) {
         data = "";
      }
      final int len = data.length();
      myData = new char[len];
      // The string's chars are copied into a new array, replacing any padding or layout-sized
      // data.
      data.getChars(0, len, myData, 0);
   }

   /**
    * Returns a portion of the message data, from position {@code start}
    * (inclusive) to {@code endEx} (exclusive), with trailing spaces removed.
    * Positions are 0-based; {@code endEx} is limited to the data length.
    *
    * @param start  Inclusive start position (0-based).
    * @param endEx  Exclusive end position.
    * @return       An empty string if {@code start} is at or beyond the end of
    *               the data or the range holds only spaces; {@code null} if
    *               the character at {@code start} is the null marker
    *               (0x1a); otherwise the requested portion.
    */
   public final String substring(final int start, int endEx)
   {
      char[] data = myData;
      final int len = data.length;
      if (start >= len) {
         return "";
      }
      // 0x1a at the start position marks a null field, as written by replace(start, endEx, null).
      // Only the first character of the range is checked.
      if (data[start] == 0x1a) {
         return null;
      }
      if (endEx > len) {
         endEx = len;
      }
      // Trailing spaces are trimmed inside the range. For example, data "AB  CD" with range [0,4)
      // returns "AB".
      while ((endEx > start) && (data[endEx - 1] == ' ')) {
         --endEx;
      }
      if (endEx <= start) {
         return "";
      }
      return new String(myData, start, endEx - start);
   }

   /**
    * Replaces the message data range [{@code start}, {@code endEx}) with the
    * given string. The string is copied beginning at {@code start}, truncated
    * to the range size, and the rest of the range is filled with spaces.
    *
    * <p>If {@code endEx} is equal to or less than {@code start}, this
    * operation has no effect. If {@code endEx} is greater than the size of the
    * data, the data is padded with spaces. If {@code chars} is {@code null},
    * the whole range is filled with the null marker (0x1a).
    *
    * @param     start  The inclusive start position (0-index based).
    * @param     endEx  The exclusive end position (0-index based).
    * @param     chars  The new contents of the range, or {@code null}.
    */
   public final void replace(int start, int endEx, String chars)
   {
      int size = (endEx - start);
      if (size <= 0) {
         return;
      }
      // This pads with spaces first, so a write past the current end never leaves gaps of '\0'.
      ensureLength(endEx);
      char[] data = myData;
      if (chars == null) {
         while (start < endEx) {
            data[start++] = (char)0x1a; // null marker
         }
         return;
      }
      int len = chars.length();
      // Longer strings are truncated to the range. For example, range [2,5) with "HELLO" writes
      // "HEL" at positions 2..4.
      if (len > size) {
         len = size;
      }
      chars.getChars(0, len, data, start);
      start += len;
      while (start < endEx) {
         data[start++] = ' ';
      }
   }

   /** Pads the data with spaces up to {@code newSize} characters. */
   private void ensureLength(int newSize)
   {
      int size = myData.length;
      if (size >= newSize) {
         return;
      }
      char[] newData = new char[newSize];
      System.arraycopy(myData, 0, newData, 0, size);
      while (size < newSize) {
         newData[size++] = ' ';
      }
      myData = newData;
   }

   /**
    * Returns the layout used with this message.
    * @return A <a href="Layout.html">Layout</a> object, or {@code null} if
    * this message has no layout.
    * @see #setLayout(Layout)
    */
   public final Layout getLayout()
   {
      return myLayout;
   }

   /**
    * Sets the layout used with this message and updates the layout name,
    * checksum and signature labels.
    * @param layout A Layout instance, or {@code null} to remove the layout
    *               and its labels.
    * @see #getLayout()
    */
   public final void setLayout(Layout layout)
   {
      myLayout = layout;
      updateLayoutLabels(false);
   }

   /**
    * Updates all affected labels relative to the layout properties. If
    * {@code preserve} is true, and the layout is {@code null}, nothing
    * happens.
    */
   private void updateLayoutLabels(boolean preserve)
   {
      if (myLayout != null) {
         setLabel(Label.LayoutName, myLayout.getName());
         final String sig = myLayout.getSignature();
         // A 2-character signature is treated as a checksum and goes to the K label. Any other
         // length goes to M. Only one of the two labels is kept at a time.
         if (sig.length() == 2) {
            setLabel(Label.LayoutChecksum, sig);
            removeLabel(Label.LayoutSignature);
         }
         else {
            setLabel(Label.LayoutSignature, sig);
            removeLabel(Label.LayoutChecksum);
         }
      }
      else if (!preserve) {
         removeLabel(Label.LayoutName);
         removeLabel(Label.LayoutChecksum);
         removeLabel(Label.LayoutSignature);
      }
   }

   /** Returns the named layout field, or throws if there is no layout or no such field. */
   private LayoutField requireField(String name)
   {
      if (myLayout == null) {
         throw new IllegalStateException("Message with no layout");
      }
      final LayoutField f = myLayout.getField(name);
      if (f == null) {
         throw new IllegalArgumentException("Undefined field: " + name);
      }
      return f;
   }

   /**
    * Returns the layout field with the specified name.
    * @param fieldName Name of the field.
    * @return The {@code LayoutField} with that name, or {@code null} if this
    * message has no layout or the layout has no such field.
    */
   public final LayoutField getField(String fieldName)
   {
      return (myLayout == null) ? null : myLayout.getField(fieldName);
   }

   /**
    * Checks whether a field with the specified name is in the layout of
    * this message.
    *
    * @param name Name of the field.
    * @return {@code true} if this message has a layout with a field of the
    * given name.
    */
   public final boolean exists(String name)
   {
      return (myLayout != null) && myLayout.exists(name);
   }

   /**
    * Returns the number of occurrences of the field with the specified name.
    *
    * @param fieldName Name of the field.
    * @return Number of occurrences of the field.
    * @throws IllegalStateException    If this message has no layout.
    * @throws IllegalArgumentException If the field is not in the layout.
    */
   public final int getOccurs(String fieldName)
   {
      final LayoutField f = requireField(fieldName);
      return f.getOccurs();
   }

   /**
    * Returns whether the first occurrence of the specified field is null.
    *
    * @param fieldName Name of the field.
    * @return True if the occurrence is null.
    * @throws IllegalStateException    If this message has no layout.
    * @throws IllegalArgumentException If the field is not in the layout.
    */
   public final boolean isNull(String fieldName)
   {
      return isNull(fieldName, 0);
   }

   /**
    * Returns whether the specified occurrence of the specified field is null.
    *
    * @param fieldName Name of the field.
    * @param index     The zero-based index of the occurrence.
    * @return True if the occurrence is null.
    * @throws IllegalStateException    If this message has no layout.
    * @throws IllegalArgumentException If the field is not in the layout.
    */
   public final boolean isNull(String fieldName, int index)
   {
      return requireField(fieldName).isNull(this, index);
   }

   /**
    * Sets the first occurrence of the specified field to null.
    *
    * @param fieldName Name of the field.
    * @throws IllegalStateException    If this message has no layout.
    * @throws IllegalArgumentException If the field is not in the layout.
    */
   public final void setNull(String fieldName)
   {
      setNull(fieldName, 0);
   }

   /**
    * Sets the specified occurrence of the specified field to null.
    *
    * @param fieldName Name of the field.
    * @param index     The zero-based index of the occurrence.
    * @throws IllegalStateException    If this message has no layout.
    * @throws IllegalArgumentException If the field is not in the layout.
    */
   public final void setNull(String fieldName, int index)
   {
      requireField(fieldName).setNull(this, index);
   }

   /**
    * Verifies that the layout of this message has the given name.
    *
    * @param name Name of the expected layout.
    * @return The layout of this message if the names match.
    * @throws NullPointerException     If name is {@code null}
    * @throws IllegalArgumentException If this message has no layout or the
    *                                  names are not the same.
    */
   public final Layout verifyLayout(String name)
   {
      if (name == null) {
         throw new NullPointerException("Layout name is null");
      }
      final String normalized = MessageCodec.normalizeName(name);
      // The requested name is normalized before comparing, but the layout's own name is compared
      // as stored.
      if ((myLayout != null) && (myLayout.getName().equals(normalized))) {
         return myLayout;
      }
      throw new IllegalArgumentException("Message layout is not " + name);
   }

   /**
    * Pads the data to the layout length and sets all field occurrences to
    * their default values. Does nothing if this message has no layout.
    */
   public final void initFields()
   {
      if (myLayout != null) {
         // Data is padded to the full layout length before any field is written, so field writes
         // stay within the array.
         ensureLength(myLayout.getLength());
         for (final Iterator<LayoutField> i = myLayout.iterator(); i.hasNext(); ) {
            final LayoutField f = i.next();
            final int type = f.getType();
            // List fields are skipped in both initFields variants. They keep whatever data
            // already occupies their positions.
            if (type == LayoutField.LIST) { // list fields are not initialized
               continue;
            }
            final int n = f.getOccurs();
            for (int j = 0; j < n; ++j) {
               f.setDefault(this, j);
            }
         }
      }
   }

   /**
    * Pads the data to the layout length and initializes all field
    * occurrences. A field whose name and type also exist in {@code other}
    * gets the values of that field; any other field gets its default values.
    *
    * @param other The message used as source of data. If it is {@code null}
    * or has no layout, this method is equivalent to {@link #initFields}.
    *
    * @throws NetException If a field has an unknown type.
    */
   public final void initFields(Message other)
   {
      if ((other == null) || (other.getLayout() == null)) {
         initFields();
         return;
      }
      if (myLayout != null) {
         ensureLength(myLayout.getLength());
         for (final Iterator<LayoutField> i = myLayout.iterator(); i.hasNext(); ) {
            final LayoutField f = i.next();
            final int type = f.getType();
            if (type == LayoutField.LIST) { // list fields are not initialized
               continue;
            }
            int n = f.getOccurs();
            final String name = f.getName();
            final LayoutField otherField = other.getField(name);
            // Values are copied only when both name and type match. Otherwise the field gets its
            // defaults, so a renamed or retyped field never carries stale values.
            if ((otherField == null) || (type != otherField.getType())) {
               for (int j = 0; j < n; ++j) {
                  f.setDefault(this, j);
               }
            }
            else {
               // Only ALPHA, RUT and TEXT (strings), NUMERIC and SIGNED (numbers) and DATE can be copied.
               // Any other matching type throws NetException after earlier fields were already
               // written.
               switch (otherField.getType()) {
                  case LayoutField.ALPHA:
                  case LayoutField.RUT:
                  case LayoutField.TEXT:
                     // This copies this layout's occurrence count from other. If other's field has
                     // fewer occurrences, the behaviour depends on the field reading beyond them.
                     for (int j = 0; j < n; ++j) {
                        f.setString(this, j, otherField.getString(other, j));
                     }
                     break;
                  case LayoutField.NUMERIC:
                  case LayoutField.SIGNED:
                     for (int j = 0; j < n; ++j) {
                        f.setNumber(this, j, otherField.getNumber(other, j));
                     }
                     break;
                  case LayoutField.DATE:
                     for (int j = 0; j < n; ++j) {
                        f.setDate(this, j, otherField.getDate(other, j));
                     }
                     break;
                  default:
                     throw new NetException("Field " + name +
                                                    " has unknown type: " + type);
               }
            }
         }
      }
   }

   /** Returns the raw data of the first occurrence of the specified field.
    * Equivalent to:
    * <pre>{@code getData(fieldName, 0);}</pre>
    *
    * @param fieldName Name of the field.
    * @return The data of the occurrence.
    */
   public final String getData(String fieldName)
   {
      return getData(fieldName, 0);
   }

   /** Returns the raw data of the specified occurrence of the specified field.
    *
    * @param fieldName Name of the field.
    * @param index     The zero-based index of the occurrence.
    * @return The data of the occurrence.
    */
   public final String getData(String fieldName, int index)
   {
      return requireField(fieldName).getData(this, index);
   }

   /**
    * Sets the raw data of the first occurrence of the specified field.
    * Equivalent to {@link #setData(String, int, String) setData(fieldName, 0, data)}.
    *
    * @param fieldName Name of the field.
    * @param data      New value to be set.
    */
   public final void setData(String fieldName, String data)
   {
      setData(fieldName, 0, data);
   }

   /**
    * Sets the raw data of the specified occurrence of the specified field.
    *
    * @param fieldName Name of the field.
    * @param index     The zero-based index of the occurrence.
    * @param data      New value to be set.
    */
   public final void setData(String fieldName, int index, String data)
   {
      requireField(fieldName).setData(this, index, data);
   }

   /**
    * Returns the first occurrence of the specified field as a string.
    *
    * @param f Name of the field.
    * @return The value of the occurrence.
    */
   public final String getString(String f)
   {
      return getString(f, 0);
   }

   /**
    * Sets the first occurrence of the specified field from a string.
    * @param f Name of the field.
    * @param v The new value.
    */
   public final void setString(String f, String v)
   {
      setString(f, 0, v);
   }

   /**
    * Returns the specified occurrence of the specified field as a string.
    * @param fieldName Name of the field.
    * @param index     The zero-based index of the occurrence.
    * @return The value of the occurrence.
    */
   public final String getString(String fieldName, int index)
   {
      return this.requireField(fieldName).getString(this, index);
   }

   /**
    * Sets the specified occurrence of the specified field from a string.
    * @param fieldName Name of the field.
    * @param index     The zero-based index of the occurrence.
    * @param v         The new value.
    */
   public final void setString(String fieldName, int index, String v)
   {
      this.requireField(fieldName).setString(this, index, v);
   }

   /**
    * Returns the first occurrence of the specified field as a character.
    *
    * @param fieldName Name of the field.
    * @return The value of the occurrence.
    */
   public final char getChar(String fieldName)
   {
      return getChar(fieldName, 0);
   }

   /**
    * Sets the first occurrence of the specified field from a character.
    *
    * @param fieldName Name of the field.
    * @param v         The new value.
    */
   public final void setChar(String fieldName, char v)
   {
      setChar(fieldName, 0, v);
   }

   /**
    * Returns the specified occurrence of the specified field as a character.
    */
   public final char getChar(String fieldName, int index)
   {
      return this.requireField(fieldName).getChar(this, index);
   }

   /**
    * Sets the specified occurrence of the specified field from a character.
    */
   public final void setChar(String fieldName, int index, char v)
   {
      this.requireField(fieldName).setChar(this, index, v);
   }

   /**
    * Returns the first occurrence of the specified field as a number.
    *
    * @param fieldName Name of the field.
    * @return The value of the occurrence.
    */
   public final BigDecimal getNumber(String fieldName)
   {
      return getNumber(fieldName, 0);
   }

   /**
    * Returns the specified occurrence of the specified field as a number.
    */
   public final BigDecimal getNumber(String fieldName, int index)
   {
      return this.requireField(fieldName).getNumber(this, index);
   }

   /**
    * Sets the first occurrence of the specified field from a number.
    *
    * @param fieldName Name of the field.
    * @param v         The new value.
    */
   public final void setNumber(String fieldName, BigDecimal v)
   {
      setNumber(fieldName, 0, v);
   }

   /**
    * Sets the specified occurrence of the specified field from a number.
    *
    * @param fieldName Name of the field.
    * @param index     The zero-based index of the occurrence.
    * @param v         The new value.
    */
   public final void setNumber(String fieldName, int index, BigDecimal v)
   {
      this.requireField(fieldName).setNumber(this, index, v);
   }

   /**
    * Returns the first occurrence of the specified field as a double.
    *
    * @param fieldName Name of the field.
    * @return The value of the occurrence.
    */
   public final double getDouble(String fieldName)
   {
      return getDouble(fieldName, 0);
   }

   /**
    * Returns the specified occurrence of the specified field as a double.
    */
   public final double getDouble(String fieldName, int index)
   {
      return this.requireField(fieldName).getDouble(this, index);
   }

   /**
    * Sets the first occurrence of the specified field from a double.
    *
    * @param fieldName Name of the field.
    * @param v         The new value.
    */
   public final void setDouble(String fieldName, double v)
   {
      setDouble(fieldName, 0, v);
   }

   /**
    * Sets the specified occurrence of the specified field from a double.
    *
    * @param fieldName Name of the field.
    * @param index     The zero-based index of the occurrence.
    * @param v         The new value.
    */
   public final void setDouble(String fieldName, int index, double v)
   {
      this.requireField(fieldName).setDouble(this, index, v);
   }

   /**
    * Returns the first occurrence of the specified field as an integer.
    *
    * @param fieldName Name of the field.
    * @return The value of the occurrence.
    */
   public final int getInteger(String fieldName)
   {
      return getInteger(fieldName, 0);
   }

   /**
    * Returns the specified occurrence of the specified field as an integer.
    */
   public final int getInteger(String fieldName, int index)
   {
      return this.requireField(fieldName).getInteger(this, index);
   }

   /**
    * Sets the first occurrence of the specified field from an integer.
    *
    * @param fieldName Name of the field.
    * @param v         The new value.
    */
   public final void setInteger(String fieldName, int v)
   {
      setInteger(fieldName, 0, v);
   }

   /**
    * Sets the specified occurrence of the specified field from an integer.
    *
    * @param fieldName Name of the field.
    * @param index     The zero-based index of the occurrence.
    * @param v         The new value.
    */
   public final void setInteger(String fieldName, int index, int v)
   {
      this.requireField(fieldName).setInteger(this, index, v);
   }

   /**
    * Returns the first occurrence of the specified field as a date.
    *
    * @param fieldName Name of the field.
    * @return The value of the occurrence.
    */
   public final Date getDate(String fieldName)
   {
      return getDate(fieldName, 0);
   }

   /**
    * Returns the specified occurrence of the specified field as a date.
    */
   public final Date getDate(String fieldName, int index)
   {
      return this.requireField(fieldName).getDate(this, index);
   }

   /**
    * Sets the first occurrence of the specified field from a date.
    *
    * @param fieldName Name of the field.
    * @param v         The new value.
    */
   public final void setDate(String fieldName, Date v)
   {
      setDate(fieldName, 0, v);
   }

   /**
    * Sets the specified occurrence of the specified field from a date.
    *
    * @param fieldName Name of the field.
    * @param index     The zero-based index of the occurrence.
    * @param v         The new value.
    */
   public final void setDate(String fieldName, int index, Date v)
   {
      this.requireField(fieldName).setDate(this, index, v);
   }

   /**
    * Converts the specified {@code obj} into a message. If the object is
    * already a {@code Message}, the same reference is returned. If the object
    * is {@code null}, an "empty" message is returned. Otherwise, the object is
    * converted using its {@code toString} method.
    *
    * @param obj Source object of the conversion.
    *
    * @return The resulting message.
    */
   public static Message toMessage(Object obj)
   {
      Message r;
      if (obj == null) {
         r = new Message();
      }
      else if (obj instanceof Message) {
         r = (Message) obj;
      }
      else {
         // Any non-Message object becomes the message data through toString, with no header
         // parsing.
         r = new Message(obj.toString());
      }
      return r;
   }

   /**
    * Returns the bytes of {@link #serialize()} decoded as a string.
    */
   public final String toString()
   {
      // Data-only messages print just their data. Others include the binary header bytes decoded
      // as characters.
      final byte[] data = serialize();
      return MessageCodec.decodeString(data, 0, data.length);
   }

   /**
    * Serializes this message without the type byte. Equivalent to
    * {@code serialize(false)}.
    * @return An array of bytes that represents this message. Never
    * {@code null}.
    */
   public final byte[] serialize()
   {
      return serialize(false);
   }

   /**
    * Serializes this message. A data-only message is written as its data
    * alone. Otherwise the result holds the type byte (if requested), the
    * sequence and operator codes, the labels (each as &lt;FS&gt;, key and
    * value), &lt;GS&gt;, the server code, session ID, transaction code,
    * format code and protocol code, and finally the data.
    *
    * @param headerType If {@code true}, the first byte written is the
    *                   message type.
    *
    * @return An array with the serialized message.
    */
   public final byte[] serialize(boolean headerType)
   {
      final String data = getDataAll();
      final int datalen = data.length();
      // Data-only messages have no header or labels at all. Unserialize cannot parse this form,
      // because it requires a <GS>.
      if (myIsDataOnly) {
         // unchecked text message
         return MessageCodec.toBytes(data);
      }

      final ByteArrayOutputStream os = new ByteArrayOutputStream(100 + datalen);
      if (headerType) {
         os.write(getType());
      }
      os.write(getSequence());
      os.write(getOperCode());
      // The layout labels are refreshed just before writing so that they match the current layout.
      // preserve=true keeps any layout labels received from unserialize when this message has no
      // layout object.
      updateLayoutLabels(true);

      // When no label was ever set, min is 'z' and max is '0', so this loop runs zero times. After
      // setLabel, the range covers every key ever set. Keys removed later are skipped by the null
      // check below.
      for (int i = myMinKeyLabel; i <= myMaxKeyLabel; ++i) {
         final String s = getLabel(i);
         // Empty strings are skipped as well as nulls, because an empty value would be read back
         // as a removed label.
         if ((s != null) && (s.length() > 0)) {
            os.write(28); // <FS>
            os.write(i);
            final byte[] labelBytes = MessageCodec.toBytes(s);
            os.write(labelBytes, 0, labelBytes.length);
         }
      }
      os.write(29); // <GS>
      // Server and format codes are written as two bytes, low byte first. Unserialize reads them
      // in the same order through MessageCodec.fromBytes.
      os.write(MessageCodec.lowByte(myServerCode));
      os.write(MessageCodec.highByte(myServerCode));
      os.write(mySessionID);
      os.write(myTranCode);
      os.write(MessageCodec.lowByte(myFormCode));
      os.write(MessageCodec.highByte(myFormCode));
      os.write(myProtCode);
      if (datalen > 0) {
         final byte[] dataBytes = MessageCodec.toBytes(data);
         os.write(dataBytes, 0, dataBytes.length);
      }
      return os.toByteArray();
   }

   /**
    * Creates a message from bytes written by {@link #serialize()}, without
    * the type byte.
    *
    * @param bytes  A byte array containing a message serialization.
    * @param offset The offset in the array to start parsing.
    * @param len    Number of bytes to parse in {@code bytes}
    * @return A new message with all the data parsed from {@code bytes}.
    */
   public static Message unserialize(byte[] bytes, int offset, int len)
   {
      return unserialize(bytes, offset, len, false);
   }

   /**
    * Creates a message from bytes written by {@link #serialize(boolean)}.
    * The bytes hold:
    * <ul>
    * <li>the message type (only if {@code headers} is true);
    * <li>the sequence and operator codes;
    * <li>any number of labels, each as &lt;FS&gt;, key byte and value;
    * <li>&lt;GS&gt;, the server code (2 bytes), session ID, transaction code,
    *    format code (2 bytes) and protocol code;
    * <li>for {@link Oper#Multicast} messages, a 10-byte multicast name, which
    *    is also stored as the {@link Label#MulticastQueue} label;
    * <li>the message data.
    * </ul>
    *
    * @param bytes  A byte array containing a message serialization.
    * @param offset The offset in the array to start parsing.
    * @param len    Number of bytes to parse in {@code bytes}
    * @param headers {@code true} if the first byte is the message type.
    * @return A new message with all the data parsed from {@code bytes}.
    * @throws IllegalArgumentException If the bytes are not well formed.
    */
   public static Message unserialize(byte[] bytes, int offset, int len, boolean headers)
   {
      final int end = offset + len;
      final Message msg = new Message();
      if (headers && (offset < end)) {
         // setType does not mask, so a type byte above 127 is stored as a negative number. For
         // example, byte 0xC1 becomes -63.
         msg.setType(bytes[offset++]); // 'Type'
      }
      if (offset < end) {
         msg.setSequence(bytes[offset++]); // sequence code
      }
      if (offset < end) {
         msg.setOperCode(bytes[offset++]); // operator code
      }
      while ((offset < end) && (bytes[offset] == 28)) { // <FS>
         ++offset;
         if (offset >= end) {
            throw new IllegalArgumentException("Missing label key after <FS>");
         }
         // The key byte is sign-extended from a Java byte. A key outside '0'..'z' is malformed
         // input.
         final int key = bytes[offset++];
         if ((key < Label.MinKey) || (key > Label.MaxKey)) {
            throw new IllegalArgumentException("Invalid label key in message bytes: " + key);
         }
         final int start = offset;
         int cur;
         // A label value runs until the next <FS> (28) or <GS> (29). Label values therefore cannot
         // hold either byte, or they would split the label or end the label section early.
         while ((offset < end) && ((cur = bytes[offset]) != 28) && (cur != 29)) {
            ++offset;
         }
         final int delta = offset - start;
         // A label with no bytes between its key and the next separator is stored as null, which
         // removes it. Serialize likewise skips empty labels, so an empty label never survives a
         // round trip.
         msg.setLabel(key, (delta > 0) ? MessageCodec.decodeString(bytes, start, delta) : null);
      }

      // The header trailer is fixed at 8 bytes: <GS>, server code (2), session ID, transaction
      // code, format code (2) and protocol code. So offset+7 must be a valid index below end. A
      // message that ends exactly after the protocol byte passes with no data. A truncated trailer
      // throws instead of reading past end.
      if ((offset+7 >= end) || (bytes[offset] != 29)) { // <GS>
         throw new IllegalArgumentException("Missing <GS> in message bytes");
      }
      int srv    = MessageCodec.fromBytes(bytes[offset + 1], bytes[offset + 2]);
      // Single header bytes are read as signed bytes. Values above 127 arrive negative, and the
      // setters below mask them back to 0..255 with & 0xFF.
      int sessID = bytes[offset + 3];
      int tran   = bytes[offset + 4];
      int fmt    = MessageCodec.fromBytes(bytes[offset + 5], bytes[offset + 6]);
      int prot   = bytes[offset + 7];
      msg.setServerCode(srv);
      msg.setSessionID(sessID);
      msg.setTranCode(tran);
      msg.setFormCode(fmt);
      msg.setProtCode(prot);
      offset += 8;
      len = end - offset;
      // The operator code was already masked to 0..255, so the comparison with the 'U' constant is
      // reliable. Only Multicast messages carry the 10-byte name between the header and the data.
      if (msg.getOperCode() == Oper.Multicast) {
         // Multicast: get the name.
         if (len < 10) {
            throw new IllegalArgumentException("Missing message multicast name");
         }
         // The name is trimmed and uppercased. For example, "queue1    " becomes "QUEUE1". The
         // same value becomes the MulticastQueue label, so a later serialize writes it as a label,
         // not as a 10-byte prefix.
         msg.myMcastName = MessageCodec.decodeString(bytes, offset, 10).trim().toUpperCase();
         msg.setLabel(Label.MulticastQueue, msg.myMcastName);
         len -= 10;
         offset += 10;
      }
      // With no remaining bytes, the data stays the empty array set by new Message(). Data is
      // never null.
      if (len > 0) {
         // Data comes from the decoded string, so its length may differ from len for multi-byte
         // encodings.
         msg.myData = MessageCodec.decodeString(bytes, offset, len).toCharArray();
      }
      return msg;
   }

   /**
    * Returns a copy of this object with its own labels and data arrays. The
    * layout is shared with the copy.
    * @return A clone of this object.
    */
   public final Object clone()
   {
      try {
         Message m = (Message) super.clone();
         if (myLabels != null) {
            m.myLabels = myLabels.clone();
         }
         // Labels and data are copied so that the clone can be edited independently. The Layout
         // object is shared.
         if (myData != null) {
            m.myData = myData.clone();
         }
         return m;
      }
      catch (CloneNotSupportedException e) {
         throw new InternalError("Could not clone Message");
      }
   }

   private String toXmlString(String encoding, boolean indent)
   {
      // An empty encoding is rejected with NullPointerException. A null encoding also gives
      // NullPointerException, from isEmpty itself.
      if (encoding.isEmpty()) {
         throw new NullPointerException("encoding is null or empty");
      }

      final Document doc;
      if (myLayout != null) {
         doc = MessageCodec.newDocument();
         final Element root = doc.createElement(myLayout.getName());
         doc.appendChild(root);
         final List<LayoutField> repsItems = new ArrayList<LayoutField>(10);
         for (final Iterator<LayoutField> i = myLayout.iterator(); i.hasNext(); ) {
            LayoutField field = i.next();
            // A repeated group is followed in iteration order by its member fields, which have a
            // parent. The first parentless field ends the group and is handled below, or becomes
            // the next group if it is itself repeated.
            while (field instanceof RepeatedLayoutField) {
               final RepeatedLayoutField rep = (RepeatedLayoutField) field;
               final int repsOccurs = rep.getOccurs();
               final String repsName = rep.getName();
               repsItems.clear();
               field = null;
               // collect the fields of the group; the first field without a parent ends it
               while (i.hasNext() && ((field = i.next()).getParent() != null)) {
                  repsItems.add(field);
                  // field is reset so that, when the iterator runs out inside a group, no member
                  // field is emitted again as a single field.
                  field = null; }
               final int nItems = repsItems.size();
               // Rows are written until the first null row. Later non-null rows after a null one
               // are never output.
               for (int j = 0; (j < repsOccurs) && !rep.isNull(this, j); ++j) {
                  final Element rowElem = doc.createElement(repsName);
                  for (int k = 0; k < nItems; ++k) {
                     final LayoutField item = repsItems.get(k);
                     final Element fe = doc.createElement(item.getName());
                     final String data = item.readString(this, j);
                     // Empty values give an empty element rather than an empty text node.
                     if ((data != null) && (data.length() > 0)) {
                        fe.appendChild(doc.createTextNode(data)); }
                     rowElem.appendChild(fe); }
                  root.appendChild(rowElem); }
            }
            if ((field != null) && !field.isNull(this, 0)) {
               final Element e = doc.createElement(field.getName());
               final String data = field.readString(this, 0);
               if ((data != null) && (data.length() > 0)) {
                  e.appendChild(doc.createTextNode(data));
               }
               root.appendChild(e);
            }
         }
      }
      else {
         // message without layout
         doc = MessageCodec.newDocument();
         final Element root = doc.createElement("MESSAGE");
         doc.appendChild(root);
         // Without a layout the whole data goes into the element, trailing spaces included.
         final String data = getDataAll();
         if (data.length() > 0) {
            root.appendChild(doc.createTextNode(data));
         }
      }

      final Transformer tr = MessageCodec.newTransformer();
      tr.setOutputProperty(OutputKeys.ENCODING, encoding);
      tr.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
      // The declaration is omitted, so the encoding property only affects how the transformer
      // writes characters, not a visible header.
      tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      final StringWriter sw = new StringWriter();
      try {
         tr.transform(new DOMSource(doc), new StreamResult(sw));
      }
      catch (TransformerException e) {
         throw new NetException(e);
      }
      return sw.toString();
   }

   /**
    * Converts the contents of this message to XML with UTF-8 as declared
    * encoding, without the XML declaration.
    *
    * <p>If the message has a layout, the root element is named after the
    * layout and holds one element per non-null field; each non-null row of a
    * repeated group is an element named after the group, holding one element
    * per field of the group.
    *
    * <p>Otherwise the root element is "MESSAGE" and holds the whole data.
    *
    * @param indent If true, the resulting XML string will be indented.
    * @return The XML string.
    */
   public final String toXml(boolean indent)
   {
      return toXmlString("UTF-8", indent);
   }

   /**
    * Returns a text form of the fields of this message. Single fields are
    * written as "name=value", repeated groups as
    * "name:occurs=[field:row=value;...]", all enclosed in
    * "layoutName[...]". A message without layout gives "[data]".
    *
    * @param separator The string written after each entry. If {@code null}
    *                  or empty, a semi-colon (<tt>;</tt>) is used.
    * @return A string containing the fields and values of this message.
    */
   public final String toTagString(String separator)
   {
      // An empty separator would run entries together, so it falls back to ";".
      if ((separator == null) || separator.isEmpty()) {
         separator = ";";
      }
      if (myLayout == null) {
         // message without layout
         return '[' + getDataAll() + ']';
      }

      final StringBuilder block = new StringBuilder(200);
      block.append(myLayout.getName()).append('[');
      final List<LayoutField> repsItems = new ArrayList<LayoutField>(10);
      for (final Iterator<LayoutField> i = myLayout.iterator(); i.hasNext(); ) {
         LayoutField field = i.next();
         while (field instanceof RepeatedLayoutField) {
            final RepeatedLayoutField rep = (RepeatedLayoutField) field;
            final int repsOccurs = rep.getOccurs();
            repsItems.clear();
            field = null;
            // collect the fields of the group; the first field without a parent ends it
            while (i.hasNext() && ((field = i.next()).getParent() != null)) {
               repsItems.add(field);
               field = null; }
            block.append(rep.getName()).append(':').append(repsOccurs).
                  append("=[");
            final int nItems = repsItems.size();
            // This stops at the first null row, like toXml. The header still reports the full
            // occurrence count. Rows are numbered from 1.
            for (int j = 0; (j < repsOccurs) && !rep.isNull(this, j); ++j) {
               for (int k = 0; k < nItems; ++k) {
                  final LayoutField item = repsItems.get(k);
                  block.append(item.getName()).append(':').append(j + 1).
                        append("=").append(item.readString(this, j)).
                        append(separator); }
            }
            block.append(']').append(separator);
         }
         if ((field != null) && !field.isNull(this, 0)) {
            block.append(field.getName()).append('=').
                  append(field.readString(this, 0)).
                  append(separator);
         }
      }
      block.append(']');
      return block.toString();
   }

}
