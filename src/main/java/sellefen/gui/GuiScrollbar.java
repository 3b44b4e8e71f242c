package sellefen.gui;

import sellefen.util.ThreadsPool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Gemeinsame Basis des vertikalen und des horizontalen Scrollbars. Die Position wird in Items
 * gezaehlt; jede Aenderung durch den Anwender geht an das IScrollable weiter.
 */
public abstract class GuiScrollbar extends GuiContainer implements IGuiScrollbar, Runnable {
	static final long serialVersionUID = 7146283715L;

	/**
	 * The thumb, a child of the control class.
	 */
	Component panPosition;
	int iCurFirstVisibleItem;
	int iVisibleItems;
	int iTotalItems;
	/**
	 * Set again by the scrollable after deserialization.
	 */
	transient IScrollable scrollable;
	transient boolean bIsDragMode;
	transient long lPressTime;
	transient boolean bRunnedOnes;

	/**
	 * Erzeugt ein Scrollbar der angegebenen Richtung.
	 */
	public static IGuiScrollbar createScrollbar(boolean bHorizontal) {
		if (bHorizontal) return new GuiHorizontalScrollbar();
		return new GuiVerticalScrollbar();
	}

	/**
	 * The orientation is passed to the scrollable as the second argument of setFirstVisibleItem.
	 */
	boolean isHorizontal() {
		return this instanceof GuiHorizontalScrollbar;
	}

	/**
	 * Setzt die Panel-Position in Relation zur aktuell ersten sichtbaren Komponente.
	 */
	protected abstract void setPanPositionFromCurVisibleItem();

	/**
	 * The button steps once on press and repeats while it is held.
	 */
	final void addIncreaseListener(IGuiContainer button, boolean bIsIncrease) {
		button.addListener(new ScrollbarButtonAdapter(this, bIsIncrease));
	}

	/**
	 * Replaces a button of the control by an arrow button in the same place, with the same
	 * properties. Directions: 0 up, 1 down, 2 left, 3 right.
	 */
	final IGuiContainer replaceContainer(IGuiContainer old, byte byDirection) {
		ContainerWithArrow cont = new ContainerWithArrow(byDirection);
		cont.copyProperties(old);
		cont.setName(((Component) old).getName());
		cont.setLocation(old.getLocation().x, old.getLocation().y);
		cont.setSize(old.getSize().width, old.getSize().height);
		Container parent = old.getParent();
		if (parent != null) {
			int iIndex = 0;
			while (iIndex < parent.getComponentCount() && parent.getComponent(iIndex) != old) iIndex++;
			parent.remove((Component) old);
			parent.add(cont, iIndex);
		}
		return cont;
	}

	/**
	 * Passes the current first item to the scrollable.
	 */
	final void setScrollableFirstVisibleItem() {
		if (scrollable != null) scrollable.setFirstVisibleItem(iCurFirstVisibleItem, isHorizontal());
	}

	final void updateVisibleItems() {
		if (scrollable != null) iVisibleItems = scrollable.getVisibleItemCount(isHorizontal());
	}

	/**
	 * Called while the thumb is dragged: the thumb follows the mouse, only the content moves.
	 */
	final void updateFirstVisiblePosition(int iPos) {
		iPos = Math.max(0, Math.min(iPos, iTotalItems - iVisibleItems));
		if (iPos != iCurFirstVisibleItem) {
			iCurFirstVisibleItem = iPos;
			setScrollableFirstVisibleItem();
		}
	}

	/**
	 * Every user action on the bar gives the focus to the scrolled container, so keys and the
	 * mouse wheel go on with it.
	 */
	void onUserAction() {
		if (scrollable instanceof IGuiContainer && !((Component) scrollable).hasFocus())
			((IGuiContainer) scrollable).requestFocus();
	}

	/**
	 * Runs every 50 ms while an arrow button is held. The first run steps at once, further steps
	 * follow after the button was held 400 ms. Tables step one row, other scrollables 20 pixels.
	 */
	public void run() {
		if (bRunnedOnes && ThreadsPool.currentTimeMillis() - Math.abs(lPressTime) < 400) return;
		bRunnedOnes = true;
		int iStep = scrollable instanceof IGuiTable ? 1 : 20;
		setFirstVisibleItem(iCurFirstVisibleItem + (lPressTime > 0 ? iStep : -iStep));
	}

	public void setScrollable(IScrollable scrollable) {
		this.scrollable = scrollable;
	}

	/**
	 * Does not call the scrollable, which sets the total while it moves itself.
	 */
	public void setTotalItems(int n) {
		iTotalItems = n;
		iCurFirstVisibleItem = Math.max(0, Math.min(iCurFirstVisibleItem, iTotalItems - iVisibleItems));
		doLayout();
	}

	/**
	 * Moves the thumb and, if the item changed, the scrolled content too. The mouse wheel and the
	 * arrow buttons scroll through here.
	 */
	public void setFirstVisibleItem(int n) {
		updateVisibleItems();
		n = Math.max(0, Math.min(n, iTotalItems - iVisibleItems));
		boolean bChanged = n != iCurFirstVisibleItem;
		iCurFirstVisibleItem = n;
		if (panPosition != null) setPanPositionFromCurVisibleItem();
		if (bChanged) setScrollableFirstVisibleItem();
	}

	public int getFirstVisibleItem() {
		return iCurFirstVisibleItem;
	}

	public int getTotalItems() {
		return iTotalItems;
	}

	public int getVisibleItems() {
		return iVisibleItems;
	}

	public String getWrappingInterface() {
		return IGuiScrollbar.class.getName();
	}

	/**
	 * The children of the control are no fields of the generated class; only a named bar is.
	 */
	public Vector getControlsToSave() {
		Vector vec = new Vector();
		if (getName() != null && !getName().trim().equals("")) vec.addElement(this);
		return vec;
	}

	/**
	 * The colour reaches the control and its buttons.
	 */
	public void setBackground(Color col) {
		super.setBackground(col);
		Component[] childs = getComponents();
		for (int i = 0; i < childs.length; i++) setBackgroundRecursively(childs[i], col);
	}

	public void setForeground(Color col) {
		super.setForeground(col);
		Component[] childs = getComponents();
		for (int i = 0; i < childs.length; i++) setForegroundRecursively(childs[i], col);
	}

	/**
	 * Mouse adapter of the thumb: a press starts the drag mode, the release ends it and lays the
	 * bar out again. The subclasses move the thumb in mouseDragged.
	 */
	class PanPositionMouseAdapterParent extends MouseAdapter {
		Point pressPosition;

		public void mousePressed(MouseEvent event) {
			pressPosition = event.getPoint();
			bIsDragMode = true;
			onUserAction();
		}

		public void mouseReleased(MouseEvent event) {
			pressPosition = null;
			bIsDragMode = false;
			doLayout();
		}
	}

	/**
	 * A button which shows an arrow in the foreground colour.
	 */
	static class ContainerWithArrow extends GuiContainer {
		static final long serialVersionUID = 7146283716L;
		private byte byDirection;

		ContainerWithArrow(byte byDirection) {
			this.byDirection = byDirection;
		}

		public void paint(Graphics g) {
			super.paint(g);
			g.setColor(getForeground());
			drawTriangle(g, getSize().width / 2, getSize().height / 2, byDirection);
		}

		/**
		 * Fills a triangle of 9x5 pixels centred at iX, iY in the current colour. Directions:
		 * 0 up, 1 down, 2 left, 3 right.
		 */
		static void drawTriangle(Graphics g, int iX, int iY, byte byDirection) {
			Polygon p = new Polygon();
			if (byDirection == 0) {
				p.addPoint(iX - 4, iY + 2); p.addPoint(iX + 5, iY + 2); p.addPoint(iX, iY - 3);
			} else if (byDirection == 1) {
				p.addPoint(iX - 4, iY - 2); p.addPoint(iX + 5, iY - 2); p.addPoint(iX, iY + 3);
			} else if (byDirection == 2) {
				p.addPoint(iX + 2, iY - 4); p.addPoint(iX + 2, iY + 5); p.addPoint(iX - 3, iY);
			} else {
				p.addPoint(iX - 2, iY - 4); p.addPoint(iX - 2, iY + 5); p.addPoint(iX + 3, iY);
			}
			g.fillPolygon(p);
		}
	}
}
