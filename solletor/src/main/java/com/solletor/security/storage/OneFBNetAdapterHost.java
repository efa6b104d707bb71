/*
 * Serves a 1-Wire port adapter and a security-token store to remote clients over SSL. The
 * constructor asks on standard input for the keystore file and password, opens the SSL server
 * socket and loads the shared secret. run() then asks for the container passwords, hands them to
 * the static store access object, and accepts connections. Each connection gets a SocketHandler,
 * whose constructor runs a version and challenge-response handshake; after that, processRequests
 * reads one command byte at a time and sends it to an adapter* method. Replies start with -1 on
 * success, or with -16 and a UTF message on failure.
 */
package com.solletor.security.storage;

import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.adapter.MulticastListener;
import com.dalsemi.onewire.adapter.NetAdapterHost;
import com.dalsemi.onewire.adapter.OneWireIOException;
import com.dalsemi.onewire.utils.CRC16;
import com.dalsemi.onewire.utils.Convert;
import com.solletor.connection.OneFBConnection;
import com.solletor.connection.SSLConnection;
import com.solletor.security.storage.constants.OneFBNetAdapterConstants;
import com.solletor.security.storage.exception.OneFBSecurityStorageException;
import com.solletor.security.storage.util.OneFBNetUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Uses the fields inherited from NetAdapterHost (adapter, singleThreaded, hashHandlers,
 * timeoutInSeconds, netAdapterSecret, rand, hostStopped, hostRunning, multicastListener), but
 * accepts and serves clients through sslServerSocket.
 */
public class OneFBNetAdapterHost extends NetAdapterHost implements SecureStoreAccessServer 
{
  private static final Log log = LogFactory.getLog(OneFBNetAdapterHost.class) ;
  /**
   * Static, so every host instance and main share one store access object, and
   * setSecurityTokensStoreAccess replaces it for all of them.
   */
  private static SecurityTokensStoreAccess stsaccess= new SecurityTokensStoreAccess();
  /**
   * Name of the configuration resource passed to OneFBNetUtil.getConfigInfo for the secret,
   * multicast group and host entries.
   */
  private static final String ssOneWirePropertyFileName = "onewire";
  /**
   * Stays null unless the constructor captured keystore details; createMulticastListener, stopHost
   * and run all dereference it.
   */
  private SSLServerSocket sslServerSocket = null;
  private String keyStoreFileName;
  private String keyStorePassword;
  /**
   * Filled by getOWContainerPasswords and checked in run(); set back to null when the store
   * rejects the pair, so the retry loop goes on.
   */
  private String owContainerRWPassword = null;
  private String owContainerROPassword = null;
  // one reader for every prompt, so answers typed ahead or piped in are not lost
  private final BufferedReader stdin = new BufferedReader( new InputStreamReader( System.in ) );
  
  public OneFBNetAdapterHost(DSPortAdapter adapter) throws IOException
  {
     this(adapter, OneFBNetAdapterConstants.DEFAULT_SSLPORT, false);
  }

  public OneFBNetAdapterHost(DSPortAdapter adapter, int listenPort) throws IOException
  {
     this(adapter, listenPort, false);
  }

  public OneFBNetAdapterHost(DSPortAdapter adapter, boolean multiThread) throws IOException
  {
     this(adapter, OneFBNetAdapterConstants.DEFAULT_SSLPORT, multiThread);
  }

  /**
   * Asks up to three times for a keystore file name and password. An empty answer or a read
   * failure uses up one try. Only when both values are non-empty does it build the SSL socket and
   * load the secret; otherwise it throws IOException.
   */
  public OneFBNetAdapterHost(DSPortAdapter adapter, int listenPort,boolean multiThread) throws IOException
  {
    super(adapter, listenPort, multiThread);
    boolean bKeyStoreFileNamePwdCaptured = false;
    int numTrys = 0;
    this.adapter = adapter;
    
    //get the key store file name and the password
    
    while(!bKeyStoreFileNamePwdCaptured && numTrys < 3 )
    {
      try
      {
        getSSLKeyStoreFileNamePassword();
      }
      catch(IOException ioexp){}
      
      if(keyStoreFileName != null && keyStoreFileName.length() > 0 
        && keyStorePassword != null && keyStorePassword.length() > 0 )
      {
        bKeyStoreFileNamePwdCaptured = true;
      }
      numTrys++;
    }
    
   if(bKeyStoreFileNamePwdCaptured)
   {
      //now get the ssl socket
      sslServerSocket = getSSLServerSocket(listenPort);
      // Single-threaded mode is stored as the inverse flag that handleConnection, stopHost and
      // SocketHandler.run test.
      singleThreaded  = !multiThread;
      if(multiThread)
      {
          hashHandlers    = new Hashtable<>();
          // Zero here becomes setSoTimeout(0) in SocketHandler, which Java treats as waiting
          // without limit on reads.
          timeoutInSeconds = 0;
      }
      String secret = null;
      
      try
      {
          // A configured NetAdapter.secret is used when present. A configuration read failure is
          // rethrown as IOException with the same message.
          secret = OneFBNetUtil.getConfigInfo(ssOneWirePropertyFileName,"NetAdapter.secret") ;
      }
      catch(OneWireIOException exp)
      {
          throw new IOException(exp.getMessage());
      }
      if (secret != null)
      {
          // The bytes come from the platform default charset, so the client must derive the same
          // bytes for its CRC answer to match.
          netAdapterSecret = secret.getBytes();
      }
      else
      {
          netAdapterSecret = "Adapter Secret Default".getBytes();
      }     
    }
    else
    {
      throw new IOException("Unable to capture the SSL keystore file name and password");
    }
}  
  
  /**
   * Blocks for one command byte and answers it. An end of stream or socket error on that read
   * escapes the try below and reaches SocketHandler.run, which closes the connection. Errors
   * raised inside a command become a -16 byte plus the exception text, so the client still gets a
   * reply and the loop keeps reading.
   */
  private void processRequests(OneFBConnection conn) throws IOException
  {
     log.debug("\n------------------------------------------");

     byte cmd = 0;
     cmd = conn.dis.readByte();
     log.debug("CMD received: " + Integer.toHexString(cmd));

     try
     {
        switch(cmd)
        {
           // close nulls conn.sslSocket, and that null is what ends the handler loop in
           // SocketHandler.run.
           case 8 :
              // close the socket!!!
              close(conn);
              break;
           case 9 :
              // reply with a ping
              System.out.println("received ping command");
              // -1 is the success byte that starts every reply here; sendVersionUID checks for the
              // same value written as (byte)0xFF.
              conn.dos.writeByte( -1 );
              conn.dos.flush();
              break;
           case 30 :
              // Get Speed
              adapterGetSpeed(conn);
              break;
           case 29 :
              // Set Speed
              adapterSetSpeed(conn);
              break;
           case 31 :
              // Begin Exclusive
              adapterBeginExclusive(conn);
              break;
           case 32 :
              // End Exclusive
              adapterEndExclusive(conn);
              break;
           case 33 :
              // Find First Device
              adapterFindFirstDevice(conn);
              break;
           case 34 :
              // Find Next Device
              adapterFindNextDevice(conn);
              break;
           case 35 :
              // Get Address
              adapterGetAddress(conn);
              break;
           case 37 :
              // Set No Reset Search
              adapterSetNoResetSearch(conn);
              break;
           case 38 :
              // Set Search All Devices
              adapterSetSearchAllDevices(conn);
              break;
           case OneFBNetAdapterConstants.CMD_SETSECURITYTOKEN :
              System.out.println("received setsecuritytoken command");
              adapterWriteSecurityToken(conn);
              break; 
          case OneFBNetAdapterConstants.CMD_SETCONTAINERPASSWORD :
              System.out.println("received setcontainerpassword command");
              adapterSetOWContainerPassword(conn);
              break;         
          case OneFBNetAdapterConstants.CMD_SETCONTAINERNEWPASSWORD :
              System.out.println("received setcontainernewpassword command");
              adapterSetOWContainerNewPassword(conn);
              break;
          case OneFBNetAdapterConstants.CMD_CREATEDIRECTORY :
              System.out.println("received create directory command");
              adapterCreateDirectory(conn);
              break;    
          case OneFBNetAdapterConstants.CMD_CREATEOWFILE :
              System.out.println("received create owfile command");
              adapterCreateOWFile(conn);
              break;       
          case OneFBNetAdapterConstants.CMD_FORMATOWDEVICE :
              System.out.println("received formatowdevice command");
              adapterFormatOWDevice(conn);
              break;    
          case OneFBNetAdapterConstants.CMD_VERIFYPASSWORD :
              System.out.println("received verify password command");
              adapterVerifyPassword(conn);
              break;       
           case OneFBNetAdapterConstants.CMD_GETSECURITYTOKEN :
              System.out.println("received getsecuritytoken command");
              adapterReadSecurityToken(conn);
              break;    
           // Unknown command bytes fall into this empty default, send no reply and read nothing
           // further.
           default :
        }
     }
     catch (OneWireIOException owe)
     {
        // OneWireIOException is caught before OneWireException, its superclass in the OneWire API,
        // because Java rejects a subclass catch placed after its superclass; every branch answers
        // the client the same way.
        log.error("Exception : ", owe);
        // oneWireIOException
        conn.dos.writeByte(-16);

        // write out the error message
        conn.dos.writeUTF(owe.toString());

        conn.dos.flush();
     }
     catch (OneWireException owe)
     {
        log.error("Exception : ", owe);
        conn.dos.writeByte(-16);

        // write out the error message
        conn.dos.writeUTF(owe.toString());

        conn.dos.flush();
     }
     catch (OneFBSecurityStorageException ofexp)
     {
        log.error("Exception : ", ofexp);
        conn.dos.writeByte(-16);

        // write out the error message
        conn.dos.writeUTF(ofexp.toString());

        conn.dos.flush();
     }
     catch (Exception exp)
     {
        log.error("Exception : ", exp);
        conn.dos.writeByte(-16);

        // write out the error message
        conn.dos.writeUTF(exp.toString());

        conn.dos.flush();
     }
  }

   /**
    * Releases the socket and the adapter's exclusive hold. A second call only sets the fields to
    * null again and ends exclusive use again, because the socket is null-checked and close errors
    * are ignored.
    */
   private void close(OneFBConnection conn)
   {
      try
      {
        if(conn.sslSocket != null)
        {
          conn.sslSocket.close();
        }
      }
      catch (IOException ioe) {}

      // set this to null so that any redundent calls to close will
      // not throw an exception
      conn.sslSocket = null;
      conn.dis = null;
      conn.dos = null;
      
      // Without this, exclusive use taken by a client through beginExclusive would outlast its
      // connection.
      adapter.endExclusive();
   }

   /**
    * Starts a fresh 1-Wire search; the boolean tells the client whether a device was found, whose
    * address command 35 then returns.
    */
   private void adapterFindFirstDevice(OneFBConnection conn) throws IOException, OneWireException
   {
      boolean b = adapter.findFirstDevice();
      log.debug("   findFirstDevice returned " + b);
      conn.dos.writeByte(-1);
      conn.dos.writeBoolean(b);
      conn.dos.flush();
   }

   /**
    * Continues the search begun by command 33; false means no further device was found.
    */
   private void adapterFindNextDevice(OneFBConnection conn) throws IOException, OneWireException
   {
      boolean b = adapter.findNextDevice();

      log.debug("   findNextDevice returned " + b);
      conn.dos.writeByte(-1);
      conn.dos.writeBoolean(b);
      conn.dos.flush();
   }

   private void adapterGetAddress(OneFBConnection conn) throws IOException
   {
      // The 1-Wire address buffer is a fixed 8 bytes and is sent without a length prefix.
      byte[] address = new byte[8];
      adapter.getAddress(address);
      log.debug("   adapter.getAddress(byte[]) called, speed=" + adapter.getSpeed());

      conn.dos.writeByte(-1);
      conn.dos.write(address, 0, 8);
      conn.dos.flush();
   }

   private void adapterSetNoResetSearch(OneFBConnection conn) throws IOException
   {
      log.debug("   setNoResetSearch called, speed=" + adapter.getSpeed());
      adapter.setNoResetSearch();
      conn.dos.writeByte(-1);
      conn.dos.flush();
   }

   private void adapterSetSearchAllDevices(OneFBConnection conn) throws IOException
   {
      log.debug("   setSearchAllDevices called, speed=" + adapter.getSpeed());
      adapter.setSearchAllDevices();
      conn.dos.writeByte(-1);
      conn.dos.flush();
   }

   private void adapterBeginExclusive(OneFBConnection conn) throws IOException, OneWireException
   {
      log.debug("   adapter.beginExclusive called, speed=" + adapter.getSpeed());

      // The client chooses whether beginExclusive waits for the adapter or returns at once; the
      // returned boolean says whether exclusive use was granted.
      boolean blocking = conn.dis.readBoolean();

      boolean b = adapter.beginExclusive(blocking);

      conn.dos.writeByte(-1);
      conn.dos.writeBoolean(b);
      conn.dos.flush();

      log.debug("      adapter.beginExclusive returned " + b);
   }

   private void adapterEndExclusive(OneFBConnection conn) throws IOException, OneWireException
   {
      log.debug("   adapter.endExclusive called, speed=" + adapter.getSpeed());
      adapter.endExclusive();

      conn.dos.writeByte(-1);
      conn.dos.flush();
   }

   private void adapterReset(OneFBConnection conn) throws IOException, OneWireException
   {
      int i = adapter.reset();
      log.debug("   reset, speed=" + adapter.getSpeed() + ", returned " + i);

      conn.dos.writeByte(-1);
      conn.dos.writeInt(i);
      conn.dos.flush();
   }

   private void adapterSetSpeed(OneFBConnection conn) throws IOException, OneWireException
   {
      // The speed value goes to the adapter unchanged; any OneWireException it raises reaches the
      // client as -16 through processRequests.
      int speed = conn.dis.readInt();
      log.debug("   setSpeed called, speed=" + adapter.getSpeed());

      log.debug("      speed=" + speed);
      adapter.setSpeed(speed);

      conn.dos.writeByte(-1);
      conn.dos.flush();
   }

   private void adapterGetSpeed(OneFBConnection conn) throws IOException, OneWireException
   {
      int speed = adapter.getSpeed();
      log.debug("   getSpeed called, speed=" + adapter.getSpeed());

      log.debug("      speed=" + speed);

      conn.dos.writeByte(-1);
      conn.dos.writeInt(speed);
      conn.dos.flush();
   }

   /**
    * Sends protocol version 1 as an int and expects the client to reply with 0xFF. Any other byte
    * makes SocketHandler's constructor fail the handshake.
    */
   private boolean sendVersionUID(OneFBConnection conn) throws IOException
   {
      byte retVal;

      conn.dos.writeInt(1);
      conn.dos.flush();

      retVal = conn.dis.readByte();

      return retVal == (byte)0xFF;
   }

  /**
   * The request is an int length followed by that many bytes of file name. The reply is -1, the
   * token's byte length, then the token bytes. If the store throws, processRequests sends -16
   * instead.
   */
  public void adapterReadSecurityToken(OneFBConnection conn) throws IOException, OneFBSecurityStorageException
  {
      log.debug(" ReadSecurityToken is called ");
      
      int len = conn.dis.readInt();
      byte [] stOWFN = new byte[len];
      conn.dis.readFully(stOWFN,0,len);
    
      // Decoded with the platform default charset, as are the other strings built from client
      // bytes below.
      String stOWFileName = new String(stOWFN);
      String stData = stsaccess.readSecurityToken(stOWFileName);
      byte[] dataBlock = stData.getBytes();
      int stLen = dataBlock.length ;
      
      conn.dos.writeByte(-1);
      conn.dos.writeInt(stLen);
      conn.dos.write(dataBlock,0,stLen);
      conn.dos.flush();
      log.debug("After flusing the response to the client");
  }
  
   /**
    * The request is two ints, the file-name length and the token length, followed by both byte
    * runs back to back. For fnlen 3 and stlen 5, eight bytes are read: indexes 0 to 2 become the
    * name and 3 to 7 the token.
    */
   public void adapterWriteSecurityToken(OneFBConnection conn) throws IOException, OneFBSecurityStorageException
  {
      log.debug(" WriteSecurityToken is called ");
      
      int fnlen = conn.dis.readInt();
      int stlen = conn.dis.readInt();
      
      log.debug("length of owfilename : " + fnlen + " length of stdata : " + stlen );
      
      int len = fnlen + stlen ;
      byte [] inDataBlock = new byte[len];
      
      // readFully blocks until all len bytes arrive, or throws at end of stream.
      conn.dis.readFully(inDataBlock,0,len);
      
      log.debug("data received from client");
      
      byte[] stOWFN = new byte[fnlen];
      byte[] stData = new byte[stlen];
      
      int curIndex = 0 ;
      //copy owfile name
      
      for(int i = 0 ; i < fnlen; i++)
      {
        stOWFN[i] = inDataBlock[i];
      }
      
      for(int i = fnlen ; i < len; i++)
      {
          stData[curIndex] = inDataBlock[i];
          curIndex++;
      }
      
      log.debug("owfile name : " + new String(stOWFN));
      
      // The token is passed first and the file name second, the reverse of their order on the
      // wire.
      stsaccess.writeSecurityToken(new StringBuffer(new String(stData)), new String(stOWFN));
     
      conn.dos.writeByte(-1);
      conn.dos.flush();
      log.debug("After flusing the response to the client");
  }
   
/**
 * Expects exactly 16 bytes. The first OWDEVICEPASSWORD_LENGTH bytes are the read-write password
 * and the following ones the read-only password; both then go to the store through
 * setContainerPasswords.
 */
public void adapterSetOWContainerPassword(OneFBConnection conn) throws IOException, OneFBSecurityStorageException
{
      log.debug(" SetOWContainerPassword is called ");
      
      int len = conn.dis.readInt();
      byte [] inDataBlock = new byte[len];
      
      if(len != 16)
      {
          log.error("SetOWContainerPassword - data length mismatch. Please verify the data and the length information being sent");
          // A payload of the wrong size is still read in full, so the next command byte is read
          // from the correct position in the stream.
          conn.dis.readFully(inDataBlock,0,len);
          conn.dos.writeByte(-16);
          conn.dos.writeUTF("SetOWContainerPassword - data length mismatch");
          conn.dos.flush();
          log.debug("After flusing the response to the client");
          return;
      }
      
      conn.dis.readFully(inDataBlock,0,len);
      byte[] rwPwd = new byte[OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH] ;
      byte[] roPwd = new byte[OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH] ;
      
      int curIndex = 0;
      for(int i = 0 ; i < OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH; i++)
      {
         rwPwd[i] = inDataBlock[curIndex] ;
         curIndex++ ;
      }
      
      for(int i = 0 ; i < OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH; i++)
      {
         roPwd[i] = inDataBlock[curIndex] ;
         curIndex++ ;
      }
      
      String rwStrPwd = new String(rwPwd) ;
      String roStrPwd = new String(roPwd);
     
      // Only the fact of receipt is logged, never the password text.
      log.debug("Received rw password value");
      log.debug("Received ro password value");
      
      stsaccess.setContainerPasswords(rwStrPwd, roStrPwd, false);
      
      log.debug("passwords have been set in the container  ");
      conn.dos.writeByte(-1);
      conn.dos.flush();
      log.debug("After flusing the response to the client");
  }
   
  /**
   * Same framing with 32 bytes: current read-write, current read-only, new read-write, new
   * read-only, each OWDEVICEPASSWORD_LENGTH bytes long, taken in that order.
   */
  public void adapterSetOWContainerNewPassword(OneFBConnection conn) throws IOException, OneFBSecurityStorageException
  {
      log.debug(" SetOWContainerNewPassword is called ");
      
      int len = conn.dis.readInt();
      byte [] inDataBlock = new byte[len];
      
      if(len != 32)
      {
          log.error("SetOWContainerNewPassword - data length mismatch. Please verify the data and the length information being sent");
          conn.dis.readFully(inDataBlock,0,len);
          conn.dos.writeByte(-16);
          conn.dos.writeUTF("SetOWContainerNewPassword - data length mismatch");
          conn.dos.flush();
          log.debug("After flusing the response to the client");
          return;
      }
      
      conn.dis.readFully(inDataBlock,0,len);
      byte[] rwCurPwd  = new byte[OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH] ;
      byte[] roCurPwd  = new byte[OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH] ;
      byte[] rwNewPwd  = new byte[OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH] ;
      byte[] roNewPwd  = new byte[OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH] ;
      
      // curIndex carries across all four loops, so each loop picks up the 32-byte block where the
      // previous loop stopped.
      int curIndex = 0;
      for(int i = 0 ; i < OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH; i++)
      {
         rwCurPwd[i] = inDataBlock[curIndex] ;
         curIndex++ ;
      }
      
      for(int i = 0 ; i < OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH; i++)
      {
         roCurPwd[i] = inDataBlock[curIndex] ;
         curIndex++ ;
      }
      
      for(int i = 0 ; i < OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH; i++)
      {
         rwNewPwd[i] = inDataBlock[curIndex] ;
         curIndex++ ;
      }
      
      for(int i = 0 ; i < OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH; i++)
      {
         roNewPwd[i] = inDataBlock[curIndex] ;
         curIndex++ ;
      }
      
      String rwCurStrPwd = new String(rwCurPwd) ;
      String roCurStrPwd = new String(roCurPwd);
      String rwNewStrPwd = new String(rwNewPwd) ;
      String roNewStrPwd = new String(roNewPwd);
     
      log.debug("Received rw cur password value");
      log.debug("Received ro cur password value");
      log.debug("Received rw new password value");
      log.debug("Received ro new password value");
      
      stsaccess.setContainerNewPasswords(rwCurStrPwd, roCurStrPwd, rwNewStrPwd,roNewStrPwd);
      
      log.debug("passwords have been set in the container  ");
      conn.dos.writeByte(-1);
      conn.dos.flush();
      log.debug("After flusing the response to the client");
  }

/**
 * Uses the same 16-byte layout as the set-password command and makes the same
 * setContainerPasswords call; if the store throws, the client gets -16 through processRequests.
 */
public void adapterVerifyPassword(OneFBConnection conn) throws IOException, OneFBSecurityStorageException
{
      log.debug(" verifyPassword is called ");
      
      int len = conn.dis.readInt();
      if(len != 16)
      {
          log.error("VerifyPassword - data length mismatch. Please verify the data and the length information being sent");
          // The throwaway buffer only consumes the payload so the stream stays lined up for the
          // next command.
          conn.dis.readFully(new byte[len],0,len);
          conn.dos.writeByte(-16);
          conn.dos.writeUTF("VerifyPassword - data length mismatch");
          conn.dos.flush();
          log.debug("After flusing the response to the client");
          return;
      }
    
      byte [] inDataBlock = new byte[len];
      
      conn.dis.readFully(inDataBlock,0,len);
      byte[] rwPwd = new byte[OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH] ;
      byte[] roPwd = new byte[OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH] ;
      
      int curIndex = 0;
      for(int i = 0 ; i < OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH; i++)
      {
         rwPwd[i] = inDataBlock[curIndex] ;
         curIndex++ ;
      }
      
      for(int i = 0 ; i < OneFBNetAdapterConstants.OWDEVICEPASSWORD_LENGTH; i++)
      {
         roPwd[i] = inDataBlock[curIndex] ;
         curIndex++ ;
      }
      
      String rwStrPwd = new String(rwPwd) ;
      String roStrPwd = new String(roPwd);
     
      log.debug("Received rw password value");
      log.debug("Received ro password value");
      
      stsaccess.setContainerPasswords(rwStrPwd, roStrPwd, false);
   
      log.debug("password has been verfied with the container  ");
      
      conn.dos.writeByte(-1);
      conn.dos.flush();
      log.debug("After flusing the response to the client");
  }
   
  /**
   * The request is an int length and that many bytes of path; the path is handed to the store
   * unchanged.
   */
  public void adapterCreateDirectory(OneFBConnection conn) throws IOException, OneFBSecurityStorageException
  {
      log.debug(" CreateDirectory is called ");
      
      int len = conn.dis.readInt();
      byte [] dirName = new byte[len];
    
      conn.dis.readFully(dirName,0,len);
      
      String dirPathName = new String(dirName);
      log.debug("directory  : " + dirPathName + " to be created");
     
      stsaccess.createDir(dirPathName);
      
      log.debug("directory  : " + dirPathName + " created successfully");
      
      conn.dos.writeByte(-1);
      conn.dos.flush();
      log.debug("After flusing response to the client");
  }
   
  /**
   * Takes no payload; -1 is sent only after formatOWDevice returns without throwing.
   */
  public void adapterFormatOWDevice(OneFBConnection conn) throws IOException, OneFBSecurityStorageException
  {
      log.debug(" FormatOWDevice is called ");
         
      stsaccess.formatOWDevice();
      
      log.debug("device formatted successfully");
      
      conn.dos.writeByte(-1);
      conn.dos.flush();
      log.debug("After flusing response to the client");
  }
  
  /**
   * Uses the same length-prefixed name framing as directory creation, but asks the store to create
   * a file.
   */
  public void adapterCreateOWFile(OneFBConnection conn) throws IOException, OneWireException, OneFBSecurityStorageException
  {
      log.debug(" CreateOWFile is called ");
      
      int len = conn.dis.readInt();
      byte [] owFileName = new byte[len];
    
      conn.dis.readFully(owFileName,0,len);
      
      String owFilePathName = new String(owFileName);
      log.debug("owfile  : " + owFilePathName + " to be created");
     
      stsaccess.createFile(owFilePathName);
      
      log.debug("directory  : " + owFilePathName + " created successfully");
      
      conn.dos.writeByte(-1);
      conn.dos.flush();
      log.debug("After flusing response to the client");
      
  }
   
  /**
   * Builds the listening socket from the keystore details the constructor captured. Security
   * failures are rethrown as IOException, so the constructor deals with one failure type.
   */
  private SSLServerSocket getSSLServerSocket(int port)throws IOException
  {
     SSLServerSocket sslSSocket = null ;
     SSLConnection sslCon = new SSLConnection();
     
     try
     {
       log.debug("SSLServerSocket port : " + port);
       log.debug("keyStoreFileName : " + keyStoreFileName);

       sslCon.init(keyStoreFileName, keyStorePassword);
       sslSSocket = sslCon.createSSLServerSocket(port);
     }
     catch(GeneralSecurityException gexp)
     {
       log.error("Unable to create SSLSocket " + gexp);
       throw new IOException("Unable to create SSLSocket " + gexp.getMessage());
     }
     return sslSSocket ;
  }
  
  /**
   * Replaces the static store, so the change applies to every host instance and to all commands
   * handled after the call.
   */
  public void setSecurityTokensStoreAccess(SecurityTokensStoreAccess stsaccess)
  {
      OneFBNetAdapterHost.stsaccess = stsaccess;
  }
  
  public SecurityTokensStoreAccess getSecurityTokensStoreAccess()
  {
      return stsaccess;
  }
  
  public void setKeyStoreFileName(String keyStoreFileName)
  {
    this.keyStoreFileName = keyStoreFileName ;
  }
         
   public void setKeyStorePassword(String keyStorePassword)
   {
     this.keyStorePassword = keyStorePassword ;
   }
   
    public String getKeyStoreFileName()
    {
      return this.keyStoreFileName ;
    }
         
    public String getKeyStorePassword()
    {
      return this.keyStorePassword ;
    }
   
  /**
   * creates and starts the multicast listener on the default multicast port
   */
   public void createMulticastListener() throws IOException, UnknownHostException
   {
      // Uses port 6163, with the group taken from configuration or from the built-in default.
      createMulticastListener(6163);
   }

   public void createMulticastListener(int port) throws IOException, UnknownHostException
   {
     String group = null;
      try
      {
          // When there is no NetAdapter.MulticastGroup entry, the literal group below is used.
          group = OneFBNetUtil.getConfigInfo(ssOneWirePropertyFileName, "NetAdapter.MulticastGroup");
      }
      catch(OneWireIOException exp)
      {
          throw new IOException(exp.getMessage());
      }
      if(group == null)
      {
          group = "228.5.6.7";
      }
      createMulticastListener(port, group);
   }

   /**
    * this should take a port and create and start a thread to listen 
    * for connections
    */
   public void createMulticastListener(int port, String group) throws IOException, UnknownHostException
   {
      // Only the first call creates a listener; later calls do nothing while one exists.
      if(multicastListener == null)
      {
         // this holds the multicast response
         byte[] versionBytes = Convert.toByteArray(1);
         // The reply payload is the 4-byte SSL listen port followed by 0xFF, so this can only run
         // after the constructor has opened sslServerSocket.
         byte[] listenPortBytes = new byte[5];
         Convert.toByteArray(sslServerSocket.getLocalPort(), listenPortBytes, 0, 4);
         listenPortBytes[4] = (byte)0xFF;
 
         multicastListener = new MulticastListener(port, group, versionBytes, listenPortBytes);

         // The listener runs on its own thread, so this call returns at once; stopHost stops the
         // listener.
         new Thread(multicastListener).start();
      }
   }

   /**
    * Reads both answers through the shared stdin reader. A null from end of input is kept as is,
    * and run() rejects it.
    */
   private void getOWContainerPasswords() throws IOException
   {
      System.out.print("Please enter one wire container's read-write password: ");
      owContainerRWPassword = stdin.readLine() ;
      log.debug("ow container read-write password entered");
      System.out.print("Please enter one wire container's read-only password: ");
      owContainerROPassword = stdin.readLine() ;
      log.debug("ow container read-only password entered");
   }
   
   /**
    * At end of input the fields become null, and the constructor's check counts that as a failed
    * try.
    */
   private void getSSLKeyStoreFileNamePassword() throws IOException
   {
      System.out.print("Please enter SSL keystore fileName: ");
      keyStoreFileName = stdin.readLine() ;
      log.debug("keustore fileName entered : " + keyStoreFileName);
      System.out.print("Please enter keystore password: ");
      keyStorePassword = stdin.readLine() ;
      log.debug("keystore password entered");
   }
   
   /**
    * called when a client makes a connection
    * @param sock - the socket returned by the server socket
    */
   public void handleConnection(SSLSocket sock) throws IOException
   {
      SocketHandler sh = new SocketHandler(sock);

      if (singleThreaded)
      {
         sh.run();
      }
      else
      {
         Thread t = new Thread(sh);
         synchronized(hashHandlers)
         {
            hashHandlers.put(t, sh);
         }
         t.start();
      }
   }

   /**
    * shutdown the netadapter host
    */
   public void stopHost()
   {
      hostStopped = true;

      try
      {
         sslServerSocket.close();
      }
      catch (IOException ioe) {}

      // return when the thread has finished
      int i = 0;
      while (hostRunning && i++ < 100)
      {
         try
         {
            Thread.sleep(10);
         }
         catch (Exception e) {}
      }

      // loop through any thread handlers and shut them down
      if (!singleThreaded)
      {
         synchronized(hashHandlers)
         {
            // stopHandler only waits for each loop to finish. A handler sees hostStopped at its
            // next loop check, after its current read returns.
            Enumeration e = hashHandlers.elements();
            while (e.hasMoreElements())
            {
               ((SocketHandler)e.nextElement()).stopHandler();
            }
         }
      }


      if (multicastListener != null)
      {
         multicastListener.stopListener();

      }

      // release exclusive use of the adapter - just to be safe!
      adapter.endExclusive();
   }

   /**
    * main loop for the network adapter host
    */
   public void run()
   {
      hostRunning = true;
      boolean bPwdCaptured = false;
      int numTrys = 0;
      
      //get container passwords
      while(!bPwdCaptured && numTrys < 3)
      {
        try
        {
          getOWContainerPasswords();
          stsaccess.setContainerPasswords(owContainerRWPassword, owContainerROPassword, false);
        }
        catch(IOException ioexp)
        {
          log.error("Unable to capture container's read-write & read-only passwords, please try again",ioexp);
        }
        catch(OneFBSecurityStorageException ofexp)
        {
          log.error("Inavlid container's read-write & read-only passwords, please re-enter valid passwords",ofexp);
          owContainerRWPassword = null;
          owContainerROPassword = null;
        }
        // A rejected pair was set to null above, so it fails this test and uses up one of the
        // three tries.
        if(owContainerRWPassword != null && owContainerRWPassword.length() > 0 
        && owContainerROPassword != null && owContainerROPassword.length() > 0 )
        {
          bPwdCaptured = true;
        }
        numTrys++;
      }
      if(!bPwdCaptured)
      {
        log.error("Unable to get the correct one wire device's passwords, Please restart the server");
        System.exit(1);
      }
    
      // start an endless loop waiting for new connections
      while(!hostStopped)
      {
         SSLSocket sock = null;
         try
         {
            // accept blocks until a client connects or stopHost closes the socket. A failed accept
            // and a failed handshake both land in the catch, which closes any accepted socket; the
            // loop then continues.
            sock = (SSLSocket)sslServerSocket.accept();
            handleConnection(sock);
         }
         catch (IOException ioe1)
         {
            try
            {
               if (sock != null)
               {
                  sock.close();
               }
            }
            catch (IOException ioe2) {}
         }
      }

      // Tells stopHost, which polls this flag, that the accept loop has ended.
      hostRunning = false;
   }

   /**
    * contains the run() method of a socket handler
    */
   private class SocketHandler implements Runnable
   {
      // the connection used by the current socket handler
      private OneFBConnection conn;
       // when this is true the main handler loop is running
      private volatile boolean handlerRunning = false;

      /**
       * constructor for the socket handler thread class - here the socket 
       * conversation begins
       * @param sock - the SSL socket to handle
       */
      public SocketHandler(SSLSocket sock) throws IOException
      {
         //the connection is established at this point now!!!

         // set the timeout on the socket so that it does not wait indefinitely
         sock.setSoTimeout(timeoutInSeconds * 1000);
         // The output stream is buffered, so every reply needs an explicit flush before the client
         // can read it.
         conn = new OneFBConnection();
         conn.sslSocket = sock;
         conn.dis = new DataInputStream(conn.sslSocket.getInputStream());
         conn.dos = new DataOutputStream(new BufferedOutputStream(conn.sslSocket.getOutputStream()));

         // exchange version UID's
         if (!sendVersionUID(conn))
         {
            throw new IOException("send version failed");
         }

         // Challenge-response: an 8-byte random challenge is sent, and the client must answer with
         // an int holding the CRC16 of the shared secret continued over the challenge.
         byte[] chlg = new byte[8];
         rand.nextBytes (chlg);

         // send the challenge
         conn.dos.write(chlg);
         conn.dos.flush();

         // Starting from seed 0 and then using the secret's CRC as the seed for the challenge
         // gives one CRC over the secret followed by the challenge.
         int crc = CRC16.compute(netAdapterSecret, 0);
         crc = CRC16.compute(chlg, crc);

         int answer = conn.dis.readInt();
         if (answer != crc)
         {
            conn.dos.writeByte(-16);
            conn.dos.writeUTF("Client Authentication Failed");
            conn.dos.flush();

            // Because this throws, handleConnection never runs or registers the handler.
            throw new IOException("authentication failed");
         }

         // reply with success
         conn.dos.writeByte(-1);
         conn.dos.flush();
      }

      /**
       * Serves commands until the host stops or close() sets the socket to null. Any Throwable,
       * including end of stream when the client hangs up, closes the connection.
       */
      public void run()
      {
         handlerRunning = true;

         try
         {
            while(!hostStopped && conn.sslSocket != null)
            {
               processRequests(conn);
            }
         }
         // this catches socket closes and end of stream exceptions
         catch (Throwable t)
         {
            close(conn);
         }

         handlerRunning = false;
         // While the host is stopping, the entry is left in place for stopHost, which walks the
         // table.
         if (!hostStopped && !singleThreaded)
         {
            synchronized(hashHandlers)
            {
               hashHandlers.remove(Thread.currentThread());
            }
         }
      }

      /*
       * this will shut down the current socket handler - returns
       * when the main looop is complete
       */
      public void stopHandler()
      {
         // Waits at most 3000 sleeps of 10 ms, about 30 seconds, for the handler loop to end; it
         // does not interrupt a handler blocked on a read.
         int i = 0;
         int timeout = 3000;

         while (handlerRunning && i++ < timeout)
         {
            try
            {
               Thread.sleep(10);
            }
            catch (Exception e) {}
         }
      }
   }
   
   /**
    * Gets the adapter and creates the container through the shared store, then builds a
    * multithreaded host on the chosen port.
    */
   public static void main(String[] args) throws Exception, OneWireException, OneFBSecurityStorageException
   {
      DSPortAdapter adapter = stsaccess.getOWAdapterToUse();
      stsaccess.createOWContainerInstance();
      
      int port = OneFBNetAdapterConstants.DEFAULT_SSLPORT;
      String tmpPort = String.valueOf(port);
      String hoststr = OneFBNetUtil.getConfigInfo(ssOneWirePropertyFileName, "NetAdapter.host0");
      // The port after the last colon in NetAdapter.host0 replaces the default only when it is
      // above 1024. For example, host:6200 gives 6200 and host:80 keeps the default; a value with
      // no colon also keeps the default.
      int colon = hoststr.lastIndexOf(":");
      if (colon >= 0)
      {
          tmpPort = hoststr.substring(colon + 1);
      }
      int confPort = Integer.valueOf(tmpPort).intValue();
      if (confPort > 1024)
      {
          port = confPort;
      }
      
      // The constructor asks for keystore details on the console before anything is served.
      OneFBNetAdapterHost host = new OneFBNetAdapterHost(adapter, port, true);  // port, multithreaded
      host.createMulticastListener();
      System.out.println("Starting OneFBNetAdapter Host");
      // run() asks for the container passwords on this new thread before it accepts any
      // connection.
      new Thread(host).start();
   }

}
