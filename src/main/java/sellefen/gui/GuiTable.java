/*
 * Shows a list of integer ids as rows, each row a copy of a designed template panel that the
 * renderer fills for one id. Only as many row panels as fit the viewport exist; they are reused,
 * and vertical scrolling just changes which id position the first panel shows. Calls to
 * redrawAllRows only queue the table in a static hashtable, and a periodic pool task runs
 * redrawIntern once no new request has come for over 10 ms. Selection is a boolean vector kept
 * parallel to the id vector. Mouse and key listeners on every row panel change that selection,
 * scroll by dragging with a glide after release, and report to IGuiTableListener objects. Most
 * fields are transient, so after deserialization validateObject must rebuild the vectors and
 * listeners before the table is used.
 */
package sellefen.gui;

import sellefen.gui.controls.GuiTableControl;
import sellefen.gui.controls.GuiTableMenu;
import sellefen.util.HandledException;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.ObjectSerializer;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfBooleans;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

public class GuiTable extends GuiContainer implements IGuiTable, IScrollable {

    /**
     * Derived from the class name length. "sellefen.gui.GuiTable" has 19 characters, giving
     * 72457249. Renaming or moving the class changes the id, and streams saved earlier will no
     * longer deserialize.
     */
    static final long serialVersionUID = GuiTable.class.getName().length() + 72457230;

    /**
     * Id of the most recent glide started on mouse release; a running glide loop stops as soon as
     * this value changes, so a new fling cancels the old one.
     */
    transient int iActiveDragId;

    /**
	 * Default for the drag and scroll switch, applied to every table on validation.
	 */
	public static boolean bDefaultSkipDragAndScroll = false;
    
	/**
	 * Cache for getSelectedIds, reset to null by selectionChanged so the next call rebuilds it
	 * from vecSelected.
	 */
	protected transient int[] arLastSelectedIds = null;
	
	/**
	 * Designer-built child holding the two scrollbars, the scrollable panel with the column
	 * headers, the row parent and the template row.
	 */
	GuiTableControl control;

	/**
	 * Ids in display order, with duplicates removed by getUniqueIds; position i here pairs with
	 * position i in vecSelected.
	 */
	transient VectorOfIntegers vecIds;

	/**
	 * Selection flag per id position; addIds, setIds and removeIds resize it together with vecIds.
	 */
	transient VectorOfBooleans vecSelected;

	/**
	 * Template row whose height is the unit for all row counts; completeValidation sets it to
	 * control.panRow and validateObject may replace it with an instance of a compiled class.
	 */
	private transient IGuiContainer panRow;

	private transient IGuiTableRenderer renderer;

	/**
	 * Position in vecIds shown by the first row panel; redrawIntern treats values outside the id
	 * range as 0.
	 */
	protected transient int iFirstVisiblePos;

	/**
	 * Row panels copied from the template and reused across redraws; panel k shows the id at
	 * iFirstVisiblePos + k.
	 */
	private transient VectorOfObjects vecRowPanels; // Vector<IGuiContainer> 

	private transient VectorOfObjects vecListeners; // Vector<IGuiTableListener>

	/**
	 * Header child currently marked selected as the sort column, unmarked when another column
	 * takes over.
	 */
	private transient IGuiContainer sortedByContainer;

	/**
	 * Modes used below: 0 allows Ctrl, Shift and Ctrl+A multi-selection, 1 turns on rollover and
	 * fires onAction on every single click, 2 makes addSelectionListener attach nothing.
	 */
	private byte bySelectMode;

	/**
	 * Measured by redrawIntern; stays 0 until the first redraw, and getVisibleItemCount falls back
	 * to getAverageRowCount while it is 0.
	 */
	private transient int iVisibleRowsCount;

	/**
	 * Time of the latest redrawAllRows call, read by the periodic task to wait for a 10 ms quiet
	 * gap.
	 */
	private transient long lRedrawTime;

	/**
	 * Set by redrawAllRows and cleared at the start of redrawIntern; redrawIntern checks it to
	 * abandon a pass once a newer request arrives, and while it is set the periodic task keeps the
	 * table queued.
	 */
	private transient boolean bRedrawCalled;

	/**
	 * Name of the sort column, with a leading "!" when the order is inverted.
	 */
	transient String sSortedBy;

	private transient boolean bSkipDragAndScroll;

	private boolean bOddRowColoringEnabled;

	/**
	 * Pixels per horizontal scroll item; scrollbar positions are in these units and panel offsets
	 * in pixels.
	 */
	private static final int HORIZONTAL_SCROLL_UNIT = 5;

	static {
		// Shared debounce task registered with the argument 100: each queued table is redrawn once
		// more than 10 ms have passed since its last request, so a burst of redrawAllRows calls
		// gives one redraw. The table leaves the queue only if no new request came in during the
		// pass, checked under the same lock redrawAllRows uses, so a request made mid-redraw is
		// not lost.
		ThreadsPool.addPeriodicRunnable(new Runnable() {
			public void run() {
				Enumeration e = htTableToRedraw.keys(); 
				while (e.hasMoreElements()) {
					GuiTable curTable = (GuiTable) e.nextElement();
					if (Math.abs(ThreadsPool.currentTimeMillis() - curTable.lRedrawTime) > 10) {
						curTable.redrawIntern();
						synchronized (htTableToRedraw) {
							if (!curTable.bRedrawCalled) {
								htTableToRedraw.remove(curTable);
							}
						}
					}
				}
			}
		}, 100);
	}
	
	private String sRowVersion;
	/**
	 * Passed to DesignerGuiFrame.getGuiContainer when validateObject loads the compiled row class.
	 */
	void setRowVersion(String sRowVersion) {
	    this.sRowVersion = sRowVersion;
	}

	/**
	 * Set by hideScrollbars; setTotalSize and setIds then leave the scrollbars alone.
	 */
	private boolean bScrollbarsHidden;
	/**
	 * Serialized form of the hidden template row, made once and deserialized for every new row
	 * panel; resetTemplateRow clears it so the next copies use the current template.
	 */
	private transient byte[] arRowBytes = null;
	/**
	 * Moving end of a Shift+arrow range in shiftSelection; -1 means no range has started, and
	 * setSelectedPosition resets it.
	 */
	private transient int iShiftPos = -1;

	/**
	 * Builds the inner panels through the designer and locks the three inner panels.
	 * completeValidation runs last because it lays out the parent and attaches listeners to the
	 * table, which is already populated at that point.
	 */
	protected GuiTable() {
		control = (GuiTableControl)DesignerGuiFrame.getGuiContainer(GuiTableControl.class);
		vecIds = new VectorOfIntegers();
		vecSelected = new VectorOfBooleans();
		iFirstVisiblePos = 0;
		vecRowPanels = new VectorOfObjects();
		vecListeners = new VectorOfObjects();
		bRedrawCalled = false;
		sSortedBy = "";
		bOddRowColoringEnabled = false;
		arRowBytes = null;
		iShiftPos = -1;

		((IDesignable) control.panRow).setLocked(true);
		((IDesignable) control.panRowParent).setLocked(true);
		((IDesignable) control.panScrollable).setLocked(true);

		control.scrollPanHoriz.setForeground(Color.gray);
		control.scrollPanHoriz.setBackground(new Color(240, 240, 240));

		control.scrollPanVert.setBackground(new Color(240, 240, 240));
		control.scrollPanVert.setForeground(Color.gray);

		setForeground(GuiContainer.getDarker(getBackground()));
		setBorderVisible(true);
		add((IGuiContainer) control);

		completeValidation();
	}
	
	/**
	 * Height of the horizontal bar or width of the vertical one, or 0 when it has no parent or is
	 * hidden, so hidden bars take no space from the rows.
	 */
	private int getScrollbarSize(boolean bHoriz) {
		IGuiContainer scr = bHoriz ? control.scrollPanHoriz : control.scrollPanVert;
		return scr.getParent()==null || !scr.isVisible() ? 0 : bHoriz ? scr.getSize().height : scr.getSize().width;		
	}

	protected void redrawIntern() {
		// Locking the row parent keeps flushRedraw and the periodic task from running two passes
		// on the same table at once.
		synchronized (control.panRowParent) {
			try {
				bRedrawCalled = false;
				
				if(vecIds == null) {
					return;
				}

				int[] arIds = vecIds.getArray();
				// Falls back to 0 when the first visible position lies outside the id range, for
				// example after the id list shrank.
				int iOldFirstVisiblePos = 
					iFirstVisiblePos < 0 || iFirstVisiblePos >= arIds.length ? 0 : iFirstVisiblePos;
	
				// Collects the ids for the expected rows plus one so rendering listeners can
				// prepare them in a batch; with a row parent 200 high, no horizontal bar and a
				// 20-pixel template that is 11 ids.
				VectorOfIntegers vecIdsToRender = new VectorOfIntegers();
				for(
						int iCurPos = iOldFirstVisiblePos, iMaxPos =	iCurPos + getAverageRowCount() + 1;
						iCurPos < arIds.length && iCurPos < iMaxPos; 
						iCurPos++)
				{
					vecIdsToRender.add(arIds[iCurPos]);
					if(bRedrawCalled) {
						return;
					}   
				}
				rendering(vecIdsToRender.getArray());   
	
				int 
					iRowsHeight = 0,
					iRowNumber = 0;
					
				ObjectSerializer ser = new ObjectSerializer();
				// A row is added only while more than 85% of a template height is still free below
				// the rows drawn so far. With height 195 and template 20 the limit is 178, so rows
				// start at 0..160 (9 rows); a 10th at 180 would show only 15 pixels and is
				// skipped.
				while (
					iRowsHeight < control.panRowParent.getSize().height 
						- getScrollbarSize(true)
						- (control.panRow.getSize().height * 0.85)
					&&
					iOldFirstVisiblePos + iRowNumber < arIds.length &&
					!bRedrawCalled) 
				{
					IGuiContainer curRow;
					// New panels are made only when the pool is short. Each one is deserialized
					// from the bytes of the hidden template, so every copy starts hidden and is
					// shown below after the listeners have seen it.
					if(iRowNumber >= vecRowPanels.size()) {
						if(arRowBytes == null) {
							panRow.setVisible(false);							
							arRowBytes = ser.serializeObject(panRow);
						}
						curRow = (IGuiContainer)ser.deserializeObject(arRowBytes);
									
						for(int j=0;j<vecListeners.size();j++) {
							((IGuiTableListener) vecListeners.elementAt(j)).onAddingRow(curRow);
						}
						
						curRow.setVisible(true);								
						curRow.setSelected(false);      
						// Subclass hook that may replace or wrap the new panel; the default
						// returns it unchanged.
						curRow = getRowToAdd(curRow);
						if(getSelectionMode()==1) {
							GuiContainer.setRolloverRecursively(curRow, true);
						}
						// The listener is bound to the screen index, not to an id, so it looks up
						// the id through iFirstVisiblePos when the event happens.
						addSelectionListener(iRowNumber, curRow);
						vecRowPanels.addElement(curRow);
						control.panRowParent.add(curRow);
					} else {
						curRow = (IGuiContainer) vecRowPanels.elementAt(iRowNumber);
						curRow.setVisible(true);
					}

					curRow.setLocation(curRow.getLocation().x, iRowsHeight);
					int iPos = iOldFirstVisiblePos + iRowNumber;
					// Stops when vecSelected has no entry for this position.
					if (iPos >= vecSelected.size()) {
						break;
					}
					curRow.setSelected(vecSelected.elementAt(iPos));
					// Stripes follow the screen index: panel 0, 2, 4 are tinted, using the
					// inactive title colour on a white table or a background darker by 32
					// otherwise, and odd panels keep the table background.
					if(bOddRowColoringEnabled) {
						GuiContainer.setBackgroundRecursively(
							(Component)curRow, 
							iRowNumber % 2 > 0 ? 
								getBackground() :
								getBackground().equals(Color.white) ?
									DesignerGuiFrame.getInactiveWindowTitleBackground() :
									GuiContainer.getDarker(getBackground(), 32));
					} else {
						GuiContainer.setBackgroundRecursively((Component)curRow, getBackground());
					}
					
					renderRowIntern(curRow, arIds[iPos]);
					
					IGuiContainer realRow = getRealRow(curRow);
					// Width is at least 15 and at least the content width. With odd colouring it
					// stretches to the table width minus row x minus the vertical bar width,
					// otherwise the base is capped at 100. Example: table 400 wide, row x 0, bar
					// 15, content 120 gives 385 with colouring and 120 without.
					int iMaxWidth = Math.max(15, getMaxSizeRecursively(realRow, 0, 0).width);
					int iCurHeight = curRow.getSize().height;
					realRow.setSize(
						Math.max(
							getOddRowColoring() ?
								getSize().width - realRow.getLocation().x - control.scrollPanVert.getSize().width :
								Math.min(100, getSize().width - realRow.getLocation().x - control.scrollPanHoriz.getSize().height),
							iMaxWidth), iCurHeight);
					
					curRow.doLayout();
					// Rows are stacked by each panel's own height, so panels may differ in height
					// from the template.
					iRowsHeight += iCurHeight;
					iRowNumber++;
					((Component)curRow).validate();
				}
	
				if (bRedrawCalled) {
					return;
				}
				
				// Rows drawn plus whole template rows that fit in the space left, so a short list
				// still reports the viewport capacity; with height 200, template 20 and 3 rows
				// filling 60 this is 3 + 7 = 10.
				iVisibleRowsCount = iRowNumber + 
					Math.max(0, 
						(int) Math.floor(
								(control.panRowParent.getSize().height - getScrollbarSize(true) - iRowsHeight)
								/					 
								(double)control.panRow.getSize().height));
	
				// Unused panels are hidden rather than removed so later redraws can reuse them.
				for (int i = iRowNumber; i < vecRowPanels.size(); i++) {
					IGuiContainer curCont = (IGuiContainer) vecRowPanels.elementAt(i);
					curCont.setVisible(false);
				}
				doLayoutIntern();
				
				// Scroll ranges are updated after doLayoutIntern because the horizontal total
				// depends on the row widths just set.
				setTotalSize(false);
				setTotalSize(true);
				
				// With odd colouring every pooled panel is widened to the row parent width minus
				// 1, which doLayoutIntern has just set.
				if(getOddRowColoring()) { 
					for(int i=0;i<vecRowPanels.size();i++) {
						IGuiContainer curRow = (IGuiContainer)vecRowPanels.elementAt(i);
						IGuiContainer realRow = getRealRow(curRow);
						realRow.setSize(
								getRowParent().getSize().width - curRow.getLocation().x - 1, 
								realRow.getSize().height);
						curRow.doLayout();
					}
				}
				repaint();
				// New panels are created without the table's focus-skip setting, so it is applied
				// again to the whole tree.
				GuiContainer.setSkipFocusRecursively(this, bSkipFocus);
			} catch (Exception ex) {
				// Any failure is passed to HandledException and ends the pass; the next
				// redrawAllRows starts a fresh one.
				HandledException.onException(ex);
			}
		}
	}


	public String getWrappingInterface() {
		return IGuiTable.class.getName();
	}

	/**
	 * The constructor is protected, so this is the public way to make a table.
	 */
	public static IGuiTable createTable() {
		return new GuiTable();
	}

    /**
     * Adds a designer menu: its design button opens the designer on the scrollable panel, and its
     * checkbox toggles odd-row colouring, which only sets the flag and shows on the next redraw.
     */
    public void addItemsToPopupMenu(final GuiPopupMenu popup) {
        super.addItemsToPopupMenu(popup);

        final GuiTableMenu menu = (GuiTableMenu)DesignerGuiFrame.getGuiContainer(GuiTableMenu.class);

        menu.butDesign.addListener(new MouseAdapter() {
        	public void mouseReleased(MouseEvent e) {
				popup.setMenuVisible(false);
            	DesignerGuiFrame.openDesignerFrame(control.panScrollable);
        	}
        });

        menu.cbOddRowColoring.setSelected(getOddRowColoring());
        menu.cbOddRowColoring.addListener(new MouseAdapter() { 
        	public void mouseReleased(MouseEvent e) {
        		setOddRowColoring(menu.cbOddRowColoring.getSelected());
				popup.setMenuVisible(false);
        	}
        });
	
        popup.addMenuItem(menu);
    }

	/**
	 * Horizontal total is the content width in 5-pixel units rounded up, so 643 pixels gives 129
	 * items, and the bar is reset to 0 when the panel sits at x 0. Vertical total is the id count
	 * and its position is iFirstVisiblePos.
	 */
	private void setTotalSize(boolean bIsHorizontal) {
		if(!bScrollbarsHidden) {
			if(bIsHorizontal) {
				control.scrollPanHoriz.setTotalItems((int) Math.ceil((float)getMaxWidth(true)/ HORIZONTAL_SCROLL_UNIT));
				if(getScrolablePanel().getLocation().x==0) {
					control.scrollPanHoriz.setFirstVisibleItem(0);
				}
				control.scrollPanHoriz.doLayout();
			} else if(vecIds!=null) {
				control.scrollPanVert.setTotalItems(vecIds.size());
				control.scrollPanVert.setFirstVisibleItem(iFirstVisiblePos);
				control.scrollPanVert.doLayout();
			}
		}
	}

	/**
	 * Outside design mode the template row is taken out of the row parent before ids are shown, so
	 * only its copies appear; validateObject puts it back.
	 */
	private void removeTemplateRow() {
	    if(!isDesignMode()) {
	        Container parent = control.panRow.getParent();
		    if(parent!=null) {
		        parent.remove((Component)control.panRow);
		        parent.doLayout();
		    }
	    }
	}
	
	/**
	 * Keys typed into text components are left alone so editing does not move the selection.
	 */
	protected void keyPressedOnRow(final KeyEvent e) {
		if (e.getComponent() instanceof IGuiTextComponent) {
			return;
		}
		switch (e.getKeyCode()) {
			case KeyEvent.VK_DOWN :
				shiftSelection(1, e.isShiftDown(), e.isControlDown());
				break;
			case KeyEvent.VK_UP :
				shiftSelection(-1, e.isShiftDown(), e.isControlDown());
				break;
			case KeyEvent.VK_PAGE_DOWN :
				shiftSelection(getVisibleItemCount(false), e.isShiftDown(), e.isControlDown());
				break;
			case KeyEvent.VK_PAGE_UP :
				shiftSelection(-getVisibleItemCount(false), e.isShiftDown(), e.isControlDown());
				break;
			case KeyEvent.VK_HOME :
				// Shifting by minus the first selected position lands on position 0.
				shiftSelection(-getFirstSelectedPosition(), e.isShiftDown(), e.isControlDown());
				break;
			case KeyEvent.VK_END :
				// Plain End moves the selection by the remaining count, which shiftSelection
				// clamps to the last id; Ctrl+End scrolls by it, clamped to the last full page.
				shiftSelection(
					vecIds.size() -
					(e.isControlDown() ? 
						iFirstVisiblePos :
						getFirstSelectedPosition()), e.isShiftDown(), e.isControlDown());
				break;
			case KeyEvent.VK_A :
				// Ctrl+A selects everything, only in multi-selection mode and not with Shift held;
				// listeners hear about it only if some flag changed.
				if(GuiContainer.isControlDown() && !GuiContainer.isShiftDown() && getSelectionMode()==0) {
					boolean bChanged = false;
					for(int i=0;i<vecSelected.size();i++) {
						if(!vecSelected.elementAt(i)) {
							bChanged = true;
							vecSelected.setElementAt(true, i);
						}
					}
					if(bChanged) {
						redrawAllRows();
						selectionChanged();
					}					
				}
				break;
			case KeyEvent.VK_C :
				if(GuiContainer.isControlDown()) {
					try {
						copyToClipboard();
					} catch (Exception ex) {
						HandledException.onException(ex);
					}
				}
				break;
		}
	}
		
	/**
	 * Turns the leading-zero flag on before export; getSelectedValuesAsText turns it off again in
	 * its finally block.
	 */
	public void copyToClipboard() throws Exception {
	    ReportGuiFrame.bSkipFormatLeadingZero = true;
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(getSelectedValuesAsText()), null);
	}

	/**
	 * Builds tab-separated text, one line per selected id, preceded by a header line unless Shift
	 * is held. Ids are rendered into one off-screen copy of the template row, so the visible rows
	 * are untouched. Trees supply their ids through getSelectedIds(true).
	 */
	public String getSelectedValuesAsText() 
	throws Exception {
	    if(GuiContainer.isControlDown()) {
		    ReportGuiFrame.bSkipFormatLeadingZero = true;
	    }
	    try {
			int[] arSelIds = this instanceof IGuiTree ? ((IGuiTree)this).getSelectedIds(true):  getSelectedIds();
			rendering(arSelIds);

			StringBuffer sb = new StringBuffer();
			
			if(!GuiContainer.isShiftDown()) { // column headers
				exportChildsToExcel(getScrolablePanel(), getRowParent(), sb);
			}
			
			IGuiContainer panRow = ((IDesignable) getTemplateRow()).getCopy();
			GuiContainer.createContainer().add(panRow);
			for(int i=0;i<arSelIds.length;i++) {
				getRenderer().render(panRow, this, arSelIds[i]);
				exportChildsToExcel(panRow, null, sb);
			}
			return sb.toString();
	    } finally {
		    ReportGuiFrame.bSkipFormatLeadingZero = false;
	    }
	}
	
	/**
	 * Each direct child whose text is not null and which is wider than 10 pixels becomes one
	 * tab-terminated cell; a child with empty text and exactly one container child uses that child
	 * instead. contToAvoid keeps the row parent out of the header line. Headers "Name" and "Size"
	 * give "Name\tSize\t" plus a line break.
	 */
	private void exportChildsToExcel(IGuiContainer cont, IGuiContainer contToAvoid, StringBuffer sb) {
		Component[] arChilds = cont.getComponents();
		for(int i=0;i<arChilds.length;i++) {
			IGuiContainer curCont = (IGuiContainer)arChilds[i];
		    if(curCont!=contToAvoid && curCont.getText() != null && curCont.getSize().width > 10) {
		    	if(curCont.getText().length() == 0 && 
		    		curCont.getComponentCount() == 1 && 
		    		curCont.getComponent(0) instanceof IGuiContainer
		    	) {
		    		curCont = (IGuiContainer)curCont.getComponent(0);
		    	}
		        sb.append(ReportGuiFrame.getExcelText(curCont));
		        sb.append('\t');
		    }
		}
	    sb.append(sellefen.util.Compiler.NEW_LINE);
	}


	/**
	 * Without a renderer the panel keeps whatever the template copy showed.
	 */
	protected void renderRowIntern(IGuiContainer row, int iId) throws Exception {
		if (renderer != null) {
			renderer.render(row, this, iId);
		}
	}

	protected IGuiContainer getRowToAdd(IGuiContainer row) {
		return row;
	}

	/**
	 * Only queues the redraw; the periodic task or flushRedraw runs it. The flag is set under the
	 * queue lock so the task's removal check cannot miss the new request.
	 */
	public void redrawAllRows() {
		lRedrawTime = ThreadsPool.currentTimeMillis();
		synchronized (htTableToRedraw) {
			bRedrawCalled = true;
			htTableToRedraw.put(this, this);
		}
	}

	/**
	 * Queue of tables waiting for a redraw, shared by every table and also used as the lock
	 * between redrawAllRows and the periodic task.
	 */
	private static final Hashtable htTableToRedraw = new Hashtable();

	/**
	 * Waits up to 100 times 10 ms for the periodic task to take the table; if it is still queued,
	 * the redraw runs on the calling thread. Any exception, including interruption, is ignored.
	 */
	public void flushRedraw() {
		try {
			int iCounter = 0;
			while (iCounter ++ < 100 && htTableToRedraw.containsKey(this)) {				
				Thread.sleep(10);
			}
			if (htTableToRedraw.containsKey(this)) {
				htTableToRedraw.remove(this);
				redrawIntern();
			}
		} catch (Exception e) {
		}
	}

	public int getMaxWidth() {
		return getMaxWidth(false);
	}
	
	/**
	 * Right edge of the header children and of the visible row panels, with row panels offset by
	 * the row parent x; for the scrollbar each row's recursive content size is used instead of its
	 * panel bounds.
	 */
	public int getMaxWidth(boolean bForScrollbar) {
		int iMaxWidth = 0;
		Component[] childs = control.panScrollable.getComponents();
		for (int i = 0; i < childs.length; i++) {
			if (childs[i] != control.panRowParent) {
				iMaxWidth =	Math.max(iMaxWidth,	childs[i].getLocation().x + childs[i].getSize().width);
			}
		}
		childs = control.panRowParent.getComponents();
		for (int i = 0; i < childs.length; i++) {
			if(childs[i]!=null && childs[i].isVisible()) {
				iMaxWidth =	Math.max(iMaxWidth,
					bForScrollbar ?
							getMaxSizeRecursively((IGuiContainer)childs[i], 0, 0, bForScrollbar).width :
							control.panRowParent.getLocation().x + childs[i].getLocation().x + childs[i].getSize().width);
			}
		}                                                  
		return iMaxWidth;
	}

	/**
	 * Subclass hook that picks the panel to size and measure inside a row; the default is the row
	 * itself.
	 */
	protected IGuiContainer getRealRow(IGuiContainer row) {
		return row;
	}

	/**
	 * Makes iPos the only selected position, or clears all when it is -1, and reports only when
	 * some flag changed. If asked to scroll and iPos is outside the viewport, the target becomes
	 * the last visible row: with 10 visible and iPos 25 the first visible position becomes 16.
	 */
	final void setSelectedPosition(int iPos, boolean bMustScroll) {
		try {
			iShiftPos = -1;
			VectorOfIntegers vecChangedPositions = new VectorOfIntegers();

			for (int i = 0; i < vecSelected.size(); i++) {
				boolean b = (i == iPos);
				if (b != vecSelected.elementAt(i)) {
					vecChangedPositions.add(i);
					vecSelected.setElementAt(b, i);
				}
			}
			if (vecChangedPositions.size() > 0) {
				if (bMustScroll &&
					iPos > -1 &&
					iPos < vecIds.size() && (
					iPos < iFirstVisiblePos ||
					iPos >= (iFirstVisiblePos + getVisibleItemCount(false))))
				{
					int iNewFirstPos = Math.max(0, iPos - getVisibleItemCount(false) + 1);
					setFirstVisibleItem(iNewFirstPos, false);
					control.scrollPanVert.setFirstVisibleItem(iNewFirstPos);
				} else {
					redrawAllRows();
				}
				
				// In mode 1 the panel of the newly selected row takes focus, when it is on screen.
				if(getSelectionMode()==1) {
					int iRow = iPos - iFirstVisiblePos;
					if(iRow>-1 && iRow<vecRowPanels.size()) {
						((IGuiContainer)vecRowPanels.elementAt(iRow)).requestFocus();
					}
				}
				selectionChanged();
			}
		} catch (Exception ex) {
			HandledException.onException(ex);
		}
	}

	/**
	 * Does not redraw; the new renderer is used on the next pass.
	 */
	public void setRenderer(IGuiTableRenderer renderer) {
		if (this.renderer != renderer) {
			this.renderer = renderer;
		}
	}

	/**
	 * Horizontal items are pixel offsets of the scrollable panel, so item 4 puts it at x -20, and
	 * listeners get that pixel value. Vertical listeners are told before the field changes;
	 * negative positions are ignored, and redrawIntern handles positions past the end.
	 */
	public void setFirstVisibleItem(int iItem, boolean bIsHorizontal) {
		if(bIsHorizontal) {
			int iX = -iItem * HORIZONTAL_SCROLL_UNIT;
			if(control.panScrollable.getLocation().x != iX) {
			    control.panScrollable.setLocation(iX, 0);
				for (int i = 0; i < vecListeners.size(); i++) {
					((IGuiTableListener) vecListeners.elementAt(i)).onScrolling(this, bIsHorizontal, iX);
				}
				setTotalSize(bIsHorizontal);
			}
		} else if (iFirstVisiblePos != iItem && iItem>-1) {
			for (int i = 0; i < vecListeners.size(); i++) {
				( (IGuiTableListener) vecListeners.elementAt(i)).onScrolling(this, bIsHorizontal, iItem);
			}
			
			iFirstVisiblePos = iItem;
			redrawAllRows();
		}	
	}
	
	/**
	 * Inverse of setFirstVisibleItem: x -20 gives 4. Vertically a position past the end reports 0.
	 */
	public int getFirstVisibleItem(boolean bIsHorizontal) {
		if(bIsHorizontal) {
			return -control.panScrollable.getLocation().x / HORIZONTAL_SCROLL_UNIT;
		}
		return iFirstVisiblePos < vecIds.size() ? iFirstVisiblePos : 0;
	}

	/**
	 * Horizontal count is the width minus 7 minus the vertical bar, in 5-pixel units rounded up,
	 * plus 1: width 400 with a 15-pixel bar gives 76 + 1 = 77. The result is never negative.
	 */
	public int getVisibleItemCount(boolean bIsHorizontal) {
		int iToReturn ;
		if(bIsHorizontal) {
		    
			iToReturn = 
			    (int)Math.ceil((getSize().width - 7 - 
			            getScrollbarSize(false))/ //scrollbarwidth 				
			        (double)HORIZONTAL_SCROLL_UNIT)
				+ 1;
		} else {
			iToReturn = iVisibleRowsCount == 0 ? getAverageRowCount() : iVisibleRowsCount;
		} 
		return Math.max(0, iToReturn);
	}
	
	/**
	 * Whole template rows that fit above the horizontal bar: 200 high with a 15-pixel bar and
	 * 20-pixel rows gives 9.
	 */
	private int getAverageRowCount() {
		return (int)Math.floor(
			(control.panRowParent.getSize().height - getScrollbarSize(true)) / 
			(double)panRow.getSize().height);		
	}

	/**
	 * Insets the control by one pixel on each side for the border, so 300 by 200 gives 298 by 198
	 * at (1,1), then queues a redraw since the viewport may have changed.
	 */
	public void doLayout() {
		super.doLayout();

	    control.setLocation(1,1);
		control.setSize(
			Math.max(0, getSize().width - 2), 
			Math.max(0, getSize().height - 2));
		control.doLayout();
			
		redrawAllRows();
		doLayoutIntern();
	}
	
	/**
	 * The scrollable panel is at least as wide as the control and as wide as the content, so
	 * horizontal scrolling can reveal every column; the row parent fills the rest from its own
	 * location.
	 */
	private void doLayoutIntern() {
		if(panRow!=null) {
			int iMaxWidth = getMaxWidth();
		    
			control.panScrollable.setSize(Math.max(iMaxWidth, control.getSize().width), control.getSize().height);
			control.panRowParent.setSize(control.panScrollable.getSize().width - control.panRowParent.getLocation().x, control.panScrollable.getSize().height - control.panRowParent.getLocation().y);
		}
	}
	
	/**
	 * Drops the inner panels, both scrollbars and every control the template row reports from the
	 * table's own list of controls to save.
	 */
	public Vector getControlsToSave() {
		Vector vecControls = super.getControlsToSave();
		vecControls.removeElement(control.panRow);
		vecControls.removeElement(control.panRowParent);
		vecControls.removeElement(control.panScrollable);
		vecControls.removeElement(control.scrollPanHoriz);
		vecControls.removeElement(control.scrollPanVert);
				
		Vector vecRowChilds = ((IDesignable) control.panRow).getControlsToSave();
		for (int i = 0; i < vecRowChilds.size(); i++) {
			vecControls.removeElement(vecRowChilds.elementAt(i));
		}
		return vecControls;
	}

	/**
	 * Runs after deserialization, when the transient vectors are null, so they are rebuilt before
	 * anything else.
	 */
	public void validateObject() {
		vecIds = new VectorOfIntegers();
		vecSelected = new VectorOfBooleans();
		vecRowPanels = new VectorOfObjects();
		vecListeners = new VectorOfObjects();

		if (control == null) {
		    return;
		}
		completeValidation();
		
		// When the template names a compiled class, an instance of that class loaded with
		// sRowVersion becomes the template.
		if (sellefen.util.Compiler.isSet(((IDesignable) control.panRow).getClassToCompile())) {
			try {
				panRow = 
				    DesignerGuiFrame.getGuiContainer(
				        Class.forName(((IDesignable) control.panRow).getClassToCompile()),
				        sRowVersion);
				
			} catch (Exception ex) {
				HandledException.onException(ex);
			}
		}
		((IDesignable) control.getComponent(0)).setClassToCompile(null);
		
		// Panels that came back with the row parent get selection listeners again at their screen
		// indices.
		for (int i = 0; i < getRowParent().getComponentCount(); i++) {
			addSelectionListener(i, (IGuiContainer)getRowParent().getComponent(i));
		}
		
		// Puts the template back in the row parent; the first setIds or addIds takes it out again.
		control.panRowParent.add(control.panRow);

		// After 300 ms on a pool thread the table repaints and lays out again, and that layout
		// queues a redraw.
		ThreadsPool.runOnes(new Runnable() {
			public void run() {
				try {
					Thread.sleep(300);
					repaint();
					doLayout();
				} catch (Exception e) {
				}
			}
		});
		super.validateObject();
	}

	/**
	 * A leading "!" asks for inverted order; the header child is found by the name without it,
	 * while listeners receive the full string and do the actual sorting. A null or unknown name
	 * returns false and changes nothing.
	 */
	public boolean setSortedBy(String sColumnName) {
		if (sColumnName != null) {
			String sContName = sColumnName;
			if (sColumnName.startsWith("!")) { // sort inverted for this column
				sContName = sColumnName.substring(1);
			}

			Component[] childs = control.panScrollable.getComponents();
			for (int i = 0; i < childs.length; i++) {
				String sName = ((IDesignable)childs[i]).getName();
				if (sName != null && sName.equals(sContName)) {
					sSortedBy = sColumnName;
					for (int j = 0; j < vecListeners.size(); j++) {
						((IGuiTableListener) vecListeners.elementAt(j)).sortBy(this, sSortedBy);
					}

					if (sortedByContainer != null) {
						sortedByContainer.setSelected(false);
					}
					sortedByContainer = (IGuiContainer)childs[i];
					sortedByContainer.setSelected(true);
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public String getSortedBy() {
		return sSortedBy;
	}

	/**
	 * Setup shared by the constructor and validateObject. Both scrollbars report to this table,
	 * and sort listeners go on the current header children and, through the container listener, on
	 * any added later. The selection listener with index -1 goes on the table itself, and the drag
	 * switch is reset to the static default.
	 */
	private void completeValidation() {
		panRow = control.panRow;

	    control.scrollPanHoriz.setScrollable(this);
	    control.scrollPanVert.setScrollable(this);
		
		Component[] childs = control.panScrollable.getComponents();
		for (int i = 0; i < childs.length; i++) {
			addSortListener((IGuiContainer)childs[i]);
		}
		
		control.panScrollable.addListener(new ContainerAdapter() {
			public void componentAdded(ContainerEvent e) {
				if(e.getChild() instanceof IGuiContainer) {
					addSortListener((IGuiContainer)e.getChild());
				}
			}
		});
		
		if (getParent() != null) {
			getParent().doLayout();
		}
		
		addSelectionListener(-1, this);
		setSkipDragAndScroll(bDefaultSkipDragAndScroll);  
	}

	/**
	 * The row parent is skipped so clicks on rows never sort. Clicking the same column toggles
	 * between "Name" and "!Name". Clicks with popup trigger, Ctrl or Shift, on an empty table or
	 * on unnamed columns are ignored.
	 */
	final void addSortListener(final IGuiContainer cont) {
		if (cont != control.panRowParent) {
			GuiContainer.addListenerRecursively(cont,
				new MouseAdapter() {
					public void mouseReleased(MouseEvent e) {
						String sCurName = ((IDesignable) cont).getName();
						if (!GuiContainer.isPopupTrigger() &&
							!GuiContainer.isControlDown() &&
						    !GuiContainer.isShiftDown() &&
							vecIds.size() > 0 && sCurName != null && sCurName.length() > 0) {
							if (sSortedBy != null && sSortedBy.equals(sCurName)) {
								sCurName = new StringBuffer("!").append(sCurName).toString() ;
							}

							setSortedBy(sCurName);
						}
					}
				});
		}
	}

	/**
	 * The cache is cleared before listeners run so their calls to getSelectedIds see the new
	 * selection.
	 */
	public void selectionChanged() {
		arLastSelectedIds = null;
		for (int i = 0; i < vecListeners.size(); i++) {
			((IGuiTableListener) vecListeners.elementAt(i)).selectionChanged(this);
		}
		notifySelectionListeners();
	}

	/**
	 * Empty id lists are not announced.
	 */
	private void rendering(int[] ids) {
		if(ids.length > 0) {
		    for (int i = 0; i< vecListeners.size(); i++) {
		        ((IGuiTableListener) vecListeners.elementAt(i)).rendering(this, ids);
		    }
	    }
	}
	
	/**
	 * Jumps back to the top when the first visible position is past the end of the ids.
	 */
	public void contentChanged() {
		if (iFirstVisiblePos >= vecIds.size()) {
			setFirstVisibleItem(0, false);
		}

		for (int i = 0; i< vecListeners.size(); i++) {
			((IGuiTableListener) vecListeners.elementAt(i)).contentChanged(this);
		}
	}

	/**
	 * Listeners run on a pool thread, so the event handler that fired the action returns at once.
	 */
	public void onAction(final int iId, final IGuiContainer source) {
		ThreadsPool.runOnes(new Runnable() {
			public void run() {
				for (int i = 0; i< vecListeners.size(); i++) {
					((IGuiTableListener) vecListeners.elementAt(i)).onAction(GuiTable.this, iId, source);
				}
			}
		});
	}

	/**
	 * Table listeners are also kept in vecListeners, which every table event in this class
	 * iterates.
	 */
	public void addListener(EventListener l) {
		super.addListener(l);
		if(l instanceof IGuiTableListener) {
			vecListeners.addElement(l);
		}
	}

	public void removeListener(EventListener l) {
		super.removeListener(l);
		if(l instanceof IGuiTableListener) {
			vecListeners.remove(l);
		}
	}
	
	/**
	 * Position in vecIds, or -1 when the id is absent.
	 */
	public int getPositionInTable(int iId) {
		return vecIds.indexOf(iId);
	}
	
	public IGuiTableRenderer getRenderer() {
		return renderer;
	}

	/**
	 * With no rows, or only the template, height is estimated as ids times template height.
	 * Otherwise it is the bottom of the last panel. The 2 covers the border; a shown horizontal
	 * scrollbar lies over the rows (see redrawIntern), so its height is added.
	 */
	public int getMaxHeight() {
		int iMaxHeight = getRowParent().getLocation().y;
		int iRowsHeight = panRow.getSize().height * vecIds.size();
		if(getRowParent().getComponentCount()>0 && 
			(getRowParent().getComponentCount()!=1 || getRowParent().getComponent(0)!=panRow)
		) {
			IGuiContainer lastRow = (IGuiContainer)getRowParent().getComponent(getRowParent().getComponentCount()-1);
			iRowsHeight = lastRow.getLocation().y + lastRow.getSize().height;
		}
		return iMaxHeight + iRowsHeight + 2 + getScrollbarSize(true);
	}

	public void addId(int iId) {
		int[] ar = {iId};
		addIds(ar);
	}
	
	/**
	 * Appends ids and removes duplicates keeping first occurrences, so ids already present stay
	 * where they were. vecSelected grows by one unselected flag per id actually added: 5 ids plus
	 * [3, 9, 9] with 3 present adds one. A redraw is queued only when the first new position is
	 * within one page of the first visible row.
	 */
	public void addIds(int[] ar) {
		if(ar.length==0) {
			return;
		}		
		removeTemplateRow(); 

		vecIds.add(ar);
		vecIds.setArray(getUniqueIds(vecIds.getArray()));

		ar = vecIds.getArray(vecSelected.size(), vecIds.size());

		vecSelected.add(new boolean[ar.length]);
		contentChanged();

		setTotalSize(false);
		if(vecIds.size()-ar.length - iFirstVisiblePos <= getVisibleItemCount(false)) {
		    redrawAllRows();
		}
	}
	
	/**
	 * Marks each id in a flag array spanning min to max, keeping the first occurrence of each: [7,
	 * 3, 7, 5] gives min 3, max 7, five flags and [7, 3, 5]. The array grows with max minus min,
	 * not with the number of ids.
	 */
	private int[] getUniqueIds(int[] ar) {
	    int[] arMinMax = VectorOfIntegers.getMinMax(ar);
	    boolean[] arIdIsExisting = new boolean[arMinMax[1]-arMinMax[0]+1];
	    VectorOfIntegers vecUniqueIds = new VectorOfIntegers();
	    for(int i=0;i<ar.length;i++) {
	        if(!arIdIsExisting[ar[i]-arMinMax[0]]) {
	            arIdIsExisting[ar[i]-arMinMax[0]] = true;
	            vecUniqueIds.add(ar[i]);
	        }
	    }
	    return vecUniqueIds.getArray();
	}
	
    /**
     * Replaces the ids unless both lists are empty or the deduplicated new list equals the current
     * one. The first selected id is remembered, the selection cleared, and that id reselected at
     * its new position, with scrolling only if it was on screen before.
     */
    public void setIds(int[] ar) {
		removeTemplateRow();

		if(vecIds!=null && (ar.length>0 || vecIds.size()>0)) {
			ar = getUniqueIds(ar);
		    		    
		    boolean bContentIsEqual = ar.length == vecIds.size();
		    
		    for(int i=0;bContentIsEqual && i<ar.length;i++) {
		        bContentIsEqual = ar[i] == vecIds.elementAt(i);
		    }
		    
			if(!bContentIsEqual) {
			    int iFirstSelPos = getFirstSelectedPosition();
			    int lFirstSelId = getFirstSelectedId();
			    boolean bWasVisible = iFirstSelPos >= iFirstVisiblePos && iFirstSelPos < iFirstVisiblePos + getVisibleItemCount(false);
			    
				vecIds.setArray(ar);
				vecSelected.setArray(new boolean[ar.length]);
				if(lFirstSelId > -1) {
					selectionChanged();
					setSelectedPosition(getPositionInTable(lFirstSelId), bWasVisible);
				}
				// If the shorter list leaves fewer rows than the viewport holds, the vertical bar
				// is moved so the last page is full: 95 ids with first visible 90 and 20 visible
				// puts the bar at 75.
				if(iFirstVisiblePos > 0 && vecIds.size() - iFirstVisiblePos < getVisibleItemCount(false) &&
						!bScrollbarsHidden) {
						
						if(control.scrollPanVert!=null && control.scrollPanVert.isVisible()) {
						control.scrollPanVert.setFirstVisibleItem(Math.max(0, vecIds.size()-getVisibleItemCount(false)));
					}			
				}
			    redrawAllRows();
				contentChanged();
			}
		}
	}

	public int getIdsCount() {
	    return vecIds.size();
	}
	
	/**
	 * Does nothing on an empty table; otherwise goes through setIds with an empty array.
	 */
	public void removeAllIds() {
		if(vecIds.size() > 0) {
			setIds(new int[0]);			
		}
	}

	public void removeId(int iId) {
		int[] ar = {iId};
		removeIds(ar);
	}

	/**
	 * Marks ids to remove by offset from the smallest current id and ignores ids outside the
	 * current range. Remaining ids and their flags are compacted in place in order. If removed ids
	 * were selected, the last such position, clamped to the new end, is selected alone: [4, 5, 6,
	 * 7] with 6 selected and removed becomes [4, 5, 7] with 7 selected.
	 */
	public void removeIds(int[] ids) {
	    if(ids.length == 0 || vecIds.size() == 0) {
	        return;
	    }
		int[] arMinMax = VectorOfIntegers.getMinMax(vecIds.getArray());
		int iMin = arMinMax[0];
		int iMax = arMinMax[1];
		boolean[] arRemoved = new boolean[iMax-iMin+1];
		for(int i=0;i<ids.length;i++) {
			int iCurPos = ids[i] - iMin;
			if(iCurPos>-1 && iCurPos<arRemoved.length) {
				arRemoved[iCurPos] = true;
			}
		}
		int iCounter = 0;
		int iPosToSelect = -1;
		
	    for(int i=0;i<vecIds.size();i++) {
	    	if(arRemoved[vecIds.elementAt(i)-iMin]) {
		    	if(vecSelected.elementAt(i)) {
		    		iPosToSelect = i;
		    	}
	    	} else {
	    		vecIds.setElementAt(vecIds.elementAt(i), iCounter);
	    		vecSelected.setElementAt(vecSelected.elementAt(i), iCounter++);
	    	}
	    }
	    
	    vecIds.setSize(iCounter);
	    vecSelected.setSize(iCounter);
	    
    	if(iPosToSelect > -1 && vecIds.size() > 0) {
    		iPosToSelect = Math.min(iPosToSelect, vecIds.size()-1);
    		setSelectedPosition(iPosToSelect, false);
    	}    
	    
	    setTotalSize(false);
	    redrawAllRows();
		contentChanged();
		selectionChanged();
}

	/**
	 * Selected ids in table order, built once and then served from the cache until
	 * selectionChanged.
	 */
	public int[] getSelectedIds() {
		if(arLastSelectedIds == null) {
			VectorOfIntegers vec = new VectorOfIntegers();
			for (int i = 0; i < vecSelected.size() && i < vecIds.size(); i++) {
				if (vecSelected.elementAt(i)) {
					vec.add(vecIds.elementAt(i));
				}
			}
			arLastSelectedIds = vec.getArray();
		}
		return arLastSelectedIds;
	}

	/**
	 * Screen index of the id: position 12 with first visible 10 gives 2; ids above the viewport
	 * give negative values.
	 */
	public int getRowIndex(int iId) {
		int iPos = getPositionInTable(iId);
		if(iPos > -1) {
		    iPos -= iFirstVisiblePos;
		}
		return iPos;
	}

	public int getFirstSelectedId() {
		int iId = -1;
		int iPos = getFirstSelectedPosition();
		if (iPos > -1) {
			return vecIds.elementAt(iPos);
		}
		return iId;
	}

	/**
	 * Lowest selected position, or -1 when nothing is selected.
	 */
	protected int getFirstSelectedPosition() {
		int iPos = -1;
		for (int i = 0; i < vecSelected.size(); i++) {
			if (vecSelected.elementAt(i)) {
				return i;
			}
		}
		return iPos;
	}

	/**
	 * An absent id clears the whole selection.
	 */
	public void setSelectedId(int iId) {
		int iPos = getPositionInTable(iId);
		if (iPos > -1) {
			setSelectedPosition(iPos, true);
		} else {
			setSelected(false);
		}
	}

	public int[] getIds() {
		return vecIds.getArray();
	}

	public boolean containsId(int iId) {
		if (getPositionInTable(iId) > -1) {
			return true;
	    }
		return false;
	}

	/**
	 * Ids from the first visible position, at most one page: 25 ids, first visible 20 and 10
	 * visible gives 5 ids.
	 */
	public int[] getVisibleIds() {
		int[] ar = vecIds.getArray();
		int[] arVisible = new int[Math.min(getVisibleItemCount(false), ar.length - iFirstVisiblePos)];
		System.arraycopy(ar, iFirstVisiblePos, arVisible, 0, arVisible.length);
		return arVisible;
	}

	public void shiftSelection(int iStepsToShift) {
		shiftSelection(iStepsToShift, false, false);
	}
	
	/**
	 * Three behaviours: Shift in mode 0 extends a range, Ctrl (or Shift in other modes with Ctrl)
	 * only scrolls, and no modifier moves the single selection.
	 */
	public void shiftSelection(int iStepsToShift, boolean bShiftPressed, boolean bControlPressed) {
		if(bShiftPressed || bControlPressed) {
			if(bShiftPressed && this.getSelectionMode()==0) {
				// The range end starts just after the first selected position when moving down, or
				// at it when moving up.
				if(iShiftPos == -1) {	
					iShiftPos = getFirstSelectedPosition() + (iStepsToShift > 0 ? 1 : 0);
				}
				    
				boolean bChanged = false;
				// Each step flips one flag, so moving back over rows unselects them: with 3
				// selected, Shift+Down twice selects 4 and 5 and leaves the end at 6; Shift+Up
				// then unselects 5.
				for(int i=(iStepsToShift > 0 ? 0 : iStepsToShift);i<(iStepsToShift > 0 ? iStepsToShift : 0);i++) {
					int iPos = iShiftPos - (iStepsToShift > 0 ? 0 : 1);
					
					if(iPos > -1 && iPos < vecIds.size()) {
						vecSelected.setElementAt(!vecSelected.elementAt(iPos), iPos);
						if(iStepsToShift > 0) {
							iShiftPos++;
						} else {
							iShiftPos--;
						}
						bChanged = true;
					}
				}
				// Scrolls only as far as needed to keep the range end in view.
				if(bChanged) {
					if(iShiftPos< iFirstVisiblePos) {
						setFirstVisibleItem(iShiftPos, false);
						control.scrollPanVert.setFirstVisibleItem(iShiftPos);
					} else if(iShiftPos > iFirstVisiblePos + getVisibleItemCount(false)) {
						int iPos = iShiftPos - getVisibleItemCount(false); 
						setFirstVisibleItem(iPos, false);
						control.scrollPanVert.setFirstVisibleItem(iPos);
					} else {
					    redrawAllRows();
					}
					selectionChanged();
				}
				return;
			}

			if(bControlPressed) {
				// Scrolls the view without touching the selection, clamped between 0 and the start
				// of the last full page.
				int iPos = Math.max(0, Math.min(vecIds.size()-getVisibleItemCount(false), iFirstVisiblePos + iStepsToShift));
				setFirstVisibleItem(iPos, false);			
				control.scrollPanVert.setFirstVisibleItem(iPos);
			}
		} else { 
			// Clamped to the id range; with nothing selected Down picks position 0, and an empty
			// table clamps to 0 and does nothing.
			int iSelPos = 
				Math.max(0, Math.min(vecIds.size() - 1, getFirstSelectedPosition() + iStepsToShift));
			if(iSelPos < vecIds.size()) {
				setSelectedPosition(iSelPos, true);
			}
		}
	}

	/**
	 * The copy gets the same renderer, drops the copied row panels except the template, and
	 * receives the selection mode, ids and flags.
	 */
	public IGuiContainer getCopy() {
		final GuiTable copy = (GuiTable) super.getCopy();
		try {
			copy.renderer = renderer;

			Component[] arChilds = copy.control.panRowParent.getComponents();
			for(int i=0;i<arChilds.length;i++) {
				if(arChilds[i]!=copy.control.panRow) {
					arChilds[i].getParent().remove(arChilds[i]);
				}
			}
			copy.control.panRowParent.doLayout();
			
			copy.bySelectMode = bySelectMode;
			copy.vecIds.add(vecIds.getArray());
			copy.vecSelected.add(vecSelected.getArray());
			return copy;
		} catch (Exception ex) {
			HandledException.onException(ex);
		}
		return copy;
	}

	public IGuiScrollbar getScrollbar(boolean bHorisontal) {
		return bHorisontal ? control.scrollPanHoriz : control.scrollPanVert;
	}

	public int getId(int iPos) {
		return vecIds.elementAt(iPos);
	}

	public void setSelectionMode(byte byMode) {
		bySelectMode = byMode;
	}

	public byte getSelectionMode() {
		return bySelectMode;
	}

	public IGuiContainer getRowParent() {
		return control.panRowParent;
	}
	
	public IGuiContainer getScrolablePanel() {
		return control.panScrollable;
	}
	
	/* Override */

	public Dimension getPreferredSize() { 
            // Returns the current size, so the preferred size follows whatever size the table has
            // been given.
            return getSize();
    }
	
	/**
	 * Applies the same flag to every row; an empty table and an unchanged selection cause no
	 * events.
	 */
	public void setSelected(boolean bIsSelected) {
		if(vecIds.size()>0) {
			boolean bHasChanged = false;
			for(int i=0;i<vecSelected.size();i++) {
				if(vecSelected.elementAt(i)!=bIsSelected) {
					bHasChanged = true;
					vecSelected.setElementAt(bIsSelected, i);
				}
			}
			if(bHasChanged) {
				redrawAllRows();
				selectionChanged();
			}
		}
	}
    
	/**
	 * When no suitable focused child exists, the row parent is searched for a focused child, then
	 * a focusable one, then the selected visible row, then the first visible row. Only the two
	 * row-panel branches return before the table itself requests focus.
	 */
	public void requestFocus() {
		IGuiContainer c = getChildWithFocus();                          
		if(c==null || ((GuiContainer)c).bSkipFocus) {
			c = ((GuiContainer)getRowParent()).getChildWithFocusRecursively();
			if(c == null) {
				c = ((GuiContainer)getRowParent()).getFocusableChildRecursively();
			}
			if(c==null) {
				Component[] childs = getRowParent().getComponents();
				for(int i=0;i<childs.length;i++) {
				    if(childs[i].isVisible() && ((IGuiContainer)childs[i]).getSelected()) {
				        childs[i].requestFocus();
				        return;
				    }
				}
				for(int i=0;i<childs.length;i++) {
				    if(childs[i].isVisible()) {
				        childs[i].requestFocus();
				        return;
				    }
				}
			} else {
				c.requestFocus();
			}
		}
		super.requestFocus();
	}
	
	public void setOddRowColoring(boolean bEnabled) {
	    bOddRowColoringEnabled = bEnabled;
	}
	
	public boolean getOddRowColoring() {
	    return bOddRowColoringEnabled;
	}
    
    /**
     * control is still null while the superclass constructor runs, hence the check. Colours are
     * compared by reference, and the scrollbars get a darker shade of the new colour.
     */
    public void setBackground(Color col) {
        Color oldCol = getBackground();
        super.setBackground(col);
    	if(control != null && col != oldCol) {
            getRowParent().setBackground(col);
    		getScrolablePanel().setBackground(col);  
    		control.scrollPanHoriz.setBackground(GuiContainer.getDarker(col));
			control.scrollPanVert.setBackground(GuiContainer.getDarker(col));  
        }                           
    }
    
    /**
     * Hides both bars and takes them out of the scrollable panel; from then on setTotalSize leaves
     * them alone.
     */
    public void hideScrollbars() {
    	bScrollbarsHidden = true;
	    control.scrollPanVert.setVisible(false);
	    control.scrollPanHoriz.setVisible(false);
		control.panScrollable.remove(control.scrollPanVert);
		control.panScrollable.remove(control.scrollPanHoriz);
	}
    
    public IGuiContainer getTemplateRow() {
		return panRow;
	}
    
    /**
     * Drops the cached bytes and every panel in the row parent so the next redraw builds new
     * copies from the current template.
     */
    public void resetTemplateRow() {
		arRowBytes = null;
        getRowParent().removeAll();
        vecRowPanels.clear();
    }
    
    public boolean isIdSelected(int iId) {
        int iPos = getPositionInTable(iId);
        if (iPos>-1 && vecSelected.elementAt(iPos)) {
        	return true;
        }
        return false;
    }
    
    /**
     * Subclass hook that can veto selection and actions for a given mouse event.
     */
    protected boolean isActionAllowed(MouseEvent e) {
    	return true;
    }
    
    /**
     * Attaches the mouse and key handling for one row panel, or for the table itself when iRowPos
     * is -1. In mode 2 nothing is attached.
     */
    public void addSelectionListener(final int iRowPos, final IGuiContainer curRow) {
		if (getSelectionMode() != 2) {
		    final MouseAdapter adapter = new MouseAdapter() {
		        // Per-panel state for the current press: whether selection was already handled,
		        // the press and last drag events, and the rows or units dragged.
		        transient boolean bSelectionHandled;
		        transient MouseEvent pressEvent;
		        private transient MouseEvent lastDragEvent;
		        private transient int iShiftY = 0;
		        private transient int iShiftX = 0;
		        transient boolean bXShifted;
		        transient boolean bYShifted;
		        private transient int iInitialXPos;
		        
				public void mouseReleased(MouseEvent e) {
				    try {
				        if(iRowPos>-1) {
						    int iObjectPos = iFirstVisiblePos + iRowPos;
						    // Only releases inside the panel that still map to an existing id are
						    // handled as clicks.
						    if(iObjectPos < vecIds.size() &&
						    		e.getX() >= 0 &&
						    		e.getX() <= e.getComponent().getSize().width &&
						    		e.getY() >= 0 &&
						    		e.getY() <= e.getComponent().getSize().height) {
						    
							    boolean bMouseDoubleClicked = !GuiContainer.isPopupTrigger() && e.getClickCount() == 2;
							    // A release after a drag does not count as a click. Selection is
							    // handled at most once per press, since the delayed press task may
							    // already have done it.
							    if (!bXShifted && !bYShifted) {
								    if(!bSelectionHandled && isActionAllowed(e)) {
								        bSelectionHandled = true;	
										changeSelection(e, iObjectPos, bMouseDoubleClicked);
								    }
								    
								    if((bMouseDoubleClicked || (getSelectionMode()==1)) && !GuiContainer.isPopupTrigger()) {
									    if(iFirstVisiblePos<0) {
									    	iFirstVisiblePos=0;
									    }
									    setSelectedPosition(iFirstVisiblePos+iRowPos, false);
										if(isActionAllowed(e)) {
										    onAction(
										    	vecIds.elementAt(iFirstVisiblePos+iRowPos), 
										    	(IGuiContainer)e.getSource());
										}
								    }
							    }
						    }
						}
						if(bXShifted || bYShifted) {							
							// A release within 10 ms of the last drag starts a glide. Speed is the
							// dragged amount times 1000 over the press time, at least 200 ms, and
							// each 10 ms step moves a fifth of it while it decays to four fifths.
							// Dragging 4 rows in 400 ms gives 10, moving 2, 1, 1 and then 0 rows,
							// so 4 more rows in all.
							if(Math.abs(e.getWhen() - lastDragEvent.getWhen()) < 10) {
							    long lTimePressed = Math.max(200, Math.abs(e.getWhen() - pressEvent.getWhen()));
							    int iDragId = (int)System.currentTimeMillis();
							    iActiveDragId = iDragId;
							    if (iShiftY != 0) {    
									int iCountToShift = (int) (((double)iShiftY * 1000) / lTimePressed);
									while (iCountToShift != 0 && iDragId == iActiveDragId) {
										shiftSelection(iCountToShift / 5, GuiContainer.isShiftDown(), true);
										iCountToShift = iCountToShift * 4 / 5;
										Thread.sleep(10);
									}
								}
							    if (iShiftX != 0) {                                              
							        int iCountToShift = (int) (((double)iShiftX * 1000) / lTimePressed);
									while (iCountToShift != 0 && iDragId == iActiveDragId) {
									 	shiftX((iShiftX + iCountToShift / 5) * 5);
										iCountToShift = iCountToShift * 4 / 5;
										Thread.sleep(10);
									}
								}
							}
						}
				    } catch (Exception ex) {
				    	HandledException.onException(ex);
				    }
				}
				
				// Resets the press state. For rows, a pool task selects on press if no drag or
				// release has done so, so a plain press selects before release.
				public void mousePressed(final MouseEvent e) {
					pressEvent = e;
	        		iInitialXPos = control.panScrollable.getLocation().x;
					iShiftY = 0;
					iShiftX = 0;
					bXShifted = false;
					bYShifted = false;
					bSelectionHandled = false;
					if(iRowPos > -1) {
						ThreadsPool.runOnes(new Runnable() {
							public void run() {
								if(!bXShifted && !bYShifted && !bSelectionHandled) {
									int iObjectPos = iFirstVisiblePos + iRowPos;
									 
									// Empty panels below the last id only flip the selected look
									// of their row panel, found by walking up to the row parent.
									if(iObjectPos >= vecIds.size()) {
										Component pressedCont = pressEvent.getComponent();
										while(pressedCont!=null) {
											Container parent = pressedCont.getParent();
											if(parent==getRowParent()) {
												((IGuiContainer)pressedCont).setSelected(
														!((IGuiContainer)pressedCont).getSelected());
												return;
											}
											pressedCont = parent;						
											
										}
										return;
									}
									// Only an unselected row is selected on press; a press on a
									// panel directly under the row parent counts only if that
									// panel is its own real row.
									if(!vecSelected.elementAt(iObjectPos) &&
										(pressEvent.getComponent().getParent() != getRowParent() || getRealRow((IGuiContainer)pressEvent.getComponent()) == pressEvent.getComponent())
									) { // a press on a row panel counts only if it is the real row
										bSelectionHandled = true;
										changeSelection(pressEvent, iObjectPos, false);
									}						
								}
							}
						});
					}
				}
				        
		        // Ctrl in mode 0 toggles one row. Shift in mode 0 selects the range between the
		        // first selected row, or 0, and the clicked row and clears the rest: first
		        // selected 7 and click on 3 selects 3 to 7. A plain click on an already selected
		        // row clears the selection, but a popup trigger keeps it; otherwise the clicked
		        // row alone is selected.
		        final void changeSelection(MouseEvent e, final int iObjectPos, boolean bMouseDoubleClicked) {
					if(e.isControlDown() && getSelectionMode()==0) { 
						vecSelected.setElementAt(!vecSelected.elementAt(iObjectPos), iObjectPos);
						redrawAllRows();
						selectionChanged();
					} else if (e.isShiftDown() && getSelectionMode()==0) { 
				   			int iFirstSelectedPos =	Math.max(0, getFirstSelectedPosition());
						    int iLastPosToSelect = iObjectPos;
							if (iFirstSelectedPos > iLastPosToSelect) {
							    int iTemp = iFirstSelectedPos;
								iFirstSelectedPos = iLastPosToSelect;
								iLastPosToSelect = iTemp;
							}

							vecSelected.setArray(new boolean[vecSelected.size()]);
							for (int i = iFirstSelectedPos; i <= iLastPosToSelect; i++) {
								vecSelected.setElementAt(true, i);
							}
							redrawAllRows();
							selectionChanged();
						} else if (
								getSelectionMode() != 1 &&
								!bMouseDoubleClicked &&
								vecSelected.elementAt(iObjectPos) &&
								(!GuiContainer.isPopupTrigger() || vecSelected.elementAt(iObjectPos))
							) {
							if(!GuiContainer.isPopupTrigger()) {
								setSelectedPosition(-1, false);
							}
					    } else {
							setSelectedPosition(iObjectPos, false);
						}
		        }  
		        
		        // Vertical drags scroll whole template rows, dragging up moves forward: with
		        // 20-pixel rows, 65 pixels up gives 3. Only the change since the last event is
		        // passed on. Once the drag has moved vertically, horizontal dragging stays off for
		        // this press.
		        public void mouseDragged(MouseEvent e) {
		        	if(iRowPos>-1 && !getSkipDragAndScroll() && 
							!GuiContainer.isControlDown() && !GuiContainer.isAltDown() && 
							!(e.getComponent() instanceof IGuiTextComponent) && pressEvent != null) {
						lastDragEvent = e;
						if (!bXShifted) {
							int iNewShiftY = (pressEvent.getY() - e.getY()) / getTemplateRow().getSize().height;
							shiftSelection(iNewShiftY - iShiftY, GuiContainer.isShiftDown(), true);
							iShiftY = iNewShiftY;
							if(Math.abs(iShiftY) > 0) {
								bYShifted = true;
							}
						}
						if(!bYShifted) {
							shiftX(
								(e.getX() - pressEvent.getX()) + (control.panScrollable.getLocation().x - iInitialXPos));
						}
					}
		        }
		        
		        // The new first item is (-start x - shift) / 5, clamped between 0 and the last
		        // item that still fills the view; starting at x 0, a 50-pixel drag to the left
		        // gives item 10.
		        private void shiftX(int iNewShiftX) {
					if (bXShifted || Math.abs(iNewShiftX) >= 10) { // ignore movements below 10 pixels
						iShiftX = iNewShiftX / HORIZONTAL_SCROLL_UNIT; 
						int iNewFirstVisibleItem =	Math.min(
						    (getMaxWidth() - (getVisibleItemCount(true) * HORIZONTAL_SCROLL_UNIT)) /
						    		HORIZONTAL_SCROLL_UNIT,
						    Math.max(0, (-iInitialXPos - iNewShiftX) / HORIZONTAL_SCROLL_UNIT));
						if(Math.abs(iShiftX) > 0) {
						    bXShifted = true;
						}
						control.scrollPanHoriz.setFirstVisibleItem(iNewFirstVisibleItem);
					}
		        }
		    };
		    
			final KeyListener keyAdapter = new KeyAdapter() { 
				public void keyPressed(final KeyEvent e) {
					keyPressedOnRow(e);
				}				
				// Enter on release fires an action for the first selected id, or -1 when none is
				// selected.
				public void keyReleased(final KeyEvent e) {
				    if(e.getKeyCode() == KeyEvent.VK_ENTER) {
				        onAction(getFirstSelectedId(), (IGuiContainer)e.getSource());
				    }
				}
			};
							
		    // Row panels get a child processor so their children receive both listeners; the table
		    // itself gets them recursively at once.
		    if(iRowPos>-1) {
		        curRow.addChildProcessor(new IProcessorWithoutReturn() {
		                {
		                    process(curRow); // add to root element also
		                }
		                 
		                public void process(Object o) {
		                    if(o instanceof IGuiContainer) {
								IGuiContainer c = (IGuiContainer)o;
		                        GuiContainer.addListenerRecursively(c, adapter);
								GuiContainer.addListenerRecursively(c, keyAdapter);
		                    }
		                }
		            });
		    } else { // the table itself
		    	GuiContainer.addListenerRecursively(curRow, adapter);
		    	GuiContainer.addListenerRecursively(curRow, keyAdapter);
		    }
		}
	}

	/**
	 * Not saved, and completeValidation resets it to bDefaultSkipDragAndScroll, so the value must
	 * be set again after deserialization.
	 */
	public void setSkipDragAndScroll(boolean bSkipDragAndScroll) {
		this.bSkipDragAndScroll = bSkipDragAndScroll;
	}
	
	public boolean getSkipDragAndScroll() {
		return bSkipDragAndScroll;
	}

	/**
	 * Both bars become iSize by iSize, and the layout then recalculates the space left for rows.
	 */
	public void setScrollbarSize(int iSize) {
		getScrollbar(true).setSize(iSize, iSize);
		getScrollbar(false).setSize(iSize, iSize);
		doLayout();
	}
}
