/*
 * Hooks the database connection's add and update notifications. Each BaseObjectWithChilds passing
 * through is stamped with the current tracking user id before it is stored.
 */
package jalrenix.base.client;

import sellefen.db.client.DatabaseAdapter;

import jalrenix.base.BaseObjectWithChilds;

class ExplorerDatabaseListener extends DatabaseAdapter {
	final LoginKeyListener owner;
	ExplorerDatabaseListener(LoginKeyListener owner) {
		this.owner = owner;
	}

	public void addingObjects(int[] arPoses, Object[] arAddingObjects) throws Exception {
		for (int i = 0; i < arAddingObjects.length; i++) {
			// On add, both the creator and the last-changed user are set to the same id. Other
			// object types pass through unchanged.
			if (arAddingObjects[i] instanceof BaseObjectWithChilds) {
				((BaseObjectWithChilds)arAddingObjects[i]).iCreatorUserPos
						= ((BaseObjectWithChilds)arAddingObjects[i]).iLastChangedUserPos
						= BaseExplorer.iTrackingUserId;
			}
		}
	}

	public void updatingObjects(int[] arPos, Object[] arNewValues, String sFieldsToUpdate) throws Exception {
		// Only single-object updates are stamped. Batch updates keep their existing last-changed
		// user.
		if (arNewValues.length == 1 && arNewValues[0] instanceof BaseObjectWithChilds) {
			((BaseObjectWithChilds)arNewValues[0]).iLastChangedUserPos = BaseExplorer.iTrackingUserId;
		}
	}
}
