/*
 * Builds a report tree that groups the selected records of a managable class by one or more
 * fields, with subtotals per group and a grand total. run reads the selected action and records
 * from the explorer, passes the action's comment as the parameter string to getTree, and hands the
 * result to showReport. getTree calls getGroupData, which on the server sorts the records and
 * walks them once to build the group hierarchy and sums; on the client it forwards the same call
 * by RMI. getTree then assigns tree ids, adds each sum to its row and all ancestors, and installs
 * a renderer that draws group, blank, total and child rows from arrays it captures. The parameter
 * reads "-+groupField+groupField sumField ...", where "-" numbers rows by position and "+" lists
 * the records below each group, named by the last field.
 */
package jalrenix.base.actions;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IDatabase;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiTree;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.IGuiTableRenderer;
import sellefen.gui.IGuiTree;
import sellefen.util.ObjectSerializer;
import sellefen.util.VectorOfDoubles;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * GUI-Action, um gefilterte Datensätze in einer baumartigen Tabelle
 * darzustellen, die nach selektierten Feldern gruppiert ist.
 */
public class BaseActionShowGroupedTotal
	implements Runnable
	{
	
	/**
	 * Class object of BaseAttribute, looked up by name on first use in getTree or getGroupData and
	 * then reused by all instances.
	 */
	static Class attributeClass;

/**
 * Führt die Action aus.
 */
	public void run()
		{
		try
			{
			// The selected explorer entry is the action itself: its comment holds the grouping
			// parameter, and its id and name go to showReport.
			int iActionId = BaseExplorer.getExplorerTree().getFirstSelectedId();
			BaseTreeItem actionItem =
				BaseTreeItem.getTreeItem(iActionId);
			int iManagableId =
				BaseActionShowTree.getSelectedManagableItemId();
			int[] selIds =
				BaseActionShowTree.getSelectedTreeIds(
					iManagableId, true, true);

			BaseActionPrint.showReport(
				getTree(
					selIds,
					iManagableId,
					actionItem.sComment),
				iActionId,
				actionItem.sName);
			}
		catch (Exception ex)
			{
			// Any failure, including a malformed parameter string, is shown in the status line
			// instead of leaving the runnable.
			BaseExplorer.showStatus(ex);
			}
		}

/**
 * Gibt den Baum der gruppierten Tabelle zurück.
 * @param selIds die IDs der zu gruppierenden Datensätze
 * @param iManagableId ID der Klasse, deren Instanzen gruppiert werden sollen
 * @param sParam Parameter für getGroupData
 * @see #getGroupData
 * @see jalrenix.base.actions.BaseActionPrint#showReport
 */
	public IGuiTree getTree(
		int[] selIds,
		int iManagableId,
		String sParam)
		throws Exception
		{
		// Without a child renderer, child rows are filled from the child name attribute.
		return getTree(selIds, iManagableId, sParam, null);
		}

/**
 * Gibt den Baum der gruppierten Tabelle zurück.
 * @param childRenderer Optionaler Renderer für Kindeinträge
 *
 * @see #getTree(int[], int, String)
 */
	public IGuiTree getTree(
		int[] selIds,
		int iManagableId,
		String sParam,
		IGuiTableRenderer childRenderer)
		throws Exception
		{
		// A leading minus switches to tree ids 1..n by entry position; the rest, possibly starting
		// with "+", goes to getGroupData. Example: "-+Dept Amount Name" leaves "+Dept Amount
		// Name".
		boolean bExcludeParents = sParam.startsWith("-");

		if (bExcludeParents)
			{
			sParam = sParam.substring(1);
			}

		GroupData data =
			getGroupData(selIds, iManagableId, sParam);

		Class classOfObjects =
			BaseTreeItem.getTreeItem(
				iManagableId).getRepresentedClass();

		IGuiTree tree = GuiTree.createTree();
		tree.setOddRowColoring(true);

		BaseActionShowTree actionShowTree = new BaseActionShowTree();

		ObjectSerializer serializer = new ObjectSerializer();
		DatabaseConnection dbConn = BaseExplorer.getDbConn();
		
		// The Class is resolved once and stored in the static field; a missing class becomes a
		// NoClassDefFoundError.
		Class cachedClass = attributeClass;
		
		if (cachedClass == null)
			{
			try
				{
				cachedClass = Class.forName(
						"jalrenix.base.BaseAttribute");
				}
			catch (ClassNotFoundException e)
				{
				throw new NoClassDefFoundError(e.getMessage());
				}
			
			attributeClass = cachedClass;
			}
		
		// One attribute per parameter field, in the order of data.arParamAttrIds; the row columns
		// are built from these objects and their widths are changed below.
		final Object[] arParamAttributes = (Object[])
			serializer.getCopy(
				dbConn.getObjects(cachedClass,
			data.arParamAttrIds));

		// Column 0 shows the group, the other columns the summed fields; with children the last
		// parameter attribute only names child rows and gets no column. Example: Amount, Qty, Name
		// with children gives group, Amount, Qty.
		final BaseAttribute[] arAttrToFillRow =
			new BaseAttribute[1 + arParamAttributes.length -
				((data.arChildIds == null)? 0: 1)];

		final BaseAttribute attrChildName = (BaseAttribute)
			((data.arChildIds == null)?
				(Object) null: arParamAttributes[arParamAttributes.length-1]);

		// Copies all but the child name attribute into columns 1 and up, so column i+1 matches
		// data.arSum[i].
		System.arraycopy(
			arParamAttributes,
			0,
			arAttrToFillRow,
			1,
			arAttrToFillRow.length - 1);

		// Column 0 takes its setup from the first group attribute, even when deeper levels use
		// other attributes.
		arAttrToFillRow[0] = (BaseAttribute)
			(new ObjectSerializer()).getCopy(
				BaseAttribute.getAttribute(data.arGroupAttrIds[0]));

		// Widens every column by half, truncated: a width of 75 becomes 112.
		for (int i = 0; i < arAttrToFillRow.length; i++)
			{
			arAttrToFillRow[i].iWidthInList =
				(int) (1.5 * arAttrToFillRow[i].iWidthInList);
			}

		actionShowTree.fillRowControls(tree, arAttrToFillRow, false);

		// A one-element final array lets the anonymous renderer read a value that is assigned only
		// after the tree is filled.
		final int[] arTotalId = new int[1];
		// Separator and parent entries carry 0 in data.arSum, so adding every entry counts each
		// record once.
		double[] arTotalSum = new double[data.arSum.length];

		for (int i = 0; i < data.arGroupIds.length; i++)
			{
			for (int j = 0; j < data.arSum.length; j++)
				{
				arTotalSum[j] += data.arSum[j][i];
				}
			}

		
		// Total child record count, sizing the flat id and object arrays that the renderer indexes
		// by tree id.
		int iChildsCount = 0;
		
		if (data.arChildIds != null)
			{
			for (int j=0; j < data.arChildIds.length; j++)
				{
				iChildsCount += data.arChildIds[j].length;
				}
			}
			
		final int[] arNewChildIds =
			new int[iChildsCount];
		final Object[] arNewChilds =
			new Object[iChildsCount];

		int[] arRealGroupIds =
			data.arGroupIds;

		if (bExcludeParents)
			{
			// Tree id equals entry position plus one, so an entry and its row match without
			// lookups; separator entries with group id 0 still get a row.
			arRealGroupIds = new int[data.arGroupIds.length];

			for (int i = 0; i < arRealGroupIds.length; i++)
				{
				arRealGroupIds[i] = i + 1;
				}

			tree.setIds(arRealGroupIds);

			if (data.arGroupParentIndex != null)
				{
				// arGroupParentIndex holds the parent's position plus one, which is the parent's
				// tree id here; 0 stays top-level. Entry 0 is always top-level, so the loop starts
				// at 1.
				for (int i = 1; i < arRealGroupIds.length; i++)
					{
					if (data.arGroupParentIndex[i] > 0)
						{
						tree.setParentId(data.arGroupParentIndex[i],
							arRealGroupIds[i]);
						}
					}
				}
			}
		else
			{
			// Otherwise the group object ids themselves are the tree ids, laid out by
			// fillSearchResult from an instance of the first group attribute's linked class.
			Hashtable ht = new Hashtable();

			ht.put("",
				BaseTreeItem.getTreeItem(
					arAttrToFillRow[0].getLinkedAttribute().
					iTreeItemPos).getRepresentedClass().newInstance());

			ht.put(".", data.arGroupIds);

			BaseActionShowTree.fillSearchResult(ht, tree, false, false);
			}

		// The highest id already in the tree fixes where blank, total and child rows go: with max
		// 7, blank is 8, total 9, children from 10.
		int[] arTreeIds = tree.getChildIds(0, true, true);

		// Zeile arTotalId[0] - 1 ist eine Leerzeile, arTotalId[0] die
		// Summenzeile; IDs darüber gehören zu den Kindeinträgen.
		arTotalId[0] = VectorOfIntegers.getMax(arTreeIds) + 2;

		// Indexed by tree id up to the blank row, so every group row id fits; total and child rows
		// are drawn from other data.
		double[][] arIdToSum = new double[data.arSum.length][arTotalId[0]];

		for (int i = 0; i < data.arGroupIds.length; i++)
			{
			for (int j = 0; j < data.arSum.length; j++)
				{
				double dCurSum = data.arSum[j][i];
				int iCurId;

				// Each group's sum is added to its own row and every ancestor up to root 0, so
				// parents show subtree subtotals; an id of 0 adds nothing. Example: 10 at row 5
				// under row 2 adds 10 to rows 5 and 2.
				for (iCurId = arRealGroupIds[i];
					iCurId > 0;
					iCurId = tree.getParentId(iCurId))
					{
					arIdToSum[j][iCurId] += dCurSum;
					}
				}
			}

		tree.setRenderer(
			new IGuiTableRenderer()
				{
					// Font size of the first rendered row, the base for all later rows; 0 means
					// not yet captured.
					private int iDefaultFontSize = 0;

					public void render(
						IGuiContainer panRow,
						IGuiTable table,
						int iId)
						{
						if (iDefaultFontSize == 0)
							{
							iDefaultFontSize =
								panRow.getComponent(0).getFont().getSize();
							}

						try
							{
							// Rows are reused for different ids, so a listener set for a child row
							// is removed before the row is drawn again.
							if (panRow.getComponentCount() > 0)
								{
								if (panRow.getComponent(0)
									instanceof IGuiContainer)
									{
									((IGuiContainer) panRow.getComponent(0))
										.setListener(null);
									}
								}

							// Ids above the total row are child records, drawn smaller and gray
							// from the preloaded child objects.
							if (iId > arTotalId[0])
								{
								GuiContainer.setFontRecursively(
									(Component) panRow, new Font(
										panRow.getFont().getName(),
										Font.PLAIN, iDefaultFontSize - 1));
								GuiContainer.setForegroundRecursively(
									(Component) panRow, Color.darkGray);

								// Child ids start at total plus one, so total 9 and id 10 give
								// position 0 in arNewChilds and arNewChildIds.
								int iChildPos = iId - arTotalId[0] - 1;

								for (int j = 1; j < arAttrToFillRow.length;
									j++)
									{
									BaseActionShowTree.fillGuiDefault(
										arAttrToFillRow[j],
										arNewChilds[iChildPos],
										(IGuiContainer) panRow.getComponent(j));
									}

								// Releasing the mouse on the name cell shows the record in its own
								// tree.
								GuiContainer.setSerializableListenerRecursively(
									(IGuiContainer) panRow.getComponent(0),
										 new PosListener(iManagableId,
										 arNewChildIds[iChildPos]));

								// Column 0 then shows the child name attribute followed by its
								// second linked text.
								if (childRenderer == null)
									{
									BaseActionShowTree.fillGuiDefault(
										attrChildName,
										arNewChilds[iChildPos],
										(IGuiContainer) panRow.getComponent(0));

									actionShowTree.addSecondLinkedText(
										attrChildName,
										arNewChilds[iChildPos],
										(IGuiContainer) panRow.getComponent(0));
									}
								else
									{
									// The custom renderer receives the real record id, not the
									// tree id.
									childRenderer.render(
										panRow, table, arNewChildIds[iChildPos]);
									}

								return;
								}

							// The row above the total only has its texts blanked, as a gap.
							if (iId == arTotalId[0] - 1)
								{
								Component[] childs =
									panRow.getComponents();

								for (int i = 0; i < childs.length; i++)
									{
									((IGuiContainer) childs[i]).setText("");
									}

								return;
								}

							if (iId == arTotalId[0])
								{
								GuiContainer.setFontRecursively(
									(Component) panRow, new Font(
										panRow.getFont().getName(),
										Font.BOLD, iDefaultFontSize));
								GuiContainer.setForegroundRecursively(
									(Component) panRow,
									GuiContainer.COLOR_OF_FOREGROUND);

								((IGuiContainer) panRow.getComponent(0)).
									setText("Total");

								// Link fields have no sum and stay empty; plain numbers use the
								// attribute's fraction digits.
								for (int i = 0; i < arTotalSum.length; i++)
									{
									String sText = "";

									if (arAttrToFillRow[i + 1].
										iLinkedAttributePos == 0)
										{
										sText = sellefen.util.Compiler.formatNumber(
											arTotalSum[i],
											arAttrToFillRow[i + 1].
											iFractionDigits);
										}

									((IGuiContainer)
										panRow.getComponent(i + 1)).setText(sText);
									}

								return;
								}

							// Group rows: top-level entries bold, deeper levels plain.
							GuiContainer.setForegroundRecursively(
								(Component) panRow,
								GuiContainer.COLOR_OF_FOREGROUND);
							GuiContainer.setFontRecursively((Component) panRow,
								new Font(panRow.getFont().getName(),
									(((IGuiTree) table).getParentId(iId) == 0)?
									Font.BOLD: Font.PLAIN, iDefaultFontSize));

							IGuiContainer contGroup =
								(IGuiContainer) panRow.getComponent(0);

							BaseAttribute attrToRender = arAttrToFillRow[0];
							int iIdToRender = iId;

							if (bExcludeParents)
								{
								// Tree ids are positions plus one, so the object id is read back
								// from data.arGroupIds, and the ancestor count picks that level's
								// group attribute. Example: two ancestors select
								// data.arGroupAttrIds[2].
								iIdToRender = data.arGroupIds[iId - 1];

								int iCurId = iId;
								int iCounter = 0;

								while ((iCurId = ((IGuiTree) table).
									getParentId(iCurId)) != 0)
									{
									iCounter++;
									}

								attrToRender =
									BaseAttribute.getAttribute(
										data.arGroupAttrIds[iCounter]);
								}

							BaseActionShowTree.fillGuiDefault(
								attrToRender.getLinkedAttribute(),
								BaseExplorer.getDbConn().getObject(
									BaseTreeItem.getTreeItem(
										attrToRender.getLinkedAttribute().
											iTreeItemPos).getRepresentedClass(),
											iIdToRender),
								contGroup);

							// Appends the second linked attribute in brackets, e.g. "North (N)";
							// skipped for id 0.
							if ((attrToRender.iLinkedSecondAttributePos > 0) &&
								(iIdToRender > 0))
								{
								String sCurText = contGroup.getText();

								BaseAttribute secondLinkedAttr =
									BaseAttribute.
										getAttribute(
											attrToRender.
												iLinkedSecondAttributePos);

								BaseActionShowTree.fillGuiDefault(
									secondLinkedAttr,
									BaseExplorer.getDbConn().getObject(
										BaseTreeItem.getTreeItem(
											secondLinkedAttr.iTreeItemPos).
												getRepresentedClass(),
												iIdToRender),
									contGroup);

								contGroup.setText(sCurText + " (" +
									contGroup.getText() + ")");
								}

							for (int i = 0; i < data.arSum.length; i++)
								{
								String sText = "";

								// A sum is shown when the group cell has text or the sum is
								// non-zero, never for link fields; an empty row with zero sum
								// stays empty.
								if (((contGroup.getText().length() > 0) ||
									(arIdToSum[i][iId] != 0)) &&
									(arAttrToFillRow[i + 1].
										iLinkedAttributePos == 0))
									{
									sText = sellefen.util.Compiler.formatNumber(
										arIdToSum[i][iId],
										arAttrToFillRow[i + 1].
										iFractionDigits);
									}

								((IGuiContainer)
									panRow.getComponent(i + 1)).
										setText(sText);
								}
							}
						catch (Exception ex)
							{
							// Rendering errors go to the status line instead of leaving render.
							BaseExplorer.showStatus(ex);
							}
						}
				});

		if (data.arChildIds != null)
			{
			// The counter is incremented before use, so the first child gets total plus one,
			// matching iChildPos 0 in the renderer.
			int iCounter = 0;

			for (int i = 0; i < data.arChildIds.length; i++)
				{
				int[] arNewIds = new int[data.arChildIds[i].length];

				for (int j = 0; j < arNewIds.length; j++)
					{
					arNewChildIds[iCounter++] = data.arChildIds[i][j];
					arNewIds[j] = arTotalId[0] + iCounter;
					}

				// data.arChildIds has one entry per group entry, so index i puts these children
				// below the row of entry i; empty entries add nothing.
				tree.addTreeIds(arRealGroupIds[i], arNewIds);
				}

			// Child objects are fetched in one call, in the order of arNewChildIds; the renderer
			// reads this array only when rows are drawn, after it is filled.
			System.arraycopy(
				BaseExplorer.getDbConn().
				getObjects(classOfObjects, arNewChildIds), 0, arNewChilds, 0,
					arNewChilds.length);
			}

		// Blank and total rows are added only with more than one group entry.
		if (data.arGroupIds.length > 1)
			{
			tree.addId(arTotalId[0] - 1);
			tree.addId(arTotalId[0]);
			}

		// Expands all levels so group and child rows are visible at once.
		tree.setExpanded(0, true, true);

		return tree;
		}

/**
 * Listener, der beim Loslassen der Maus die Tabelle öffnet, und
 * den Datensatz sichtbar schaltet.
 */
	private static final class PosListener
		extends MouseAdapter
		implements Serializable
		{
		private static final long serialVersionUID = 76902346L;
		
		/**
		 * Record to show and the tree item of its class, fixed when the child row is rendered.
		 */
		private int iId;
		private int iManagableId;

		PosListener(int iManagableId, int iId)
			{
			super();
			this.iManagableId = iManagableId;
			this.iId = iId;
			}

		public void mouseReleased(MouseEvent e)
			{
			try
				{
				BaseActionShowTree.showInTree(
					this.iManagableId, this.iId, true);
				}
			catch (Exception ex)
				{
				BaseExplorer.showStatus(ex);
				}
			}
		};

/**
	 * Klasse, in der das Ergebnis des Datenbank-Servers gespeichert wird.
	 */

	private static int lastIndexAtLevel(
		int[] arIds,
		int[] arParents,
		int iId,
		int iParent)
		{
		// Searches from the end for an entry with the given id and parent index and returns its
		// position, or -1; the latest match wins.
		for (int k = arIds.length - 1; k >= 0; k--)
			{
			if ((arIds[k] == iId) && (arParents[k] == iParent))
				{
				return k;
				}
			}

		return -1;
		}

	/**
	 * Grouping result, serializable so it can return from the server. arGroupIds,
	 * arGroupParentIndex, each arSum row and arChildIds are all indexed by group entry.
	 */
	private final static class GroupData
		implements Serializable
		{
		private static final long serialVersionUID = 81681739L;
		
		/**
		 * Attribute ids of the grouping fields, outermost first, as written in the parameter.
		 */
		int[] arGroupAttrIds;
		/**
		 * Attribute ids of the sum fields, with the child name field last when children are
		 * included; an unknown name leaves 0.
		 */
		int[] arParamAttrIds;
		/**
		 * Group object id per entry in display order; 0 marks a separator before each later
		 * top-level group when grouping by several fields.
		 */
		int[] arGroupIds;
		/**
		 * Position plus one of each entry's parent, 0 for top-level entries.
		 */
		int[] arGroupParentIndex;
		/**
		 * arSum[column][entry]; only the deepest entry of each group holds a value, all others
		 * hold 0.
		 */
		double[][] arSum;
		/**
		 * Record ids below each entry, null unless children are included.
		 */
		int[][] arChildIds;
		};

/**
 * Diese Methode steht sowohl auf dem Client, als auch auf dem Server zur
 * Verfügung.
 *
 * @param selIds siehe getTree
 * @param iManagableId siehe getTree
 * @param sParam siehe getTree
 */

	public GroupData getGroupData(
		int[] selIds,
		int iManagableId,
		String sParam)
		throws Exception
		{
		// On the client the call is forwarded to the server, which runs this same method with
		// bIsRunningOnServer set.
		if (BaseExplorer.bIsRunningOnServer)
			{
			GroupData data = new GroupData();

			Class itemClass =
				BaseTreeItem.getTreeItem(
					iManagableId).getRepresentedClass();

			IDatabase db = IDatabase.Factory.getDatabase(itemClass);

			Class cachedClass = attributeClass;
			
			if (cachedClass == null)
				{
				try
					{
					cachedClass = Class.forName(
							"jalrenix.base.BaseAttribute");
					}
				catch (ClassNotFoundException e)
					{
					throw new NoClassDefFoundError(e.getMessage());
					}
				
				attributeClass = cachedClass;
				}
			
			IDatabase dbAttr =
				IDatabase.Factory.getDatabase(cachedClass);

			// All attributes of the class; the parameter names are matched against their field
			// names.
			int[] arAttrIds =
				BaseActionAddEdit.getAllAttributePos(iManagableId);

			Object[] arAttr = dbAttr.getObjects(arAttrIds);

			boolean bIncludeChilds = false;

			// A leading "+" requests the records themselves below each group.
			if (sParam.startsWith("+"))
				{
				bIncludeChilds = true;
				sParam = sParam.substring(1);
				}

			// The first whitespace token lists group fields joined by "+", every later token is a
			// sum field. Example: "Region+City Amount Qty" groups by Region, then City, and sums
			// Amount and Qty.
			StringTokenizer st = new StringTokenizer(sParam);
			VectorOfObjects vecGroupAttrNames = new VectorOfObjects();
			VectorOfObjects vecParamAttrNames = new VectorOfObjects();

			while (st.hasMoreTokens())
				{
				String sCurToken = st.nextToken();

				if (vecGroupAttrNames.size() == 0)
					{
					StringTokenizer stGroup =
						new StringTokenizer(sCurToken, "+");

					while (stGroup.hasMoreTokens())
						{
						vecGroupAttrNames.addElement(stGroup.nextToken());
						}
					}
				else
					{
					vecParamAttrNames.addElement(sCurToken);
					}
				}

			data.arParamAttrIds = new int[vecParamAttrNames.size()];
			data.arGroupAttrIds = new int[vecGroupAttrNames.size()];

			// The inner loops stop at the first equal name, so each attribute fills at most one
			// slot per list.
			for (int i = 0; i < arAttr.length; i++)
				{
				BaseAttribute curAttr = (BaseAttribute) arAttr[i];

				if (curAttr.sFieldName != null)
					{
					for (int j = 0; j < vecParamAttrNames.size(); j++)
						{
						if (curAttr.sFieldName.equals(
								vecParamAttrNames.elementAt(j)))
							{
							data.arParamAttrIds[j] = arAttrIds[i];
							break;
							}
						}

					for (int j = 0; j < vecGroupAttrNames.size(); j++)
						{
						if (curAttr.sFieldName.equals(
								vecGroupAttrNames.elementAt(j)))
							{
							data.arGroupAttrIds[j] = arAttrIds[i];
							break;
							}
						}
					}
				}

			Object[] arParamAttr = dbAttr.getObjects(data.arParamAttrIds);
			Object[] arGroupAttr = dbAttr.getObjects(data.arGroupAttrIds);
			Hashtable ht = new Hashtable();
			ht.put(".", selIds);

			String sAdditionalSort = "";

			if (bIncludeChilds)
				{
				// The last parameter field names the child records and becomes the first sort key;
				// a link field sorts by its linked field and puts the linked class into the search
				// table.
				BaseAttribute attr = (BaseAttribute)
					arParamAttr[arParamAttr.length - 1];

				sAdditionalSort = attr.sFieldName;

				if (attr.iLinkedAttributePos > 0)
					{
					sAdditionalSort = sAdditionalSort + "." +
							attr.getLinkedAttribute().sFieldName;

					ht.put(attr.sFieldName,
						BaseTreeItem.getTreeItem(attr.
								getLinkedAttribute().iTreeItemPos)
						.getNewClassInstance());
					}

				sAdditionalSort = sAdditionalSort + ",";
				}

			String sGroupSortBy = "";

			// Each group field adds "field.linkedField" in front of the keys built so far.
			// Example: Region then City gives "City.name,Region.name" when both linked fields are
			// name.
			for (int i = 0; i < arGroupAttr.length; i++)
				{
				BaseAttribute curAttr = (BaseAttribute) arGroupAttr[i];
				sGroupSortBy = curAttr.sFieldName + "." +
						curAttr.getLinkedAttribute().sFieldName +
					((sGroupSortBy.length() > 0)? "," + sGroupSortBy: "");

				ht.put(curAttr.sFieldName,
					BaseTreeItem.getTreeItem(
						curAttr.getLinkedAttribute().iTreeItemPos).
					getNewClassInstance());
				}

			ht.put("sys s", sAdditionalSort + sGroupSortBy);

			// The result serves as positions into the columns below and, with children, as the
			// child ids.
			selIds = db.search(ht);

			VectorOfIntegers vecGroupIds = new VectorOfIntegers();
			VectorOfIntegers vecGroupParentIndex = new VectorOfIntegers();
			VectorOfDoubles[] arGroupVecAmounts =
				new VectorOfDoubles[arParamAttr.length -
					((bIncludeChilds)? 1: 0)];

			// Group values per level and row, read from the columns at the found positions.
			int[][] arGroupIds = new int[arGroupAttr.length][];

			for (int i = 0; i < arGroupAttr.length; i++)
				{
				BaseAttribute curAttr = (BaseAttribute) arGroupAttr[i];
				arGroupIds[i] = (int[])
					db.getColumn(curAttr.sFieldName).
					getArrayFromPositions(selIds);
				}

			double[][] arParamAmounts = new double[arGroupVecAmounts.length][];

			for (int i = 0; i < arParamAmounts.length; i++)
				{
				arGroupVecAmounts[i] = new VectorOfDoubles();
				BaseAttribute curAttr = (BaseAttribute) arParamAttr[i];

				// Link attributes get an all-zero column, so they sum nothing.
				if (curAttr.iLinkedAttributePos > 0)
					{
					arParamAmounts[i] = new double[selIds.length]; //ID = 0
					}
				else
					{
					Object ar = db.getColumn(curAttr.sFieldName).
						getArrayFromPositions(selIds);

					// Columns become double arrays: float and long are widened, int values of
					// time-only fields are divided by 60, so 90 becomes 1.5.
					if (ar instanceof float[])
						{
						float[] arFloat = (float[]) ar;
						double[] arDouble = new double[arFloat.length];

						for (int j = 0; j < arDouble.length; j++)
							{
							arDouble[j] = arFloat[j];
							}

						ar = arDouble;
						}

					if (ar instanceof int[])
						{
						int[] arInt = (int[]) ar;
						double[] arDouble = new double[arInt.length];

						for (int j = 0; j < arDouble.length; j++)
							{
							arDouble[j] = arInt[j] /
									((curAttr.bIsOnlyTime)? 60.0: 1);
							}

						ar = arDouble;
						}

					if (ar instanceof long[])
						{
						ar = java.util.Arrays.stream((long[]) ar).asDoubleStream().toArray();
						}

					arParamAmounts[i] = (double[]) ar;
					}
				}

			double[] arCurSum = new double[arParamAmounts.length];
			VectorOfObjects vecAllChilds = new VectorOfObjects();
			VectorOfIntegers vecCurChilds = new VectorOfIntegers();
			int i = 0;

			// One pass over the sorted rows: amounts add up until a group value changes, then the
			// hierarchy is extended and the running sums stored.
			while (i < selIds.length)
				{
				for (int j = 0; j < arCurSum.length; j++)
					{
					arCurSum[j] += arParamAmounts[j][i];
					}

				if (bIncludeChilds)
					{
					vecCurChilds.add(selIds[i]);
					}

				// The last row always closes a group, which also keeps the lookahead at i + 1
				// inside the arrays.
				boolean bGroupChanges = (i == selIds.length - 1);

				for (int k = 0; (k < arGroupIds.length) && (!bGroupChanges);
					k++)
					{
					bGroupChanges = (arGroupIds[k][i] != arGroupIds[k][i + 1]);
					}

				if (bGroupChanges)
					{
					int iCurIndex;
					int iLastIndex = 0;

					// iLastIndex is the entry of the previous level; the deepest level always gets
					// a new entry, higher levels reuse the latest entry with the same id and
					// parent unless it lies before that parent.
					for (int level = 0; level < arGroupIds.length; level++)
						{
						iCurIndex = 0;
						boolean bAdd = (level == arGroupIds.length - 1);

						if (!bAdd)
							{
							iCurIndex = lastIndexAtLevel(
								vecGroupIds.getArray(),
								vecGroupParentIndex.getArray(),
								arGroupIds[level][i],
								(level > 0)? iLastIndex + 1: 0);

							bAdd = ((iCurIndex == -1) || (iCurIndex < iLastIndex));
							}

						if (bAdd)
							{
							// With several group fields, a separator entry with id 0 precedes
							// every new top-level group but the first.
							if ((arGroupAttr.length > 1) && (level == 0) &&
								(vecGroupIds.size() > 0))
								{
								vecGroupIds.add(0);
								vecGroupParentIndex.add(0);

								if (bIncludeChilds)
									{
									vecAllChilds.addElement(new int[0]);
									}
								}

							vecGroupIds.add(arGroupIds[level][i]);
							iCurIndex = vecGroupIds.size() - 1;

							// Storing position plus one lets 0 mean top level.
							vecGroupParentIndex.add((level > 0)?
									iLastIndex + 1: 0);

							// Entries above the deepest level get an empty child list, keeping
							// data.arChildIds aligned with the group entries.
							if ((level < arGroupIds.length - 1) &&
								(bIncludeChilds))
								{
								vecAllChilds.addElement(new int[0]);
								}
							}

						iLastIndex = iCurIndex;
						}

					if (bIncludeChilds)
						{
						vecAllChilds.addElement(vecCurChilds.getArray());
						vecCurChilds.clear();
						}

					// Pads with zeros so the sum lands on the deepest entry just added. Example:
					// entries A, x give [0, s1]; then separator, B, z give [0, s1, 0, 0, s2].
					for (int amountIndex = 0; amountIndex < arCurSum.length; amountIndex++)
						{
						while (arGroupVecAmounts[amountIndex].size() <
								vecGroupIds.size() - 1)
							{
							arGroupVecAmounts[amountIndex].add((double) 0);
							}

						arGroupVecAmounts[amountIndex].add(arCurSum[amountIndex]);
						// Reset so the next group starts from zero.
						arCurSum[amountIndex] = 0;
						}
					}

				i++;
				}

			data.arGroupIds = vecGroupIds.getArray();
			data.arGroupParentIndex = vecGroupParentIndex.getArray();

			if (bIncludeChilds)
				{
				// vecAllChilds holds one int array per entry, copied into an int[][].
				data.arChildIds = new int[vecAllChilds.size()][];
				System.arraycopy(
					vecAllChilds.getArray(), 0, data.arChildIds, 0,
						data.arChildIds.length);
				}

			data.arSum = new double[arGroupVecAmounts.length][];

			for (int sumIndex = 0; sumIndex < arGroupVecAmounts.length; sumIndex++)
				{
				data.arSum[sumIndex] = arGroupVecAmounts[sumIndex].getArray();
				}

			return data;
			}
		else
			{
			// The client sends the arguments unchanged, with the id boxed, and receives the filled
			// GroupData.
			return (GroupData) BaseExplorer.getDbConn().
				getRMIClient(getClass()).callSynchron(
					"getGroupData",
					new Object[]
						{
							selIds,
							new Integer(iManagableId),
							sParam
						});
			}
		}
	};
