/*
 * Shows one on-screen keyboard shared by the whole application and sends its key presses to
 * whichever text field currently owns it. The first construction builds the keyboard window and
 * wires a mouse listener to every key. Each later construction only re-targets the static text
 * field and shows the window again. The static fields win, tc, keyboardControl and parentWatcher
 * hold that shared state between calls. A periodic check hides the keyboard once the field's
 * window disappears. getInput pairs the keyboard with a modal input dialog.
 */
package sellefen.gui;

import sellefen.gui.controls.KeyboardControl;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.ThreadsPool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class VirtualKeyboardWrapper {
	/**
	 * Static state shared by every instance: key listeners always act on whatever tc holds at
	 * click time, not the field that was current when they were added.
	 */
	static IGuiContainer win;
	static IGuiTextComponent tc;
	static KeyboardControl keyboardControl;
	static Runnable parentWatcher;

	static Class keyboardClass;

	/**
	 * When true, the keyboard is placed inside a container as wide as the owner's window instead
	 * of being shown at its own width.
	 */
	public static boolean bFullSizeKeyboard = false;

	public VirtualKeyboardWrapper(final IGuiTextComponent newTc, boolean bShowTab, final IGuiContainer owner) {
		this(newTc, bShowTab, owner, null);
	}

	public VirtualKeyboardWrapper(final IGuiTextComponent newTc, boolean bShowTab, final IGuiContainer owner, Image image) {
		if (keyboardClass == null)
			try {keyboardClass = Class.forName("sellefen.gui.controls.KeyboardControl") ;} catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}

		// The Class object serves as a lock, so concurrent callers build the keyboard window at
		// most once.
		synchronized (keyboardClass) {
			if (keyboardControl == null) {
				if (keyboardClass == null)
					try {keyboardClass = Class.forName("sellefen.gui.controls.KeyboardControl") ;} catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}

				keyboardControl = (KeyboardControl)DesignerGuiFrame.getGuiContainer(keyboardClass);
				if (image != null)
					keyboardControl.panBase.assignImage(image);

				keyboardControl.panBase.setBackgroundTransparencyPercent(80);

				IGuiContainer keyboardParent = GuiContainer.createContainer();
				if (bFullSizeKeyboard) {
					keyboardParent.setSize(DesignerGuiFrame.InternalGuiWindow.getParentForInternalWindow(owner).getWidth(),
							keyboardControl.getSize().height + 4);
					// Centers the keyboard horizontally with a 2-pixel top margin; for example, a
					// 1024-wide parent and an 800-wide keyboard give x = 112.
					keyboardControl.panBase.setLocation((keyboardParent.getSize().width - keyboardControl.getSize().width) / 2, 2);
					keyboardParent.add(keyboardControl.panBase);
					keyboardParent.setBackground(keyboardControl.panBase.getBackground());
					keyboardParent.setForeground(Color.lightGray);
					keyboardParent.setImageTransparencyPercent(keyboardControl.getImageTransparencyPercent());
					keyboardParent.assignImage(keyboardControl.panBase.getAssignedImage());
				}
				win = DesignerGuiFrame.createShortcutWindow(bFullSizeKeyboard ? keyboardParent : keyboardControl, owner);
				keyboardParent.setBorderVisible(true);
				keyboardControl.panBase.setBorderVisible(true);
				((DesignerGuiFrame.InternalGuiWindow)win).setLocked(true);
				((DesignerGuiFrame.InternalGuiWindow)win).setOnTop();
				// Keyboard keys must not take focus, otherwise clicking one would pull focus away
				// from the text field receiving the characters.
				GuiContainer.setSkipFocusRecursively(win, true);
				Component[] arLetters = keyboardControl.panBase.getComponents();
				for (int i = 0; i < arLetters.length; i++) {
					arLetters[i].addMouseListener(new MouseAdapter() {
						public void mouseReleased(MouseEvent e) {
							IGuiContainer curCont = (IGuiContainer)e.getSource();
							char chLetter = 0;
							// Enter closes the keyboard and only forwards VK_ENTER when Tab is
							// hidden, as in the getInput dialog, so the dialog can react to Enter.
							if (curCont == keyboardControl.butEnter) {
								win.setVisible(false);
								if (!keyboardControl.butTab.isVisible()) 
									((GuiTextComponent)tc).sendKeyEvent(KeyEvent.VK_ENTER, (char)0);
							} else if (curCont == keyboardControl.butBackspace) {
								// Backspace does nothing at the start of the text; after deleting
								// in the middle, the caret is moved back one position to stay
								// after the preceding character.
								if (tc.getCaretPosition() > 0) {
									((GuiTextComponent)tc).sendKeyEvent(KeyEvent.VK_BACK_SPACE, (char)0);
									if (tc.getCaretPosition() != tc.getText().length()) {
										tc.setCaretPosition(tc.getCaretPosition() - 1);
									}
								}
							} else if (curCont == keyboardControl.butSpace) {
								chLetter = ' ';
							} else if (curCont == keyboardControl.butTab) {
								// Move focus to the next text component among the siblings, wrapping around
								chLetter = 0;
								if (tc.getData() instanceof FocusListener)
									((FocusListener)tc.getData()).focusLost(new FocusEvent((Component)tc, FocusEvent.FOCUS_LOST));
								Component[] arChilds = tc.getParent().getComponents();
								IGuiTextComponent tcNext = tc;
								int iOwnIndex = 0;
								for (int j = 0; j < arChilds.length; j++)
									if (arChilds[j] == tc)
										iOwnIndex = j;
								// Searches forward from the current field and wraps by resetting j
								// to -1, which the loop increments to 0. For siblings [text A,
								// button, text C] with C current, j reaches 3, wraps to 0 and
								// selects A. If no other text field exists, the search reaches its
								// own index again and stops, leaving tc unchanged.
								for (int j = iOwnIndex + 1; j < arChilds.length + 1; j++) {
									if (j == arChilds.length)
										j = -1;
									else if (j == iOwnIndex)
										break;
									else if (arChilds[j] instanceof IGuiTextComponent) {
										tcNext = (IGuiTextComponent)arChilds[j];
										break;
									}
								}
								tc = tcNext;
								tc.requestFocus();
								tc.setCaretPosition(tc.getText().length() + 1);
							} else if (curCont == keyboardControl.butClose) {
								win.setVisible(false);
							} else if (curCont == keyboardControl.butAlt) {
								// Alt toggles three keys between German umlauts and French
								// accented capitals; the Ä label on the first key shows which set
								// is active.
								boolean bShowFrench = keyboardControl.butAe.getText().equals("\u00c4");
								keyboardControl.butAe.setText(bShowFrench ? "\u00c0" : "\u00c4");
								keyboardControl.butOe.setText(bShowFrench ? "\u00c9" : "\u00d6");
								keyboardControl.butUe.setText(bShowFrench ? "\u00c8" : "\u00dc");
								keyboardControl.butAlt.setText("Alt (" + (bShowFrench ? "De" : "Fr") + ")");
							} else {
								// Ordinary keys type the first character of their label.
								chLetter = curCont.getText().charAt(0);
							}
							// Space and letter keys end up here; Enter, Backspace, Tab, Close and
							// Alt leave chLetter at 0 and send nothing further.
							if (chLetter != 0) {
								((GuiTextComponent)tc).sendKeyEvent(KeyEvent.VK_UNDEFINED, chLetter);
								tc.setCaretPosition(tc.getCaretPosition() + 1);
							}
						}
					});
				}
			}
		}

		// Re-shows and repositions the keyboard only when the target field changes or the window
		// is hidden, so repeated calls for the same visible field do nothing.
		if (tc != newTc || !win.isVisible()) {
			keyboardControl.butTab.setVisible(bShowTab);
			tc = newTc;
			if (!GuiContainer.bTouchScreenMode)
				tc.setCaretPosition(tc.getText().length());
			win.setVisible(true);
			// X - center in owner, Y forced to the bottom
			win.setLocation(win.getParent().getSize().width / 2 - win.getSize().width / 2,
					win.getParent().getLocation().y + win.getParent().getSize().height - win.getSize().height - 5);

			tc.requestFocus();

			int i = 0;
			try {
				IGuiContainer parent;
				// Waits at most about one second (10 × 100 ms) for the field's window to become
				// visible before the watcher captures it; exceptions from the loop are ignored.
				for (i = 0; i < 10; i++) { // if keyboard is opened and hide to fast just skip it, no need to hang
					parent = tc.getParentInternalWindow();
					if (parent != null && parent.isVisible())
						break;
					Thread.sleep(100);
				}
			} catch (Exception ex) {
			}

			// Every 200 ms this checks the field's window, captured here. Once that window is gone
			// or hidden, the keyboard is hidden and the check unregisters itself. A check left from
			// an earlier call is replaced.
			if (parentWatcher != null)
				ThreadsPool.removePeriodicRunnable(parentWatcher);
			ThreadsPool.addPeriodicRunnable(parentWatcher = new Runnable() {
				IGuiContainer parent = tc.getParentInternalWindow();
				public void run() {
					if (parent == null || !parent.isVisible()) {
						win.setVisible(false);
						ThreadsPool.removePeriodicRunnable(this);
					}
				}
			}, 200);

		}
	}

	public static String getInput(String sTitle) {
		return getInput(sTitle, MessageBox.getDefaultOwner(), null);
	}

	public static String getInput(String sTitle, String sDefaultMessage) {
		return getInput(sTitle, MessageBox.getDefaultOwner(), null, sDefaultMessage);
	}

	public static String getInput(String sTitle, IGuiContainer owner) {
		return getInput(sTitle, owner, null);
	}

	public static String getInput(String sTitle, IGuiContainer owner, final IGuiTextComponent tcOptional) {
		return getInput(sTitle, owner, tcOptional, null);
	}

	/**
	 * Show the virtual keyboard together with an input dialog to enter a user input.
	 * 
	 * @param sTitle title of the dialog
	 * @param owner the formular being the owner of the dialog
	 * @param tcOptional inputfield, can be null
	 * @param sDefaultMessage default text of the inputfield or null, empty string
	 * @return the text written by the operator
	 */
	public static synchronized String getInput(String sTitle, IGuiContainer owner, final IGuiTextComponent tcOptional, String sDefaultMessage) {
		// Without a caller-supplied field, a fresh one is created; a title containing "password"
		// in any case then turns it into a password field.
		final IGuiTextComponent tc = tcOptional != null ? tcOptional : GuiTextComponent.createTextComponent();
		if (Compiler.isSet(sDefaultMessage))
			tc.setText(sDefaultMessage);

		if (tcOptional == null && sTitle != null && sTitle.toLowerCase().indexOf("password") > -1)
			((GuiTextComponent)tc).setPasswordField(true);
		
		// The keyboard is opened through the threads pool, with errors passed to the shared
		// exception handler, while the input dialog is shown on this thread.
		ThreadsPool.runOnes(new Runnable() {
			public void run() {
				try {
					new VirtualKeyboardWrapper(tc, false, owner, null);
				}
				catch (Exception ex) {
					HandledException.onException(ex);
				}
			}
		});
		// The same component is passed as both dialog arguments; the returned text is whatever
		// MessageBox.getInput yields.
		return MessageBox.getInput(sTitle, owner, sDefaultMessage, tc, tc);
	}

	/**
	 * Only hides the shared window; the keyboard and its listeners stay built for the next use.
	 */
	public static void closeKeyboard() {
		if (win != null && win.isVisible())
			win.setVisible(false);
	}
}
