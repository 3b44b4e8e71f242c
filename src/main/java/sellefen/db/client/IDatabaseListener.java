/*
 * Declares callbacks fired around database changes and reads. Events come in paired present and
 * past tense forms for adding, updating, deleting and getting objects by position, plus
 * getFunctionClassInstance for a parent position. DatabaseAdapter supplies empty defaults.
 */
package sellefen.db.client;

public interface IDatabaseListener {
	public void addingObjects(int[] arPositions, Object[] arObjects) throws Exception;
	public void addedObjects(int[] arNewPositions) throws Exception;
	public void updatingObjects(int[] arUpdatedPositions, Object[] arOldValues, final String sFieldsToUpdate) throws Exception;
	public void updatedObjects(int[] arUpdatedPositions, Object[] arOldValues, final String sFieldsToUpdate) throws Exception;
	public void deletingObjects(int[] arDeletedPositions) throws Exception;
	public void deletedObjects(int[] arDeletedPositions) throws Exception;
	public Object getFunctionClassInstance(int iParentPosition) throws Exception;
	public void gettingObjects(int[] arSearchPositions) throws Exception;
	public void gotObjects(int[] arSearchPositions, Object[] arResultValues) throws Exception;
}
