package sellefen.gui;

import sellefen.gui.controls.GuiMessageBox;
import sellefen.gui.controls.GuiProgressBarControl;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfObjects;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Static class to show message boxes in e.g.
 * <code>applets</code>.
 */
public final class MessageBox  {

	public static final byte MODE_MONTH = 0;
	public static final byte MODE_DAY   = 1;
	public static final byte MODE_HOURS = 2;

	private static IGuiContainer openMessageBoxWindow = null;
	private static Image backgroundImage;
	//result
	transient boolean bYesClicked;
	private transient String sText = null;
	GuiMessageBox mb;
	private static transient IGuiContainer defaultOwner;

	//special-delimiter
	private static final String DELIMITER = "$|$";

	static Class progressBarControlClass;
	static Class messageBoxClass;

	//translates choice-string as sent
	//to setChoiceString
	private static boolean isChoice(
		boolean bIsInput,
		String sDefaultText) {

		if (
			bIsInput && sDefaultText != null &&
			sDefaultText.indexOf(DELIMITER) > -1) {

			//message-box with choice
			return true;
		} else {
			//message-box with yes/no or ok/cancel
			return false;
		}
	}

	/**
	 * @param sMessage		text
	 * @param owner			parent-component
	 * @param bIsConfirm	if true show
	 * 						Y/N instead of Ok/Cancel
	 * @param bIsInput		if true with text-input
	 * @param sDefaultText	possibly choice-strings
	 * 						or default-text
	 * @param tcFromOutside	possibly created from outside
	 * @param control		possibly created from outside
	 */
	private MessageBox(String sMessage,
				IGuiContainer owner,
				boolean bIsConfirm,
				boolean bIsInput,
				String sDefaultText,
				IGuiTextComponent tcFromOutside,
				IGuiContainer control)	{
		super();

		// The class is looked up by name once and then cached in a static field. A missing class
		// surfaces as NoClassDefFoundError.
		Class c = messageBoxClass;
		if (c == null) {
			try {
				c=Class.forName("sellefen.gui.controls.GuiMessageBox");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			messageBoxClass = c;
		}
		mb=(GuiMessageBox)DesignerGuiFrame.getGuiContainer(c);

		GuiContainer.setFontRecursively(mb, GuiContainer.DEFAULT_FONT);
		GuiContainer.setFontRecursively(
			(Component)mb.butNo,
			new Font(
				GuiContainer.DEFAULT_FONT.getName(),
				GuiContainer.DEFAULT_FONT.getStyle(),
				GuiContainer.DEFAULT_FONT.getSize()+2));
		// Copies butNo's font, so butNo has to get its enlarged font first.
		GuiContainer.setFontRecursively(
			(Component)mb.butYes, mb.butNo.getFont());
		mb.labText.setText(sMessage);

		final boolean
			bIsChoice = isChoice(bIsInput, sDefaultText);
		final IGuiTextComponent
			tc = tcFromOutside == null ?
				bIsChoice ? GuiComboBox.createComboBox() :
				GuiTextComponent.createTextComponent() :
				tcFromOutside;
		((GuiTextComponent)tc).setDispatchMultilineEnterEvent(true);
		// With no separate control, the text component itself is laid out. A foreign control is
		// made fully transparent so the background image shows through it.
		if (control == null) {
			control = tc;
		} else if (control != tc) {
			//transparent only if contents
			//is not the regular text-field
			GuiContainer.setBackgroundTransparencyRecursively(control, 100);
		}
		mb.panBase.assignImage(getBackgroundImage());

		if (bIsInput) {
			//show input
			int iTextPrefWidth = 0;
			if (sDefaultText != null) {
				if (bIsChoice) {
					// StringTokenizer treats each character of "$|$" as a separate delimiter and
					// skips empty tokens. Choice texts therefore must not contain '$' or '|'. The
					// first token is the preselected text and the rest are the items.
					StringTokenizer
						st=new StringTokenizer(sDefaultText, DELIMITER);
					String
						sSelectedText = sDefaultText.startsWith(DELIMITER) ?
							"" : st.nextToken();
					VectorOfObjects
						vec = new VectorOfObjects();

					while (st.hasMoreTokens()) {
						//add all items to
						//determine width
						String s=st.nextToken();
						tc.setText(s);
						iTextPrefWidth = Math.max(
							iTextPrefWidth,
							tc.getPreferredSize().width+
								20);
						vec.addElement(s);
					}
					tc.setText("");
					((IGuiComboBox)tc).
						setObjects(vec.getArray());

					// A null default is concatenated into "null" by getInputChoiceIndex, and that
					// token means "select nothing".
					if (vec.size() > 0 &&
						//regular case
						!sSelectedText.equals(
							//to ignore selection
							//if item-text is null
							//use null and
							//getText() returns
							//"null"
							(null)+"")) {

						//select default
						tc.setText(sSelectedText);
					}
				} else {
					tc.setText(sDefaultText);
					iTextPrefWidth = control.getPreferredSize().width;
				}
			}
			int iLabPrefWidth = mb.labText.getPreferredSize().width;
			// The input width is at least 500 (or the current width) for a tall control, 100 for a
			// choice and 250 for a text field, and at most the default owner's width minus 100.
			// For example, owner 800 and text 300 gives min(700, max(250, 300)) = 300. This needs
			// setDefaultOwner to have been called.
			iTextPrefWidth = Math.min(
				(defaultOwner.getSize().width - 100),
				Math.max(
					control.getPreferredSize().height > 30 ?
							//user-prefered larger size
							Math.max(500, control.getSize().width) :
							bIsChoice ? 100 : 250,
					iTextPrefWidth));
			//may set size larger
			//custom size
			control.setSize(
				Math.max(control.getSize().width, iTextPrefWidth),
				Math.max(
					control.getSize().height,
					control.getPreferredSize().height +
						(tcFromOutside == null && !bIsChoice ?
							//to show frame from outside
							12 : 0)));
			// The control sits inside the label, just right of the message text.
			control.setLocation(iLabPrefWidth, 0);
			mb.labText.add(control);
			mb.labText.setSize(
				control.getLocation().x + control.getSize().width,
				Math.max(
					mb.labText.getPreferredSize().height,
					control.getPreferredSize().height));

			tc.selectAll();
		} else {
			//show text, make copyable

			mb.labText.addListener(new MouseAdapter() {
				//MouseListener
				public void mouseReleased(MouseEvent e) {
					IGuiTextComponent
						tcText = GuiTextComponent.createTextComponent();
					tcText.setEditable(false);
					tcText.setBorderVisible(false);
					tcText.setBackgroundTransparencyPercent(100);
					((GuiContainer)tcText).copyProperties(mb.labText);
					((GuiContainer)tcText).setSize(mb.labText.getSize());
					((GuiContainer)tcText).setLocation(mb.labText.getLocation());
					tcText.setText(mb.labText.getText());
					mb.labText.setVisible(false);
					mb.labText.getParent().add((GuiContainer)tcText);
					mb.labText = tcText;
				}
			});
		}

		// Label width is at least 180 and at most the default owner's width minus 60. It grows to
		// cover the control's right edge.
		mb.labText.setSize(
			Math.min(
				getDefaultOwner().getSize().width-60,
				Math.max(
					180,
					Math.max(
						mb.labText.getPreferredSize().width,
						control.getLocation().x + control.getSize().width))),
			mb.labText.getSize().height);
		// Height gets 15 px of padding and is capped at the default owner's height minus 60.
		mb.labText.setSize(
			mb.labText.getSize().width,
			Math.min(
				getDefaultOwner().getSize().height-60,
				Math.max(
					mb.labText.getPreferredSize().height,
					Math.max(
						control.getPreferredSize().height,
						control.getSize().height)) + 15));

		mb.butYes.setText(bIsConfirm ? "Yes" : "Ok");
		mb.butNo.setText(bIsConfirm ? "No" : "Cancel");
		mb.butYes.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		mb.butNo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// A plain message has only Ok; confirm and input boxes also show No/Cancel.
		mb.butNo.setVisible(bIsConfirm || bIsInput);
		mb.butYes.setVisible(true);
		mb.butNo.setRightTextAlingment(false);
		mb.butYes.setRightTextAlingment(false);

		mb.butNo.setSize(
			mb.butNo.getPreferredSize().width + 15,
			mb.butNo.getPreferredSize().height + 10);
		mb.butYes.setSize(
			mb.butYes.getPreferredSize().width + 15,
			mb.butYes.getPreferredSize().height + 10);
		// Both buttons are placed around the middle of the label's right edge plus 5. With No
		// hidden, Yes is shifted back by only half its width. Example: label at x 0, width 300,
		// Yes width 60 and No visible gives Yes at 152-60-5 = 87 and No at 172.
		mb.butYes.setLocation(
			(mb.labText.getLocation().x +
				mb.labText.getSize().width + 5) / 2 -
					mb.butYes.getSize().width/
						(mb.butNo.isVisible() ? 1 : 2) - 5,
			mb.labText.getLocation().y +
				mb.labText.getSize().height + ( !bIsConfirm ? -5 : 5 ));
		mb.butNo.setLocation(
			(mb.labText.getLocation().x +
				mb.labText.getSize().width + 5) / 2 + 20,
				mb.butYes.getLocation().y);
		mb.setSize(
			mb.labText.getLocation().x +
				mb.labText.getSize().width + 5,
			mb.butNo.getLocation().y +
				mb.butYes.getSize().height + 5);

		final IGuiContainer
			win=DesignerGuiFrame.createInternalWindow(mb, owner, "Message");

		// Centers the box over the owner's internal window when there is one; otherwise it keeps
		// the position the window was created with.
		if (owner != null &&
			owner.getParentInternalWindow() != null) {

			//center over owner
			win.setLocation(
				owner.getParentInternalWindow().getLocation().x +
					(owner.getSize().width-win.getSize().width)/2,
				owner.getParentInternalWindow().getLocation().y +
					(owner.getSize().height-win.getSize().height)/2);
		}

		((DesignerGuiFrame.InternalGuiWindow)win).
			getTitlePanel().getParent().getComponent(0).
				setVisible(false);

		final MouseAdapter closeAdapter = new MouseAdapter() {
			//MouseListener
			public void mouseReleased(MouseEvent e) {
				// One listener serves both buttons, and only a release on butYes counts as Yes.
				// onSelection sends a fake release on butYes so that Enter and picking a choice go
				// through this same close path.
				bYesClicked = (e.getComponent() == mb.butYes);
				if (bYesClicked) {
					setText(tc, bIsChoice);
				}
				win.setVisible(false);
				if (owner != null && owner.isVisible()) {
					owner.requestFocus();
				}
			}
		};
		mb.butNo.addListener(closeAdapter);
		mb.butYes.addListener(closeAdapter);
		// Runs after the alignment reset above, so its right alignment is the one that stays.
		applyButtonImage(mb.butYes, true);
		applyButtonImage(mb.butNo, false);

		GuiContainer.addListenerRecursively(mb, new KeyAdapter() {
			{
				// Runs when the adapter is created. For a choice box, picking an item confirms and
				// closes at once.
				if (bIsChoice) {
					tc.addSelectionListener(
						new ISelectionListener() {
							//ISelectionListener
							public void selectionChanged(
										IGuiContainer cont) {

								onSelection();
							}
						});
				}
			}
			//KeyListener
			//hide automatically
			//if enter is pressed
			public void keyReleased(KeyEvent e) {

				if (e.getKeyCode()==KeyEvent.VK_ENTER &&
					//ignore in multi-line case
					!tc.getMultiline()) {
					// Shift+Ctrl+Enter inserts a line break at the caret. The caret is clamped to
					// the text length, and then the caret moves after the break. Any other Enter
					// confirms.
					if (e.getSource() == tc &&
						GuiContainer.isShiftDown() &&
						GuiContainer.isControlDown()) {

						//place new-line in text-component
						int iCarretPos=tc.getCaretPosition();
						if (iCarretPos < 0 || iCarretPos > tc.getText().length()) {
							iCarretPos=tc.getText().length();
						}
						tc.setText(
							tc.getText().substring(0, iCarretPos)+
							Compiler.NEW_LINE+
							tc.getText().substring(iCarretPos));

						tc.setCaretPosition(
							iCarretPos + Compiler.NEW_LINE.length());
					} else {
						//regular behaviour
						onSelection();
					}
				}
			}
			final void onSelection() {
				ThreadsPool.runOnes(new Runnable() {
					//Runnable
					public void run() {
						setText(tc, bIsChoice);
						closeAdapter.mouseReleased(
							new MouseEvent(
								(Component)mb.butYes,
								MouseEvent.MOUSE_RELEASED,
								System.currentTimeMillis(),
								0,
								-1,
								-1,
								0, false));
					}
				});
			}
		});

		// Only one message box is shown at a time; a new one hides the previous one.
		if (openMessageBoxWindow != null) {
			//hide previous
			openMessageBoxWindow.setVisible(false);
		}
		//show
		win.setVisible(true);
		mb.requestFocus();

		// Blocks the calling thread until the internal window is removed from its parent, polling
		// every 100 ms. This is what makes every box modal, and it is why the static helpers can
		// read bYesClicked and sText right after construction.
		try {
			//wait until this window is closed
			while (win.getParent() != null) {
				//change global according
				//to user-events
				//in discrete context
				openMessageBoxWindow = win;
				// Re-shows the window only for a plain text field that is also the shown control,
				// with no popup menu open and a user event in the last second. This keeps the box
				// above windows that overlap it while the user is acting.
				if (!(tc instanceof IGuiComboBox) &&
					!GuiPopupMenu.isMenuVisible(tc) &&
					Math.abs(
						GuiContainer.getLastEventTime() -
							ThreadsPool.currentTimeMillis()) < 1000 &&
					control == tc) {
					//in case a different window
					//overlaps this one
					//move over all user-input-actions
					win.setVisible(true);
				}
				try {
					Thread.sleep(100);
				} catch (Exception e2) {}
			}//while
		} catch (Exception e) {
			HandledException.onException(e);
		}
		// Reached both after a normal close and after an exception handled above, so the global
		// never keeps pointing at a closed window.
		openMessageBoxWindow = null;
	}//c'tor

	/**
	 * Called only after Yes or Enter, so sText stays null on No/Cancel. For a combo, a synthetic
	 * FOCUS_LOST is processed first so typed text is committed before it is read. For a choice the
	 * result is the selected position as a string; otherwise it is the trimmed text.
	 */
	final void setText(IGuiTextComponent tc, boolean bIsChoice) {
		if (tc instanceof IGuiComboBox) {
			//edited text maybe not synchron
			((GuiContainer)tc).processEventSynchron(
				new FocusEvent(
					(Component)tc, FocusEvent.FOCUS_LOST));
		}
		sText = bIsChoice ?
			((IGuiComboBox)tc).getSelectedPosition() + "" :
			tc.getText().trim();
	}

	/**
	 * Set default owner.
	 * The parent of the internal-window
	 * will be the one of this parameter.
	 * @param owner		add MessageBoxes
	 * 					to this container
	 * @see #getDefaultOwner
	 */
	public static void setDefaultOwner(
				IGuiContainer owner) {

		defaultOwner=owner;
	}

	/**
	 * Access default owner.
	 * @see #setDefaultOwner
	 */
	public static IGuiContainer getDefaultOwner() {
		return defaultOwner;
	}
	//---------------------------------------

	/* ---- static methods ---- */

	///////////////////////////////////////////////
	// confirms displayed message
	///////////////////////////////////////////////

	/**
	 * Displays
	 * message-box with <code>Yes/No</code>
	 * options.
	 * @return <code>true</code> if
	 * 		   if button <code>Yes</code>
	 * 		   was clicked.
	 * @return <code>false</code> if
	 * 		   if button <code>No</code>
	 * 		   was clicked.
	 * @see #setDefaultOwner
	 * */
	public static boolean messageConfirmed(String sMessage) {
		return messageConfirmed(sMessage, getDefaultOwner());
	}
	/**
	 * Displays message-box modal
	 * with <code>Yes/No</code>
	 * options.
	 * @see #setDefaultOwner
	 * @return <code>true</code> if
	 * 		   if button <code>Yes</code>
	 * 		   was clicked.
	 * @return <code>false</code> if
	 * 		   if button <code>No</code>
	 * 		   was clicked.
	 */
	public static boolean messageConfirmed(String sMessage,
		IGuiContainer owner) {

		MessageBox mb = new MessageBox(sMessage, owner, true, false, null, null, null);
		return mb.bYesClicked;
	}

	///////////////////////////////////////////////
	// show-message methods
	///////////////////////////////////////////////

	/**
	 * Displays message-box with
	 * <code>Ok</code> button.
	 * @see #setDefaultOwner
	 */
	public static void showMessage(String sMessage) {
		showMessage(sMessage, getDefaultOwner());
	}
	/**
	 * Displays message-box modal
	 * with <code>Ok</code> button.
	 * @see #setDefaultOwner
	 */
	public static void showMessage(String sMessage,
		IGuiContainer owner) {

		new MessageBox(sMessage, owner, false, false, null, null, null);
	}

	///////////////////////////////////////////////
	// show-input methods
	///////////////////////////////////////////////

	/**
	 * Requests user-input.
	 * @see #setDefaultOwner
	 * @see #getInputDate
	 * @return	the input
	 * 			or <code>null</code>.
	 */
	public static String getInput(String sMessage) {
		return getInput(sMessage, getDefaultOwner());
	}
	/**
	 * Requests user-input.
	 * @return	the input
	 * 			or <code>null</code>.
	 */
	public static String getInput(String sMessage, IGuiContainer owner) {
		return getInput(sMessage, owner, null);
	}

	/**
	 * Requests user-input.
	 * @param	the default text-value
	 * @see #setDefaultOwner
	 * "$|$" delimits different
	 * choices if used.
	 * This may be empty text to show
	 * a choice without default text.
	 * @return	the input
	 * 			or <code>null</code>.
	 */
	public static String getInput(String sMessage, String sDefaultText) {
		return getInput(sMessage, getDefaultOwner(), sDefaultText);
	}
	/**
	 * Requests user-input.
	 * @param	the default text-value
	 * "$|$" delimits different
	 * choices if used.
	 * This may be empty text to show
	 * a choice without default text.
	 * @return	the input
	 * 			or <code>null</code>.
	 */
	public static String getInput(String sMessage, IGuiContainer owner,
		String sDefaultText) {

		return getInput(sMessage, owner, sDefaultText, null, null);
	}
	/**
	 * Requests user-input.
	 * @param	the default text-value
	 * @return	the input
	 * 			or <code>null</code>.
	 * @param tc may be <code>null</code>
	 * 			 just used for
	 * 			 copied mb-instance
	 * @param control default is <code>tc</code>
	 */
	public static String getInput(String sMessage, IGuiContainer owner,
		String sDefaultText, IGuiTextComponent tc, IGuiContainer control) {

		MessageBox mb = new MessageBox(
			sMessage, owner, false, true, sDefaultText, tc, control);
		return mb.sText;
	}
	/**
	 * Requests user-input of choice.
	 * @see #setDefaultOwner
	 * @see #getInput(String, String)
	 * @return	the choice-index
	 * 			or <code>-1</code> if
	 * 			user did not select anything.
	 */
	public static int getInputChoiceIndex(
		String sMessage, String[] arChoices) {

		return getInputChoiceIndex(
			sMessage, arChoices, getDefaultOwner(), null);
	}
	/**
	 * Requests user-input of choice.
	 * @param sDefaultText	default-value
	 * @see 				#getInput(String, String)
	 * @return				the choice-index
	 * 						or <code>-1</code> if
	 * 						user did not select anything.
	 */
	public static int getInputChoiceIndex(
		String sMessage, String[] arChoices,
			IGuiContainer owner, String sDefaultText) {

		// Builds the choice string, e.g. default null with choices {"a","b"} gives
		// "null$|$a$|$b$|$". The result is the combo position parsed back from sText, or -1 when
		// the box was cancelled and sText stayed null.
		String
			sText=sDefaultText+DELIMITER;
		for (int i=0;i<arChoices.length;i++) {
			sText+=arChoices[i]+DELIMITER;
		}

		MessageBox mb = new MessageBox(sMessage, owner, false, true, sText, null, null);
		return (mb.sText != null && mb.sText.length() > 0) ?
			Integer.parseInt(mb.sText) : -1;
	}

	/**
	 * Requests user-input of file.
	 * @see #chooseFile
	 * @see #setDefaultOwner
	 * @see #getInputDate
	 * @return	the input
	 * 			or <code>null</code>.
	 */
	public static String getInputFile(String sDefaultFile)
					throws Exception {

		return getInputFile(sDefaultFile, null);
	}
	/**
	 * Requests user-input of file.
	 * @param sTitle	window-titel
	 * 					Use name of object to assign file to.
	 * @see 			#getInputDate(Date)
	 * @return			file-path
	 * 					or <code>null</code>.
	 */
	public static String getInputFile(
		String sDefaultFile, String sTitle) throws Exception {

		IGuiTextComponent
			tc = GuiTextComponent.createTextComponent();
		tc.setMode((byte)2);
		// An unset title becomes an empty message.
		return getInput(
				Compiler.isSet(sTitle) ? sTitle : "",
				getDefaultOwner(),
				sDefaultFile,
				tc, null);
	}

	/**
	 * Requests user-input of date.
	 * Defines format <code>MM.yyyy</code>.
	 * @return	date
	 * 			or <code>null</code>.
	 */
	public static Date getInputDate(
		Date defaultDate) throws Exception {

		return getInputDate(defaultDate, null, false);
	}
	/**
	 * Requests user-input of date.
	 * @param sTitle	name of object
	 * 					to assign date to.
	 * 					Leave <code>null</code>
	 * 					or set empty string
	 * 					if it belongs to entire project.
	 * @see 			#getInputDate(Date,String,byte)
	 */
	public static Date getInputDate(
		Date defaultDate,
		String sTitle,
		boolean bIncludeDays) throws Exception {

		return getInputDate(
			defaultDate, sTitle, (byte)(bIncludeDays ? MODE_DAY : MODE_MONTH));
	}
	/**
	 * Requests user-input of date.
	 * @param sTitle	name of object
	 * 					to assign date to.
	 * 					Leave <code>null</code>
	 * 					or set empty string
	 * 					if it belongs to entire project.
	 * @param	defaultDate
	 * @see 			#getInputDate(Date,String,byte,boolean)
	 */
	public static Date getInputDate(
    					Date defaultDate,
    					String sTitle,
    					byte byMode) throws Exception {

		return getInputDate(defaultDate, sTitle, byMode, false);
	}
	/**
	 * Requests user-input of date.
	 * @param sTitle	name of object
	 * 					to assign date to.
	 * 					Leave <code>null</code>
	 * 					or set empty string
	 * 					if it belongs to entire project.
	 * @param	defaultDate
	 * @param	bUTC		use coordinated-time
	 * @see 			#getInputDate(Date,String,boolean)
	 */
	public static Date getInputDate(
    					Date defaultDate,
    					String sTitle,
    					byte byMode, boolean bUTC)
				throws Exception {

		IGuiTextComponent
			tc = GuiTextComponent.createTextComponent();
		tc.setMode((byte)1);

		// The title is "Month" only for MODE_MONTH and "Date" otherwise, with " (title)" added
		// when a title is given. The default text is date-time for MODE_HOURS, formatDate for
		// MODE_DAY, and "MM.yyyy" otherwise.
		String
			sDate=getInput(
					(byMode == MODE_MONTH ? "Month" : "Date")+
						(sTitle == null || sTitle.length() == 0 ?
							"" : " ("+sTitle+")"),
					getDefaultOwner(),
					byMode == MODE_HOURS ?
						Compiler.getDateTimeFormat(bUTC).format(defaultDate) :
					byMode == MODE_DAY ?
						Compiler.formatDate(defaultDate, bUTC) :
						Compiler.getDateFormat("MM.yyyy", bUTC).format(defaultDate),
					tc, null);
		return Compiler.parseDate(sDate, bUTC);
	}

	/**
	 * Displays log-message to user.
	 */
	public static void showMessageExtended(String sTitle, String sMessage) {
		IGuiTextComponent
			tcLog = GuiTextComponent.createTextComponent();
		tcLog.setMultiline(true);
		tcLog.setText(sMessage);
		tcLog.setEditable(false);
		GuiContainer
			pan = (GuiContainer)GuiContainer.createContainer();

		pan.setLayout(new BorderLayout());
		pan.add(tcLog);
		// Sized to the text's preferred size plus 30 px in width and 10 px in height.
		pan.setSize(
			tcLog.getPreferredSize().width+30,
			tcLog.getPreferredSize().height+10);
		tcLog.setBorderVisible(false);

		DesignerGuiFrame.createInternalWindow(
			pan,
			getDefaultOwner(),
			sTitle).setVisible(true);
	}

	/**
	 * Assigns to the specified
	 * component a <code>green</code> mark for <code>ok</code>
	 * or a selection-colored mark
	 * for non-ok button.
	 */
	public static void applyButtonImage(
		IGuiContainer c, final boolean bIsOk) {

		// Paints two filled three-point polygons on the button in a color darkened by 32 and mixed
		// 0.7 with the background. It uses green for Ok and the selection color otherwise. With
		// transparency enabled on a Graphics2D, alpha is 0.7 for shadowed text and 0.4 otherwise.
		c.addListener(new GuiContainer.IPaintListener() {
			//IPaintListener
			public void onPaint(
				Graphics g, IGuiContainer cont) {

				if (DesignerGuiFrame.InternalGuiWindow.bTransparencyEnabled) {
					if (g instanceof Graphics2D) {
						((Graphics2D)g).setComposite(
							AlphaComposite.getInstance(
								AlphaComposite.SRC_OVER,
								cont.getTextShadowed() ?
									0.7f : 0.4f));
					}
				}
				g.setColor(//do not use black
					GuiContainer.getMixedColor(
						GuiContainer.getDarker(
							bIsOk ?
								Color.green : GuiContainer.COLOR_OF_SELECTION, 32),
						cont.getBackground(),
						0.7));

				int
            		arX1[] = bIsOk ?
            			new int[]{0, 6, 7} : new int[]{2, 1, 13},
            		arX2[] = bIsOk ?
            			new int[]{6, 7, 18} : new int[]{11, 13, 0},
            		arY1[] = bIsOk ?
            			new int[]{4, 15, 12} : new int[]{1, 4, 16},
            		arY2[] = bIsOk ?
            			new int[]{12, 16, 0} : new int[]{1, 4, 17};
            	g.fillPolygon(new Polygon(arX1, arY1, arY1.length));
            	g.fillPolygon(new Polygon(arX2, arY2, arY2.length));
			}
		});
		c.setRightTextAlingment(true);
	}

	/**
	 * Access file.
	 * Uses native file-manager.
	 * @return selected file
	 * 		   or <code>null</code> if
	 * 		   nothing was selected
	 * @see #chooseFile(String, boolean)
	 */
	public static String chooseFile(String sTitle) {
		return chooseFile(sTitle, false);
	}
	/**
	 * Access file.
	 * Uses native file-manager.
	 * @return selected file
	 * 		   or <code>null</code> if
	 * 		   nothing was selected
	 * @see #chooseFile(String, boolean, String, String)
	 */
	public static String chooseFile(String sTitle, boolean bSave) {
		return chooseFile(sTitle, bSave, null, null);
	}
	/**
	 * Access file.
	 * Uses native file-manager.
	 * @return selected file
	 * 		   or <code>null</code> if
	 * 		   nothing was selected
	 */
	public static String chooseFile(String sTitle, boolean bSave,
			String sExtension, String sDefaultFile) {

		// The default owner's parent window must be a Frame. Without a default owner, a new Frame
		// is used.
		Frame
			fNew = getDefaultOwner() == null ? new Frame() : null;
		FileDialog
			f = new FileDialog(
				fNew != null ?
					fNew :
					(Frame)getDefaultOwner().getParentWindow(),
				sTitle, bSave ? FileDialog.SAVE : FileDialog.LOAD);

		if (Compiler.isSet(sExtension)) {
			f.setFile(sExtension);
		}
		// A default file replaces the extension pattern set just above.
		if (sDefaultFile != null) {
			f.setFile(sDefaultFile);
		}
		f.setVisible(true);
		f.dispose();
		if (fNew != null) {
			fNew.dispose();
		}
		if (f.getFile() != null) {
			String
				sDirectory = f.getDirectory();
			// Makes sure exactly one separator joins directory and file name.
			if (!sDirectory.endsWith(File.separatorChar + "")) {
				sDirectory += File.separatorChar;
			}
			String
				sText = (sDirectory + f.getFile());
			if (!new File(sText).exists()) {
				// If the joined path does not exist, starts with "/" and its folder does not exist
				// either, the leading slash is dropped.
				if  (sText.startsWith("/")) {
					//root-directory-separator special case
					if (!new File(sText).getParentFile().exists()) {
						sText = sText.substring(1);
					//End of if (!new File(sText).getParentFile().exists())
					}
				//End of if (sText.startsWith("/"))
				}
			}
			return sText;	//absolute path
		}
		return null;
	}

	///////////////////////////////////////////////////////
	// some global settings
	///////////////////////////////////////////////////////

	/**
	 * Default background for message-boxes and progress-bars.
	 */
	public static Image getBackgroundImage() {
		return backgroundImage;
	}
	/**
	 * Default background
	 * (<code>null</code> possible)
	 * for message-boxes and progress-bars.
	 * Can be loaded by applet or other resource,
	 * see <code>IGuiContainer</code>.
	 * Defaults to no image.
	 */
	public static void setBackgroundImage(Image image) {
		backgroundImage = image;
	}

	//////////////////////////////////////////
	//general progress-bar
	//////////////////////////////////////////

	public static class ProgressBar {

		final GuiProgressBarControl
			control;
		public final IGuiContainer
			win;
		public final IGuiContainer
			butCancel;

		/**
		 * The window is created visible. Cancel only hides it, and it stays attached to the
		 * default owner.
		 */
		public ProgressBar(String sTitle) {
			Class c = progressBarControlClass;
			if (c == null) {
				try {
					c=Class.forName("sellefen.gui.controls.GuiProgressBarControl");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				progressBarControlClass = c;
			}
			control = (GuiProgressBarControl)DesignerGuiFrame.getGuiContainer(c);

			butCancel = control.butCancel;
			butCancel.addListener(
				new MouseAdapter() {
					//MouseListener
					//hide
					public void mouseReleased(MouseEvent e) {
						control.getParentInternalWindow().
							setVisible(false);
					}
				});

			GuiContainer.setBackgroundRecursively(
				(Component)control.panBase,
				GuiContainer.getBrighterInPercent(
					DesignerGuiFrame.colActiveWindowTitleBackground, 50));
			GuiContainer.setForegroundRecursively(
				control.panBar.getParent(),
				GuiContainer.getDarkerInPercent(
					control.panBase.getBackground(), 80));

			control.panBar.setBackground(
				GuiContainer.getMixedColor(
					control.panBase.getBackground(), Color.green, 0.7));

			control.panBase.assignImage(getBackgroundImage());
			control.labTitle.setText(sTitle);

			win = DesignerGuiFrame.createShortcutWindow(
				control, MessageBox.defaultOwner);
			//show
			win.setVisible(true);

			butCancel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}

		/**
		 * Progress is clamped to 0..100. Bar width is the parent's inner width times the
		 * percentage, e.g. parent 220 and bar x 10 at 35% gives 200*35/100 = 70. At 100 the cancel
		 * button becomes "Close".
		 */
		public void setProgress(
				int iProgressPercent,
				String sText) {

			//apply progress
			iProgressPercent = Math.max(0, Math.min(iProgressPercent, 100));
			control.panBar.setSize(
				(control.panBar.getParent().getSize().width -
					2 * control.panBar.getLocation().x) * iProgressPercent / 100,
				control.panBar.getSize().height);
			control.labText.setText(sText);
			if (iProgressPercent == 100) {
				control.butCancel.setText("Close");
			//End of if (iProgressPercent == 100)
			}
		}
	}
}
