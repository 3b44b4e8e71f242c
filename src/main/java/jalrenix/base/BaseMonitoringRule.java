/*
 * A stored monitoring rule: the period, receivers, mail subject and body, the condition, the
 * action, and flags saying whether adding, editing or deleting should trigger it. It is loaded by
 * position through the inherited database access. Transient fields hold runtime state that is
 * never serialized: the resolved rule implementation, the split receiver lists and per-receiver
 * condition results. isEdit tells whether a given edit should fire the rule. getFormula fetches
 * the IBaseMonitoringRule implementation for a position, either from the server-side listener or
 * over RMI.
 */
package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;

import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseObjectWithChildsListener;

public final class BaseMonitoringRule extends BaseObjectWithChilds {

    public int iPeriodSec;
    public String sReceiver;
    public int iNumber;
    public String sAction;
    public String sBody;
    public String sSubject;
    public String sCondition;
    public boolean bOnlyOnChange;
    public String sComment;
    public boolean bOnDeleting;
    public boolean bOnEditing;
    public boolean bOnAdding;
    public int iAttributePos;
    public int iTreeItemPos;

    private static final long serialVersionUID = 1361981006L;

    public transient IBaseMonitoringRule rule;

    public transient String[] arExternalReceiverEmails;
    public transient int[] arInternalReceiverUserPos;
    public transient boolean[] arConditionWasMet;

    /**
     * Field name of the watched attribute, looked up once by isEdit and then reused for the life
     * of this object; changing iAttributePos afterwards does not refresh it.
     */
    private transient String sAttrFieldName;

    public static BaseMonitoringRule getBaseMonitoringRule(int iPos) throws Exception {
        return (BaseMonitoringRule) new BaseMonitoringRule().getObject(iPos);
    }

    /**
     * Returns true only when bOnEditing is set; an iAttributePos of 0 means any edit counts,
     * otherwise the edit counts only if DatabaseConnection.fieldIsSet finds the attribute's field
     * name in sFieldsSetToDefault.
     */
    public boolean isEdit(String sFieldsSetToDefault) throws Exception {
        if (bOnEditing) {
            if (iAttributePos == 0) return true;
            if (sAttrFieldName == null) {
                sAttrFieldName = BaseAttribute.getAttribute(iAttributePos).sFieldName;
            }
            return DatabaseConnection.fieldIsSet(sAttrFieldName, sFieldsSetToDefault);
        }
        return false;
    }

    // --------------------------------------------------------------------------- //

    public static IBaseMonitoringRule getFormula(int iPos) throws Exception {
        // On the server the implementation instance comes straight from the database listener; on
        // a client the position is sent synchronously over the RMI client of BaseExplorer's
        // connection.
        if (BaseExplorer.bIsRunningOnServer) {
            return (IBaseMonitoringRule) ((BaseObjectWithChildsListener) IDatabase.Factory.getDatabase(BaseMonitoringRule.class).getListener()).getFunctionClassInstance(iPos);
        }
        return (IBaseMonitoringRule) BaseExplorer.getDbConn().getRMIClient(BaseMonitoringRule.class).callSynchron("", new Integer(iPos));
    }

    // --------------------------------------------------------------------------- //

    public interface IBaseMonitoringRule {

        String getReceivers(Object obj) throws Exception;
        String getBody(Object obj) throws Exception;
        String getSubject(Object obj) throws Exception;

        void onAction(Object obj) throws Exception;
        boolean isConditionMet(Object obj) throws Exception;

    }

}
