package sellefen.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

/**
 * Builds every serialized control view (/<package path>/<Class>.ser) that DesignerGuiFrame.getGuiContainer
 * loads, with the toolkit's own factories, in the form the designer saves: the control class with a
 * BorderLayout wraps one root panel (panBase), the controls sit in it, and each named control is stored
 * into the public field of the same name, as the designer's generated classes map them.
 * The build runs it at process-classes with the class output folder as argument. Each view is also handed
 * to DesignerGuiFrame.addResource at once, so the later views that contain scrollbars, tables or combo
 * boxes load the earlier ones in the same run: scrollbar controls first, then table and scrollable panel,
 * then the rest. A control class that is not in the build is skipped.
 */
public final class ViewGenerator
{
	private static final Color COLOR_OF_BUTTON = new Color(235, 235, 235);

	/**
	 * The control being built; add stores named controls into its fields.
	 */
	private static GuiContainer control;

	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless", System.getProperty("java.awt.headless", "true"));
		String sOutDir = args.length > 0 ? args[0] : "target/classes";
		try
		{
			writeAll(sOutDir);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
			System.exit(1);
		}
		finally
		{
			// the toolkit starts pool threads that never end by themselves
			System.exit(0);
		}
	}

	public static void writeAll(String sOutDir) throws Exception
	{
		String[] arViews = {"sellefen.gui.controls.GuiVerticalScrollbarControl", "sellefen.gui.controls.GuiHorizontalScrollbarControl",
			"sellefen.gui.controls.GuiTableControl", "sellefen.gui.controls.ScrollablePanel", "sellefen.gui.controls.GuiTabControl",
			"sellefen.gui.controls.GuiMessageBox", "sellefen.gui.controls.GuiProgressBarControl", "sellefen.gui.controls.GuiTabMenu",
			"sellefen.gui.controls.GuiTableMenu", "sellefen.gui.controls.GuiTextComponentMenu", "sellefen.gui.controls.GuiContainerMenu",
			"sellefen.gui.controls.CalendarControl", "sellefen.gui.controls.KeyboardControl", "sellefen.gui.controls.DesignerToolbar",
			"sellefen.gui.controls.ReportToolbar", "jalrenix.base.client.controls.LoginPanel",
			"jalrenix.base.client.controls.ChangeViewControl", "jalrenix.base.client.controls.ManagableReport"};
		for(int i=0; i<arViews.length; i++)
		{
			Class cl;
			try
			{
				cl = Class.forName(arViews[i]);
			}
			catch(ClassNotFoundException ex)
			{
				System.out.println("View skipped, class not in the build: " + arViews[i]);
				continue;
			}
			control = (GuiContainer)cl.newInstance();
			ViewGenerator.class.getDeclaredMethod("create" + cl.getName().substring(cl.getName().lastIndexOf('.') + 1)).invoke(null);
			write(control, sOutDir);
		}
	}

	static void createGuiVerticalScrollbarControl()
	{
		IGuiContainer panBase = base(15, 100);
		button(panBase, "butUp", "", 0, 0, 15, 15);
		button(panBase, "butDown", "", 0, 85, 15, 15);
		button(panBase, "panPosition", "", 0, 15, 15, 30);
	}

	static void createGuiHorizontalScrollbarControl()
	{
		IGuiContainer panBase = base(100, 15);
		button(panBase, "butLeft", "", 0, 0, 15, 15);
		button(panBase, "butRight", "", 85, 0, 15, 15);
		button(panBase, "panPosition", "", 15, 0, 30, 15);
	}

	static void createGuiTableControl()
	{
		// the scrollbars lie over the scrolled panel, which holds only the row parent and later the headers
		IGuiContainer panRoot = base(200, 150);
		((IDesignable)panRoot).setName("");
		scrollbar(panRoot, "scrollPanVert", false, 185, 0, 15, 150);
		scrollbar(panRoot, "scrollPanHoriz", true, 0, 135, 185, 15);
		IGuiContainer panScrollable = add(panRoot, GuiContainer.createContainer(), "panScrollable", 0, 0, 200, 150);
		IGuiContainer panRowParent = add(panScrollable, GuiContainer.createContainer(), "panRowParent", 0, 0, 200, 150);
		add(panRowParent, GuiContainer.createContainer(), "panRow", 0, 0, 200, 18);
	}

	static void createScrollablePanel()
	{
		// placed right of the designer toolbar; the report frame places it itself
		IGuiContainer panBase = base(540, 700);
		control.setLocation(160, 0);
		scrollbar(panBase, "scrollVert", false, 525, 0, 15, 700);
		scrollbar(panBase, "scrollHoriz", true, 0, 685, 525, 15);
	}

	static void createGuiTabControl()
	{
		IGuiContainer panBase = base(300, 200);
		add(panBase, GuiContainer.createContainer(), "panHeader", 0, 0, 300, 20);
	}

	static void createGuiMessageBox()
	{
		IGuiContainer panBase = base(300, 100);
		label(panBase, "labText", "", 10, 10, 280, 40);
		button(panBase, "butYes", "Ok", 80, 60, 60, 25);
		button(panBase, "butNo", "Cancel", 160, 60, 60, 25);
	}

	static void createGuiProgressBarControl()
	{
		IGuiContainer panBase = base(300, 110);
		label(panBase, "labTitle", "", 10, 5, 280, 20);
		IGuiContainer panFrame = add(panBase, GuiContainer.createContainer(), "", 10, 30, 280, 20);
		panFrame.setBorderVisible(true);
		add(panFrame, GuiContainer.createContainer(), "panBar", 2, 2, 0, 16);
		label(panBase, "labText", "", 10, 55, 280, 20);
		button(panBase, "butCancel", "Cancel", 110, 80, 80, 22);
	}

	static void createGuiTabMenu()
	{
		IGuiContainer panBase = base(150, 20);
		button(panBase, "butDesign", "Design tab", 0, 0, 150, 20);
	}

	static void createGuiTableMenu()
	{
		IGuiContainer panBase = base(150, 42);
		check(panBase, "cbOddRowColoring", "Odd row coloring", 0, 0, 150);
		button(panBase, "butDesign", "Design table", 0, 22, 150, 20);
	}

	static void createGuiTextComponentMenu()
	{
		IGuiContainer panBase = base(150, 100);
		check(panBase, "cbEditable", "Editable", 0, 0, 150);
		check(panBase, "cbMultiline", "Multiline", 0, 20, 150);
		check(panBase, "cbCalendar", "Calendar", 0, 40, 150);
		check(panBase, "cbFile", "File", 0, 60, 150);
		check(panBase, "cbColor", "Color", 0, 80, 150);
	}

	static void createGuiContainerMenu()
	{
		IGuiContainer panBase = base(280, 372);
		String[] arTexts = {"tcText", "Text", "tcFont", "Font", "tcName", "Name", "tcImage", "Image", "tcForeColor", "Fore color",
			"tcBackColor", "Back color", "tcLocation", "Location", "tcSize", "Size", "tcTabIndex", "Tab index",
			"tcImageTransparency", "Image transp. %", "tcBackgroundTransparency", "Back transp. %", "tcClassToCompile", "Class to compile"};
		for(int i=0; i<arTexts.length; i+=2)
		{
			label(panBase, "", arTexts[i + 1], 0, i * 10, 115, 20);
			add(panBase, GuiTextComponent.createTextComponent(), arTexts[i], 115, i * 10, 165, 20);
		}
		String[] arChecks = {"cbRollover", "Rollover", "cb3D", "3D", "cbPreserved", "Preserve image size", "cbSelected", "Selected",
			"cbBorders", "Borders", "cbVisible", "Visible", "cbShadow", "Text shadow", "cbRight", "Right aligned",
			"cbBackgroundSmoothly", "Background smoothly"};
		for(int i=0; i<arChecks.length; i+=2)
			check(panBase, arChecks[i], arChecks[i + 1], (i / 2) % 2 * 140, 245 + i / 4 * 20, 140);
		button(panBase, "butDelete", "Delete", 0, 350, 280, 22);
	}

	static void createCalendarControl()
	{
		// year and month children are used by their index, days are 1 to 31
		IGuiContainer panBase = base(210, 154);
		IGuiContainer panYear = add(panBase, GuiContainer.createContainer(), "panYear", 0, 0, 210, 20);
		for(int i=0; i<5; i++)
			label(panYear, "", "", i * 42, 1, 42, 18);
		IGuiContainer panMonth = add(panBase, GuiContainer.createContainer(), "panMonth", 0, 22, 210, 38);
		String[] arMonths = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
		for(int i=0; i<arMonths.length; i++)
			label(panMonth, "", arMonths[i], (i % 6) * 35, 1 + (i / 6) * 18, 35, 18);
		IGuiContainer panDay = add(panBase, GuiContainer.createContainer(), "panDay", 0, 62, 210, 92);
		for(int i=0; i<31; i++)
			label(panDay, "", "" + (i + 1), (i % 7) * 30, 1 + (i / 7) * 18, 30, 18);
	}

	static void createKeyboardControl()
	{
		// every child of panBase is a key; a key without its own field types the first letter of its text
		IGuiContainer panBase = base(440, 198);
		String[] arRows = {"1234567890", "QWERTZUIOP", "ASDFGHJKL", "YXCVBNM,.-"};
		for(int i=0; i<arRows.length; i++)
			for(int j=0; j<arRows[i].length(); j++)
				button(panBase, "", arRows[i].substring(j, j + 1), 5 + i * 10 + j * 38, 5 + i * 38, 36, 36);
		button(panBase, "butBackspace", "<-", 385, 5, 50, 36);
		button(panBase, "butUe", "\u00dc", 395, 43, 36, 36);
		button(panBase, "butOe", "\u00d6", 367, 81, 36, 36);
		button(panBase, "butAe", "\u00c4", 405, 81, 30, 36);
		button(panBase, "butTab", "Tab", 5, 157, 50, 36);
		button(panBase, "butAlt", "Alt (Fr)", 57, 157, 60, 36);
		button(panBase, "butSpace", "", 119, 157, 200, 36);
		button(panBase, "butEnter", "Enter", 321, 157, 60, 36);
		button(panBase, "butClose", "Close", 383, 157, 52, 36);
		// no job is known for it, so it stays hidden
		button(panBase, "butParkBon", "", 0, 0, 1, 1).setVisible(false);
	}

	static void createDesignerToolbar()
	{
		// a strip left of the designed form: file buttons, control palette, magic stick options, control list
		IGuiContainer panBase = base(160, 700);
		button(panBase, "butNew", "New", 5, 5, 48, 22);
		button(panBase, "butOpen", "Open", 56, 5, 48, 22);
		button(panBase, "butSave", "Save", 107, 5, 48, 22);
		label(panBase, "", "Version", 5, 31, 60, 20);
		add(panBase, GuiTextComponent.createTextComponent(), "tcVersion", 65, 31, 90, 20);
		String[] arButtons = {"butLabel", "Label", "butText", "Text", "butCheckbox", "Checkbox", "butCombobox", "Combobox",
			"butVertScrollbar", "V-Scroll", "butHorizScrollbar", "H-Scroll", "butTable", "Table", "butTree", "Tree",
			"butTabControl", "Tabs", "butBarcode", "Barcode", "butGui", "Gui", "butMagikStick", "Magic stick"};
		for(int i=0; i<arButtons.length; i+=2)
			button(panBase, arButtons[i], arButtons[i + 1], 5 + (i / 2) % 2 * 76, 57 + i / 4 * 24, 74, 22);
		IGuiContainer panButtons = add(panBase, GuiContainer.createContainer(), "panButtons", 0, 205, 160, 125);
		String[] arChecks = {"cbSameProperties", "Same properties", "cbSameX", "Same x", "cbSameY", "Same y",
			"cbSameWidth", "Same width", "cbSameHeight", "Same height", "cbOnlyTabIndex", "Only tab index"};
		for(int i=0; i<arChecks.length; i+=2)
			check(panButtons, arChecks[i], arChecks[i + 1], 5, i * 10, 155);
		add(panBase, GuiContainer.createContainer(), "panMagicStick", 0, 205, 160, 125);
		add(panBase, GuiTable.createTable(), "tabControls", 5, 335, 150, 360);
	}

	static void createReportToolbar()
	{
		IGuiContainer panBase = base(700, 26);
		button(panBase, "butOpen", "Open", 2, 2, 50, 22);
		button(panBase, "butSave", "Save", 54, 2, 50, 22);
		button(panBase, "butExcel", "Excel", 106, 2, 50, 22);
		button(panBase, "butPrint", "Print", 158, 2, 50, 22);
		button(panBase, "butPrintPage", "Print page", 210, 2, 70, 22);
		button(panBase, "butFirst", "|<", 288, 2, 25, 22);
		button(panBase, "butPrevious", "<", 315, 2, 25, 22);
		label(panBase, "labPage", "", 342, 2, 80, 22);
		button(panBase, "butNext", ">", 424, 2, 25, 22);
		button(panBase, "butLast", ">|", 451, 2, 25, 22);
		add(panBase, GuiComboBox.createComboBox(), "comboLanguage", 484, 2, 80, 22);
		button(panBase, "butCancel", "Cancel", 566, 2, 55, 22);
		label(panBase, "labStatus", "", 623, 2, 75, 22);
	}

	static void createLoginPanel()
	{
		// starts with the key pad hidden: the panel ends at the top of panNumbers
		IGuiContainer panBase = base(260, 84);
		label(panBase, "labUrl", "", 10, 4, 240, 20);
		label(panBase, "", "Username", 10, 28, 80, 22);
		add(panBase, GuiTextComponent.createTextComponent(), "tcUsername", 95, 28, 155, 22);
		label(panBase, "labPassword", "Password", 10, 54, 80, 22);
		GuiTextComponent tcPassword = (GuiTextComponent)add(panBase, GuiTextComponent.createTextComponent(), "tcPassword", 95, 54, 155, 22);
		tcPassword.setPasswordField(true);
		IGuiContainer panNumbers = add(panBase, GuiContainer.createContainer(), "panNumbers", 0, 84, 260, 130);
		String[] arKeys = {"", "1", "", "2", "", "3", "", "4", "", "5", "", "6", "", "7", "", "8", "", "9", "labClear", "Clear", "", "0", "labTab", "Tab"};
		for(int i=0; i<arKeys.length; i+=2)
			button(panNumbers, arKeys[i], arKeys[i + 1], 10 + (i / 2) % 3 * 82, i / 6 * 26, 78, 24);
		button(panNumbers, "labEnter", "Enter", 10, 104, 242, 24);
		panNumbers.setVisible(false);
	}

	static void createChangeViewControl()
	{
		// Enter in any field applies the view
		IGuiContainer panBase = base(420, 380);
		label(panBase, "", "Font", 110, 4, 160, 18);
		label(panBase, "", "Style", 275, 4, 85, 18);
		label(panBase, "", "Size", 365, 4, 50, 18);
		String[] arLabels = {"Explorer", "Content", "Title", "Header"};
		for(int i=0; i<arLabels.length; i++)
		{
			label(panBase, "", arLabels[i], 5, 24 + i * 24, 100, 22);
			add(panBase, GuiComboBox.createComboBox(), "combo" + arLabels[i] + "Name", 110, 24 + i * 24, 160, 22);
			add(panBase, GuiComboBox.createComboBox(), "combo" + arLabels[i] + "Style", 275, 24 + i * 24, 85, 22);
			add(panBase, GuiComboBox.createComboBox(), "combo" + arLabels[i] + "Size", 365, 24 + i * 24, 50, 22);
		}
		String[] arTexts = {"tcTitleBackground", "Title background", "tcTitleForeground", "Title foreground", "tcForeground", "Foreground",
			"tcSelectionForeground", "Selection foreground", "tcTreeItemForeground", "Tree item foreground"};
		for(int i=0; i<arTexts.length; i+=2)
		{
			label(panBase, "", arTexts[i + 1], 5, 126 + i * 12, 150, 22);
			add(panBase, GuiTextComponent.createTextComponent(), arTexts[i], 160, 126 + i * 12, 110, 22);
		}
		String[] arChecks = {"cbShadow", "Window shadow", "cbTransparency", "Transparency", "cbShowIcons", "Show icons",
			"cbSkipImage", "Skip image", "cbShowTriangleForExpandedTree", "Triangle for expanded tree",
			"cbSkipDragAndScroll", "Skip drag and scroll"};
		for(int i=0; i<arChecks.length; i+=2)
			check(panBase, arChecks[i], arChecks[i + 1], 5 + (i / 2) % 2 * 205, 256 + i / 4 * 20, 200);
		button(panBase, "butDefaultValue", "Default values", 5, 324, 120, 24);
		label(panBase, "", "Enter applies the view", 135, 324, 280, 24);
	}

	static void createManagableReport()
	{
		// a portrait page; the table goes below the header
		IGuiContainer panBase = base(600, 848);
		// as the designer saves a report: /print collects the named controls below the class to compile
		((IDesignable)panBase).setClassToCompile(control.getClass().getName());
		label(panBase, "labPage", "", 340, 2, 240, 36).setRightTextAlingment(true);
		IGuiContainer panHeader = add(panBase, GuiContainer.createContainer(), "panHeader", 20, 30, 560, 50);
		add(panHeader, GuiContainer.createContainer(), "panLogo", 0, 0, 50, 45).setPreserveImageSize(true);
		IGuiContainer tcTitle = add(panHeader, GuiTextComponent.createTextComponent(), "tcTitle", 60, 10, 300, 25);
		tcTitle.setBorderVisible(false);
		tcTitle.setFont(new Font(GuiContainer.DEFAULT_FONT.getName(), Font.PLAIN, 16));
	}

	/**
	 * The root panel fills the control through the BorderLayout, as the designer saves it.
	 */
	private static IGuiContainer base(int iWidth, int iHeight)
	{
		control.setLayout(new BorderLayout());
		control.setSize(iWidth, iHeight);
		IGuiContainer panBase = add(control, GuiContainer.createContainer(), "panBase", 0, 0, iWidth, iHeight);
		control.doLayout();
		return panBase;
	}

	/**
	 * A named control is stored into the control's public field of that name, if there is one.
	 */
	private static IGuiContainer add(IGuiContainer parent, IGuiContainer cont, String sName, int iX, int iY, int iWidth, int iHeight)
	{
		((IDesignable)cont).setName(sName);
		cont.setLocation(iX, iY);
		cont.setSize(iWidth, iHeight);
		parent.add(cont);
		try
		{
			Field f = control.getClass().getField(sName);
			if(f.getDeclaringClass() == control.getClass())
				f.set(control, cont);
		}
		catch(NoSuchFieldException ex) {}
		catch(IllegalAccessException ex) {throw new IllegalStateException(ex.toString());}
		return cont;
	}

	private static IGuiContainer label(IGuiContainer parent, String sName, String sText, int iX, int iY, int iWidth, int iHeight)
	{
		IGuiContainer lab = add(parent, GuiContainer.createContainer(), sName, iX, iY, iWidth, iHeight);
		lab.setText(sText);
		return lab;
	}

	private static IGuiContainer button(IGuiContainer parent, String sName, String sText, int iX, int iY, int iWidth, int iHeight)
	{
		IGuiContainer but = label(parent, sName, sText, iX, iY, iWidth, iHeight);
		but.setBackground(COLOR_OF_BUTTON);
		but.setBorderVisible(true);
		but.setRollover(true);
		return but;
	}

	/**
	 * A check box with its caption right of it, on a row 20 pixels high.
	 */
	private static void check(IGuiContainer parent, String sName, String sText, int iX, int iY, int iWidth)
	{
		add(parent, GuiCheckBox.createCheckBox(), sName, iX + 3, iY + 5, 10, 10);
		label(parent, "", sText, iX + 16, iY, iWidth - 16, 20);
	}

	private static void scrollbar(IGuiContainer parent, String sName, boolean bHorizontal, int iX, int iY, int iWidth, int iHeight)
	{
		add(parent, GuiScrollbar.createScrollbar(bHorizontal), sName, iX, iY, iWidth, iHeight);
	}

	static byte[] write(GuiContainer cont, String sOutDir) throws Exception
	{
		// text components lose their inner children, as when the designer saves
		DesignerGuiFrame.prepareContainerForSerialization(cont);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream obOut = new ObjectOutputStream(bout);
		obOut.writeObject(cont);
		obOut.close();
		byte[] arBytes = bout.toByteArray();
		String sPath = '/' + cont.getClass().getName().replace('.', '/') + DesignerGuiFrame.ENDING;
		DesignerGuiFrame.addResource(sPath, arBytes);
		if(sOutDir != null)
		{
			File f = new File(sOutDir + sPath);
			f.getParentFile().mkdirs();
			FileOutputStream fout = new FileOutputStream(f);
			fout.write(arBytes);
			fout.close();
		}
		return arBytes;
	}
}
