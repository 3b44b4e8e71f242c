package sellefen.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**<h2>GUI Combo Box</h2>
*	Holds an array of objects which can be changed through a combo box
*	See {@linkplain sellefen.gui.IGuiComboBox IGuiComboBox}.<br>
*	As internal component it uses a GUI table. */
public final class GuiComboBox extends GuiTextComponent 
													  implements IGuiComboBox, 
																    IGuiTableRenderer, 
																    GuiPopupMenu.IMenuItemProvider {
	//-------------------------------- PUBLIC: ---------------------------------
	
   //Classes:
   //--------
   /**The serial Version UID.
    */
   static final long serialVersionUID=GuiComboBox.class.getName().length()+5824653;
        
   //Methods:
   //--------	
   /**Creates a new instance of this component.
	 */
   public static IGuiComboBox createComboBox() {
   	GuiComboBox combo=new GuiComboBox();
   	combo.setBackground(new Color(255,255,230));
   	return combo;
   }
   
	/* Overridden method of GuiContainer. */
	public String getWrappingInterface() {
		return IGuiComboBox.class.getName();
	}
   
   //-------------------------------- PROTECTED: ------------------------------

   //Attributes:
   //-----------
	transient IGuiTable table;

   private transient Object[] arObjects;
   private transient int iSelPos=-1;
   
   //Methods:
   //--------
   /**Updates the displayed text on the basis of the currently selected item.
 	 */
   final void updateSelectedText() {
   	// Set through setContentValidation(false), which stops typed text being matched to an item.
   	if(!bSkipUpdateText) {//skip if the content validation is disabled
   		if(table.getIdsCount()==0)
   			setText("");
   		else {
   			int iPosToSelect;
   			String sCurText=getText();
   			iPosToSelect=table.getFirstSelectedId();
   			//If nothing is selected or a selected line doesn't match to that what is currently
            //shown -> search for the best matching text from the rows:
   			if(iPosToSelect==-1 || !getTranslated(arObjects[iPosToSelect].toString()).equals(sCurText)) 
   				for(int i=0;i<arObjects.length;i++)
   					if(sCurText.length()==0&&!sellefen.util.Compiler.isSet(arObjects[i].toString())
   					   ||sCurText.length()>0&&getTranslated(arObjects[i].toString()).toLowerCase().startsWith(sCurText.toLowerCase())) {
							iPosToSelect=i;
							break;	
   					}
			// Does not select a position the table has no row for.
			if(iPosToSelect>-1 && table.getIdsCount()>iPosToSelect)
				setSelectedPosition(iPosToSelect);
			// Replaces the typed text with the full selected item, or with the old selection if
			// nothing matched.
			updateText();
   		}	
   	}
   }
   
   private transient boolean bSkipUpdateText=false;
   /* Overridden method of IGuiComboBox. */
   public void setContentValidation(boolean bValidate) {
   	bSkipUpdateText=!bValidate;
   }
   
   /**Adds all necessary event listener to the Combo Box and to its table.
 	 */
   private void addListeners() {
   	//----------- focus and key listeners --------------
   	addListener(new FocusAdapter() {
   		public void focusLost(FocusEvent e) {
   			updateSelectedText();
   		}
   	});
   	addListenerRecursively(this, new KeyAdapter() {
   		public void keyPressed(KeyEvent e) {
   			// Ctrl+Down and Ctrl+Up move the selection by one row, and Enter commits the typed
   			// text. All three work only in single-line mode.
   			if(isControlDown()&&e.getKeyCode()==KeyEvent.VK_DOWN&&!getMultiline()) 
   				table.shiftSelection(1);
   			else if(isControlDown()&&e.getKeyCode()==KeyEvent.VK_UP&&!getMultiline()) 
   				table.shiftSelection(-1);
   			else if(e.getKeyCode()==KeyEvent.VK_ENTER&&!getMultiline()) 
   				updateSelectedText();
   		}
   	});
	   
   	//----------- table selection listener ---------
		table.addListener(new GuiTableAdapter() {
			public void selectionChanged(IGuiContainer cont) {
				// Table selection reaches the combo box only while it is editable.
				if(getEditable()) setSelectedPosition(table.getFirstSelectedId());
			}
			public void onAction(IGuiTable table, int iPos, IGuiContainer source) {
	   		hidePopup();
	   		requestFocus();
	   		if(bTouchScreenMode) VirtualKeyboardWrapper.closeKeyboard();
			}
		});
   }
   
   /* Overridden method of GuiContainer. */
	public void setEnabled(boolean b) {
   	super.setEnabled(b);
   	hidePopup();
	}
   
   /* Overridden method of GuiContainer. */
   public void doLayout() {
   	super.doLayout();
   	// Each list row is 2 pixels shorter than the combo box.
   	if(table!=null)
   		table.getTemplateRow().setSize(table.getTemplateRow().getSize().width,getSize().height-2);
   }
   
   
   /**Hides the popup menu if it is visible.
    */
   private void hidePopup() {
		GuiPopupMenu.closeMenu(this);
   }
   
   /* Overridden method of GuiContainer. */
   public void validateObject() {
   	super.validateObject();
   	iSelPos=-1;
   	table=GuiTable.createTable();
   	if(bTouchScreenMode)
   	   table.setScrollbarSize(30);
		table.getRowParent().getComponent(0).setSize(0,18);
   	table.setSelectionMode((byte)1);
   	// Starts empty so later array reads never see null.
   	arObjects=new Object[0];
   	table.setRenderer(this);
   	addListeners();
   	doLayout();
   	table.getRowParent().setLocation(0,0);
   	table.getTemplateRow().setFont(getFont());
   	setBackground(getBackground());
   	setForeground(getForeground());
   	GuiPopupMenu.setPopupMenuOwner(this,this,null,(byte)3);
   }
   
	//----- ATTRIBUTES: --------
	private transient Color oldForegroundCol=getForeground();
	
	/* Overridden methd of IGuiComboBox */
	public void setObjects(Object[] arNew) {
		// Compares element by element with equals. Equal content keeps the current selection, but
		// an empty array always resets.
		boolean bContentIsEqual=arNew.length==arObjects.length;
		for(int i=0;bContentIsEqual&&i<arNew.length;i++) bContentIsEqual=arNew[i].equals(arObjects[i]);
		if(!bContentIsEqual||arNew.length==0) {
			arObjects=arNew;
			int[] arPos=new int[arObjects.length];
			for(int i=0;i<arPos.length;i++) arPos[i]=i;
   		table.setIds(arPos);
			setSelectedPosition(-1);
			// With fewer than two items the box turns gray and read-only, and the previous color
			// is kept. A single item is selected at once.
			if(arNew.length<2) {
				if(getEditable()&&!getForeground().equals(Color.gray)) {
					oldForegroundCol=getForeground();
					setForeground(Color.gray);
					setEditable(false);
				}
				if(arNew.length>0) setSelectedPosition(0);
			}
			else if(oldForegroundCol==null) 
					setForeground(COLOR_OF_FOREGROUND);
			else {
				setForeground(oldForegroundCol);
				setEditable(true);
				oldForegroundCol=null;
			}
		}
	}
   
   /* Overridden method of IGuiComboBox. */
   public int getSelectedPosition() {
   	return iSelPos;
   }
   
   /**Updates the text of the combo box on the basis of the current
    * selected position.
 	 */
   private void updateText() {
   	// An out-of-range position shows empty text.
   	super.setText(iSelPos>-1&&iSelPos<arObjects.length?""+arObjects[iSelPos]:"");
   }
   
   /* Overridden method of IGuiComboBox. */
   public void setSelectedPosition(int iPos) {
   	// Selecting the same position again does nothing, so listeners are not notified twice.
   	if(iPos!=iSelPos) {
   		iSelPos=iPos;
   		updateText();
   		setCaretPosition(getText().length());
  			table.setSelectedId(iPos);
   		notifySelectionListeners();
   	}
   }
   
   /* Overridden method of IGuiComboBox. */
   public Object[] getObjects() {
   	return arObjects;
   }

	/* Overridden method of IGuiComboBox. */
	public Vector getControlsToSave() {
		Vector vec=new Vector();
		// Only combo boxes with a non-blank name are saved.
		if(!getName().trim().equals("")) vec.addElement(this);
		return vec;
	}
	
	/* Overridden method of Component. */
	public void setBackground(Color col) {
		if(table!=null) table.setBackground(col);
		super.setBackground(col);
	}
	
	/* Overridden method of Component. */
	public void setForeground(Color col) {
		if(table!=null) table.setForeground(col);
		super.setForeground(col);
	}
   
   /**Combo box implementation of IGuiTableRenderer. Writes the text of
    * the object into the row.
    */
	public void render(IGuiContainer panRow, IGuiTable table, int iId) {
		setDictionaryRecursively(panRow,propDictionary,false);
		panRow.setRollover(true);
		panRow.setForeground(getForeground());
		panRow.setFont(getFont());
		panRow.setText(""+arObjects[iId]);
	}
	
   /* Overridden method of GuiContainer. */
	public void setText(String sText) {
		if(sText==null) sText="";
		// An exact toString match selects that item. Other text is shown without changing the
		// selection.
		if(!getText().equals(sText)) {
			//search the component from the internal object and select it:
			for(int i=0;i<arObjects.length;i++)
				if(arObjects[i]!=null)
					if(arObjects[i].toString().equals(sText)) {
						setSelectedPosition(i);
						return;
					}
		}
		super.setText(sText);	
	}

	/**
	 * Opens the drop-down list of the box below it, as a left click does. Nothing opens when the
	 * box is not editable, has one item or less, or its list is already shown.
	 */
	public static void showDialog(IGuiComboBox combo) {
		GuiComboBox box=(GuiComboBox)combo;
		if(GuiPopupMenu.isMenuVisible(box)) return;
		Object[] arItems=box.getMenuItems();
		if(arItems!=null&&arItems.length>0&&arItems[0]!=null) {
			GuiPopupMenu menu=new GuiPopupMenu(box,0,box.getSize().height);
			menu.addMenuItem((IGuiContainer)arItems[0]);
			menu.setMenuVisible(true);
		}
	}

  /* Implemented method of GuiPopupMenu.IMenuItemProvider. */
	public Object[] getMenuItems() {
		if(getEditable()) {
	   	// The list is 2 pixels narrower than the box and at most 120 pixels tall.
	   	table.setSize(getSize().width-2,Math.min(120,table.getMaxHeight()+10));
	   	table.doLayout();
	   	table.redrawAllRows();
			if(iSelPos>-1&&table.getIdsCount()>0)
				table.setFirstVisibleItem(Math.min(iSelPos,table.getIdsCount()-table.getVisibleItemCount(false)),false);
			table.flushRedraw();
			setBackgroundTransparencyRecursively(table,100);
			// With one row or none, a null entry is returned and no list is shown.
			return new IGuiContainer[]{table.getIdsCount()>1?table:null};
		}
		// A box that is not editable has no drop-down.
		return null;
	}
	
	//Paint the arrow img on the right side:
	/* Overridden method of Component. */
	public void paint(Graphics g) {
		super.paint(g);
		if(tc!=null) tc.setForeground(getForeground());
		if(DesignerGuiFrame.InternalGuiWindow.bTransparencyEnabled&&g instanceof Graphics2D) {
			// Saves the composite so the 25 percent alpha affects only the arrow.
			Composite origin=((Graphics2D)g).getComposite();
			((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.25f));
			GuiScrollbar.ContainerWithArrow.drawTriangle(g,getSize().width-10, getSize().height/2,(byte)1);
			((Graphics2D)g).setComposite(origin);
		}
		else
			GuiScrollbar.ContainerWithArrow.drawTriangle(g,getSize().width-10, getSize().height/2,(byte)1);
	}
	
	/* Overridden method of GuiContainer. */
	public Color getForeground() {
		// A locked box shows its foreground brightened by 50 percent.
		return getLocked()?getBrighterInPercent(super.getForeground(),50):super.getForeground();
	}
} //GuiComboBox
