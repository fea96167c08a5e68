package cl.pelnorex.netclient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerChannel implements
    MulticastListener,
    OneWayListener,
    ReplyListener,
    TimerListener,
    TransactionListener
{
  private static final Logger log = Logger.getLogger(ServerChannel.class.getName());

  private static final Pattern metaServerPattern = Pattern.compile("^MetaServer [\\w]+\\((\\d+)\\)$");

  private final boolean outbound;

  private final ConcurrentHashMap<String, MulticastListener> multicastListeners;
  private final ConcurrentHashMap<Integer, ReplyRegistration> pendingRequests;
  private final ConcurrentHashMap<String, TransactionListener> transactionListeners;
  private final MessageQueue eventQueue;
  private final String metaServerPid;

  private volatile boolean executing;

  private LayoutManager layoutManager;
  private BufferedInputStream socketIn;
  private BufferedOutputStream out;
  private Socket socket;
  private volatile Thread reader;

  private int awaitedSequence;
  private int requestSequence;

  private String tranBootHost;
  private String tranClientName;
  private String tranDefaultHost;
  private String tranLocalHost;
  private String tranOriginator;
  private String tranProcessName;
  private String tranSecurityHost;
  private int tranSessionID;
  private String tranTimestamp;
  private String name;
  private Message replyMessage;
  private TimerTask timerTask;
  private Timer timer;
  private TimerListener timerListener;
  private URI netServerURI;
  private final Object replyLock = new Object();
  private int tranSequence;
  private long timeout;
  private int sessionID;

  public ServerChannel() {
    eventQueue = new MessageQueue();

    final String pid = Thread.currentThread().getName();

    Matcher matcher;
    // A thread name such as "MetaServer X(123)" yields "123"; any other name gives a null PID.
    metaServerPid = (matcher = metaServerPattern.matcher(pid)).matches() ? matcher.group(1) : null;

    pendingRequests = new ConcurrentHashMap<>();
    multicastListeners = new ConcurrentHashMap<>();
    transactionListeners = new ConcurrentHashMap<>();

    // This system property turns on logging of every outgoing frame.
    outbound = Boolean.getBoolean("cl.pelnorex.netclient.server.outbound");
  }

  public String getName() {
    return name;
  }

  public URI getNetServerURI() {
    return netServerURI;
  }

  public String getNetServerHost() {
    return (netServerURI != null ? netServerURI.getHost() : null);
  }

  public int getNetServerPort() {
    return (netServerURI != null ? netServerURI.getPort() : 0);
  }

  public int getSessionID() {
    return sessionID;
  }

  public String getMetaServerPID() {
    return metaServerPid;
  }

  public String getVersion() {
    return MessageCodec.version();
  }

  public LayoutManager getLayoutManager() {
    return layoutManager;
  }

  public Layout getLayout(final String name) {
    if (layoutManager == null)
      throw new NetException("No Layout Manager has been defined");

    return layoutManager.getLayout(name);
  }

  private void applyLayout(final Message message)
  {
    if (layoutManager == null)
      return;

    String layoutName;

    // A message without an 'F' label is left without a layout.
    if ((layoutName = message.getLabel('F')) == null)
      return;

    final Layout layout = getLayout(layoutName);
    String signature;

    // When the message carries an 'M' signature, it must equal the layout's signature or the
    // message is rejected; without one the layout is applied as is.
    if ((signature = message.getLabel('M')) != null &&
        !signature.equals(layout.getSignature()))
      throw new IllegalArgumentException("Message with invalid layout signature");

    message.setLayout(layout);
  }

  /**
   * Releases the channel resources and resets its state.
   */
  private void disconnect()
  {
    // Cancel timer if so defined
    cancelTimer();
    // Reset the transaction context
    clearTranContext();
    // Remove queued messages and runnables
    eventQueue.clear();
    // Reset instance fields
    name = null;
    reader = null;
    layoutManager = null;
    netServerURI = null;
    // Close network connection resources
    if (out != null) {
      try {
        out.close();
      } catch (final IOException ioe) {
        // Ignore this condition
      }
      out = null;
    }
    if (socketIn != null) {
      try {
        socketIn.close();
      } catch (final IOException ioe) {
        // Ignore this condition
      }
      socketIn = null;
    }
    if (socket != null) {
      try {
        socket.close();
      } catch (final IOException ioe) {
        // Ignore this condition
      }
      socket = null;
    }
  }

  /**
   * Notifies the server is to be terminated.
   */
  public void stop()
  {
    if (socket != null) {
      // If it is not running then disconnect the channel, else enqueue a halt
      // event
      if (!executing) {
        // With no loop running the channel is closed here; while the loop runs, the halt is queued
        // so that closing happens on the loop's own thread.
        disconnect();
      } else {
        final Message halt = new Message();
        halt.setOperCode(Message.Oper.Quit);

        enqueue(halt);
      }
    }
  }

  public void connect(final String serverName, final String netserURI) {
    connect(serverName, netserURI, (LayoutManager) null);
  }

  public void connect(final String serverName, final String netserURI, final String layoutsURI) {
    connect(serverName, netserURI, new LayoutManager(layoutsURI));
  }

  public void connect(final String serverName, final String netserURI, final LayoutManager layouts)
  {
    if (serverName == null || serverName.isEmpty())
      throw new NullPointerException("serverName is null or empty");
    if (netserURI == null || netserURI.isEmpty())
      throw new NullPointerException("netserURI is null or empty");
    // A non-null socket means the channel is already connected; disconnect sets it to null again.
    if (socket != null)
      throw new IllegalStateException("Server is already executing");

    // Initialize the message sequence counter randomly
    requestSequence = (new SecureRandom()).nextInt(94);
    // Prepare instance to process pending replies
    replyMessage = null;
    awaitedSequence = 0;
    // Prepare instance to use the session ID
    sessionID = 0x20;
    // Prepare the server to process timer events
    cancelTimer();
    // Reset the transaction context
    clearTranContext();
    // Remove queued messages and runnables
    eventQueue.clear();

    try {
      // Determine the layoutManager to be used
      this.layoutManager = layouts;
      // Store the server name as an upper case string
      this.name = serverName.toUpperCase();

      if (layouts != null) {
        // When layouts are given they receive a transport bound to this channel before the socket
        // exists.
        layouts.setChannel(new ServerChannelTransport(this));
      }

      // Create the server URI
      this.netServerURI = MessageCodec.parseUri(netserURI);

      // Attempt to connect to the NetServer provided
      try {
        socket = MessageCodec.openSocket(this.netServerURI);

        // Apply the keep alive socket option when so configured
        if (Boolean.getBoolean("cl.pelnorex.netclient.server.keepalive"))
          socket.setKeepAlive(true);

        // Disable Nagle's algorithm when so configured
        if (Boolean.getBoolean("cl.pelnorex.netclient.server.tcpnodelay"))
          socket.setTcpNoDelay(true);

        // Obtain the socket input stream
        socketIn = new BufferedInputStream(socket.getInputStream(), 8192);
        // Obtain the socket output stream
        out = new BufferedOutputStream(socket.getOutputStream(), 8192);
      } catch (final Throwable t) {
        // Failures while opening or configuring the socket are wrapped with the target URI; the
        // outer handler then disconnects, closing whatever was opened.
        throw new ConnectException("Could not connect to " + this.netServerURI, t);
      }

      // Start the socket reader thread
      (reader = new ServerChannelReader(this, socketIn)).start();

      // Send the server channel registration frame
      final Message open = new Message(serverName);
      open.setOperCode(Message.Oper.Connect);
      // The meta-server PID comes from the thread name and may be null when the name does not
      // match the pattern.
      open.setLabel('P', metaServerPid);

      sendMessage(open);
    } catch (final RuntimeException re) {
      // A failure at any step releases the partly built state, so a later connect does not see a
      // stale socket.
      disconnect();

      throw re;
    }
  }

  /**
   * <p>
   * Launches the <tt>ServerChannel</tt>'s event processing (with no layout).
   * Events are processed in a loop until the server is halted (see
   * {@link #stop}); the socket resources are closed before this method returns.
   * </p>
   *
   * @param serverName
   *          NetServer's name to identify and bind the server controller
   *          instance
   * @param netserURI
   *          the <tt>URI</tt> to connect (i.e.
   *          <tt>tcp://localhost:14102</tt>)
   */
  public void execute(final String serverName, final String netserURI)
  {
    execute(serverName, netserURI, (LayoutManager) null);
  }

  /**
   * Launches the <tt>ServerChannel</tt>'s event queue processing using
   * <tt>Layout</tt>s.
   *
   * @param serverName
   *          NetServer's name to identify and bind the server controller
   *          instance
   * @param netserURI
   *          the <tt>URI</tt> to connect (i.e.
   *          <tt>tcp://localhost:14102</tt>)
   * @param layoutsURL
   *          the location where to get Layout definitions (i.e.
   *          <tt>file:///home/user/Layouts.dat</tt>) or
   *          <code>null</code>
   */
  public void execute(final String serverName, final String netserURI, final String layoutsURL) {
    execute(serverName, netserURI, new LayoutManager(layoutsURL));
  }

  /**
   * <p>Launches the <tt>ServerChannel</tt>'s event processing.
   * Events are processed in a loop until the server is halted (see
   * {@link #stop}); the socket resources are closed before this method returns.<p>
   *
   * @param serverName NetServer's name to identify and bind the server controller
   * instance
   * @param netserURI <tt>URI</tt> to connect (i.e. <tt>tcp://localhost:14102</tt>)
   * @param layouts the layout manager to use, or <code>null</code>
   */
  public void execute(String serverName, String netserURI, LayoutManager layouts)
  {
    boolean keepGoing;

    try {
      // The flag is set before connecting so that a stop() called meanwhile queues a halt instead
      // of closing the socket while the loop owns it.
      executing = true;
      // Make the connection to the host provided
      connect(serverName, netserURI, layouts);

      do {
        // A timeout of 0 is passed straight to poll; processTimeout's default resets it to 0 after
        // the first expiry.
        final Object payload = eventQueue.poll(timeout);

        if (payload instanceof Message) {
          keepGoing = dispatchMessage((Message) payload);
        }
        else if (payload instanceof Runnable) {
          try {
            ((Runnable) payload).run();
            // Keep the loop going
            keepGoing = true;
          } catch (final Throwable t) {
            throw new NetException("runnable execution terminated with error", t);
          }
        }
        else if (payload == MessageQueue.NOTHING) {
          try {
            processTimeout();
            // Keep the loop going
            keepGoing = true;
          } catch (final Throwable t) {
            throw new NetException("processTimeout terminated with error", t);
          }
        }
        else if (payload == MessageQueue.WAKEUP) {
          if (timerListener != null) {
            try {
              timerListener.processTimer();
            } catch (final Throwable t) {
              throw new NetException("processTimer terminated with error", t);
            }
          }
          // Keep the loop going
          keepGoing = true;
        }
        else if (payload instanceof RuntimeException)
          throw (RuntimeException) payload;
        else if (payload instanceof Throwable)
          throw new NetException((Throwable) payload);
        else
          throw new NetException("Unknown event object: " + payload);
      } while (keepGoing);
    } finally {
      // The flag is cleared before disconnect, so a later stop() closes directly rather than
      // queuing a halt.
      executing = false;
      disconnect();
    }
  }

  private void loadTranContext(final Message message)
  {
    tranSequence      = message.getSequence();
    tranSessionID     = message.getSessionID();
    tranBootHost      = message.getLabel('b');
    tranClientName    = message.getLabel('C');
    tranDefaultHost   = message.getLabel('d');
    tranLocalHost     = message.getLabel('l');
    tranOriginator    = message.getLabel('o');
    tranProcessName   = message.getLabel('p');
    tranSecurityHost  = message.getLabel('s');
    tranTimestamp     = message.getLabel('t');
  }

  public String getTranBootHost() {
    return tranBootHost;
  }

  public String getTranClientName() {
    return tranClientName;
  }

  private String resolveClientName()
  {
    String   cname;

    if (tranClientName == null) {
      // Without a client name in the context, "S" plus the server name is used; a client name of
      // "0" becomes "S0".
      cname = "S" + name;
    } else if (tranClientName.equals("0")) {
      cname = "S0";
    } else {
      cname = tranClientName;
    }

    return cname;
  }

  public String getTranDefaultHost() {
    return tranDefaultHost;
  }

  public String getTranLocalHost() {
    return tranLocalHost;
  }

  public String getTranOriginator() {
    return tranOriginator;
  }

  public String getTranOriginatorSession() {
    if (tranOriginator == null) return null;
    // The first character is the session part of the originator; the station part, below, needs at
    // least two characters.
    if (tranOriginator.length() <= 0) return null;
    return tranOriginator.substring(0, 1);
  }

  public String getTranOriginatorStation() {
    if (tranOriginator == null) return null;
    if (tranOriginator.length() < 2) return null;
    return tranOriginator.substring(1);
  }

  public String getTranProcessName() {
    return tranProcessName;
  }

  public String getTranSecurityHost() {
    return tranSecurityHost;
  }

  public int getTranSequence() {
    return tranSequence;
  }

  private int takeTranSequence()
  {
    final int sequence = tranSequence;

    tranSequence = 0;

    return sequence;
  }

  public int getTranSessionID() {
    return tranSessionID;
  }

  public String getTranTimestamp() {
    return tranTimestamp;
  }

  public boolean getReplyMissing() {
    // A nonzero transaction sequence means a reply is still owed for the message being processed.
    return (tranSequence != 0);
  }

  private void clearTranContext()
  {
    tranSequence      = 0;
    tranSessionID     = 0;
    tranBootHost      = null;
    tranClientName    = null;
    tranDefaultHost   = null;
    tranLocalHost     = null;
    tranProcessName   = null;
    tranSecurityHost  = null;
    tranTimestamp     = null;
    tranOriginator    = null;
  }

  final void enqueue(final Object obj) {
    eventQueue.add(obj);
  }

  public boolean waitForEvent(final ServerEvent event, final long timeout)
  {
    try {
      // Validate the given object and argument
      if (event == null)
        throw new NullPointerException("event is null");
      if (timeout < 0L)
        throw new IllegalArgumentException("timeout is negative");

      // Ask the event object to reset itself
      event.reset();
      // Reset the channel transaction context
      clearTranContext();

      // Validate this ServerChannel instance
      if (this.socket == null)
        return false;

      // Wait for a server event or a timeout to occur
      Object payload;

      // poll returns a Message, a Runnable, one of the NOTHING or WAKEUP markers, or a Throwable
      // passed on from the reader; each case is handled below.
      if ((payload = eventQueue.poll(timeout)) instanceof Message) {
        // The payload is a message. Determine the server event
        final Message message = (Message) payload;

        // Prepare the event object to reference the Message instance
        event.message = message;
        // Load the transaction attributes in the event for easy programmatic
        // accessibility.
        // Notice this will override the instance's transaction attributes which
        // in turn, are used when sending replies
        loadTranContext(message);

        switch (message.getOperCode()) {
        case 32:
          // A reply has been received
          event.type = ServerEvent.REPLY;

          break;
        case 50:
          // A transaction is to be processed
          event.type = ServerEvent.TRANSACTION;
          event.name = transactionName(message);

          break;
        case Message.Oper.Quit:
          // The server is to be halted
          disconnect();

          return false;
        case Message.Oper.SessionID:
          // Initialization signal carrying the session ID
          sessionID = message.getSessionID();

          event.type = ServerEvent.INIT;

          break;
        case Message.Oper.OperatorReply:
          event.type = ServerEvent.OPERATOR_REPLY;

          break;
        case Message.Oper.Reinit:
          // Initialization signal without a new session ID
          event.type = ServerEvent.REINIT;

          break;
        case Message.Oper.Multicast:
          // A multicast message has been received
          event.type = ServerEvent.MULTICAST;
          event.name = multicastName(message);

          break;
        case Message.Oper.OneWay:
          // A one-way message has been received; its name is label '3' or UNDEFINED, as for a
          // multicast
          event.type = ServerEvent.ONEWAY;
          event.name = multicastName(message);

          break;
        default:
          throw new NetException("Invalid message opcode: " + message.getOperCode());
        }

        return true;
      } else if (payload instanceof Runnable) {
        // The payload is a runnable. Notify the latter as an asynchronous action is required
        event.message = new Message("A runnable for asynchronous execution has been submitted");
        event.runnable = (Runnable) payload;
        event.type = ServerEvent.RUNNABLE;

        return true;
      } else if (payload == MessageQueue.NOTHING) {
        // Notify the timeout period has expired
        event.message = new Message("Timeout expired while waiting for an event");
        event.type = ServerEvent.TIMEOUT;

        return true;
      } else if (payload == MessageQueue.WAKEUP) {
        // This is the timer event
        event.message = new Message("The server's timer interval period expired");
        event.type = ServerEvent.TIMER;

        return true;
      } else if (payload instanceof RuntimeException) {
        throw (RuntimeException) payload;
      } else if (payload instanceof Throwable) {
        throw new NetException((Throwable) payload);
      } else {
        throw new NetException("Unknown event object: " + payload);
      }
    } catch (final RuntimeException re) {
      // Any runtime failure closes the connection before the exception is passed on, so the
      // channel is left disconnected and connect can be called again.
      disconnect();

      throw re;
    }
  }

  /**
   * Processes a message taken from the event queue.
   *
   * @param message the message to process
   * @return <code>false</code> when the server is to be halted
   */
  private boolean dispatchMessage(final Message message)
  {
    try {
      // Load this channel instance transaction attributes
      loadTranContext(message);
      // Process the message depending on the operator code
      switch (message.getOperCode()) {
      case Message.Oper.Quit:
        try {
          // Request the imminent termination of this server
          processHalt();
        } catch (final Throwable t) {
          // Throw this exception away
        }

        return false;
      case Message.Oper.SessionID:
        sessionID = message.getSessionID();

        try {
          processInit(true);
        } catch (final Throwable t) {
          throw new NetException("processInit terminated with error", t);
        }

        return true;
      case 32:
        // Obtain the reply sequence number
        final int sequence = message.getSequence();

        // Lookup the listener associated with the reply sequence number
        final ReplyRegistration registration;
        // sendRequest registers under the same lock, so a reply that comes back at once still
        // finds the listener it was sent with.
        synchronized (pendingRequests) {
          registration = pendingRequests.remove(sequence);
        }
        ReplyListener listener = this;
        Object context = null;

        if (registration != null) {
          listener = registration.listener;
          context = registration.data;
        }

        if (listener == null)
          // Use this channel instance if listener is undefined
          listener = this;

        try {
          // Apply the proper layout to the message
          applyLayout(message);
          // Notify the reply-registered listener for the request object
          listener.processReply(sequence, message, context);
        } catch (final Throwable t) {
          throw new NetException("processReply terminated with error", t);
        }

        return true;
      case 50:
        // Obtain the transaction name
        final String name = transactionName(message);
        // Lookup the listener associated with the transaction name
        TransactionListener transactionListener = transactionListeners.get(name);

        if (transactionListener == null)
          // Use this channel instance if listener is undefined
          transactionListener = this;

        Object data = null;

        try {
          // Apply the proper layout to the message
          applyLayout(message);
          // Notify the begin of transaction for this listener
          data = beginTransaction(name, message);
          // Process the transaction
          transactionListener.processTransaction(name, message);
          // Notify the commit of transaction for this listener
          commitTransaction(name, data);
        } catch (final Exception e) {
          try {
            // Rollback the transaction
            rollbackTransaction(name, data, e);
          } catch (final Exception e2) {
            // Handle this error as a usual not acknowledged reply
            sendNakReply("Transaction " + name + " error: " + e2.getMessage());
          }
        }

        // If no handler replied, a NAK is sent so that the requester is not left waiting;
        // sendReply clears the pending sequence, so this does nothing after a reply.
        if (getReplyMissing()) {
          sendNakReply("Transaction " + name + " error: missing reply");
        }

        return true;
      case Message.Oper.Multicast:
        // Obtain the name of the multicast message
        final String multicastName = multicastName(message);

        MulticastListener multicastListener;

        // Lookup the multicast listener associated or use this channel instance
        if ((multicastListener = multicastListeners.get(multicastName)) == null)
          multicastListener = this;

        try {
          // Apply the proper layout to the message
          applyLayout(message);
          // Notify the multicast message
          multicastListener.processMulticast(multicastName, message);
        } catch (final Throwable t) {
          throw new NetException("processMulticast terminated with error", t);
        }

        return true;
      case Message.Oper.OneWay:
        // A missing or empty label '3' gives the name UNDEFINED, as for a multicast.
        final String onewayName = multicastName(message);

        try {
          processOneWay(onewayName, message);
        } catch (final Throwable t) {
          throw new NetException("processOneWay terminated with error", t);
        }

        return true;
      case Message.Oper.Reinit:
        try {
          processInit(false);
        } catch (final Throwable t) {
          throw new NetException("processInit terminated with error", t);
        }

        return true;
      default:
        throw new IllegalArgumentException("Invalid message opcode: " + message.getOperCode());
      }
    } finally {
      // Reset this channel instance transaction attributes
      clearTranContext();
    }
  }

  /**
   * Called when the server receives an initialization signal.<br>
   *
   * <code>processInit</code> may be overridden to perform any specific task.
   * The default implementation releases the server hold.
   *
   * @param initialize
   *          <code>true</code> when the signal carries a new session ID
   *
   * @throws Exception
   *           when an error occurred during the execution of this method
   *
   * @see #processHalt
   */
  public void processInit(final boolean initialize) throws Exception {
    // Remove server hold.
    releaseHold();
  }

  public void runAsync(Runnable runnable)
  {
    // Validate the Runnable instance
    if (runnable == null)
      throw new NullPointerException("runnable is null");

    // Enqueue the runnable for asynchronous execution
    enqueue(runnable);
  }

  public long getTimeout() {
    return timeout;
  }

  public void setTimeout(final long timeout)
  {
    // Validate the timeout argument
    if (timeout < 0L)
      throw new IllegalArgumentException("timeout is negative");

    // Prepare instance to be processed by timeout
    this.timeout = timeout;
  }

  public void processTimeout() throws Exception {
    setTimeout(0L);
  }

  /**
   * Starts a timer that notifies this channel periodically.
   *
   * @param period
   *          the interval period in seconds
   */
  public void startTimer(final long period) {
    startTimer(period, this);
  }

  /**
   * Starts a timer that notifies the given listener periodically.
   *
   * @param period
   *          the interval period in seconds
   * @param listener
   *          the timer listener, or <code>null</code> to use this channel
   */
  public void startTimer(final long period, TimerListener listener)
  {
    final long interval;

    // Make sure the timer is canceled
    cancelTimer();

    // Rectify the interval period provided and convert it to milliseconds
    interval = (period <= 0L ? 1L : period) * 1000L;

    // Lookup the timer listener associated or use this channel instance
    if ((this.timerListener = listener) == null)
      this.timerListener = this;

    // Instantiate a timer object and a timer task
    if (timer == null)
      timer = new Timer(true);

    timerTask = new TimerTask() {
      @Override
      public final void run() {
        // Enqueue a wake up event in the server channel
        enqueue(MessageQueue.WAKEUP);
      }
    };

    // The timer is to be launched
    timer.schedule(timerTask, interval, interval);
  }

  public void cancelTimer()
  {
    // Call cancel on the timer task object if defined
    if (timerTask != null) {
      timerTask.cancel();
      timerTask = null;
    }
    // Reset the timer object if defined
    if (timer != null) {
      // The Timer is cancelled and dropped, since a cancelled Timer cannot schedule again;
      // startTimer creates a new one.
      timer.cancel();
      timer = null;
    }

    // Disconnect the timer listener
    this.timerListener = null;
  }

  @Override
  public void processTimer() throws Exception {
    // By default the first tick stops the timer.
    cancelTimer();
  }

  @Override
  public void processReply(final int sequence, final Message message, final Object context) throws Exception
  {
    // Replies are ignored unless a subclass overrides this method
  }

  private static String transactionName(final Message message) {
    String name;

    if ((name = message.getLabel('T')) == null)
      name = "[" + (char) message.getTranCode() + "]";

    return name;
  }

  public Object beginTransaction(final String name, final Message message) throws Exception {
    // Don't do anything
    return message;
  }

  @Override
  public void processTransaction(final String name, final Message message) throws Exception
  {
    // This transaction is not implemented. The programmer should override this
    // or register a listener for each particular transaction

    sendNakReply("Transaction '" + name + "' is not implemented");
  }

  public void commitTransaction(final String name, final Object context) throws Exception {
    // Don't do anything
  }

  public void rollbackTransaction(final String name, final Object context, final Exception exception) throws Exception
  {
    final String message = exception.getMessage();

    // Let's send a NAK reply
    sendNakReply(message != null ? message : exception.toString());
  }

  public TransactionListener registerTransaction(final String name, final TransactionListener listener)
  {
    // Validate pre-conditions
    if (name == null || name.isEmpty()) {
      throw new NullPointerException("name is null or empty");
    }

    if (listener == null) {
      throw new NullPointerException("listener is null");
    }

    // Register the transaction
    return transactionListeners.put(name, listener);
  }

  public TransactionListener unregisterTransaction(final String name) {
    // Validate pre-conditions
    if (name == null || name.isEmpty())
      throw new NullPointerException("name is null or empty");

    // Unregister the transaction
    return transactionListeners.remove(name);
  }

  private static String multicastName(final Message message)
  {
    String value;

    return ((value = message.getLabel('3')) != null && !value.isEmpty() ? value : "UNDEFINED");
  }

  @Override
  public void processMulticast(final String name, final Message message) throws Exception {
    // By default, receiving a multicast with no registered listener unsubscribes from all
    // multicasts.
    disableMulticast("*");
  }

  @Override
  public void processOneWay(final String name, final Message message) throws Exception {
    // Not implemented
  }

  public void processHalt() throws Exception {
    // Not implemented
  }

  /**
   * Sends an acknowledged reply for the current transaction.
   * <p>
   * This only has effect when processing a transaction.
   * <p>
   * Method <tt>sendAckReply()</tt> will call
   * {@link #sendReply(Object, int, boolean) sendReply} with reply code
   * {@link Message.Reply#ACK ACK}.
   */
  public void sendAckReply(final Object reply) {
    sendReply(reply, Message.Reply.ACK, false);
  }

  /**
   * Sends a not acknowledged reply for the current transaction. This only has
   * effect when processing a transaction.
   *
   * Method <tt>sendNakReply()</tt> will call
   * {@link #sendReply(Object, int, boolean) sendReply} with reply code
   * {@link Message.Reply#NAK NAK}.
   */
  public void sendNakReply(final Object reply) {
    sendReply(reply, Message.Reply.NAK, false);
  }

  /**
   * Sends a reply for the current transaction.<br>
   * Nothing is sent when no transaction reply is pending.
   *
   * @param reply
   *          The transaction reply message.
   * @param replyCode
   *          Transaction reply code
   */
  public void sendReply(final Object reply, final int replyCode) {
    sendReply(reply, replyCode, false);
  }

  /**
   * Sends a reply for the current transaction.<br>
   * Nothing is sent when no transaction reply is pending.
   *
   * @param reply
   *          The transaction reply message.
   * @param replyCode
   *          Transaction reply code
   * @param hold
   *          whether the reply is sent with the hold operator code
   */
  public void sendReply(final Object reply, final int replyCode, final boolean hold)
  {
    int sequence;

    // takeTranSequence clears the pending sequence, so only the first reply for a transaction is
    // sent; later calls, and calls made outside a transaction, return here and send nothing.
    if ((sequence = takeTranSequence()) == 0)
      return;

    // Select the operator code to use
    final int operator = (hold ? Message.Oper.ReplyAndHold : Message.Oper.Reply);
    // Prepare the message
    final Message replyMessage = Message.toMessage(reply);
    // Assign the operator code and transaction sequence number
    replyMessage.setOperCode(operator);
    // The reply carries the sequence of the incoming transaction rather than a new one, so the
    // peer can match it to its request.
    replyMessage.setSequence(sequence);
    // Assign the ReplyCode
    replyMessage.setReplyCode(replyCode);
    // Assign the TranSessionID and other fields
    replyMessage.setSessionID(tranSessionID);
    // The reply copies client, originator and timestamp from the transaction context; these were
    // loaded from the incoming message before dispatch.
    replyMessage.setLabel('C', resolveClientName());
    replyMessage.setLabel('o', tranOriginator);
    replyMessage.setLabel('t', tranTimestamp);
    // Send the reply message
    writeFrame(replyMessage);
  }

  /**
   * Sends a transaction to a service and waits for its reply in this thread,
   * with no time limit.
   *
   * @param service
   *          Full service name to send the transaction to.
   *
   * @param request
   *          Message to be sent.
   *
   * @return The reply message
   *
   * @see #sendTransaction(String, Object, long)
   */
  public Message sendTransaction(final String service, final Object request)
  {
    return sendTransaction(service, request, 0L);
  }

  /**
   * Sends a transaction to a service and waits for its reply in this thread.
   *
   * @param service
   *          Full service name to send the transaction to.
   *
   * @param request
   *          Message to be sent.
   *
   * @param timeout
   *          The time to wait for a result in milliseconds. If
   *          <tt>timeout</tt> is <tt>0</tt>, it will wait forever.
   *
   * @return The reply message
   *
   * @throws IllegalArgumentException
   *           if <tt>timeout</tt> is negative.
   *
   * @throws NetException
   *           if the thread was interrupted while waiting.
   *
   * @throws TimeoutException
   *           if the wait period expired before the reply was received.
   */
  public Message sendTransaction(final String service, final Object request, final long timeout)
  {
    // Validate the given argument
    if (timeout < 0L)
      throw new IllegalArgumentException("timeout is negative");

    Message reply = null;

    // The lock guards replyMessage and awaitedSequence, which routeReply sets from the socket
    // reader thread; only one synchronous transaction can wait at a time.
    synchronized(replyLock) {
      try {
        // Send the transaction (request frame)
        awaitedSequence = sendRequest(service, request);

        // Keep the time to compute timeouts
        final long timeMillis = System.currentTimeMillis();
        // Set the end of wait time
        final long limitMillis = timeMillis + timeout;

        // Loop until the message or timeout are met
        do {
          // Reset the message instance (e.g. when starting the loop or when
          // notifications are received but not the reply
          replyMessage = null;

          // This server instance will be notified of replies by another thread
          try {
            // wait(0) blocks until notified, so a timeout waits only the time left to the deadline;
            // wait can also return on a spurious wakeup, and the loop re-checks both.
            final long leftMillis = limitMillis - System.currentTimeMillis();
            if (timeout > 0L && leftMillis <= 0L)
              break;
            replyLock.wait((timeout <= 0L) ? 0L : leftMillis);
          } catch (final InterruptedException ie) {
            throw new NetException("Interrupted while waiting for reply", ie);
          }

          // Has a reply message been received?
          if (replyMessage != null) {
            reply = replyMessage;
            break;
          }
        } while (timeout <= 0L || limitMillis > System.currentTimeMillis());

        if (reply == null)
          throw new TimeoutException("Timeout expired while waiting for reply");
      } finally {
        // Both fields are reset even on timeout or interrupt, so a late reply with the old
        // sequence no longer matches and is queued as an ordinary event.
        replyMessage = null;
        awaitedSequence = 0;
      }
    }

    // Apply the proper layout to the reply
    applyLayout(reply);

    return reply;
  }

  /**
   * Hands an incoming message either to a thread waiting in
   * {@link #sendTransaction(String, Object, long)} or to the event queue.
   *
   * @param message the incoming message
   */
  final void routeReply(final Message message)
  {
    // Perform synchronous reply processing only for those replies with a proper sequence number
    if (message.getOperCode() == 32) {
      synchronized(replyLock) {
        // Only the reply whose sequence matches the awaited one is handed over; other replies go
        // to the event queue, where pendingRequests selects their listener.
        if (message.getSequence() == awaitedSequence) {
          // awaitedSequence is cleared at once so that a duplicate reply with the same sequence is
          // queued and not delivered twice.
          awaitedSequence = 0;
          replyMessage = message;
          replyLock.notifyAll();

          return;
        }
      }
    }

    // Any other message is processed through the event queue
    enqueue(message);
  }

  public int sendRequest(final String service, final Object request) {
    return sendRequest(service, request, this);
  }

  /**
   * Sends a transaction (non-blocking).<br/>
   *
   * @param service
   *          Full service name to send the transaction to.
   *
   * @param request
   *          Message to be sent.
   *
   * @param listener
   *          The object that should receive the reply message. If you specify
   *          <code>null</code>, <code>this.processReply()</code> will be
   *          called for this transaction.
   *
   * @return The sequence number of the transaction.
   *
   * @throws NullPointerException
   *           if <tt>service</tt> is <code>null</code> or empty.
   *
   * @throws IllegalArgumentException
   *           if the <tt>service</tt> is invalid.
   *
   * @see #sendTransaction(String, Object, long)
   */
  public int sendRequest(final String service, final Object request, final ReplyListener listener) {
    return sendRequest(service, request, listener, null);
  }

  public int sendRequest(final String service, final Object request, final ReplyListener listener,
      final Object context)
  {
    // Validate the provided service name
    if (service == null || service.isEmpty())
      throw new NullPointerException("Service name is null or empty");

    Matcher matcher;
    if (!(matcher = MessageCodec.serviceNamePattern.matcher(service)).matches())
      throw new IllegalArgumentException("Invalid service name: " + service);

    final String node = matcher.group(1);
    final String box = matcher.group(2);
    final String process = matcher.group(3);
    final String tranCode = matcher.group(4);

    // The pattern must yield a process name or a transaction code; a service name that gives
    // neither is rejected.
    if (process == null && tranCode == null)
      throw new IllegalArgumentException("Invalid service name: " + service);

    // Prepare the message using the transaction code provided (if not given,
    // use the default)
    final Message message = Message.toMessage(request);

    // Without a transaction code a blank character is used.
    message.setTranCode(tranCode != null ? tranCode.charAt(0) : ' ');
    message.setOperCode(Message.Oper.HostTransaction);
    message.setLabel('H', node);
    message.setLabel('S', box);
    message.setLabel('T', process);

    final int sequence;

    // The frame is sent and its listener registered under the lock that dispatchMessage takes to
    // look the listener up, so a reply dispatched by the event loop meanwhile waits for it.
    synchronized (pendingRequests) {
      // Send the request frame
      sequence = sendMessage(message);

      // A null listener is registered as this channel, so the reply still reaches processReply here.
      if (listener == null) {
        // Register the reply listener (null for reply listener is this server)
        pendingRequests.put(sequence, new ReplyRegistration(this, context));
      } else {
        // Register the given reply listener
        pendingRequests.put(sequence, new ReplyRegistration(listener, context));
      }
    }

    // Return the sequence number of the pending transaction
    return sequence;
  }

  /**
   * Sends a one-way message.<br/>
   *
   * @param name
   *          The full one-way name to send to.
   *
   * @param message
   *          The data to be sent.
   *
   * @return The sequence number of the sent one-way.
   */
  public int sendOneWay(final String name, final Object message)
  {
    // Validate the one way name object provided
    if (name == null || name.isEmpty())
      throw new NullPointerException("one-way name is null or empty");

    Matcher matcher;

    if (!(matcher = MessageCodec.onewayNamePattern.matcher(name)).matches())
      throw new IllegalArgumentException("Invalid one-way name: " + name);

    // Prepare the message for this one way
    final String node = matcher.group(1);
    final String box = matcher.group(2);
    final String event = matcher.group(3);

    final Message oneWayMessage = Message.toMessage(message);

    // Prepare the one way message
    oneWayMessage.setOperCode(Message.Oper.OneWay);
    oneWayMessage.setLabel('H', node);
    oneWayMessage.setLabel('S', box);
    oneWayMessage.setLabel('T', event);

    // Send the message
    return sendMessage(oneWayMessage);
  }

  public void enableMulticast(String name) {
    // Enable multicast traffic listening
    enableMulticast(name, this);
  }

  public void enableMulticast(String name, MulticastListener listener)
  {
    final String[] names;
    final Message reply;

    String to = "GATEWA.[E]";

    names = MessageCodec.splitName(name);

    // The location part of the name, when present, is put before the gateway service.
    if (names[0] != null)
      to = names[0] + "." + to;

    // An ACK reply code means acknowledged; only then is the listener recorded, and any other code
    // raises the reply's data as the error.
    if ((reply = sendTransaction(to, new Message("Q " + names[1]))).getReplyCode() == Message.Reply.ACK) {
      if (listener != null) {
        multicastListeners.put(names[1], listener);
      }

      return;
    }

    throw new NetException(reply.getData());
  }

  public void disableMulticast(final String name) {
    // Determine whether to disable a specific multicast name or all of them
    boolean isWildcard;

    // Get the multicast name's separate parts
    final String[] names = MessageCodec.splitName(name);

    // Select the proper service to build the request
    String to = "GATEWA." + ((isWildcard = names[1].equals("*")) ? "[F]" : "[D]");

    // Prepend the location if present in the name argument
    if (names[0] != null)
      to = names[0] + "." + to;

    final Message reply;

    if ((reply = sendTransaction(to, new Message("Q " + names[1]))).getReplyCode() == Message.Reply.ACK) {
      if (isWildcard) {
        multicastListeners.clear();
      } else {
        multicastListeners.remove(names[1]);
      }

      return;
    }

    throw new NetException(reply.getData());
  }

  public void sendMulticast(final String name, final Object value) {
    sendMulticast(name, value, false);
  }

  public void sendMulticast(final String name, final Object value, final boolean encrypted)
  {
    final String[] names = MessageCodec.splitName(name);
    final int operator = (encrypted ? Message.Oper.BroadcastEnc : Message.Oper.Broadcast);
    final Message message = Message.toMessage(value);

    // Prepare the multicast message
    message.setOperCode(operator);
    message.setLabel('H', names[0]);
    message.setLabel('3', names[1]);
    // Send the multicast message
    sendMessage(message);
  }

  public String getTimestamp() {
    final Message reply;

    if ((reply = sendTransaction("GATEWA.[T]", null)).getReplyCode() == Message.Reply.ACK) {
      // The first two characters of the reply data are dropped and the rest is returned as the
      // timestamp.
      return reply.getDataAll().substring(2);
    }

    throw new NetException(reply.getData());
  }

  public void sendConsole(final String command) {
    sendRequest("GATEWA.[S]", new Message(command));
  }

  public void sendOperator(final String command) {
    sendRequest("GATEWA.[C]", new Message(command));
  }

  public void releaseHold()
  {
    // Validate that a message handling context was established
    if (takeTranSequence() == 0)
      return;

    final Message message;

    // Instantiate a Message instance
    message = new Message();
    // Set the release hold operator code and send the message
    message.setOperCode(Message.Oper.ReleaseHold);

    sendMessage(message);
  }

  /**
   * Sends an error message. A <code>null</code> name is replaced by
   * <tt>ERROR</tt>; the name is trimmed and converted to upper case.
   *
   * @param name
   * @param description
   */
  public void sendError(final String name, final String description)
  {
    // A null name becomes "ERROR"; other names are trimmed and upper-cased.
    final String errorName = name == null ? "ERROR" : name.trim().toUpperCase();
    final Message messageObj;

    (messageObj = new Message(description)).setOperCode(Message.Oper.FatalAndHold);
    messageObj.setLabel('E', errorName);

    sendMessage(messageObj);
  }

  /**
   * Completes the outgoing message's session, sequence and context labels and
   * writes it to the socket.
   *
   * @param message
   *          The Message instance to send.
   * @return the sequence number assigned to the message
   * @throws WriteException
   */
  private int sendMessage(final Message message)
  {
    // Assign the channel session ID
    message.setSessionID(sessionID);
    // Determine the message sequence number to send
    requestSequence = ++requestSequence % 94;
    // The sequence is kept within the printable ASCII range
    message.setSequence(requestSequence + 33);
    // The client name must be copied to remit the reply
    message.setLabel('C', resolveClientName());
    // Set message's origin
    message.setLabel('o', tranOriginator);
    // Pass the message's timestamp
    message.setLabel('t', tranTimestamp);
    // Write the frame
    writeFrame(message);

    return message.getSequence();
  }

  /**
   *
   * @param frame
   * @throws WriteException
   */
  private void writeFrame(final Message frame)
  {
    // Obtain the frame bytes
    final byte[] msgBytes = frame.serialize();
    // Calculate the frame length including the framing bytes
    final int frameSize = msgBytes.length;
    // The block size counts the 8 framing bytes written around the body below (separator, length
    // field and two fill bytes), so a 100-byte body is announced as 108.
    final int blockSize = frameSize + 8;

    if (outbound)
      logFrame('o', 0x20, msgBytes, frameSize);

    // Send the frame over TCP
    try {
      // Writes are serialized on the output stream so that frames sent from the event loop,
      // timer-driven code and other callers never interleave their bytes on the socket.
      synchronized(out) {
        // Each frame is written as a separator byte, the length, two 0x20 bytes, then the body,
        // and is flushed at once so the peer sees it without waiting for the buffer to fill.
        out.write(0x1E); // RS
        MessageCodec.writeLength(this.out, blockSize);
        out.write(0x20);
        out.write(0x20);
        out.write(msgBytes, 0, frameSize);
        out.flush();
      }
    } catch (final Throwable t) {
      // Any failure while writing, including a null stream after disconnect, is reported as a
      // WriteException carrying the cause.
      throw new WriteException("Could not write socket", t);
    }
  }

  public static Properties loadProperties(String fileName) {
    return MessageCodec.readProperties(fileName);
  }

  final void logFrame(final char direction, final int frameType, final byte[] buffer, final int frameSize)
  {
    log.info(MessageCodec.formatFrame(name, direction, frameType, buffer, frameSize));
  }

  /**
   * Logs a failure of the socket reader and enqueues it, so that the event loop throws it.
   *
   * @param error the failure
   */
  final void logError(final Throwable error)
  {
    // The reader of a connection that the channel has closed itself ends with no failure to report
    if (Thread.currentThread() != reader)
      return;
    log.log(Level.SEVERE, "Socket reader of " + name + " terminated with error", error);
    enqueue(error);
  }
}
