/*
 * Speaks the GBXRemote 2 framing of XML-RPC over TCP: every message in either direction is a
 * 4-byte little-endian length, a 4-byte little-endian handle and an XML payload. execute
 * serializes a call, sends it under the current request handle, and reads frames until the reply
 * with that handle arrives. Frames with a non-negative handle are server callbacks; they are
 * parsed into [methodName, params] pairs and queued in callbacks, which flushCallbacks drains and
 * hands back. The socket is opened lazily: the first send fails on the unconnected socket, which
 * makes gameConnectAndHello connect, check the hello and replay the stored Authenticate and
 * EnableCallbacks calls.
 */
package com.belrelix.trackmania.controller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.kxml.io.XmlWriter;
import org.kxmlrpc.XmlRpcWriter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.xmlrpc.XmlRpcParser;

public class NadeoXmlRpcClient
{

	/**
	 * Upper bound on any frame length, 4 MiB (4194304 bytes); a header announcing more is treated
	 * as a broken stream.
	 */
	private static final int MAX_SIZE=4*1024*1024;

	protected Socket socket=null;
	protected String hostname=null;
	protected int port=0;
	/**
	 * Parameters of the last Authenticate call, initially the constructor credentials; they are
	 * replayed after each reconnection.
	 */
	private Vector authenticateParams=null;
	/**
	 * Last value sent with EnableCallbacks, replayed after reconnection so that callbacks keep
	 * arriving.
	 */
	protected boolean callbackEnabled=false;
/**
 * Callbacks parsed so far, each a two-element Vector of method name and params; accessed under
 * this object's lock.
 */
protected Vector callbacks=null;
/**
 * Vector handed out by flushCallbacks; the same instance is cleared and refilled on each call, so
 * callers must finish with it before flushing again.
 */
protected Vector callbacksCpy=null;

  protected DataInputStream input=null;
  protected DataOutputStream output=null;

  /**
   * Handle of the next request. Starting at Integer.MIN_VALUE and keeping the top bit set makes
   * every request handle negative, which is how replies are told apart from callbacks (handle >=
   * 0).
   */
  private int handleRequest=Integer.MIN_VALUE ;
  private Object result=null;
  protected XmlPullParser xmlParser=null;
  protected XmlRpcParser rpcParser=null;
  protected XmlWriter xmlWriter=null;
  protected XmlRpcWriter rpcWriter=null;

  /**
   * Reads two bytes little-endian, with from[pos] as the low byte: bytes 0x10,0x01 give 0x0110 =
   * 272.
   */
  private static short bytesToShort(final byte[] from, final int pos)
  {
      final int b2=from[pos+1] & 0xFF;
      final int b1= from[pos] & 0xFF;
      return (short)((b2<<8) |b1);
  }
  /**
   * Little-endian 32-bit read built from two unsigned shorts; bytes 0x00,0x00,0x00,0x80 give
   * 0x80000000, a negative request handle.
   */
  private static int bytesToInt(final byte[] from,final int pos)
  {
      final int a2=bytesToShort(from, pos+2)&0xFFFF; //unsigned
      final int a1=bytesToShort(from,pos)&0xFFFF; //unsigned
      return (a2<<16)|a1;
  }

  /**
   * Writes s low byte first, matching bytesToShort.
   */
  private static void shortToBytes(final short s, final byte[] to,final int pos)
  {
      final byte b2 = (byte) (s & 0xFF);
      final byte b1 = (byte) ((s >> 8) & 0xFF);
      to[pos]=b2;
      to[pos+1]=b1;
  }

  /**
   * Writes i little-endian over four bytes, the inverse of bytesToInt; 16 becomes
   * 0x10,0x00,0x00,0x00.
   */
  private static void intToBytes(final int i,final byte[]to,final int pos)
  {
      final short a2 = (short)(i & 0xFFFF);
      final short a1 = (short)((i >> 16) & 0xFFFF);
      shortToBytes(a2, to, pos);
      shortToBytes(a1, to, pos+2);
  }

  /**
   * Only stores the connection data and builds the XML pull parser; no network traffic happens
   * here. The credentials are copied in order as the Authenticate parameters, and a parser factory
   * failure is logged and rethrown as RuntimeException.
   */
  public NadeoXmlRpcClient(final String hostname, final int port, final String [] credentials)
  {
       socket=new Socket();

       this.hostname=hostname;
       this.port=port;

       callbacks=new Vector();
       callbacksCpy=new Vector();
       authenticateParams=new Vector();

       for(final String s:credentials)
       {
    	   authenticateParams.add(s);
       }

       try
       {
           // The kXML2 parser is named explicitly, with namespace processing on; this single
           // parser instance is reused for every response and callback.
           final XmlPullParserFactory factory = XmlPullParserFactory.newInstance(
                   "org.kxml2.io.KXmlParser", null);
           factory.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);

           xmlParser= factory.newPullParser();
       }
       catch(final Exception e)
       {
    	   Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.SEVERE,"Impossible to create Parsers");
    	   throw new RuntimeException("Impossible to create Parsers");
       }

  }

/**
 * Fills buffer from offset with up to size bytes in at most 10 read attempts and returns the end
 * offset, which equals the byte count because every caller passes 0. A read that throws, such as
 * the 10 s socket timeout, counts as a zero-byte attempt, while a read returning 0 or -1 ends the
 * loop at once. Callers detect a short read by comparing the result with the length they asked
 * for.
 */
private int readNadeoInputStream(final byte[] buffer, int offset, int size)
{
	final int maxTries=10;
	int tries=0;
	int rcv=0;
	do
	{
		try
		{
			rcv=input.read(buffer,offset,size);
		if(rcv<=0)
		{
			//on a eu une erreur
			return offset;
		}
		}
		catch(final IOException e)
		{
			rcv=0;
		}
		size-=rcv;
		offset+=rcv;
		tries++;
	}
	while(size>0 && tries<maxTries);

	return offset;
}

/**
 * Reads one payload of exactly size bytes, where size must be 1 to MAX_SIZE. Any failure,
 * including a short read, comes out as an IOException carrying only the message.
 */
private byte[] getNextMessage(final int size) throws IOException
{
	try
	{
  if (!socket.isConnected() || socket.isClosed()) throw new IOException("Socket Not Connected");

  if (size<=0 || size>MAX_SIZE) throw new IOException("Reading Size Error ("+size+") (getNextMessage)");

  final byte [] buffer=new byte[size];

  if(readNadeoInputStream(buffer,0,size)!=size) throw new IOException("Unable to read completely the nadeo input stream (getNextMessage)");

  return buffer;
	}
	catch(final Exception e)
	{
		throw new IOException(e.getMessage());
	}
}

/**
 * Reads the 4-byte handle that follows the length in each frame header.
 */
private int getNextHandle() throws IOException
{
  if (!socket.isConnected() || socket.isClosed()) throw new IOException("Socket Not Connected");

  final byte [] buffer=new byte[4];
  if(readNadeoInputStream(buffer,0,buffer.length)!=buffer.length) throw new IOException("Unable to read completely the nadeo input stream (getNextHandle)");
  return bytesToInt(buffer,0);
}

/**
 * Reads the 4-byte little-endian length that starts every frame.
 */
private int getNextSize() throws IOException
{
	try
	{
  if (!socket.isConnected() || socket.isClosed()) throw new IOException("Socket Not Connected");

  final byte [] buffer=new byte[4];

  final int res=readNadeoInputStream(buffer,0,buffer.length);

  if (res!=buffer.length)	throw new IOException("Unable to read completely the nadeo input stream (getNextSize) "+buffer.length+"/"+res);

  return bytesToInt(buffer,0);
	}
	catch(final Exception e)
	{
		throw new IOException(e.getMessage());
	}
}



/**
 * Reads whole frames until one carries handleRequest, and returns that payload. Callback frames
 * among the first three read are queued through processCallBack. Later callback frames, and any
 * negative handle other than handleRequest, are read and dropped so the stream stays aligned on
 * frame boundaries.
 */
private byte[] getMessage() throws IOException
{
  byte[] answer=null;
  int handleReceived=-1;
  final int tries=3;
  int count=0;

 do
  {
    final int size=getNextSize();

    Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.FINEST,"Message Length To Read: "+(size));

    if(size<=0 || size>MAX_SIZE) throw new IOException("Reading Size Error ("+size+") (getMessage)");
    handleReceived=getNextHandle();
    Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.FINEST,"Message Handle: "+(handleReceived));
    answer=getNextMessage(size);

    Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.FINEST,"Message Length Read: "+(answer.length));

   // Example: with two callbacks before the reply, count is 0 and 1 for them, so both are queued,
   // and the reply ends the loop on the third frame.
   if(handleReceived>=0 && count<tries)
   {
     //c'est un callback
     processCallBack(answer);
   }
   count++;
  }
  while(handleRequest!=handleReceived);
  return answer;
}

/**
 * Parses data as an XML-RPC method call and appends [methodName, params] to callbacks. Errors are
 * logged, with the raw payload for parse errors, and the callback is then dropped; nothing is
 * thrown to the caller.
 */
private void processCallBack(final byte[] data)
  {
   try
   {
      try
      {
      xmlParser.setInput(new ByteArrayInputStream(data), "UTF-8");
      rpcParser=new XmlRpcParser(xmlParser);
      rpcParser.parseCall();
      }
      catch(final XmlPullParserException xpe)
      {
    	  Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.SEVERE,"********Parsing Error, Please report********");
    	  Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.SEVERE,new String(data));
    	  Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.SEVERE,"****************");
        throw xpe;
      }
    final Vector v=new Vector();
    v.addElement(rpcParser.getMethodName());
    v.addElement(rpcParser.getParams());
    callbacks.addElement(v);
   }
     catch(final Exception e)
   {
		 Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.SEVERE,"Error when processing the callback",e);
   }
  }

/**
 * Checks the greeting sent on connect: a 4-byte length, then that many bytes that must read
 * GBXRemote 2, else IOException. Unlike other frames it has no handle, and a zero length is let
 * through to the string check.
 */
private void readHello() throws IOException
{

 byte[] buffer=new byte[4];
 if (readNadeoInputStream(buffer,0,buffer.length)!=buffer.length)
 {
   throw new IOException("Unable to read completely the nadeo input stream (readHello1)");
 }

 final int size= bytesToInt(buffer,0);
 if (size<0 || size>MAX_SIZE) throw new IOException("Reading Size Error ("+size+") (readHello)");

 buffer=new byte[size];
 if (readNadeoInputStream(buffer,0,buffer.length)!=buffer.length)
 {
     throw new IOException("Unable to read completely the nadeo input stream (readHello2)");
 }
 final String version = new String(buffer);
 if(!version.equals("GBXRemote 2"))
 {
   throw new IOException("Wrong version");
 }
}

/**
 * Writes the 8-byte frame header, length then handle, each little-endian. Its Socket Not Connected
 * IOException is what execute relies on to trigger the first connection.
 */
private void sendHeader(final int size, final int handle) throws IOException
{
	try
	{
  if (!socket.isConnected() || socket.isClosed()) throw new IOException("Socket Not Connected");

  final byte[] buffer=new byte[4];

  if (size<0 || size>MAX_SIZE) throw new IOException("Reading Size Error ("+size+") (sendHeader)");
  intToBytes(size, buffer,0);
  output.write(buffer);

  intToBytes(handle,buffer,0);
  output.write(buffer);
	}
	catch(final Exception e)
	{
	throw new IOException(e.getMessage());
	}
}

/**
 * Drops the current socket and connects a fresh one in up to three attempts, then reads the hello
 * and re-runs Authenticate and EnableCallbacks with the stored values. Each of these nested
 * execute calls consumes a request handle, and any failure ends in IOException.
 */
private void gameConnectAndHello() throws IOException
{
	 Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.INFO,"Connection required");

   // Once close returns, isClosed is true, so the block below runs even when the old socket was
   // healthy.
   socket.close();
    if (!socket.isConnected() || socket.isClosed())
     {
       final InetSocketAddress addr=new InetSocketAddress(hostname,port);
       final int maxTries=3;
       for (int tries=0;tries<maxTries;tries++)
       {
    	   socket=new Socket();
         socket.setKeepAlive(true);
         // Reads block for at most 10 s; a timeout surfaces as an IOException inside
         // readNadeoInputStream, which counts it as a failed attempt.
         socket.setSoTimeout(10000);  //value in milliseconds
         try
         {
        	 socket.connect(addr,15000);
         }
         catch(final IOException ioe)
         {
					Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.INFO,"Unable to connect the socket ("+ioe.getMessage()+")");
         }
         if (socket.isConnected()) break;
       }

       if (!socket.isConnected()) throw new IOException("The socket is not connected after "+maxTries+" tries");

       input=new DataInputStream(socket.getInputStream());
       output=new DataOutputStream(socket.getOutputStream());

       readHello();

       if (authenticateParams!=null)
       {
         try
         {
		     execute("Authenticate",authenticateParams);
         final Vector v=new Vector();
         v.addElement(callbackEnabled);
         execute("EnableCallbacks",v);
					Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.INFO,"Successful");

         }
         catch(final Exception e)
         {
           // Authentication errors become IOException, so callers handle them like a lost
           // connection.
           throw new IOException("Authentication failed after connexion");
         }
       }
     }
}

/**
 * Sends one XML-RPC call and returns the parsed response. It is synchronized so that a request and
 * its reply never interleave with another caller or with a frame read in flushCallbacks. Only the
 * header send is retried, once, after reconnecting; any later IOException rebuilds the connection
 * and is rethrown without retrying the call, and a parse error of the reply is rethrown as is.
 */
public synchronized Object execute(final String method, final Vector params) throws Exception
{
	byte [] request=new byte[0];
  // The Authenticate and EnableCallbacks arguments are remembered so that gameConnectAndHello can
  // replay them after a reconnection.
  if(method.equals("Authenticate"))
  {
    authenticateParams=params;
  }
  else if (method.equals("EnableCallbacks"))
  {
    callbackEnabled=((Boolean)(params.elementAt(0))).booleanValue();
  }

  try
  {
    ByteArrayOutputStream bos=new ByteArrayOutputStream();
    xmlWriter = new XmlWriter(new OutputStreamWriter(bos, "UTF-8"));
    rpcWriter=new XmlRpcWriter(xmlWriter);
    rpcWriter.writeCall(method, params);
    xmlWriter.flush(); 
    request=bos.toByteArray();

					Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.FINEST,"****************** XML-RPC Request ******************");
    // the authentication request carries the credentials
    if(!method.equals("Authenticate"))
    {
					Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.FINEST,new String(request));
    }
    try
    {
      sendHeader(request.length,handleRequest);
    }
    catch(final IOException ioe)
    {
      // The first use of the unconnected socket lands here. handleRequest is read again because
      // the Authenticate and EnableCallbacks calls inside gameConnectAndHello have advanced it,
      // and both the retry and getMessage use the new value.
      gameConnectAndHello();
      sendHeader(request.length,handleRequest);
    }

    output.write(request);

    // Blocks until the frame with this request's handle arrives, queuing any callbacks met on the
    // way.
    final byte []answer=getMessage();

					Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.FINEST,"****************** XML-RPC Responce ******************");
					Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.FINEST,new String(answer));

    try{
    xmlParser.setInput(new ByteArrayInputStream(answer), "UTF-8");
    rpcParser=new XmlRpcParser(xmlParser);
    result=rpcParser.parseResponse();
    }
    catch(final XmlPullParserException xpe)
     {
					Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.SEVERE,"********Parsing Error, Please report********");
					Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.SEVERE,new String(answer));
					Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.SEVERE,"****************");
      throw xpe;
    }
  }
catch(final IOException ioe)
{
  gameConnectAndHello();

throw ioe;
}
finally
{
  // Runs on success and failure alike, so a handle is not reused after a failed call. Adding 1 to
  // -1 (0xFFFFFFFF) overflows to 0, and the OR brings it back to 0x80000000.
  handleRequest++;
  handleRequest|=0x80000000; //les ids de requête gardent toujours le bit de poids fort (les callbacks ont un id >= 0)
}
  return result;
}


  /**
   * Reads pending frames for timeout milliseconds, and beyond that for as long as bytes remain
   * available, then returns every callback queued so far, including those queued by execute. When
   * the socket is not connected it only sleeps for timeout and returns an empty Vector. An
   * IOException triggers a reconnection and is then rethrown.
   */
  public Vector flushCallbacks(final int timeout) throws Exception
  {
  try
  {
     callbacksCpy.removeAllElements();
    if (socket.isConnected() && !socket.isClosed())
    {
      final long startTime=System.currentTimeMillis();

      do
      {
      // With a timeout of 100, the loop polls about every 30 ms while idle and stops only once 100
      // ms have passed and nothing is waiting.
      if (System.currentTimeMillis()-startTime<=timeout || input.available()!=0)
      {
        if (input.available()==0)
        {
        try
        {
          Thread.sleep(30);
        }
        catch(final Exception e){}
        }
        else synchronized(this)
        {
          // execute may run on another thread: a frame is read whole under its lock, if still there
          if (input.available()==0) continue;
          final int size=getNextSize();
          if (size<=0 || size>MAX_SIZE) throw new IOException("Reading Size Error ("+size+") (flushCallbacks)");
          final int handleReceived=getNextHandle();
          final byte []answer=getNextMessage(size); //Dans tous les cas il faut vider le flot pour éviter les probleme de synchro

					Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.FINEST,"************** Callback ******************");
					Logger.getLogger(NadeoXmlRpcClient.class.getName()).log(Level.FINEST,new String(answer));
           // Frames with a negative handle are replies to requests and are discarded here; only
           // callbacks are queued.
           if(handleReceived>=0)
          {
            //c'est un callback
            processCallBack(answer);
          }
        }
      }
      else break;
      }
      while(true);

      // The move happens under the lock so that a callback queued concurrently by execute is
      // neither lost nor duplicated.
      synchronized(this)
      {
      callbacksCpy.addAll(callbacks);
      callbacks.removeAllElements();
      }
    }
    else
    {
      Thread.sleep(timeout);
    }
  }
  catch(final IOException ioe)
  {
    gameConnectAndHello();
    throw ioe;
  }
    return callbacksCpy;
  }
}
