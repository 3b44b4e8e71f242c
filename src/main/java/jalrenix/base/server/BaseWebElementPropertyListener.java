package jalrenix.base.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.util.Compiler;

import jalrenix.base.BaseAttribute;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Turns shorthand function values of web element attributes into Java statements on requestProp;
 * other values pass through as the base listener returns them, trimmed if set.
 */
public class BaseWebElementPropertyListener extends BaseObjectWithChildsListener {

    public BaseWebElementPropertyListener(Class cl)throws Exception{
        super(cl);
    }

    protected String getFunctionValue(BaseAttribute attr,int iPos) throws Exception {
        String s=super.getFunctionValue(attr,iPos);
        if (Compiler.isSet(s)){
            s=s.trim();
            // "@name" reads a request property, "&k=v&..." sets request properties
            if (s.startsWith("@"))
                return new StringBuffer("requestProp.getProperty(\"").append(s.substring(1).trim())
                    .append("\")").toString();
            if (s.startsWith("&")){
                String sToReturn="";
                    Properties prop =
                        ConnectionToServer.getProperties(s,"&");
                    // Properties enumerates keys in hash order, not input order, so the
                    // setProperty lines may come out in any order.
                    for (Enumeration e=prop.keys();e.hasMoreElements();){
                        String sKey=(String)e.nextElement();
                        String sValue=prop.getProperty(sKey);
                        sToReturn+="requestProp.setProperty(\""+sKey.trim()+"\",\""+sValue.trim()+"\");"+Compiler.NEW_LINE;
                    }


                return sToReturn+"return null;";
            }
        }
        return s;
    }
}
