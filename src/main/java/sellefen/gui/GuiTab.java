package sellefen.gui;

import sellefen.gui.controls.GuiTabControl;
import sellefen.gui.controls.GuiTabMenu;
import sellefen.util.ThreadsPool;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Eine dynamische Reiter-Implementierung.
 */
public final class GuiTab extends GuiContainer implements IGuiTab {
	/**
	 * The UID is the length of the class name plus a constant: "sellefen.gui.GuiTab" has 17
	 * characters, giving 2569740. Renaming or moving the class changes it, so stored instances no
	 * longer deserialize.
	 */
	static final long serialVersionUID = GuiTab.class.getName().length() + 2569723; 

	/** Die Controls, aus der der Reiter besteht. */
	GuiTabControl control;
	
	/** Hashtable mit den Paaren aus Reiter- und Inhalts-Container. */
	private Hashtable htHeaderPanelsWithContentPanels;
	
	/** <code>true</code>, sobald der periodische Thread zum Aufbereiten der Reiter gestartet ist. */
	transient boolean bThreadIsRunning;
	
	/** Das zuletzt ausgewaehlte Reiterelement. */
	private IGuiContainer curSelectedHeaderElement;
	
	/** Der Listener, der informiert wird, wenn der Reiter wechselt. */
	private transient IGuiTabListener listener;
	
	/**
	 * Erstellt einen Reiter.
	 */
	private GuiTab() {
		// Controls-Objekt holen
		control = (GuiTabControl) DesignerGuiFrame.getGuiContainer(GuiTabControl.class);
		// Maps each header element to its content container. prepareTabs replaces the whole table
		// on every run.
		htHeaderPanelsWithContentPanels = new Hashtable<IGuiContainer, IGuiContainer>();
		bThreadIsRunning = false; 
		((IDesignable)control.panHeader).setLocked(true);
		
		// und die Controls dem Container (this) hinzufuegen
		add((IGuiContainer) control);
	}
	
	/**
	 * Leaves a 1-pixel border around the controls. Every content panel gets the space the header
	 * does not take. A header wider than tall lies horizontally: with control 200x100 and header
	 * 200x20 at y 0, content is 200x80 at y 20. At any other y the content starts at 0.
	 */
	public void doLayout() {
		control.setLocation(1, 1);
		control.setSize(getSize().width - 2, getSize().height - 2);
		Enumeration e = htHeaderPanelsWithContentPanels.elements();
		for (; e.hasMoreElements(); ) {
			// Alle Contentpanels an die gleiche Groesse anpassen
			Component curContentPanel = (Component) e.nextElement();
			// A header taller than wide is treated as a vertical strip, and content is shifted
			// right of it only when it sits at x 0.
			if (control.panHeader.getSize().width > control.panHeader.getSize().height) {
				curContentPanel.setSize(control.getSize().width, 
						control.getSize().height - control.panHeader.getSize().height);
				curContentPanel.setLocation(0, 
						control.panHeader.getLocation().y == 0 ? control.panHeader.getSize().height : 0);
			}
			else {
				curContentPanel.setSize(
						control.getSize().width - control.panHeader.getSize().width, control.getSize().height);
				curContentPanel.setLocation(
						control.panHeader.getLocation().x == 0 ? control.panHeader.getSize().width : 0, 
								0);
			}
		}
		control.panBase.doLayout();
		super.doLayout();
	}
	
	public String getWrappingInterface() {
		return IGuiTab.class.getName();
	}

	public static IGuiTab createTab() {
		return new GuiTab();
	}

	/**
	 * The listener is informed on every call, also when the same tab is selected again.
	 */
	public void setSelectedTab(IGuiContainer panHeaderElement) {
		if (panHeaderElement != curSelectedHeaderElement) {
			// nicht das gleiche Reiterelement selektiert?
			if (curSelectedHeaderElement != null) {
				// wenn ja, altes Element deselektieren
				inactivateHeaderElement(curSelectedHeaderElement);
				// altes Inhaltspanel verstecken
				Object o = htHeaderPanelsWithContentPanels.get(curSelectedHeaderElement);
				if (o != null) ((IGuiContainer)o).setVisible(false);
			}
			
			// neues Reiterelement aktivieren
			curSelectedHeaderElement = panHeaderElement;
			curSelectedHeaderElement.setSelected(true);
	    	// The selected header is drawn with transparency 0, inactive ones with 80.
	    	setImageTransparencyRecursively(curSelectedHeaderElement, 0);
			// zugehoeriges Inhaltspanel anzeigen
			Object o = htHeaderPanelsWithContentPanels.get(curSelectedHeaderElement);
			if (o != null) ((IGuiContainer)o).setVisible(true);
		}
		if (listener != null) listener.selectedTabChanged(panHeaderElement);
	}
	
	private static void inactivateHeaderElement(IGuiContainer contHeaderElement) {
		contHeaderElement.setSelected(false);
		setImageTransparencyRecursively(contHeaderElement, 80);
	}
	
	public void addItemsToPopupMenu(final GuiPopupMenu popup) {
		super.addItemsToPopupMenu(popup);
		
		final GuiTabMenu menu = (GuiTabMenu) DesignerGuiFrame.getGuiContainer(GuiTabMenu.class);

		menu.butDesign.addListener(new MouseAdapter() {
        	public void mouseReleased(MouseEvent event) {
        		popup.setMenuVisible(false);
            	
    			DesignerGuiFrame.openDesignerFrame(control.panBase);
    			// The flag keeps one instance from registering more than one periodic prepareTabs
    			// task. Being transient, it is false again after deserialization.
    			if (!bThreadIsRunning) ThreadsPool.addPeriodicRunnable(new Runnable() {
    				public void run() {
    					prepareTabs();
    				}
    			}, 500);
    			bThreadIsRunning = true;
            }
		});
		
		popup.addMenuItem(menu);
	}
	
	/**
	 * Rebuilds the header-to-content table from the headers currently in panHeader. Visible new
	 * headers get a hidden content container sized to panBase; known ones keep theirs. Whatever is
	 * left in the old table belongs to vanished headers.
	 */
	final void prepareTabs() {
		Component[] childs = control.panHeader.getComponents();
		// temporaere Hashtable fuer die neue Zuordnung von Reiter- und Inhalts-Containern
		Hashtable htTemp = new Hashtable<IGuiContainer, IGuiContainer>();
		for (int i = 0; i < childs.length; i++) {
			if (childs[i] instanceof IGuiContainer) {
				final IGuiContainer curChild = (IGuiContainer) childs[i];
				setListenerRecursively(curChild, 
						new MouseAdapter() {
							public void mousePressed(MouseEvent event) {
								setSelectedTab(curChild);
							}
						});
				curChild.setListener(new ComponentAdapter() {
					public void componentHidden(ComponentEvent ev) {
						// When the selected header is hidden, the first other header of the
						// snapshot taken at this run becomes selected.
						if (getSelectedTabHeader() == curChild) {
							for (int j = 0; j < childs.length; j++) {
								if (childs[j] != curChild) {
									setSelectedTab((IGuiContainer)childs[j]);
									return;
								}
							}
						}
					}
				});
				
				// Inhalts-Container bei der temporaeren Hashtable registrieren
				Object o = htHeaderPanelsWithContentPanels.get(curChild);
				// An invisible header without content gets none, so getContentPanel returns null
				// for it.
				if (o == null && curChild.isVisible()) {
					IGuiContainer cont = GuiContainer.createContainer();
					cont.setBackground(control.panBase.getBackground());
					cont.set3D(false);
					cont.setLocation(0, 0);
					cont.setVisible(false);
					htTemp.put(curChild, cont);
					control.panBase.add(cont);
					cont.setSize(control.panBase.getSize().width, control.panBase.getSize().height);
				}
				else {
					// Removing the kept entries leaves only orphaned content panels in the old
					// table, which are then removed from panBase.
					if (o != null) htTemp.put(curChild, o);
					// aus der bisherigen Hashtable loeschen
					htHeaderPanelsWithContentPanels.remove(childs[i]);
				}
				
				if (!curChild.getSelected()) {
					// nicht ausgewaehlte Reiterelemente inaktiv darstellen
					inactivateHeaderElement((IGuiContainer) childs[i]);
				}
			}
		}
		
		// alle nicht mehr zugeordneten Inhaltspanels aus panBase entfernen
		Enumeration e = htHeaderPanelsWithContentPanels.elements();
		for (; e.hasMoreElements(); ) control.panBase.remove((IGuiContainer)e.nextElement()); 
		htHeaderPanelsWithContentPanels = htTemp;
	}

	/**
	 * Bereitet die Reiter neu auf.
	 */
	public void validateObject() {
		// Without controls there are no headers to prepare.
		if (control == null) return;
		
		prepareTabs();
		
		if (control.getComponentCount() > 0) {
			// Verpackung: Kompilierdaten werden nicht benoetigt
			((IDesignable)control.getComponent(0)).setClassToCompile(null);
		}
	}
	
	/**
	 * Liefert die zu speichernden Controls ohne das Basis-Panel der Inhalte.
	 *  
	 * @return Zu speichernde Controls.
	 */
	public Vector getControlsToSave() {
    	Vector vecControls = super.getControlsToSave();
    	// The content base panel is not saved with the other controls.
    	vecControls.removeElement(control.panBase);
    	return vecControls;
	}
	
	/**
	 * headerPanel must already have a content panel. The new panel takes over the old one's
	 * visibility, so the shown tab stays shown.
	 */
	public void setContentPanel(IGuiContainer headerPanel, IGuiContainer contentPanel) {
		// Hash aktualisieren
		IGuiContainer oldPan = (IGuiContainer)htHeaderPanelsWithContentPanels.get(headerPanel);
		contentPanel.setVisible(oldPan.isVisible());
		control.panBase.remove(oldPan);
		control.panBase.add(contentPanel);
		htHeaderPanelsWithContentPanels.put(headerPanel, contentPanel);
		doLayout();
	}
	
	/**
	 * Only one listener is held; a later call replaces the earlier one.
	 */
	public void addTabListener(IGuiTabListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Liefert den zu dem Reiter-Element gehoerenden Content-Bereich zurueck.
	 * Liefert <code>null</code>, falls der angegebene Tab kein Content-Panel besitzt.
	 * 
	 * @return Zum Reiter-Element gehoeriger Inhalts-Container.
	 */
	public IGuiContainer getContentPanel(IGuiContainer headerPanel) {
		return (IGuiContainer)htHeaderPanelsWithContentPanels.get(headerPanel);
	}
	
	public IGuiContainer getSelectedTabHeader() {
		return curSelectedHeaderElement;  
	}
	
	public Dimension getPreferredSize() {
		return getSize();
	}
	
	public IGuiContainer getHeaderPanel() {
		return control.panHeader;
	}
}
