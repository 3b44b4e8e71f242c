/*
 * Serves a named relational template as tab-separated text. handleRequest parses the posted
 * properties and finds the template. It builds a select from the template's columns and tables,
 * appends left joins after the table list, and merges table conditions with the caller's where
 * text through appendWhere. An optional processor formula may rewrite the SQL or supply the result
 * itself. Otherwise the query runs on the template's relational database, and each row is written
 * as one line.
 */
package jalrenix.base.server;

import sellefen.as.client.ConnectionToServer;
import sellefen.as.client.IServlet;
import sellefen.as.server.SocketProcessor;
import sellefen.util.Compiler;
import sellefen.util.HandledException;

import jalrenix.base.BaseRelationalDb;
import jalrenix.base.BaseRelationalDbColumn;
import jalrenix.base.BaseRelationalDbTable;
import jalrenix.base.BaseRelationalTemplate;
import jalrenix.base.BaseRelationalTemplateColumn;
import jalrenix.base.BaseRelationalTemplateTable;
import jalrenix.base.BaseServerLog;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

public class BaseRelationalTemplateServlet implements IServlet {
	private static final String TEMPLATE_PROPERTY = "template";
	private static final String WHERE_PROPERTY = "where";
	private static final String INCLUDE_NAME_PROPERTY = "include_names";
	
	/**
	 * Returns "Template not found" when nothing matches. If the template has no tables or no
	 * columns, it returns an empty array and sets no content type.
	 */
	public byte[] handleRequest(byte[] post) throws Exception {
		Properties propParam = ConnectionToServer.getRequestProperties(new String(post));

		byte[] toReturn = new byte[] {};
		BaseRelationalTemplate template = new BaseRelationalTemplate();
		template.sName = propParam.getProperty(TEMPLATE_PROPERTY);
		int[] arTemplatePos = template.search("sName", "");
		
		if (arTemplatePos.length > 0) {
			// Only the first matching template is used.
			template = (BaseRelationalTemplate)BaseRelationalTemplate.getBaseRelationalTemplate(arTemplatePos[0]);
			BaseRelationalTemplateTable tempTable;
			BaseRelationalTemplateTable tempTable1 = new BaseRelationalTemplateTable();
			tempTable1.iRelationalTemplatePos = template.getId();
			int[] arTempTablePos = tempTable1.search("","iOrder");
			if (arTempTablePos.length > 0) {
				BaseRelationalTemplateColumn tempCol;
				BaseRelationalTemplateColumn tempCol1 = new BaseRelationalTemplateColumn();
				tempCol1.iRelationalTemplatePos = template.getId();
				int[] arTempColPos = tempCol1.search("","iOrder");
				if (arTempColPos.length > 0) {
					Object[] arTempTable = tempTable1.getObjects(arTempTablePos);
					Object[] arTempCol = tempCol1.getObjects(arTempColPos);
					
					// include_names set to true, in any case, adds a header line of labels,
					// falling back to the SQL name.
					boolean bIncludeNames = propParam.getProperty(INCLUDE_NAME_PROPERTY, "").equalsIgnoreCase("true");
					
			        ByteArrayOutputStream bout = new ByteArrayOutputStream();
					// Header and rows are encoded as Cp1252.
					BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(bout, "Cp1252"));
					
					StringBuilder sbSql = new StringBuilder();
					sbSql.append("Select ");
					for (int i = 0; i < arTempCol.length; i++) {
						tempCol = (BaseRelationalTemplateColumn)arTempCol[i];
						String sColName = tempCol.iRelationalColumnPos > 0 ? ((BaseRelationalDbColumn)BaseRelationalDbColumn.getBaseRelationalDbColumn(tempCol.iRelationalColumnPos)).getSQLName() : "";
						// A non-empty sParam replaces the column's SQL name, so a column can be
						// any select expression.
						if (Compiler.isSet(tempCol.sParam)) {
							sColName = tempCol.sParam;
						}
						sbSql.append(sColName);
						if (bIncludeNames) {
							bw.write((Compiler.isSet(tempCol.sLabel) ? tempCol.sLabel : sColName) + '\t');
						}
						if (i < arTempCol.length - 1) {
							sbSql.append(",");
						}
					}
					if (bIncludeNames) {
						bw.write(Compiler.NEW_LINE);
					}
					
					String sWhere = "";
					sbSql.append(" from ");
					String sLeftJoin = "";
					for (int i = 0; i < arTempTable.length; i++) {
						tempTable = (BaseRelationalTemplateTable)arTempTable[i];
						BaseRelationalDbTable table = (BaseRelationalDbTable)BaseRelationalDbTable.getBaseRelationalDbTable(tempTable.iRelationalTablePos);
						
						String sCurParam = "";
						if (Compiler.isSet(tempTable.sParam)) {
							sCurParam = tempTable.sParam;
							// A leading where in the table's own condition is dropped because
							// appendWhere adds its own. Without sParam, an own=linked condition is
							// built only when a linked column is set.
							if (sCurParam.toLowerCase().startsWith("where")) {
								sCurParam = sCurParam.substring("where".length()).trim();
							}
						} else {
							if (tempTable.iLinkedRelationalColumnPos > 0) {
								sCurParam = ((BaseRelationalDbColumn)BaseRelationalDbColumn.getBaseRelationalDbColumn(tempTable.iOwnRelationalColumnPos)).getSQLName();
								sCurParam += "=";
								sCurParam += ((BaseRelationalDbColumn)BaseRelationalDbColumn.getBaseRelationalDbColumn(tempTable.iLinkedRelationalColumnPos)).getSQLName();
							}
						}
						
						// Example: inner table A, left-joined B with x=y, and where z>1 give
						// Select c1,c2 from A left join B on x=y where z>1.
						if (tempTable.bLeftJoin) {
							sLeftJoin += " left join " + table.sName;
							if (sCurParam.length() > 0) {
								sLeftJoin += " on " + sCurParam;
							}
						} else {
							sbSql.append(table.sName);
							sbSql.append(",");
							sWhere = appendWhere(sWhere, sCurParam);
						}
					}
					String sWhereParam = propParam.getProperty(WHERE_PROPERTY);
					if (Compiler.isSet(sWhereParam)) {
						String s = sWhereParam.toLowerCase();

						// The caller's where text is rejected when it holds one of these words
						// followed by a blank or ( and not preceded by a letter. For example,
						// updated_at>1 passes, while x=1; delete from t throws.
						String[] ar = new String[] {"insert", "update", "delete", "create", "alter", "exec", "cmdshell"};
						for (int i1 = 0; i1 < ar.length; i1++) {
							int iIndex = s.indexOf(ar[i1]);
							while (iIndex > -1) {
								//keyword followed by a blank or a bracket and not preceded by a letter
								int iEnd = iIndex + ar[i1].length();
								if (iEnd < s.length() && (s.charAt(iEnd) == ' ' || s.charAt(iEnd) == '(')) {
									if (iIndex == 0 || !Character.isLetter(s.charAt(iIndex - 1))) {
										throw new HandledException("SQL injection not allowed: " + ar[i1]);
									}
								}
								iIndex = s.indexOf(ar[i1], iIndex + 1);
							}
						}
						
						sWhere = appendWhere(sWhere, sWhereParam);
					}
					
					String sSql = sbSql.toString();
					// Removes the comma left after the last inner table.
					if (sSql.endsWith(",")) {
						sSql = sSql.substring(0, sSql.length() - 1);
					}
					sSql += sLeftJoin;
					sSql += sWhere;
					
					BaseRelationalDb relDb = (BaseRelationalDb)BaseRelationalDb.getBaseRelationalDb(template.iRelationalDbPos);
					
					template.sSql = sSql;
					if (Compiler.isSet(template.sProcessor)) {
						// The processor sees the built SQL in template.sSql and may replace it or
						// fill arResult.
						BaseRelationalTemplate.getFormula(template.getId()).process(propParam, template);
					}
					
					// A result set by the processor is returned as-is, and no query runs.
					if (template.arResult == null) {
						if (Compiler.byDebugDepth > 1) {
							BaseServerLog.addLog(template.sSql);
						}
						BaseRelationalDb.QueryResult result = relDb.executeQuery(template.sSql);
						
						for (int i = 0; i < result.iRowCount; i++) {
							for (int j = 0; j < result.arColumnNames.length; j++) {
								String s = result.getAsString(j, i);
								if (Compiler.isSet(s)) {
									// Values holding a tab are quoted. Empty values write nothing
									// but keep their tab, so each line has the same column count.
									if (s.indexOf('\t') > -1) {
										s = "\"" + s + "\"";
									}
									bw.write(s);
								}
								if (j < result.arColumnNames.length - 1) {
									bw.write('\t');
								}
							}
							bw.write(Compiler.NEW_LINE);
						}
						bw.flush();
						toReturn = bout.toByteArray();
					} else {
						toReturn = template.arResult;
					}
					
					SocketProcessor.setContentType("text/plain");
				}
			}
		} else {
			toReturn = "Template not found".getBytes();
		}
		return toReturn;
	}
	
	/**
	 * The first non-empty condition starts " where ", later ones are joined with " and ", and
	 * empty ones leave the clause unchanged.
	 */
	private String appendWhere(String sOldWhere, String sNewWhere) {
		if (Compiler.isSet(sNewWhere)) {
			if (sOldWhere.length() == 0) {
				return " where " + sNewWhere;
			} else {
				return sOldWhere + " and " + sNewWhere;
			}
		}
		return sOldWhere;
	}
}
