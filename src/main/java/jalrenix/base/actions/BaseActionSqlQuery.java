/*
 * Lets the user enter an SQL query, runs it against the first selected relational database (or,
 * with none selected, through the built-in SQL parser) and shows the rows in a new internal table
 * window. On the client, the query is sent to the server through the RMI client; on the server it
 * is executed directly. The last query entered is kept in a static field and offered again as the
 * default text at the next prompt.
 */
package jalrenix.base.actions;

import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.GuiPopupMenu;
import sellefen.gui.IGuiContainer;
import sellefen.gui.IGuiTable;
import sellefen.gui.IGuiTableRenderer;
import sellefen.gui.IGuiTree;
import sellefen.gui.MessageBox;
import sellefen.util.Compiler;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.QueryResult;

import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseRelationalDb;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.client.BaseExplorer;
import jalrenix.base.server.BaseSQLParser;

import java.awt.Component;

/**
 * Executes an SQL query entered by the user and shows the result in a table.
 */
public class BaseActionSqlQuery implements IActionWithoutSelection {
  /**
   * Shared by all instances, so the last entered query survives between runs of the action.
   */
  private static String sSql = "";

  public void run() {
    try {
      final int iActionPos =
              BaseTreeItem.getActionIdFromClass(0, getClass(), null);
      // The relational database class is looked up by name once and then cached in a static field;
      // a missing class is rethrown as NoClassDefFoundError.
      Class cachedClass = relationalDbClass;
      if (cachedClass == null) {

        try {
          cachedClass =
                  Class.forName(
                          "jalrenix.base.BaseRelationalDb");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        relationalDbClass = cachedClass;
      }
      int[] arSelPos =
              BaseActionShowTree.getSelectedTreeIds(
                      BaseTreeItem.getManagableIdFromClass(
                              cachedClass),
                      false,
                      false,
                      true);
      String sNewSql =
              MessageBox.getInput("SQL query", sSql);
      // An empty input leaves the remembered query unchanged and runs nothing.
      if (Compiler.isSet(sNewSql)) {
        sSql = sNewSql;
        final QueryResult res =
                executeQuery(sSql, arSelPos.length > 0 ? arSelPos[0] : 0);
        showQueryResult(res, iActionPos, sSql);
        // The status shows the row count with a plural when needed, for example "1 record" or "3
        // records", followed by the query text.
        BaseExplorer.showStatus(
                new StringBuffer("Query executed (").append(
                        res.iRowCount).append(
                        " record").append(res.iRowCount == 1 ? "" : "s").append(
                        " found)").append(Compiler.NEW_LINE).append(sSql).
                        toString());
      }
    } catch (Exception ex) {
      BaseExplorer.showStatus(ex);
    }
  }

  /**
   * Shows nothing when the query returned no rows.
   */
  static void showQueryResult(
          final QueryResult result, final int iActionPos, String sTitle)
          throws Exception {
    if (result.iRowCount > 0) {
      final int[] arIds = new int[result.iRowCount];
      for (int i = 0; i < arIds.length; i++) {
        // Row ids run from 1 to the row count, so the renderer maps id n back to result row n - 1.
        arIds[i] = i + 1;
      }
      final byte[] arTypes = new byte[result.arColumnNames.length];
      final int[] arWidth = new int[arTypes.length];
      final IGuiContainer cont = GuiContainer.createContainer();
      // Each column's type comes from the class of its entry in arColumnValues; its width is the
      // larger of that type's default width and the width needed by the column name, which is
      // measured on a scratch container.
      for (int i = 0; i < arTypes.length; i++) {
        arTypes[i] =
                BaseAttributeType.getAttributeTypeFromClass(
                        result.arColumnValues[i].getClass());
        cont.setText(result.arColumnNames[i]);
        arWidth[i] =
                Math.max(
                        BaseAttributeType.getAttributeType(
                                BaseAttributeType.getAttributeTypePos(
                                        arTypes[i])).iDefaultWidth,
                        cont.getPreferredSize().width);
      }
      final IGuiTree tree =
              BaseActionPrint.getTreeForPrinting(
                      result.arColumnNames, arTypes, arWidth);
      tree.setIds(arIds);
      tree.setRenderer(
              new IGuiTableRenderer() {
                public void render(
                        IGuiContainer panRow, IGuiTable table, int iId) {
                  Component[] arCont = panRow.getComponents();
                  for (int i = 0; i < arCont.length; i++) {
                    IGuiContainer cont = (IGuiContainer) arCont[i];
                    // The component index is used as the column index, which relies on the
                    // printing tree creating one cell per column in column order.
                    cont.setText(result.getAsString(i, iId - 1));
                  }
                }
              });

      IGuiContainer win = DesignerGuiFrame.createInternalWindow(tree, BaseExplorer.getExplorerTree(), sTitle, null);
      // Window position and size are stored and restored under the action's id.
      BaseExplorer.managePositions("", win, iActionPos);
      win.setVisible(true);
      tree.flushRedraw();
      GuiPopupMenu.setPopupMenuOwner(
              tree, new Object[]{"Export (Excel)"}, new IProcessorWithoutReturn() {
        public void process(Object o) {
          BaseActionShowTree.exportToExcel(tree);
        }
      }, true);
    }
  }


  static Class relationalDbClass;

  public QueryResult executeQuery(String sSql, int iDbPos) throws Exception {
    if (BaseExplorer.bIsRunningOnServer) {
      // A positive position selects that relational database; 0 means the query goes to the
      // built-in SQL parser.
      if (iDbPos > 0) {
        return (QueryResult)
                BaseRelationalDb.getBaseRelationalDb(iDbPos).executeQuery(
                        sSql);
      } else {
        return new BaseSQLParser().executeQuery(sSql);
      }
    } else {
      return (QueryResult)
              BaseExplorer.getRMIClient().call(
                      sSql, new Integer(iDbPos));
    }
  }
}
