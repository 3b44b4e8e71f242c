/*
 * Toggles the user's reduced-color display mode and saves it as the "colorDisabled" property. When
 * the class loads on a client, it applies the stored setting.
 */
package jalrenix.base.actions;

import jalrenix.base.BaseProperty;
import jalrenix.base.client.BaseExplorer;

public class BaseActionChangeColorMode implements IActionWithoutSelection {

	private static int iColorPropertyPos = 0;
	
	static {
		if (!BaseExplorer.bIsRunningOnServer) {
			try {BaseExplorer.setColorDisabled(isPropDisabled());}catch(Exception ex) {BaseExplorer.showStatus(ex);}
		}
	}

	private static void loadProperty() throws Exception {
		// On the server the lookup is skipped, so the id stays 0.
		if (iColorPropertyPos==0 && !BaseExplorer.bIsRunningOnServer) {
			iColorPropertyPos = BaseProperty.searchProperty("colorDisabled", BaseExplorer.getLoggedUserId(), 0);
		}
	}

	public void run() {
		try {
			// isPropDisabled is read first because it loads iColorPropertyPos, which the write on
			// the next line needs.
			boolean bDisabled = !isPropDisabled(); 
			BaseProperty.setPropertyValue(iColorPropertyPos, bDisabled + "");
			BaseExplorer.setColorDisabled(bDisabled);
			BaseExplorer.showStatus("Color mode changed");
		} catch (Exception ex) {
			BaseExplorer.showStatus(ex);
		}
	}
	
	private static boolean isPropDisabled() throws Exception {
		loadProperty();
		String sPropValue = BaseProperty.getProperty(iColorPropertyPos).sValue;
		// Only the exact text "true" counts as disabled; null or any other value means enabled.
		if (sPropValue!=null && sPropValue.equals("true")) return true;
		return false;
	}
	
}
