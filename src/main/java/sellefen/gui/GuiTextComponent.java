/*
 * Provides a text input that wraps a Swing component, either a password field or a line-wrapping
 * text area, in a scroll pane inside this container. The inner component re-targets its mouse, key
 * and focus events onto this outer component. It copies its text back with setSuperText, so the
 * outer component's stored text follows what the user types. validateObject builds the inner
 * component, and methods that use tc or tcParent directly need it to have run first. The mode
 * setting adds a small button that opens a calendar popup, a file chooser or a color chooser and
 * writes the choice back as text. Static helpers convert colors and fonts to and from strings, and
 * a static initializer sets the application look and feel.
 */
package sellefen.gui;

import sellefen.as.client.ConnectionToServer;
import sellefen.gui.controls.CalendarControl;
import sellefen.gui.controls.GuiTextComponentMenu;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.ThreadsPool;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.PopupMenu;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JColorChooser;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * The GUI TextField component. This component can be also used for entering text in MULTILINE mode
 * or as a password field.
 */
public class GuiTextComponent extends GuiContainer implements IGuiTextComponent {    
    static final long serialVersionUID = -5778047609346302558L;
    
    /** The mode of the TextComponent (0 - default, 1 or 3 - calendar, 2 - file chooser, 4 - color chooser). */
    byte byMode;

    /** If this TextComponent is a multiline TextArea. By default it is a single line TextField. */
    private boolean bIsMultiline;
    
    /** The inner text component: a password field or a text area. */
    protected transient JTextComponent tc;
    
    /**
     * Small 8x8 button that setMode adds at child index 0 while the mode is nonzero; it is null in
     * mode 0 and is replaced on every setMode call.
     */
    private transient IGuiContainer butMode;
    
    /**
     * Password variant of the inner component: mouse events reach the parent through
     * dispatchEvent, key events through processEvent, and the parent's text is refreshed on each
     * key release.
     */
    protected static final class InternalPasswordField extends JPasswordField {
        static final long serialVersionUID = 8146854825L;
        private transient GuiTextComponent parent;
        
        private void dispatchMouseEventToParent(MouseEvent me) {
            // The copy keeps the inner field's own coordinates and only swaps the source to the
            // parent, so listeners on the outer component receive inner-relative positions.
            MouseEvent newMe = new MouseEvent(parent, 
                                              me.getID(), 
                                              me.getWhen(), 
                                              me.getModifiers(), 
                                              me.getX(), 
                                              me.getY(),
                                              me.getClickCount(), 
                                              me.isPopupTrigger());
            parent.dispatchEvent(newMe);
        }
        
        /**
         * The parent reference is transient, so a deserialized instance has none until
         * validateObject builds a new inner component.
         */
        private InternalPasswordField(GuiTextComponent parent) {
            this.parent = parent;
            setMargin(new Insets(0, 2, 0, 0));
        }

        protected void processMouseEvent(MouseEvent me) {
            dispatchMouseEventToParent(me);
            if (me.isPopupTrigger()) me.consume();
            // The parent sees every event first; in design mode the field's own mouse handling is
            // skipped, so clicks cannot move the caret or select text there.
            if (!parent.isDesignMode()) super.processMouseEvent(me);
            // Pressing or releasing always pulls focus into the field, design mode included.
            if (me.getID() == MouseEvent.MOUSE_RELEASED || me.getID() == MouseEvent.MOUSE_PRESSED) {
                requestFocus();
            }
        }
        
        protected void processMouseMotionEvent(MouseEvent me) {
            dispatchMouseEventToParent(me);
            if (!parent.isDesignMode()) super.processMouseMotionEvent(me);
        }
        
        protected void processKeyEvent(KeyEvent ke) {            
            if (ke.getKeyChar() == '\t') {
                if (ke.getID() == KeyEvent.KEY_TYPED) {
                    // The outer component is disabled during traversal because a disabled
                    // component is not taken as a focus target, and the outer one would otherwise
                    // pull focus straight back into tc through its processFocusEvent.
                    parent.setEnabled(false);
                    if (ke.isShiftDown()) transferFocusBackward();
                    else transferFocus();
                    parent.setEnabled(true);
                }
                // Pressed, typed and released Tab events are all consumed, so no tab character
                // reaches the password field.
                ke.consume();
            } else {            
                super.processKeyEvent(ke);
                // Only on KEY_RELEASED is the password copied to the parent. setSuperText stores
                // it without going through the overridden setText, which would write back into tc.
                if (ke.getID() == KeyEvent.KEY_RELEASED) parent.setSuperText(new String(getPassword()));
                // Every non-Tab key event is re-sent with the outer component as source, so key
                // listeners on the outer component see typing inside the field.
                final KeyEvent newKE = new KeyEvent(parent, 
                                                    ke.getID(),
                                                    ke.getWhen(),
                                                    ke.getModifiers(),
                                                    ke.getKeyCode(),
                                                    ke.getKeyChar());
                parent.processEvent(newKE);
            }
        }
        
        /** Returns the preferred size, or the current size if it can't be determined. */
        public Dimension getPreferredSize() {
            try {
                return super.getPreferredSize();
            } catch (Exception e) {
                return getSize();
            }
        }
        
        /** Ignores popup menus added to the inner component. */
        public void add(PopupMenu p) {}
        
        /**
         * Focus changes are mirrored synchronously to the parent. The parent is marked selected
         * only while this field has focus and is editable, so losing focus always clears the
         * selection mark.
         */
        protected void processFocusEvent(FocusEvent fe) {
            super.processFocusEvent(fe);
            if (parent != null) {
                parent.processEventSynchron(new FocusEvent(parent, fe.getID()));
                parent.setSelected(isEditable() && fe.getID() == FocusEvent.FOCUS_GAINED);
            }
        }        
    }
    
    /**
     * Text-area variant, used for both single-line and multiline mode; line wrap is always on, and
     * single-line behaviour comes from swallowing Enter and hiding the vertical scroll bar.
     */
    protected static final class InternalTextArea extends JTextArea {
        static final long serialVersionUID = 2651017980633281319L;
        private transient GuiTextComponent parent;
        
        private void dispatchMouseEventToParent(MouseEvent me) {
            MouseEvent newMe = new MouseEvent(parent, me.getID(), me.getWhen(), me.getModifiers(), me.getX(), me.getY(),
                                              me.getClickCount(), me.isPopupTrigger());
            // Unlike the password field, the copied event goes straight to the parent's
            // processEvent rather than through dispatchEvent.
            parent.processEvent(newMe);
        }
        
        private InternalTextArea(GuiTextComponent parent) {
            this.parent = parent;
            setMargin(new Insets(1, 2, 0, 0));
            setLineWrap(true);
        }
        
        protected void processMouseEvent(MouseEvent me) {
            dispatchMouseEventToParent(me);
            if (me.isPopupTrigger()) me.consume();
            if (!parent.isDesignMode()) super.processMouseEvent(me);
            if (me.getID() == MouseEvent.MOUSE_RELEASED || me.getID() == MouseEvent.MOUSE_PRESSED) {
                requestFocus();
            }
        }
        
        protected void processMouseMotionEvent(MouseEvent me) {
            dispatchMouseEventToParent(me);
            if (!parent.isDesignMode()) {
                super.processMouseMotionEvent(me);
            }
        }
        
        protected void processKeyEvent(KeyEvent ke) {
            // With Control held the Tab falls through to the branches below, so the area inserts a
            // literal tab character instead of moving focus.
            if (ke.getKeyChar() == '\t' && !GuiContainer.isControlDown()) { 
                if (ke.getID() == KeyEvent.KEY_TYPED) {
                    parent.setEnabled(false);
                    if (ke.isShiftDown()) {
                        transferFocusBackward();
                    } else {
                        transferFocus();
                    }
                    parent.setEnabled(true);
                }
                ke.consume();
            }
            // F4 in an empty field inserts the current date
            if (ke.getID() == KeyEvent.KEY_PRESSED && ke.getKeyCode() == KeyEvent.VK_F4 && getText().length() == 0) {
                setText(Compiler.formatDate(new Date()));
            } else if (ke.getKeyCode() == KeyEvent.VK_ENTER && !parent.getMultiline()) {
                    ke.consume();
            } else {
                super.processKeyEvent(ke);                
            }
            // Unlike the password field, the text is copied to the parent after every key event,
            // not only on release.
            parent.setSuperText(getText());
            final KeyEvent newKE = new KeyEvent(parent,  ke.getID(), ke.getWhen(), ke.getModifiers(), ke.getKeyCode(), ke.getKeyChar());            
            // Enter reaches the parent only when the area is editable, and in multiline mode only
            // with Shift held or bDispatchMultilineEnterEvent set. For example, multiline with no
            // Shift and the flag false inserts a newline that parent key listeners never see.
            if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                if ((!parent.getMultiline() || GuiContainer.isShiftDown() || parent.bDispatchMultilineEnterEvent) && isEditable()) {
                    parent.processEvent(newKE);
                }
            } else {
                parent.processEvent(newKE);           
            }
        }
        
        /**
         * Returns 0 instead of propagating any exception from the superclass.
         */
        public int getSelectionStart() {
            int i = 0;
            try {
                i = super.getSelectionStart();
            } catch (Exception e) { }
            return i;
        }
        
        /** Returns the preferred size, or the current size if it can't be determined. */
        public Dimension getPreferredSize() {
            try {
                return super.getPreferredSize();
            } catch (Exception e) {
                return getSize();
            }
        }
        
        /** Ignores popup menus added to the inner component. */
        public void add(PopupMenu p) {}
        
        protected void processFocusEvent(FocusEvent fe) {
            super.processFocusEvent(fe);
            if (parent != null) {
                parent.processEventSynchron(new FocusEvent(parent, fe.getID()));
                parent.setSelected(isEditable() && fe.getID() == FocusEvent.FOCUS_GAINED);
            }        
        }        
    }
    
    /**
     * Scroll pane around tc; it is placed inside an extra wrapper container that doLayout uses for
     * clipping. Both this and tc stay null until validateObject runs.
     */
    private transient JScrollPane tcParent;
    
    /**
     * Instances come from createTextComponent. The border starts visible, which gives doLayout its
     * 2-pixel margin and lets getSelected report true.
     */
    protected GuiTextComponent() {
        super();
        setBorderVisible(true);
    }
    
    /** Rebuilds the inner text component (password field or text area) and its scroll pane. */
    public void validateObject() {
        // removeAll drops the previous wrapper and the mode button as well. The button is left
        // without a parent, so the setMode call inside validateInternal just creates a new one.
        removeAll();
        tc = bIsPasswordField ? (JTextComponent)                
                new InternalPasswordField(this) :        
                new InternalTextArea(this);
        tcParent = new JScrollPane(tc);
        // super.getFont is used because the new tc already exists here and the overridden getFont
        // would return tc's default font. The outer font's name and size are kept but the style is
        // forced to plain.
        setFont(new Font(super.getFont().getName(), Font.PLAIN, super.getFont().getSize()));
        // The stored text is copied into the new inner component, so text survives a rebuild such
        // as switching to a password field.
        tc.setText(getText());
        tcParent.setBorder(null);
        if (bIsPasswordField) tc.setBorder(new EmptyBorder(0,2,0,0));
        // doLayout sizes this wrapper smaller than the component and shifts the scroll pane inside
        // it, so the scroll pane's edge is clipped.
        IGuiContainer c = GuiContainer.createContainer();
        ((Container)c).add(tcParent);
        add(c);
        // validateInternal must run after tc and tcParent exist, because it uses both directly.
        validateInternal();        
        super.validateObject();
    }

    private void validateInternal() {
        // Only multiline mode may show a vertical scroll bar; horizontal scrolling is never shown,
        // since the area wraps lines.
        tcParent.setVerticalScrollBarPolicy(
                            getMultiline() ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED 
                                           : JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        tcParent.setHorizontalScrollBarPolicy(tc instanceof InternalTextArea 
                                                    ? JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                                                    : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Word wrapping is turned on only in multiline mode. In single-line mode the area still
        // wraps at any character, because setLineWrap(true) is set in the constructor.
        if (tc instanceof InternalTextArea) ((InternalTextArea)tc).setWrapStyleWord(getMultiline());
        // Re-applying the current mode rebuilds the mode button, and re-setting the colors pushes
        // them into the newly created tc.
        setMode(getMode());
        setBackground(getBackground());
        setForeground(getForeground());
        doLayout();        
        setBackgroundTransparencyPercent(60);
    }
    
    /**
     * Sets the new caret position for this TextComponent. If the position is larger than the max position, the caretPosition will be overwritten with the max possible value.
     * @param caretPosition the new position.
     */
    public void setCaretPosition(int caretPosition) {
        // Only the upper bound is clamped: 50 on a 10-character text becomes 10. JTextComponent
        // rejects a negative position with IllegalArgumentException.
        tc.setCaretPosition(Math.min(caretPosition, tc.getText().length()));
    }
    
    /** @return The current Caret position. */
    public int getCaretPosition() {
        return tc.getCaretPosition();
    }
    
    /**
     * Factory method for creating a TextComponent. This component can be from both types: textfield and textarea, depending on the multiline property.<br>
     * @return a newly created TextComponent instace
     */
    public static IGuiTextComponent createTextComponent() {
        return new GuiTextComponent();
    }
    
    /**
     * Locks or unlocks the TextComponent. A locked TextComponent is not editable.
     * @param bLock true for locking, false for unlocking.
     */
    public void setLocked(boolean bLock) {
        // Locking also makes the inner component non-editable, which turns off rollover through
        // setEditable.
        super.setLocked(bLock);
        setEditable(!bLock);
    }
    
    /**
     * Sets the editability of the TextComponent to <code>bIsEditable</code>.
     * @param bIsEditable true if the TextComponent is editable, otherwise false.
     */
    public void setEditable(final boolean bIsEditable) {
        tc.setEditable(bIsEditable);
        // Rollover follows editability, so read-only fields get no hover effect.
        setRollover(bIsEditable);
    }
    
    /** @return Returns <code>true</code> if this TextComponent is editable, otherwise <code>false</code> */
    public boolean getEditable() {
        return tc.isEditable();
    }
    
    /** Sets the text; texts longer than 100000 chars leave the multiline mode and are cut to 500000 chars. */
    public void setText(String sText) {
        super.setText(sText);
        // The value is read back from the superclass so that the comparison and the inner
        // component use exactly what was stored.
        sText = getText();
        if (!sText.equals(tc.getText())) {
            // Example: a multiline text of 150000 characters switches to single-line mode and is
            // kept whole. One of 600000 is cut to its first 500000 characters in tc only, while
            // the outer component keeps the full string.
            if (getMultiline() && sText.length() > 100000) { 
                setMultiline(false);
                if (sText.length() > 500000) sText = sText.substring(0, 500000);
            }
            tc.setText(sText);
        }
    }
    
    /** Sets the new background color for this component and its inner text component. */
    public void setBackground(Color c) {
        // tc is null before validateObject, so the color is then kept only on the outer component.
        if (tc != null) tc.setBackground(c);
        super.setBackground(c);
    }
    
    /** Sets the new foreground color for this component and its inner text component. */
    public void setForeground(Color c) {
        if (tc != null) tc.setForeground(c);
        super.setForeground(c);
    }
    
    /** Sets the new font for this component and its inner text component. */
    public void setFont(Font f) {
        if (tc != null) tc.setFont(f);
        super.setFont(f);
    }    
    
    /** @return The font from the inner text component, or from the superclass if it has none. */
    public Font getFont() {
        // Prefers the inner component's font, because setFont pushes fonts there once tc exists.
        if (tc != null && tc.getFont() != null) return tc.getFont();
        return super.getFont();
    }
    
    public void paint(Graphics g) {
        // Validating before every paint lays out pending changes, such as a new mode button,
        // before drawing.
        validate();
        super.paint(g);
    }
    
    /** @return The selected Text. */
    public String getSelectedText() {
        return tc.getSelectedText();
    }
    
    public void doLayout() {
        try {
            if (tc == null) return;
            if (tcParent == null) return;
            // scrollPane
            final int iMargin = get3D() ? 2: getBorderVisible() ? 2 : 0;
            // Example with a 100x20 component and a border: the wrapper is 96x16 at (2,3), and the
            // scroll pane is 100x20 at (-2,-2) inside it, so the scroll pane's own 2-pixel edge
            // falls outside the wrapper.
            tcParent.getParent().setSize(getSize().width - iMargin * 2, getSize().height - iMargin * 2);
            tcParent.getParent().setLocation(iMargin, iMargin + 1);
            tcParent.setSize(getSize().width, getSize().height);
            tcParent.setLocation(-iMargin, -iMargin);            
            tcParent.doLayout();            
            // mode button
            if (butMode != null) {
                // The mode button sits 1 pixel from the top and right edges; with the fixed width
                // of 8 its x is width minus 9.
                butMode.setLocation(getSize().width - butMode.getSize().width - 1, 1);
            }
            // rest
            super.doLayout();
        } catch (Throwable tr) { if (Compiler.byDebugDepth > 2) HandledException.onException(tr); }
    }
    
    /**
     * Read by InternalTextArea to decide whether a multiline Enter without Shift is forwarded to
     * the outer component.
     */
    private transient boolean bDispatchMultilineEnterEvent;
    /** {@sellefen.public}<gui>
     * If set to <code>true</code>, enter events will be dispatched and processed when in multiline mode, otherwise only when shift is pressed.
     * @param b true to dispatch enter events in multiline mode.
     * </gui>
     */
    void setDispatchMultilineEnterEvent(boolean b) {
        bDispatchMultilineEnterEvent = b;
    }
    
    /**
     * {@sellefen.public}<gui>Sets this TextComponent as a multiline textarea or just as textfield.</gui>
     * @param b if true then the TextComponent is in multiline mode (a textarea), otherwise it is in single line mode (a textfield)
     */
    public void setMultiline(boolean b) {
        // Before validateObject has created tc the call is ignored completely and the flag is not
        // stored. A real change re-runs validateInternal to update scroll bars, wrapping and the
        // mode button.
        if (bIsMultiline != b && tc != null) { 
            bIsMultiline = b;
            validateInternal();
        }
    }
    
    /**
     * {@sellefen.public}<gui>Returns true, if the TextComponent is in the multiline mode and is a textarea, otherwise it is in a single line mode and a textfield.</gui>
     * @return true, if the TextComponent is in multiline mode (a textarea), otherwise false
     */
    public boolean getMultiline() {
        return bIsMultiline;
    }
    
    public void set3D(boolean b) {
        super.set3D(b);
        doLayout();
    }
    
    public void setSelected(boolean bSelected) {
        // The comparison uses getSelected, which is false whenever the border is hidden; with a
        // hidden border, every setSelected(true) stores the flag and repaints again.
        if (getSelected() != bSelected) {
            bIsSelected = bSelected;
            repaint();
        }
    }
    
    public boolean getSelected() {
        // Selection is reported only while the border is visible, since the border is what shows
        // it.
        if (bIsSelected && getBorderVisible()) return true;
        return false;
    }
    
    /**
     * Set on the first focus gain; once set it stays true here, so the caret is moved to the end
     * at most on the first focus.
     */
    private transient boolean bFocusReceived;
    /** Transfers the focus to the inner TextComponent. */
    public void requestFocus() {
        tc.requestFocus();
    }
    
    protected void processFocusEvent(FocusEvent e) {
        super.processFocusEvent(e);
        if (e.getID() == FocusEvent.FOCUS_GAINED) {
            // Focus gained on the outer component is passed on to tc, because tc is where typing
            // happens.
            checkKeyboard();
            tc.requestFocus();
            // On the first focus only, the caret goes to the end of the text unless focus came
            // from a mouse event on this component; a click sets its own caret position instead.
            if (!bFocusReceived && (GuiContainer.getLastMouseEvent() == null || GuiContainer.getLastMouseEvent().getComponent() != this)) {
                setCaretPosition(getText().length());
            }
            bFocusReceived = true;
        }
    }
    
    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        if (e.getID() == MouseEvent.MOUSE_RELEASED) {
            // A mouse release can open the virtual keyboard just like a focus gain does.
            checkKeyboard();
        }
    }
    
    private void checkKeyboard() {
        // The virtual keyboard is only opened in touch-screen mode and only for editable fields.
        if (bTouchScreenMode && getEditable()) {
            new VirtualKeyboardWrapper(this, false, MessageBox.getDefaultOwner());
        }
    }
    
    /** Selects the whole content of the component, unless it is blank. */
    public void selectAll() {
        // A text made only of whitespace is not selected.
        if (getText().trim().length() > 0) tc.selectAll();        
    }
    
    /**
     * Sets the mode of this TextComponent.<br>
     * Possible modes:<br>
     * - DEFAULT: 0<br>
     * - CALENDAR: 1<br>
     * - FILE_CHOOSER: 2<br>
     * - COLOR_CHOOSER: 4
     * If f.e. the byte value to the mode is 3 (FILE_CHOOSER + CALENDAR), the calendar dialog will be shown.
     * @param byMode 1 or 3 for calendar, 2 for file chooser and 4 for colorDialog
     */
    public void setMode(byte byMode) {
        this.byMode = byMode;
        if (butMode != null) {
            if (butMode.getParent() != null) butMode.getParent().remove((Component) butMode);
            butMode = null;
        }
        // Every nonzero mode gets a new button and a new listener, so listeners from an earlier
        // mode never stay on the button.
        if (byMode != 0) {
            butMode = createContainer();
            butMode.set3D(true);
            butMode.setBackground(getBackground());
            butMode.setSize(8, 8);
            add(butMode, 0);
            doLayout();
            // Mode 3 takes this calendar branch as well. The cal instance is shared by all nested
            // listeners and always holds the date being picked.
            if (byMode == 1 || byMode == 3) {
                butMode.addListener(new MouseAdapter() {
                    Calendar cal = Compiler.getCalendar();                    
                    
                    public void mouseReleased(MouseEvent me) {
                        if (!isDesignMode() && getEditable() ) {
                            requestFocus();
                            
                            Date date = new Date();
                            // Text that fails to parse as a date, or parses to null, falls back to
                            // the current date; Compiler.getTimeStriped is applied before the date
                            // goes into cal.
                            try {
                                date = getTextAsDate();
                            } catch (Exception e) { }
                            if (date == null) date = new Date();
                            date = Compiler.getTimeStriped(date);
                            cal.setTime(date);
                            
                            CalendarControl control = (CalendarControl) DesignerGuiFrame.getGuiContainer(CalendarControl.class);
                            setFontRecursively(control, new Font(DEFAULT_FONT.getName(), Font.PLAIN, DEFAULT_FONT.getSize() - 1));
                            setBorderVisibleRecursively(control, false);

                            // Year buttons are centred on the current year: with 10 children and
                            // year Y, child i shows Y - (5 - i), so child 0 shows Y-5, child 5
                            // shows Y and is selected, and child 9 shows Y+4.
                            Component[] childs = control.panYear.getComponents();
                            for (int i = 0; i < childs.length; i++) {
                                final int iYear = cal.get(Calendar.YEAR) - (childs.length / 2 - i);
                                ((IGuiContainer)childs[i]).setText(iYear);
                                if (i == childs.length / 2) setSelectedComponent(childs[i]);
                                childs[i].addMouseListener(new MouseAdapter() {
                                    public void mousePressed(MouseEvent me) {
                                        // After the year changes, the day buttons are rebuilt for
                                        // the new month length and the month button is selected
                                        // again, which also rewrites the text.
                                        cal.set(Calendar.YEAR, iYear);                                        
                                        setSelectedComponent(me.getComponent());
                                        updateDays(control);
                                        setSelectedComponent(control.panMonth.getComponents()[cal.get(Calendar.MONTH)]);
                                    }
                                });
                            }
                            childs = control.panMonth.getComponents();
                            // Calendar.MONTH is zero-based, so it indexes the month buttons
                            // directly.
                            setSelectedComponent(childs[cal.get(Calendar.MONTH)]);
                            for (int i = 0; i < childs.length; i++) {
                                final int iMonth = i;
                                childs[i].addMouseListener(new MouseAdapter() {
                                    public void mousePressed(MouseEvent me) {
                                        cal.set(Calendar.MONTH, iMonth);
                                        setSelectedComponent(me.getComponent());
                                        updateDays(control);
                                    }
                                });
                            }                            
                            updateDays(control);
                            
                            // The calendar opens as a popup menu item at a -2,-2 offset from this
                            // component.
                            GuiPopupMenu menu = new GuiPopupMenu(GuiTextComponent.this, -2, -2);
                            menu.addMenuItem(control);
                            menu.setMenuVisible(true);
                            GuiContainer.setBackgroundTransparencyRecursively(control, 50);
                        }
                    }
                    
                    final void setSelectedComponent(Component comp) {
                        // Every sibling loses its border and only the chosen button keeps one; the
                        // text is rewritten from cal at once, so each click updates the field
                        // without a confirm step.
                        setBorderVisibleRecursively((IGuiContainer)comp.getParent(), false);
                        ((IGuiContainer)comp).setBorderVisible(true);
                        setText(cal.getTime());
                        tc.setCaretPosition(GuiTextComponent.this.getText().length());                        
                    }
                    
                    final void updateDays(CalendarControl control) {
                        Component[] childs = control.panDay.getComponents();
                        Calendar tempCal = Compiler.getCalendar();
                        tempCal.setTime(new Date(cal.getTime().getTime()));
                        // The length of the month comes from going to the 1st, adding a month and
                        // stepping back one day; for February in a leap year that is 1 Feb, then 1
                        // Mar, then 29 Feb, giving 29.
                        tempCal.set(Calendar.DAY_OF_MONTH, 1);
                        tempCal.add(Calendar.MONTH, 1);
                        tempCal.add(Calendar.DAY_OF_YEAR, -1);
                        int iMaxDays = tempCal.get(Calendar.DAY_OF_MONTH);
                        // Selecting the current day here writes cal into the text again after a
                        // year or month change.
                        setSelectedComponent(childs[cal.get(Calendar.DAY_OF_MONTH) - 1]);
                        for (int i = 0; i < childs.length; i++) {
                            final int iDay = i + 1;
                            tempCal.set(Calendar.DAY_OF_MONTH, iDay);
                            // Buttons past the month's last day are hidden, and Saturdays and
                            // Sundays are marked through setSelected.
                            childs[i].setVisible(iDay <= iMaxDays);
                            ((IGuiContainer)childs[i]).setSelected(tempCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY 
                                    || tempCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
                            childs[i].addMouseListener(new MouseAdapter() {
                                public void mousePressed(MouseEvent me) {
                                    cal.set(Calendar.DAY_OF_MONTH, iDay);
                                    setSelectedComponent(me.getComponent());
                                }
                            });
                        }
                    }
                
                });
            } else if (byMode == 2 || byMode == 4) {
                butMode.addListener(new MouseAdapter() {
                    private void dispatchEnter(int iEventId) {
                        // Synthesizes an Enter key event on the outer component with no modifiers.
                        dispatchEvent(new KeyEvent(GuiTextComponent.this, iEventId, ThreadsPool.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
                    }
                    
                    public void mouseReleased(MouseEvent me) {
                        if (!isDesignMode() && getEditable()) {
                            requestFocus();
                            String sText = getText();
                            if (GuiTextComponent.this.byMode == 2) {
                                String sFile = MessageBox.chooseFile("Choose file");
                                // A cancelled file chooser returns null and the text stays
                                // unchanged.
                                if (sFile != null) sText = sFile;
                            } else {                                
                                try {
                                    // Empty text starts the dialog at white; otherwise the text
                                    // must be "R G B", and a malformed value ends in the catch
                                    // below without changing the text.
                                    Color oldCol = getText().trim().length() == 0 ? Color.white : getColorFromRGB(getText());
                                    Color col = changeColor(GuiContainer.createContainer(), oldCol, oldCol);
                                    if (col != null) sText = getRGBFromColor(col);
                                    requestFocus();
                                } catch (Exception ex) {
                                    // Errors go to the connection's default processor when there
                                    // is one, otherwise to HandledException.
                                    if (ConnectionToServer.getDefaultProcessor() != null) ConnectionToServer.getDefaultProcessor().process(ex);
                                    else HandledException.onException(ex);
                                }
                            }
                            setText(sText);
                            final IGuiContainer parentInternalWin = getParentInternalWindow();
                            // The first child of the enclosing internal window carries
                            // GuiPopupMenu.class as data when this field is shown inside a popup
                            // menu.
                            Object oData = parentInternalWin != null ? ((IGuiContainer)parentInternalWin.getComponent(0)).getData() : null;
                            if (oData != null && oData.equals(GuiPopupMenu.class)) {
                                // Inside a popup, a full Enter press and release is sent so the
                                // popup's key handling accepts the chosen value; elsewhere focus
                                // just returns to the field.
                                dispatchEnter(KeyEvent.KEY_PRESSED);
                                dispatchEnter(KeyEvent.KEY_RELEASED);
                            } else {
                                requestFocus();
                            }
                        }
                    }
                });
            }
        }
    }
    
    /** @return The mode of this TextComponent. */
    public byte getMode() {
        return byMode;
    }
    
    /** Returns true, if the component is editable, otherwise false. */
    public boolean isFocusable() {
        // A non-editable field is not focusable, so focus traversal skips it.
        return getEditable();
    }
    
    public boolean isLocked() {
        return getLocked();
    }
    
    /** Editable and not locked. */
    public boolean canBeEdited() {
        return getEditable() && !getLocked();
    }
    
    public void startEditing(boolean bSelectAll) {
        // Focus goes to tc first, so the selection or caret change applies to the focused inner
        // component.
        requestFocus();
        if (bSelectAll) selectAll();
        else setCaretPosition(getText().length());
    }
    
    /**
     * Stores text in the superclass only, without touching tc; the inner components use it so that
     * typing never loops back into tc.setText.
     */
    protected void setSuperText(String sText) {
        super.setText(sText);
    }
    
    protected void setDictionary(Properties prop) {
        super.setDictionary(prop);
        // After the dictionary changes, tc is updated only when its text differs from getText.
        if (tc.getText() == null || !tc.getText().equals(getText())) tc.setText(getText());
    }
    
    
    /** Shows a color chooser dialog, starting with <code>oldColor</code> or white if it is null. */
    public static Color changeColor(IGuiContainer cont, Color oldColor, Color defaultColor) throws Exception {
        // JColorChooser.showDialog returns null when the dialog is cancelled, and callers treat
        // null as no change.
        if (oldColor == null) oldColor = Color.white;
        return JColorChooser.showDialog((Component)cont, "Color", oldColor);
    }
    
    public static String getRGBFromColor(Color col) {
        // Produces space-separated components: red 255, green 128, blue 0 gives "255 128 0"; null
        // gives an empty string.
        return col != null ? new StringBuffer().append(col.getRed()).append(" ").append(col.getGreen()).append(" ").append(col.getBlue()).toString() : "";
    }
    
    public static Color getColorFromRGB(String sRGB) throws Exception {
        Color col = null;
        // Only strings accepted by Compiler.isSet are parsed; otherwise null is returned.
        if (Compiler.isSet(sRGB)) {
            StringTokenizer st = new StringTokenizer(sRGB.trim());
            // Fewer than three tokens throw NoSuchElementException, and non-numbers throw
            // NumberFormatException. A component outside 0 to 255 makes Color throw
            // IllegalArgumentException, and tokens after the third are ignored.
            col = new Color(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
        }
        return col;
    }
    
    public static String getStringFromFont(Font f) {
        // Writes name, style and size separated by commas: a bold Dialog font of size 12 gives
        // "Dialog,1,12", since Font.BOLD is 1.
        return f != null ? new StringBuffer().append(f.getName()).append(",").append(f.getStyle()).append(",").append(f.getSize()).toString() : "";
    }
    
    public static Font getFontFromString(String sFont) throws Exception {
        Font f = null;
        // A null or blank string gives null. Because commas separate the fields, a font name
        // containing a comma cannot round-trip.
        if (sFont != null && sFont.trim().length() > 0) {
            StringTokenizer st = new StringTokenizer(sFont.trim(), ",");
            f = new Font(st.nextToken(), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
        }
        return f;
    }
    
    /**
     * false by default, so validateObject builds a text area unless a password field has been
     * asked for.
     */
    private transient boolean bIsPasswordField;
    
    /** Sets whether this TextComponent is a PasswordField and rebuilds it. */
    public void setPasswordField(boolean b) {
        bIsPasswordField = b;
        // The inner component is rebuilt at once, carrying the stored text over into the new field
        // type.
        validateObject();
    }
    
    /** Dispatches the KeyEvents to the inner TextComponent. */
    public void sendKeyEvent(int iKeyCode, char chChar) {
        // Simulates a full keystroke on tc. KEY_TYPED is sent only for a nonzero character and
        // with VK_UNDEFINED, which AWT requires for typed events.
        tc.dispatchEvent(new KeyEvent(tc, KeyEvent.KEY_PRESSED, ThreadsPool.currentTimeMillis(), 0, iKeyCode, chChar));
        if (chChar > 0) tc.dispatchEvent(new KeyEvent(tc, KeyEvent.KEY_TYPED, ThreadsPool.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, chChar));
        tc.dispatchEvent(new KeyEvent(tc, KeyEvent.KEY_RELEASED, ThreadsPool.currentTimeMillis(), 0, iKeyCode, chChar));
    }
    
    static {        
        try {
            // Runs once when the class loads, switching the whole application to the system look
            // and feel.
            // The GTK look and feel loads GTK 2 unless told otherwise, and JavaFX (HTMLDrawer) can
            // then no longer load GTK 3 in the same process.
            if (System.getProperty("jdk.gtk.version") == null) System.setProperty("jdk.gtk.version", "3");
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) { HandledException.onException(ex); }
        // Installed later on the event thread, and only without a security manager, since
        // replacing the focus manager can otherwise be refused.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (System.getSecurityManager() == null) {
                    KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager());
                }
            }
        });
    }    
    
    static Class cachedIGuiTextComponentClass;
    public String getWrappingInterface() {
        // The Class lookup happens once and is then cached in a static field; a missing class
        // becomes NoClassDefFoundError.
        Class c = cachedIGuiTextComponentClass;
        if (c == null) {
            try { c = Class.forName("sellefen.gui.IGuiTextComponent"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
            cachedIGuiTextComponentClass = c;
        }
        return c.getName();
    }
    
    static Class cachedGuiTextComponentMenuClass;    
    public void addItemsToPopupMenu(final GuiPopupMenu popup) {
        // Adds the design menu for this component. Each checkbox starts from the current state,
        // and mode 3 ticks none of the mode boxes because only 1, 2 and 4 are compared.
        super.addItemsToPopupMenu(popup);
        Class c = cachedGuiTextComponentMenuClass;
        if (c == null) {
            try { c = Class.forName("sellefen.gui.controls.GuiTextComponentMenu"); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
            cachedGuiTextComponentMenuClass = c;
        }
        final GuiTextComponentMenu menu = (GuiTextComponentMenu)DesignerGuiFrame.getGuiContainer(c);
        MouseAdapter ma = new MouseAdapter() {
            public void mouseReleased(MouseEvent me) {
                // The popup is hidden before any change is applied. Each mode box switches between
                // its own mode and 0, so unticking any of them clears the mode.
                popup.setMenuVisible(false);
                IGuiContainer cont = (IGuiContainer)me.getComponent();
                if (cont == menu.cbEditable) {
                    setEditable(menu.cbEditable.getSelected());
                } else if (cont == menu.cbMultiline) {
                    setMultiline(menu.cbMultiline.getSelected());
                } else if (cont == menu.cbCalendar) {
                    setMode(menu.cbCalendar.getSelected() ? (byte) 1 : (byte) 0);
                } else if (cont == menu.cbFile) {
                    setMode(menu.cbFile.getSelected() ? (byte) 2 : (byte) 0);
                } else if (cont == menu.cbColor) {
                    setMode(menu.cbColor.getSelected() ? (byte) 4 : (byte) 0);
                }
            }
        };
        menu.cbEditable.setSelected(getEditable());
        menu.cbEditable.addListener(ma);
        menu.cbMultiline.setSelected(getMultiline());
        menu.cbMultiline.addListener(ma);
        menu.cbCalendar.setSelected(getMode() == 1);
        menu.cbCalendar.addListener(ma);
        menu.cbFile.setSelected(getMode() == 2);
        menu.cbFile.addListener(ma);
        menu.cbColor.setSelected(getMode() == 4);
        menu.cbColor.addListener(ma);
        popup.addMenuItem(menu);
    }
    
}
