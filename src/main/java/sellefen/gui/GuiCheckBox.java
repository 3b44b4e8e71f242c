package sellefen.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**<h2>GUI Check Box</h2>
* Contains a picture which will be replaced depending on the state of the check box.
*/
public final class GuiCheckBox extends GuiContainer {
	//-------------------------------- PUBLIC: ----------------------------------
	
   //Classes:
   //--------
   /**The serial Version UID.
    */
   static final long serialVersionUID=-1769069384485513568L;
   
   //Constants:
   //----------
	/**The image which will be used if the checkbox is selected.
	*/
	public static final String IMAGE_PATH="sellefen/gui/controls/images/checkbox.bmp";
	
   //Methods:
   //--------
   /**Creates a new checkbox component.
	 */
   private GuiCheckBox() {
   	// Every check box starts with its background 30 percent transparent.
   	super();
   	setBackgroundTransparencyPercent(30);
   }

   /**Creates a new instance of this component.
	 */
   public static IGuiContainer createCheckBox() {
   	return new GuiCheckBox();
   }
      
   //-------------------------------- PROTECTED: --------------------------------
   
   //Methods:
   //--------	
   /**Install the listeners etc..
	 */
   public void validateObject() {
   	super.validateObject();
   	// Runs the setLocked override so rollover and border match the current lock state.
   	setLocked(getLocked());
   	addListener(new MouseAdapter() {
   		public void mousePressed(MouseEvent e) {
   			//if the mouse is over the control and it must not be locked:
   			if(!getLocked() && !isPopupTrigger() && e.getX()>-1) {
   				// A locked box ignores clicks and popup-trigger presses.
   				setSelected(!getSelected());
   				requestFocus();
   			}
   		}
   	});
   	addListener(new KeyAdapter() {
   		public void keyReleased(KeyEvent e) {
   			//if the control must not be locked and a space has been entered:
   			if(!getLocked()&&e.getKeyChar()==' ')
   				setSelected(!getSelected());
   		}
   	});
   	setBackground(Color.white);
   	// Reapplies the image and border for the current state after the background is set.
   	setSelected(getSelected());
   	// Goes through the setSize override, which always forces 10 by 10.
   	setSize(getSize());
   }

	//make this component focusable:
	/* Overridden method of Component.*/
	public boolean isFocusable() {
		if(isVisible()&&isEnabled()&&!bSkipFocus)
			return true;
		return false;
	}
	
   //Attributes:
   //-----------
	/* Overridden method of GuiContainer.*/
	public void setSelected(boolean bIsChecked) {
		// Checked shows the check image; unchecked assigns an empty image path.
		if(bIsChecked)
			assignImage(IMAGE_PATH);
		else
			assignImage("");
		// The border shows only while the box is unlocked and unchecked.
		setBorderVisible(!getLocked()&&!bIsChecked);
		super.setSelected(bIsChecked);
	}
		
	/* Overridden method of Component. */
	public void setSize(int width, int height) {
		// Width and height are ignored, so the box is always 10 by 10.
		super.setSize(10, 10);
	}
	
	/* Overridden method of Component. */
	public void setSize(Dimension size) {
		super.setSize(10,10);
	}
	
	/* Overridden method of Component. */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x,y,10,10);
	}
	
	/* Overridden method of Component. */
	public Dimension getPreferredSize() {
		return getSize();
	}
	
	/* Overridden method of GuiContainer.*/
	public void setLocked(boolean bLocked) {
		super.setLocked(bLocked);
		// A locked box gets no rollover effect.
		setRollover(!bLocked);
		//make the border visible depending on the locking state:
		setSelected(getSelected());
	}
	
	/* Overridden method of GuiContainer.*/
	public String getText() {
		// Returns "true" or an empty string, the two forms setText accepts.
		return getSelected()?"true":"";
	}
	
	/* Overridden method of GuiContainer.*/
	public void setText(String s) {
		// Null or any other string leaves the state unchanged; "false" and "" uncheck.
		if(s!=null)
			if(s.equals("true")||s.equals(getTranslatedDefault("true")))
				setSelected(true);
			else if(s.length()==0||s.equals("false"))
				setSelected(false);
	}
} //GuiCheckBox
