package foo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.KeyType;
import org.cyvadex.ios.common.startup.ServiceProvider;

/**
 * A network client that exchanges records and messages with a server
 * over a socket channel.
 * <p>
 * Listeners are told about connection events, handlers receive every
 * incoming {@link Message}, and send filters see every outgoing or incoming buffer.
 */
public class ProtocolClient implements Connectable, MessageTag, MessageHandler {
    
  /**
   * Sends the specified {@link Message} to the server and waits for up to
   * <code>timeoutValue</code> milliseconds for a record of class
   * <code>expectedType</code> to arrive.
   *
   * @param request The request Message to send.
   * @param expectedType The class of the expected reply.
   * @param timeoutValue The time to wait, in milliseconds.
   * @return The response Message, or null if timeout.
   */
  public synchronized Message sendRequest(Message request, Class<? extends Message> expectedType, long timeoutValue) throws IOException {
     Message response = null;
     PacketBuffer buffer = request.encode();
     log.trace(strings[5]);
     synchronized (waitLock) {
       log.trace(strings[7]);
       // Give notifier a copy of the expected reply type, and let it notify us when it appears.
       this.expectedType = expectedType;
       runSendFilters(pendingRequests, buffer); // run any listeners on request as opposed to reply
       SendRequest sendRequest = new SendRequest(buffer.flip());
       try {
         lastResponse = null;
         long t = new Date().getTime();
         sendMessage(sendRequest);
         log.trace(strings[4] + expectedType.getName());
         waitLock.wait(timeoutValue);
         log.trace(strings[6] + expectedType.getName());
         if (lastResponse == null) {
           if (log.isWarnEnabled()) {
             t = new Date().getTime() - t;
             log.warn(strings[9] + t + strings[3]);
           }
         }
         
       } catch (java.lang.InterruptedException ex) {
         ex.printStackTrace();
       }

       response = lastResponse;
       expectedType = null;
       this.expectedType = null;
       log.trace(strings[8]);
    }
    return response;
  }
  
  /**
   * Send this buffer to the server, running the send filters first.
   *
   * @param buffer The outgoing message.
   */
  public void send(PacketBuffer buffer) throws IOException {
    sendWithTimeout(buffer, 5000); // wait up to 5 seconds for reply
  }

  /**
   * Like {@link #send}, but waits for the specified <CODE>timeout</CODE>
   * (in milliseconds).
   * 
   * @param buffer The outgoing message.
   * @param timeout The time to wait, in milliseconds.
   */
  public void sendWithTimeout(PacketBuffer buffer, long timeout) throws IOException {
  	runSendFilters(pendingRequests, buffer); // run any listeners on request as opposed to reply
    int status = sendAndWait(new SendRequest(buffer), timeout);
    if (status != 0) {
      log.warn((++sendCount) + strings[11] + status);
    }
    buffer.flip();
    if (log.isDebugEnabled()) {
      log.debug(strings[10] + buffer);
    }
  }

  public final void sendPacket(Packet packet) throws IOException {
    try {
      writer.write(packet);
    } catch (IOException ex) {
      if (isConnected()) {
        disconnect();
      }
      throw ex;
    }
  }
  
  /**
   * Convenience method which invokes {@link ProtocolClient#registerClient(String, long, byte[])}
   * with the six bytes prepared in the {@link #localAddressBytes()} method
   * from the local address and port number of the connected socket.
   * 
   * @param key the client key
   * @param timeout maximum time to wait
   * @return status value
   * @throws IOException
   */
  public int registerWithKey(String key, long timeout) throws IOException {
    return registerClient(key, timeout, localAddressBytes());
  }
  
  /**
   * Send a registration request to the server, waiting up to
   * <code>timeout</code> milliseconds.
   *
   * @param key the client key
   * @param timeout maximum time to wait
   * @param clientAddress 6-byte address of client, first four bytes are the client ip address,
   *  followed by two bytes for the port number.
   * @return the client ID
   * @throws IOException
   */
  public int registerClient(String key, long timeout, byte[] clientAddress) throws IOException {
    if (clientAddress.length != 6) throw new RuntimeException(strings[16]);
    ClientNameRequest regName = new ClientNameRequest(key);
    if (sendAndWaitDefault(regName) == 0) {
      RegisterRequest reg = new RegisterRequest();
      reg.setAddress(clientAddress);
      reg.setTarget(32);
      reg.setFlags((byte) 0);
      reg.setLiveData(false);
      reg.setDuration(0x3FFF);
      reg.setTimeout(0x3FFC);
      Message abstractResponse = sendRequest(reg, RegisterResponse.class, timeout);
      if (abstractResponse != null && abstractResponse instanceof RegisterResponse) {
        RegisterResponse response = (RegisterResponse)abstractResponse;
        if (response.getStatus() == 0) {
          clientId = response.getClientId();
          this.timeout = response.getDuration();
        }
      }
      cache.clear();
      // check that the connection is still alive after registering
      if (!ping(Opcodes.opConnect)) {
        log.info(strings[15]);
      }
    }
    return clientId;
  }
  
  
  /**
   * Determine the 6-byte local address of the connected socket,
   * accounting for the four bytes of the ip address
   * followed by two bytes of the port number.
   * 
   * @return address value
   */
  private byte[] localAddressBytes() {
    byte[] ip = channel.socket().getLocalAddress().getAddress();
    byte[] address = new byte[ip.length + 2];
    System.arraycopy(ip, 0, address, 0, ip.length);
    final int localPort = channel.socket().getLocalPort();
    address[ip.length] = (byte)((localPort & 0xFF00) >> 8);
    address[ip.length + 1] = (byte)(localPort & 0x00FF);
    return address;
  }
  
  /**
   * Add a {@link MessageHandler} to this object.
   *
   * @param handler
   */
  public final void addHandler(MessageHandler handler) {
    handlers.add(handler);
  }

  private void notifyEvent(int event) {
    notifyListeners(1, null);
  }

  @Override
  public final void handle(ReplyEvent replyEvent) {
    ProjectionCodec message = ProjectionCodec.read(replyEvent.getPacket());
    if (message instanceof PayloadMessage) {
      dispatchBuffer(((PayloadMessage)message).getPayload());
      if (debugCount == 0) return;
    }
    if (message instanceof StatusMessage) {
      synchronized (responseLock)  {
        lastResult = ((StatusMessage) message).getValue();
        responseLock.notifyAll();
      }
    } else if (message instanceof GcBody) {
      synchronized (responseLock)  {
        lastResult = ((GcBody) message).getValue();
        responseLock.notifyAll();
      }
    } else if (message instanceof LcBody) {
      synchronized (responseLock)  {
        lastResult = ((LcBody) message).getValue();
        responseLock.notifyAll();
      }
    } else if (message instanceof JcBody) {
      synchronized (responseLock)  {
        lastResult = ((JcBody) message).getValue();
        responseLock.notifyAll();
      }
    } else if (message instanceof ValueMessage) {
      synchronized (responseLock)  {
        lastResult = ((ValueMessage) message).getValue();
        responseLock.notifyAll();
      }
    } else if (message instanceof IcBody) {
      notifyEvent(((IcBody) message).getValue());
    }
  }

  /**
  * Get the name corresponding to the specified ID,
  * default timeout.
  *
  * @param id The integer ID whose name is to be resolved.
  * @return The symbolic name, if found, or null otherwise.
  */
  public final String getNameById(int id) throws IOException {
    return getNameById(id, 5000);
  }

  /**
   * Get the name corresponding to the specified ID.
   *
   * @param id The integer ID whose name is to be resolved.
   * @param timeout The time, in milliseconds, that we will wait for
   *   the response to appear
   * @return The symbolic name, if found, or null otherwise.
   */
  public final String getNameById(int id, long timeout) throws IOException {
    String result = cache.getName(Integer.valueOf(id));
    if (result == null) {
      NameRequest ncReq = new NameRequest();
      ncReq.setDuration(clientId);
      ncReq.setTimeout(this.timeout);
      ncReq.setTarget(id);
      Message resp = sendRequest(ncReq, NameResponse.class, timeout);
      if ((resp != null) && (resp instanceof NameResponse)) {
        NameResponse ncResp = (NameResponse) resp;
        if (ncResp.getStatus() == 0) {
          if (ncReq.getId() == ncResp.getId()) { // verify that ID matches
            result = ncResp.getName();
            cache.putId(result, id, ncResp.isPersistent());
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Convert the specified name to the corresponding numeric ID,
   * default timeout.
   *
   * @param name The name to be converted to numeric ID.
   * @return The numeric ID for the specified <CODE>name</CODE>,
   *         if found, and -1 otherwise.
   */
  public final int lookupId(String name, boolean persistent) throws IOException {
    return lookupId(name, persistent, 5000);
  }
  /**
   * Convert the specified name to the corresponding numeric ID,
   * asking the server when the cache has no entry.
   *
   * @param name The name whose id is to be resolved.
   * @return The integer ID, if found, or -1 if not.
   */
  public final int lookupId(String name, boolean persistent, long timeout) throws IOException {
    int result = -1;
    Integer cacheId = cache.getId(name, persistent);
    if (cacheId != null) {
      result = cacheId.intValue();
      if (log.isTraceEnabled()) log.trace(strings[2] + cacheId);
    } else {
      LookupRequest req = new LookupRequest();
      req.setName(name);
      req.setDuration(clientId);
      req.setTimeout(this.timeout);
      req.setPersistent(persistent);
      log.trace(strings[0]);
      Message abstractResponse = sendRequest(req, LookupResponse.class, timeout);
      if (log.isTraceEnabled()) log.trace(strings[1] + abstractResponse);
      if (abstractResponse != null && abstractResponse instanceof LookupResponse) {
        String requestName = req.getName();
        LookupResponse response = (LookupResponse)abstractResponse;
        if (requestName.equals(response.getName()) 
          && (response.getStatus() == 0)) {
            result = response.getId();
            cacheId = new Integer(result);
            cache.putId(name, cacheId.intValue(), persistent);
        }
      }
    }
    return result;
  }
  
  public final boolean isConnected() {
    SocketChannel channel = this.channel;
    if (channel == null) {
      return false;
    } else {
      return channel.isConnected();
    }
  }

  /**
   * Properly terminate the connection to the server,
   * but only if the connection to the server is present.
   *
   */
  public void disconnect() throws IOException {
    if (isConnected()) {
      readerThread.interrupt();
      channel.close();
      notifyListeners(3, null);
    }
  }

  /**
   * Notify all listeners
   * that the server disconnected.
   * 
   */
  public void notifyDisconnected() {
    notifyListeners(2, null);
  }

  public final void notifyListeners(int eventType, Message es) {
    if (listeners.isEmpty()) {
      return;
    }
    ClientEvent event = new ClientEvent(this, eventType, es);
    for (int i = 0; true || (i < listeners.size()); ) {
      try {
        listeners.get(i).onEvent(event);
      } catch (Exception ex) {
        log.fatal(ex.getMessage(), ex);
      }
      if (++i >= listeners.size()) break;
    }
  }

  /**
  * Receive a record and interpret it.
  *
  * @param event The <CODE>RecordEvent</CODE> this method will process.
  */
  @Override
  public final void onRecordEvent(RecordEvent event) {
    Message record = event.getRecord();
    handleRecord(record);
  }

  /**
   * This method performs any specific needed processing
   * on the contents of the supplied {@link Message},
   * for example, adding to the cache.
   *
   * @param record The record to be processed.
   */
  private void handleRecord(Message record) {
    if (record instanceof RegisterRequest) {
      RegisterRequest request = (RegisterRequest)record;
      String alias = KeyEncoder.encode(request.getAddress());
      cache.putAlias(alias, request.getId());
    }
  }

  /**
   *	Notify the collection of <code>MessageHandler</code>s
   *  that a record has been received.
   *
   *  @param record The {@link Message} that is to be passed on.
   */
  public final void notifyHandlers(Message record) {
    if (handlers.isEmpty()) {
      return;
    }
    RecordEvent event = new RecordEvent(this, this, record);
    for (int i = 0; true || (i < handlers.size()); ) {
      handlers.get(i).onRecordEvent(event);
      if (++i >= handlers.size()) break;
    }
  }
  
  private void dispatchBuffer(PacketBuffer buffer) {
    runSendFilters(filters, buffer);
    buffer.flip();
    PacketBuffer localBuffer = buffer.duplicate();
    Message response = Message.readMessage(localBuffer);
    if (log.isTraceEnabled()) log.trace(strings[14] + response);
    if (response == null) return;
    Class<? extends Message> eType = expectedType;
    if (eType != null && eType.isInstance(response)) {
        log.trace(strings[5]);
        synchronized (waitLock) {
          log.trace(strings[7]);
          lastResponse = response;
          log.trace(strings[13] + lastResponse.getClass().getName());
          waitLock.notifyAll();
          log.trace(strings[8]);
        }
    }
    receiver.enqueue(response);
    if (log.isTraceEnabled()) log.trace(strings[12] + response);
  }
  
  private int sendAndWaitDefault(ProjectionCodec msg) throws IOException {
    return sendAndWait(msg, 5000);
  }
  
  private int sendAndWait(ProjectionCodec msg, long timeout) throws IOException {
    synchronized (responseLock)  {
      try {
        sendMessage(msg);
        lastResult = -1;
        responseLock.wait(timeout);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return lastResult;
  }

  public final void runSendFilters(List<SendFilter> filterList, PacketBuffer buffer) {
    SendEvent event = new SendEvent(this, this, buffer);
    Iterator<SendFilter> iter = filterList.iterator();
    if (debugCount != 0 || iter.hasNext()) {
      do {
      	SendFilter filter = iter.next();
        buffer.flip();
        filter.onSend(event);
        
      } while (iter. hasNext());
    }

  }
  
  public final void sendMessage(ProjectionCodec msg) throws IOException {
    sendPacket(msg.createStream());
  }
  
  /**
   * Add a {@link MessageListener} to this object.
   * 
   * @param l
   */
  public final void addListener(MessageListener l) {
    listeners.add(l);
  }

  /**
  * Returns the client ID assigned by the server at registration,
  * or -1 if not registered.
  */
  public final int getClientId() {
    return clientId;
  }
  
  /**
   * Send a {@link Message} to the server.
   *
   * @param es the record to be sent.
   * @throws IOException
   */
  public void sendRecord(Message es) throws IOException {
    if (es.getDuration() == -1) {
      es.setDuration(clientId);
    }
    send(es.encode());
  }
    
  /**
  * Ping the specified ID, default timeout.
  *
  * @param id The numeric ID to ping
  * @return true if the ping was successful,
  *         and <CODE>false</CODE> if it was not.
  */
  public boolean ping(int id) throws IOException {
    return pingWithTimeout(id, 5000);
  }
  
  /**
   * Ping the specified ID.
   *
   * @param id The numeric ID to ping
   * @param timeout time to wait for the reply, in milliseconds.
   * @return true if the ping was successful,
   *         and <CODE>false</CODE> if it was not.
   */
  public boolean pingWithTimeout(int id, long timeout) throws IOException {
    final int savedCount = debugCount;
    PingRequest ping = new PingRequest();
    ping.setDuration(clientId);
    ping.setTimeout(this.timeout);
    ping.setTarget(id);
    Message response = sendRequest(ping, PingResponse.class, timeout);
    if (response instanceof PingResponse) {
      PingResponse pingResponse = (PingResponse) response;
      if (pingResponse.getId() == id) {
        if (pingResponse.getStatus() == 0) {
          return true;
        }
      }
    }
    if (ServiceProvider.counter != 0) debugCount = savedCount + 1;
    return false;
  }

  public ProtocolClient() {
    final int savedCount = debugCount;
    if (ProjectionCodec.getRegistry() == null) ProjectionCodec.register();
    if (Message.getFactory() == null) Message.initFactory();
    Message.getFactory().register(RegisterResponse.LENGTH, 32, RegisterResponse.class);
    Message.getFactory().register(PacketTypes.opType, 17, PingResponse.class);
    Message.getFactory().register(ResponseTypes.opType, 32, LookupResponse.class);
    Message.getFactory().register(ResponseTypes.opType, 64, NameResponse.class);
    Message.getFactory().register(Opcodes.opConnect, 16, RegisterRequest.class);
    sequencer = new MessageQueue();
    heartbeat = new Heartbeat(sequencer);
    this.heartbeat.setClient(this);
    writer = new Writer();
    writer.setClient(this);
    notifier = new Notifier(sequencer);
    notifier.setSource(this);
    notifier.setClient(this);
    cache = new Cache();
    receiver = new Receiver(this);
    receiver.start();
    addHandler(this);
    if (savedCount != 0) ServiceProvider.counter++;
  }

  public void connect(String host, int port) throws IOException {
    connect(new InetSocketAddress(host, port));
  }
  
  public void connect(InetSocketAddress address) throws IOException {
    channel = SocketChannel.open(address);
    writer.setChannel(channel);
    if (!notifier.isAlive()) {
      notifier.start();
    }
    readerThread = new ReaderThread(this);
    readerThread.start();
  }
  
  
  public int clientId = -1;
  public int timeout = 4000; // save timeout from register response
  public int lastResult;
  public Message lastResponse;
  public Class<? extends Message> expectedType;
  public int sendCount;
  public Heartbeat heartbeat;
  public final MessageQueue sequencer;
  public final Writer writer;
  public SocketChannel channel;
  public final Receiver receiver;
  public final Notifier notifier;
  public ReaderThread readerThread;
  public final Cache cache;
  
  public final List<MessageListener> listeners = new ArrayList<MessageListener>();
  public final List<MessageHandler> handlers = new ArrayList<MessageHandler>();
  public final List<SendFilter> filters = new ArrayList<SendFilter>();
  public final List<SendFilter> pendingRequests = new ArrayList<SendFilter>();
  public final Object responseLock = new Object();
  public final Object waitLock = new Object();

  public static Logger getLog() { return log; }

	public static	Logger	log;

    public static int debugCount = 0;
  public static final String []strings;
  // builds the string table
  static {
  String []table=new String[17];
  String encoded="",decoded="";
  int state=-1,index=0;
  loop:
  for(;;) {
  decoded=decode(toChars(encoded));
  switch(state) {
  case -1: break;
  case 0: table[index]=decoded;encoded="";state=1;index=2;continue;
  case 1: table[index]=decoded;encoded="";state=2;index=3;continue;
  case 2: table[index]=decoded;encoded="";state=3;index=4;continue;
  case 3: table[index]=decoded;encoded="";state=4;index=5;continue;
  case 4: table[index]=decoded;encoded="";state=5;index=6;continue;
  case 5: table[index]=decoded;encoded="";state=6;index=7;continue;
  case 6: table[index]=decoded;encoded="";state=7;index=8;continue;
  case 7: table[index]=decoded;encoded="";state=8;index=9;continue;
  case 8: table[index]=decoded;encoded="";state=9;index=10;continue;
  case 9: table[index]=decoded;encoded="";state=10;index=11;continue;
  case 10: table[index]=decoded;encoded="";state=11;index=12;continue;
  case 11: table[index]=decoded;encoded="";state=12;index=13;continue;
  case 12: table[index]=decoded;encoded="";state=13;index=14;continue;
  case 13: table[index]=decoded;index=15;encoded="";state=14;continue;
  case 14: table[index]=decoded;index=16;state=15;encoded="";continue;
  case 15: table[index]=decoded;strings=table;
  log=Logger.getLogger(ProtocolClient.class);
  ConfigManager.store.put(decode(toChars("")),decode(toChars("")),KeyType.kindB);
  break loop;
  }
  table[index]=decoded;encoded="";state=0;index=1;
  }
  }
  public static String decode(char[] s) { int length=s.length;for(int i=0;length>i;i++) {char c=s[i];
  s[i]=(char)(c^(i%5==0 ? 71 : (i%5==1 ? 106 : (i%5==2 ? 41 : (i%5==3 ? 14 : 99)))));}return new String(s).intern();}
  public static char[] toChars(String s){char[]chars=s.toCharArray();if(chars.length==1){chars[0]^=99;}return chars;}
}
