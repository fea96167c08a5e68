package cl.pelnorex.netclient;

import java.io.IOException;
import java.io.InputStream;

/** All reading is done by this thread.
 */
final class ServerChannelReader extends Thread {
  private final ServerChannel channel;
  private final InputStream reader;
  private final boolean logInbound;

  ServerChannelReader(final ServerChannel chan, final InputStream reader) {
    if(reader == null) throw new NullPointerException("reader is null");
    this.channel = chan;
    this.reader = reader;
    this.logInbound = Boolean.getBoolean("cl.pelnorex.netclient.server.inbound");

    // name after the creating thread and run as daemon
    String name = currentThread().getName();
    if(name == null) name = "";
    if(!name.isEmpty()) name += ' ';
    this.setName(name + "ServerChannel SocketReader");
    // As a daemon, it does not keep the JVM alive on its own.
    this.setDaemon(true);
  }

  @Override
  public final void run() {
    try {
      // The buffer is reused across frames and only grows to fit a larger body.
      byte[] b = new byte[8192];
      for(;;) {
        // The interrupt is checked only between frames, not during a blocked read.
        if(this.isInterrupted()) break;

        // read the message header
        MessageCodec.readFully(reader, b, 8);

        // check message header leading <RS>
        if(b[0] != 0x1E) throw new IOException("Message does not begin with <RS>");

        // get message length
        int b1 = b[1] & 0xFF;
        int b2 = b[2] & 0xFF;
        int b3 = b[3] & 0xFF;
        int b4 = b[4] & 0xFF;
        int b5 = b[5] & 0xFF;
        // A first length byte of 0x30 or more selects the ASCII length form; anything lower
        // selects the binary form.
        int length = (0x30 <= b1) ?
          MessageCodec.parseLengthAscii(b1, b2, b3, b4, b5) :
          MessageCodec.parseLengthBinary(b1, b2, b3, b4, b5);

        // get message fill length
        int fill = b[6] - 0x20;
        if(fill < 0 || fill > 7) throw new IOException("Invalid message padding: " + fill);

        // get message type
        byte type = b[7];
        if(type < 0x20) throw new IOException("Invalid message type: " + type);

        // read the body
        length -= 8;
        if(length < fill) throw new IOException("Invalid message size: " + length);
        if(b.length < length) b = new byte[length];
        MessageCodec.readFully(reader, b, length);

        // handle the message
        switch(type) {
        case Message.Type.Data: {
            // strip the padding
            length -= fill;

            // log traffic if switched on
            if(logInbound) channel.logFrame('i', type, b, length);

            // deserialize into a Message
            Message resp = Message.unserialize(b, 0, length);
            resp.setType(type);

            // route the reply
            channel.routeReply(resp);
            break;
          }
        default:
          throw new IllegalArgumentException("Unknown message type: " + type);
        }
      }
    } catch(Throwable ex) {
      // Any failure, including a bad header or unknown type, is logged and ends the thread; no
      // further frames are read.
      channel.logError(ex);
    }
  }
}
