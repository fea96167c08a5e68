package cl.pelnorex.netclient;

import java.util.EventListener;

/**
 * Listener for <em>multicast messages</em>.
 */
public interface MulticastListener extends EventListener
{
   /**
    * Called on reception of a <em>multicast message</em>.
    *
    * @param name The multicast name.
    * @param msg The received message.
    *
    * @throws Exception Whatever the implementation cares to throw.
    */
   public void processMulticast(String name, Message msg) throws Exception;

}
