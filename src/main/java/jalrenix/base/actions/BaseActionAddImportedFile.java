/*
 * Preselects the default import description when a new imported file is shown on the form.
 */
package jalrenix.base.actions;

import jalrenix.base.BaseImportDescription;
import jalrenix.base.BaseImportedFile;

public class BaseActionAddImportedFile extends BaseActionAddEdit {

	protected void prepareObjectToShow(Object objectToShow) throws Exception  {
		super.prepareObjectToShow(objectToShow);	
		BaseImportDescription desc = new BaseImportDescription();
		desc.bIsDefault = true;
		int[] arIds = desc.search();
		// If there are several defaults, the first id found is used; with none, the field keeps
		// its value.
		if (arIds.length>0) {
			((BaseImportedFile)objectToShow).iImportDescriptionPos = arIds[0];
			refreshChangedValue("iImportDescriptionPos");
		}
	}
		
}
