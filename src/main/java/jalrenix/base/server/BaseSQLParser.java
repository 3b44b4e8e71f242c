/*
 * Runs a small SQL dialect against databases looked up by table name through IDatabase.Factory, or
 * sends the statement text to a remote client when a DatabaseConnection supplied one. executeQuery
 * peeks at the first word and hands the trimmed statement to a new SelectParser, InsertParser,
 * UpdateParser or DeleteParser. These parsers share the static tokenizer getNextWord, which
 * advances a one-element int array used as a cursor. UPDATE and DELETE with a WHERE clause, and
 * INSERT with a SELECT, call executeQuery again with a generated or embedded SELECT, so they also
 * pass the search permission check and the per-class check. Each write statement returns its
 * affected positions as a single iId column.
 */
package jalrenix.base.server;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.db.client.IDatabaseListener;
import sellefen.db.server.Database;
import sellefen.rmi.client.IRMIClient;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.IArrayFormatter;
import sellefen.util.QueryResult;
import sellefen.util.VectorOfIntegers;
import sellefen.util.VectorOfObjects;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * SQL syntac
 * <p><b>SELECT</b><br><br>
 * [TOP &lt;integer&gt;] [DISTINCT] 
 *   {&lt;expression&gt; [AS &lt;identifier&gt;] | &lt;table&gt;.* }[,... &lt;n&gt;] <br>
 * [FROM 
 *       { &lt;database&gt; [AS &lt;identifier&gt;]
 *       [{ &lt;inner_join&gt; | LEFT JOIN } ON &lt;expression&gt; ][...&lt;n&gt;] }[,...&lt;n&gt;] ]<br>
 * [WHERE &lt;condition&gt;] <br>
 * [ORDER BY &lt;order_by_expression&gt; [ DESC ] ][,...&lt;n&gt;]<br>
 * <br>
 * [&lt;condition&gt;]<br> : &lt;expression&gt; &lt;comparator&gt; &lt;expression&gt; <br>
 * [&lt;comparator&gt;]<br>: [!] { = | &lt; | &gt; | &lt;&gt; | IN | LIKE } <br>
 * [&lt;order_by_expression&gt;]<br> : &lt;expression&gt;<br>
 * [&lt;expression&gt;]<br> : &lt;function&gt; | &lt;table.column&gt; | &lt;constant&gt;<br>
 * [&lt;function&gt;]<br>  : COUNT | SUM | MAX | MIN
 * <br>
 * With wildcard % for LIKE
 * <p><b>INSERT INTO</b><br><br>
 * INSERT INTO &lt;table&gt;
 * (&lt;column&gt;[,...n])
 *   VALUES (&lt;value&gt;[,...n])[,...n]<br>
 * [SELECT &lt;subSELECT&gt;]
 * <p><b>UPDATE</b><br><br>
 * UPDATE &lt;table&gt;
 *   SET {&lt;columnname&gt; = &lt;value&gt; [,...n] 
 *        [WHERE &lt;search condition&gt;]]
 * <p><b>DELETE</b><br><br>
 * DELETE [*]
 *   FROM &lt;table&gt;
 *      [WHERE &lt;search condition&gt;]
 */
public final class BaseSQLParser {
  
  /**
   * Statement-kind switches that executeQuery checks before parsing; a false value makes that kind
   * of statement fail with "Not allowed". UPDATE and DELETE with WHERE, and INSERT with SELECT,
   * run an inner SELECT through executeQuery, so they also need bSearchAllowed.
   */
  private final boolean bSearchAllowed;
  private final boolean bInsertAllowed;
  private final boolean bUpdateAllwed;
  private final boolean bDeleteAllowed;
  /**
   * Maps a database's class of objects to the IDatabaseListener notified for it. When the map is
   * null, every class is allowed and no listener is used; when it is set, a class without an entry
   * is refused.
   */
  private final Hashtable htAllowedClassesWithListeners;
  /**
   * Non-null only when a DatabaseConnection was given and getRMIClient succeeded; in that case
   * every statement is forwarded instead of being parsed locally.
   */
  private final IRMIClient rmiClient;


  /**
   * All four statement kinds are allowed, no class restriction applies and there is no remote
   * client, so statements run locally.
   */
  public BaseSQLParser() { this(null); }

  /**
   * All statement kinds and classes are allowed; a non-null connection may make this instance
   * forward statements instead of parsing them.
   */
  public BaseSQLParser(DatabaseConnection dbConn) {
    this(true, true, true, true, null, dbConn);
  }
  /**
   * Restricts statement kinds and classes, but never forwards, because no connection is passed.
   */
  public BaseSQLParser( 
              boolean bSearchAllowed, 
              boolean bInsertAllowed, 
              boolean bUpdateAllwed, 
              boolean bDeleteAllowed, 
              Hashtable htAllowedClassesWithListeners) {
    this(bSearchAllowed, bInsertAllowed, bUpdateAllwed, bDeleteAllowed, htAllowedClassesWithListeners, null);
  }

  public BaseSQLParser( 
              boolean bSearchAllowed, 
              boolean bInsertAllowed, 
              boolean bUpdateAllwed, 
              boolean bDeleteAllowed, 
              Hashtable htAllowedClassesWithListeners,
              DatabaseConnection dbConn) {
    this.bSearchAllowed = bSearchAllowed;
    this.bInsertAllowed = bInsertAllowed;
    this.bUpdateAllwed = bUpdateAllwed;
    this.bDeleteAllowed = bDeleteAllowed;
    this.htAllowedClassesWithListeners = htAllowedClassesWithListeners;
    // A failure to get the remote client is reported through HandledException.onException and not
    // thrown, which leaves the parser in local mode; the temporary variable lets the final field
    // be assigned exactly once.
    IRMIClient rmiClientTemp = null;
    if (dbConn != null) {
      try {
        rmiClientTemp = dbConn.getRMIClient(this.getClass());
      } catch (Exception ex) {
        HandledException.onException(ex);
      }
    }
    this.rmiClient = rmiClientTemp;
  }

  /**
   * Runs one statement and returns its result. Text that Compiler.isSet rejects, and text whose
   * first word is none of SELECT, INSERT, UPDATE or DELETE, reaches the "Invalid SQL"
   * HandledException at the end.
   */
  public QueryResult executeQuery(String sSql) throws Exception {
    if (Compiler.isSet(sSql)) {
      if (rmiClient != null) {
        return (QueryResult) rmiClient.call(sSql);
      } else {
        // Cursor shared with the chosen parser. It starts at 0 so that the parser reads its
        // keyword itself, and after a failure it holds the position where parsing stopped, which
        // the error excerpt is built around.
        int[] arStartIndex = new int[1];
        //
        try {
          // Trimming is required here: SelectParser expects the select list to start at index 7,
          // right after "SELECT ".
          sSql = sSql.trim();
          // The keyword is peeked with a throwaway cursor so that arStartIndex stays at the start
          // of the statement.
          String sNextWord = getNextWord(sSql, new int[1]);
          //
          if (sNextWord.equalsIgnoreCase(SelectParser.SELECT)) {
            checkAllowed(bSearchAllowed, sSql);
            return new SelectParser(this).parse(sSql, arStartIndex);
          } else if (sNextWord.equalsIgnoreCase(InsertParser.INSERT)) {
            checkAllowed(bInsertAllowed, sSql);
            return new InsertParser(this).parse(sSql, arStartIndex);
          } else if (sNextWord.equalsIgnoreCase(UpdateParser.UPDATE)) {
            checkAllowed(bUpdateAllwed, sSql);
            return new UpdateParser(this).parse(sSql, arStartIndex);
          } else if (sNextWord.equalsIgnoreCase(DeleteParser.DELETE)) {
            checkAllowed(bDeleteAllowed, sSql);
            return new DeleteParser(this).parse(sSql, arStartIndex);
          }
        } catch (Exception ex) {
          // A WrappedSQLException is passed on unchanged. It is either a permission refusal or a
          // message already formatted by an inner executeQuery, for example for a subselect, so it
          // is not wrapped a second time.
          if (ex instanceof WrappedSQLException)
            throw ex;
          //
          HandledException.onException(ex);
          // Builds an excerpt around p = arStartIndex[0]. It runs from the last space at or before
          // p-10 to the first space at or after p+5, with "..." where text was cut. Example: for p
          // = 30 it runs from the last space at or before index 20 to the next space from index 35
          // on. A negative start makes lastIndexOf return -1, hence the Math.max.
          int iEndIndex = sSql.indexOf(' ', arStartIndex[0] + 5);
          int iStart = Math.max(0, sSql.lastIndexOf(' ', arStartIndex[0] - 10));
          int iEnd = Math.min(sSql.length(), iEndIndex == -1 ? sSql.length() : iEndIndex); 
          throw new WrappedSQLException("" + ex + Compiler.NEW_LINE + 
                                  "near \"" + (iStart > 0 ? "..." : "") + sSql.substring(iStart, iEnd) + 
                                  (iEnd < sSql.length() ? "..." : "") + "\"" + Compiler.NEW_LINE + 
                                  "in \"" + sSql + "\"");
        }
      }
    }
    //
    throw new HandledException("Invalid SQL: " + sSql);
  }

  /**
   * Throws WrappedSQLException so that executeQuery passes the refusal on without adding an
   * excerpt.
   */
  private void checkAllowed(boolean bAllowed, String sSql) throws WrappedSQLException {
    if (!bAllowed)
      throw new WrappedSQLException("Not allowed: " + sSql);
  }

  /**
   * Per-class check that returns the listener for db's class of objects, or null when no map was
   * configured. With a map, a class that has no listener entry is refused, so an entry in the map
   * is what allows a class.
   */
  private IDatabaseListener checkAllowed(IDatabase db, String sSql) throws WrappedSQLException {
    IDatabaseListener l = null;
    boolean bAllowed = true;
    if (htAllowedClassesWithListeners != null) {
      l = (IDatabaseListener) htAllowedClassesWithListeners.get(db.getClassOfObjects());
      bAllowed = (l != null);
    }
    //
    checkAllowed(bAllowed, sSql);
    return l;
  }

  /**
   * This Exception is needed to prevent duplicate message in printing. Only first wrapped 
   * Exception will be wrapping the given Exception.
   */
  private final static class WrappedSQLException extends HandledException {
    private WrappedSQLException(String s) {
      super(s);
    }
  }

  /**
   * Tokenizer. It skips spaces and commas from arStartIndex[0], returns the next token and leaves
   * the cursor just after it; at the end of the text it returns "". A token is a whole
   * parenthesized group with its braces, a whole quoted text with its quotes, a single < > = or !
   * when that character starts the token, or the run of characters up to the next ( , space < > =
   * or !. Commas are never returned. Example: "a<>b" yields "a", "<", ">", "b".
   */
  private final static String getNextWord(String sSql, int[] arStartIndex) throws HandledException {
    arStartIndex[0] = trimStart(sSql, arStartIndex[0]);
    int iCurIndex = arStartIndex[0];
    String sNextWord = "";
    if (iCurIndex < sSql.length()) {
      char chNextChar = sSql.charAt(iCurIndex++);
      // Only quoted text has its backslash escapes removed below; parenthesized groups keep their
      // backslashes.
      boolean bIsText = chNextChar == '"' || chNextChar == '\'';
      //
      scan: {
        // A parenthesized group is returned whole with its braces; callers strip them with
        // trimBraces.
        if (chNextChar == '(') {
          iCurIndex = getClosingIndex(iCurIndex, sSql, '(', ')');
        } else if (!bIsText) {
          // The loop reads one character past the end of the word before it tests for a delimiter,
          // and the step back below undoes that. When the delimiter is the token's first
          // character, that character is returned alone.
          while (true) {
            // end of statement reached: the word runs to the end
            if (iCurIndex >= sSql.length())
              break scan;
            if (chNextChar == '(' || chNextChar == ',' || chNextChar == ' ' ||
                chNextChar == '<' || chNextChar == '>' || chNextChar == '='  ||
                chNextChar == '!') {
              break;
            }
            //
            chNextChar = sSql.charAt(iCurIndex++);
          }
          // currentindex was incremented to much
          if (iCurIndex > arStartIndex[0] + 1)
            iCurIndex--;
        } else {
          // Quoted text runs to the matching unescaped quote and keeps both quotes.
          iCurIndex = getClosingIndex(iCurIndex, sSql, chNextChar, chNextChar);
        }
      }
      //
      sNextWord = sSql.substring(arStartIndex[0], iCurIndex);
      //
      if (bIsText) {
        // Each backslash is dropped and the character after it is kept, even another backslash,
        // because the next search starts two places on. Example: the token 'a\'b' becomes 'a'b';
        // the outer quotes stay.
        int iBackslashIndex = sNextWord.indexOf('\\');
        if (iBackslashIndex > -1) {
          int iStartIndex = 0;
          StringBuilder sb = new StringBuilder();
          while (iBackslashIndex > -1) {
            sb.append(sNextWord.substring(iStartIndex, iBackslashIndex));
            iStartIndex = iBackslashIndex + 1;
            iBackslashIndex = sNextWord.indexOf('\\', iBackslashIndex + 2);
          }
          if (iStartIndex < sNextWord.length()) {
            sb.append(sNextWord.substring(iStartIndex));
          }
          sNextWord = sb.toString();
        }
      }
      arStartIndex[0] = iCurIndex;
    }
    return sNextWord;
  }

  /**
   * Returns the index just after the character that closes a group whose opening character sits at
   * iCurIndex-1, counting nested openings and ignoring any character preceded by a backslash.
   * Inside parentheses, quoted text is skipped recursively, so braces in literals are not counted.
   * For quotes the opening and closing characters are the same, so the first unescaped quote ends
   * the text. Throws "Missing closing" when the text ends first. Example: "(a,(b))" from index 1
   * counts 2 at index 3, 0 at index 6, and returns 7.
   */
  private static int getClosingIndex(int iCurIndex, 
                                     String sSql, 
                                     char openingChar, 
                                     char closingChar) throws HandledException {
    int iOpeningBraceCount = 1;
    boolean bIsText = openingChar == '"' || openingChar == '\'';
    while (iCurIndex < sSql.length()) {
      if (iCurIndex == 0 || sSql.charAt(iCurIndex-1) != '\\') { // acount for escape characters
        if (sSql.charAt(iCurIndex) == closingChar && 
            (iCurIndex == 0 || !bIsText || sSql.charAt(iCurIndex-1) != '\\')) {
          if ((--iOpeningBraceCount) == 0) {
            iCurIndex++;
            break;
          }
        } else if (sSql.charAt(iCurIndex) == openingChar) {
          iOpeningBraceCount++;
        } else if (!bIsText && 
                   (sSql.charAt(iCurIndex) == '"' || sSql.charAt(iCurIndex) == '\'')) {
          // continue skips the increment, because the recursive call already returned the index
          // after the closing quote.
          iCurIndex = getClosingIndex(iCurIndex + 1, sSql, sSql.charAt(iCurIndex), sSql.charAt(iCurIndex));
          continue;
        }
      }
      iCurIndex++;
    }
    //
    if (iOpeningBraceCount > 0)
      throw new HandledException("Missing closing " + closingChar + " : " + sSql.substring(0, iCurIndex));
    //
    return iCurIndex;
  }

  /**
   * Skips spaces and commas, which is why the commas between list items never reach the parsers as
   * tokens.
   */
  private static int trimStart(String sSql, int iStartIndex) {
    while (iStartIndex < sSql.length() && 
        (sSql.charAt(iStartIndex) == ' ' || sSql.charAt(iStartIndex) == ','))
      iStartIndex++;
    return iStartIndex;
  }

  /**
   * When s starts with "(", keeps only the text between it and the last ")" and drops anything
   * after that brace; text without a leading brace is only trimmed. Example: "(a, b) x" becomes
   * "a, b".
   */
  private static String trimBraces(String s) throws Exception {
    if (s.startsWith("(")) {
      int iEndIndex = s.lastIndexOf(')');
      if (iEndIndex < 0)
        throw new HandledException("Missing closing brace");
      s = s.substring(1, iEndIndex);
    }
    return s.trim();
  }

  // --------------------------------------------------------------------------------
  //                                      SELECT
  // --------------------------------------------------------------------------------

  public final static class SelectParser {

    // --------------------------------------------------------------------------------
    //                                     Fields
    // --------------------------------------------------------------------------------

    public final static String SELECT = "SELECT",
           FROM = "FROM",
           WHERE = "WHERE",
           IN = "IN",
           COUNT = "COUNT", 
           ORDER = "ORDER", BY = "BY", DESC = "DESC", 
           LIKE = "LIKE", PERCENT = "%", 
           AND = "AND", OR = "OR", 
           SELECT_ALL = "*", TOP="TOP",
           AS = "AS",
           LEFT = "LEFT", JOIN = "JOIN", ON = "ON",
           SUM = "SUM", MAX = "MAX", MIN = "MIN",
           DISTINCT = "DISTINCT";

    /**
     * Owning parser, used for the per-class access check and for subselects in IN conditions.
     */
    private final BaseSQLParser parser;


    private SelectParser(BaseSQLParser parser) {
      this.parser = parser;
    }

    // --------------------------------------------------------------------------------
    //                                    Methods
    // --------------------------------------------------------------------------------

    private QueryResult parse(String sSql, int[] arStartIndex) throws Exception {
      // Parses in two passes. The first reads the text after " FROM " (tables, joins, WHERE and
      // ORDER BY), so that tables and aliases are known before the second pass reads the select
      // list between SELECT and FROM. FROM is found by a case-insensitive search for the literal "
      // FROM ", so it needs single spaces on both sides and is taken at its first such occurrence.
      // iTopCount -1 means no row limit.
      int iTopCount = -1;
      VectorOfObjects vecFieldDesc = new VectorOfObjects();
      // Per-table search hashtables filled from WHERE; a table without an entry later gets all its
      // existing positions.
      Hashtable htTablenameWithSearchHashtable = new Hashtable();
      // First table, then joined table, then a list of Join conditions in the order they were
      // written in ON or WHERE. reorgJoins later turns this into a tree rooted at the first table.
      Hashtable htTablenameWithJoin = new Hashtable();
      VectorOfObjects vecOrderBy = new VectorOfObjects();
      // Column names and aliases already resolved to a FieldDescription, so a later unqualified
      // use of the same name maps to the same column.
      Hashtable htNameToColumn = new Hashtable();
      int iIndexOfFrom = sSql.toUpperCase().indexOf(" " + FROM + " ");
      String sFirstTableName = null, sLastTableName = null;
      // Maps each table name or alias used in the statement to its IDatabase.
      Hashtable htTablenameWithDatabase = new Hashtable();
      //
      if (iIndexOfFrom > 0) {
        arStartIndex[0] = iIndexOfFrom + (" " + FROM + " ").length();
        //
        String sNextWord = getNextWord(sSql, arStartIndex);
        // bAliasPossible is true when the previous table name was followed by a space and then by
        // something other than a comma, so the current word may be its alias. sTableNameForAlias
        // holds that table until the alias arrives.
        boolean bAliasPossible = false;
        String sTableNameForAlias = null;
        boolean bIsLeftJoin = false;
        while (sNextWord.length() > 0) {
          // isOrderBy consumes BY when it returns true, so the cursor is then on the first ORDER
          // BY expression.
          boolean bIsOrderBy = isOrderBy(sNextWord, sSql, arStartIndex);
          // WHERE or ORDER BY ends the table list. Everything up to the end of the statement is
          // parsed inside this branch, and the break below then leaves the outer loop.
          if (sNextWord.equalsIgnoreCase(WHERE) || bIsOrderBy) {
            if (!bIsOrderBy) {
              sNextWord = getNextWord(sSql, arStartIndex);
            }
            while (sNextWord.length() > 0) {
              // Each ORDER BY entry is an expression, optionally followed by DESC; entries run to
              // the end of the statement.
              if (bIsOrderBy) {
                sNextWord = getNextWord(sSql, arStartIndex);
                while (sNextWord.length() > 0) {
                  OrderBy o = new OrderBy();
                  o.fd = new FieldDescription(sNextWord, sFirstTableName, htTablenameWithDatabase, htNameToColumn);
                  //
                  sNextWord = getNextWord(sSql, arStartIndex);
                  if (sNextWord.equalsIgnoreCase(DESC)) {
                    o.bDesc = true;
                    sNextWord = getNextWord(sSql, arStartIndex);
                  }
                  //
                  vecOrderBy.addElement(o);
                }
                break;
              } else {
                // Each call consumes one condition, which may start with AND or OR or be a
                // parenthesized group. A condition between fields of two tables is recorded as a
                // join, not as a search.
                fillCondition(sSql, 
                              arStartIndex, 
                              sNextWord, 
                              sFirstTableName, 
                              htTablenameWithDatabase, 
                              htNameToColumn,
                              htTablenameWithJoin,
                              htTablenameWithSearchHashtable, 
                              null);
                
                sNextWord = getNextWord(sSql, arStartIndex);
                bIsOrderBy = isOrderBy(sNextWord, sSql, arStartIndex);
              }
            }
            break;
          }
          boolean bCurAliasPossible = false;
          boolean bCurIsLeftJoin = false;
          // LEFT counts only when JOIN follows it. bIsLeftJoin keeps its value until the next
          // JOIN, so it applies to the ON condition after that JOIN.
          if (sNextWord.equalsIgnoreCase(LEFT)) {
            bCurIsLeftJoin = true;
            sNextWord = getNextWord(sSql, arStartIndex);
          }
          // After JOIN, the next word is always read as a table name, never as an alias.
          if (sNextWord.equalsIgnoreCase(JOIN)) {
            sNextWord = getNextWord(sSql, arStartIndex);
            bAliasPossible = false;
            bIsLeftJoin = bCurIsLeftJoin;
          }
          // The ON condition must be a join that links the table just named with a different
          // table. It is refused when fillCondition returned no join, when neither side is the
          // last table, or when both sides are.
          if (sNextWord.equalsIgnoreCase(ON)) {
            sNextWord = getNextWord(sSql, arStartIndex);
            Join join = fillCondition(sSql, 
                                      arStartIndex, 
                                      sNextWord, 
                                      sFirstTableName, 
                                      htTablenameWithDatabase, 
                                      htNameToColumn,
                                      htTablenameWithJoin,
                                      htTablenameWithSearchHashtable, 
                                      null);
            if (join == null || 
                !(join.fd1.sTableName.equals(sLastTableName) || join.fd2.sTableName.equals(sLastTableName)) ||
                (join.fd1.sTableName.equals(sLastTableName) && join.fd2.sTableName.equals(sLastTableName)))
              throw new HandledException("Invalid join");
            join.bIsLeftJoin = bIsLeftJoin;
          } else if (bAliasPossible) {
            if (sTableNameForAlias != null) {
              htTablenameWithDatabase.put(sNextWord, htTablenameWithDatabase.remove(sTableNameForAlias));
              // An identity comparison is enough here, because both variables were assigned the
              // same sTablename object when the table was registered.
              if (sFirstTableName == sTableNameForAlias)
                sFirstTableName = sNextWord;
              sLastTableName = sNextWord;
              sTableNameForAlias = null;
            }
          } else {
            // A plain word is a table name, resolved through IDatabase.Factory. The following word
            // is peeked to look for AS, and the cursor is restored when it is not AS.
            IDatabase db = IDatabase.Factory.getDatabase(sNextWord);
            String sTablename = sNextWord;
            bCurAliasPossible = isAliasPossible(sSql, arStartIndex[0]);
            int iOriginalStartIndex = arStartIndex[0];
            sNextWord = getNextWord(sSql, arStartIndex);
            if (sNextWord.equalsIgnoreCase(AS)) {
              sNextWord = getNextWord(sSql, arStartIndex);
              if (sNextWord.trim().length() == 0)
                throw new HandledException("Empty table name");
              sTablename = sNextWord;
            } else {
              arStartIndex[0] = iOriginalStartIndex;
              // An implicit alias is expected only when a non-comma word follows after a space and
              // the name is not registered yet.
              if (bCurAliasPossible && !htTablenameWithDatabase.containsKey(sTablename)) {
                sTableNameForAlias = sTablename;
              }
            }
            htTablenameWithDatabase.put(sTablename, db);
            if (sFirstTableName == null)
              sFirstTableName = sTablename;
            sLastTableName = sTablename;
          }
          bAliasPossible = bCurAliasPossible;
          sNextWord = getNextWord(sSql, arStartIndex);
        }
        //
        arStartIndex[0] = SELECT.length() + 1;
        //
        String sNextField = getNextWord(sSql, arStartIndex);
        FieldDescription lastFd = null;
        if (sNextField.equalsIgnoreCase(TOP)) {
          // TOP takes an integer. For other text Integer.parseInt throws NumberFormatException,
          // which executeQuery wraps together with the excerpt.
          iTopCount = Integer.parseInt(getNextWord(sSql, arStartIndex));
          sNextField = getNextWord(sSql, arStartIndex);
        }
        boolean bIsDistinct = false;
        if (sNextField.equalsIgnoreCase(DISTINCT)) {
          bIsDistinct = true;
          sNextField = getNextWord(sSql, arStartIndex);
        }
        //
        boolean bHasUnagregatedField = false;
        boolean bFieldAliasPossible = false;
        // A token is processed only when the cursor after reading it is at or before the space
        // before FROM, so FROM itself is read but never processed. Example: in "SELECT a FROM t"
        // that space is at 8; after "a" the cursor is 8 < 9, and after "FROM" it is 13.
        while (arStartIndex[0] < (iIndexOfFrom + 1)) {
          boolean bCurAliasPossible = false;
          if (sNextField.equalsIgnoreCase(AS)) {
            // AS names the previous field. The alias is also stored in htNameToColumn, so a later
            // unqualified use of the alias resolves to the same column.
            lastFd.sAlias = getNextWord(sSql, arStartIndex);
            htNameToColumn.put(lastFd.sAlias, lastFd);
          } else if (sNextField.endsWith(SELECT_ALL)) {
            VectorOfObjects vecCurTablenames = new VectorOfObjects();
            int iPointIndex = sNextField.indexOf('.');
            if (iPointIndex <= -1) {
              Enumeration e = htTablenameWithDatabase.keys();
              while (e.hasMoreElements()) {
                vecCurTablenames.addElement(e.nextElement());
              } 
            } else {
              vecCurTablenames.addElement(sNextField.substring(0, iPointIndex));
            }
            //
            for (int i=0; i<vecCurTablenames.size(); i++) {
              String sCurTablename = (String) vecCurTablenames.elementAt(i);
              IDatabase curDb = (IDatabase) htTablenameWithDatabase.get(sCurTablename);
              String sPrefix = sCurTablename + '.';
              Field[] arFields = curDb.getClassOfObjects().getDeclaredFields();
              for (int j=0; j<arFields.length; j++) {
                if (Compiler.fieldIsSaveable(arFields[j])) {
                  vecFieldDesc.addElement(new FieldDescription(sPrefix + arFields[j].getName(),
                                                sFirstTableName,
                                                htTablenameWithDatabase,
                                                htNameToColumn));
                }
              }
              vecFieldDesc.addElement(new FieldDescription(sPrefix + "iCreatorUserPos",
                                            sFirstTableName,
                                            htTablenameWithDatabase,
                                            htNameToColumn));
              vecFieldDesc.addElement(new FieldDescription(sPrefix + "iCreationDate",
                                            sFirstTableName,
                                            htTablenameWithDatabase,
                                            htNameToColumn));
              vecFieldDesc.addElement(new FieldDescription(sPrefix + "iLastChangedUserPos",
                                            sFirstTableName,
                                            htTablenameWithDatabase,
                                            htNameToColumn));
              vecFieldDesc.addElement(new FieldDescription(sPrefix + "iLastChangedDate",
                                            sFirstTableName,
                                            htTablenameWithDatabase,
                                            htNameToColumn));
              vecFieldDesc.addElement(new FieldDescription(sPrefix + "iParentPos",
                                            sFirstTableName,
                                            htTablenameWithDatabase,
                                            htNameToColumn));
              vecFieldDesc.addElement(new FieldDescription(sPrefix + "iId",
                                            sFirstTableName,
                                            htTablenameWithDatabase,
                                            htNameToColumn));
            }
            // A star counts as an unaggregated field, so the result is not cut to one row.
            bHasUnagregatedField = true;
          } else if (bFieldAliasPossible) {
            lastFd.sAlias = sNextField;
            htNameToColumn.put(lastFd.sAlias, lastFd);
          } else {
            // Aggregate: the function name is followed by its argument token, usually "(column)",
            // whose braces FieldDescription strips. Aggregates leave bHasUnagregatedField
            // unchanged.
            if (sNextField.equalsIgnoreCase(COUNT) || 
                sNextField.equalsIgnoreCase(SUM)   ||
                sNextField.equalsIgnoreCase(MAX)   ||
                sNextField.equalsIgnoreCase(MIN))  {
              String sFunction = sNextField;
              lastFd = new FieldDescription(getNextWord(sSql, arStartIndex), 
                                            sFirstTableName, 
                                            htTablenameWithDatabase, 
                                            htNameToColumn);
              lastFd.sFunction = sFunction;
              vecFieldDesc.addElement(lastFd);
            } else {
              lastFd = new FieldDescription(sNextField, 
                                            sFirstTableName, 
                                            htTablenameWithDatabase, 
                                            htNameToColumn);
              vecFieldDesc.addElement(lastFd);
              bHasUnagregatedField = true;
            }
            // Only plain fields and aggregates can take an alias without AS. After AS, an alias or
            // a star, the flag resets to false.
            bCurAliasPossible = isAliasPossible(sSql, arStartIndex[0]);
          }
          bFieldAliasPossible = bCurAliasPossible;
          sNextField = getNextWord(sSql, arStartIndex);
        }
        // Search
        Hashtable htTablenameWithIds = new Hashtable();
        Enumeration e = htTablenameWithSearchHashtable.keys();
        while (e.hasMoreElements()) {
          String sTablename = (String) e.nextElement();
          Hashtable curHt = (Hashtable) htTablenameWithSearchHashtable.get(sTablename);
          IDatabase curDb = (IDatabase) htTablenameWithDatabase.get(sTablename);
          int[] arPos = curDb.search(curHt);
          htTablenameWithIds.put(sTablename, arPos);
        }
        // Join - prepare
        Hashtable htProcessedTablenames = new Hashtable();
        Hashtable htNewJoins = new Hashtable();
        // Rewrites the joins into a tree rooted at the first table. In every Join, fd1 then
        // belongs to the table nearer the root and fd2 to the table it pulls in.
        reorgJoins(sFirstTableName, htTablenameWithJoin, htNewJoins, new Hashtable());
        htTablenameWithJoin = htNewJoins;
        // Join - process
        boolean bRemoved = 
            fillJoinedPosRecursively(
                sFirstTableName, 
                htTablenameWithDatabase, 
                htTablenameWithIds, 
                htTablenameWithJoin, 
                htProcessedTablenames,
                arStartIndex);
        // are all tables joined?
        Enumeration eTables = htTablenameWithDatabase.keys();
        // Every table of the FROM list must be reachable from the first table through joins;
        // otherwise its rows could not be aligned.
        while (eTables.hasMoreElements()) {
          String sTablename = (String) eTables.nextElement();
          if (!htProcessedTablenames.containsKey(sTablename)) {
            throw new HandledException("Missing join for " + sTablename);
          }
        }
        // purge
        if (bRemoved) {
          int[] arFirstPos = getIds(sFirstTableName, htTablenameWithDatabase, htTablenameWithIds);
          VectorOfIntegers vecValidIndexes = new VectorOfIntegers();
          for (int i=0; i<arFirstPos.length; i++) 
            if (arFirstPos[i] > 0)
              vecValidIndexes.add(i);
          //
          applyValidIndexes(vecValidIndexes.getArray(), htTablenameWithIds);
        }
        // check access and notify listeners
        Enumeration eIdTables = htTablenameWithIds.keys();
        while (eIdTables.hasMoreElements()) {
          String sIdTablename = (String) eIdTables.nextElement();
          IDatabase curDb = (IDatabase) htTablenameWithDatabase.get(sIdTablename);
          IDatabaseListener l = parser.checkAllowed(curDb, sSql);
          //
          int[] arPos = (int[]) htTablenameWithIds.get(sIdTablename);
          if (l != null)
            l.gettingObjects(arPos);
        }
        // order by
        if (!bHasUnagregatedField)
          iTopCount = 1;
        // DISTINCT replaces any ORDER BY with an ascending sort on every selected field, which
        // brings equal rows next to each other for the duplicate removal further down.
        if (bIsDistinct) {
          vecOrderBy.clear();
          for (int i=0; i<vecFieldDesc.size(); i++) {
            OrderBy o = new OrderBy();
            o.fd = (FieldDescription) vecFieldDesc.elementAt(i);
            vecOrderBy.addElement(o);
          }
        } else {
          // Keys are applied from last to first, and a descending key is applied by reversing its
          // sorted order. That reversal also reverses the ties arranged by the keys applied before
          // it, so flipping every later key once per earlier DESC key cancels the effect. Example:
          // "ORDER BY a DESC, b" turns b descending, so after the reversed sort on a, ties in a
          // have b ascending.
          for (int i=vecOrderBy.size()-1; i>-1; i--) {
            OrderBy curOrder = (OrderBy) vecOrderBy.elementAt(i);
            if (curOrder.bDesc) {
              for (int j=i+1; j<vecOrderBy.size(); j++) {
                OrderBy o = (OrderBy) vecOrderBy.elementAt(j);
                o.bDesc = !o.bDesc;
              }
            }
          }
        }
        // Each key computes one permutation from its own table's positions and applies it to every
        // table's array, which keeps the rows aligned. The permutation gives each element's target
        // index.
        for (int i=vecOrderBy.size()-1; i>-1; i--) {
          OrderBy curOrder = (OrderBy) vecOrderBy.elementAt(i);
          int[] arCurPos = getIds(curOrder.fd.sTableName, htTablenameWithDatabase, htTablenameWithIds);
          //
          int[] arSortedIndexes = curOrder.fd.col.getSortedIndexes(arCurPos);
          if (curOrder.bDesc) {
            // Descending order maps target t to n-1-t. Example: with 3 rows, targets 0,1,2 become
            // 2,1,0.
            for (int j=0; j<arSortedIndexes.length; j++)
              arSortedIndexes[j] = arSortedIndexes.length - 1 - arSortedIndexes[j];
          }
          //
          Enumeration eSorted = htTablenameWithIds.keys();
          while (eSorted.hasMoreElements()) {
            String sCurTablename = (String) eSorted.nextElement();
            //
            arCurPos = (int[]) htTablenameWithIds.get(sCurTablename);
            int[] arTemp = new int[arCurPos.length];
            for (int j=0; j<arSortedIndexes.length; j++) {
              arTemp[arSortedIndexes[j]] = arCurPos[j]; 
            }
            htTablenameWithIds.put(sCurTablename, arTemp);
          }
        }
        //
        int[] arBasePos = getIds(sFirstTableName, htTablenameWithDatabase, htTablenameWithIds);
        // Rows are now sorted on all selected fields, so a row is kept when it is the first row or
        // differs from the row before it in at least one field.
        if (bIsDistinct && arBasePos.length > 0) {
          VectorOfIntegers vecValidIndexes = new VectorOfIntegers();
          FieldDescription[] arFd = new FieldDescription[vecFieldDesc.size()];
          int[][] arIds = new int[arFd.length][];
          for (int i=0; i<arFd.length; i++) {
            arFd[i] = (FieldDescription) vecFieldDesc.elementAt(i);
            arIds[i] = getIds(arFd[i].sTableName, htTablenameWithDatabase, htTablenameWithIds);
          }
          vecValidIndexes.add(0);
          for (int i=1; i<arBasePos.length; i++) {
            for (int j=0; j<vecFieldDesc.size(); j++) {
              if (arFd[j].col.compare(arIds[j][i], arIds[j][i-1]) != 0) {
                vecValidIndexes.add(i);
                break;
              }
            }
          }
          applyValidIndexes(vecValidIndexes.getArray(), htTablenameWithIds);
          arBasePos = getIds(sFirstTableName, htTablenameWithDatabase, htTablenameWithIds);
        }
        // Create QueryResult
        QueryResult res = new QueryResult();
        // TOP caps the row count, and iTopCount -1 means no cap. Example: 10 rows with TOP 3 give
        // 3 rows; with TOP 20 they still give 10.
        res.iRowCount = arBasePos.length;
        if (arBasePos.length > iTopCount && iTopCount > -1)
          res.iRowCount = iTopCount;
        // apply select
        res.arColumnNames = new String[vecFieldDesc.size()];
        res.arColumnValues = new Object[vecFieldDesc.size()];
        res.arFormatter = new IArrayFormatter[vecFieldDesc.size()];
        // A repeated column name gets its table name and an underscore as a prefix. Prefixed names
        // are not recorded in htUsedNames.
        Hashtable htUsedNames = new Hashtable();
        for (int i=0; i<vecFieldDesc.size(); i++) {
          FieldDescription desc = (FieldDescription) vecFieldDesc.elementAt(i);
          res.arColumnNames[i] = Compiler.isSet(desc.sAlias) ? desc.sAlias : desc.col.getFieldName();
          //
          if (htUsedNames.containsKey(res.arColumnNames[i]))
            res.arColumnNames[i] = desc.sTableName + '_' + res.arColumnNames[i]; 
          else
            htUsedNames.put(res.arColumnNames[i], "");
          //
          int[] arCurPos = (int[]) htTablenameWithIds.get(desc.sTableName);
          int[] arPosForValues = arCurPos;
          // Plain values are cut to the row count. The aggregates below still read the full
          // arCurPos, so TOP does not change the figure they compute.
          if (arCurPos.length > res.iRowCount) {
            arPosForValues = new int[res.iRowCount];
            System.arraycopy(arCurPos, 0, arPosForValues, 0, arPosForValues.length);
          }
          //
          res.arFormatter[i] = desc.col;
          res.arColumnValues[i] = desc.col.getArrayFromPositions(arPosForValues);
          if (Compiler.isSet(desc.sFunction) && res.iRowCount > 0) {
            // COUNT ignores its column and repeats the total number of rows, counted before the
            // TOP cap, on every result row.
            if (desc.sFunction.equalsIgnoreCase(COUNT)) {
              int[] arCount = new int[res.iRowCount];
              for (int j=0; j<arCount.length; j++)
                 arCount[j] = arBasePos.length;
              res.arColumnValues[i] = arCount;
            } else if (desc.sFunction.equalsIgnoreCase(SUM)) {
              double[] arSum = new double[res.iRowCount];
              double dSum = desc.col.getSum(arCurPos);
              for (int j=0; j<arSum.length; j++)
                 arSum[j] = dSum;
              res.arColumnValues[i] = arSum;
            } else if (desc.sFunction.equalsIgnoreCase(MAX)) {
              // MAX and MIN keep the index of the current extreme row and replace it only when
              // isGreater or isSmaller reports a row beyond it. That row's value is repeated on
              // every result row.
              int iIndex = 0;
              for (int j=1; j<arCurPos.length; j++)
                if (desc.col.isGreater(arCurPos[j], desc.col, arCurPos[iIndex]))
                  iIndex = j;
              int[] arTempPos = new int[res.iRowCount];
              for (int j=0; j<arTempPos.length; j++)
                 arTempPos[j] = arCurPos[iIndex];
              res.arColumnValues[i] = desc.col.getArrayFromPositions(arTempPos);
            } else if (desc.sFunction.equalsIgnoreCase(MIN)) {
              int iIndex = 0;
              for (int j=1; j<arCurPos.length; j++)
                if (desc.col.isSmaller(arCurPos[j], desc.col, arCurPos[iIndex]))
                  iIndex = j;
              int[] arTempPos = new int[res.iRowCount];
              for (int j=0; j<arTempPos.length; j++)
                 arTempPos[j] = arCurPos[iIndex];
              res.arColumnValues[i] = desc.col.getArrayFromPositions(arTempPos);
            }
          }
          // Any selected column whose field name is sPassword has each set value replaced by
          // "xxxxxx" before the result is returned. The cast expects this column to yield a String
          // array.
          if (desc.col.getFieldName().equals("sPassword")) {
            String[] arPass = (String[]) res.arColumnValues[i];
            for (int j=0; j<arPass.length; j++) {
              if (Compiler.isSet(arPass[j]))
                arPass[j] = "xxxxxx";
            }
          }
        }
        return res;
      }
      //
      arStartIndex[0] = sSql.length();
      throw new HandledException(FROM + " not found.");
    }

    /**
     * Keeps, in every table's array, only the given row indexes in the given order, so all arrays
     * shrink together. Example: [5,0,7] with indexes [0,2] becomes [5,7].
     */
    private void applyValidIndexes(int[] arValidIndexes, Hashtable htTablenameWithIds) {
      Enumeration e = htTablenameWithIds.keys();
      while (e.hasMoreElements()) {
        String sTablename = (String) e.nextElement();
        int[] arOldPos = (int[]) htTablenameWithIds.get(sTablename);
        int[] arNewPos = new int[arValidIndexes.length];
        for (int i=0; i<arNewPos.length; i++)
          arNewPos[i] = arOldPos[arValidIndexes[i]];
        htTablenameWithIds.put(sTablename, arNewPos);
      }
    }

    /**
     * True when the character at iStartIndex is a space and the first non-space character after it
     * is not a comma; false at the end of the text. Example: after "t" this is true in "t x" and
     * false in "t, x" and in "t ,x".
     */
    private boolean isAliasPossible(String sSql, int iStartIndex) {
      if (iStartIndex < sSql.length() && sSql.charAt(iStartIndex) == ' ') {
        iStartIndex++;
        while (iStartIndex < sSql.length()) {
          if (sSql.charAt(iStartIndex) != ' ') {  
            if (sSql.charAt(iStartIndex) != ',')
              return true;
            else
              return false;
          }
          iStartIndex++;
        }
      }
      return false;
    }

    /**
     * Builds htNewTablenameWithJoin as a tree from sTablename outwards. Each old join that touches
     * the current table is moved over, with fd1 and fd2 swapped when the current table was on its
     * right side, and the tables it reaches are processed recursively. Moved entries are removed
     * from the old map, so each join is moved only once, and htProcessed stops cycles.
     */
    private void reorgJoins(String sTablename, 
                            Hashtable htOldTablenameWithJoin, 
                            Hashtable htNewTablenameWithJoin,
                            Hashtable htProcessed) {
      if (!htProcessed.containsKey(sTablename)) {
        htProcessed.put(sTablename, sTablename);
        Hashtable htToReorg = new Hashtable();
        // prepare
        Enumeration eTable = htOldTablenameWithJoin.keys();
        while (eTable.hasMoreElements()) {
          String sCurTable = (String) eTable.nextElement();
          Hashtable htJoinedTables = (Hashtable) htOldTablenameWithJoin.get(sCurTable);
          if (htJoinedTables != null && htJoinedTables.size() > 0) {
            boolean bOwnTable = sCurTable.equals(sTablename);
            Enumeration eVec = htJoinedTables.keys();
            while (eVec.hasMoreElements()) {
              String sCurJoinedTable = (String) eVec.nextElement();
              if (bOwnTable || sCurJoinedTable.equals(sTablename)) {
                VectorOfObjects vec = (VectorOfObjects) htJoinedTables.get(sCurJoinedTable);
                if (vec != null) {
                  htJoinedTables.remove(sCurJoinedTable);
                  for (int i=0; i<vec.size(); i++) {
                    Join oldJoin = (Join) vec.elementAt(i);
                    Join newJoin = 
                        (bOwnTable ? oldJoin : new Join(oldJoin.fd2, oldJoin.fd1, oldJoin.iIndex, oldJoin.bIsLeftJoin))
                        .add(htNewTablenameWithJoin);
                    htToReorg.put(newJoin.fd2.sTableName, "");
                  }
                }
              }
            }
          }
        }
        //
        Enumeration e = htToReorg.keys();
        while (e.hasMoreElements()) {
          reorgJoins((String) e.nextElement(),
                    htOldTablenameWithJoin, 
                    htNewTablenameWithJoin,
                    htProcessed);
        }
      }
    }

    /**
     * For each not yet processed table joined to sTablename, computes an array aligned with this
     * table's rows. Each entry is the position of a joined row whose join columns equal this row's
     * columns, or 0. Both sides are sorted on the join columns and merged in one pass. Each own
     * row takes the first matching joined row, so rows are never multiplied. The method then
     * recurses, and for an inner join it zeroes own rows whose joined entry is 0, returning true
     * when it did.
     */
    private boolean fillJoinedPosRecursively(String sTablename, 
                                           Hashtable htTablenameWithDatabase,
                                           Hashtable htTablenameWithIds,
                                           Hashtable htTablenameWithJoin,
                                           Hashtable htProcessedNames,
                                           int[] arStartIndex) 
                                           throws Exception {
      boolean bRemoved = false;
      htProcessedNames.put(sTablename, sTablename);
      Hashtable htJoinedTables = (Hashtable) htTablenameWithJoin.get(sTablename);
      if (htJoinedTables != null) {
        // This is the array stored in htTablenameWithIds, so zeroing its entries below changes it
        // in place. A parent call sees those zeros after its recursive call and zeroes its own
        // rows, which carries inner-join misses up to the first table even though the recursive
        // return value is not used.
        int[] arOriginalOwnIds = getIds(sTablename, htTablenameWithDatabase, htTablenameWithIds);
        //
        Enumeration e = htJoinedTables.keys();
        while (e.hasMoreElements()) {
          String sJoinedTable = (String) e.nextElement();
          if (!htProcessedNames.containsKey(sJoinedTable)) {
            VectorOfObjects vecJoins = (VectorOfObjects) htJoinedTables.get(sJoinedTable);
            int[] arOldJoinedIds = getIds(sJoinedTable, htTablenameWithDatabase, htTablenameWithIds);
            int[] arSortedIndexes = null;
            boolean bLeftJoin = false;
            int[] arSortedIds = arOriginalOwnIds;
            // Sorts own and joined positions once per join condition, in list order.
            // arSortedIndexes accumulates the combined target index of each original own row, so
            // results can be mapped back later. Example: first targets [2,0,1], then targets
            // [1,2,0] applied to them give [0,1,2].
            for (int i=0; i<vecJoins.size(); i++) {
              Join curJoin = (Join) vecJoins.elementAt(i);
              if (curJoin.bIsLeftJoin)
                bLeftJoin = true;
              //
              int[] arCurSortedIndexes = curJoin.fd1.col.getSortedIndexes(arSortedIds);
              //
              if (i > 0) {
                for (int j=0; j<arCurSortedIndexes.length; j++) {
                  arSortedIndexes[j] = arCurSortedIndexes[arSortedIndexes[j]];
                }
              } else {
                arSortedIndexes = arCurSortedIndexes;
              }
              arSortedIds = getSortedPos(arSortedIds, arCurSortedIndexes);
              arOldJoinedIds = getSortedPos(arOldJoinedIds, curJoin.fd2.col.getSortedIndexes(arOldJoinedIds));
            }
            int iJoinedCounter = 0;
            int[] arNewJoinedIds = new int[arSortedIds.length];
            // Merge step. For own row i, joined entries are skipped while the own value is
            // greater, comparing conditions from the last one sorted down to the first. A smaller
            // own value ends the search for this row, and equality on every condition records a
            // match. iJoinedCounter never moves back, and a match does not advance it, so equal
            // own rows can match the same joined row.
            for (int i=0; i<arSortedIds.length; i++) {
              matching:
              while (iJoinedCounter < arOldJoinedIds.length) {
                for (int j=vecJoins.size()-1; j>-1; j--) {
                  Join join = (Join) vecJoins.elementAt(j);
                  try {
                    if (join.fd1.col.isGreater(arSortedIds[i], join.fd2.col, 
                                               arOldJoinedIds[iJoinedCounter])) {
                      iJoinedCounter++;
                      continue matching;
                    } else if (join.fd1.col.isSmaller(arSortedIds[i], join.fd2.col, 
                                               arOldJoinedIds[iJoinedCounter])) 
                      break;
                  } catch (Exception ex) {
                    // Moves the cursor to the join's comparator so that the excerpt in
                    // executeQuery points at the failing condition.
                    arStartIndex[0] = join.iIndex; // Position of exception in Join
                    throw ex;
                  }
                  if (j == 0) {
                    arNewJoinedIds[i] = arOldJoinedIds[iJoinedCounter];
                    break;
                  }
                }
                break;
              }
            }
            //
            for (int i=0; i<arNewJoinedIds.length; i++) {
              arSortedIds[i] = arNewJoinedIds[arSortedIndexes[i]];
            }
            htTablenameWithIds.put(sJoinedTable, arSortedIds);
            //
            fillJoinedPosRecursively(sJoinedTable, 
                                     htTablenameWithDatabase,
                                     htTablenameWithIds,
                                     htTablenameWithJoin, 
                                     htProcessedNames,
                                     arStartIndex);
            //
            if (!bLeftJoin) {
              for (int i=0; i<arSortedIds.length; i++) {
                if (arSortedIds[i] == 0) {
                  arOriginalOwnIds[i] = 0;
                  bRemoved = true;
                }
              }
            }
          }
        }
      }
      return bRemoved;
    }

    /**
     * Returns the table's current position array. When the table has none yet, all existing
     * positions are stored first, so later calls return the same array object.
     */
    private int[] getIds(String sTablename, 
                         Hashtable htTablenameWithDatabase, 
                         Hashtable htTablenameWithIds) throws Exception {
      int[] arIds = (int[]) htTablenameWithIds.get(sTablename);
      if (arIds == null) {
        arIds = ((IDatabase) htTablenameWithDatabase.get(sTablename)).getExistingPositions();
        htTablenameWithIds.put(sTablename, arIds);
      }
      return arIds;
    }

    /**
     * Places each position at its target index. Example: positions [10,20,30] with targets [2,0,1]
     * give [20,30,10].
     */
    private int[] getSortedPos(int[] arPos, int[] arSortedIndexes) {
      int[] arTemp = new int[arPos.length];
      for (int i=0; i<arPos.length; i++) {
        arTemp[arSortedIndexes[i]] = arPos[i]; 
      }
      return arTemp;
    }

    /**
     * Returns true for ORDER followed by BY and leaves the cursor after BY. Otherwise the cursor
     * is restored, so the word after ORDER is not lost.
     */
    private boolean isOrderBy(String sNextWord, String sSql, int[] arStartIndex) throws Exception {
      if (sNextWord.equalsIgnoreCase(ORDER)) {
        int iStartIndex = arStartIndex[0];
        String sTemp = getNextWord(sSql, arStartIndex);
        if (sTemp.equalsIgnoreCase(BY)) {
          return true;
        } else {
          arStartIndex[0] = iStartIndex;
        }
      }
      return false;
    }

    /**
     * Parses one condition starting at sNextWord. A leading OR or AND sets bWithOr for
     * DatabaseConnection.addCriteria. Values go into the table's search hashtable under the key
     * from DatabaseConnection.getFreeKey, and a criterion text such as "key =" or "key !=" refers
     * to that key. At top level, where htTablenameWithCriteria is null, the criterion is added to
     * the search hashtable; inside a group it is combined into the group's per-table text. Returns
     * the Join for a cross-table field comparison, or for a group the value from its last
     * condition, otherwise null.
     */
    private Join fillCondition(String sSql, 
                               int[] arStartIndex, 
                               String sNextWord,
                               String sFirstTableName,
                               Hashtable htTablenameToDatabase,
                               Hashtable htNameToColumn,
                               Hashtable htTablenameWithJoin,
                               Hashtable htTablenameWithSearchHashtable,
                               Hashtable htTablenameWithCriteria) throws Exception {
      Join toReturn = null;
      boolean bWithOr = false;
      if (sNextWord.equalsIgnoreCase(OR) || sNextWord.equalsIgnoreCase(AND)) {
        bWithOr = sNextWord.equalsIgnoreCase(OR);
        sNextWord = getNextWord(sSql, arStartIndex);
      } 
      // A parenthesized group is parsed recursively from its inner text with a fresh cursor,
      // collecting one criteria text per table. That text is then combined into the enclosing
      // level using this condition's AND or OR. The outer cursor stays just after the whole group,
      // so an error inside the group is shown at that position.
      if (sNextWord.startsWith("(")) {
        arStartIndex = new int[1];
        sSql = sNextWord.substring(1, sNextWord.lastIndexOf(')'));
        //
        sNextWord = getNextWord(sSql, arStartIndex);
        Hashtable htCurCriteria = new Hashtable();
        while (sNextWord.length() > 0) {
          toReturn = 
            fillCondition(sSql, 
                          arStartIndex, 
                          sNextWord, 
                          sFirstTableName, 
                          htTablenameToDatabase, 
                          htNameToColumn, 
                          htTablenameWithJoin,
                          htTablenameWithSearchHashtable,
                          htCurCriteria);
          sNextWord = getNextWord(sSql, arStartIndex);
        }
        //
        Enumeration e = htCurCriteria.keys();
        while (e.hasMoreElements()) {
          String sTablename = (String) e.nextElement();
          String sNewCriteria = (String) htCurCriteria.get(sTablename);
          if (htTablenameWithCriteria == null) {
            DatabaseConnection.addCriteria(
                (Hashtable) htTablenameWithSearchHashtable.get(sTablename), 
                sNewCriteria,  
                bWithOr);
          } else {
            htTablenameWithCriteria.put(sTablename, 
                            DatabaseConnection.addCriteria(
                               (String) htTablenameWithCriteria.get(sTablename), 
                               sNewCriteria,  
                               bWithOr));
          }
        }
        //
        return toReturn;
      } else {
        FieldDescription fd = new FieldDescription(sNextWord, 
                                                   sFirstTableName, 
                                                   htTablenameToDatabase, 
                                                   htNameToColumn);
        String sComparator = getNextWord(sSql, arStartIndex);
        // Position after the comparator, stored in a field-to-field Join for error excerpts.
        int iComparatorIndex = arStartIndex[0];
        boolean bReverse = false;
        // Each "!" toggles negation, so "! !=" means a plain "=". A "<" followed by ">" is read as
        // a negated "=".
        while (sComparator.equals("!")) {
          bReverse = !bReverse;
          sComparator = getNextWord(sSql, arStartIndex);
        }
        if (sComparator.equals("<")) {
          // <> is handled like !=
          int iOrigStartIndex = arStartIndex[0];
          String sAfterComparator = getNextWord(sSql, arStartIndex);
          if (sAfterComparator.equals(">")) {
            sComparator = "=";
            bReverse = !bReverse;
          } else {
            arStartIndex[0] = iOrigStartIndex;
          }
        }
        // The value token has its braces removed, so "(1,2)" becomes "1,2" for IN.
        String sExpression = trimBraces(getNextWord(sSql, arStartIndex));
        Object oValues = null;
        String sFieldName = fd.col.getFieldName();
        // IN takes either a subselect, run through executeQuery and limited to one column, or a
        // comma list converted by the column. In both cases the value array is searched with "=".
        if (sComparator.equalsIgnoreCase(IN)) {
          if (sExpression.toUpperCase().startsWith(SELECT + " ")) {
            QueryResult res = parser.executeQuery(sExpression);
            if (res.arColumnNames.length > 1)
              throw new HandledException("Multiple columns returned");
            oValues = res.arColumnValues[0];
          } else {
            oValues = fd.col.getValuesFromString(Compiler.split(sExpression, ","));
          }
          sComparator = "=";
        } else {
          // A quoted value loses its quotes. An unquoted token that starts with a digit or "-", or
          // is exactly true or false, is converted as a literal below. Any other word is read as a
          // field.
          if (InsertParser.isApostrophed(sExpression)) {
            sExpression = sExpression.substring(1, sExpression.length() - 1);
          } else if (Character.isDigit(sExpression.charAt(0)) || sExpression.charAt(0) == '-' || // Negative numbers... 
                     sExpression.equals("true") || sExpression.equals("false")) {
            // no conversion done, only sExpression is used, oValues is null
          } else {
            // field compared with field
            Join j = new Join(fd, 
                              new FieldDescription(sExpression, 
                                                   sFirstTableName, 
                                                   htTablenameToDatabase, 
                                                   htNameToColumn), 
                              iComparatorIndex,
                              false);
            // Fields of two different tables: only an un-negated "=" is accepted, and it is
            // recorded as a join instead of a search.
            if (!j.fd1.sTableName.equals(j.fd2.sTableName)) {
              if (sComparator.equals("=") && !bReverse) {
                return j.add(htTablenameWithJoin);
              } else {
                throw new HandledException("Unsupported comparator: " + ((bReverse ? "!" : "") + sComparator));
              }
            } else {
              // Fields of the same table: both columns are compared on every existing row, and the
              // matching positions become an "iId =" search, to which any negation still applies.
              // Example: "t.a > t.b" keeps the positions where a is greater than b.
              VectorOfIntegers vecValidPos = new VectorOfIntegers();
              int[] arExistingPos = j.fd1.col.getDatabase().getExistingPositions();
              boolean bEquals = sComparator.equals("=");
              boolean bGreater = sComparator.equals(">");
              boolean bSmaller = sComparator.equals("<");
              if (bEquals || bGreater || bSmaller) {
                for (int i=0; i<arExistingPos.length; i++) {
                  if (j.fd1.col.isGreater(arExistingPos[i], j.fd2.col, arExistingPos[i])) {
                    if (bGreater)
                      vecValidPos.add(arExistingPos[i]);
                  } else if (j.fd1.col.isSmaller(arExistingPos[i], j.fd2.col, arExistingPos[i])) {
                    if (bSmaller)
                      vecValidPos.add(arExistingPos[i]);
                  } else if (bEquals) {
                    vecValidPos.add(arExistingPos[i]);
                  }
                }
              } else {
                throw new HandledException("Unsupported comparator: " + ((bReverse ? "!" : "") + sComparator));
              }
              //
              sComparator = "=";
              oValues = vecValidPos.getArray();
              sFieldName = "iId";
            }
          }
          // A literal not yet converted is converted by the field's column from a one-element
          // string array.
          if (oValues == null)
            oValues = fd.col.getValuesFromString(new String[] {sExpression});
        }
        if (oValues != null) {
          Hashtable ht = (Hashtable) htTablenameWithSearchHashtable.get(fd.sTableName);
          if (ht == null) {
            ht = new Hashtable();
            htTablenameWithSearchHashtable.put(fd.sTableName, ht);
          }
          sFieldName = DatabaseConnection.getFreeKey(sFieldName, ht);
          ht.put(sFieldName, oValues);
          // Only the first value is inspected. A % only at the end gives "like%" with that %
          // dropped. A % at the start, with or without one at the end, gives "like" with the %
          // signs removed. Without any % the comparator keeps its written form.
          if (sComparator.equalsIgnoreCase(LIKE)) {
            String[] arValues = (String[]) oValues;
            if (arValues[0].endsWith(PERCENT)) {
              arValues[0] = arValues[0].substring(0, arValues[0].length() - 1);
              sComparator = "like%";
            }
            if (arValues[0].startsWith(PERCENT)) {
              arValues[0] = arValues[0].substring(1);
              sComparator = "like";
            }
          }
          // Example: a negated "=" stored under key k gives the criterion "k !=".
          String sNewCriteria = sFieldName + (bReverse ? " !" : " ") + sComparator;
          if (htTablenameWithCriteria == null) {
            DatabaseConnection.addCriteria(ht, sNewCriteria, bWithOr);
          } else {
            htTablenameWithCriteria.put(fd.sTableName, 
                          DatabaseConnection.addCriteria(
                              (String) htTablenameWithCriteria.get(fd.sTableName),
                              sNewCriteria, 
                              bWithOr));
          }
        }
      }
      return toReturn;
    }

    /**
     * One field-to-field equality. fd1 and fd2 are its two sides, and iIndex is the cursor
     * position after the comparator, used for error excerpts. bIsLeftJoin is set after the ON
     * condition of a LEFT JOIN, and reorgJoins keeps it when it swaps the sides.
     */
    private final static class Join {
      final int iIndex;
      boolean bIsLeftJoin;
      final FieldDescription fd1;
      final FieldDescription fd2;

      Join(FieldDescription fd1, FieldDescription fd2, int iIndex, boolean bIsLeftJoin) {
        this.fd1 = fd1;
        this.fd2 = fd2;
        this.iIndex = iIndex;
        this.bIsLeftJoin = bIsLeftJoin;
      }

      /**
       * Appends this join under fd1's table and then fd2's table, creating the inner hashtable and
       * list as needed. Several conditions between the same two tables share one list and are
       * matched together.
       */
      private Join add(Hashtable htTablenameWithJoin) {
        Hashtable curHt = (Hashtable) htTablenameWithJoin.get(fd1.sTableName);
        if (curHt == null) {
          curHt = new Hashtable();
          htTablenameWithJoin.put(fd1.sTableName, curHt);
        }
        VectorOfObjects vecJoins = (VectorOfObjects) curHt.get(fd2.sTableName);
        if (vecJoins == null) {
          vecJoins = new VectorOfObjects();
          curHt.put(fd2.sTableName, vecJoins);
        }
        vecJoins.addElement(this);
        return this;
      }

    }

    /**
     * Resolves one column reference against the tables of the statement. sTableName is the name or
     * alias of the column's table, col is the column, sFunction is the aggregate set by the select
     * list and sAlias is the output name.
     */
    private final static class FieldDescription {
      String sTableName;
      IColumn col;
      String sFunction;
      String sAlias;

      /**
       * For a name without a dot, resolution tries in turn an entry in htNameToDescriptor, a
       * search over every table (a column found in two tables throws "Ambiguous column name"), and
       * then a table of that name, which stands for its iId column. "t.c" looks only in table t,
       * and "t." means t's iId. A newly found column is registered under its name, which by then
       * is "iId" after the table fallback. sAlias gets that name and becomes the output column
       * name.
       */
      FieldDescription(String sFieldName, 
                       String sFirstTableName,
                       Hashtable htTablenameToDatabase,
                       Hashtable htNameToDescriptor) throws Exception {
        sFieldName = trimBraces(sFieldName);
        int iIndex = sFieldName.indexOf('.');
        if (iIndex > -1) {
          // Tablename was given
          sTableName = sFieldName.substring(0, iIndex);
          sFieldName = sFieldName.substring(iIndex + 1);
          if (sFieldName.length() == 0)
            sFieldName = "iId";
          //
          IDatabase db = getDatabase(sTableName, htTablenameToDatabase);
          col = db.getColumn(sFieldName);
        } else { 
          FieldDescription desc = (FieldDescription) htNameToDescriptor.get(sFieldName);
          if (desc == null) {
            Enumeration e = htTablenameToDatabase.keys();
            while (e.hasMoreElements()) {
              String sCurTablename = (String) e.nextElement();
              IDatabase db = (IDatabase) htTablenameToDatabase.get(sCurTablename);
              IColumn temp = db.getColumn(sFieldName);
              if (temp != null) {
                if (col != null)
                  throw new HandledException("Ambiguous column name: " + sFieldName);
                else {
                  col = temp;
                  sTableName = sCurTablename;
                }
              }
            }
            if (col == null) {
              IDatabase db = (IDatabase) htTablenameToDatabase.get(sFieldName);
              if (db != null) {
                sTableName = sFieldName;
                sFieldName = "iId";
                col = db.getColumn(sFieldName);
              }
            }
            if (col != null)
              htNameToDescriptor.put(sFieldName, this);
          } else {
            col = desc.col;
            sTableName = desc.sTableName;
          }
          sAlias = sFieldName;
        }
        //
        if (col == null)
          throw new HandledException("Column not found: " + sFieldName);
        // if Table was not given - take default
        if (!Compiler.isSet(sTableName))
          sTableName = Compiler.getSimpleClassName(col.getDatabase().getClassOfObjects());
      }

      public String toString() {
        return  (Compiler.isSet(sFunction) ? sFunction + " " : "") +
                col + 
                (Compiler.isSet(sAlias) ? " as " + sAlias : "");
      }

      /**
       * Looks only at the tables named in this statement, so "t.c" fails with "Table not found"
       * for a table outside the FROM list.
       */
      private IDatabase getDatabase(String sTable, Hashtable htTablenameToDatabase) throws Exception {
        IDatabase db = (IDatabase) htTablenameToDatabase.get(sTable);
        if (db == null)
          throw new HandledException("Table not found: " + sTable);
        return db;
      }
    }

    /**
     * One ORDER BY key; parse may flip bDesc before sorting.
     */
    private final static class OrderBy {
      FieldDescription fd;
      boolean bDesc;

      public String toString() {
        return new StringBuilder().append(fd).append(" ").append(bDesc ? "desc" : "asc").toString();
      }
    }

  }

  //--------------------------------------------------------------------------------
  //                                    INSERT INTO
  // --------------------------------------------------------------------------------

  public final static class InsertParser {

    // --------------------------------------------------------------------------------
    //                                    Fields
    // --------------------------------------------------------------------------------

    public final static String INSERT = "INSERT", 
                               INTO = "INTO", 
                               VALUES = "VALUES";

    /**
     * Used for the per-class check and for running SELECTs that appear inside the statement.
     */
    private final BaseSQLParser parser;

    // --------------------------------------------------------------------------------
    //                                   Construktor
    // --------------------------------------------------------------------------------

    private InsertParser(BaseSQLParser parser) {
      this.parser = parser;
    }

    // --------------------------------------------------------------------------------
    //                                  Methods
    // --------------------------------------------------------------------------------

    private QueryResult parse(String sSql, int[] arStartIndex) throws Exception {
      // executeQuery has already matched INSERT; this call only moves the cursor past it.
      getNextWord(sSql, arStartIndex); // INSERT
      if (!getNextWord(sSql, arStartIndex).equalsIgnoreCase(INTO)) {
        throw new HandledException("Missing keyword " + INTO);
      }
      IDatabase db = IDatabase.Factory.getDatabase(getNextWord(sSql, arStartIndex));
      IDatabaseListener l = parser.checkAllowed(db, sSql);
      //
      String sNextWord = getNextWord(sSql, arStartIndex);
      // The column list must be one parenthesized token. Its names are split on commas after the
      // braces are removed, and each name must exist in the table.
      if (!sNextWord.startsWith("(")) {
        throw new HandledException("Missing opening brace");
      }
      sNextWord = trimBraces(sNextWord);
      String[] arColNames = Compiler.split(sNextWord, ",");
      IColumn[] arCol = new IColumn[arColNames.length];
      for (int i=0; i<arCol.length; i++) {
        arCol[i] = db.getColumn(arColNames[i]);
        if (arCol[i] == null)
          throw new HandledException("Column not found: " + arColNames[i]);
      }
      //
      sNextWord = getNextWord(sSql, arStartIndex);
      VectorOfObjects vecObjects = new VectorOfObjects();
      // INSERT ... SELECT runs the rest of the statement after the SELECT token as a query, and
      // the column counts must match. One object per result row is created through the class's
      // no-argument constructor, and each column array is written into the objects in list order.
      if (sNextWord.equalsIgnoreCase(SelectParser.SELECT)) {
        QueryResult res = 
            parser.executeQuery(SelectParser.SELECT + sSql.substring(arStartIndex[0]));
        //
        checkLength(res.arColumnNames.length, arCol.length);
        Object[] ar = new Object[res.iRowCount];
        for (int i=0; i<ar.length; i++)
          ar[i] = db.getClassOfObjects().newInstance();
        for (int i=0; i<arCol.length; i++) {
          arCol[i].writeValuesToObjects(res.arColumnValues[i], ar);
        }
        vecObjects.addElements(ar);
      } else {
      //
        if (sNextWord.equalsIgnoreCase(VALUES)) {
          //
          sNextWord = getNextWord(sSql, arStartIndex);
          // Each tuple is one parenthesized token; the tokenizer skips the commas between tuples.
          while (sNextWord.length() > 0) {
            if (sNextWord.startsWith("(")) {
              String sValues = trimBraces(sNextWord);
              VectorOfObjects vecValues = new VectorOfObjects();
              int[] arTempStartIndex = new int[1];
              sNextWord = getNextWord(sValues, arTempStartIndex);
              int iLastIndex = 0;
              // Handles one value per token. "(SELECT ...)" adds the first row of each result
              // column as text, or "" when there are no rows, and any other parenthesized value
              // adds its inner text. A quoted value adds its content. Anything else adds the raw
              // text between the previous comma and the next one, so an unquoted value may contain
              // spaces.
              while (sNextWord.length() > 0) {
                if (sNextWord.startsWith("(")) {
                  sNextWord = trimBraces(sNextWord);
                  if (sNextWord.toUpperCase().startsWith(SelectParser.SELECT + " ")) {
                    QueryResult res = parser.executeQuery(sNextWord);
                    for (int i=0; i<res.arColumnNames.length; i++) {
                      vecValues.addElement(res.iRowCount > 0 ? 
                                          res.getAsString(i, 0) :
                                          "");
                    }
                  } else {
                    vecValues.addElement(sNextWord);
                  }
                } else if (isApostrophed(sNextWord)) {
                  vecValues.addElement(trimApostroph(sNextWord));
                } else {
                  // Example: in "1, a b" the second value is read as " a b", from after the comma
                  // to the end; the leading space is trimmed when it is written.
                  arTempStartIndex[0] = sValues.indexOf(',', iLastIndex);
                  if (arTempStartIndex[0] == -1)
                    arTempStartIndex[0] = sValues.length();
                  sNextWord = sValues.substring(iLastIndex, arTempStartIndex[0]);
                  vecValues.addElement(sNextWord);
                }
                // Skips the character after the value, normally the comma, and marks where the
                // next raw value starts.
                arTempStartIndex[0]++;
                iLastIndex = arTempStartIndex[0];
                sNextWord = getNextWord(sValues, arTempStartIndex);
              }
              // A tuple must give exactly one value per column. Values are written to a new object
              // in column order, after being trimmed and unquoted again.
              checkLength(vecValues.size(), arCol.length);
              Object o = db.getClassOfObjects().newInstance();
              for (int i=0; i<vecValues.size(); i++) {
                arCol[i].writeValuesFromString(o, trimApostroph((String) vecValues.elementAt(i)));
              }
              vecObjects.addElement(o);
            } else {
              throw new HandledException("Missing opening brace");
            }
            sNextWord = getNextWord(sSql, arStartIndex);
          }
        } else {
          throw new HandledException("Missing keyword " + VALUES);
        }
      }
      // All collected objects are added in one call to the Database implementation, together with
      // the listener from the class check, and the positions it returns form the result.
      return getQueryResultFromIds(((Database) db).add(vecObjects.popArray(), l));
    }

    private static void checkLength(int iFirstLength, int iSecondLength) throws HandledException {
      if (iFirstLength != iSecondLength)
        throw new HandledException("Mismatching length of columns and values");
    }

    /**
     * Result shape shared by INSERT, UPDATE and DELETE: one iId column that holds the affected
     * positions.
     */
    private static QueryResult getQueryResultFromIds(int[] arPos) {
      QueryResult res = new QueryResult();
      res.arColumnNames = new String[] { "iId" };
      res.arColumnValues = new Object[] { arPos };
      res.iRowCount = arPos.length;
      return res;
    }

    /**
     * True when s starts and ends with the same kind of quote, single or double.
     */
    private static boolean isApostrophed(String s) {
      return (s != null && 
              ((s.startsWith("'") && s.endsWith("'")) ||
               (s.startsWith("\"") && s.endsWith("\""))));
    }

    /**
     * Trims s and then removes one pair of surrounding quotes; null is returned as is.
     */
    private static String trimApostroph(String s) {
      if (s != null) {
        s = s.trim();
        return (isApostrophed(s)) ? s.substring(1, s.length()-1) : s;
      }
      return s;
    }

  }

  // --------------------------------------------------------------------------------
  //                                      UPDATE
  // --------------------------------------------------------------------------------

  public final static class UpdateParser {

    // --------------------------------------------------------------------------------
    //                                     Fields
    // --------------------------------------------------------------------------------

    public final static String UPDATE = "UPDATE", SET = "SET";

    private final BaseSQLParser parser;

    // --------------------------------------------------------------------------------
    //                                  Construktor
    // --------------------------------------------------------------------------------

    private UpdateParser(BaseSQLParser parser) {
      this.parser = parser;
    }

    // --------------------------------------------------------------------------------
    //                                  Methods
    // --------------------------------------------------------------------------------

    private QueryResult parse(String sSql, int[] arStartIndex) throws Exception {
      // Handles UPDATE t SET c = v, ... [WHERE ...]. Every assignment is written into one new
      // object of the table's class. The comma-terminated list of assigned column names, for
      // example "a,b,", is passed to Database.update together with that object and the selected
      // positions.
      getNextWord(sSql, arStartIndex); // UPDATE
      String sTablename = getNextWord(sSql, arStartIndex);
      IDatabase db = IDatabase.Factory.getDatabase(sTablename);
      IDatabaseListener l = parser.checkAllowed(db, sSql);
      //
      if (!getNextWord(sSql, arStartIndex).equalsIgnoreCase(SET)) {
        throw new HandledException("Missing keyword " + SET);
      }
      String sNextWord = getNextWord(sSql, arStartIndex);
      Object o = db.getClassOfObjects().newInstance();
      String sFieldsToUpdate = "";
      int[] arPosToUpdate = null;
      // Assignments are read until WHERE or the end of the statement; the tokenizer skips the
      // commas between them.
      while (sNextWord.length() > 0) {
        if (!sNextWord.equalsIgnoreCase(SelectParser.WHERE)) {
          IColumn col = db.getColumn(sNextWord);
          if (col == null)
            throw new HandledException("Column not found: " + sNextWord);
          if (!getNextWord(sSql, arStartIndex).equals("=")) {
            throw new HandledException("Missing keyword =");
          }
          String sValue = getNextWord(sSql, arStartIndex);
          // A parenthesized value loses its braces. "(SELECT ...)" is run and replaced by the
          // first column of its first row, or by "" when it has no rows.
          if (sValue.startsWith("(")) {
            sValue = trimBraces(sValue);
            if (sValue.toUpperCase().startsWith(SelectParser.SELECT + " ")) {
              QueryResult res = parser.executeQuery(sValue);
              sValue = (res.iRowCount > 0) ?
                      res.getAsString(0, 0) :
                      "";
            }
          } else {
            sValue = InsertParser.trimApostroph(sValue);
          }
          col.writeValuesFromString(o, sValue);
          sFieldsToUpdate += (sNextWord + ",");
          //
          sNextWord = getNextWord(sSql, arStartIndex);
        } else {
          // WHERE is handled by running "SELECT iId from t WHERE" plus the remaining text through
          // executeQuery. The condition syntax is therefore the SELECT one, and search permission
          // is needed as well.
          QueryResult res = 
              parser.executeQuery(SelectParser.SELECT + " iId" + 
                                  " from " + sTablename + " " + SelectParser.WHERE +  sSql.substring(arStartIndex[0]));
          arPosToUpdate = (int[]) res.getColumn("iId");
          //
          break;
        }
      }
      //
      if (arPosToUpdate == null)
        arPosToUpdate = db.getExistingPositions();
      //
      ((Database) db).update(o, arPosToUpdate, sFieldsToUpdate, l);
      return InsertParser.getQueryResultFromIds(arPosToUpdate);
    }

  }

  // --------------------------------------------------------------------------------
  //                                      DELETE
  // --------------------------------------------------------------------------------

  public final static class DeleteParser {

    // --------------------------------------------------------------------------------
    //                                     Fields
    // --------------------------------------------------------------------------------

    public final static String DELETE = "DELETE";

    private final BaseSQLParser parser;

    // --------------------------------------------------------------------------------
    //                                  Construktor
    // --------------------------------------------------------------------------------

    DeleteParser(BaseSQLParser parser) {
      this.parser = parser;
    }

    // --------------------------------------------------------------------------------
    //                                  Methods
    // --------------------------------------------------------------------------------

    private QueryResult parse(String sSql, int[] arStartIndex) throws Exception {
      // Handles DELETE [*] FROM t [WHERE ...]; any word other than WHERE after the table name is
      // refused.
      getNextWord(sSql, arStartIndex); // DELETE
      //
      String sNextWord = getNextWord(sSql, arStartIndex);
      if (sNextWord.equals(SelectParser.SELECT_ALL))
        sNextWord = getNextWord(sSql, arStartIndex);
      //
      if (!sNextWord.equalsIgnoreCase(SelectParser.FROM)) {
        throw new HandledException("Missing keyword " + SelectParser.FROM);
      }
      String sTablename = getNextWord(sSql, arStartIndex);
      IDatabase db = IDatabase.Factory.getDatabase(sTablename);
      IDatabaseListener l = parser.checkAllowed(db, sSql);
      sNextWord = getNextWord(sSql, arStartIndex);
      int[] arPosToDelete;
      if (sNextWord.length() > 0) {
        if (!sNextWord.equalsIgnoreCase(SelectParser.WHERE)) {
          throw new HandledException("Missing keyword " + SelectParser.WHERE);
        }
        // Builds the same generated query as UpdateParser, so a WHERE clause needs search
        // permission too. Without WHERE, all existing positions are deleted.
        QueryResult res = 
            parser.executeQuery(SelectParser.SELECT + " iId" + 
                                " from " + sTablename + " " + SelectParser.WHERE +  sSql.substring(arStartIndex[0]));
        arPosToDelete = (int[]) res.getColumn("iId");
      } else {
        arPosToDelete = db.getExistingPositions();
      }
      ((Database) db).delete(arPosToDelete, l);
      return InsertParser.getQueryResultFromIds(arPosToDelete);
    }

  }

}
