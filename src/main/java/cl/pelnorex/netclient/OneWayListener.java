package cl.pelnorex.netclient;

/**
 * Listener for <em>one-way messages</em>.
 */
public interface OneWayListener
{

   /**
    * Method executed when a one-way message is received.
    *
    * @param messageID Identifying value of the {@link Message}.
    * @param message The received message.
    *
    * @throws Exception Whatever the implementation cares to throw.
    */
   public void processOneWay(String messageID, Message message) throws Exception;

}
