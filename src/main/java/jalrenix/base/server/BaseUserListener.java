/*
 * Checks BaseUser records and runs a background task every minute. Before adds and updates, it
 * rejects passwords of one to five characters. After deletes, it hands the removed positions to
 * BaseActionReorganize.reorganizeUser. The periodic task disables expired users. When geolocation
 * is on in BaseInitialSettings, it also gives IP settings without a location a BaseIPLocation and
 * a host name.
 */
package jalrenix.base.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.db.client.IDatabase;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.ThreadsPool;

import jalrenix.base.BaseIPLocation;
import jalrenix.base.BaseIPSetting;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseUser;
import jalrenix.base.actions.BaseActionReorganize;
import jalrenix.base.client.BaseExplorer;

import java.net.InetAddress;
import java.util.Date;

public class BaseUserListener extends BaseObjectWithChildsListener {

    static{
        // periodically disables expired users and resolves locations of IP settings
        ThreadsPool.addPeriodicRunnable(new Runnable(){
            public void run(){
                // Any exception, such as a malformed reply or a failed lookup, ends the current
                // run at the catch. The remaining addresses wait for the next run.
                try{
                    BaseUser.disableExpiredUsersAndCreateBrokenAccountLogs();
                    int[] arPos;
                    if (BaseInitialSettings.getInitialSettings().bIsGeolocationOn) {
                        BaseIPSetting ipSetting = new BaseIPSetting();
                        // The template's fields supply the search values, so iConnectionCount is
                        // compared against 1.
                        ipSetting.iConnectionCount=1;
                        arPos=ipSetting.search("iIpLocationPos and sIP! and iConnectionCount>","");
                        if (arPos.length>0) {
                            IDatabase dbIpSetting=IDatabase.Factory.getDatabase(BaseIPSetting.class);
                            String[] arIp=(String[])dbIpSetting.getArrayFromPositions("sIP",arPos);
                            ConnectionToServer.URLByteSender sender=ConnectionToServer.URLByteSender.
                                getURLByteSender("http://api.ipinfodb.com");
                            String sReply;
                            for (int i=0;i<arPos.length;i++){
                                int iLocationPos=0;
                                // Private and loopback addresses map to the "private ip" location
                                // without any network request.
                                if (arIp[i].startsWith("10.")||arIp[i].startsWith("127.0.0.1")||
                                    arIp[i].startsWith("192.168")||
                                    arIp[i].matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*"))
                                    iLocationPos=BaseIPLocation.getLocationPos("private ip",0);
                                else{
                                    sReply=new String(sender.sendBytes(null,
                                        "/v3/ip-city/?key=YOUR_API_KEY&ip="+
                                        arIp[i]));
                                    if (sReply.startsWith("OK;")){
                                        // country follows the fourth separator, city the sixth
                                        int iIndexOfPoint=-1;
                                        for (int k=0;k<4;k++)
                                           iIndexOfPoint=sReply.indexOf(";",iIndexOfPoint+1);
                                        int iNextIndex=sReply.indexOf(";",iIndexOfPoint+1);
                                        String sCountry=sReply.substring(iIndexOfPoint+1,iNextIndex).trim();
                                        iIndexOfPoint=sReply.indexOf(";",iNextIndex+1);
                                        String sCity=sReply.substring(iIndexOfPoint+1,
                                                sReply.indexOf(";",iIndexOfPoint+1)).trim();
                                        int iCountryPos=0;
                                        // With no country, the city is looked up under parent 0.
                                        if (Compiler.isSet(sCountry))
                                                iCountryPos=BaseIPLocation.getLocationPos(sCountry,0);
                                        iLocationPos=BaseIPLocation.getLocationPos(sCity,iCountryPos);
                                    }else
                                        if (sReply.indexOf("ERROR")==-1)
                                            throw new HandledException("Invalid answer form IP locator: "+sReply);
                                }

                                ipSetting=new BaseIPSetting();
                                ipSetting.iIpLocationPos=iLocationPos;
                                // The host name comes from a reverse lookup of the stored IP and
                                // is written together with the location.
                                InetAddress addr=InetAddress.getByName(arIp[i]);
                                ipSetting.sHostname=addr.getHostName();
                                ipSetting.update(arPos[i],"iIpLocationPos,sHostname");

                            }
                        }
                    }


                }catch(Exception ex){BaseExplorer.showStatus(ex);}
            }
        },60*1000);
    }

    BaseUserListener()throws Exception{
        super(BaseUser.class);
    }

    public void updatingObjects(int[] arPos, Object[] arNewValues, String sFieldsSetToDefault) throws Exception {
        super.updatingObjects(arPos, arNewValues, sFieldsSetToDefault);
        checkPassword(arNewValues);
    }

    public void addingObjects(int[] positions, Object[] objects) throws Exception {
        super.addingObjects(positions, objects);
        checkPassword(objects);
    }

    private void checkPassword(Object[] arUsers)throws Exception{
        for (int i=0;i<arUsers.length;i++){
            BaseUser curUser=(BaseUser)arUsers[i];
            // Null or empty passwords pass; "abc" fails and "abcdef" passes. The exception aborts
            // the whole add or update.
            if (curUser.sPassword!=null&&curUser.sPassword.length()>0&&curUser.sPassword.length()<6)
                throw new HandledException("Password must have at least 6 character");
        }
    }

    public void deletedObjects(int[] arPos) throws Exception {
        super.deletedObjects(arPos);
        // Passes a zero-filled array with one entry per deleted position.
        BaseActionReorganize.reorganizeUser(arPos,new int[arPos.length]);
    }

}
