package cl.pelnorex.netclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import cl.pelnorex.netclient.stub.NetServerStandIn;

/** Starts a NetServer stand-in on a free loopback port for each test. */
public abstract class StandInTest {

	@Rule
	public TemporaryFolder layouts = new TemporaryFolder();

	NetServerStandIn netServer;
	String uri;

	@Before
	public void startNetServer() throws Exception {
		netServer = new NetServerStandIn(0, layouts.getRoot());
		uri = "tcp://localhost:" + netServer.getPort();
	}

	@After
	public void stopNetServer() {
		netServer.close();
	}

	/**
	 * Waits at most five seconds and fails the test instead of handing back null.
	 */
	static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
		T item = queue.poll(5, TimeUnit.SECONDS);
		assertNotNull("nothing arrived", item);
		return item;
	}

	/** The messages logged by a logger from now on. */
	static BlockingQueue<String> logOf(Class<?> type) {
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		// Only messages published after this call are queued, and the handler stays attached after
		// the test.
		Logger.getLogger(type.getName()).addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				lines.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		return lines;
	}

	static void awaitLine(BlockingQueue<String> lines, String part) throws InterruptedException {
		// Drops lines until one contains part, and fails if any single wait runs past five
		// seconds.
		for (String line = next(lines); !line.contains(part); line = next(lines)) {
		}
	}

	ClientChannel client(String name) {
		ClientChannel client = new ClientChannel();
		client.connect(name, uri);
		return client;
	}

	static Message call(ClientChannel client, String service, Object data) {
		ClientSlot slot = client.newSlot();
		try {
			return slot.sendTransaction(service, Message.toMessage(data));
		} finally {
			// The slot is released even when sendTransaction throws.
			slot.release();
		}
	}

	/** A server running execute in its own thread; it records what reaches it. */
	class TestServer extends ServerChannel {
		final CountDownLatch ready = new CountDownLatch(1);
		final CountDownLatch ended = new CountDownLatch(1);
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();
		volatile Throwable failure;

		TestServer start(String name) throws InterruptedException {
			return start(name, null);
		}

		TestServer start(String name, LayoutManager layouts) throws InterruptedException {
			Thread thread = new Thread(() -> {
				try {
					execute(name, uri, layouts);
				} catch (Throwable e) {
					// A throwable from execute is kept in failure, and ended opens in every case,
					// so awaitEnd also returns after a failure.
					failure = e;
				} finally {
					ended.countDown();
				}
			});
			thread.setDaemon(true);
			thread.start();
			// start returns only once processInit has finished; if super.processInit throws, ready
			// never opens and this assert fails.
			assertTrue("no init", ready.await(5, TimeUnit.SECONDS));
			return this;
		}

		void awaitEnd() throws InterruptedException {
			assertTrue("execute did not end", ended.await(5, TimeUnit.SECONDS));
		}

		@Override
		public void processInit(boolean initialize) throws Exception {
			super.processInit(initialize);
			ready.countDown();
		}

		@Override
		public void processOneWay(String name, Message message) {
			events.add("oneway " + name + " " + message.getData());
		}

		@Override
		public void processHalt() {
			events.add("halt");
		}
	}
}
