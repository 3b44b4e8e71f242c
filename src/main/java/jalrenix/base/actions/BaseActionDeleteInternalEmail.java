/*
 * Replaces the row delete of the base action with flags on internal emails. Each selected email is
 * marked deleted by the receiver, the sender, or both, depending on whether the logged-in user is
 * its receiver or sender. Emails where the user is neither are left unchanged. Flags are written
 * in at most two batched updates, one per field.
 */
package jalrenix.base.actions;

import sellefen.util.VectorOfIntegers;

import jalrenix.base.BaseInternalEmail;
import jalrenix.base.client.BaseExplorer;

public class BaseActionDeleteInternalEmail extends BaseActionDelete
{
	protected void delete(Class classOfObjects, int[] idsToDelete)
	throws Exception
	{
		Object[] arEmail = (new BaseInternalEmail()).getObjects(idsToDelete);
		VectorOfIntegers vecDeletedBySender = new VectorOfIntegers();
		VectorOfIntegers vecDeletedByReceiver = new VectorOfIntegers();
		// arEmail[i] is paired with idsToDelete[i], so this relies on getObjects returning the
		// emails in the same order as the ids.
		for (int i=0; i<arEmail.length; i++)
		{
			BaseInternalEmail e = (BaseInternalEmail)arEmail[i];
			if (e.iReceiverUserPos == BaseExplorer.getLoggedUserId())
				vecDeletedByReceiver.add(idsToDelete[i]);
			if (e.iSenderUserPos == BaseExplorer.getLoggedUserId())
				vecDeletedBySender.add(idsToDelete[i]);
		}
		if (vecDeletedByReceiver.size() > 0)
		{
			BaseInternalEmail e = new BaseInternalEmail();
			e.bDeletedByReceiver = true;
			// Only the named field is written, so the prototype's other default values do not
			// overwrite the stored emails.
			e.update(vecDeletedByReceiver.getArray(), "bDeletedByReceiver");
		}
		if (vecDeletedBySender.size() > 0)
		{
			BaseInternalEmail e = new BaseInternalEmail();
			e.bDeletedBySender = true;
			e.update(vecDeletedBySender.getArray(), "bDeletedBySender");
		}
	}
}
