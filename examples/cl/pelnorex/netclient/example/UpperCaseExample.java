package cl.pelnorex.netclient.example;

import java.util.concurrent.CountDownLatch;

import cl.pelnorex.netclient.ClientChannel;
import cl.pelnorex.netclient.ClientSlot;
import cl.pelnorex.netclient.Message;
import cl.pelnorex.netclient.ServerChannel;

/**
 * Serves the transaction EXAMPLE.UPPER, which answers its data in upper case, and sends it from a
 * client: java ... UpperCaseExample tcp://localhost:14102 [text]
 */
public final class UpperCaseExample {

	/** A server that answers UPPER with the transaction's data in upper case. */
	static final class UpperCaseServer extends ServerChannel {
		/**
		 * Counted down by processInit, so main connects only after the server has run its
		 * initialization.
		 */
		final CountDownLatch ready = new CountDownLatch(1);

		@Override
		public void processInit(boolean initialize) throws Exception {
			super.processInit(initialize);
			ready.countDown();
		}

		@Override
		public void processTransaction(String name, Message message) throws Exception {
			if ("UPPER".equals(name)) {
				sendAckReply(message.getData().toUpperCase());
			} else {
				// Any transaction other than UPPER gets ServerChannel's own handling.
				super.processTransaction(name, message);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String uri = args.length > 0 ? args[0] : "tcp://localhost:14102";
		UpperCaseServer server = new UpperCaseServer();
		Thread serving = new Thread(() -> server.execute("EXAMPLE", uri));
		serving.start();
		// Blocks until processInit has run on the serving thread.
		server.ready.await();

		ClientChannel client = new ClientChannel();
		client.connect("EXAMPLE-CLIENT", uri);
		ClientSlot slot = client.newSlot();
		try {
			Message reply = slot.sendTransaction("EXAMPLE.UPPER", new Message(args.length > 1 ? args[1] : "hello, netserver"));
			System.out.println(reply.getData());
		} finally {
			slot.release();
			client.close();
			server.stop();
		}
		serving.join();
	}
}
