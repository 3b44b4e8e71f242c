/*
 * Checks each key request and hands back the password the client encodes with, and counts bytes,
 * connections and the last call per client IP in memory. The counters live in one shared table of
 * BaseIPSetting objects, filled lazily by getIPSetting and locked per object, and are written to
 * the database by serverIsStopped, which the constructor also schedules every minute. The same run
 * reloads each IP's block date, so isIpBlocked sees a changed block only after the next save.
 */
package jalrenix.base.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.as.server.ISocketProcessorListener;
import sellefen.as.server.SocketProcessor;
import sellefen.db.server.Database;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseClientDescription;
import jalrenix.base.BaseIPSetting;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseUser;
import jalrenix.base.client.BaseExplorer;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Listener of the server ports: checks the sign-in of a key request (user, password, expiry, IP and
 * computer filter, RSA token), blocks IPs and counts the traffic per IP (BaseIPSetting).
 */
public class BaseServerListener implements ISocketProcessorListener {
  /**
   * Shared by every listener instance, because the map is static.
   */
  private static Hashtable htIPWithSetting= new Hashtable(); //IP -> BaseIPSetting with the counters not saved yet

  public BaseServerListener(BaseInitialSettings settings, BaseClientDescription desc) {
    // The periodic save also refreshes dateBlockedUntil; a failed run is shown in the status and
    // the next run tries again.
    ThreadsPool.addPeriodicRunnable(new Runnable() { //save the counters and the console log
      public void run() {
        try {
          serverIsStopped();
        } catch (Throwable ex) {
          BaseExplorer.showStatus(ex);
        }
      }
    }, 60* 1000L);
  }

  private static BaseIPSetting getIPSetting(String sIP) throws Exception {
    // Locking the table makes two first requests from one IP share a single BaseIPSetting, so
    // neither loses the other's counts.
    synchronized (htIPWithSetting) {
      BaseIPSetting ip= (BaseIPSetting) htIPWithSetting.get(sIP);
      if (ip== null) {
        int iPos= BaseIPSetting.getBaseIPSettingId(sIP);
        ip= BaseIPSetting.getBaseIPSetting(iPos);
        ip.setId(iPos);
        htIPWithSetting.put(sIP, ip);
      }
      return ip;
    }
  }

  /**
   * Each read counts as a new connection; it stays in iNewConnectionCount until serverIsStopped
   * folds it into the stored total.
   */
  public void onReadFromIP(String sIP, byte[] arRequest) throws Exception {
    BaseIPSetting ip= getIPSetting(sIP);
    synchronized (ip) {
      ip.lReceivedBytes+= arRequest.length;
      ip.iNewConnectionCount++;
    }
  }

  public void onWriteToIP(String sIP, byte[] arAnswer, String sCall) throws Exception {
    BaseIPSetting ip= getIPSetting(sIP);
    synchronized (ip) {
      ip.lSentBytes+= arAnswer.length;
      ip.sLastCall= sCall;
    }
  }

  /**
   * Reads the cached date without the lock; a block ends as soon as the current time passes it.
   */
  public boolean isIpBlocked(String sIP) throws Exception {
    BaseIPSetting ip= getIPSetting(sIP);
    return ip.dateBlockedUntil!= null && ip.dateBlockedUntil.getTime()> System.currentTimeMillis();
  }

  /**
   * @param sKeyRequest "user-SYS_COMP-computer", "user" (server to server) or "user encodedToken" (RSA)
   * @return the password the client encodes the key with
   */
  public String getPassword(String sIP, String sKeyRequest) throws Exception {
    // Example: "clerk-SYS_COMP-PC7" gives user "clerk" and computer "PC7"; "clerk xyz" passes
    // "xyz" through ConnectionToServer.ende with "clerk" to get the token; a bare "clerk" leaves
    // both null.
    String sUser= sKeyRequest, sComputerName= null, sRsaToken= null;
    int iIndex= sKeyRequest.indexOf(ConnectionToServer.COMP_DELIMITER);
    if (iIndex> -1) {
      sUser= sKeyRequest.substring(0, iIndex);
      sComputerName= sKeyRequest.substring(iIndex+ ConnectionToServer.COMP_DELIMITER.length());
    } else if (sKeyRequest.indexOf(' ')> -1) {
      sUser= sKeyRequest.substring(0, sKeyRequest.indexOf(' '));
      sRsaToken= ConnectionToServer.ende(sKeyRequest.substring(sKeyRequest.indexOf(' ')+ 1), sUser);
    }
    // Server-to-server synchronisation signs in with the random key stored in the initial
    // settings, skipping every user check below.
    if (sUser.equals(Database.DB_SYNCHRONIZER)) return BaseInitialSettings.getInitialSettings().sDbSynchronizer;

    int iUserPos= BaseUser.getUserId(sUser);
    BaseUser user= BaseUser.getUser(iUserPos);
    // Only the password sign-in runs the full user check; the RSA path checks just the disabled
    // flag here and the token further down.
    if (sRsaToken== null) user.checkUserLogin();
    else if (user.bIsDisabled) throw new HandledException("Disabled user: "+ sUser);
    if (user.dateExpiresAt!= null && user.dateExpiresAt.getTime()< System.currentTimeMillis()) throw new HandledException("Expired user: "+ sUser);
    SocketProcessor.checkIP(user.sIPFilter, user.sName);
    if (Compiler.isSet(user.sComputerNameFilter)) { //comma separated beginnings of the allowed computer names
      boolean bAllowed= false;
      String[] arNames= Compiler.split(user.sComputerNameFilter, ",");
      // A request without a computer name never matches, so a user with a filter cannot sign in
      // server to server or by RSA. Example: filter "OFFICE, LAB" allows "LAB12" but not "HOME1".
      for (int i= 0; i < arNames.length; i++) if (sComputerName!= null && sComputerName.startsWith(arNames[i].trim())) bAllowed= true;
      if (!bAllowed) throw new HandledException("Connection from computer "+ sComputerName+ " is not allowed. User '"+ sUser+ "'");
    }
    if (sRsaToken!= null && !new BaseServer.RSAAuthenticator().isRSALoginCorrect(sUser, sRsaToken, BaseInitialSettings.getInitialSettings().sRsaAuthenticationUrl)) throw new HandledException("RSA login failed: "+ sUser);

    //---bookkeeping
    Date dateNow= new Date();
    BaseIPSetting ip= getIPSetting(sIP);
    ip.iLastUserPos= iUserPos;
    ip.dateLastConnection= dateNow;
    user.dateLastConnection= dateNow;
    user.update(iUserPos, "dateLastConnection");
    BaseClientDescription client= new BaseClientDescription();
    client.sName= sUser;
    client.sComputerName= sComputerName;
    // One description per user and computer pair: an existing one gets its IP and date updated,
    // else a new one is added.
    int[] arPos= client.search("sName= and sComputerName=");
    client.iIPSettingPos= ip.getId();
    client.dateLastConnection= dateNow;
    if (arPos.length== 0) client.add();
    else client.update(arPos[0], "iIPSettingPos,dateLastConnection");

    // With RSA the client encodes with the token itself, otherwise with the stored password.
    return sRsaToken!= null? sRsaToken: user.sPassword;
  }

  /**
   * saves the counters of the IPs and the console log (also called periodically)
   */
  public void serverIsStopped() throws Exception {
    // Copying the values under the table lock lets the saves run without blocking new IPs from
    // being added.
    Object[] arIPs;
    synchronized (htIPWithSetting) {
      arIPs= htIPWithSetting.values().toArray();
    }
    for (int i= 0; i < arIPs.length; i++) {
      BaseIPSetting ip= (BaseIPSetting) arIPs[i];
      synchronized (ip) {
        // Resetting the new count under the same lock as onReadFromIP keeps every read counted
        // exactly once.
        ip.iConnectionCount+= ip.iNewConnectionCount;
        ip.iNewConnectionCount= 0;
        ip.update("iConnectionCount,dateLastConnection,iLastUserPos,lReceivedBytes,lSentBytes,sLastCall");
        ip.dateBlockedUntil= BaseIPSetting.getBaseIPSetting(ip.getId()).dateBlockedUntil; //may be changed by a user
      }
    }
    BaseServer.saveLog();
  }
}
