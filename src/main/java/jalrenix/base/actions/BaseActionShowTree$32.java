/*
 * Handles the mouse on a shortcut window that carries a URL or command. Releasing without a drag
 * runs the text after "cmd " as a process, or else opens it in the desktop browser. Entering shows
 * a hand cursor when a URL is set. A Control-drag makes a serialized copy of the descriptor with
 * its own window, which then follows the pointer. Each press clears the drag state, and a release
 * after a drag opens nothing.
 */
package jalrenix.base.actions;

import sellefen.gui.GuiContainer;
import sellefen.util.Compiler;
import sellefen.util.ObjectSerializer;

import jalrenix.base.client.BaseExplorer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

class BaseActionShowTree$32 extends MouseAdapter{

	/**
	 * Null until a Control-drag creates the copy; once set, it stops the release from opening the
	 * URL.
	 */
	private BaseActionShowTree.ShortcutDescriptor draggedDesc;

	private Point pressedPoint;
	private final BaseActionShowTree.ShortcutDescriptor desc;
	BaseActionShowTree$32(BaseActionShowTree.ShortcutDescriptor desc){
		this.desc=desc;
	}

	public void mousePressed(MouseEvent e){
		pressedPoint=e.getPoint();
		draggedDesc=null;
	}

	public void mouseReleased(MouseEvent e){
		if (draggedDesc==null&&!GuiContainer.isPopupTrigger()&&Compiler.isSet(desc.sUrl)){
			try{
				if (desc.sUrl.startsWith("cmd ")){
					Compiler.executeProcess(desc.sUrl.substring("cmd ".length()));
				}else{
					Class cl=Class.forName("java.awt.Desktop");
					Object oDesktop=cl.getMethod("getDesktop").invoke(null);
					cl.getMethod("browse",new Class[]{Class.forName("java.net.URI")}).invoke(oDesktop,
					new URI(new StringBuffer(desc.sUrl.indexOf("://")==-1?"http://":"").append(desc.sUrl).toString()));
				}
			}catch(Throwable tr){
				BaseExplorer.showStatus(tr);
			}
		}
	}

	public void mouseEntered(MouseEvent e){
		GuiContainer.setCursorRecursively((Component)desc.win,
		Cursor.getPredefinedCursor(Compiler.isSet(desc.sUrl)?Cursor.HAND_CURSOR:Cursor.DEFAULT_CURSOR));
	}
	/** Drags a new copy of the shortcut while Control is held. */
	public void mouseDragged(MouseEvent e){
		if (GuiContainer.isControlDown()&&pressedPoint!=null){
			try{
				if (draggedDesc==null){
					draggedDesc=(BaseActionShowTree.ShortcutDescriptor)new ObjectSerializer().getCopy(desc);
					draggedDesc.lRandomUniqueId=0;
					BaseActionShowTree.createShortcutWindow(draggedDesc);
				}
				// Moves the copy by the pointer's offset from the press point, so with the window
				// at x=100, a press at 10 and a drag to 40, the copy lands at x=130.
				draggedDesc.win.setLocation(desc.win.getLocation().x-pressedPoint.x+e.getX(),
				desc.win.getLocation().y-pressedPoint.y+e.getY());
			}catch(Exception ex){
				BaseExplorer.showStatus(ex);
			}
		}
	}

}
