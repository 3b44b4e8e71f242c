package sellefen.gui;

import sellefen.util.IProcessorWithoutReturn;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Window;
import java.io.Serializable;
import java.util.Date;
import java.util.EventListener;

/**
 * Base interface for all gui elements in this libraries object model.
 * <p>
 * All elements don't need to implement every event/action structures defined here,
 * they only need to override these methods that are needed by implementation
 * used in the desired jdk. Everything will run transparently.
 * 
 */
public interface IGuiContainer extends Serializable  {

	void add(IGuiContainer guiComponent);
	void add(IGuiContainer guiComponent, int orientation);
	void remove(IGuiContainer guiComponent);
	
	/**
	 * Children come back as AWT Components, not IGuiContainer, so callers that need the interface
	 * must check and cast each element.
	 */
	Component[] getComponents();

	/**
	 * These sizing and location members share their signatures with java.awt.Component, so a
	 * Component subclass implementing this interface satisfies them by inheritance. The same holds
	 * for colors, cursor, font, parent, visibility, layout, repaint, font metrics, focus and
	 * preferred size.
	 */
	void setSize(int x, int y);
	void setLocation(int x, int y);

	Dimension getSize();
	Point getLocation();

	/**
	 * The parameter accepts any EventListener subtype, ISelectionListener included.
	 */
	void addListener(EventListener eventListener);
	void removeListener(EventListener eventListener);
	void setListener(EventListener eventListener);
	
	Color getBackground();
	Color getForeground();
	
	void setBackground(Color value);
	void setForeground(Color value);
	
	void setCursor(Cursor cursor);

	void setFont(Font font);

	Font getFont();

	/**
	 * @return file name of image, by which it was assigned to component (only in dsktp), not path to file !, null if there is none.
	 */
	String getAssignedImage();

	/**
	 * @return bytes of image assigned to component or null.
	 */
	byte[] getAssignedImageBytes();

	/**
	 * Images are loaded synchonously from file into map or canvas!!!<br><br>
	 * 
	 * @param image filename
	 */
	void assignImage(String image);
	
	/**
	 * Images are loaded synchonously from file into map or canvas!!!<br><br>
	 * 
	 * @param image Image instance.
	 */
	void assignImage(Image image);

	/**
	 * Assigns image (actual bytes) to component.
	 * 
	 * @param image PNG image bytes
	 */
	void assignImage(byte[] image);
	
	void setText(String text);
	String getText();

	void setRightTextAlingment(boolean value);
	boolean getRightTextAlingment();
	
	void setSelected(boolean b);
	boolean getSelected();
	
	void set3D(boolean value);
	boolean get3D();
	
	Container getParent();
	
	void setRollover(boolean value);
	boolean getRollover();
	
	void setVisible(boolean b);
	boolean isVisible();
	
	void setTextShadowed(boolean value);
	boolean getTextShadowed();

	/**
	 * setText(null) does not compile, because String and Date both accept null and neither is more
	 * specific, so the null must be cast. An int argument widens to setText(long), and a float to
	 * setText(double).
	 */
	void setText(Date date);
	void setText(double d);
	void setText(long l);
	
	/**
	 * Each parser declares plain Exception, so every caller must catch or rethrow it.
	 */
	Date getTextAsDate() throws Exception;
	double getTextAsDouble() throws Exception;
	long getTextAsLong() throws Exception;
	
	void doLayout();
	void repaint();

	void setBorderVisible(boolean value);
	boolean getBorderVisible();

	void setData(Object obj);
	Object getData();

	FontMetrics getFontMetrics(Font font);

	/**
	 * These match java.awt.Container's getComponentCount, getComponent, removeAll and remove(int),
	 * so a Container subclass inherits them. Valid indexes run from 0 to getComponentCount() - 1.
	 */
	int getComponentCount();
	Component getComponent(int idx);

	/**
	 * CAUTION : doesn't remove data stored with this component using setData()
	 */
	void removeAll();

	void remove(int idx);

	void requestFocus();

	/**
	 * Setting this should be done only on a canvas component or other similar (emulated) component. It instructs  
	 * component to NOT resize/shrink (to proportionally fit component size) image when assigning an image to it 
	 * using e.g. assignImage.
	 */
	void setPreserveImageSize(boolean value);
	boolean getPreserveImageSize();

	/**
	 * Used mainly for internal windows to set listener to find out when window is selected.
	 */
	void addSelectionListener(ISelectionListener il);

	void setSelectionListener(ISelectionListener il);


	/**
	 * 	@return parent internal window.
	 */
	IGuiContainer getParentInternalWindow();

	/**
	 * @return parent window (internal or external).
	 */
	Window getParentWindow();

	/**
	 * @return preferred size of component.
	 */
	Dimension getPreferredSize();

	void addChildProcessor(IProcessorWithoutReturn event);

	/**
	 * Sets transparency of backgrounnd painting color to specified percent
	 * (100-values to that percent of window can schines underneath shape that will be drawn.
	 */
	void setBackgroundTransparencyPercent(int percent);
	
	/**
	 * @return percentage of opacity of background painting for component.
	 */
	int getBackgroundTransparencyPercent();

	void setBackgroundSmoothly(boolean value);

	boolean getBackgroundSmoothly();

	void setBackgroundSmoothlyColor(Color value);
	
	void setImageTransparencyPercent(int percent);

	int getImageTransparencyPercent();

	/**
	 * Gets translation of specified text.
	 * 
	 * @param key Text possibly without <> signs. Key is source text, value is return value. Implementation should define where those values are stored.
	 * @return translation, or text (if none found).
	 */
	String getTranslated(String key);
	
	/**
	 * implementation hook to indicate that this component should not have it's text translated.
	 */
	void setUntranslatable();

	/**
	 * Setting sclale x and y
	 */
	void setScale(float s);
	float getScale();
	
	/**
	 * @return image assigned to the component.
	 */
	Image getImage();

	void setWidth(int width);
	void setHeight(int height);
	void setX(int x);
	void setY(int y);

	/**
	 * @return true for text components.
	 */
	boolean isTextComponent();

	/**
	 * @return true if the component can be edited in place.
	 */
	boolean canBeEdited();

	/**
	 * Gives the focus to the component to edit it.
	 * @param bSelectAll true selects the whole text, false puts the caret at its end.
	 */
	void startEditing(boolean bSelectAll);
}
