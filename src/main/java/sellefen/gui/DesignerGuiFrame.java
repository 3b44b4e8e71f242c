/*
 * Runs a visual form designer inside an internal window. It places the container being designed on
 * a scrollable base panel and installs mouse and key listeners on every component, so the user can
 * add, move, resize, copy, cut, paste, delete and retype child components. A periodic task runs
 * every 100 ms. It rebuilds the control list shown in the toolbar table and reinstalls listeners
 * whenever bMustAddListeners is set. Saving walks the tree, generates and compiles Java source for
 * each container that names a class to compile, and serializes the result to a .ser file whose
 * cached bytes are then evicted. Static helpers build and clamp internal windows, cache resource
 * bytes by path, and drop child fields according to per-class permissions.
 */
package sellefen.gui;

import sellefen.as.client.ConnectionToServer;
import sellefen.gui.controls.DesignerToolbar;
import sellefen.gui.controls.ScrollablePanel;
import sellefen.util.HandledException;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DesignerGuiFrame
implements IScrollable, IGuiTableRenderer, Runnable {
	/**
	 * Smallest width and height that validateBounds enforces for titled windows; also the margin
	 * validateBounds keeps on screen, so a window's x stays at most screen width minus 30 and its
	 * y at most the allowed height minus 30.
	 */
	private static final int MIN_WINDOW_SIZE = 30;
	/**
	 * The template itself is never inserted; mouseReleased adds the result of its getCopy() for
	 * each rectangle drawn.
	 */
	transient IGuiContainer curContainerToAdd = null; // if not null user had selected type of container to create
	/**
	 * Highlighted toolbar button: its image transparency is set to 35 while selected and reset to
	 * 0 when another button is chosen.
	 */
	transient IGuiContainer curSelectedToolbarButton = null;
	/**
	 * Root of the design; run() does nothing while it is null, and
	 * completeWorkWithCurrentContainer detaches or returns it before it is replaced.
	 */
	transient IGuiContainer container;
	transient ScrollablePanel scrollablePanel;
	/**
	 * Set only when the designed container already had a parent; completeWorkWithCurrentContainer
	 * puts the container back into it at originalLocation.
	 */
	private transient IGuiContainer originalParent;
	private transient Point originalLocation;
	/**
	 * One adapter serves the whole tree; it records which listener it attached to each component
	 * so it can remove exactly that one later.
	 */
	private transient GuiComponentAdapter mAdapter;
	static final long serialVersionUID = -673990910559988730L;

	/**
	 * Designers opened to edit containers nested in this one; closeFrame closes them before
	 * finishing its own container.
	 */
	private transient Vector vecChildFrames;
	transient DesignerToolbar designerToolbar;
	private transient Component curSelectedComponent;
	/**
	 * Static, so a Ctrl+C or Ctrl+X in one designer window can be pasted in another.
	 * bIsCopyWithKeyboard is true after a copy, so paste inserts fresh copies each time, and false
	 * after a cut, so paste moves the originals once and then clears the array.
	 */
	private static transient Component[] curCopiedComponents;
	private static transient boolean bIsCopyWithKeyboard;
	/**
	 * Set by every mouse press and toolbar action; read only when a standalone container is
	 * replaced, to decide whether to ask about saving.
	 */
	transient boolean bHasChanged;
	/**
	 * In magic stick mode the first click picks curMagicStickContainer as the reference, and later
	 * clicks copy its position, size or properties, depending on the toolbar check boxes.
	 */
	transient boolean bIsMagicStickMode;
	transient IGuiContainer curMagicStickContainer;
	/**
	 * Next child index used when clicks reorder children (cbOnlyTabIndex); mousePressed resets it
	 * whenever the clicked component has a different parent.
	 */
	transient int iNextTabIndex;
	/**
	 * While true, run() stops rebuilding the toolbar's control list; mouseReleased sets it back to
	 * false.
	 */
	private transient boolean bIsDragAndDropMode;
	/**
	 * Consumed by run(), which installs listeners on new components and clears it; set after any
	 * change to the tree.
	 */
	private transient boolean bMustAddListeners;

	public static Color colActiveWindowTitleBackground = new Color(204, 223, 227);
	public static Color colInternalWindowTitleForeground = new Color(10, 10, 10);
	/**
	 * Bold variant of the default font, with the same name and size.
	 */
	public static Font titleFont = new Font(GuiContainer.DEFAULT_FONT.getName(), Font.BOLD, GuiContainer.DEFAULT_FONT.getSize());
	/**
	 * Cache of resource bytes keyed by normalized path; getResourceBytes fills it, and saving and
	 * resetGuiContainer evict entries so the next read goes to the source again.
	 */
	private static Hashtable htResourcePathWithBytes;
	transient InternalGuiWindow internalWindow;
	/**
	 * Static: bounds of the last designer window closed, applied to the next designer that opens.
	 */
	private static transient Rectangle bounds;
	/**
	 * Maps a simple class name to a table of field name to Boolean (true means denied);
	 * getGuiContainer uses it to strip children after loading.
	 */
	private static transient Hashtable htClassnameWithPermission;
	/**
	 * Suffix of serialized layout files, used by getSerPath and readSerFile.
	 */
	static String ENDING;
	static
	{
		htResourcePathWithBytes = new Hashtable();
		htClassnameWithPermission = new Hashtable();
		ENDING = ".ser";
	}

	/**
	 * Snapshot made by run(): index 0 is the root container, followed by the children of the
	 * selected component; render() maps the table's 1-based ids into it.
	 */
	private transient Object[] allControls;

	DesignerGuiFrame()
	{
		Class panelClass;

		// The Class object is resolved once and cached in a static field; getGuiContainer then
		// deserializes the panel from the .ser resource named after the class instead of
		// constructing it.
		panelClass = scrollablePanelClass;
		if(panelClass == null)
		{
			try
			{
				panelClass = Class.forName("sellefen.gui.controls.ScrollablePanel");
			}
			catch(ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
			scrollablePanelClass = panelClass;
		}

		scrollablePanel = (ScrollablePanel)getGuiContainer(panelClass);

		mAdapter = new GuiComponentAdapter();
		vecChildFrames = new Vector();
		bHasChanged = false;
		bIsMagicStickMode = false;
		curMagicStickContainer = null;
		iNextTabIndex = 0;
		bMustAddListeners = true;

		// A 700x700 root panel is wrapped in an internal window owned by the default message-box
		// owner. setData links the window back to this designer, which is how other designers find
		// it through getParentInternalWindow().getData().
		IGuiContainer panRoot = GuiContainer.createContainer();
		panRoot.setSize(700, 700);
		internalWindow = (InternalGuiWindow)createInternalWindow(panRoot, MessageBox.getDefaultOwner(), "Designer");
		internalWindow.setData(this);

		// Both scrollbars report to this frame as IScrollable, so scrolling calls
		// setFirstVisibleItem, which shifts the designed container.
		scrollablePanel.scrollVert.setScrollable(this);
		scrollablePanel.scrollHoriz.setScrollable(this);
		scrollablePanel.scrollVert.setBackground(scrollablePanel.panBase.getBackground());
		scrollablePanel.scrollHoriz.setBackground(scrollablePanel.panBase.getBackground());

		// The base panel shows the background image at 95 percent transparency.
		scrollablePanel.panBase.setImageTransparencyPercent(95);
		scrollablePanel.panBase.assignImage(MessageBox.getBackgroundImage());
		panRoot.add(scrollablePanel);

		Class toolbarClass = designerToolbarClass;
		if(toolbarClass == null)
		{
			try
			{
				toolbarClass = Class.forName("sellefen.gui.controls.DesignerToolbar");
			}
			catch(ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
			designerToolbarClass = toolbarClass;
		}
		designerToolbar = (DesignerToolbar)getGuiContainer(toolbarClass);
		// Each toolbar button is paired with a fresh template instance of the control it creates;
		// butGui is paired with a null template.
		designerToolbar.butLabel.addListener(new sellefen.gui.ToolbarActionAdapter(this, GuiContainer.createContainer(), designerToolbar.butLabel));
		designerToolbar.butText.addListener(new sellefen.gui.ToolbarActionAdapter(this, GuiTextComponent.createTextComponent(), designerToolbar.butText));
		designerToolbar.butCheckbox.addListener(new sellefen.gui.ToolbarActionAdapter(this, GuiCheckBox.createCheckBox(), designerToolbar.butCheckbox));
		designerToolbar.butVertScrollbar.addListener(new sellefen.gui.ToolbarActionAdapter(this, GuiScrollbar.createScrollbar(false), designerToolbar.butVertScrollbar));
		designerToolbar.butHorizScrollbar.addListener(new sellefen.gui.ToolbarActionAdapter(this, GuiScrollbar.createScrollbar(true), designerToolbar.butHorizScrollbar));
		designerToolbar.butTable.addListener(new sellefen.gui.ToolbarActionAdapter(this, GuiTable.createTable(), designerToolbar.butTable));
		designerToolbar.butTree.addListener(new sellefen.gui.ToolbarActionAdapter(this, GuiTree.createTree(), designerToolbar.butTree));
		designerToolbar.butCombobox.addListener(new sellefen.gui.ToolbarActionAdapter(this, GuiComboBox.createComboBox(), designerToolbar.butCombobox));
		designerToolbar.butBarcode.addListener(new sellefen.gui.ToolbarActionAdapter(this, BarcodeContainer.createBarcodeContainer(), designerToolbar.butBarcode));
		designerToolbar.butTabControl.addListener(new sellefen.gui.ToolbarActionAdapter(this, GuiTab.createTab(), designerToolbar.butTabControl));
		designerToolbar.butGui.addListener(new sellefen.gui.ToolbarActionAdapter(this, null, designerToolbar.butGui));
		// The controls table asks this frame to render each row id, from the ids that run()
		// supplies.
		designerToolbar.tabControls.setRenderer(this);

		// Hidden until a toolbar button selects a control to add.
		designerToolbar.panMagicStick.setVisible(false);

		designerToolbar.butOpen.addListener(new ContainerLoadAdapter(this));
		designerToolbar.butNew.addListener(new NewContainerAdapter(this));
		designerToolbar.butMagikStick.addListener(new MagicStickToggleAdapter(this));
		designerToolbar.butSave.addListener(new SaveContainerAdapter(this));
		panRoot.add(designerToolbar);
		panRoot.addListener(new ToolbarLayoutAdapter(this));

		// The window is made visible first and then given the bounds remembered from the last
		// closed designer, if any.
		internalWindow.setVisible(true);
		if(bounds != null)
			internalWindow.setBounds(bounds);
		// Replaces the default hide in closeRequested. The work runs once on a pool thread: it
		// remembers the window bounds for the next designer, then closeFrame, which may ask to
		// save.
		internalWindow.closeRunnable = new Runnable()
		{
			public void run()
			{
				ThreadsPool.runOnes(new Runnable()
				{
					public void run()
					{
						try
						{
							bounds = internalWindow.getBounds();
							closeFrame();
						}
						catch(Exception ex) {HandledException.onException(ex);}
					}
				});
			}
		};
		internalWindow.addListener(new GuiContainer.IActionListener()
		{
			public void onAction(GuiContainer kgv)
			{
			}
		});

		// Registers run() to execute every 100 ms, then loads a blank 400x600 container. This
		// comes last because setContainerToDesign uses the base panel's size for centering.
		ThreadsPool.addPeriodicRunnable(this, 100L);
		setContainerToDesign(getNewContainer());
	} // Constructor

	/**
	 * Forwards status text to the connection's default processor only when Compiler.isSet accepts
	 * it; other text is dropped.
	 */
	private void showStatus(String sStatus)
	{
		if(sellefen.util.Compiler.isSet(sStatus))
			ConnectionToServer.getDefaultProcessor().process(sStatus);
	}

	/**
	 * Creates a fresh empty container of 400x600, used as the blank design.
	 */
	static IGuiContainer getNewContainer()
	{
		IGuiContainer newCont = GuiContainer.createContainer();
		newCont.setSize(400, 600);
		return newCont;
	}

	/**
	 * First finishes with the current container, which may prompt to save or return it to its
	 * original parent, and then adopts the new one. A container that already has a parent is being
	 * edited in place: its parent and location are remembered, the owning designer stops listening
	 * to it, and this frame is registered as that designer's child so closing the owner closes
	 * this one too.
	 */
	final void setContainerToDesign(IGuiContainer containerToDesign)
	{
		try
		{
			completeWorkWithCurrentContainer();
			container = containerToDesign;
			originalParent = null;

			if(container.getParent() != null) // resume edit existing object
			{
				originalParent = (IGuiContainer)container.getParent();
				originalLocation = container.getLocation();
				if(originalParent != null)
				{
					// The cast requires the parent window's data to be a DesignerGuiFrame or null.
					DesignerGuiFrame originalDesigner = (DesignerGuiFrame)originalParent.getParentInternalWindow().getData();
					if(originalDesigner != null)
					{
						originalDesigner.removeListeners((Component)container);
						originalDesigner.addChildFrame(this);
					}
				}
			}
			// A reusable wrapper with children is not designed itself; its first child is. When
			// editing in place, the wrapper becomes originalParent, so
			// completeWorkWithCurrentContainer reinserts the inner child into the wrapper.
			if(container instanceof IReusable && ((Container)container).getComponents().length > 0)
			{
				if(originalParent != null)
				{
					originalParent = container;
				}
				container = (IGuiContainer)container.getComponent(0);
			}

			scrollablePanel.panBase.add(container);
			// Centers the container in the base panel, with floors of 5 and 0. Example: base 700
			// wide and container 400 wide gives x = 150; a container 800 wide gives (700 - 800) /
			// 2 = -50, so x = 5.
			container.setLocation(Math.max(5, (scrollablePanel.panBase.getSize().width - container.getSize().width) / 2),
					Math.max(0, (scrollablePanel.panBase.getSize().height - container.getSize().height) / 2));
			setTotalScrollSize();
			bHasChanged = false;
			// Selecting the root makes the control list show its children; bMustAddListeners makes
			// the next run() install listeners on the new tree.
			curSelectedComponent = (Component)container;
			bMustAddListeners = true;
			scrollablePanel.repaint();
		}
		catch(Exception ex)
		{
			HandledException.onException(ex);
		}
	}

	/**
	 * Shows compile or write failures in a message box and rethrows, so a caller such as
	 * completeWorkWithCurrentContainer stops before removing the container.
	 */
	final void saveCurContainer() throws Exception
	{
		try
		{
			saveRecursively((IDesignable)container);
			showStatus("Saved successfully!");
		}
		catch(Exception ex)
		{
			MessageBox.showMessage("Compilation error: " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Standalone container: optional save prompt, then removal from the base panel. Container
	 * edited in place: listeners and cursor are reset, it is put back into its original parent at
	 * its remembered location, and the owning designer relays out and reinstalls listeners on its
	 * next tick.
	 */
	private void completeWorkWithCurrentContainer() throws Exception
	{
		if(container == null)
			return;
		if(originalParent == null)
		{
			// If the save throws, the exception escapes before the remove, so the container stays
			// on the base panel and setContainerToDesign's catch reports the error.
			if(bHasChanged && MessageBox.messageConfirmed("Save changes?"))
				saveCurContainer();
			scrollablePanel.panBase.remove(container);
		}
		else // edit existing object
		{
			removeListeners((Component)container);
			GuiContainer.setCursorRecursively((Component)container, Cursor.getDefaultCursor());
			container.setLocation(originalLocation.x, originalLocation.y);
			originalParent.add(container);
			originalParent.doLayout();
			IGuiContainer parentWindow = originalParent.getParentInternalWindow();
			if(parentWindow != null)
			{
				DesignerGuiFrame originalDesigner = (DesignerGuiFrame)parentWindow.getData();
				if(originalDesigner != null)
				{
					originalDesigner.scrollablePanel.panBase.doLayout();
					originalDesigner.bMustAddListeners = true;
				}
			}
		}
	}

	/**
	 * Stops the periodic task first, so run() no longer touches the tree while it is taken apart.
	 * Child designers are closed recursively, each returning its container into this frame's tree,
	 * before this frame finishes its own container and hides.
	 */
	private void closeFrame() throws Exception
	{
		ThreadsPool.removePeriodicRunnable(this);
		for(int i=0; i<vecChildFrames.size(); i++)
			((DesignerGuiFrame)vecChildFrames.elementAt(i)).closeFrame();
		completeWorkWithCurrentContainer();
		internalWindow.setVisible(false);
	}
	/**
	 * Handles a click on a toolbar button: the button is highlighted, and a non-null template is
	 * placed at the magic stick panel's location plus the button's location and becomes
	 * curContainerToAdd. A null template turns on magic stick mode instead. panButtons is shown
	 * only in magic stick mode, and panMagicStick only while adding.
	 */
	private class ToolbarActionAdapter implements GuiContainer.IActionListener
	{
		private transient IGuiContainer contToAdd;
		private transient IGuiContainer tmpButton;

		ToolbarActionAdapter(IGuiContainer contToAdd, IGuiContainer tmpButton)
		{
			this.contToAdd = contToAdd;
			this.tmpButton = tmpButton;
		}

		public void onAction(GuiContainer cont)
		{
			try
			{
				// Marks the design as changed before the null check, so the flag is set even when
				// there is no container.
				DesignerGuiFrame.this.bHasChanged = true;
				if(container == null)
					return;
				if(curSelectedToolbarButton != null)
					curSelectedToolbarButton.setImageTransparencyPercent(0);
				curSelectedToolbarButton = tmpButton;
				curSelectedToolbarButton.setImageTransparencyPercent(35);
				curContainerToAdd = null;
				if(contToAdd != null)
				{
					contToAdd.setLocation(designerToolbar.panMagicStick.getLocation().x + curSelectedToolbarButton.getLocation().x,
							designerToolbar.panMagicStick.getLocation().y + curSelectedToolbarButton.getLocation().y);
					curContainerToAdd = contToAdd;
				}
				curSelectedComponent = null;
				bIsMagicStickMode = curContainerToAdd == null;
				designerToolbar.panButtons.setVisible(bIsMagicStickMode);
				designerToolbar.panMagicStick.setVisible(curContainerToAdd != null);
			}
			catch(Exception ex)
			{
				HandledException.onException(ex);
			}
		}
	}

	private void addChildFrame(DesignerGuiFrame frame)
	{
		vecChildFrames.addElement(frame);
	}

	/**
	 * Delegates to the adapter, which also turns design mode off on every component it had
	 * registered.
	 */
	private void removeListeners(Component comp)
	{
		mAdapter.removeListenersRecursively(comp);
	}

	/**
	 * Rounds toward zero to an even number unless bCancelRound is set (Alt held). Example: 7 gives
	 * 6 and -7 gives -6, because integer division truncates; 7 with Alt stays 7.
	 */
	private static int getRounded(int value, boolean bCancelRound)
	{
		return !bCancelRound ? value / 2 * 2 : value;
	}

	/**
	 * The constructor already loads a blank container, so this call replaces it; the blank one has
	 * no parent and no changes, so no save prompt appears.
	 */
	public static IGuiContainer openDesignerFrame(IGuiContainer contToDesign)
	{
		DesignerGuiFrame df = new DesignerGuiFrame();
		df.setContainerToDesign(contToDesign);
		df.internalWindow.requestFocus();
		return df.internalWindow;
	}

	public static IGuiContainer openDesignerFrame()
	{
		return openDesignerFrame(getNewContainer());
	}

	/**
	 * Maps the pointer position to a resize cursor. Corners are tested before edges, and the hand
	 * cursor (for rollover components) or the default cursor is the fallback. Locked components
	 * that are not in design mode always get the default cursor.
	 */
	private static int getResisableCursor(MouseEvent event, int iBorderHorizontal, int iBorderVertical)
	{
		int iCursorType = Cursor.DEFAULT_CURSOR;
		Component c = event.getComponent();
		if(c instanceof IGuiContainer)
		{
			if(((IDesignable)c).getLocked() && !((GuiContainer)c).isDesignMode())
				return iCursorType;
			if(((IGuiContainer)c).getRollover())
				iCursorType = Cursor.HAND_CURSOR;
		}
		// small components get a narrower sensitive border
		iBorderHorizontal = Math.min(iBorderHorizontal, Math.max(1, c.getSize().width / 4));
		// Example: for a 100x40 component with borders of 3, both stay 3 because 40/4 = 10. A
		// point at (98, 1) meets x >= 100 - 3 - 1 = 96 and y <= 3, so the cursor is NE_RESIZE.
		iBorderVertical = Math.min(iBorderVertical, Math.max(1, c.getSize().height / 4));
		if(event.getX() <= iBorderHorizontal && event.getY() <= iBorderVertical)
			iCursorType = Cursor.NW_RESIZE_CURSOR;
		else if(event.getX() >= c.getSize().width - iBorderHorizontal - 1 && event.getY() <= iBorderVertical)
			iCursorType = Cursor.NE_RESIZE_CURSOR;
		else if(event.getX() <= iBorderHorizontal && event.getY() >= c.getSize().height - iBorderVertical - 1)
			iCursorType = Cursor.SW_RESIZE_CURSOR;
		else if(event.getX() >= c.getSize().width - iBorderHorizontal - 1 && event.getY() >= c.getSize().height - iBorderVertical - 1)
			iCursorType = Cursor.SE_RESIZE_CURSOR;
		else if(event.getY() < iBorderVertical)
			iCursorType = Cursor.N_RESIZE_CURSOR;
		else if(event.getY() >= c.getSize().height - iBorderVertical)
			iCursorType = Cursor.S_RESIZE_CURSOR;
		else if(event.getX() < iBorderHorizontal)
			iCursorType = Cursor.W_RESIZE_CURSOR;
		else if(event.getX() >= c.getSize().width - iBorderHorizontal)
			iCursorType = Cursor.E_RESIZE_CURSOR;
		return iCursorType;
	}

	/**
	 * Turns a drag delta into new bounds according to the cursor type. Dragging a top or left edge
	 * moves the origin and shrinks the size by the same amount, so the opposite edge stays put;
	 * the default cursor moves the component. Example: NW with delta (4, -6) on bounds (10, 10,
	 * 50, 30) gives (14, 4, 46, 36).
	 */
	private static Rectangle getResisableBounds(Component sourceComp, MouseEvent event, Point pointChange, int iCursorType)
	{
		Rectangle bounds = sourceComp.getBounds();
		int iXChange = 0;
		int iYChange = 0;
		int iWidthChange = 0;
		int iHeightChange = 0;
		if(iCursorType == Cursor.NW_RESIZE_CURSOR)
		{
			iXChange = pointChange.x;
			iYChange = pointChange.y;
			iWidthChange = -pointChange.x;
			iHeightChange = -pointChange.y;
		}
		else if(iCursorType == Cursor.NE_RESIZE_CURSOR)
		{
			iYChange = pointChange.y;
			iWidthChange = pointChange.x;
			iHeightChange = -pointChange.y;
		}
		else if(iCursorType == Cursor.SW_RESIZE_CURSOR)
		{
			iXChange = pointChange.x;
			iWidthChange = -pointChange.x;
			iHeightChange = pointChange.y;
		}
		else if(iCursorType == Cursor.SE_RESIZE_CURSOR)
		{
			iWidthChange = pointChange.x;
			iHeightChange = pointChange.y;
		}
		else if(iCursorType == Cursor.N_RESIZE_CURSOR)
		{
			iYChange = pointChange.y;
			iHeightChange = -pointChange.y;
		}
		else if(iCursorType == Cursor.S_RESIZE_CURSOR)
			iHeightChange = pointChange.y;
		else if(iCursorType == Cursor.W_RESIZE_CURSOR)
		{
			iXChange = pointChange.x;
			iWidthChange = -pointChange.x;
		}
		else if(iCursorType == Cursor.E_RESIZE_CURSOR)
			iWidthChange = pointChange.x;
		else // move
		{
			iXChange = pointChange.x;
			iYChange = pointChange.y;
		}
		// Both coordinates are recomputed when either one changes. The delta and the sum are each
		// rounded to even values unless Alt is held.
		if(iXChange != 0 || iYChange != 0)
		{
			bounds.x = getRounded(sourceComp.getLocation().x + getRounded(iXChange, event.isAltDown()), event.isAltDown());
			bounds.y = getRounded(sourceComp.getLocation().y + getRounded(iYChange, event.isAltDown()), event.isAltDown());
		}
		if(iWidthChange != 0 || iHeightChange != 0)
		{
			// Width and height never drop below 1, so a drag past the opposite edge cannot invert
			// the component.
			bounds.width = Math.max(1, getRounded(sourceComp.getSize().width + getRounded(iWidthChange, event.isAltDown()), event.isAltDown()));
			bounds.height = Math.max(1, getRounded(sourceComp.getSize().height + getRounded(iHeightChange, event.isAltDown()), event.isAltDown()));
		}
		return bounds;
	}

	private class GuiComponentAdapter implements MouseListener, MouseMotionListener, KeyListener
	{
		/**
		 * Attached to a reusable wrapper and all its descendants, so they are not edited one by
		 * one: every mouse and key event is re-sent to the wrapper's parent, where the design
		 * adapter handles it as if the wrapper were clicked.
		 */
		private class DispatchListener implements MouseListener, MouseMotionListener, KeyListener
		{
			private Component compToDispatch;
			DispatchListener(Component compToDispatch)
			{
				super();
				this.compToDispatch = compToDispatch;
			}

			public void mousePressed(MouseEvent event) { redispatchEvent(event); }
			public void mouseReleased(MouseEvent event) { redispatchEvent(event); }
			public void mouseEntered(MouseEvent event) {redispatchEvent(event);}
			public void mouseClicked(MouseEvent event) {redispatchEvent(event);}
			public void mouseExited(MouseEvent event) {redispatchEvent(event);}
			public void mouseMoved(MouseEvent event) {redispatchEvent(event);}
			public void mouseDragged(MouseEvent event) {redispatchEvent(event);}
			public void keyTyped(KeyEvent event) { redispatchEvent(event); }
			public void keyPressed(KeyEvent event) { redispatchEvent(event); }
			public void keyReleased(KeyEvent event) { redispatchEvent(event); }

			/**
			 * Adds up the locations from the event's component up to the wrapper's parent to
			 * convert coordinates into the parent's space. Example: a click at (5, 5) in a child
			 * at (10, 20) of a wrapper at (30, 40) becomes (45, 65). translatePoint changes the
			 * original event.
			 */
			private void redispatchEvent(MouseEvent event)
			{
				int iX = 0;
				int iY = 0;
				Component curComp = event.getComponent();
				while(curComp != null && curComp != compToDispatch.getParent())
				{
					iX += curComp.getLocation().x;
					iY += curComp.getLocation().y;
					curComp = curComp.getParent();
				}
				event.translatePoint(iX, iY);
				compToDispatch.getParent().dispatchEvent(new MouseEvent(compToDispatch.getParent(),
						event.getID(), event.getWhen(), event.getModifiers(), event.getX(), event.getY(),
						event.getClickCount(), event.isPopupTrigger()));
			}

			/**
			 * Tab characters are dropped; every other key event is re-created with the wrapper's
			 * parent as its source.
			 */
			private void redispatchEvent(KeyEvent event)
			{
				if(event.getKeyChar() != '\t')
					compToDispatch.getParent().dispatchEvent(new KeyEvent(compToDispatch.getParent(),
							event.getID(), event.getWhen(), event.getModifiers(), event.getKeyCode(), event.getKeyChar()));
			}

		} // DispatchListener


		private transient Component tempComponentToMove;
		private transient Point pressPosition;
		private transient boolean bIsCopy = false;
		/**
		 * Width of the pointer-sensitive border; mouseEntered sets it to 3, or to 1 for components
		 * under 15 px.
		 */
		private transient int iSensibleBorderWidth = 3;
		/**
		 * Component to the listener attached to it. This prevents double registration and tells
		 * removal which listener to take off.
		 */
		private transient Hashtable htComponentAndListener = new Hashtable();
		private transient Container nextTabParent;
		/**
		 * Cursor type computed in mouseMoved; mouseDragged passes it to getResisableBounds to
		 * choose between move and resize.
		 */
		private transient int iCursorType;

		/**
		 * Children are handled before their parent. Only components found in the table are
		 * touched; each one leaves design mode and is repainted.
		 */
		private void removeListenersRecursively(Component comp)
		{
			if(comp instanceof Container)
			{
				Component[] childs = ((Container)comp).getComponents();
				for(int i=0; i<childs.length; i++)
					removeListenersRecursively(childs[i]);
			}
			Object o = htComponentAndListener.get(comp);
			if(o != null)
			{
				comp.removeMouseListener((MouseListener)o);
				comp.removeMouseMotionListener((MouseMotionListener)o);
				comp.removeKeyListener((KeyListener)o);
				htComponentAndListener.remove(comp);
				if(comp instanceof GuiContainer)
				{
					((GuiContainer)comp).setDesignMode(false);
					comp.repaint();
				}
			}
		}

		/**
		 * A DispatchListener is created at the first reusable container whose first child is not
		 * named "panRow", and the whole subtree below it inherits that listener; elsewhere the
		 * adapter itself is used. Components already in the table are skipped, so repeated calls
		 * add listeners only to new components.
		 */
		private void addListenersRecursively(Component comp, DispatchListener dispatchListener)
		{
			dispatchListener = dispatchListener != null ? dispatchListener :
				(comp instanceof IReusable && ((Container)comp).getComponentCount() > 0 &&
						!((IDesignable)((Container)comp).getComponents()[0]).getName().equals("panRow") ?
						new DispatchListener(comp) : null);

			if(comp instanceof Container)
			{
				Component[] childs = ((Container)comp).getComponents();
				for(int i=0; i<childs.length; i++)
					addListenersRecursively(childs[i], dispatchListener);
			}

			if(!htComponentAndListener.containsKey(comp))
			{
				Object listener = dispatchListener == null ? (Object)this : dispatchListener;
				comp.addMouseListener((MouseListener)listener);
				comp.addMouseMotionListener((MouseMotionListener)listener);
				comp.addKeyListener((KeyListener)listener);
				htComponentAndListener.put(comp, listener);
				if(comp instanceof GuiContainer)
				{
					((GuiContainer)comp).setDesignMode(true);
					comp.repaint();
				}
			}
		}

		/**
		 * In magic stick mode, with cbOnlyTabIndex the clicked component is re-added to its parent
		 * at the next index; otherwise the first click picks the reference and later clicks copy
		 * the checked attributes from it. Every press records the press point and selects and
		 * focuses the component.
		 */
		public void mousePressed(MouseEvent event)
		{
			try
			{
				DesignerGuiFrame.this.bHasChanged = true;
				Component sourceComp = event.getComponent();

				if(bIsMagicStickMode)
				{
					IGuiContainer cont = (IGuiContainer)sourceComp;
					if(designerToolbar.cbOnlyTabIndex.getSelected())
					{
						if(sourceComp.getParent() != nextTabParent)
						{
							iNextTabIndex = 0;
							nextTabParent = sourceComp.getParent();
						}
						// Example: clicking C, then A, then B inside one parent puts them at
						// indices 0, 1 and 2.
						cont.getParent().add((Component)cont, iNextTabIndex++);
					}
					else if(curMagicStickContainer == null)
						curMagicStickContainer = cont;
					else
					{
						if(designerToolbar.cbSameProperties.getSelected())
							((IDesignable)cont).copyProperties(curMagicStickContainer);
						cont.setLocation(designerToolbar.cbSameX.getSelected() ? curMagicStickContainer.getLocation().x : cont.getLocation().x,
								designerToolbar.cbSameY.getSelected() ? curMagicStickContainer.getLocation().y : cont.getLocation().y);
						cont.setSize(designerToolbar.cbSameWidth.getSelected() ? curMagicStickContainer.getSize().width : cont.getSize().width,
								designerToolbar.cbSameHeight.getSelected() ? curMagicStickContainer.getSize().height : cont.getSize().height);
					}
				}
				pressPosition = event.getPoint();
				curSelectedComponent = (Container)sourceComp;
				curSelectedComponent.requestFocus();
			}
			catch(Exception ex)
			{
				HandledException.onException(ex);
			}
		}

		public void mouseReleased(MouseEvent event)
		{
			try
			{
				Component popupParent = event.getComponent();

				if(popupParent == null || bIsMagicStickMode) return;

				if(curContainerToAdd == null)
				{
					if(tempComponentToMove != null)
					{
						if(!bIsCopy || popupParent == container)
						{
							popupParent.setBounds(tempComponentToMove.getBounds());
							popupParent.setVisible(true);
							tempComponentToMove.setVisible(false);
							tempComponentToMove.getParent().remove(tempComponentToMove);
							tempComponentToMove = popupParent;
						}
						popupParent = tempComponentToMove;
						popupParent.doLayout();
						// Only components placed directly on the base panel change the scrollable
						// extent.
						if(tempComponentToMove.getParent() == scrollablePanel.panBase)
							setTotalScrollSize();
					}
				}
				else if(pressPosition != null && event.getX() != pressPosition.x && event.getY() != pressPosition.y)
				{
					IGuiContainer copy = ((IDesignable)curContainerToAdd).getCopy();
					((GuiContainer)copy).setDesignMode(true);
					copy.setLocation(getRounded(Math.min(pressPosition.x, event.getX()), event.isAltDown()),
							getRounded(Math.min(pressPosition.y, event.getY()), event.isAltDown()));
					copy.setSize(Math.max(1, getRounded(Math.abs(event.getX() - pressPosition.x), event.isAltDown())),
							Math.max(1, getRounded(Math.abs(event.getY() - pressPosition.y), event.isAltDown())));
					((Container)popupParent).add((Component)copy, 0);
					copy.doLayout();
					popupParent.doLayout();
				}
				bMustAddListeners = true;
				bIsDragAndDropMode = false;
				// A popup-trigger release without Ctrl opens the component's popup menu 15 px up
				// and left of the pointer.
				if(GuiContainer.isPopupTrigger() && !GuiContainer.isControlDown())
					((IDesignable)popupParent).addItemsToPopupMenu(new GuiPopupMenu((IGuiContainer)popupParent,
							event.getX() - 15 , event.getY() - 15));

				popupParent.requestFocus();
				tempComponentToMove = null;
			}
			catch(Exception ex)
			{
				HandledException.onException(ex);
			}
		}

		public void mouseClicked(MouseEvent event) {}

		/**
		 * Components smaller than 15 px in either dimension get a 1 px sensitive border, so a move
		 * is still possible on them.
		 */
		public void mouseEntered(MouseEvent event)
		{
			iSensibleBorderWidth = event.getComponent().getSize().width >= 15 && event.getComponent().getSize().height >= 15 ? 3 : 1;
		}

		public void mouseExited(MouseEvent event) { }

		/**
		 * Chooses a crosshair in magic stick mode, a hand while adding, and otherwise the resize
		 * cursor for the pointer position; the cursor is set recursively only when its type
		 * changes.
		 */
		public void mouseMoved(MouseEvent event)
		{
			if(bIsMagicStickMode)
				iCursorType = Cursor.CROSSHAIR_CURSOR;
			else
				if(curContainerToAdd == null)
					iCursorType = getResisableCursor(event, iSensibleBorderWidth, iSensibleBorderWidth);
				else
					iCursorType = Cursor.HAND_CURSOR;
			Cursor cur = event.getComponent().getCursor();
			if(cur == null || cur.getType() != iCursorType)
				GuiContainer.setCursorRecursively(event.getComponent(), new Cursor(iCursorType));
		}

		public void mouseDragged(MouseEvent event)
		{
			if(curContainerToAdd == null && !bIsMagicStickMode)
			{
				Component sourceComp = event.getComponent();
				if(tempComponentToMove == null && (sourceComp instanceof IDesignable)) // begin moving/resising
				{
					bIsDragAndDropMode = true;
					tempComponentToMove = (Component)((IDesignable)sourceComp).getCopy();
					((GuiContainer)tempComponentToMove).setDesignMode(true);
					int iOrder = 0;
					for(; iOrder < sourceComp.getParent().getComponentCount(); iOrder++)
						if(sourceComp.equals(sourceComp.getParent().getComponent(iOrder)))
							break;
					sourceComp.getParent().add(tempComponentToMove, iOrder);
					((IDesignable)tempComponentToMove).setName("");
					bIsCopy = event.isControlDown();
					if(!bIsCopy)
						sourceComp.setVisible(false);
					bMustAddListeners = true;
				}
				if(tempComponentToMove != null)
					tempComponentToMove.setBounds(getResisableBounds(event.getComponent(), event, new Point(event.getX() - pressPosition.x, event.getY() - pressPosition.y), iCursorType));
			}
		} // mouseDragged()

		public void keyTyped(KeyEvent e) {}

		/**
		 * Arrow keys move a component by 1 px without rounding. Delete removes unlocked components
		 * other than the root. Ctrl+C, X and V work on the static clipboard; in magic stick mode,
		 * copy and cut take the component's children instead of the component. Any other key edits
		 * the text of a container that has no children.
		 */
		public void keyPressed(KeyEvent e)
		{
			if(e.getComponent() instanceof IDesignable)
			{
				if(e.getKeyCode() == KeyEvent.VK_LEFT)
					e.getComponent().setLocation(e.getComponent().getLocation().x - 1, e.getComponent().getLocation().y);
				else if(e.getKeyCode() == KeyEvent.VK_RIGHT)
					e.getComponent().setLocation(e.getComponent().getLocation().x + 1, e.getComponent().getLocation().y);
				else if(e.getKeyCode() == KeyEvent.VK_UP)
					e.getComponent().setLocation(e.getComponent().getLocation().x, e.getComponent().getLocation().y - 1);
				else if(e.getKeyCode() == KeyEvent.VK_DOWN)
					e.getComponent().setLocation(e.getComponent().getLocation().x, e.getComponent().getLocation().y + 1);
				else if(e.getKeyCode() == 127) // DELETE
				{
					if(!((IDesignable)e.getComponent()).getLocked() && e.getComponent() != container)
					{
						Container parent = e.getComponent().getParent();
						parent.remove(e.getComponent());
						parent.repaint();
					}
				}
				else if(e.getKeyCode() == KeyEvent.VK_C && e.isControlDown() && e.getComponent() instanceof IDesignable) // copy
				{
					// Copy requires at least one child before taking the children; otherwise the
					// component itself is stored.
					if(bIsMagicStickMode && e.getComponent() instanceof Container && ((Container)e.getComponent()).getComponentCount() > 0)
						curCopiedComponents = ((Container)e.getComponent()).getComponents();
					else
					{
						curCopiedComponents = new Component[1];
						curCopiedComponents[0] = e.getComponent();
					}
					bIsCopyWithKeyboard = true;
				}
				else if(e.getKeyCode() == KeyEvent.VK_X && e.isControlDown() && e.getComponent() instanceof IDesignable &&
						e.getComponent() != container) // cut
				{
					// Unlike copy, cut checks only that the component is a Container, and the root
					// can never be cut.
					if(bIsMagicStickMode && e.getComponent() instanceof Container)
						curCopiedComponents = ((Container)e.getComponent()).getComponents();
					else
					{
						curCopiedComponents = new Component[1];
						curCopiedComponents[0] = e.getComponent();
					}
					for(int i=0; i<curCopiedComponents.length; i++)
						curCopiedComponents[i].getParent().remove(curCopiedComponents[i]);
					bIsCopyWithKeyboard = false;
				}
				else if(e.getKeyCode() == KeyEvent.VK_V && e.isControlDown() && e.getComponent() instanceof Container) // paste
				{
					if(curCopiedComponents != null)
					{
						// Walks backwards and inserts each at index 0, which keeps the stored
						// order. Example: [A, B, C] goes in as C, then B, then A, ending as A, B,
						// C at the front.
						for(int i=curCopiedComponents.length-1; i>-1; i--)
							if(curCopiedComponents[i] instanceof IDesignable)
							{
								((Container)e.getComponent()).add(bIsCopyWithKeyboard ? (Component)((IDesignable)curCopiedComponents[i]).getCopy() : curCopiedComponents[i], 0);
								e.getComponent().doLayout();
							}
						bMustAddListeners = true;
						// After a cut, the originals are pasted once and the clipboard is then
						// cleared.
						if(!bIsCopyWithKeyboard)
							curCopiedComponents = null;
					}
				}
				else if(e.getComponent() instanceof IGuiContainer)
				{
					IGuiContainer cont = (IGuiContainer)e.getComponent();
					if(cont.getComponentCount() == 0) // text editing
					{
						String sText = cont.getText();
						// Backspace removes the last character, and only when the text is not
						// empty; any other defined character is appended.
						if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE)
						{
							if(sText.length() > 0)
								cont.setText(sText.substring(0, sText.length() - 1));
						}
						else if(Character.isDefined(e.getKeyChar()))
							cont.setText(sText + e.getKeyChar());
					}
				}
			}
		} // keyPressed()

		/**
		 * Repaints the component after every key, so moves, deletions and text edits show up.
		 */
		public void keyReleased(KeyEvent event)
		{
			event.getComponent().repaint();
		}

	} // class GuiComponentAdapter

	/**
	 * Loads the unversioned layout. Failures are reported through HandledException and yield null.
	 */
	public static IGuiContainer getGuiContainer(Class cl)
	{
		try {	return getGuiContainer(cl, ""); }
		catch(Exception ex) { HandledException.onException(ex); return null;}
	}

	/**
	 * Reads /package/Name<version>.ser. If that fails and a version was given, the unversioned
	 * file is tried instead. Then permissions apply: denied fields lose their child, and if any
	 * field is allowed, every other declared field of cl loses its child too. Example: {a: denied,
	 * b: allowed} on fields a, b and c keeps only b.
	 */
	public static IGuiContainer getGuiContainer(Class cl, String sVersion) throws Exception
	{
		IGuiContainer cont;
		try
		{
			cont = readSerFile(getSerPath(cl.getName(), sVersion));
		}
		catch(Exception ex)
		{
			if(sellefen.util.Compiler.isSet(sVersion))
				cont = readSerFile(getSerPath(cl.getName(), null));
			else
				throw ex;
		}
		// Keyed by the simple class name, which is the name callers pass to addPermission.
		Hashtable ht = (Hashtable)htClassnameWithPermission.get(sellefen.util.Compiler.getSimpleClassName(cl));
		if(ht != null)
		{
			Hashtable htAllowedNames = new Hashtable();
			for(Enumeration e=ht.keys(); e.hasMoreElements();)
			{
				String sName = (String)e.nextElement();
				if(((Boolean)ht.get(sName)).booleanValue())
					removeChild(cont, sName);
				else
					htAllowedNames.put(sName, "");
			}
			if(htAllowedNames.size() > 0)
			{
				Field[] arFields = cl.getDeclaredFields();
				for(int i=0; i<arFields.length; i++)
					if(!htAllowedNames.containsKey(arFields[i].getName()))
						removeChild(cont, arFields[i].getName());
			}
		}
		GuiContainer.translateRecursively(cont);
		return cont;
	}

	/**
	 * Only the child that the field refers to is removed from its parent; the field keeps its
	 * value.
	 */
	private static void removeChild(IGuiContainer cont, String sFieldName)
	{
		try
		{
			// Public fields are looked up first, then fields declared in the container's own class.
			// A missing field or a null child throws, and the catch ignores it.
			Field f;
			try { f = cont.getClass().getField(sFieldName); }
			catch(NoSuchFieldException e)
			{
				f = cont.getClass().getDeclaredField(sFieldName);
				f.setAccessible(true);
			}
			IGuiContainer child = (IGuiContainer)f.get(cont);
			child.getParent().remove((Component)child);
		}
		catch(Exception ex) {}
	}

	/**
	 * A path ending in .java or .class is turned into the .ser sibling, for example /a/B.java into
	 * /a/B.ser. After deserializing, each named ReusableContainer in the tree fills the root's
	 * public field of the same name with its loaded container, but only when that field is still
	 * null.
	 */
	static IGuiContainer readSerFile(String sPath) throws Exception
	{
		if(sellefen.util.Compiler.isSet(sPath) && (sPath.endsWith(".java") || sPath.endsWith(".class")))
			sPath = sPath.substring(0, sPath.lastIndexOf('.')) + ENDING;
		ByteArrayInputStream bin = new ByteArrayInputStream(getResourceBytes(sPath));
		ObjectInputStream obin = new ObjectInputStream(bin);
		IGuiContainer containerToReturn = (IGuiContainer)obin.readObject();
		VectorOfObjects vecReusables = new VectorOfObjects();
		fillReusablesRecursively(containerToReturn, vecReusables);
		for(int i=0; i<vecReusables.size(); i++)
		{
			ReusableContainer c = (ReusableContainer)vecReusables.elementAt(i);
			String sName = c.getName();
			if(sellefen.util.Compiler.isSet(sName))
			{
				try
				{
					Field f = containerToReturn.getClass().getField(sName);
					if(f.get(containerToReturn) == null)
						f.set(containerToReturn, c.origCont);
				}
				catch(Exception ex) {}
			}
		}
		containerToReturn.doLayout();
		return containerToReturn;
	}

	/**
	 * Pre-order walk that includes the starting container; only IGuiContainer children are
	 * visited.
	 */
	private static void fillReusablesRecursively(IGuiContainer parent, VectorOfObjects vec)
	{
		if(parent instanceof ReusableContainer)
			vec.addElement(parent);
		Component[] arChilds = parent.getComponents();
		for(int i=0; i<arChilds.length; i++)
			if(arChilds[i] instanceof IGuiContainer)
				fillReusablesRecursively((IGuiContainer)arChilds[i], vec);
	}

	/**
	 * Children are saved before their parent. A container with a class to compile is turned into
	 * generated Java source, compiled, instantiated, given its controls, wrapped around a copy of
	 * the design, and serialized to its .ser file.
	 */
	private void saveRecursively(IDesignable containerToSave) throws Exception
	{
		if(containerToSave instanceof Container)
		{
			Component[] childs = ((Container)containerToSave).getComponents();
			for(int i=0; i<childs.length; i++)
				if(childs[i] instanceof IDesignable)
					saveRecursively((IDesignable)childs[i]);
		}
		
		if(sellefen.util.Compiler.isSet(containerToSave.getClassToCompile()))
		{
			// From here on the result of getCopy() is used; the copy is what gets wrapped and
			// written.
			containerToSave = (IDesignable)containerToSave.getCopy();
			String sClassName = containerToSave.getClassToCompile();
			showStatus("Saving " + sClassName + "...");
			
			StringBuffer sbFileContent = new StringBuffer();
			// The package is everything before the last dot; a name with no dot produces no
			// package statement.
			if(sClassName.lastIndexOf('.') > -1)
				sbFileContent.append("package " + sClassName.substring(0, sClassName.lastIndexOf('.')) + ";" + sellefen.util.Compiler.NEW_LINE);
			
			Hashtable htPackagesToImport = new Hashtable();

			// The fields are the controls from getControlsToSave plus the container itself when it
			// has a name. Each one adds an import of its wrapping interface, and hashtable keys
			// remove duplicate imports.
			Vector vecAttributes = containerToSave.getControlsToSave();
			if(!containerToSave.getName().trim().equals(""))
				vecAttributes.addElement(containerToSave);

			for(int i=0; i<vecAttributes.size(); i++)
			{
				String sCurClassName = ((IDesignable)vecAttributes.elementAt(i)).getWrappingInterface();
				htPackagesToImport.put(sCurClassName, "");
			}

			for(Enumeration en=htPackagesToImport.keys(); en.hasMoreElements();)
				sbFileContent.append("import " + en.nextElement() + ";" + sellefen.util.Compiler.NEW_LINE);
				
			sbFileContent.append(sellefen.util.Compiler.NEW_LINE);
			sbFileContent.append("public class " + sClassName.substring(sClassName.lastIndexOf('.') + 1));
			sbFileContent.append(" extends sellefen.gui.GuiContainer implements sellefen.gui.IReusable" + sellefen.util.Compiler.NEW_LINE);
			sbFileContent.append("{" + sellefen.util.Compiler.NEW_LINE);

			// This is string concatenation, not addition: the UID is the name length followed by
			// the sum of its characters. Example: "a.B" has length 3 and sum 97 + 46 + 66 = 209,
			// giving 3209L. Both compiled versions contain this line, so they share it.
			int iChecksum = 0;
			for(int i=0; i<sClassName.length(); i++)
				iChecksum += sClassName.charAt(i);
			sbFileContent.append("\tstatic final long serialVersionUID = " + sClassName.length() + iChecksum + "L;" + sellefen.util.Compiler.NEW_LINE);

			
			String sClassToShow = containerToSave.getClassToShow();

			// With a class to show, controls whose name matches a public field of that class
			// become private fields with fill code; the other controls become public fields.
			// Nested class names use '.' instead of '$' in the generated source.
			if(sClassToShow != null && sClassToShow.trim().length() > 0)
			{
				Class classToShow = Class.forName(sClassToShow);
				sClassToShow = sClassToShow.replace('$', '.');
				String sCodeForFillGuiFromObject = "";
				String sCodeForFillObjectFromGui = "";
				String sAttributes = "";
				for(int i=0; i<vecAttributes.size(); i++)
				{
					String sCurName = ((IDesignable)vecAttributes.elementAt(i)).getName();
					Field field = null;
					try { field = classToShow.getField(sCurName);} catch(Exception ex){}
					
					if(field != null)
					{
						sAttributes +=("\tprivate " + ((IDesignable)vecAttributes.elementAt(i)).getWrappingInterface().substring(((IDesignable)vecAttributes.elementAt(i)).getWrappingInterface().lastIndexOf('.') + 1) +
							" " + ((IDesignable)vecAttributes.elementAt(i)).getName() + ";" + sellefen.util.Compiler.NEW_LINE);
						
						String sFillGui, sFillObject;
						// The field type picks the conversion. Check boxes use setSelected and
						// getSelected; String fields use the text; Date fields use getTextAsDate;
						// boolean fields use Boolean.valueOf on the text; any other type uses
						// getTextAsDouble with a cast. Example: an int field count gives "o.count
						// = (int)count.getTextAsDouble();".
						if(vecAttributes.elementAt(i) instanceof GuiCheckBox)
						{
							sFillGui = sCurName + ".setSelected(o." + sCurName + ");";
							sFillObject = "o." + sCurName + " = " + sCurName+ ".getSelected();";
						}
						else
						{
							sFillGui = sCurName + ".setText(o." + sCurName + ");";
							Class stringClassLocal = stringClass;
							if(stringClassLocal == null)
							{
								try
								{
									stringClassLocal = Class.forName("java.lang.String");
								}
								catch(ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
								stringClass = stringClassLocal;
							}
							if(stringClassLocal.isAssignableFrom(field.getType()))
								sFillObject = "o." + sCurName + " = " + sCurName + ".getText();";
							else
							{
								Class dateClassLocal = dateClass;
								if(dateClassLocal == null)
								{
									try
									{
										dateClassLocal = Class.forName("java.util.Date");
									}
									catch(ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
									dateClass = dateClassLocal;
								}
								if(dateClassLocal.isAssignableFrom(field.getType()))
									sFillObject = "o." + sCurName + " = " + sCurName + ".getTextAsDate();";
								else if(field.getType().getName().equals("boolean"))
								{
									sFillGui = sCurName + ".setText(\"\" + o." + sCurName + ");";
									sFillObject = "o." + sCurName + " = Boolean.valueOf(" + sCurName + ".getText()).booleanValue();";
								}
								else
									sFillObject = "o." + sCurName + " = " + (field.getType().getName().equals("double") ? "" : "(" + field.getType().getName() + ")") +
										sCurName + ".getTextAsDouble();";
							}
						}
						
						sCodeForFillGuiFromObject +=
							("\t\t" + sFillGui + sellefen.util.Compiler.NEW_LINE);
						sCodeForFillObjectFromGui +=
							("\t\t" + sFillObject + sellefen.util.Compiler.NEW_LINE);
					}
					else
						sAttributes +=("\tpublic " + ((IDesignable)vecAttributes.elementAt(i)).getWrappingInterface().substring(((IDesignable)vecAttributes.elementAt(i)).getWrappingInterface().lastIndexOf('.') + 1) +
							" " + ((IDesignable)vecAttributes.elementAt(i)).getName() + ";" + sellefen.util.Compiler.NEW_LINE);
				}
				sbFileContent.append(sAttributes + sellefen.util.Compiler.NEW_LINE);
				sbFileContent.append("\tpublic void fillGuiFromObject(" + sClassToShow + " o)" + sellefen.util.Compiler.NEW_LINE);
				sbFileContent.append("\t{" + sellefen.util.Compiler.NEW_LINE);
				sbFileContent.append(sCodeForFillGuiFromObject + sellefen.util.Compiler.NEW_LINE);
				sbFileContent.append("\t}" + sellefen.util.Compiler.NEW_LINE);
				sbFileContent.append("\tpublic void fillObjectFromGui(" + sClassToShow + " o) throws Exception" + sellefen.util.Compiler.NEW_LINE);
				sbFileContent.append("\t{" + sellefen.util.Compiler.NEW_LINE);
				sbFileContent.append(sCodeForFillObjectFromGui + sellefen.util.Compiler.NEW_LINE);
				sbFileContent.append("\t}" + sellefen.util.Compiler.NEW_LINE);
			}
			else
			{
				// Without a class to show, every control becomes a public field.
				for(int i=0; i<vecAttributes.size(); i++)
				{
					sbFileContent.append("\tpublic " + ((IDesignable)vecAttributes.elementAt(i)).getWrappingInterface().substring(((IDesignable)vecAttributes.elementAt(i)).getWrappingInterface().lastIndexOf('.') + 1) +
						" " + ((IDesignable)vecAttributes.elementAt(i)).getName() + ";" + sellefen.util.Compiler.NEW_LINE);
				}
			}
			// Generated helper that assigns each control to the declared field of the same name
			// through reflection. It is compiled only in the first pass; the second compile drops
			// it.
			StringBuffer sbTempMethod = new StringBuffer("\tpublic void tempMapGuiElements(Class cl, Object newCont, java.util.Vector vecAttributes) throws Exception" + sellefen.util.Compiler.NEW_LINE);
			sbTempMethod.append("\t{" + sellefen.util.Compiler.NEW_LINE);
			sbTempMethod.append("\t\tfor(int i=0; i<vecAttributes.size(); i++)" + sellefen.util.Compiler.NEW_LINE);
			sbTempMethod.append("\t\t{" + sellefen.util.Compiler.NEW_LINE);
			sbTempMethod.append("\t\t\tcl.getDeclaredField(((sellefen.gui.IDesignable)vecAttributes.elementAt(i)).getName()).set(newCont,vecAttributes.elementAt(i));" + sellefen.util.Compiler.NEW_LINE);
			sbTempMethod.append("\t\t}" + sellefen.util.Compiler.NEW_LINE);
			sbTempMethod.append("\t}" + sellefen.util.Compiler.NEW_LINE);
			sellefen.util.Compiler.compile(sClassName, new String(sbFileContent.toString() + sbTempMethod.toString() + "}").getBytes(),
					sellefen.util.Compiler.getSourcePath(sClassName));

			// Loads the freshly compiled class through SerClassLoader and instantiates it. The
			// reflection parameter types are resolved lazily and cached in static fields.
			Class cl = new SerClassLoader(this, sClassName).loadClass(sClassName, false);
			Container newCont = (Container)cl.newInstance();
			Class[] paramClasses = {classClass != null ? classClass : (classClass = Class.forName("java.lang.Class")),
					objectClass != null ? objectClass : (objectClass = Class.forName("java.lang.Object")),
					vectorClass != null ? vectorClass : (vectorClass = Class.forName("java.util.Vector"))};
			Object[] params = {cl, newCont, vecAttributes};

			// reusable containers are not mapped to fields
			for(int i=vecAttributes.size()-1; i>-1; i--)
			{
				IDesignable d = (IDesignable)vecAttributes.elementAt(i);
				if(d instanceof ReusableContainer)
					vecAttributes.removeElementAt(i);
			}
			
			cl.getMethod("tempMapGuiElements", paramClasses).invoke(newCont, params);
			
			// Recompiles the same source without the helper; the instance created above already
			// has its fields assigned.
			sellefen.util.Compiler.compile(sClassName, new String(sbFileContent.toString() + "}").getBytes(),
					sellefen.util.Compiler.getSourcePath(sClassName));
			
			// The generated container holds the design copy in a BorderLayout, takes its size and
			// properties, and is the object that gets serialized.
			newCont.setLayout(new BorderLayout());
			newCont.setSize(((Component)containerToSave).getSize());
			newCont.add((Container)containerToSave);
			((IDesignable)newCont).copyProperties((IGuiContainer)containerToSave);
			containerToSave = (IDesignable)newCont;
			// The target is HOME_PATH plus /package/Name<version>.ser, with the version taken from
			// the toolbar's version field.
			File f = new File(sellefen.util.Compiler.HOME_PATH + getSerPath(sClassName, designerToolbar.tcVersion.getText()));
			ObjectOutputStream obOut = new ObjectOutputStream(new FileOutputStream(f));
			try
			{
				// Before writing, cursors are reset, text components drop their children, and
				// tables receive the row version.
				GuiContainer.setCursorRecursively((Component)containerToSave, Cursor.getDefaultCursor());
				prepareContainerForSerialization((IGuiContainer)containerToSave, designerToolbar.tcVersion.getText());
				obOut.writeObject(containerToSave);
				obOut.flush();
			}
			finally
			{
				// The stream is closed even when writing fails.
				obOut.close();
			}
			// Evicts the cached bytes under every spelling of the path that a reader may have
			// used, so the next load reads the new file.
			htResourcePathWithBytes.remove(f.getPath());
			htResourcePathWithBytes.remove(f.getPath().replace(File.separatorChar, '/'));
			htResourcePathWithBytes.remove(formatResourcePath(sellefen.util.Compiler.getHomeStriped(f.getPath())));
			htResourcePathWithBytes.remove(getSerPath(cl.getName(), designerToolbar.tcVersion.getText()));
		}
	}

	static void prepareContainerForSerialization(IGuiContainer cont)
	{
		prepareContainerForSerialization(cont, null);
	}

	/**
	 * Text components lose all their children and are not descended into. Tables get the row
	 * version, and other containers pass it on to their IGuiContainer children.
	 */
	private static void prepareContainerForSerialization(IGuiContainer cont, String sVersion)
	{
		if(cont instanceof IGuiTextComponent)
			cont.removeAll();
		else
		{
			if(cont instanceof GuiTable)
				((GuiTable)cont).setRowVersion(sVersion);
			Component[] childs = cont.getComponents();
			for(int i=0; i<childs.length; i++)
				if(childs[i] instanceof IGuiContainer)
					prepareContainerForSerialization((IGuiContainer)childs[i], sVersion);
		}
	}

	/**
	 * The extent is the larger of the container's size and the visible area, so the scrollbars
	 * never report less than one page.
	 */
	private void setTotalScrollSize()
	{
		scrollablePanel.scrollVert.setTotalItems(Math.max(container.getSize().height, getVisibleItemCount(false)));
		scrollablePanel.scrollHoriz.setTotalItems(Math.max(container.getSize().width, getVisibleItemCount(true)));
	}

	/**
	 * Scrolling moves the container to a negative offset; for example, horizontal item 120 puts x
	 * at -120.
	 */
	public void setFirstVisibleItem(int iItem, boolean bIsHorizontal)
	{
		if(bIsHorizontal)
			container.setLocation(-iItem, container.getLocation().y);
		else
			container.setLocation(container.getLocation().x, -iItem);
		setTotalScrollSize();
	}

	public IGuiScrollbar getScrollbar(boolean bHorisontal)
	{
		return bHorisontal ? scrollablePanel.scrollHoriz : scrollablePanel.scrollVert;
	}

	/**
	 * The visible extent is the base panel's size minus the thickness of the opposite scrollbar.
	 */
	public int getVisibleItemCount(boolean bIsHorizontal)
	{
		return bIsHorizontal ?
			(scrollablePanel.panBase.getSize().width - scrollablePanel.scrollVert.getSize().width) :
			(scrollablePanel.panBase.getSize().height - scrollablePanel.scrollHoriz.getSize().height);
	}

	/**
	 * Ids from run() are 1-based, so they are decremented; ids beyond the current snapshot are
	 * ignored. Clicking a row selects that control and sets bIsDragAndDropMode, which freezes the
	 * list until the next mouse release in the design. The root is labelled with a "Parent "
	 * prefix.
	 */
	public void render(IGuiContainer panRow, IGuiTable table, int iId)
	{
		iId--;
		if(iId < allControls.length)
		{
			final IDesignable curSelectedControl = (IDesignable)allControls[iId];
			MouseAdapter adapter = new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					curSelectedComponent = (Container)curSelectedControl;
					bIsDragAndDropMode = true;
					curSelectedComponent.setVisible(false);
					curSelectedComponent.setVisible(true);
				}
			};
			panRow.setListener(adapter);
			panRow.setListener(new PopupMenuAdapter(this, curSelectedControl));
			panRow.setText((curSelectedControl == container ? "Parent " : "") + curSelectedControl);
		}
	}

	/**
	 * Runs every 100 ms on the pool. Unless a drag is in progress, it rebuilds the snapshot (root
	 * first, then the children of the selected component) and gives table ids i + 1 only to
	 * IGuiContainer entries. Example: a root plus two children, of which only the second is an
	 * IGuiContainer, gives ids [1, 3].
	 */
	public void run()
	{
		if(container == null)
			return;
		if(!bIsDragAndDropMode)
		{
			Object[] childs = new Object[0];
			if(curSelectedComponent != null && curSelectedComponent instanceof Container)
				childs = ((Container)curSelectedComponent).getComponents();
			allControls = new Object[childs.length + 1];
			allControls[0] = container;
			System.arraycopy(childs, 0, allControls, 1, childs.length);
			VectorOfIntegers vecIds = new VectorOfIntegers();
			for(int i=0; i<allControls.length; i++)
				if(allControls[i] instanceof IGuiContainer)
					vecIds.add(i + 1);

			designerToolbar.tabControls.setIds(vecIds.getArray());
		}
		if(bMustAddListeners)
		{
			// Installs listeners when requested and then clears the flag; this is the only place
			// that adds them.
			mAdapter.addListenersRecursively((Component)container, null);
			bMustAddListeners = false;
		}
	}

	/**
	 * Lightweight window placed in the outermost layout-free ancestor of its owner. Titled windows
	 * that are visible are tracked in a static list, and addToParent manages the stacking order.
	 */
	public static class InternalGuiWindow extends GuiContainer
	{
		private static final long serialVersionUID = 169236592L;
		private transient IGuiContainer owner;
		private transient Runnable closeRunnable = null;
		transient IGuiContainer panTitle;
		private transient IGuiContainer contToShow;
		transient Container parent;
		public transient IProcessorWithoutReturn redrawProcessor;
		public transient Rectangle lastBounds = null;
		public transient boolean bIsBackgroundElement;
		public transient boolean bIsSizeSwitched;
		public static boolean bHideShadow = false;
		public static boolean bTransparencyEnabled = true;
		public static long lLastHiddenTime;

		/**
		 * Swaps the current bounds with the stored ones; the first call uses the full parent area.
		 * Example: a window at (50, 50, 300, 200) in a 1000x800 parent goes to (0, 0, 1000, 800),
		 * and the next call restores it.
		 */
		final void switchSize()
		{
			Rectangle curBounds = getBounds();
			if(lastBounds == null)
				lastBounds = new Rectangle(0, 0, getParent().getSize().width, getParent().getSize().height);
			setLocation(lastBounds.x, lastBounds.y);
			setSize(lastBounds.width, lastBounds.height);
			lastBounds = curBounds;
			bIsSizeSwitched = !bIsSizeSwitched;
		}

		/**
		 * Negative y is clamped to 0, so the title bar cannot leave the top of the parent.
		 */
		public void setLocation(int x, int y)
		{
			super.setLocation(x, Math.max(0, y));
		}

		/**
		 * While this window is visible and on top, addToParent does not raise any other window
		 * that is already in the parent.
		 */
		private static InternalGuiWindow onTopWindow;
		private static VectorOfObjects vecVisibleWindows = new VectorOfObjects();
		public transient Color colForcedWindowTitleBackground = null;

		/**
		 * Starts hidden with a fully transparent background. If the owner sits in another internal
		 * window, that window's actions repaint contToShow whenever redrawProcessor is set.
		 */
		InternalGuiWindow(IGuiContainer owner)
		{
			super();
			this.owner = owner;
			setBackground(Color.lightGray);
			setForeground(Color.gray);
			setVisible(false);
			setBackgroundTransparencyPercent(100);
			this.addChildProcessor(new EscapeKeyRegistrar(this));
			this.addChildProcessor(new PressActivationRegistrar(this));
			if(owner != null)
			{
				IGuiContainer par = owner.getParentInternalWindow();
				if(par != null)
					par.addListener(new IActionListener()
					{
						public void onAction(GuiContainer cont)
						{
							if(redrawProcessor != null)
							{
								contToShow.repaint();
							}
						}
					});
			}
		}

		/**
		 * Returns a copy, so callers may hold it while windows open and close.
		 */
		public static InternalGuiWindow[] getVisibleWindows()
		{
			InternalGuiWindow[] ar = new InternalGuiWindow[vecVisibleWindows.size()];
			System.arraycopy(vecVisibleWindows.getArray(), 0, ar, 0, ar.length);
			return ar;
		}

		public void setOnTop()
		{
			onTopWindow = this;
		}

		/**
		 * True when the focused container is this window or lies inside it.
		 */
		public boolean hasFocus()
		{
			IGuiContainer c = GuiContainer.getContainerWithFocus();
			if(c != null && (c == this || c.getParentInternalWindow() == this))
				return true;
			else
				return false;
		}


		/**
		 * After the normal paint and redrawProcessor, a titled window recolors its title by focus.
		 * An inactive title uses a darkened background color when the configured foreground is
		 * brighter (by RGB sum) than the background, and a brightened foreground otherwise, which
		 * keeps the contrast.
		 */
		public void paint(Graphics g)
		{
			super.paint(g);
			if(redrawProcessor != null)
				redrawProcessor.process(g);
			if(panTitle != null)
			{
				if(contToShow.getComponentCount() > 0 && !(contToShow instanceof IGuiTextComponent))
					contToShow.setForeground(contToShow.getBackground());
				contToShow.getParent().setBackground(contToShow.getBackground());
				boolean bHasFocus = hasFocus();
				if(bHasFocus)
				{
					panTitle.setFont(titleFont);
					GuiContainer.setBackgroundRecursively((Component)panTitle.getParent(),
							colForcedWindowTitleBackground == null ? colActiveWindowTitleBackground : colForcedWindowTitleBackground);
					contToShow.getParent().setForeground(GuiContainer.getDarkerInPercent(contToShow.getBackground(), 85));
					panTitle.setForeground(colInternalWindowTitleForeground);
				}
				else
				{
					Color col = colForcedWindowTitleBackground == null ? DesignerGuiFrame.getInactiveWindowTitleBackground() : colForcedWindowTitleBackground;
					GuiContainer.setBackgroundRecursively((Component)panTitle.getParent(), col);
					contToShow.getParent().setForeground(GuiContainer.getDarker(contToShow.getBackground(), 65));
					panTitle.setForeground(colInternalWindowTitleForeground.getRed() + colInternalWindowTitleForeground.getGreen() + colInternalWindowTitleForeground.getBlue() >
							col.getRed() + col.getGreen() + col.getBlue() ?
							GuiContainer.getDarker(col, 48) : GuiContainer.getBrighterInPercent(colInternalWindowTitleForeground, 30));
				}
	
				// Draws a shadow of three concentric rounded rectangles with falling alpha,
				// slightly stronger when focused; with bHideShadow a single faint outline is
				// drawn. The original composite is restored afterwards.
				if(getBorderVisible() && bTransparencyEnabled && g instanceof Graphics2D)
				{
					g.setColor(GuiContainer.getDarkerInPercent(contToShow.getParent().getForeground(), 90));
					final int iMargin = 2;
					Composite origin = ((Graphics2D)g).getComposite();
					if(!bHideShadow)
					{
						((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, bHasFocus ? .26f : .2f)));
						g.drawRoundRect(iMargin, iMargin, getSize().width - 2 - 2*iMargin, getSize().height - 2 - 2*iMargin, 8, 8);
						((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, bHasFocus ? .13f : .1f)));
						g.drawRoundRect(iMargin - 1, iMargin - 1, getSize().width - 2*iMargin, getSize().height - 2*iMargin, 11, 11);
						((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, bHasFocus ? .046f : .033f)));
						g.drawRoundRect(iMargin - 2, iMargin - 2, getSize().width + 2 - 2*iMargin, getSize().height + 2 - 2*iMargin, 14, 14);
					}
					else
					{
						((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0.f, bHasFocus ? .1f : .05f)));
						g.drawRoundRect(iMargin, iMargin, getSize().width - 2 - 2*iMargin, getSize().height - 2 - 2*iMargin, 8, 8);
					}
					((Graphics2D)g).setComposite(origin);
				}
	
				setSmoothlyColor();
			}
		}

		/**
		 * Fades the title row toward the content background; the image is opaque when focused and
		 * 15 percent transparent otherwise.
		 */
		private void setSmoothlyColor()
		{
			((IGuiContainer)panTitle.getParent()).setBackgroundSmoothlyColor(contToShow.getBackground());
			setImageTransparencyPercent(hasFocus() ? 0 : 15);
		}

		public boolean isFocusCycleRoot()
		{
			return true;
		}

		public Dimension getPreferredSize() 
		{
			return getSize();
		}

		/**
		 * When the window gains focus, focus goes on to its first focusable child.
		 */
		protected void processEvent(AWTEvent e)
		{
			super.processEvent(e);
			if(e.getID() == FocusEvent.FOCUS_GAINED)
			{
				IGuiContainer child = getFocusableChildRecursively();
				if(child != null && child != this)
					child.requestFocus();
			}
		}

		/**
		 * Bounds are clamped after every layout.
		 */
		public void doLayout()
		{
			super.doLayout();
			DesignerGuiFrame.validateBounds(this);
		}

		/**
		 * Without closeRunnable, the window hides and hands focus to its owner, asking before and
		 * after hiding; designers supply closeRunnable instead.
		 */
		void closeRequested()
		{
			if(closeRunnable == null)
			{
				owner.requestFocus();
				setVisible(false);
				owner.requestFocus();
			}
			else
			{
				closeRunnable.run();
			}
		}

		/**
		 * XOR detects a real change. Showing adds the window to its parent unless it is already
		 * frontmost, and registers titled windows. Hiding returns focus to the owner if this
		 * window had it, removes it from its parent, fires COMPONENT_HIDDEN and records the time.
		 * Showing a visible window that is not frontmost raises it. super.setVisible runs last
		 * even after an exception.
		 */
		public void setVisible(boolean bVisible)
		{
			try
			{
				boolean bVisiblityChanged = isVisible() ^ bVisible; 
				Container parent = getParent();
				if(bVisiblityChanged)
				{
					if(bVisible)
					{
						if(parent == null || parent.getComponent(0) != this)
							addToParent();
						if(panTitle != null)
						{
							if(vecVisibleWindows.indexOf(this) == -1)
								vecVisibleWindows.addElement(this);
						}
					}
					else
						if(parent != null)
						{
							if(hasFocus() && owner != null && owner.isVisible() && owner.getParentWindow() != null)
								owner.requestFocus();
							super.setVisible(false);
							parent.remove(this);
							parent.repaint();
							parent.doLayout();
							processComponentEvent(new ComponentEvent(this, ComponentEvent.COMPONENT_HIDDEN));
							lLastHiddenTime = System.currentTimeMillis();
							if(panTitle != null)
								vecVisibleWindows.remove(this);
						}
				}
				else if(bVisible && (parent == null || parent.getComponent(0) != this))
					addToParent();
			}
			catch(Exception ex) {HandledException.onException(ex);}
			super.setVisible(bVisible);
		}

		public IGuiContainer getTitlePanel()
		{
			return panTitle;
		}

		/**
		 * Returns the outermost ancestor with no layout manager, or null if there is none.
		 * Example: owner in panelA (null layout) in frameRoot (null layout) gives frameRoot.
		 */
		public static Container getParentForInternalWindow(IGuiContainer owner)
		{
			Container curParent = (Container)owner;
			Container parentToAdd = null;
			while(curParent != null)
			{
				if(curParent.getLayout() == null)
					parentToAdd = curParent;
				curParent = curParent.getParent();
			}
			return parentToAdd;
		}

		/**
		 * Background elements go behind the others: they are placed at the start of the trailing
		 * run of background windows. Example: children [W1, W2, B1, B2] give index 2. Other
		 * windows go to index 0, the front; a titled window that is already in another parent is
		 * raised later on the event queue.
		 */
		private void addToParent()
		{
			if(parent == null)
				setParent(getParentForInternalWindow(owner));
			if(parent != null && (onTopWindow == null || !onTopWindow.isVisible() || onTopWindow == this || getParent() != parent))
			{
				Component[] arChilds = parent.getComponents();
				if(!(arChilds.length > 0 && arChilds[0] == this))
					if(bIsBackgroundElement)
					{
						int iIndexToAdd = arChilds.length - 1;
						for(int i=iIndexToAdd - 1; i>-1; i--)
							if(arChilds[i] instanceof InternalGuiWindow && ((InternalGuiWindow)arChilds[i]).bIsBackgroundElement)
								iIndexToAdd = i;
							else
								break;
						if(getParent() == parent)
							parent.setComponentZOrder(this, iIndexToAdd);
						else
							parent.add(this, Math.min(parent.getComponentCount() - 1, iIndexToAdd));
					}
					else
					{
						if(getParent() == parent)
							parent.setComponentZOrder(this, 0);
						else
							if(getParent() != null && panTitle != null)
								EventQueue.invokeLater(new WindowRaiser(this));
							else
								parent.add(this, 0);
					}
				parent.repaint();
				doLayout();
			}
		}

		/**
		 * Changing the parent immediately places the window in the new one.
		 */
		public void setParent(Container parent)
		{
			if(this.parent != parent)
			{
				this.parent = parent;
				addToParent();
			}
		}
	}

	/**
	 * With border widths above zero, the adapter resizes its container from the edges. With 0, 0
	 * it moves the container instead; that mode is used on title rows and shortcut contents. While
	 * a titled window is being moved, its content is made translucent, and it is restored on
	 * release or focus loss.
	 */
	public static class ResiseAdapter extends MouseAdapter implements FocusListener, MouseMotionListener, Runnable
	{
		private transient Point pressPosition;
		private transient Dimension initialSize;
		private transient Point initialLocation;
		private transient int iBorderHorizontal;
		private transient int iCursorType;
		private transient IGuiContainer cont;
		private transient int iBorderVertical;
		private transient boolean bPressProcessed = false;
		private transient boolean bPressThresholdReached = false;
		private transient Hashtable htBackgroundAndImage = new Hashtable();

		public ResiseAdapter(int iBorderHorizontal, int iBorderVertical, IGuiContainer cont)
		{
			super();
			this.iBorderHorizontal = iBorderHorizontal;
			this.cont = cont;
			this.iBorderVertical = iBorderVertical;
		}

		/**
		 * Records the press point and the initial size and location; later drags measure against
		 * them.
		 */
		public void mousePressed(MouseEvent event)
		{
			bPressProcessed = false;
			bPressThresholdReached = false;
			pressPosition = event.getPoint();
			initialSize = cont.getSize();
			initialLocation = cont.getLocation();
		}

		/**
		 * Started once per drag on a pool thread. It first restores any saved transparencies so
		 * that faded values are never saved, then saves and fades the whole tree, and sets the
		 * window's first child to 70 percent background transparency.
		 */
		public void run()
		{
			try
			{
				if(pressPosition != null && (cont instanceof InternalGuiWindow))
				{
					InternalGuiWindow internalWin = (InternalGuiWindow)cont;
					if(internalWin.panTitle != null && internalWin.panTitle.isVisible())
					{
						synchronized(htBackgroundAndImage)
						{
							fillFromHashtableRecursively();
							fillToHashtableRecursively(cont);
							if(cont instanceof InternalGuiWindow)
								((IGuiContainer)cont.getComponent(0)).setBackgroundTransparencyPercent(70);
							else
								cont.setBackgroundTransparencyPercent(70);
						}
					}
				}
			}
			catch(Exception ex) {HandledException.onException(ex);}
		} // run()

		public void mouseReleased(MouseEvent event)
		{
			pressPosition = null;
			fillFromHashtableRecursively();
		}

		private void fillFromHashtableRecursively()
		{
			synchronized(htBackgroundAndImage)
			{
				if(htBackgroundAndImage.size() > 0)
				{
					fillFromHashtableRecursively(cont);
					htBackgroundAndImage.clear();
				}
			}
		}

		/**
		 * An exit reported at the press point restores the transparencies; only resizing adapters
		 * reset the cursor.
		 */
		public void mouseExited(MouseEvent event)
		{
			if(pressPosition != null && event.getPoint().equals(pressPosition))
				fillFromHashtableRecursively();
			if(iBorderHorizontal > 0 || iBorderVertical > 0)
				event.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

		public void mouseMoved(MouseEvent e)
		{
			iCursorType = getResisableCursor(e, iBorderHorizontal, iBorderVertical);
			if(iBorderHorizontal > 0 || iBorderVertical > 0)
				e.getComponent().setCursor(new Cursor(iCursorType));
		}

		/**
		 * Drags with Ctrl held are ignored. Nothing moves until the pointer is more than 3 px from
		 * the press on one axis, and the press point is reset at that moment so the window does
		 * not jump. Moving adapters use both axes; resizing adapters use only axes with a border.
		 */
		public void mouseDragged(MouseEvent e)
		{
			if(pressPosition != null && !GuiContainer.isControlDown())
			{
				if(!bPressThresholdReached)
				{
					if(Math.abs(pressPosition.x - e.getX()) > 3 || Math.abs(pressPosition.y - e.getY()) > 3)
					{
						bPressThresholdReached = true;
						pressPosition = e.getPoint();
					}
				}
				if(bPressThresholdReached && (!((IDesignable)cont).getLocked() || ((GuiContainer)cont).isDesignMode()))
				{
					// When the location has not changed since the press (right or bottom edge),
					// the size change already applied is subtracted to get an incremental delta.
					// Example: an E edge pressed at x 200 with width 200, dragged to 210, gives
					// width 210; at 216 the delta is 16 - 10 = 6, giving 216.
					Rectangle rect  = getResisableBounds((Component)cont, e, new Point((iBorderHorizontal > 0||iBorderHorizontal == 0&&iBorderVertical == 0 ? e.getX() - pressPosition.x - (cont.getLocation().x - initialLocation.x != 0 ? 0 : cont.getSize().width - initialSize.width) : 0),
							(iBorderVertical > 0||iBorderHorizontal == 0&&iBorderVertical == 0 ? e.getY() - pressPosition.y - (cont.getLocation().y - initialLocation.y != 0 ? 0 : cont.getSize().height - initialSize.height) : 0)), iCursorType);
					cont.setLocation(rect.getLocation().x, rect.getLocation().y);
					if(iBorderHorizontal > 0 || iBorderVertical > 0)
						cont.setSize(rect.getSize().width, rect.getSize().height);
					// The fade is started at most once per drag, and only by moving adapters on
					// unlocked components wider than 20 px.
					if(!bPressProcessed && iBorderHorizontal == 0 && iBorderVertical == 0 && !((IDesignable)cont).getLocked() && e.getComponent().getSize().width > 20)
					{
						bPressProcessed = true;
						ThreadsPool.runOnes(this);
					}

					if(e.getComponent() instanceof IGuiContainer)
					{
						IGuiContainer win = ((IGuiContainer)e.getComponent()).getParentInternalWindow();
						if(win != null)
							win.repaint();
					}
				}
			}
		}

		/**
		 * Saves children before the container itself, then sets background transparency 100 and
		 * image transparency 90.
		 */
		private void fillToHashtableRecursively(IGuiContainer cont)
		{
			Component[] childs = cont.getComponents();
			for(int i=0; i<childs.length; i++)
				if(childs[i] instanceof IGuiContainer)
					fillToHashtableRecursively((IGuiContainer)childs[i]);
			htBackgroundAndImage.put(cont, new int[] {cont.getBackgroundTransparencyPercent(), cont.getImageTransparencyPercent()});
			cont.setBackgroundTransparencyPercent(100);
			cont.setImageTransparencyPercent(90);
		}

		/**
		 * Containers without a saved entry get the defaults of 100 for background and 0 for image.
		 */
		private void fillFromHashtableRecursively(IGuiContainer cont)
		{
			Component[] childs = cont.getComponents();
			for(int i=0; i<childs.length; i++)
				if(childs[i] instanceof IGuiContainer)
					fillFromHashtableRecursively((IGuiContainer)childs[i]);
			int[] ar = (int[])htBackgroundAndImage.get(cont);
			cont.setBackgroundTransparencyPercent(ar == null ? 100 : ar[0]);
			cont.setImageTransparencyPercent(ar == null ? 0 : ar[1]);
		}

		public void focusGained(FocusEvent event) {}
		public void focusLost(FocusEvent event)	{ fillFromHashtableRecursively(); }
	} // class ResiseAdapter

	public static IGuiContainer createInternalWindow(IGuiContainer contToShow, IGuiContainer contOwner, String sTitle)
	{
		return createInternalWindow(contToShow, contOwner, sTitle, null);
	}

	public static IGuiContainer createInternalWindow(IGuiContainer contToShow, IGuiContainer contOwner, String sTitle, IGuiContainer panHeaderActions)
	{
		return createInternalWindow(contToShow, contOwner, sTitle, panHeaderActions, false);
	}

	public static IGuiContainer createShortcutWindow(IGuiContainer contToShow, IGuiContainer contOwner)
	{
		return createInternalWindow(contToShow, contOwner, "", null, true);
	}

	/**
	 * A titled window nests panBase inside the window, with the title row (panTitle plus a close
	 * button that holds the header actions and maximize button) and the content inside panBase;
	 * resizing the window recomputes all of them. A shortcut window has no title and holds the
	 * content directly with a 3 px margin.
	 */
	private static IGuiContainer createInternalWindow(final IGuiContainer contToShow, final IGuiContainer contOwner, String sTitle, IGuiContainer panHeaderActions, boolean bIsShortcutWindow)
	{
		final InternalGuiWindow internalWin = new InternalGuiWindow(contOwner);
		// The owner's scale is passed on only when it is above 1.
		if(contOwner.getScale() > 1)
			contToShow.setScale(contOwner.getScale());
		if(!bIsShortcutWindow)
		{
			internalWin.addChildProcessor(new GuiContainer.IProcessor()
			{
				public void process(IGuiContainer cont)
				{
					cont.repaint();
				}
			});
			internalWin.setBorderVisible(true);
			final IGuiContainer butClose = GuiContainer.createContainer();
			final IGuiContainer panTitleParent = GuiContainer.createContainer();
			final IGuiContainer panBase = GuiContainer.createContainer();
			((GuiContainer)panBase).bRoundBorder = true;
			panBase.setBorderVisible(true);
			panBase.setForeground(GuiContainer.getDarkerInPercent(getInactiveWindowTitleBackground(), 30));

			internalWin.panTitle = GuiContainer.createContainer();
			internalWin.contToShow = contToShow;
			internalWin.panTitle.setFont(titleFont);
			panTitleParent.setBackgroundSmoothlyColor(contToShow.getBackground());
			GuiContainer.translateRecursively(internalWin.panTitle);
			butClose.addListener(new GuiContainer.IActionListener()
			{
				public void onAction(GuiContainer cont)
				{
					if(internalWin.redrawProcessor != null)
						internalWin.redrawProcessor.process(internalWin.panTitle.getParent().getGraphics());
					internalWin.closeRequested();
				}
			});

			internalWin.panTitle.addListener(new GuiContainer.IActionListener()
			{
				public void onAction(GuiContainer cont)
				{
					if(GuiContainer.isPopupTrigger() && internalWin.redrawProcessor != null)
						internalWin.redrawProcessor.process(internalWin.panTitle.getParent().getGraphics());
				}
			});
			internalWin.panTitle.addListener(new TitleClickAdapter(internalWin, panTitleParent));
			internalWin.panTitle.addListener(new WindowOrderAdapter(internalWin));
			internalWin.panTitle.setSize(0, 25);
			internalWin.panTitle.setLocation(0, -2);
			panTitleParent.add(internalWin.panTitle);

			panTitleParent.setSize(0, 19);

			// The close button is as wide as the title row is high (19) and 1 px taller; the
			// maximize button is 6 px narrower than it.
			butClose.setSize(panTitleParent.getSize().height, panTitleParent.getSize().height + 1);	
			butClose.setForeground(GuiContainer.getDarkerInPercent(panTitleParent.getBackground(), 80));
			IGuiContainer butMaximize = new WindowIconPainter(internalWin);
			butMaximize.setSize(butClose.getSize().width - 6, butClose.getSize().height);
			butMaximize.setRollover(true);
			butMaximize.addListener(new MaximizeAdapter(internalWin, butMaximize));

			if(panHeaderActions == null)
				panHeaderActions = butMaximize;
			else
			{
				panHeaderActions.add(butMaximize);
				butMaximize.setLocation(panHeaderActions.getSize().width, 0);
				panHeaderActions.setSize(panHeaderActions.getSize().width + butMaximize.getSize().width, panHeaderActions.getSize().height);
				GuiContainer.addListenerRecursively(panHeaderActions, new MouseAdapter()
				{
					public void mouseEntered(MouseEvent e)
					{
						((IGuiContainer)e.getComponent()).setImageTransparencyPercent(45);
					}
					public void mouseExited(MouseEvent e)
					{
						((IGuiContainer)e.getComponent()).setImageTransparencyPercent(60);
					}
				});
			}

			if(panHeaderActions != null)
			{
				// The close button is widened to hold the header actions, and its paint listener
				// draws the cross at its right end.
				butClose.setSize(butClose.getSize().width + panHeaderActions.getSize().width - 3, butClose.getSize().height);
				panHeaderActions.setSize(panHeaderActions.getSize().width, butClose.getSize().height);
				butClose.add(panHeaderActions);
				butClose.setRightTextAlingment(true);
				GuiContainer.setImageTransparencyRecursively(panHeaderActions, 60);
			}

			butClose.addListener(new GuiContainer.IPaintListener()
			{
				public void onPaint(Graphics g, IGuiContainer cont)
				{
					if(InternalGuiWindow.bTransparencyEnabled && (g instanceof Graphics2D))
						((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
								Math.min(cont.getTextShadowed() ? .8f : .6f, (100 - ((GuiContainer)cont).getImageTransparencyPercent(true))/100f)));
					g.setColor(GuiContainer.getDarker(GuiContainer.COLOR_OF_SELECTION));
					Polygon p = new Polygon();
					// The cross is two filled polygons inside the rightmost 12 px.
					int iShift = cont.getSize().width - 12;
					p.addPoint(iShift + 2, 3);
					p.addPoint(iShift + 1, 6);
					p.addPoint(iShift + 10, 14);
					g.fillPolygon(p);

					p = new Polygon();
					p.addPoint(iShift + 9, 3);
					p.addPoint(iShift + 10, 6);
					p.addPoint(iShift + 1, 15);
					g.fillPolygon(p);
				}
			});
			butClose.setRightTextAlingment(true);
			panBase.add(panTitleParent);
			GuiContainer.addListenerRecursively(panTitleParent, new MouseAdapter()
			{
				public void mousePressed(MouseEvent e) { if(!e.isPopupTrigger()) panTitleParent.requestFocus(); }
			});

			panTitleParent.add(butClose, 0);
			butClose.setRollover(true);
			panTitleParent.setLocation(2, 2);
			panBase.setLocation(3, 3);
			// The content sits just under the title row: y = 19 + 2 - 1 = 20.
			contToShow.setLocation(1, panTitleParent.getSize().height + panTitleParent.getLocation().y - 1);
			internalWin.addComponentListener(new ComponentAdapter()
			{
				public void componentResized(ComponentEvent e)
				{
					// Example: a window 411 wide gives content 403, panBase 405 and title row 401,
					// with the close button at the right and panTitle filling the rest; content
					// height is the window height minus 29.
					contToShow.setSize(internalWin.getSize().width - 2 - 3*2, internalWin.getSize().height - 6 - contToShow.getLocation().y - 3);
					panBase.setSize(contToShow.getSize().width + 2, contToShow.getSize().height + contToShow.getLocation().y + 1);
					panTitleParent.setSize(contToShow.getSize().width - 2, panTitleParent.getSize().height);
					butClose.setLocation(panTitleParent.getSize().width - butClose.getSize().width, 0);
					internalWin.panTitle.setSize(butClose.getLocation().x, internalWin.panTitle.getSize().height);
					contToShow.doLayout();
					if(internalWin.redrawProcessor != null)
						internalWin.redrawProcessor.process(internalWin.panTitle.getParent().getGraphics());
				}
			});
			GuiContainer.setBackgroundRecursively((Component)panTitleParent, new Color(240, 240, 240));
			internalWin.panTitle.setFont(titleFont);
			internalWin.panTitle.setText(sTitle);
			internalWin.setSize(contToShow.getSize().width + 4 + 6 + 1,
					contToShow.getSize().height + contToShow.getLocation().y + 4 + 3 + 1);
			// A 4 px edge resizer on the window, and movers on every component of the title row.
			internalWin.addListener(new ResiseAdapter(4, 4, internalWin));
			GuiContainer.addListenerRecursively(panTitleParent, new ResiseAdapter(0, 0, internalWin));
			GuiContainer.setBackgroundTransparencyRecursively(panBase, 100);
			((GuiContainer)panTitleParent).setBackgroundTransparencyPercent(30);
			panBase.setBackgroundTransparencyPercent(30);
			((GuiContainer)panTitleParent).setBackgroundSmoothly(true);
			internalWin.add(panBase);
			panBase.add(contToShow);
		}
		else
		{
			internalWin.setSize(contToShow.getSize().width + 6 + 1,
					contToShow.getSize().height + 6 + 1);
			GuiContainer.addListenerRecursively(contToShow, new ResiseAdapter(0, 0, internalWin));
			internalWin.addListener(new ResiseAdapter(4, 4, internalWin));
			contToShow.setLocation(3, 3);
			internalWin.add(contToShow);
			internalWin.addComponentListener(new ComponentAdapter()
			{
				public void componentResized(ComponentEvent e)
				{
					contToShow.setSize(internalWin.getSize().width - 2 - 3*2, internalWin.getSize().height - 6 - contToShow.getLocation().y - 3);
					contToShow.doLayout();
				}
			});
			internalWin.setImageTransparencyPercent(4);
			internalWin.addChildProcessor(new HoverTransparencyRegistrar(internalWin));
			if(contToShow.getComponentCount() == 1 && ((Container)contToShow.getComponent(0)).getComponentCount() == 1)
				internalWin.addChildProcessor(new GuiContainer.IProcessor()
				{
					public void process(IGuiContainer cont)
					{
						cont.repaint();
					}
				});
		}
		// The window is centered in the default owner, briefly widened by 1 px and restored so its
		// size changes and the resize listener lays it out, then centered again.
		Container contParentForLocation = (Container)MessageBox.getDefaultOwner();
		internalWin.setLocation((contParentForLocation.getSize().width - internalWin.getSize().width)/2,
				(contParentForLocation.getSize().height - internalWin.getSize().height)/2);
		internalWin.validate();
		internalWin.setSize(internalWin.getSize().width + 1, internalWin.getSize().height);
		internalWin.doLayout();
		internalWin.setSize(internalWin.getSize().width - 1, internalWin.getSize().height);
		internalWin.setLocation((contParentForLocation.getSize().width - internalWin.getSize().width)/2,
				(contParentForLocation.getSize().height - internalWin.getSize().height)/2);
		// After 200 ms on a pool thread, the content is focused, the window is laid out again and
		// receives a resize event, and it is repainted.
		ThreadsPool.runOnes(new Runnable()
		{
			public void run()
			{
				try
				{
					contToShow.requestFocus();
					Thread.sleep(200);
					internalWin.doLayout();
					internalWin.dispatchEvent(new ComponentEvent(internalWin, ComponentEvent.COMPONENT_RESIZED));
					internalWin.repaint();
				}
				catch(Exception e) {}
			}
		});
		return internalWin;
	}

	/**
	 * Skips locked or invisible containers. An internal window below its minimum (30 if titled,
	 * otherwise 10) is enlarged after 500 ms if it is still small, and is cut to the screen size
	 * if larger. Then x is kept between 10 minus the width and the screen width minus 30. Example:
	 * a window 400 wide at x = -500 on a 1920 screen moves to -390, leaving 10 px visible.
	 */
	public static void validateBounds(final Container cont)
	{
		if(!(cont instanceof IDesignable && ((IDesignable)cont).getLocked()) && cont.isVisible())
		{
			int iMaxY = Toolkit.getDefaultToolkit().getScreenSize().height;
			if(cont instanceof InternalGuiWindow)
			{
				InternalGuiWindow w = (InternalGuiWindow)cont;
				final int iMinSize = w.panTitle != null ? MIN_WINDOW_SIZE : 10;
				// A titled window inside a parent is kept vertically within the parent's height
				// instead of the screen's.
				if(w.panTitle != null && w.getParent() != null)
					iMaxY = w.getParent().getSize().height;
				if(cont.getSize().width < iMinSize || cont.getSize().height < iMinSize)
					ThreadsPool.runOnes(new Runnable()
					{
						public void run()
						{
							try
							{
								Thread.sleep(500);
							}
							catch(Exception e) {}
							if(cont.getSize().width < iMinSize || cont.getSize().height < iMinSize)
								cont.setSize(Math.max(iMinSize, cont.getSize().width), Math.max(iMinSize, cont.getSize().height));
						}
					});
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				if(cont.getSize().width > screen.width)
					cont.setSize(screen.width, cont.getSize().height);
				if(cont.getSize().height > screen.height)
					cont.setSize(cont.getSize().width, screen.height);
			}
			Dimension dim = new Dimension(Toolkit.getDefaultToolkit().getScreenSize().width, iMaxY);
			int iX = Math.max(10 - cont.getSize().width, Math.min(cont.getLocation().x, dim.width - MIN_WINDOW_SIZE));
			int iY = Math.max(0, Math.min(cont.getLocation().y, dim.height - MIN_WINDOW_SIZE));
			cont.setLocation(iX, iY);
		}
	}

	/**
	 * Example: "sellefen.gui.Foo" with version "2" gives "/sellefen/gui/Foo2.ser"; with null it
	 * gives "/sellefen/gui/Foo.ser".
	 */
	private static String getSerPath(String sClassName, String sVersion)
	{
		return '/' + sClassName.replace('.', '/') + (sVersion == null ? "" : sVersion) + ENDING;
	}

	public static void addResource(String sPath, byte[] arBytes)
	{
		htResourcePathWithBytes.put(formatResourcePath(sPath), arBytes);
	}

	/**
	 * A path containing ':' is left unchanged; otherwise backslashes become slashes and a leading
	 * slash is added, so "a\b.ser" becomes "/a/b.ser".
	 */
	private static String formatResourcePath(String sPath)
	{
		if(sPath.indexOf(":") == -1)
		{
			sPath = sPath.replace('\\', '/');
			if(!sPath.startsWith("/"))
				sPath = '/' + sPath;
		}
		return sPath;
	}

	public static void resetGuiContainer(Class cl)
	{
		resetGuiContainer(cl, null);
	}

	/**
	 * Drops the cached bytes, so the next load reads the layout again.
	 */
	public static void resetGuiContainer(Class cl, String sVersion)
	{
		htResourcePathWithBytes.remove(getSerPath(cl.getName(), sVersion));
	}

	/**
	 * Null or empty paths give an empty array. Otherwise the cache is checked first, then a
	 * classpath resource (for paths without ':'), then a file. The bytes read are cached, and any
	 * failure is rethrown as a HandledException that names the path.
	 */
	public static byte[] getResourceBytes(String sPath) throws Exception
	{
		if(sPath == null || sPath.length() == 0)
			return new byte[0];
		sPath = formatResourcePath(sPath);
		Object o = htResourcePathWithBytes.get(sPath);
		if(o == null)
		{
			InputStream in = null;
			try
			{
				if(sPath.indexOf(":") == -1)
				{
					Class c = designerGuiFrameClass;
					if(c == null)
					{
						try
						{
							c = Class.forName("sellefen.gui.DesignerGuiFrame");
						}
						catch(ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
						designerGuiFrameClass = c;
					}
					in = c.getResourceAsStream(sPath);
				}
				if(in == null)
					in = new FileInputStream(sPath);
				DataInputStream din = new DataInputStream(in);
				byte[] arBytes = din.readAllBytes();
				din.close();
				addResource(sPath, arBytes);
				o = arBytes;
			}
			catch(Exception ex)
			{
				throw new HandledException("Resource not found: " + sPath + " (" + ex + ")");
			}
		}
		return (byte[])o;
	}

	/**
	 * The inactive title color is the active one brightened by 60 percent.
	 */
	public static final Color getInactiveWindowTitleBackground()
	{
		return GuiContainer.getBrighterInPercent(colActiveWindowTitleBackground, 60);
	}

	/**
	 * Wraps a container deserialized from sSerPath. The loaded container is transient, so it is
	 * read again after the wrapper itself is deserialized, and its class name is reported as the
	 * wrapping interface.
	 */
	final static class ReusableContainer extends GuiContainer
	{
		private transient IGuiContainer origCont;
		final String sSerPath;
		
		ReusableContainer(String sSerPath)
		{
			// The path is stored without the home prefix.
			this.sSerPath = sellefen.util.Compiler.getHomeStriped(sSerPath);
			addContainer();
			setSize(origCont.getSize().width, origCont.getSize().height);
		}

		public String getWrappingInterface()
		{
			return origCont.getClass().getName();
		}
		
		/**
		 * Loads only once, and only when a path is set. The loaded inner container's class to
		 * compile is cleared, so saving an outer design compiles nothing for it. A child of the
		 * same class carried along by deserialization is replaced, and a failed load falls back to
		 * an empty container.
		 */
		private void addContainer()
		{
			if(origCont == null && sellefen.util.Compiler.isSet(sSerPath))
			{
				try
				{
					origCont = DesignerGuiFrame.readSerFile(sSerPath);
					removeClassToCompileRecursively((IGuiContainer)origCont.getComponent(0));
					
					for(int i=0; i<getComponentCount(); i++)
						if(getComponent(i).getClass().equals(origCont.getClass()))
						{
							remove(i);
							break;
						}
				}
				catch(Exception ex)
				{
					HandledException.onException(ex);
					origCont = GuiContainer.createContainer();
				}
				add(origCont);
			}
		}
		
		private static void removeClassToCompileRecursively(IGuiContainer cont)
		{
			for(int i=0; i<cont.getComponentCount(); i++)
				if(cont.getComponent(i) instanceof IGuiContainer)
					removeClassToCompileRecursively((IGuiContainer)cont.getComponent(i));
			((IDesignable)cont).setClassToCompile(null);
		}
		
		/**
		 * Runs the default field restore, then reloads the transient inner container.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();
			addContainer();
		}
		
		/**
		 * Detaches the loaded container before the superclass collects controls; origCont stays
		 * referenced but is no longer a child.
		 */
		public Vector getControlsToSave()
		{
			if(origCont != null)
				remove(origCont);
			return super.getControlsToSave();
		}
	}

	/**
	 * true marks the field as denied, so its child is removed on load; false adds the field to the
	 * allowed set, which removes every unlisted field's child.
	 */
	public static void addPermission(String sClassName, String sFieldName, boolean bDenied)
	{
		Hashtable ht = (Hashtable)htClassnameWithPermission.get(sClassName);
		if(ht == null)
		{
			ht = new Hashtable();
			htClassnameWithPermission.put(sClassName, ht);
		}
		ht.put(sFieldName, new Boolean(bDenied));
	}

	/**
	 * Class objects resolved lazily on first use and then reused.
	 */
	static Class scrollablePanelClass;
	static Class designerToolbarClass;
	static Class stringClass;
	static Class dateClass;
	static Class classClass;
	static Class objectClass;
	static Class vectorClass;
	static Class designerGuiFrameClass;

	/**
	 * Each action toggles the scale between 1 and the given factor and restores the original size,
	 * location and image transparency. Example: with factor 3 the scale goes 1, 3, 1.
	 */
	public static void setScalable(IGuiContainer labPicture, final int iScaleFsctor)
	{
		final Dimension originalSize = labPicture.getSize();
		final Point originalLocation = labPicture.getLocation();
		final int originalImageTransparencyPercent = labPicture.getImageTransparencyPercent();
		labPicture.setListener(new GuiContainer.IActionListener()
		{
			public void onAction(GuiContainer cont)
			{
				cont.setScale(cont.getScale() == 1 ? (float)iScaleFsctor : 1.f);
				cont.setSize(originalSize.width, originalSize.height);
				cont.setLocation(originalLocation.x, originalLocation.y);
				cont.setImageTransparencyPercent(originalImageTransparencyPercent);
			}
		});
	}
}
