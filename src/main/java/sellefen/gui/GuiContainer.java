/*
 * A self-painting AWT container that draws its own background, 3D edges, border, image and
 * word-wrapped text, and keeps the state behind them. Its text is stored as entered; getText
 * translates it lazily through a Properties dictionary and caches the result until setText,
 * setDictionary or a global translation version invalidates it. Input arrives in processEvent,
 * which hands most events to a shared static event buffer; processEventSynchron then updates the
 * static modifier flags, last-event fields, focus holder, shortcut and global-listener dispatch
 * before the normal AWT listeners run. Both the constructor and deserialization run
 * validateObject, which reattaches the Enter adapter, the serializable listener and the tooltip.
 */
package sellefen.gui;

import sellefen.as.client.ConnectionToServer;
import sellefen.gui.controls.GuiContainerMenu;
import sellefen.util.Compiler;
import sellefen.util.ExtendedBufferiser;
import sellefen.util.HandledException;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ObjectSerializer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfObjects;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;

public class GuiContainer extends Container implements IGuiContainer, IDesignable, ObjectInputValidation
{
	/**
	 * Kept fixed so getCopy's serialize-then-deserialize round trip and stored layouts read back
	 * into this class.
	 */
	static final long serialVersionUID=-862915727981778442L;	
	/**
	 * Read only in the constructor, so reassigning it changes the font of containers created
	 * afterwards, not of existing ones.
	 */
	public static Font DEFAULT_FONT=new Font("Arial", Font.PLAIN, 12);
	
	/**
	 * Normalized resource path that always starts with "/" once assignImage(String) has run; paint
	 * resolves it through the shared image cache. It is null while the image comes from an Image
	 * or from bytes.
	 */
	private String sAssignedImagePath;
	
	/**
	 * Transient, so after deserialization or getCopy it is null and paint rebuilds it from the
	 * path or the bytes.
	 */
	private transient Image assignedImage;
	
	/**
	 * Serialized with the container, so an image given as bytes survives copies; paint decodes it
	 * only when no path is set.
	 */
	private byte[] assignedImageBytes;
	
	/**
	 * Drives selected painting: text in COLOR_OF_SELECTION, border in the selection color and
	 * sunken 3D edges.
	 */
	protected boolean bIsSelected;
	
	private boolean bIs3D=false;
	
	private String sName="";
	
	/**
	 * With rollover the cursor is a hand, the text gets a shadow while the mouse is over it, and
	 * Enter fires a synthetic click through enterKeyAdapter.
	 */
	private boolean bIsWithRollover;
	
	private String sText="";
	
	private boolean bIsLocked;
	
	private String sClassToCompile;
	
	private String sClassToShow;
	
	private boolean bIsTextShadowed;
	
	/**
	 * Maps listener class to listener for setListener, so at most one listener per class is kept;
	 * transient, so it is null after deserialization and setListener recreates it.
	 */
	private transient Hashtable htListenerClassWithListener;
	
	/**
	 * The one listener that survives serialization; validateObject reattaches it and setRollover
	 * forces rollover on while it is set.
	 */
	private Serializable serializableListener;
	
	private boolean bBorderVisible;
	
	/**
	 * When true, processEvent handles every event on the calling thread, requestFocus does not
	 * redirect to children and paint adds a darker frame.
	 */
	private transient boolean bIsInDesignMode;
	
	private boolean bIsRightTextAlingment=false;
	
	private boolean bIsImageSizePreserved=false;
	
	private transient Object oData; //can keep any object assigned to this GuiContainer
	
	protected transient VectorOfObjects vecSelectionListener; //vector with ISelectionListener

	protected transient ISelectionListener selectionListener; //listne for selection changes
	
	/**
	 * Source of the per-language dictionaries used by translateRecursively, getTranslated(String,
	 * String) and setTranslation.
	 */
	static IDictionaryProvider dictionaryProvider;
	
	/**
	 * An empty value turns translation off: translateRecursively then passes a null dictionary to
	 * the whole tree.
	 */
	private static transient String sDefaultLanguage="";
	
	/**
	 * Null or empty disables translation in getTranslated, which then returns the text unchanged.
	 */
	protected transient Properties propDictionary;
	
	/**
	 * Used for selected text, selected borders and the four focus corner pixels.
	 */
	public static Color COLOR_OF_SELECTION=new Color(255, 120, 16);
	public static Color COLOR_OF_FOREGROUND=Color.black;
	
	/**
	 * Image cache shared by all instances and keyed by normalized path; entries are only ever
	 * added in this class.
	 */
	private final static Hashtable htImagePathWithImage=new Hashtable();
	
	/**
	 * MediaTracker needs a component; getImage(byte[]) uses it to block until a decoded image is
	 * loaded.
	 */
	private static MediaTracker mt=new MediaTracker(new GuiContainer());
	
	/**
	 * Hidden container holding the default-language dictionary; getTranslatedDefault runs text
	 * through it, and setDefaultLanguage and setDictionaryProvider refresh its dictionary.
	 */
	private final static IGuiContainer contForDefaultTranslation=createContainer();
	
	/**
	 * The modifier flags mirror the last event handled by processEventSynchron, not the live
	 * keyboard state, and are shared by all containers.
	 */
	public final static boolean isControlDown()
	{
	  return bIsControlDown;
	}
	
	public final static boolean isShiftDown()
	{
	  return bIsShiftDown;
	}
	
	public final static boolean isAltDown()
	{
		return bIsAltDown;
	}
	
	/**
	 * True for a platform popup trigger, for a long press in touch mode, and for any mouse event
	 * with Alt held; see processEventSynchron.
	 */
	public static final boolean isPopupTrigger()
	{
		return bIsPopupTrigger;
	}
	
	/**
	 * @return last MouseEvent
	 */
	public static final MouseEvent getLastMouseEvent()
	{
		return lastMouseEvent;
	}
	
	/**
	 * @return last MousePressedEvent
	 */
	public static final MouseEvent getLastMousePressedEvent()
	{
		return lastMousePressedEvent;
	}

	/**
	 * @return last MouseEnterEvent
	 */
	public static final MouseEvent getLastMouseEnterEvent()
	{
		return lastMouseEnterEvent;
	}
	
	/**
	 * Shared by all instances and registered in validateObject. Releasing Enter on a rollover
	 * container that is not a text component is turned into a synthetic press and release, so
	 * mouse listeners such as IActionListener react as to a click.
	 */
	final private static KeyAdapter enterKeyAdapter=new KeyAdapter()
	{
		public void keyReleased(KeyEvent e)
		{
			if ((e.getComponent() instanceof IGuiContainer && !(e.getComponent() instanceof IGuiTextComponent)) && 
				((IGuiContainer)e.getComponent()).getRollover() && e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				sendMouseClickedEventToComponent(e.getComponent(), e);
			}
		}
	};
	
	private boolean bIsBackgroundSmoothly=false;
	
	/**
	 * Percentages from 0 (opaque) to 100 (invisible); paint adds byTransientTransparency and
	 * clamps the sum to that range.
	 */
	private int iImageTransparencyPercent=0;
	
	private int iBackgroundTransparencyPercent=0;
	
	/**
	 * Once set by setUntranslatable, getTranslated returns the text unchanged for this container.
	 */
	private boolean bIsUntranslatable=false;
	
	/**
	 * End color of the background gradient; when null, paint uses the background made 60 percent
	 * brighter.
	 */
	private Color colSmoothly;
	
	/**
	 * Debounce state for processEvent, shared by all containers: the source of the last accepted
	 * press or release and the times of the last accepted press and release.
	 */
	private static Object contLastMouseEvent;
	private static long lLastPressed;
	private static long lLastReleased;
	
	private static boolean bIsControlDown=false;
	private static boolean bIsShiftDown=false;
	private static boolean bIsAltDown=false;
	private static boolean bIsPopupTrigger=false;
	
	private static transient MouseEvent lastMouseEvent=null;
	private static transient MouseEvent lastMousePressedEvent=null;
	private static transient MouseEvent lastMouseEnterEvent=null;
	
	/**
	 * Paint listeners run after the children are painted, in the order they were added;
	 * addListener skips duplicates.
	 */
	private transient VectorOfObjects vecPaintListeners;
	
	/**
	 * Extra transparency added to both the background and the image transparency in paint; when
	 * positive it also dims the text.
	 */
	private transient byte byTransientTransparency=0;
	
	/**
	 * Makes isFocusable return false, so focus requests and focus traversal pass over this
	 * container.
	 */
	protected transient boolean bSkipFocus;
	
	/**
	 * Tracked by processEventSynchron from FOCUS_GAINED and FOCUS_LOST; hasFocus returns this flag
	 * rather than the AWT focus state.
	 */
	private transient boolean bHasFocus=false;
	
	/**
	 * When set and no image is assigned, paint draws a small marker in the top-left corner.
	 */
	transient boolean bHasTooltip=false;
	
	/**
	 * Maps listener class to the last listener registered through addListener; removeListener
	 * deletes by class.
	 */
	private transient Hashtable htListeners;
	
	/*
	 * this instance of the class hold any instance of ITooltipProvider provided by clients
	 */
	private static ITooltipProvider tooltipProvider;
	
	/**
	 * Wall-clock time at which processEventSynchron last started, returned by getLastEventTime.
	 */
	private static long lLastEventTime;
	
	/**
	 * Cached translation of sText; null forces getText to translate again. setText, setDictionary
	 * and setUntranslatable clear it.
	 */
	private transient String sTranslatedText;
	
	/*
	 * for optimized performance
	 */
	private transient short shTranslationVersion;
	
	/*
	 * the container which currently has focus in the whole application, changes with every new focus
	 */
	private static IGuiContainer contWithFocus;
	
	private static IProcessorWithoutReturn eventBuf;
	
	/*
	 * incremented whenever a single translation is changed
	 */
	private static short shGlobalTranslationVersion;
	
	/**
	 * Global listeners are keyed by class; processEventSynchron calls the mouse listeners on pool
	 * threads and the key listeners on the current thread.
	 */
	private final static transient Hashtable htGlobalKeyListener=new Hashtable();
	private final static transient Hashtable htGlobalMouseListener=new Hashtable();
	
	/*
	 * the scaling factor of the container to respect different resolutions and media 
	 */
	private transient float fScale;
	
	/**
	 * use this flag in applications with touch screen instead of mouse
	 */
	public static boolean bTouchScreenMode=false;
	
	/**
	 * if set, setText passes the new text to HTMLDrawer.checkHtml
	 */
	private transient boolean bHtmlAllowed;
	
	/**
	 * this flag is set if the border should be drawn with rounded corners
	 */
	transient boolean bRoundBorder;
	
	/**
	 * For synchronization
	 */
	private transient Object oSync=new Object();
	
	/**
	 * makes the given listener global
	 */
	public static void addGlobalKeyListener(KeyListener l)
	{
		// Because the key is the listener class, registering a second instance of the same class
		// replaces the first.
		htGlobalKeyListener.put(l.getClass(), l);
	}
	
	/**
	 * makes the given listener global
	 */
	public static void addGlobalMouseListener(MouseListener l)
	{
		htGlobalMouseListener.put(l.getClass(), l);
	}
	
	/**
	 * Layout is null, so children keep the bounds they are given. validateObject runs here as well
	 * as after deserialization, so both ways of creating an instance share the same setup.
	 */
	protected GuiContainer()
	{
		setBackground(Color.white);
		setFont(DEFAULT_FONT);
		setLayout(null);
		validateObject();
	}
	
	/**
	 * A serializable listener forces rollover on. Turning rollover off also clears the text
	 * shadow, so no highlight from a previous mouse-over stays visible.
	 */
	public void setRollover(boolean bIsWithRollover)
	{
		if (serializableListener!=null)
		{
			bIsWithRollover=true;
		}
		this.bIsWithRollover=bIsWithRollover;
		if (getRollover())
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		else
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			setTextShadowed(false);
		}
	}
	
	public boolean getRollover()
	{ 
		return bIsWithRollover;
	}
	
	public static IGuiContainer createContainer()
	{
		return new GuiContainer();
	}
	
	/**
	 * makes sure, that the scale factor is put to the new component 
	 */
	public void add(IGuiContainer cont, int iOrder)
	{
		// Both IGuiContainer overloads route through the Component overloads below, which push the
		// scale to the child before adding it.
		add((Component)cont, iOrder);
	}
	
	/**
	 * makes sure, that the scale factor is put to the new component 
	 */
	public void add(IGuiContainer cont)
	{
		add((Component)cont);
	}
	
	/**
		 * passes the scale factor to the new component
		 */
		public Component add(Component comp)
		{
			checkScale(comp);
			return super.add(comp);
		}

	/**
		 * passes the scale factor to the new component
		 */
		public Component add(Component comp, int iOrder)
		{
			checkScale(comp);
			return super.add(comp, iOrder);
		}
		
	/**
	 * Hands this container's scale to a new IGuiContainer child. Example: parent scale 1.5, and a
	 * child 100x20 at (10,10) becomes 150x30 at (15,15); a scale of 0 only records the value and
	 * leaves the child's size alone.
	 */
	private void checkScale(Component comp) 
	{
		if (comp instanceof IGuiContainer)
		{
			((IGuiContainer)comp).setScale(fScale);
		}
		
	}

	/**
	 * Goes through remove(Component), which temporarily hides a visible first child of the removed
	 * container.
	 */
	public void remove(IGuiContainer cont)
	{
		remove((Component)cont);
	}
	
	/**
	 * Deep copy by serializing and deserializing this container with its subtree. Transient state
	 * such as the decoded image, the dictionary, focus and listeners other than the serializable
	 * one is not carried over; readObject makes validateObject run on the copy. On failure the
	 * error is reported and null is returned.
	 */
	public IGuiContainer getCopy()
	{
		GuiContainer copy=null;
		try
		{
			ObjectSerializer ser=new ObjectSerializer();
			copy=(GuiContainer)ser.deserializeObject(ser.serializeObject(this));
		}
		catch(Exception ex)
		{
			HandledException.onException(ex);
		}
		return copy;
	}
	
	

	/**
	 * Fills the shared GuiContainerMenu from DesignerGuiFrame with this container's current values
	 * and wires it back. Check boxes apply their value on mouse release and text fields on Enter.
	 * The parent used for the tab index is captured when the menu opens.
	 */
	public void addItemsToPopupMenu(final GuiPopupMenu popup)
	{
		final GuiContainerMenu menu=(GuiContainerMenu)DesignerGuiFrame.getGuiContainer(GuiContainerMenu.class);
		final Container parent=getParent();
		MouseAdapter ma=new MouseAdapter() 
		{
			public void mouseReleased(MouseEvent e)
			{
				// Delete looks up the current parent rather than the captured one, so it works
				// even if the container was moved since the menu opened.
				if (e.getComponent() == menu.butDelete)
				{
					Container parentOfThis=getParent();
					if (parentOfThis != null)
					{
						parentOfThis.remove(GuiContainer.this);
						parentOfThis.repaint();
					}
					popup.setMenuVisible(false);
				}
				else if (e.getComponent() == menu.cbRollover)
				{
					setRollover(menu.cbRollover.getSelected());
				}
				else if (e.getComponent() == menu.cb3D)
				{
					set3D(menu.cb3D.getSelected());
				}
				else if (e.getComponent() == menu.cbPreserved)
				{
					setPreserveImageSize(menu.cbPreserved.getSelected());
				}
				else if (e.getComponent() == menu.cbSelected)
				{
					setSelected(menu.cbSelected.getSelected());
				}
				else if (e.getComponent() == menu.cbBorders)
				{
					setBorderVisible(menu.cbBorders.getSelected());
				}
				else if (e.getComponent() == menu.cbVisible)
				{
					setVisible(menu.cbVisible.getSelected());
				}
				else if (e.getComponent() == menu.cbShadow)
				{
					setTextShadowed(menu.cbShadow.getSelected());
				}
				else if (e.getComponent() == menu.cbRight)
				{
					setRightTextAlingment(menu.cbRight.getSelected());
				}
				else if (e.getComponent() == menu.cbBackgroundSmoothly)
				{
					setBackgroundSmoothly(menu.cbBackgroundSmoothly.getSelected());
				}
			}
		}; 
		KeyAdapter ka=new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				// Each text field applies only when Enter is typed; a parse error is caught below
				// and reported, leaving the property unchanged.
				if (e.getKeyChar()=='\n')
				{
					try
					{
						if (e.getComponent()==menu.tcText)
						{
							setText(menu.tcText.getText());
						}
						else if (e.getComponent()==menu.tcFont)
						{
							setFont(GuiTextComponent.getFontFromString(menu.tcFont.getText()));
						}
						else if (e.getComponent()==menu.tcName)
						{
							setName(menu.tcName.getText());
						}
						else if (e.getComponent()==menu.tcImage)
						{
							assignImage(menu.tcImage.getText());
						}
						else if (e.getComponent()==menu.tcForeColor)
						{
							setForeground(GuiTextComponent.getColorFromRGB(menu.tcForeColor.getText()));
						}
						else if (e.getComponent()==menu.tcBackColor)
						{
							setBackground(GuiTextComponent.getColorFromRGB(menu.tcBackColor.getText()));
						}
						else if (e.getComponent()==menu.tcTabIndex)
						{
							// The tab index is the position among the parent's children, clamped
							// to the valid range: entering 7 with 3 siblings gives 2, and -4 gives
							// 0. The container is removed and re-added at that index.
							if (parent != null)
							{
								int iIndex=Math.max(0, Math.min(parent.getComponentCount()-1,
								  (int)Compiler.parseLong(menu.tcTabIndex.getText())));
								parent.remove((Component)GuiContainer.this);
								parent.add((Component)GuiContainer.this, iIndex);
								parent.validate();
							}
						}
						else if (e.getComponent()==menu.tcImageTransparency)
						{
							setImageTransparencyPercent((int)Compiler.parseLong(menu.tcImageTransparency.getText()));
						}
						else if (e.getComponent()==menu.tcBackgroundTransparency)
						{
							setBackgroundTransparencyPercent((int)Compiler.parseLong(menu.tcBackgroundTransparency.getText()));
						}
						else if (e.getComponent() == menu.tcLocation)
						{
							// Location and size expect two numbers separated by one space, such as
							// "10 20"; with only one number ar[1] throws and the exception is
							// reported by the catch below.
							String[] ar=menu.tcLocation.getText().trim().split(" ");
							setLocation((int)Compiler.parseLong(ar[0]), (int)Compiler.parseLong(ar[1]));
						}
						else if (e.getComponent() == menu.tcSize)
						{
							String[] ar=menu.tcSize.getText().trim().split(" ");
							setSize((int)Compiler.parseLong(ar[0]), (int)Compiler.parseLong(ar[1]));
						}
						else if (e.getComponent() == menu.tcClassToCompile)
						{
							setClassToCompile(menu.tcClassToCompile.getText());
						}
					}
					catch (Exception ex)
					{
						HandledException.onException(ex);
					}
				}
			}
		};
		
		menu.butDelete.addListener(ma);
			
		menu.cbRollover.setSelected(getRollover());
		menu.cbRollover.addListener(ma);
		
		menu.cb3D.setSelected(get3D());
		menu.cb3D.addListener(ma);
		
		menu.cbPreserved.setSelected(getPreserveImageSize());
		menu.cbPreserved.addListener(ma);
		
		menu.cbSelected.setSelected(getSelected());
		menu.cbSelected.addListener(ma);
		
		menu.cbBorders.setSelected(getBorderVisible());
		menu.cbBorders.addListener(ma);
		
		menu.cbVisible.setSelected(isVisible());
		menu.cbVisible.addListener(ma);
		
		menu.cbShadow.setSelected(getTextShadowed());
		menu.cbShadow.addListener(ma);
		
		menu.cbRight.setSelected(getRightTextAlingment()); 
		menu.cbRight.addListener(ma);
		
		menu.cbBackgroundSmoothly.setSelected(getBackgroundSmoothly());
		menu.cbBackgroundSmoothly.addListener(ma);
		
		menu.tcText.setText(getText());
		menu.tcText.addListener(ka);
		
		menu.tcFont.setText(GuiTextComponent.getStringFromFont(getFont()));
		menu.tcFont.addListener(ka); 
		
		menu.tcName.setText(getName());
		menu.tcName.addListener(ka);
		
		menu.tcImage.setText(sAssignedImagePath!=null?sAssignedImagePath:"");
		menu.tcImage.addListener(ka);
		
		menu.tcForeColor.setText(GuiTextComponent.getRGBFromColor(getForeground()));
		menu.tcForeColor.addListener(ka);
		
		menu.tcBackColor.setText(GuiTextComponent.getRGBFromColor(getBackground()));
		menu.tcBackColor.addListener(ka);
		
		{
			// Finds this container's current index by scanning the parent's children; with no
			// parent the field shows 0.
			int iOrder=0;
			while (parent!=null && iOrder<parent.getComponentCount() && !equals(parent.getComponent(iOrder)))
			{
				iOrder++;
			}
			menu.tcTabIndex.setText(iOrder+"");
		}
		menu.tcTabIndex.addListener(ka);
		
		menu.tcImageTransparency.setText(getImageTransparencyPercent()+"");
		menu.tcImageTransparency.addListener(ka);
		
		menu.tcBackgroundTransparency.setText(getBackgroundTransparencyPercent()+"");
		menu.tcBackgroundTransparency.addListener(ka);
		
		menu.tcLocation.setText(getLocation().x+" "+getLocation().y);
		menu.tcLocation.addListener(ka);

		menu.tcSize.setText(getSize().width+" "+getSize().height);
		menu.tcSize.addListener(ka);
		
		menu.tcClassToCompile.setText(getClassToCompile());
		menu.tcClassToCompile.addListener(ka);
		
		popup.addMenuItem(menu);
	  popup.setMenuVisible(true);
	}

	
	/**
	 * Width is the widest line plus 2 for left-aligned text; right-aligned text keeps at least the
	 * current width plus 2. Height is replaced only for text components or for text with at most
	 * one child: lines times font height plus 5. Example: "ab\ncdef" with a 15 px font gives
	 * height 2*15+5=35.
	 */
	public Dimension getPreferredSize()
	{
		Dimension dim=getSize();
		FontMetrics fm=getFontMetrics(super.getFont());
		int iMaxWidth=0;
		int iLineCount=1;
		String sText=getText();
		if (sText.length()>0)
		{
			int iCurPos=0;
			while (true)
			{
				// Splits at each "\n"; a trailing newline counts as one more empty line, so "a\n"
				// gives 2 lines.
				int iNewLinePos=sText.indexOf("\n",iCurPos);
				String sCurLine=sText.substring(iCurPos, (iNewLinePos==-1?sText.length():iNewLinePos));
				iMaxWidth=Math.max(iMaxWidth,fm.stringWidth(sCurLine));
				iCurPos=iNewLinePos+1;
				if (iNewLinePos==-1)
				{
					break;
				}
				iLineCount++;
			}
		}
		if (!getRightTextAlingment())
		{
			dim.width=iMaxWidth+2;
		}
		else
		{
			dim.width=Math.max(iMaxWidth,dim.width+2);
		}
		if ((getComponentCount()<2 && getText().length()>0) || this instanceof IGuiTextComponent)
		{
			dim.height=(fm.getHeight()*iLineCount)+5;
		}
		return dim;
	}
	
	/**
	 * Runs the same wrapping as drawText without drawing, to count how many lines the text needs
	 * at the current width. Result is lines*(height+1)+height/3; with a 15 px font and 3 lines
	 * that is 3*16+5=53. With a width of 10 or less or no raw text the current height is returned.
	 */
	public int getPreferredHeight()
	{
		Dimension dim=getSize();
		if (dim.width>10 && Compiler.isSet(sText))
		{
			String sText=getText();
			FontMetrics fm=getFontMetrics(super.getFont());
			int iHeight=fm.getHeight();
			int iCurLine=0;
			int iCurLineStartPos=0;
			int iLastPossibleBrakePos=0;
			int iXShift=0;
			for(int i=0; i<sText.length(); i++)
			{
				boolean bAddLine=false;
				boolean bIsLastChar=(i+1==sText.length());
				if (sText.charAt(i)=='\n')
				{
					iLastPossibleBrakePos=i;
					bAddLine=true;
				}
				else if (bIsLastChar)
				{
					bAddLine=true;
				}
				else
				{
					// Break candidates are a space, '(' , a tab, or any character right after '-'.
					if (sText.charAt(i)==' ' || sText.charAt(i)=='(' || sText.charAt(i)=='\t' ||
						  (i>0 && sText.charAt(i-1)=='-'))
					{
						iLastPossibleBrakePos=i;
					}
					// Measures the line through the next character, so the break happens before a
					// character that would overflow. Left-aligned text wraps once the overflow
					// exceeds 1 px; right-aligned text wraps already when it comes within the
					// width of "." of the edge.
					String sCurString=sText.substring(iCurLineStartPos, i+2);
					int iDif=fm.stringWidth(sCurString)-(getSize().width-3-iXShift);
					if ((bIsRightTextAlingment && iDif>=-fm.stringWidth(".") || iDif>1)
					  && (iCurLineStartPos<iLastPossibleBrakePos || i+2<sText.length()))
					{
						bAddLine=true;
					}
				}
				if (bAddLine)
				{
					iCurLine++;
					int iEndIndex=i+1;
					// Ends the line at the last break candidate when one lies inside the current
					// line; otherwise the line is cut at i+1, mid-word.
					if (!bIsLastChar && iLastPossibleBrakePos>iCurLineStartPos)
					{
						iEndIndex=iLastPossibleBrakePos;
					}
					iCurLineStartPos=iEndIndex;
				}
			}
			return Math.max(1, iCurLine)*(iHeight+1)+iHeight/3;
		}
		else
		{
			return dim.height;
		}
	}
	
	/**
	 * Null becomes "", and an unchanged text returns at once. When Compiler.NEW_LINE has two
	 * characters, each first character not followed by the second gets the second inserted after
	 * it, except at the very end of the text. Then the translation cache is cleared, the container
	 * repaints and, if HTML is allowed, HTMLDrawer.checkHtml is called.
	 */
	public void setText(String sText)
	{
		if (sText == null)
		{
			sText="";
		}
		if (!this.sText.equals(sText))
		{
			if (Compiler.NEW_LINE.length()==2 && sText.indexOf(Compiler.NEW_LINE.charAt(0))>-1)
			{
				StringBuffer sb=new StringBuffer();
				for (int i=0; i<sText.length(); i++)
				{
					sb.append(sText.charAt(i));
					if (sText.charAt(i) == Compiler.NEW_LINE.charAt(0) && i<sText.length()-1
					  && sText.charAt(i+1) != Compiler.NEW_LINE.charAt(1))
					{
						sb.append(Compiler.NEW_LINE.charAt(1));
					}
				}
				sText=sb.toString();
			}
			sTranslatedText=null;
			this.sText=sText;
			repaint();
			if (bHtmlAllowed)
			{
				try
				{
					/*
					 * this is for a HTMLDrawer if the string matches java html syntax
					 */
					Class c=Class.forName("sellefen.gui.HTMLDrawer");
					Class[] cs={GuiContainer.class, String.class};
					Method m=c.getMethod("checkHtml", cs);
					Object[] obs={this, sText};
					m.invoke(null, obs);
					
				}
				catch (Throwable e)
				{
				}
			}
		}
	}
	
  
  /**
   * Sends the text through the shared default-translation container. The lock is needed because
   * setText and getText change that container's state, and concurrent callers would otherwise read
   * each other's text.
   */
  public static String getTranslatedDefault(String s)
  {
    synchronized(contForDefaultTranslation)
    {
      contForDefaultTranslation.setText(s);
      return contForDefaultTranslation.getText();
	  }
  }
  
  private static final transient Hashtable htLanguageToCont=new Hashtable();
  /**
   * Each language gets one hidden container, created on first use and kept in htLanguageToCont;
   * its dictionary is fetched only at that moment. An unset language returns the input unchanged.
   */
  public static String getTranslated(String s, String sLanguage)
  {
    if (Compiler.isSet(sLanguage))
    {
      IGuiContainer cont=(IGuiContainer)htLanguageToCont.get(sLanguage);
      if (cont == null)
      {
        cont=createContainer();
        translateRecursively(cont, sLanguage, false);
        htLanguageToCont.put(sLanguage, cont);
      }
      return cont.getTranslated(s);
    }
    else
    {
      return s;
    }
  }

  /**
   * pure method which simply gives back what the user has entered
   */
  public String getTextUntranslated()
  {
    return sText;
  }
  
	/**
	 * Translates in three stages. First the whole text is looked up. Then, scanning back from the
	 * end, each prefix ending before a non-letter is tried; a match is emitted together with the
	 * following non-letters, and the rest is tried whole again. Example with {"Save":"Speichern"}
	 * and "Save file.": the prefix "Save file" fails, "Save" matches, and the output becomes
	 * "Speichern " with "file." left for the last stage.
	 */
	public String getTranslated(String sTextToTranslate)
	{
		if (!bIsUntranslatable && propDictionary != null && propDictionary.size() > 0 &&
		  sTextToTranslate != null && sTextToTranslate.length() > 0)
		{
			String sText=sTextToTranslate;
			String sTranslation=getTranslatedIgnoreCase(sText);
			if (sTranslation == null)
			{
				StringBuffer sbTranslation=new StringBuffer();
				int i = sText.length()-1;
				while(i>0)
				{
					if (!Character.isLetter(sText.charAt(i)))
					{
						String sCurTrans=null;
						String sCurText=sText.substring(0,i);
						if ((sCurTrans=getTranslatedIgnoreCase(sCurText))==null)
						{
							// When no prefix up to here translates and the text starts with a
							// non-letter, that character is copied to the output and the scan
							// restarts on the shortened text.
							if (!Character.isLetter(sCurText.charAt(0)))  //first character is not a letter
							{
								sbTranslation.append(sCurText.charAt(0));
								i=(sText=sText.substring(1)).length();
							}
						}
						else
						{
							sbTranslation.append(sCurTrans); //append translation for substring from 0 to current position
							sText=sText.substring(i); 
							/*
							 * now for all characters until the next letter follows
							 * append chars
							 */
							while(sText.length()>0 && !Character.isLetter(sText.charAt(0)))  
							{
								sbTranslation.append(sText.charAt(0));
								sText=sText.substring(1);
							}
							//look if whole text is allready translated
							if ((sCurTrans=getTranslatedIgnoreCase(sText))!=null)
							{
								sbTranslation.append(sCurTrans);
								sText="";
							}
							i=sText.length();
						}
					}
					i--;
				}
				/*
				 * here ends the trial to translate entire sText
				 * here starts word by word split up and translate
				 */
				{
					// Word-by-word stage: each run of letters and spaces ending at another
					// character is tried together with that character as a key first. Continuing
					// the example, "file." is not a key, so addTranslatedText emits "file"
					// unchanged and then '.', giving "Speichern file.".
					int iLastLetterPos=0;
					for(i=0; i<sText.length(); i++)
					{
						if (sText.charAt(i) != ' ' && !Character.isLetter(sText.charAt(i)))
						{
							String sTranslationWithChar=null;
							if (iLastLetterPos<i)
							{
								String sTextWithChar=sText.substring(iLastLetterPos, i+1);
								if ((sTranslationWithChar=getTranslatedIgnoreCase(sTextWithChar.trim()))==null)
								{
									addTranslatedText(sText.substring(iLastLetterPos, i), sbTranslation);
								}
								else
								{
									if (sTextWithChar.charAt(0) == ' ')
									{
										sbTranslation.append(' ');
									}
									sbTranslation.append(sTranslationWithChar);
								}
							}
							iLastLetterPos=i + 1;
							if (sTranslationWithChar==null)
							{
								sbTranslation.append(sText.charAt(i));
							}
						}
					}
					if (iLastLetterPos<sText.length())
					{
						addTranslatedText(sText.substring(iLastLetterPos), sbTranslation);
					}
				}
				sTranslation=sbTranslation.toString();
			}
			return sTranslation;
		}
		else
		{
			return sTextToTranslate;
		}
		
	}

	/**
	 * Translates lazily: the cache is rebuilt when it is empty or the global translation version
	 * has moved. The reference check detects a setText made during translation; in that case the
	 * method runs again, so it never returns a translation of outdated text.
	 */
	public String getText()
	{
		String s=sText;
		if (sTranslatedText==null || shGlobalTranslationVersion != shTranslationVersion)
		{
			sTranslatedText=getTranslated(s);
			shTranslationVersion=shGlobalTranslationVersion;
		}
		if (sText==s)
		{
			return sTranslatedText; //get translated text only if the client has made no 2nd call of setText(...)
		}
		return getText(); //call internal method again
	}
	
	/**
	 * retrieves a now translated text, where the first character might be the same regarding case 
	 */
	private String getTranslatedIgnoreCase(String sText)
	{
		if (propDictionary != null && sText != null && sText.length()>0)
		{
			String sTranslation=propDictionary.getProperty(sText);
			if (sTranslation != null)
			{
				return sTranslation;
			}
			else 
			{
				if (sText.length()<=0)
				{
					return sText;
				}
				boolean bIsUpperCase=Character.isUpperCase(sText.charAt(0));
				sText=(bIsUpperCase?Character.toLowerCase(sText.charAt(0)):Character.toUpperCase(sText.charAt(0)))+sText.substring(1);
				sTranslation=propDictionary.getProperty(sText);
				if (sTranslation != null)
				{
					return (bIsUpperCase?Character.toUpperCase(sTranslation.charAt(0)):Character.toLowerCase(sTranslation.charAt(0)))+sTranslation.substring(1);
				}
			}
		}
		return null;
	}
	
	/**
	 * Greedy longest-phrase matching: leading spaces are copied, then the whole rest is tried and
	 * shortened at the last space until a key matches. Example with {"open file":"Datei öffnen"}
	 * and "open file now": "open file now" fails, "open file" matches, the space is copied and
	 * "now" is copied unchanged because no key matches it.
	 */
	private void addTranslatedText(String sLettersWithSpace, StringBuffer sbTranslation)
	{
		while (sLettersWithSpace.length()>0)
		{
			if (sLettersWithSpace.charAt(0) == ' ')
			{
				sbTranslation.append(' ');
				sLettersWithSpace=sLettersWithSpace.substring(1);
			}
			else
			{
				int iEndPos=sLettersWithSpace.length();
				while(true)
				{
					String sCurToken=sLettersWithSpace.substring(0, iEndPos);
					String sTranslation=getTranslatedIgnoreCase(sCurToken);
					if (sTranslation == null)
					{
						iEndPos=sLettersWithSpace.lastIndexOf(' ', iEndPos-1);
						if (iEndPos == -1)
						{
							sbTranslation.append(sCurToken);
							sLettersWithSpace=sLettersWithSpace.substring(sCurToken.length());
							break;
						}
					}
					else
					{
						sbTranslation.append(sTranslation);
						sLettersWithSpace=sLettersWithSpace.substring(iEndPos);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Normalizes the path by stripping the home prefix with Compiler.getHomeStriped, turning
	 * backslashes into slashes and adding a leading slash, so "img\\a.png" becomes "/img/a.png".
	 * State is reset only when the path really changes, or when it is cleared while an image is
	 * loaded; bytes and decoded image are dropped so paint loads the new one.
	 */
	public void assignImage(String sImagePath)
	{
		if (Compiler.isSet(sImagePath))
		{
			sImagePath=Compiler.getHomeStriped(sImagePath);
			sImagePath=sImagePath.replace('\\', '/');
			if (!sImagePath.startsWith("/"))
			{
				sImagePath="/"+sImagePath;
			}
		}
		if (!Compiler.isSet(sImagePath) && assignedImage!=null || sImagePath!=this.sAssignedImagePath && 
		  (sImagePath == null || sAssignedImagePath == null || !sAssignedImagePath.equals(sImagePath)))
		{
			sAssignedImagePath=sImagePath;
			assignedImageBytes=null;
			assignedImage=null;
			repaint();
		}
	}
	
	public void assignImage(Image image)
	{
	  //the image may not yet be rendered yet
		sAssignedImagePath=null;
		assignedImage=image;
		// Starts loading the image data now; paint draws it as soon as it is available.
		prepareImage(assignedImage, this);
		repaint();
	}
	
	/**
	 * The bytes are decoded on the next paint; the path is cleared because paint gives a path
	 * priority over bytes.
	 */
	public void assignImage(byte[] arImageBytes)
	{
		sAssignedImagePath=null;
		assignedImageBytes=arImageBytes;
		assignedImage=null;
		repaint();
	}
	
	/**
	 * Clip of the last paint call; drawLoadingImage reuses it from the loader thread to place the
	 * spinner.
	 */
	private transient Rectangle rectClip=null;

	/**
	 * Paints in layers: background with optional alpha, gradient or plain fill, 3D edges and
	 * border, then the image, the text, the focus corners and the design frame. super.paint then
	 * draws the children, and paint listeners draw last on top. An exception in this container's
	 * own drawing is reported, and the children are still painted.
	 */
	public void paint(Graphics g)
	{
		try
		{
			rectClip=g.getClipBounds();
			Composite origin=null;
			// Stored plus transient transparency, clamped to 0..100; for example 30+80 gives 100,
			// which skips the whole background block including border and 3D edges.
			int iBackgroundTransparencyPercent=Math.max(0, Math.min(100, getBackgroundTransparencyPercent()+byTransientTransparency));
			if (iBackgroundTransparencyPercent<100)
			{
				// Alpha is applied only when transparency is enabled globally, the value is above
				// 0 and the Graphics is a Graphics2D; 25 percent gives an alpha of 0.75.
				if (DesignerGuiFrame.InternalGuiWindow.bTransparencyEnabled && iBackgroundTransparencyPercent >0 && g instanceof Graphics2D)
				{
					origin=((Graphics2D)g).getComposite();
					((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)Math.max(0,(100-iBackgroundTransparencyPercent))/100F));
				}
				g.setColor(getBackground());
				if (bIsBackgroundSmoothly)
				{
					// The gradient runs from left to right in containers taller than wide and from
					// top to bottom otherwise, because fillSmoothly draws vertical lines when its
					// last argument is true.
					fillSmoothly(g, getBackground(), colSmoothly!=null?colSmoothly:getBrighterInPercent(getBackground(), 60), new Rectangle(0,0,getSize().width,getSize().height), getSize().width<getSize().height);
				}
				else
				{
					// Fills only the clip area, moved in 1 px on each side when a border is
					// visible, so the border line is not painted over.
					if (g.getClipBounds()!=null)
					{
		            int iX=Math.max(getBorderVisible()?1:0,g.getClipBounds().x);
		            int iY=Math.max(getBorderVisible()?1:0,g.getClipBounds().y);
		            g.fillRect(
		              iX,
		              iY, 
		              Math.min(getSize().width-iX-(getBorderVisible()?1:0), g.getClipBounds().width), 
		              Math.min(getSize().height-iY-(getBorderVisible()?1:0), g.getClipBounds().height));
					}
		         else
		         {
		           g.fillRect(0, 0, getSize().width, getSize().height);
		         }
				}
				g.setColor(getForeground());	
				// A selected 3D container gets sunken edges, with darker gradients along all four
				// sides; an unselected one is drawn raised, with bright top-left and dark
				// bottom-right edges.
				if (getSelected())
				{
					if (get3D())
					{
						fillSmoothly(g, getDarker(getBackground(),32), getBackground(), new Rectangle(0, 0,  getSize().width, 5), false);
						fillSmoothly(g, getBackground(), getDarker(getBackground(),32), new Rectangle(0, getSize().height-3, getSize().width, 3), false);
						fillSmoothly(g, getDarker(getBackground(),32), getBackground(), new Rectangle(0, 3, 4, getSize().height-3-3), true);
						fillSmoothly(g, getBackground(), getDarker(getBackground(),32), new Rectangle(getSize().width-3, 3, 3, getSize().height-3-3), true);
					}
				}
				else
				{
					if (get3D())
					{
						Color colDarker=getBackground().darker();
						Color colDarkerDarker=colDarker;
						Color colBrighter=getBackground().brighter();
						Color colBrighterBrighter=colBrighter;
						
						fillSmoothly(g, colDarker, colBrighterBrighter, new Rectangle(0, 0, getSize().width, 3), false);
						
						fillSmoothly(g, colBrighterBrighter, getBackground().brighter().brighter(), new Rectangle(0, 2, getSize().width, 1), false);
						
						fillSmoothly(g, colBrighterBrighter, getBackground(), new Rectangle(0, 3, getSize().width,4), false);
						
						fillSmoothly(g, colBrighterBrighter, getBackground(), new Rectangle(1, 4, 1,15), false);
						fillSmoothly(g, colBrighterBrighter, getBackground(), new Rectangle(3, 4, 0,13), false);
						fillSmoothly(g, colBrighterBrighter, getBackground(), new Rectangle(4, 4, 0,8), false);
						fillSmoothly(g, colBrighterBrighter, getBackground(), new Rectangle(5, 4, 0,6), false);
						fillSmoothly(g, colBrighterBrighter, getBackground(), new Rectangle(6, 4, 0,5), false);
						fillSmoothly(g, colBrighterBrighter, getBackground(), new Rectangle(7, 3, 0,5), false);
						fillSmoothly(g, colBrighterBrighter, getBackground(), new Rectangle(8, 3, 0,5), false);
						
						fillSmoothly(g, getBackground(), colDarker, new Rectangle(0, getSize().height-4, getSize().width, 4), false);
						fillSmoothly(g, getBackground(), colDarker, new Rectangle(1, getSize().height-10, 0, 10), false);
						fillSmoothly(g, getBackground(), colDarker, new Rectangle(2, getSize().height-5, 0, 5), false);
						fillSmoothly(g, getBackground(), colDarker, new Rectangle(0, 1, 0, getSize().height-1), false);
						
						fillSmoothly(g, getBackground(), colDarker, new Rectangle(getSize().width-5, 6, 5, getSize().height-7), true);
						fillSmoothly(g, getBackground(), colDarker, new Rectangle(getSize().width-5, getSize().height-4, 0, 4), false);
						fillSmoothly(g, colDarker, colDarker, new Rectangle(getSize().width-4, getSize().height-1, 0, 1), false);

						if (getSize().height > 10)
						{
							fillSmoothly(g, getBackground(), colDarkerDarker, new Rectangle(getSize().width-3, 1, 3, 0), true);
							fillSmoothly(g, colBrighterBrighter, colDarkerDarker, new Rectangle(getSize().width-3, 2, 3, 0), true);
							fillSmoothly(g, colBrighterBrighter, colDarkerDarker, new Rectangle(getSize().width-4, 3, 4, 0), true);
							fillSmoothly(g, colBrighter, colDarkerDarker, new Rectangle(getSize().width-5, 4, 5, 0), true);
							fillSmoothly(g, getBackground(), colDarkerDarker, new Rectangle(getSize().width-5, 5, 5, 0), true);
						}
					}
				}
				// The border is skipped when foreground and background are equal; its color is the
				// selection color while selected.
				if (getBorderVisible() && !getForeground().equals(getBackground()))
				{
					g.setColor(getSelected()?COLOR_OF_SELECTION:getForeground());
					drawBorders(g,0);
				}
				if (origin != null)
				{
					((Graphics2D)g).setComposite(origin);
				}
			}
			// The image is resolved lazily from the path, or from the bytes when no path is set,
			// and kept in the field until assignImage resets it.
			if (Compiler.isSet(sAssignedImagePath))
			{
				if (this.assignedImage==null)
				{
					this.assignedImage=getImage(sAssignedImagePath);
				}
			}
			else
			{
				if (assignedImageBytes != null && this.assignedImage==null)
				{
					this.assignedImage=getImage(assignedImageBytes);
				}
			}
			Image assignedImage=this.assignedImage;
			if (assignedImage!=null)
			{
				prepareImage(assignedImage, this);
				origin=null;
				int iImageTransparencyPercent=getImageTransparencyPercent(true);
				if (DesignerGuiFrame.InternalGuiWindow.bTransparencyEnabled && iImageTransparencyPercent >0 && g instanceof Graphics2D)
				{
					origin=((Graphics2D)g).getComposite();
					((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(100-iImageTransparencyPercent)/100F));
				}
				// With preserved size the image is shrunk to fit, never enlarged, and centred, but
				// only when it is larger than 6 px and either there is no text or the container is
				// over 40 px tall with no children. Example: a 200x100 image in a 100x100
				// container without border or 3D is scaled by 0.5 to 100x50 and drawn at (0,25).
				if (getPreserveImageSize())
				{
					int iX=get3D()?4:((getBorderVisible())?1:0);
					int iY=iX;
					int iImageWidth=assignedImage.getWidth(this);
					int iImageHeight=assignedImage.getHeight(this);
					if (iImageWidth>6 && iImageHeight>6 && (getText().length()==0 || getSize().height>40 && getComponentCount()==0))
					{
						double dScale=Math.min(1.0, Math.min((double)getSize().width/(double)iImageWidth, (double)getSize().height/(double)iImageHeight));
						iImageWidth*=dScale;
						iImageHeight*=dScale;
						iX=Math.max(iX, (getSize().width-(iX*2)-iImageWidth)/2);
						iY=Math.max(iY, (getSize().height-(iY*2)-iImageHeight)/2);
					}
					g.drawImage(assignedImage, iX, iY, iImageWidth, iImageHeight, this);
				}
				else  //resize image to container size
				{
					// Otherwise the image is stretched over the whole container, inside the 1 px
					// border when one is shown.
					g.drawImage(assignedImage, getBorderVisible()?1:0, getBorderVisible()?1:0, getSize().width-(getBorderVisible()?2:0), getSize().height-(getBorderVisible()?2:0), null);
				}
				if (origin != null)
				{
					((Graphics2D)g).setComposite(origin);
				}
			}			
			else if (bHasTooltip)
			{
				g.drawLine(0, 1, 0, 1);
				g.drawLine(1, 0, 2, 1);
				g.drawLine(1, 3, 2, 2);
				g.drawLine(1, 5, 1, 5);
			}
			// Disabled text is drawn at 60 percent opacity; otherwise transient transparency dims
			// it, so 40 gives an alpha of 0.6.
			if (getText().length()>0)
			{
				origin=null;
				if (DesignerGuiFrame.InternalGuiWindow.bTransparencyEnabled && g instanceof Graphics2D && (!isEnabled() || byTransientTransparency>0))
				{
					origin=((Graphics2D)g).getComposite();
					((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, !isEnabled()?(float)0.6:(float)(100-byTransientTransparency)/100F));
				}
				drawText(g);
				if (origin != null)
				{
					((Graphics2D)g).setComposite(origin);
				}
			}
			// Focus is shown as four single pixels at the corners, but not for text components or
			// a fully transparent background.
			if (bHasFocus && !(this instanceof IGuiTextComponent) && iBackgroundTransparencyPercent < 100)
	    {
	    	g.setColor(COLOR_OF_SELECTION);
				g.drawLine(0,0,0,0);
				g.drawLine(getSize().width-1,0,getSize().width-1,0);
				g.drawLine(0,getSize().height-1,0,getSize().height-1);
				g.drawLine(getSize().width-1,getSize().height-1,getSize().width-1,getSize().height-1);
	    }
			if (bIsInDesignMode)
			{
				g.setColor(getDarker(getBackground(),32));
				drawBorders(g,0);
			}
		}
		catch (Exception ex)
		{
			HandledException.onException(ex);
		}
		// Children are painted after this container's own content, so they cover it; paint
		// listeners then draw over everything.
		super.paint(g);
		if (vecPaintListeners != null)
		{
			for (int i=0; i<vecPaintListeners.size(); i++)
			{
				((IPaintListener)vecPaintListeners.elementAt(i)).onPaint(g,this);
			}
		}
	}
	
	/**
	 * Wraps with the same rules as getPreferredHeight, but also handles height. When another line
	 * would no longer fit, the current line is cut at i+1 and gets "." appended. Drawing stops
	 * once a line's middle passes the bottom edge.
	 */
	protected void drawText(Graphics g)
	{
		String sText=getText();
		FontMetrics fm=g.getFontMetrics();
		int iHeight=fm.getHeight();
		int iCurLine=0;
		int iCurLineStartPos=0;
		int iLastPossibleBrakePos=0;
		int iXShift=0;
		// A single small visible child in the top-left corner shifts the text right past it.
		// Example: a 200 px wide container with a 16 px child at (0,0) starts its text at x=16.
		if (getComponentCount()==1)
		{
			Component[] childs=getComponents();
			if (childs.length==1 && childs[0].isVisible())
			{
				Point loc=childs[0].getLocation();
				if (loc.x<2 && loc.y<iHeight && childs[0].getSize().width<(getSize().width/2+1))
				{
					iXShift=loc.x+childs[0].getSize().width;
				}
			}
		}
		for(int i=0; i<sText.length(); i++)
		{
			boolean bAddLine=false;
			boolean bIsLastChar=(i+1==sText.length());
			if (sText.charAt(i)=='\n')
			{
				iLastPossibleBrakePos=i;
				bAddLine=true;
			}
			else
			{
				if (bIsLastChar)
				{
					bAddLine=true;
				}
				else
				{
					if (sText.charAt(i)==' ' || sText.charAt(i)=='(' || sText.charAt(i)=='\t' ||
						  (i>0 && sText.charAt(i-1)=='-'))
					{
						iLastPossibleBrakePos=i;
					}
					String sCurString=sText.substring(iCurLineStartPos, i+2);
					int iDif=fm.stringWidth(sCurString)-(getSize().width-3-iXShift);
					if ((bIsRightTextAlingment && iDif>=-fm.stringWidth(".") || iDif>1)
					  && (iCurLineStartPos<iLastPossibleBrakePos || i+2<sText.length()))
					{
						bAddLine=true;
					}
				}
			}
			if (bAddLine)
			{
				iCurLine++;
				int iEndIndex=i+1;
				boolean bLastLine=(iCurLine+1) * iHeight > getSize().height;
				if (!bIsLastChar && !bLastLine && iLastPossibleBrakePos>iCurLineStartPos)
				{
					iEndIndex=iLastPossibleBrakePos;
				}
				String sCurLine=sText.substring(iCurLineStartPos, iEndIndex).trim().replace('\t',' ');
				if (!bIsLastChar && bLastLine)
				{
					sCurLine+=".";
				}
				if (!((iCurLine-0.5) * iHeight < (getSize().height)))
				{
					return;
				}
				// GuiCheckBox instances leave before drawing any line.
				if (this instanceof GuiCheckBox)
				{
					return;
				}
				int iX=iXShift;
				if (getRightTextAlingment())
				{
          // Right-aligned lines end 5 px before the right edge.
          iX=getSize().width-fm.stringWidth(sCurLine)-5;
				}
				int iYShift=2;
				if (iCurLine>1 && iCurLine * iHeight > getSize().height)
				{
					iYShift-=iHeight;
				}
				Color col=getForeground();
				if (getSelected())
				{
					col=GuiContainer.COLOR_OF_SELECTION;
				}
				// The shadow takes the background of the nearest ancestor that is not fully
				// transparent and is drawn 1 px right of the text. The mix ratio is
				// 0.99*(1-(r+g+b)/1500): black text gives 0.99, a shadow almost in the background
				// color, and white text gives about 0.485.
				if (getTextShadowed())
				{
					Container curCont=this;
					while(curCont != null && curCont instanceof IGuiContainer && 
							((IGuiContainer)curCont).getBackgroundTransparencyPercent() == 100)
					{
						curCont=curCont.getParent();
					}
					g.setColor(getMixedColor(curCont == null ? getBackground() : curCont.getBackground(),
					  col, 0.99*(1-((double)col.getRed()+col.getGreen()+col.getBlue())/(3*500))));
					g.drawString(sCurLine, 3 + iX, iCurLine * iHeight - iYShift);
				}
				g.setColor(col);

				g.drawString(sCurLine, 2 + iX, iCurLine * iHeight - iYShift);
				iCurLineStartPos=iEndIndex;
			}
		}
	}
		
	/**
	 * Shared cache lookup by path; on a miss the bytes come from DesignerGuiFrame.getResourceBytes
	 * and the decoded image is stored for all containers.
	 */
	public Image getImage(String sImagePath) throws Exception
	{
	  if (sImagePath == null)
	  {
	    return null;
	  }
		Object o=htImagePathWithImage.get(sImagePath);
		if (o == null)
		{
			o=getImage(DesignerGuiFrame.getResourceBytes(sImagePath));
		  htImagePathWithImage.put(sImagePath, o);
		}
		return (Image)o;
	}
		
	/**
	 * Decodes the bytes, then waits up to 1000 ms for the MediaTracker so that width and height
	 * are usually known when paint needs them. The tracker entry uses the image's hash code as its
	 * id and is removed afterwards.
	 */
	public Image getImage(byte[] ar)throws Exception
	{
	  if (ar!=null)
	  {
	  	Image image=Toolkit.getDefaultToolkit().createImage(ar);
	  	if (image != null)
	  	{
				mt.addImage(image,image.hashCode());
				mt.waitForID(image.hashCode(), 1000);
				mt.removeImage(image,image.hashCode());
	  	}
	  	return image;
	  }
	  else
	  {
	  	return null;
	  }
	}
	
	/**
	 * Repaints only on a real change; a null current color always counts as a change.
	 */
	public void setForeground(Color col)
	{
		if (getForeground()==null || !getForeground().equals(col))
		{
			super.setForeground(col);
			repaint();
		}
	}
	
	public void setBackground(Color col)
	{
		if (getBackground()==null || !getBackground().equals(col))
		{
			super.setBackground(col);
			repaint();
		}
	}
	
	public void setFont(Font f)
	{
		// The font is always passed to AWT, but a repaint happens only when it differs from the
		// current one.
		boolean bChanged=getFont()==null || !getFont().equals(f);
		super.setFont(f);
		if (bChanged)
		{
			repaint();
		}
	}
	
	/**
	 * Text components and their subtrees keep their background; children are changed before their
	 * parent.
	 */
	public static void setBackgroundRecursively(Component comp, Color col)
	{
		if (!(comp instanceof IGuiTextComponent))
		{
			if (comp instanceof Container)
			{
				Component[] childs=((Container)comp).getComponents();
				for (int i=0; i<childs.length; i++)
				{
					setBackgroundRecursively(childs[i], col);
				}
			}
			comp.setBackground(col);
		}
	}

	public static void setCursorRecursively(Component comp, Cursor cur)
	{
		if (comp instanceof Container)
		{
			Component[] childs=((Container)comp).getComponents();
			for (int i=0; i<childs.length; i++)
			{
				setCursorRecursively(childs[i], cur);
			}
		}
		comp.setCursor(cur);
	}

	public static void setForegroundRecursively(Component comp, Color col)
	{
		setForegroundRecursively(comp, col, null);
	}

	/**
	 * Components whose current foreground equals colToPreserve are left as they are, so one
	 * distinct color can survive a global color change.
	 */
	public static void setForegroundRecursively(Component comp, Color col, Color colToPreserve)
	{
		if (comp instanceof Container)
		{
			Component[] childs=((Container)comp).getComponents();
			for (int i=0; i<childs.length; i++)
			{
				setForegroundRecursively(childs[i], col, colToPreserve);
			}
		}
		if (colToPreserve == null || !comp.getForeground().equals(colToPreserve))
		{
			comp.setForeground(col);
		}
	}
	
	public static void setFontRecursively(Component comp, Font f)
	{
		if (comp instanceof Container)
		{
			Component[] childs=((Container)comp).getComponents();
			for (int i=0; i<childs.length; i++)
			{
				setFontRecursively(childs[i], f);
			}
		}
		comp.setFont(f);
	}
	
	public static void setEnabledRecursively(Component comp, boolean bEnabled)
	{
		if (comp instanceof Container)
		{
			Component[] childs=((Container)comp).getComponents();
			for (int i=0; i<childs.length; i++)
			{
				setEnabledRecursively(childs[i], bEnabled);
			}
		}
		comp.setEnabled(bEnabled);
	}
	
	/**
	 * Only text components change; other containers are only passed through to reach their
	 * children.
	 */
	public static void setEditableRecursively(Component comp, boolean bEditable)
	{
		if (comp instanceof Container)
		{
			Component[] childs=((Container)comp).getComponents();
			for (int i=0; i<childs.length; i++)
			{
				setEditableRecursively(childs[i], bEditable);
			}
		}
		if (comp instanceof IGuiTextComponent)
		{
			((IGuiTextComponent)comp).setEditable(bEditable);
		}
	}
	
	public static void setTextShadowRecursively(IGuiContainer comp, boolean bShadowed)
	{
		Component[] childs=comp.getComponents();
		for (int i=0; i<childs.length; i++)
		{
			if (childs[i] instanceof IGuiContainer)
			{
				setTextShadowRecursively(((IGuiContainer)childs[i]), bShadowed);
			}
		}
		comp.setTextShadowed(bShadowed);
	}
	
	public static void setSelectedRecursively(IGuiContainer comp, boolean bSelected)
	{
		Component[] childs=comp.getComponents();
		for (int i=0; i<childs.length; i++)
		{
			if (childs[i] instanceof IGuiContainer)
			{
				setSelectedRecursively(((IGuiContainer)childs[i]), bSelected);
			}
		}
		comp.setSelected(bSelected);
	}
	
	/**
	 * Sets the field directly, so every IGuiContainer in the tree must be a GuiContainer,
	 * otherwise the cast throws.
	 */
	public static void setSkipFocusRecursively(IGuiContainer comp, boolean bSkipFocus)
	{
		Component[] childs=comp.getComponents();
		for (int i=0; i<childs.length; i++)
		{
			if (childs[i] instanceof IGuiContainer)
			{
				setSkipFocusRecursively(((IGuiContainer)childs[i]), bSkipFocus);
			}
		}
		((GuiContainer)comp).bSkipFocus=bSkipFocus;
	}

	/**
	 * Checkboxes, text components and scrollbars are skipped with their subtrees and keep their
	 * own transparency.
	 */
	public static void setBackgroundTransparencyRecursively(IGuiContainer comp, int iTransparencyPercent)
	{
		Component[] childs=comp.getComponents();
		for (int i=0; i<childs.length; i++)
		{
			if (childs[i] instanceof IGuiContainer && !(childs[i] instanceof GuiCheckBox)
			  && !(childs[i] instanceof IGuiTextComponent) 
			  && !(childs[i] instanceof IGuiScrollbar))
			{
				setBackgroundTransparencyRecursively(((IGuiContainer)childs[i]), iTransparencyPercent);
			}
		}
		comp.setBackgroundTransparencyPercent(iTransparencyPercent);
	}

	public static void setImageTransparencyRecursively(IGuiContainer comp, int iTransparencyPercent)
	{
		Component[] childs=comp.getComponents();
		for (int i=0; i<childs.length; i++)
		{
			if ((childs[i] instanceof IGuiContainer) && !(childs[i] instanceof GuiCheckBox))
			{
				setImageTransparencyRecursively(((IGuiContainer)childs[i]), iTransparencyPercent);
			}
		}
		comp.setImageTransparencyPercent(iTransparencyPercent);
	}

	public static void setLockedRecursively(IGuiContainer comp, boolean bLocked)
	{
		Component[] childs=comp.getComponents();
		for (int i=0; i<childs.length; i++)
		{
			if (childs[i] instanceof IGuiContainer)
			{
				setLockedRecursively(((IGuiContainer)childs[i]), bLocked);
			}
		}
		((IDesignable)comp).setLocked(bLocked);
	}
	
	/**
	 * Writes the field without repainting, so the change becomes visible only on the next paint of
	 * each container.
	 */
	static void setTransientTransparencyRecursively(IGuiContainer comp, byte byTransientTransparency)
	{
		Component[] childs=comp.getComponents();
		for (int i=0; i<childs.length; i++)
		{
			if (childs[i] instanceof IGuiContainer)
			{
				setTransientTransparencyRecursively(((IGuiContainer)childs[i]), byTransientTransparency);
			}
		}
		((GuiContainer)comp).byTransientTransparency=byTransientTransparency;
	}
	
	/**
	 * Like the other recursive setters, children are changed before the container itself.
	 */
	public static void setRolloverRecursively(IGuiContainer cont, boolean bIsRollover)
	{
		Component[] childs=cont.getComponents();
		for (int i=0; i<childs.length; i++)
		{
			if (childs[i] instanceof IGuiContainer)
			{
				setRolloverRecursively(((IGuiContainer)childs[i]), bIsRollover);
			}
		}
		cont.setRollover(bIsRollover);
	}

	public static void setBorderVisibleRecursively(IGuiContainer cont, boolean bIsVisible)
	{
		Component[] childs=cont.getComponents();
		for (int i=0; i<childs.length; i++)
		{
			if (childs[i] instanceof IGuiContainer)
			{
				setBorderVisibleRecursively(((IGuiContainer)childs[i]), bIsVisible);
			}
		}
		cont.setBorderVisible(bIsVisible);
	}

	public static void set3DRecursively(IGuiContainer cont, boolean bIs3D)
	{
		Component[] childs=cont.getComponents();
		for (int i=0; i<childs.length; i++)
		{
			if (childs[i] instanceof IGuiContainer)
			{
				set3DRecursively(((IGuiContainer)childs[i]), bIs3D);
			}
		}
		cont.set3D(bIs3D);
	}

	/**
	 * Acts only on a change. The new state goes to IGuiContainer children except checkboxes, each
	 * of which notifies its own listeners; then this container repaints and notifies its
	 * listeners.
	 */
	public void setSelected(boolean bIsSelected)
	{
		if (getSelected() != bIsSelected)
		{
			this.bIsSelected=bIsSelected;
			Component[] childs=getComponents();
			for (int i=0; i<childs.length; i++)
			{
				if (childs[i] instanceof IGuiContainer && !(childs[i] instanceof GuiCheckBox))
				{
					((IGuiContainer)childs[i]).setSelected(bIsSelected);
				}
			}
			repaint();
			notifySelectionListeners();
		}
	}
	
	/**
	 * The single listener set by setSelectionListener runs first, then the listeners added through
	 * addListener in the order they were added.
	 */
	protected void notifySelectionListeners()
	{
		if (selectionListener != null)
		{
			selectionListener.selectionChanged(this);
		}
		if (vecSelectionListener != null)
		{
			for (int i=0; i<vecSelectionListener.size(); i++)
			{
				((ISelectionListener)vecSelectionListener.elementAt(i)).selectionChanged(this);
			}
		}
	}

	public boolean getSelected()
	{
		return bIsSelected;
	}
	
	public void set3D(boolean bIs3D)
	{
		if (get3D() != bIs3D)
		{
			this.bIs3D=bIs3D;
			repaint();
		}
	}
	
	public boolean get3D()
	{
		return bIs3D;
	}

	/**
	 * Overrides Component's name with this class's own field; toString and getControlsToSave use
	 * it.
	 */
	public String getName()
	{
		return sName;
	}

	public void setName(String sName)
	{
		this.sName=sName;
	}
	
	
	/**
	 * Priority 0 defers validateObject until the whole object graph is read, so children and the
	 * serializable listener exist before listeners are reattached.
	 */
	private void readObject(java.io.ObjectInputStream s)
					throws IOException, ClassNotFoundException 
  {
    s.defaultReadObject();
    s.registerValidation(this, 0);
  }
	
	/**
	 * Builds a press and a release at (-1,-1) with the key event's time and modifiers, or the
	 * current time and no modifiers without one. A GuiContainer receives them through
	 * processEventSynchron, which skips the event buffer and the 100 ms debounce; other components
	 * get them through dispatchEvent.
	 */
	public static void sendMouseClickedEventToComponent(Component comp, KeyEvent keyEvent)
	{
		MouseEvent ePressed=new MouseEvent(comp, MouseEvent.MOUSE_PRESSED, keyEvent==null? 
		  System.currentTimeMillis():keyEvent.getWhen(), keyEvent == null?0:keyEvent.getModifiers(), -1, -1, 0, false);
		MouseEvent eReleased=new MouseEvent(comp, MouseEvent.MOUSE_RELEASED, keyEvent==null? 
		  System.currentTimeMillis():keyEvent.getWhen(), keyEvent == null?0:keyEvent.getModifiers(), -1, -1, 0, false);
		if (comp instanceof GuiContainer)
		{
			((GuiContainer)comp).processEventSynchron(ePressed);
			((GuiContainer)comp).processEventSynchron(eReleased);
		}
		else
		{
			comp.dispatchEvent(ePressed);
			comp.dispatchEvent(eReleased);
		}
	}

	/**
	 * for validation for objects
	 */
	public void validateObject()
	{
		// Reapplies the cursor for the rollover state, reattaches the Enter adapter and fills in
		// missing colors.
		setRollover(getRollover());
		addKeyListener(enterKeyAdapter);
		setBackground((getBackground()==null?Color.white:getBackground()));
		setForeground((getForeground() == null ? COLOR_OF_FOREGROUND : getForeground()));
    // Enabling these events makes processEvent receive focus and wheel events even when no such
    // listener is registered.
    enableEvents(AWTEvent.FOCUS_EVENT_MASK);
    enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK); 
    // Removing first keeps the listener from being registered twice when validateObject runs on an
    // object that still has it.
    if (serializableListener!=null)
    {
      removeListener((EventListener)serializableListener);
      setListener((EventListener)serializableListener);
    }
    // The tooltip is looked up by the raw, untranslated text.
    if (tooltipProvider != null && sText!=null && sText.length() > 0)
    {
    	String sTooltip=tooltipProvider.getTooltip(sText);
    	if (sTooltip != null)
    	{
    		GuiPopupMenu.setTooltip(this, sTooltip);
    	}
    }
    // Transient fields with initializers are not set again on deserialization, so oSync would be
    // null here without this line.
    oSync=new Object(); //creates a new synchronize object to force resynchronizetion
	}

	public String getWrappingInterface()
	{
		return IGuiContainer.class.getName();
	}

	/**
	 * lays out this container
	 */
	public void doLayout()
	{
		super.doLayout();
		Component[] childs=getComponents();
		for(int i=0; i<childs.length; i++)
		{
			if (childs[i] == null || !(childs[i] instanceof IGuiContainer))
			{
			  childs[i].validate();
			}
			else
			{
			  childs[i].doLayout();
			}
		}
		//a single JEditorPane child gets the size of this container
		if (childs.length==1 && childs[0]!=null && childs[0] instanceof JEditorPane
		  && !childs[0].getSize().equals(this.getSize()))
		{
			childs[0].setSize(this.getSize());
		}
	}

	/*
	 * validates this component
	 */ 
	public void validate()
	{
		super.validate();
		Component[] childs=getComponents();
		for(int i=0; i<childs.length; i++)
		{
			childs[i].validate();
		}
	}
	
	public void setLocked(boolean bIsLocked)
	{
		this.bIsLocked=bIsLocked;
	}
	
	public boolean getLocked()
	{
		return bIsLocked;
	}

	/**
	 * sets the class name of the application to which this GuiContainer belongs 
	 */
	public void setClassToCompile(String sClass)
	{
		this.sClassToCompile=sClass;
		if (!Compiler.isSet(sClassToCompile))
		{
			setClassToShow("");
		}
	}

	/**
	 * returns the class name of the application to which this GuiContainer belongs 
	 */
	public String getClassToCompile()
	{
		return sClassToCompile;
	}

	/**
	 * sets the name of the class which was loaded in case of instantiation of the class above
	 */
	public void setClassToShow(String sClass)
	{
		this.sClassToShow=sClass;
	}

	/**
	 * gets the name of the class which was loaded in case of instantiation of the class above
	 */
	public String getClassToShow()
	{
		return sClassToShow;
	}

	/**
	 * Collects named designable containers depth first, children before their parent. Subtrees
	 * whose root has a class to compile are skipped, and the container itself is added only if it
	 * has a name and no class to compile.
	 */
	public Vector getControlsToSave()
	{
		Vector vecAttributes=new Vector();
		Component[] childs=getComponents();
		for (int i=0; i<childs.length; i++)
		{
			if ((childs[i] instanceof IDesignable) && 
			  !Compiler.isSet(((IDesignable)childs[i]).getClassToCompile()))
			{
				Vector vecCurAttributes=((IDesignable)childs[i]).getControlsToSave();
				for (int k=0; k<vecCurAttributes.size(); k++)
				{
					vecAttributes.addElement(vecCurAttributes.elementAt(k));
				}
			}
		}
		if (Compiler.isSet(getName()) && !Compiler.isSet(getClassToCompile()))
		{
			vecAttributes.addElement(this);
		}
		return vecAttributes;
	}

	public String toString()
	{
		// Example: a GuiContainer named "ok" prints as "ok:GuiContainer".
		return getName()+":"+getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
	}
	
	public void setTextShadowed(boolean bShadowed)
	{
		if (getTextShadowed() != bShadowed)
		{
			bIsTextShadowed=bShadowed;
			repaint();
		}
	}
	
	public boolean getTextShadowed()
	{
		return bIsTextShadowed;
	}
	
	/**
	 * Maps a lower-case character to the runnable that processEventSynchron starts on a pool
	 * thread when Ctrl and that key are released.
	 */
	private static final Hashtable htCharWithKeyboardShortcutRunnables=new Hashtable();
	
	/**
	 * clients can remove a shortcut with that method
	 */
	public static void removeKeyboardShortcut(char c)
	{
		htCharWithKeyboardShortcutRunnables.remove(new Character(Character.toLowerCase(c)));
	}
	
	/**
	 * clients can add a shortcut with that method
	 * if the char is allready in use, an Exception will be thrown
	 */
	public static void addKeyboardShortcut(char c, Runnable runnable) throws Exception
	{
		// Keys are lower-cased, so 'S' and 's' count as the same shortcut and the second
		// registration throws.
		Character key=new Character(Character.toLowerCase(c));
		if (htCharWithKeyboardShortcutRunnables.containsKey(key))
		{
			throw new HandledException("Shortcut Ctrl+"+key.charValue()+" allready exists");
		}
		htCharWithKeyboardShortcutRunnables.put(key, runnable);
	}
	
	/**
	 * outside design mode, events other than mouse moves, drags and focus changes are passed
	 * to the event buffer; repeated press or release events on the same source within 100 ms are dropped
	 */
	protected void processEvent(AWTEvent e)
	{
		// A disabled container drops every event, including focus events.
		if (isEnabled())
		{
			if (!bIsInDesignMode && e.getID() != MouseEvent.MOUSE_MOVED &&
			  e.getID() != MouseEvent.MOUSE_DRAGGED && !(e instanceof FocusEvent))
			{
				if (e.getID() != MouseEvent.MOUSE_PRESSED && e.getID() != MouseEvent.MOUSE_RELEASED)
				{
					eventBuf.process(e);
				}
				else
				{
					// The timestamps are shared, but only repeats on the same source are dropped:
					// a second press on the same container 60 ms after the first is ignored, while
					// a press on another container at that moment is passed on.
					if (contLastMouseEvent == e.getSource())
					{
						if (e.getID() == MouseEvent.MOUSE_PRESSED)
						{
							if ((ThreadsPool.currentTimeMillis()-lLastPressed) < 100)
							{
								return;
							}
						}
						else if ((ThreadsPool.currentTimeMillis()-lLastReleased) < 100)
						{
							return;
						}
					}
					contLastMouseEvent=e.getSource();
					if (e.getID() == MouseEvent.MOUSE_PRESSED)
					{
						lLastPressed=ThreadsPool.currentTimeMillis();
					}
					else
					{
						lLastReleased=ThreadsPool.currentTimeMillis();
					}
					eventBuf.process(e);
				}
			}
			else
			{
				processEventSynchron(e);
			}
		}
	}
	
	/**
	 * should never be called by clients directly
	 * processes the event immediately in the calling thread
	 */
	public void processEventSynchron(AWTEvent e)
	{
		// Updates the global state before super.processEvent, so listeners see the current
		// modifiers and last events. Every event also clears the stopped flag of
		// ConnectionToServer.URLByteSender.
		lLastEventTime=System.currentTimeMillis();
		ConnectionToServer.URLByteSender.setSendingStopped(false);
		if (e instanceof MouseEvent)
		{
			lastMouseEvent=(MouseEvent)e;
			if (e.getID() == MouseEvent.MOUSE_ENTERED)
			{
				lastMouseEnterEvent=lastMouseEvent;
			}
			bIsControlDown=((MouseEvent)e).isControlDown();
			bIsShiftDown=((MouseEvent)e).isShiftDown();
			bIsAltDown=((MouseEvent)e).isAltDown();
			if (e.getID() == MouseEvent.MOUSE_RELEASED || e.getID() == MouseEvent.MOUSE_PRESSED)
		  {
				// On release the trigger holds in touch mode when the press is more than 1000 ms
				// old, or when it was already set by the press; on press only the platform flag
				// counts. Example: in touch mode a press at 0 ms and a release at 1500 ms open the
				// popup.
				bIsPopupTrigger=e.getID() == MouseEvent.MOUSE_RELEASED 
							&& (bTouchScreenMode && System.currentTimeMillis()-lastMousePressedEvent.getWhen()>1000 
							|| bIsPopupTrigger) || ((MouseEvent)e).isPopupTrigger();
		    // A press or release requests focus, which requestFocus may hand on to a focusable
		    // child.
		    if (((MouseEvent)e).getComponent() instanceof IGuiContainer && ((MouseEvent)e).getComponent().isFocusable())
		    {
		    	((MouseEvent)e).getComponent().requestFocus();
		    }
		    if (e.getID() == MouseEvent.MOUSE_PRESSED)
		    {
		    	lastMousePressedEvent=(MouseEvent)e;
		    	GuiPopupMenu.checkPopupToClose(this);
		    }
		    else if (isPopupTrigger() && isControlDown())
		    {
		    	String sText=getText();
		    	if (Compiler.isSet(sText))
		    	{
						if (sText.startsWith("(") && sText.endsWith(")"))
						{
							sText=sText.substring(1, sText.length()-1);
						}
						Toolkit.getDefaultToolkit().getSystemClipboard().
						  setContents(new StringSelection(sText), null);
		    	}
		    }
		  }
			if (bIsAltDown)
			{
				bIsPopupTrigger=true;
			}
		}
		else if (e.getID() == FocusEvent.FOCUS_GAINED)
		{
			if (!bHasFocus)
			{
				bHasFocus=true;
				contWithFocus=this;
				GuiContainer win=(GuiContainer)getParentInternalWindow();
				if (win != null)
				{
					win.repaint();
				}
				else
				{
					repaint();
				}
			}
		}
		else if (e.getID() == FocusEvent.FOCUS_LOST)
		{
			if (bHasFocus)
			{
				bHasFocus=false;
				repaint();
				GuiContainer win=(GuiContainer)getParentInternalWindow();
				if (win != null)
				{
					win.bHasFocus=bHasFocus;
				}
			}
		}
		else if (e instanceof KeyEvent)
		{
			bIsControlDown=((KeyEvent)e).isControlDown();
			bIsShiftDown=((KeyEvent)e).isShiftDown();
			bIsAltDown=((KeyEvent)e).isAltDown();
			if (isControlDown() && (e.getID() == KeyEvent.KEY_RELEASED))
			{
				// The key code is used as a character and lower-cased for the lookup, so Ctrl+S
				// finds the shortcut registered for 's'.
				char c=(char)((KeyEvent)e).getKeyCode();
				if (c>0)
				{
					Runnable r=(Runnable)htCharWithKeyboardShortcutRunnables.get(new Character(Character.toLowerCase(c)));
					if (r != null)
					{
						ThreadsPool.runOnes(r);
					}
				}
				// Ctrl+Space shows and focuses the next visible internal window, Shift+Ctrl+Space
				// the previous one, wrapping around: with three windows, index 2 moves to 0 and,
				// with Shift, index 0 to 2.
				if (((KeyEvent)e).getKeyChar() == ' ')
				{
					IGuiContainer parentWin=getParentInternalWindow();
					if (parentWin != null)
					{
						DesignerGuiFrame.InternalGuiWindow[] ar=DesignerGuiFrame.InternalGuiWindow.getVisibleWindows();
						for (int i=0; i<ar.length; i++)
						{
							if (ar[i] == parentWin)
							{
								int k=i + 1;
								if (k == ar.length)
								{
									k=0;
								}
								if (isShiftDown())
								{
									k=i - 1;
									if (k < 0)
									{
										k=ar.length - 1;
									}
								}
								ar[k].setVisible(true);
								ar[k].requestFocus();
							}
						}
					}
				}
			}
		}
		if (getRollover())
		{
			if (e.getID()==MouseEvent.MOUSE_ENTERED)
			{
				setTextShadowed(true);
			}
			else if (e.getID()==MouseEvent.MOUSE_EXITED)
			{
				setTextShadowed(false);
			}
		}
		super.processEvent(e);
		// After AWT delivery, global mouse listeners get presses and releases on pool threads, one
		// task per listener, while global key listeners run here on releases. Escape (key code 27)
		// closes open popups.
		if (e.getID() == MouseEvent.MOUSE_RELEASED || 
		  e.getID() == MouseEvent.MOUSE_PRESSED)
	  {
	    if (htGlobalMouseListener.size() > 0)
	    {
	      Enumeration listeners=htGlobalMouseListener.elements();
	      while(listeners.hasMoreElements())
	      {
	        final MouseListener listener=(MouseListener)listeners.nextElement();
	        ThreadsPool.runOnes(new Runnable()
	        {
	          public void run()
	          {
	    	      if (e.getID() == MouseEvent.MOUSE_RELEASED)
	    	      {
	    	        listener.mouseReleased((MouseEvent)e);
	    	      }
	    	      else if (e.getID() == MouseEvent.MOUSE_PRESSED)
	    	      {
	    	        listener.mousePressed((MouseEvent)e);
	    	      }
	    	    }
	    	  });
	    	}
	    }
	  }
	  else if (e.getID() == KeyEvent.KEY_RELEASED)
	  {
	    if (htGlobalKeyListener.size() > 0)
	    {
	      Enumeration listeners=htGlobalKeyListener.elements();
	      while(listeners.hasMoreElements())
	      {
	        ((KeyListener)listeners.nextElement()).keyReleased((KeyEvent)e);
	      }
	    }
	    if (((KeyEvent)e).getKeyCode() == 27)
  	  {
  	    GuiPopupMenu.checkPopupToClose(null);
  	  }
	  }
	}
	
	/**
	 * @see GuiContainer#lLastEventTime
	 */
	public static long getLastEventTime()
	{
		return lLastEventTime;
	}
	
	public void setText(Date date)
	{
	  // Dates use Compiler.formatDateTime; 0 for a long or a double gives empty text, and doubles
	  // are shown with 2 decimals.
	  setText(Compiler.formatDateTime(date,false));
	}
	
	public void setText(long l)
	{
	  setText(l==0?"":Compiler.formatLong(l)+"");
	}
	
	public void setText(double d)
	{
	  setText(d==0?"":Compiler.formatNumber(d,2));
	}
	
	/**
	 * The getTextAs methods parse the translated text through Compiler, and parse errors reach the
	 * caller as exceptions.
	 */
	public Date getTextAsDate() throws Exception
	{
	  return Compiler.parseDate(getText());
	}
	
	public double getTextAsDouble() throws Exception
	{
	  return Compiler.parseNumber(getText());
	}
	
	public long getTextAsLong() throws Exception
	{
	  return Compiler.parseLong(getText());
	}

	/**
	 * Depends only on visibility and bSkipFocus; a disabled container still reports itself as
	 * focusable.
	 */
	public boolean isFocusable()
	{
	  if (isVisible() && !bSkipFocus)
	  {
	    return true;
	  }
	  else
	  {
	    return false;
	  }
	}	
  
  /**
   * Returns the global focus holder when it is this container or one of its descendants, otherwise
   * null.
   */
  protected IGuiContainer getChildWithFocus()
  {
    IGuiContainer c=getContainerWithFocus();
    Container parent=(Container)c;
    while(parent != null)
    {
      if (parent == this)
      {
        return c;
      }
      parent=parent.getParent();
    }
    return null;
  }
  
  /**
   * Order of preference: the descendant that already has focus, then the first editable text
   * component, table or checkbox found depth first, then this container itself if it sits inside a
   * table; otherwise null.
   */
  private IGuiContainer getFocusableContainer()
  {
    if (isVisible() && isEnabled())
    {
	    IGuiContainer contFocusable=getChildWithFocus();
	    if (contFocusable != null)
	    {
	      return contFocusable;
	    }
	    contFocusable=getFocusableChildRecursively();
	    if (contFocusable != null)
	    {
	      return contFocusable;
	    }
		  Container cont=getParent();
		  while(cont != null)
		  {
		  	if (cont instanceof IGuiTable)
		  	{
		  		return this;
		  	}
		  	cont=cont.getParent();
		  }
		  return null;
    }
    else
    {
    	return null;
    }
  }
  
  /**
   * A NullPointerException raised by AWT while releasing native resources is ignored.
   */
  public void removeNotify()
  {
  	try
  	{
  		super.removeNotify();
  	}
  	catch(NullPointerException ex)
  	{
  		
  	}
  }
  
  /**
   * Does nothing when invisible or outside a window. Outside design mode, focus goes to the
   * container chosen by getFocusableContainer; the recursion ends because a text component, table
   * or checkbox finds itself and falls through to AWT focus.
   */
  public void requestFocus()
  {
    if (isVisible())
    {
      Container parentWin=getParentWindow();
      if (parentWin != null)
      {
  	    if (!bIsInDesignMode)
  	    {
  	      IGuiContainer focusableContainer=getFocusableContainer();
  	      if (focusableContainer != null && focusableContainer != this)
  	      {
  	        focusableContainer.requestFocus();
  	        return;
  	      }
  	    }
	      super.requestFocus();
	    }
    }
  }
  
  /**
   * Depth first and self first; only GuiContainer children are searched, and invisible subtrees
   * are skipped.
   */
  protected IGuiContainer getFocusableChildRecursively()
  {
    if (isVisible())
    {
      if ((this instanceof IGuiTextComponent && ((IGuiTextComponent)this).getEditable())
        || this instanceof IGuiTable || this instanceof GuiCheckBox)
      {
        return this;
      }
      else
      {
        Component[] childs=getComponents();
        for (int i=0; i<childs.length; i++)
        {
          if (childs[i] instanceof GuiContainer)
          {
            IGuiContainer c=((GuiContainer)childs[i]).getFocusableChildRecursively();
            if (c != null)
            {
              return c;
            }
          }
        }
      }
      return null;
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Finds focus through each container's own bHasFocus flag, not through the AWT focus owner.
   */
  protected IGuiContainer getChildWithFocusRecursively()
  {
    if (isVisible())
    {
      if (bHasFocus)
      {
        return this;
      }
      else
      {
        Component[] childs=getComponents();
        for (int i=0; i<childs.length; i++)
        {
          if (childs[i] instanceof GuiContainer)
          {
            IGuiContainer c=((GuiContainer)childs[i]).getChildWithFocusRecursively();
            if (c != null)
            {
              return c;
            }
          }
        }
      }
      return null;
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Keeps one listener per class: a new listener replaces the one of the same class, and null
   * removes all listeners set this way. On the very first call the table is only created, so
   * nothing is removed even for null.
   */
  public void setListener(EventListener l)
  {
  	if (htListenerClassWithListener==null)
  	{
  		htListenerClassWithListener=new Hashtable();
  	}
  	else if (l==null)
  	{
  		Enumeration e=htListenerClassWithListener.elements();
  		while(e.hasMoreElements())
  		{
  			removeListener((EventListener)e.nextElement());
  		}
  		htListenerClassWithListener.clear();
  	}
  	else
  	{
  		EventListener oldListener=(EventListener)htListenerClassWithListener.get(l.getClass());
  		if (oldListener!=null)
  		{
  			removeListener(oldListener);
  		}
  	}
  	if (l != null)
  	{
  		addListener(l);
  		htListenerClassWithListener.put(l.getClass(), l);
  	}
  }
  
  /**
   * Registers the listener with every AWT listener list whose interface it implements, plus the
   * paint and selection lists. Adding the same instance again removes it first, so it is not
   * registered twice with AWT.
   */
  public void addListener(EventListener l)
  {
  	if (htListeners == null)
  	{
  		htListeners=new Hashtable();
  	}
  	EventListener existingListener=(EventListener)htListeners.get(l.getClass());
  	if (existingListener != null && existingListener.equals(l))
  	{
  		removeListener(existingListener);
  	}
  	htListeners.put(l.getClass(), l);
    if (l instanceof FocusListener)
    {
      addFocusListener(((FocusListener)l));
    }
    if (l instanceof MouseMotionListener)
    {
      addMouseMotionListener(((MouseMotionListener)l));
    }
    if (l instanceof KeyListener)
    {
      addKeyListener(((KeyListener)l));
    }
    if (l instanceof MouseListener)
    {
      addMouseListener(((MouseListener)l));
    }
    if (l instanceof MouseWheelListener)
    {
      addMouseWheelListener(((MouseWheelListener)l));
    }
    if (l instanceof ContainerListener)
    {
    	addContainerListener(((ContainerListener)l));
    }
    if (l instanceof ComponentListener)
    {
    	addComponentListener(((ComponentListener)l));
    }
    if (l instanceof IPaintListener)
    {
    	if (vecPaintListeners == null)
    	{
    		vecPaintListeners=new VectorOfObjects();
    	}
    	if (vecPaintListeners.indexOf(l)==-1)
    	{
    		vecPaintListeners.addElement(l);
    	}
    }
    if (l instanceof ISelectionListener)
    {
    	if (vecSelectionListener == null)
    	{
    		vecSelectionListener=new VectorOfObjects();
    	}
    	vecSelectionListener.addElement(l);
    }
  }
  
  /**
   * Mirrors addListener for each interface; the table entry is dropped by the listener's class.
   */
  public void removeListener(EventListener l)
  {
    if (l instanceof FocusListener)
    {
      removeFocusListener(((FocusListener)l));
    }
    if (l instanceof MouseMotionListener)
    {
      removeMouseMotionListener(((MouseMotionListener)l));
    }
    if (l instanceof KeyListener)
    {
      removeKeyListener(((KeyListener)l));
    }
    if (l instanceof MouseListener)
    {
      removeMouseListener(((MouseListener)l));
    }
    if (l instanceof MouseWheelListener)
    {
      removeMouseWheelListener(((MouseWheelListener)l));
    }
    if (l instanceof ContainerListener)
    {
    	removeContainerListener(((ContainerListener)l));
    }
    if (l instanceof ComponentListener)
    {
    	removeComponentListener(((ComponentListener)l));
    }
    if (l instanceof IPaintListener && vecPaintListeners != null)
    {
    	vecPaintListeners.remove(l);
    }
    if (l instanceof ISelectionListener && vecSelectionListener != null)
    {
    	vecSelectionListener.remove(l);
    }
    if (htListeners!=null)
    {
    	htListeners.remove(l.getClass());
    }
  }
  
  /**
   * Each recursive listener helper handles the children before the container itself.
   */
  public static void setListenerRecursively(IGuiContainer cont, EventListener l)
  {
  	Component[] childs=((Container)cont).getComponents();
  	for (int i=0; i<childs.length; i++)
  	{
  		if (childs[i] instanceof IGuiContainer)
  		{
  			setListenerRecursively(((IGuiContainer)childs[i]), l);
  		}
  	}
  	cont.setListener(l);
  }
  
  /**
   * Removes only listeners that were set through setListener, matched by exact class.
   */
  public static void removeListenerRecursively(IGuiContainer cont, Class listenerClass)
  {
  	Component[] childs=((Container)cont).getComponents();
  	for (int i=0; i<childs.length; i++)
  	{
  		if (childs[i] instanceof IGuiContainer)
  		{
  			removeListenerRecursively(((IGuiContainer)childs[i]), listenerClass);
  		}
  	}
  	GuiContainer c=(GuiContainer)cont;
  	if (c.htListenerClassWithListener != null)
  	{
  		EventListener list=(EventListener)c.htListenerClassWithListener.remove(listenerClass);
  		if (list != null)
  		{
  			cont.removeListener(list);
  		}
  	}
  }
  
  /**
   * Storing the listener as the serializable one keeps it across serialization and forces rollover
   * on at the next setRollover or validateObject; the cast requires a Serializable listener.
   */
  public static void setSerializableListenerRecursively(IGuiContainer cont, EventListener l)
  {
  	Component[] childs=((Container)cont).getComponents();
  	for (int i=0; i<childs.length; i++)
  	{
  		if (childs[i] instanceof IGuiContainer)
  		{
  			setSerializableListenerRecursively(((IGuiContainer)childs[i]), l);
  		}
  	}
    ((GuiContainer)cont).serializableListener=(Serializable)l;
    cont.setListener(l);
  }
  
  public static void addListenerRecursively(IGuiContainer cont, EventListener l)
  {
  	Component[] childs=((Container)cont).getComponents();
  	for (int i=0; i<childs.length; i++)
  	{
  		if (childs[i] instanceof IGuiContainer)
  		{
  			addListenerRecursively(((IGuiContainer)childs[i]), l);
  		}
  	}
  	cont.addListener(l);
  }
  
  /**
   * runs the given processor for this container now and adds a listener which runs it again
   */
	public void addChildProcessor(final IProcessorWithoutReturn proc)
	{
		// The processor runs again for every container added to the tree later, at any depth.
		proc.process(this);
		addListener(new GuiContainer$5(this, proc));
	}
	
	public void setBorderVisible(boolean bVisible)
	{
		if (bBorderVisible != bVisible)
		{
			bBorderVisible=bVisible;
			repaint();
		}
	}
	
	public boolean getBorderVisible()
	{
		return bBorderVisible;
	}
	
	public void setRightTextAlingment(boolean bRight)
	{
		if (bIsRightTextAlingment != bRight)
		{
			bIsRightTextAlingment=bRight;
			repaint();
		}
	}
	
	public boolean getRightTextAlingment()
	{
		return bIsRightTextAlingment;
	}
	
	public void setPreserveImageSize(boolean bPreserve)
	{
		if (bIsImageSizePreserved != bPreserve)
		{
			bIsImageSizePreserved=bPreserve;
			repaint();
		}
	}
	
	public boolean getPreserveImageSize()
	{
		return bIsImageSizePreserved;
	}
  
	/**
	 * Copies only the visual flags and colors, not text, image, name, bounds or listeners;
	 * setSelected also passes the selection on to the children.
	 */
	public void copyProperties(IGuiContainer sourceCont)
	{
  	setBackground(sourceCont.getBackground());
  	setForeground(sourceCont.getForeground());
  	setFont(sourceCont.getFont());
  	setRollover(sourceCont.getRollover());
  	setSelected(sourceCont.getSelected());
  	setTextShadowed(sourceCont.getTextShadowed());
  	set3D(sourceCont.get3D());
  	setBorderVisible(sourceCont.getBorderVisible());
  	setRightTextAlingment(sourceCont.getRightTextAlingment());
  	setBackgroundSmoothly(sourceCont.getBackgroundSmoothly());
		setImageTransparencyPercent(sourceCont.getImageTransparencyPercent());
		setBackgroundTransparencyPercent(sourceCont.getBackgroundTransparencyPercent());
  }
  
	public void setData(Object o)
	{
	  oData=o;
	}
  
	public Object getData()
	{
	  return oData;
	}
  
	public String getAssignedImage()
	{
		return sAssignedImagePath;
	}
  
	public byte[] getAssignedImageBytes()
	{
	 return assignedImageBytes;
	}
  
	public void addSelectionListener(ISelectionListener listener)
	{
	  addListener(listener);
	}
  
	public void setSelectionListener(ISelectionListener list)
	{
	  selectionListener=list;
	}

	/**
	 * Nearest enclosing InternalGuiWindow, or null when the container is not inside one.
	 */
	public IGuiContainer getParentInternalWindow()
	{
	  Container parent=getParent();
	  while(parent != null)
	  {
	    if (parent instanceof DesignerGuiFrame.InternalGuiWindow)
	    {
	      return ((IGuiContainer)parent);
	    }
	    parent=parent.getParent();
	  }
	  return null;
	}
  
	public static Color getDarker(Color col)
	{
	  return getDarker(col, 16);
	}
  
  /**
   * Subtracts i from each channel and clamps at 0: (40,100,200) darkened by 50 gives (0,50,150). i
   * of 0 returns the same object.
   */
  public static Color getDarker(Color col, int i)
  {
    return (i == 0) ? col : 
      new Color(Math.max(0, col.getRed()-i), Math.max(0, col.getGreen()-i), Math.max(0, col.getBlue()-i));
  }
  
	public static Color getBrighter(Color col)
	{
	  return getBrighter(col, 16);
	}
  
  public static Color getBrighter(Color col, int i)
  {
    return (i == 0) ? col : 
      new Color(Math.min(255, col.getRed()+i), Math.min(255, col.getGreen()+i), Math.min(255, col.getBlue()+i));
  }

  /**
   * Moves each channel i percent of the way towards 255: a channel of 100 at 60 percent becomes
   * 100+155*0.6=193.
   */
  public static Color getBrighterInPercent(Color col, int i)
  {
    return (i == 0) ? col :
      new Color((int)Math.min(255, (col.getRed()+((255-col.getRed())*i/100d))), 
        (int)Math.min(255, (col.getGreen()+((255-col.getGreen())*i/100d))), 
        (int)Math.min(255, (col.getBlue()+((255-col.getBlue())*i/100d))));
  }

  /**
   * Lowers each channel by i percent and then weights it, favouring channels that are already
   * strong; the weights average 1. Example: pure red (255,0,0) gets weights 1.5, 0.75 and 0.75, so
   * 50 percent gives (191,0,0). White has no weights to compute and keeps factor 1.
   */
  public static Color getDarkerInPercent(Color col, int i)
  {
  	double dRed=1;
  	double dGreen=1;
  	double dBlue=1;
  	double dSum=3*255-(col.getRed()+col.getGreen()+col.getBlue());
  	if (dSum>0)
  	{
  	  dRed=1-((255-col.getRed())/dSum);
  	  dGreen=1-((255-col.getGreen())/dSum);
  	  dBlue=1-((255-col.getBlue())/dSum);
  		dSum=3/(dRed + dGreen + dBlue);
	  	dRed*=dSum;
	  	dGreen*=dSum;
	  	dBlue*=dSum;
  	}
    return (i == 0) ? col :
      new Color((int)Math.max(0, Math.min(255, (col.getRed()-col.getRed()*i/100d)*dRed)),
        (int)Math.max(0, Math.min(255, (col.getGreen()-col.getGreen()*i/100d)*dGreen)),
        (int)Math.max(0, Math.min(255, (col.getBlue()-col.getBlue()*i/100d)*dBlue)));
  }
  
  /**
   * dRatio is the share of col1: 0.8 gives 80 percent col1 and 20 percent col2.
   */
  public static Color getMixedColor(Color col1, Color col2, double dRatio)
  {
    return new Color((int)((col1.getRed()*dRatio)+(col2.getRed()*(1-dRatio))),
      (int)((col1.getGreen()*dRatio)+(col2.getGreen()*(1-dRatio))),
      (int)((col1.getBlue()*dRatio)+(col2.getBlue()*(1-dRatio))));
  }

	/**
	 * Draws one line per step with linearly interpolated colors: black to white over 3 steps gives
	 * 0, 127 and 255. Each line spans the rectangle inclusively, so a width of 0 with bHorizontal
	 * false draws a one-pixel column.
	 */
	protected void fillSmoothly(Graphics g, Color c1, Color c2, 
	  Rectangle rectToFill, boolean bHorizontal)
	{
	  int iStepCount=bHorizontal?rectToFill.width:rectToFill.height;
	  double dRStep=((double)c2.getRed()-c1.getRed())/(iStepCount-1);
	  double dGStep=((double)c2.getGreen()-c1.getGreen())/(iStepCount-1);
	  double dBStep=((double)c2.getBlue()-c1.getBlue())/(iStepCount-1);
	  for(int i=0; i<iStepCount; i++)
	  {
	    g.setColor(new Color(c1.getRed()+(int)(i*dRStep), c1.getGreen()+(int)(i*dGStep),
	      c1.getBlue()+(int)(i*dBStep)));
	    if (bHorizontal)
	    {
	      g.drawLine(i+rectToFill.x, rectToFill.y, i+rectToFill.x, rectToFill.y+rectToFill.height);
	    }
	    else
	    {
	      g.drawLine(rectToFill.x, i+rectToFill.y, rectToFill.x + rectToFill.width, i+rectToFill.y);
	    }
	  }
	}

	/**
	 * The four sides leave the corner pixels empty, two per corner with round borders. Round
	 * borders then get diagonal corner strokes in 30 and 26 percent brighter versions of the
	 * current color.
	 */
	private void drawBorders(Graphics g, int iShift)
	{
	  int iInset=bRoundBorder?1:0;
	 	g.drawLine(1+iInset+iShift,0+iShift,getSize().width-(2+iInset)-iShift,0+iShift);
		g.drawLine(0+iShift,1+iInset+iShift,0+iShift,getSize().height-(2+iInset)-iShift);
		g.drawLine(1+iInset+iShift,getSize().height-1-iShift,getSize().width-(2+iInset)-iShift,getSize().height-1-iShift);
		g.drawLine(getSize().width-1-iShift,1+iInset+iShift,getSize().width-1-iShift,getSize().height-(2+iInset)-iShift);
	  if (iInset > 0 && iShift == 0)
	  {
	    Color colOrigin=g.getColor();
	    g.setColor(GuiContainer.getBrighterInPercent(colOrigin, 30));
	    g.drawLine(iShift,iShift+2,2+iShift,iShift);
	    g.drawLine(iShift,getSize().height-3-iShift,iShift+2,getSize().height-1-iShift);
	    g.drawLine(getSize().width-3-iShift, iShift,getSize().width-1-iShift, iShift+2);
	    g.drawLine(getSize().width-3-iShift, getSize().height-1-iShift,
	      getSize().width-1-iShift, getSize().height-3-iShift);
	    g.setColor(GuiContainer.getBrighterInPercent(colOrigin, 26));
	    g.drawLine(iShift+1,iShift+1,1+iShift,1+iShift);
	    g.drawLine(iShift+1,getSize().height-2-iShift,iShift+1,getSize().height-2-iShift);
	    g.drawLine(getSize().width-2-iShift,iShift+1,getSize().width-2-iShift,iShift+1);
	    g.drawLine(getSize().width-2-iShift, getSize().height-2-iShift,
	      getSize().width-2-iShift, getSize().height-2-iShift);
	    g.setColor(colOrigin);
	  }
	}

	/**
	 * sets the default language of the application so all instances of GuiContainer will
	 * know default translation.
	 * @param sLanguage -> the language to set
	 */
	public static void setDefaultLanguage(String sLanguage)
	{
	  // Null becomes "". Only the default-translation container is refreshed; existing containers
	  // change language only through translateRecursively.
	  sDefaultLanguage=(sLanguage==null?"":sLanguage);
	  translateRecursively(contForDefaultTranslation);
	}
	
	/**
	 * gets the default language which was set for this application
	 */
	public static String getDefaultLanguage()
	{
	  return sDefaultLanguage;
	}

	/**
	 * sets the dictionary provider which gives the Properties with the translated texts etc.
	 *
	 * @param providerFromApp -> reference to the dictionaryProvider
	 */
	public static void setDictionaryProvider(IDictionaryProvider providerFromApp)
	{
		dictionaryProvider=providerFromApp;
	  translateRecursively(contForDefaultTranslation);
	}
	
	public static void setTooltipProvider(ITooltipProvider provider)
	{
		tooltipProvider=provider;
	}
  
	static IDictionaryProvider getDictionaryProvider()
	{
	  return dictionaryProvider;
	}

	/**
	 * makes this container and all children translated with the default language
	 * @see GuiContainer#setDefaultLanguage(String)
	 * @param cont
	 */
	public static void translateRecursively(IGuiContainer cont)
	{
	  translateRecursively(cont, sDefaultLanguage, false);
	}
  
	/**
	 * makes this container and with respect to [optional] all children translated with the given language
	 * @param cont
	 * @param bIncludeTextComponents
	 */
	public static void translateRecursively(IGuiContainer cont, String sLanguage, boolean bIncludeTextComponents)
	{
	  // Text components are skipped with their subtrees unless bIncludeTextComponents is set; a
	  // missing provider or an unset language clears the dictionaries.
	  setDictionaryRecursively(cont, 
				dictionaryProvider==null||!Compiler.isSet(sLanguage)?
						null:dictionaryProvider.getDictionary(sLanguage),
					bIncludeTextComponents);
	}

	/**
	 * sets a single translation in the application so the dictionary provicer application can
	 * react immediately upon changes.
	 * @param sKey
	 * @param sValue
	 */
	public static void setTranslation(String sKey, String sValue)
	{
		// Writes into the Properties object the provider returns and raises the global version, so
		// every getText translates again. Containers see the new entry only if they hold that same
		// Properties object.
		if (dictionaryProvider != null && Compiler.isSet(sDefaultLanguage))		
		{
			Properties prop=dictionaryProvider.getDictionary(sDefaultLanguage);
  		if (prop != null)
  		{
  			prop.setProperty(sKey,sValue);
  			shGlobalTranslationVersion++;
  		}
		}
	}
  
	protected static void setDictionaryRecursively(IGuiContainer cont, Properties propDictionary,
	  boolean bIncludeTextComponents)
	{
	  Component[] childs=cont.getComponents();
	  for (int i=0; i<childs.length; i++)
	  {
	    if (childs[i] instanceof IGuiContainer)
	    {
	      if (bIncludeTextComponents || !(childs[i] instanceof IGuiTextComponent))
	      {
	        setDictionaryRecursively((GuiContainer)childs[i], propDictionary, bIncludeTextComponents);
	      }
	    }
	  }
	  ((GuiContainer)cont).setDictionary(propDictionary);
	}
  
	protected void setDictionary(Properties propDictionary)
	{
	  // Compares by identity, so new entries in the same object are picked up through the global
	  // version instead.
	  if (this.propDictionary != propDictionary)
	  {
	  	sTranslatedText=null;
	    this.propDictionary=propDictionary;
	    repaint();
	  }
	}

  protected Dimension getMaxSizeRecursively(IGuiContainer cont, int iXShift, int iYShift)
  {
    return getMaxSizeRecursively(cont, iXShift, iYShift, false);
  }
  
  /**
   * Returns the far corner of the container, offset by its location and the shifts passed in. It
   * uses the preferred size, or the actual size for text components and right-aligned text. Of the
   * children, only the one furthest to the right is followed recursively. With bForScrollbar the
   * width never exceeds the actual width.
   */
  protected Dimension getMaxSizeRecursively(IGuiContainer cont, int iXShift, int iYShift, boolean bForScrollbar)
  {
    Dimension prefSize=(!(cont instanceof IGuiTextComponent) && !getRightTextAlingment())?cont.getPreferredSize():cont.getSize();
    if (bForScrollbar)
    {
      prefSize.width=Math.min(prefSize.width, cont.getSize().width);
    }
    prefSize.width+=cont.getLocation().x+iXShift;
    prefSize.height+=cont.getLocation().y+iYShift;
    Component[] childs=cont.getComponents();
    if (childs.length > 0)
    {
      Component rightComp=childs[0];
      Component bottomComp=childs[0];
      for(int i=1; i<childs.length; i++)
      {
        if (childs[i].isVisible())
        {
	        if (childs[i].getLocation().x>rightComp.getLocation().x)
	        {
	          rightComp=childs[i];
	        }
	        if (childs[i].getLocation().y>bottomComp.getLocation().y)
	        {
	          bottomComp=childs[i];
	        }
	      }
      }
      if (rightComp instanceof IGuiContainer)
      {
        Dimension newSize=getMaxSizeRecursively((IGuiContainer)rightComp, iXShift+cont.getLocation().x, iYShift+cont.getLocation().y, bForScrollbar);
        prefSize.width=Math.max(prefSize.width, newSize.width);
        prefSize.height=Math.max(prefSize.height, newSize.height);
      }
      return prefSize;
    }
    else
    {
    	return prefSize;
    }
  }
  
	/**
	 * Every IScrollable ancestor with a vertical scrollbar moves, tables by 1 item per notch and
	 * others by 20. Scrolling down is applied only while enough items remain: with 100 items, 30
	 * visible and the first at 60, one notch would give 80, leaving 20, so nothing moves.
	 * Scrolling up is always passed on.
	 */
	protected void processMouseWheelEvent(MouseWheelEvent e)
  {
    Container parent=this;
    while(parent != null)
    {
      if (parent instanceof IScrollable)
      {
      	IScrollable scrollable=(IScrollable)parent;
      	IGuiScrollbar sb=scrollable.getScrollbar(false);
      	if (sb != null)
      	{
	        int iNewFirstVisibleItem=sb.getFirstVisibleItem()+e.getWheelRotation()
	          *((parent instanceof IGuiTable)?1:20);
	      	if (e.getWheelRotation()<0 || sb.getTotalItems()-iNewFirstVisibleItem 
	      	  >= scrollable.getVisibleItemCount(false))
	      	{
			      sb.setFirstVisibleItem(iNewFirstVisibleItem);
	        }
      	}
      }
      parent=parent.getParent();
    }
	}
  
  public Window getParentWindow()
  {
    Container parent=getParent();
    while(parent != null)
    {
      if (parent instanceof Window)
      {
        return (Window)parent;
      }
      parent=parent.getParent();
    }
    return null;
  }
	
  /**
   * sets transparency in percent: 0 totally opaque, 100 totally transparent 
   */
	public void setBackgroundTransparencyPercent(int iPercent)
	{
	  // Not clamped here; paint clamps the sum with the transient transparency to 0..100.
	  if (iBackgroundTransparencyPercent != iPercent)
	  {
	    iBackgroundTransparencyPercent=iPercent;
      repaint();
	  }
	}
	
  /**
   * returns transparency in percent: 0 totally opaque, 100 totally transparent 
   */
	public int getBackgroundTransparencyPercent()
	{
		return iBackgroundTransparencyPercent;
	}

  /**
   * sets transparency in percent: 0 totally opaque, 100 totally transparent 
   */
	public void setImageTransparencyPercent(int iPercent)
	{
	  if (iImageTransparencyPercent != iPercent)
	  {
	    iImageTransparencyPercent=iPercent;
      repaint();
	  }
	}
	
  /**
   * returns transparency in percent: 0 totally opaque, 100 totally transparent 
   */
	public int getImageTransparencyPercent()
	{
	  return getImageTransparencyPercent(false);
	}

	protected int getImageTransparencyPercent(boolean bIncludeTransient)
	{
	  return bIncludeTransient?Math.max(0, Math.min(100, iImageTransparencyPercent+byTransientTransparency)):iImageTransparencyPercent;
	}

	public void setBackgroundSmoothly(boolean bSmoothly)
	{
	  if (bIsBackgroundSmoothly != bSmoothly)
	  {
	    bIsBackgroundSmoothly=bSmoothly;
	    repaint();
	  }
	}
	
	public boolean getBackgroundSmoothly()
	{
	  return bIsBackgroundSmoothly;
	}
	
	public Color getBackgroundSmoothlyColor()
	{
	  return colSmoothly;
	}
	
	  /**
	   * @see GuiContainer#colSmoothly
	   * @param toColor -> the new color which is visible at the right or at the bottom end of the 
	   * backGround smoothly
	   */
	  public void setBackgroundSmoothlyColor(Color toColor)
		{
	  	// Compared by identity, so an equal but different Color object still triggers a repaint.
	  	if (colSmoothly != toColor)
	  	{
	  		colSmoothly=toColor;
				repaint();
	  	}
		}
  
	/**
	 * this method extends the default behaviour. If there is a
	 * children, the children gets visible after its parent
	 * has been removed.
	 * see: Javadoc from extended class
	 */
	public void remove(Component c)
	{
		// Only the first child of the removed container is considered, and only if it is visible.
		Component child=null;
		if (c instanceof IGuiContainer)
		{
		  IGuiContainer cont=(IGuiContainer)c;
		  child=cont.getComponentCount()>0?cont.getComponent(0):null;
	    if (child != null)
	    {
	      if (child.isVisible())
	      {
	        child.setVisible(false);
	      }
	      else
	      {
	        child=null;
	      }
	    }
	  }
	  super.remove(c);
	  if (child != null)
	  {
	    child.setVisible(true);
	  }
	}
	
	/**
	 * There is no way back in this class; the cached translation is dropped so getText returns the
	 * raw text.
	 */
	public void setUntranslatable()
	{
		bIsUntranslatable=true;
		sTranslatedText=null;
	}
	
  /**
   * shows or hides an animated loading indicator on this container
   * @param bIsLoading
   */
  public void setLoading(final boolean bIsLoading)
  {
    // Acts only when the state changes. Starting runs a pool task that redraws a spinner every 100
    // ms directly through getGraphics; it pauses while the container or an ancestor is hidden or
    // it is not in a window, and stops after 60 seconds without drawing. Stopping stores
    // Integer.MIN_VALUE, which ends the loop, and the repaint erases the spinner.
    if (iLoadingAngle>0 != bIsLoading)
    {
      if (bIsLoading)
      {
        iLoadingAngle=1;
        ThreadsPool.runOnes(new Runnable()
        {
          public void run()
          {
            try
            {
              // Twelve colors that fade from 80 percent foreground towards the background, each
              // mixed 80/20 with the background from the one before.
              Color[] arColors=new Color[12];
              if (arColors != null)
              {
                Color curCol=GuiContainer.getMixedColor(getForeground(), getBackground(), 0.8);
                for (int i=0; i<arColors.length; i++)
                {
                  arColors[i]=curCol;
                  curCol=getMixedColor(curCol, getBackground(), 0.8);
                }
                long lLastDrawn=ThreadsPool.currentTimeMillis();
                Graphics g=null;
                Rectangle bounds=getBounds();
                while(iLoadingAngle>0)
                {
                  boolean bIsVisible=true;
                  boolean bParentFrameFound=false;
                  Container parent=GuiContainer.this;
                  while(bIsVisible && parent != null)
                  {
                    bIsVisible=parent.isVisible();
                    bParentFrameFound=bParentFrameFound || (parent instanceof Window);
                    parent=parent.getParent();
                  }
                  if (bIsVisible && bParentFrameFound)
                  {
                    // A new Graphics is fetched whenever the bounds change, because the old one
                    // still has the old position and size.
                    if (g==null || !getBounds().equals(bounds))
                    {
                      if (g != null)
                      {
                        g.dispose();
                      }
                      g=getGraphics();
                      bounds=getBounds();
                    }
                    if (g != null)
                    {
                      drawLoadingImage(g, arColors);
                      iLoadingAngle++;
                    }
                    lLastDrawn=ThreadsPool.currentTimeMillis();
                  }
                  else
                  {
                    if (Math.abs(ThreadsPool.currentTimeMillis()-lLastDrawn) > 60000)
                    {
                      break;
                    }
                  }
                  Thread.sleep(100);
                }
                if (g != null)
                {
                  g.dispose();
                }
              }
            }
            catch(Exception ex)
            {
              
            }
            // Runs on every exit, including errors and the 60-second timeout, so iLoadingAngle
            // never stays positive once the task has ended.
            setLoading(false);
          }
        });
      }
      else
      {
        iLoadingAngle=Integer.MIN_VALUE;
      }
      repaint();
    }
  }
  
  /**
   * Positive while the spinner runs and counts up one per frame; Integer.MIN_VALUE asks the task
   * to stop.
   */
  private transient int iLoadingAngle=0;
  
  static
  {
    // The event buffer must exist before any processEvent call, which passes most events straight
    // to it.
    resetEventBuffereiser();
  }
  
  /**
   * Draws twelve dots on a circle around the middle of the last clip area, with a radius of
   * min(25, half the width minus 2, half the height minus 2): 40x30 gives 13. Each frame turns the
   * pattern by 30 degrees; each dot has a plus in a later color, a cross in one further on and a
   * centre pixel, all with falling opacity.
   */
  private void drawLoadingImage(Graphics g, Color[] arColors) throws Exception
  {
    int iStartAngle=iLoadingAngle;
    if (iStartAngle>-1)
    {        
      Rectangle bound=rectClip;
      if (bound == null)
      {
        bound=new Rectangle(getSize());
      }
      if (bound.height > 2 && bound.width > 2)
      {
        g.setClip(bound.x, bound.y, bound.width, bound.height);
        int iCenterX=bound.x+(bound.width)/2;
        int iCenterY=bound.y+(bound.height)/2;
        int iLenght=Math.min(25, Math.min((bound.width)/2-2, (bound.height)/2-2));
        for (int i=0; i<arColors.length; i++)
        {
          if (g instanceof Graphics2D)
          {
            ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(1-(float)(i+1)/(float)(arColors.length))/arColors.length));
          }
          int iAngle=(arColors.length-iStartAngle+i) % arColors.length;
          double dCurAngle=Math.PI/180.0*iAngle*360.0/(double)arColors.length;
          double dSin=Math.sin(dCurAngle);
          double dCos=Math.cos(dCurAngle);
          int iX=iCenterX+(int)Math.round(iLenght*dSin);
          int iY=iCenterY+(int)Math.round(iLenght*dCos);
          Color col=getBackground();
          if (i+3<arColors.length)
          {
            col=arColors[i+3];
          }
          g.setColor(col);
          g.drawLine(iX-1,iY, iX+1,iY);
          g.drawLine(iX,iY-1, iX,iY+1);
          col=getBackground();
          if (i+6<arColors.length)
          {
            col=arColors[i+6];
          }
          g.setColor(col);
          g.drawLine(iX-1,iY-1, iX+1,iY+1);
          g.drawLine(iX-1,iY+1, iX+1,iY-1);          
          g.setColor(arColors[i]);
          g.drawLine(iX,iY,iX,iY);
        }
      }
    }
  }
  
  /**
   * returns whether this container has the focus
   */
  public boolean hasFocus()
  {
    return bHasFocus;
  }
  
  /**
   * gives back the one container which currently has the focus
   */
  public static IGuiContainer getContainerWithFocus()
  {
    return contWithFocus;
  }
  
  /**
   * creates a new event buffer; mouse press and release events are processed synchronized per container
   */
  public static void resetEventBuffereiser()
  {
  	eventBuf=ExtendedBufferiser.create(
  		new IProcessorWithoutReturn()
  		{
  			public void process(Object o)
  			{
  				AWTEvent e=(AWTEvent)o;
          if (e != null)
          {
            try
            {
		    			Object source=e.getSource();
		    			if (source instanceof GuiContainer)
		    			{
		    				GuiContainer cont=((GuiContainer)source);
		    				if (e.getID() == MouseEvent.MOUSE_RELEASED || e.getID() == MouseEvent.MOUSE_PRESSED)
		    				{
		    					synchronized(cont.oSync)
		    					{
		    						cont.processEventSynchron(e);
		    					}
		    				}
		    				else
		    				{
		    					cont.processEventSynchron(e);
		    				}
		    			}
		        }
		        catch (Exception ex)
		        {
		          HandledException.onException(ex);
		        }
		      }
		    }
  		}
  	);	
  }
  
  public boolean isDesignMode()
  {
    return bIsInDesignMode;
  }
  
  public void setDesignMode(boolean bIsInDesignMode)
  {
    this.bIsInDesignMode=bIsInDesignMode;
  }
  
  public static byte[] getImageBytes(IGuiContainer cont, double dScale) throws Exception
  {  
    return getImageBytes(cont, dScale, false);
  }

  public static byte[] getImageBytes(IGuiContainer cont, double dScale, boolean bAsPdf) throws Exception
  {  
  	return getImageBytes(new IGuiContainer[]{cont}, dScale, bAsPdf);
  }
  
  /**
   * Prints each container into an RGB image scaled by dScale, so 200x100 at scale 2 gives 400x200.
   * Containers outside a window are placed just right of the default owner's width and added to it
   * for the print, then removed in finally. PDF output adds one page per container at unscaled
   * size; JPEG output writes only the first container and leaves the loop. An empty array gives
   * empty bytes.
   */
  public static byte[] getImageBytes(IGuiContainer[] arCont, double dScale, boolean bAsPdf) throws Exception
  {  
  	byte[] toReturn=new byte[0];
  	if (arCont.length>0)
  	{
  		Object doc=null;
	  	ByteArrayOutputStream bout=new ByteArrayOutputStream();
	  	for(int i=0; i<arCont.length; i++)
	  	{
			  IGuiContainer cont=arCont[i];
			  boolean bWasVisible=cont.getParentWindow() != null;
			  try
			  {
				  BufferedImage bim=new BufferedImage((int)(cont.getSize().width*dScale),
				    (int)(cont.getSize().height*dScale), BufferedImage.TYPE_INT_RGB);
				  if (!bWasVisible)
				  {
				  	cont.setLocation(MessageBox.getDefaultOwner().getSize().width, 0);
				    MessageBox.getDefaultOwner().add(cont);
				  }
				  Graphics2D gr=(Graphics2D)bim.getGraphics();
				  gr.scale(dScale, dScale);
				  ((Component)cont).print(gr);
				  if (bAsPdf)
				  {
				  	if (doc == null)
				  	{	
				  		// PDFBox is reached only through reflection, so the library is needed only
				  		// when PDF output is requested.
				  		doc=Class.forName("org.apache.pdfbox.pdmodel.PDDocument").newInstance();
				  	}
				  	Object oRect=Class.forName("org.apache.pdfbox.pdmodel.common.PDRectangle")
				  		.getConstructor(new Class[]{float.class, float.class, float.class, float.class})
				  			.newInstance(new Object[]{new Float(0),new Float(0),new Float(cont.getSize().width),new Float(cont.getSize().height)});
					  Object page=Class.forName("org.apache.pdfbox.pdmodel.PDPage")
			  			.getConstructor(new Class[]{oRect.getClass()})
			  				.newInstance(new Object[]{oRect});
				  	doc.getClass().getMethod("addPage",new Class[]{page.getClass()}).invoke(doc, new Object[]{page});
				  	Object pdImage=Class.forName("org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory")
				  		.getMethod("createFromImage", new Class[]{doc.getClass(), bim.getClass()})
				  			.invoke(null, new Object[]{doc, bim});
				  	Object contents=Class.forName("org.apache.pdfbox.pdmodel.PDPageContentStream")
				  		.getConstructor(new Class[]{doc.getClass(), page.getClass()})
				  			.newInstance(new Object[]{doc, page});
				  	contents.getClass().getMethod("drawImage", new Class[]{pdImage.getClass(), 
				  		float.class, float.class, float.class, float.class})
				  			.invoke(contents, new Object[]{pdImage, new Integer(0), new Integer(0),
				  				new Integer(cont.getSize().width),new Integer(cont.getSize().height)});
				  	contents.getClass().getMethod("close").invoke(contents);
				  }
				  else
				  {
		        ImageIO.write(bim, "jpeg",bout);
		        break;
				  }
				}
				finally
				{
		      if (!bWasVisible)
		      {
		      	MessageBox.getDefaultOwner().remove(cont);
		      }
				}
			}
	    if (doc != null)
	    {
	    	doc.getClass().getMethod("save",new Class[]{OutputStream.class}).invoke(doc, new Object[]{bout});
	    	doc.getClass().getMethod("close").invoke(doc);
	    }
		  toReturn=bout.toByteArray();
  	}
    return toReturn;
  }
  
  public static byte[] getJpegBytes(Image im, int iWidth, int iHeight,
	  Container cont) throws Exception
  {
    return getJpegBytes(im, iWidth, iHeight, cont, BufferedImage.TYPE_INT_BGR);
  }
  
  /**
   * A BufferedImage is encoded as it is, ignoring width, height and type; any other image is drawn
   * at (0,0) into a new image of the given size and type.
   */
  public static byte[] getJpegBytes(Image im, int iWidth, int iHeight,
	  Container cont, int iType) throws Exception
  {
    BufferedImage bi;
    if (im instanceof BufferedImage)
    {
      bi=((BufferedImage)im);
    }
    else
    {
      bi=new BufferedImage(iWidth, iHeight, iType);
      Graphics imgGraphics = bi.createGraphics();
      imgGraphics.drawImage(im, 0, 0, cont);
    }
    ByteArrayOutputStream bout=new ByteArrayOutputStream();
    ImageIO.write(bi, "jpeg",bout);
    bout.flush();
    return bout.toByteArray();
  }
  
  /**
   * @param fScale
   */
  public void setScale(float fScale)
  {
  	if (this.fScale != fScale)
  	{
  		this.fScale=fScale;
  		if (fScale != 0)
  		{
			  setLocation(Math.round(getLocation().x*fScale), Math.round(getLocation().y*fScale));
			  setSize(Math.round(getSize().width*fScale), Math.round(getSize().height*fScale));
			  Font f=getFont();
			  if (f != null)
			  {
			  	setFont(new Font(f.getName(), f.getStyle(), (int)Math.round(f.getSize()*(1+(fScale-1)/1.5))));
			  }
			  Component[] childs=getComponents();
			  for (int i=0; i<childs.length; i++)
			  {
			  	if (childs[i] instanceof IGuiContainer)
			  	{
			  		((IGuiContainer)childs[i]).setScale(fScale);
			  	}
			  }
  		}
  	}
  }
  
  /**
   * @return fScale
   */
  public float getScale()
  {
  	return fScale <= 0 ? 1 : fScale;
  }

  public Image getImage()
  {
		return assignedImage;
  }
  
  public void setHtmlAllowed(boolean bAllowed)
	{
		bHtmlAllowed=bAllowed;
	}

	public void setWidth(int iWidth)
   {
   	setSize(iWidth, getSize().height);
   }
   
	public void setHeight(int iHeight)
   {
   	setSize(getSize().width, iHeight);
   }
   
	public void setX(int iX)
   {
   	setLocation(iX, getLocation().y);
   }
   
	public void setY(int iY)
   {
   	setLocation(getLocation().x, iY);
   }
   
	public boolean isTextComponent()
	{
		// Answers whether this container is an IGuiTextComponent, the same test that paint,
		// getPreferredSize and the focus search use to treat text components differently.
		return this instanceof IGuiTextComponent;
	}
	
	/**
	 * Plain containers are not edited in place.
	 */
	public boolean canBeEdited()
	{
		return false;
	}
	
	public void startEditing(boolean bSelectAll)
	{
		// Delegates to requestFocus, so the focus may go to an editable child instead of this
		// container.
		requestFocus();
	}
	
	/**
	 * Called after the children are painted, with the same Graphics, so it can draw over
	 * everything.
	 */
	public interface IPaintListener extends EventListener, Serializable
	{
  	public void onPaint(Graphics g, IGuiContainer cont);
	}
	
	/**
	 * Fires on the release of a mouse button over the container, also for the release that Enter
	 * sends through sendMouseClickedEventToComponent. The AWT mouse list registers it.
	 */
	public interface IActionListener extends MouseListener
	{
		public void onAction(GuiContainer cont);
		/**
		 * Casts the source, so only events from GuiContainer instances can reach it.
		 */
		public default void mouseReleased(MouseEvent e) { onAction((GuiContainer)e.getComponent()); }
		public default void mouseClicked(MouseEvent e) {}
		public default void mousePressed(MouseEvent e) {}
		public default void mouseEntered(MouseEvent e) {}
		public default void mouseExited(MouseEvent e) {}
	}
	
	/**
	 * A child processor written for containers.
	 */
	public interface IProcessor extends IProcessorWithoutReturn
	{
		public void process(IGuiContainer cont);
		/**
		 * Lets a container-typed processor be used wherever a generic processor is expected; a
		 * source that is not an IGuiContainer makes the cast throw.
		 */
		public default void process(Object o) { process((IGuiContainer)o); }
	}
	
	public interface ITooltipProvider
	{
		 public String getTooltip(String sText);
	}
	
	public interface IDictionaryProvider
	{
		/**
		 * May return null for a language, which switches translation off for the containers that
		 * receive it.
		 */
		public Properties getDictionary(String sLanguage);
		public String[] getAvailableLanguages();
	}
}
