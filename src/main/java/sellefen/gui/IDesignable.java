package sellefen.gui;

import java.util.Vector;

/**
 * Schnittstelle fuer das Designen von Containern.
 */
public interface IDesignable {
	/**
	 * Liefert eine Kopie des Containers.
	 * 
     * @return Kopie des Containers.
	 */
	IGuiContainer getCopy();
	
	/**
    * Liefert den aktuellen Namen des Objekts.
    * 
    * @return Name des Objekts.
	 */
	String getName();

	/**
    * Setzt den aktuellen Namen des Objekts.
	 * 
	 * @param sName Neuer Name des Objekts.
	 */
	void setName(String sName);
	
	/**
	 * Liefert den Namen der Schnittstellen-Klasse der aktuellen Instanz zurueck.
	 * 
	 * @return Schnittstelle auf das Objekt.
	 */
	String getWrappingInterface();

	/**
	 * Setzen, ob Container (mit Uebergabe von <code>true</code>) als ganzes verriegelt sein soll.
	 * Freistellen von verriegelt mit <code>false</code>.
	 * 
	 * @param bLocked Neuer Verriegelungszustand.
	 */
	void setLocked(boolean bLocked);
	
	/**
	 * Liefert den Verriegelungszustand des Objekts.
	 * 
	 * @return <code>true</code>, falls das Objekt verriegelt ist.
	 */
	boolean getLocked();

	/**
	 * Den zu kompilierenden Code setzen.
	 * 
	 * @param sCompileCode Java-Code.
	 */
	void setClassToCompile(String sCompileCode);
	
	/**
	 * Liefert die zu speichernden Container.
	 * 
     * @return Vektor mit den zu speichernden Containern.
	 */
	Vector getControlsToSave();
	
	/**
	 * Der zu kompilierende Code.
     * 
     * @return Compilercode als Java-Quellcode.
	 */
	String getClassToCompile();

	
	/**
	 * Setzt den anzuzeigenden Java-Code.
	 * 
     * @param sCompileCode Compilercode als Java-Quellcode.
	 */
	void setClassToShow(String sCompileCode);
	
	/**
	 * Liefert den anzuzeigenden Java-Code.
	 *
	 * @return Java-Code.
	 */
	String getClassToShow();

	/**
	 * Kopiert Eigenschaften eines vorhandenen Controls in das aktuelle Objekt.
	 * 
	 * @param ctrl Control, dessen Parameter uebernommen werden sollen.
	 */
	void copyProperties(IGuiContainer ctrl);

	/**
	 * Fuegt dem <code>menu</code> Menueeintraege hinzu.
	 * 
	 * @param menu Das Contextmenue.
	 */
	void addItemsToPopupMenu(GuiPopupMenu menu);
}
