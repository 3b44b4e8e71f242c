/*
 * Stores permission records and evaluates them to decide which tree items, attributes and records
 * a user may reach or change. The methods that reach the database have a server branch, selected
 * by BaseExplorer.bIsRunningOnServer, that searches the permission, role and attribute tables.
 * Their client branch forwards the same request over RMI, either synchronously or asynchronously
 * into static caches. A user's permissions are those granted to the user, to the user's parent
 * entries and to the user's roles, less those cancelled through iExcludedPermissionPos.
 * Conditioned permissions, those with an sValue, are grouped per tree item by
 * loadConditionedPermissions, turned into search criteria by fillConditionedPermission and tested
 * against one object by checkConditionedPermissionDenied.
 */
package jalrenix.base;

import sellefen.db.client.DatabaseConnection;
import sellefen.db.client.IColumn;
import sellefen.db.client.IDatabase;
import sellefen.gui.DesignerGuiFrame;
import sellefen.gui.GuiContainer;
import sellefen.gui.IGuiContainer;
import sellefen.util.Compiler;
import sellefen.util.HandledException;
import sellefen.util.IProcessorWithoutReturn;
import sellefen.util.VectorOfIntegers;

import jalrenix.base.actions.BaseActionAddEdit;
import jalrenix.base.actions.BaseActionShowTree;
import jalrenix.base.client.BaseExplorer;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class BasePermission extends BaseObjectWithChilds {

   /**
    * sValue marker, compared ignoring case, that limits a permission to records whose
    * iCreatorUserPos is the logged-in user.
    */
   private static final String ONLY_OWN_ALLOWED_NAME = "SYS_ONLY_OWN";

   /**
    * Attribute the permission is about; 0 means the permission concerns the tree item as a whole,
    * and only values above 0 are handled as attribute permissions.
    */
   public int iAttributePos;
   /**
    * Role and user the permission is granted to; getPermissionIds matches a permission when either
    * of them matches.
    */
   public int iRolePos;
   public int iNumber;
   public int iUserPos;
   /**
    * Tree item the permission is attached to; conditioned permissions are grouped by this value.
    */
   public int iTreeItemPos;
   /**
    * Condition text: comma-separated values, each optionally prefixed by "!" to invert it, or one
    * of the markers SYS_ONLY_OWN or SYS_USER.
    */
   public String sValue;
   /**
    * Attribute reached through the link of iAttributePos, so that a condition can test a field of
    * the linked record.
    */
   public int iSecondAttributePos;
   /**
    * Inverts the permission: an excluded permission denies what a plain one would allow.
    */
   public boolean bExcluded;
   /**
    * Another permission that this one cancels; cancelled permissions are dropped by
    * filterExcludedPermisions and loadConditionedPermissions.
    */
   public int iExcludedPermissionPos;
   
   private static final long serialVersionUID =1174990784L;

   /**
    * Maps a tree item id, as an Integer, to the int[] of conditioned permission ids attached
    * directly to it; on the client it is null until the asynchronous load has answered.
    */
   private static transient Hashtable htTreeItemIdWithConditionedPermissionIds;
   //value:int[][] permitedAttrPositions,readOnlyAttrPositions
   private static transient Hashtable htActionIdWithPermittedAndReadonlyAttrIds = new Hashtable();
   /**
    * Maps a permission id to its parsed and resolved condition values, filled lazily by
    * addConditionedPermissionToHashtable; entries are only ever added, so the values of a
    * permission are computed once.
    */
   private final static transient Hashtable htPermissionPosWithValue= new java.util.Hashtable(); 

   /**
    * Returns the tree item ids the user may reach. On the server, the tree items named by the
    * user's permissions that match the first condition are expanded to their children, and the
    * same is done for the second condition. The second set is filtered out of the first, and the
    * rest is widened with getParentPos. The client asks the server for the same result
    * synchronously.
    */
   public int[] getPermittedTreeItemIds(int iUserId) throws Exception {
      if (BaseExplorer.bIsRunningOnServer) {
         Hashtable ht= new Hashtable();
         int[] arAllUserPermissionIds = getPermissionIds(new int[]{iUserId});
         // The "." key limits each search to the user's permission positions; it stays in place
         // while the condition under "sys c" is swapped for the second search.
         ht.put(".", arAllUserPermissionIds);
         ht.put("sys c", "bExcluded and sValue");
         IDatabase dbPerm = IDatabase.Factory.getDatabase(BasePermission.class);
         final int[] arAllowedIds = new BaseTreeItem().getChildPos((int[]) dbPerm.getColumn("iTreeItemPos").getArrayFromPositions(filterExcludedPermisions(dbPerm.search(ht),arAllUserPermissionIds)), true);
         ht.put("sys c", "bExcluded! and iAttributePos");
         final int[] arExcludedIds = new BaseTreeItem().getChildPos((int[]) dbPerm.getColumn("iTreeItemPos").getArrayFromPositions(filterExcludedPermisions(dbPerm.search(ht),arAllUserPermissionIds)), true);
         return new BaseTreeItem().getParentPos(IDatabase.Factory.getDatabase(BaseTreeItem.class).filterPositions(arExcludedIds, arAllowedIds), true);
      }
      return (int[]) BaseExplorer.getDbConn().getRMIClient(getClass()).callSynchron("getPermittedTreeItemIds", new Integer(iUserId)); 
   }
   
   /**
    * Returns {permitted, read-only} attribute ids of a managable item for an action. On the
    * server, when there is no action (id 0 or less) or the item has no attributes, all attributes
    * are permitted and none is read-only. On the client, the result comes from a cache and is
    * fetched synchronously on a miss.
    */
   public static int[][] getPermittedAndReadOnlyAttributeIds(int iManagableItemId, int iActionItemId, int iUserId) throws Exception {
      if (BaseExplorer.bIsRunningOnServer) {
         final IDatabase dbAttr = IDatabase.Factory.getDatabase(BaseAttribute.class);
         Hashtable htOrigin = BaseAttribute.getSearchHashtable(iManagableItemId);
         int[] arPermitedAttrPos = dbAttr.search(htOrigin);
         int[] arReadonlyAttrPos = new int[0];
         if (iActionItemId > 0 && arPermitedAttrPos.length > 0) {
            Hashtable htPerm = new Hashtable();
            htPerm.put("iAttributePos", arPermitedAttrPos);
            // The action's parent positions are passed so that permissions attached above the
            // action are found as well.
            htPerm.put("iTreeItemPos.", new BaseTreeItem().getParentPos(new int[]{iActionItemId}, true));
            int[] arAllUserPermissionIds = BasePermission.getPermissionIds(new int[]{iUserId});
            htPerm.put(".", arAllUserPermissionIds);
            htPerm.put("sys c", "(iTreeItemPos. or iTreeItemPos) and sValue");
            int[] arPermIds = filterExcludedPermisions(new BasePermission().search(htPerm),arAllUserPermissionIds);
            Object[] arPerm = new BasePermission().getObjects(arPermIds);
            VectorOfIntegers vecAllowed = new VectorOfIntegers();
            VectorOfIntegers vecExcuded = new VectorOfIntegers();
            for (int i = 0; i < arPerm.length; i++) {
               BasePermission curPerm = (BasePermission) arPerm[i];
               // Permissions without an attribute concern the whole item and play no part in the
               // attribute lists.
               if (curPerm.iAttributePos > 0) {
                  if (curPerm.bExcluded) {
                     vecExcuded.add(curPerm.iAttributePos);
                  } else {
                     vecAllowed.add(curPerm.iAttributePos);
                  }
               }
            }
            // When no attribute-level permission exists, the full attribute list stands.
            if (vecAllowed.size() > 0 || vecExcuded.size() > 0) {
               Hashtable ht = new Hashtable();
               // Explicit allowances narrow the list to those attributes; when only exclusions
               // exist, all attributes stay the starting point.
               ht.put(".", vecAllowed.size() == 0 ? arPermitedAttrPos : vecAllowed.getArray());
               // Excluded attributes are widened to their children before they are taken out.
               int[] arExcludedPos = new BaseAttribute().getChildPos(vecExcuded.getArray(), true);
               ht.put("..", arExcludedPos);
               ht.put("sys c", ". and ..!");
               ht.put("sys s", htOrigin.get("sys s"));
               // arAllPos keeps the unrestricted list for the read-only computation below.
               int[] arAllPos = arPermitedAttrPos;
               arPermitedAttrPos = dbAttr.search(ht);
               // Read-only attributes exist only when explicit allowances exist: they are the
               // attributes left after removing the excluded ones and then the permitted ones.
               // With all = {1,2,3,4}, excluded = {4} and permitted = {1,2}, the read-only set is
               // {3}.
               if (vecAllowed.size() > 0) {
                  arReadonlyAttrPos = dbAttr.filterPositions(arPermitedAttrPos, dbAttr.filterPositions(arExcludedPos, arAllPos));
               }
            }
         }
         return new int[][]{arPermitedAttrPos, arReadonlyAttrPos};
      } else {
         // The client caches per action and item under a key such as "12 5" for action 12 and item
         // 5; the user id is not part of the key.
         int[][] ids=(int[][]) htActionIdWithPermittedAndReadonlyAttrIds.get(new StringBuffer(String.valueOf(iActionItemId)).append(" ").append(iManagableItemId).toString());
         if (ids==null) {
            DatabaseConnection dbConn = BaseExplorer.getDbConn();
            ids=(int[][]) dbConn.getRMIClient(BasePermission.class).callSynchron("getPermittedAndReadOnlyAttributeIds", new Integer(iManagableItemId), new Integer(iActionItemId), new Integer(iUserId));
            htActionIdWithPermittedAndReadonlyAttrIds.put(new StringBuffer(String.valueOf(iActionItemId)).append(" ").append(iManagableItemId).toString(), ids);
         }
         return ids;
      }
   }
   
   /**
    * On the server, builds the table of tree item id to conditioned permission ids for the user,
    * stores it in the static field and returns it. On the client, starts an asynchronous load only
    * while nothing is cached, and returns whatever is cached at that moment, which is null until
    * the reply has arrived.
    */
   public static synchronized Hashtable loadConditionedPermissions(final int iUserId) throws Exception {
      if (BaseExplorer.bIsRunningOnServer) {
         Hashtable ht = new Hashtable();
         int[] arAllUserPermissionIds = getPermissionIds(new int[]{iUserId});
         ht.put(".", arAllUserPermissionIds);
         ht.put("sys c", "sValue!");
         ht.put("sys s", "iTreeItemPos");
         final IDatabase dbPerm = IDatabase.Factory.getDatabase(BasePermission.class);
         // Permissions cancelled by another of the user's permissions are removed first; then any
         // permission that a remaining one names in iExcludedPermissionPos is removed too.
         int[] arPermIds = filterExcludedPermisions(dbPerm.search(ht), arAllUserPermissionIds);
        int[] arExcludedPermIds =(int[]) dbPerm.getColumn("iExcludedPermissionPos").getArrayFromPositions(arPermIds);
        arPermIds=dbPerm.filterPositions(arExcludedPermIds, arPermIds);
        Object[] arPermissions = dbPerm.getObjects(arPermIds);
        // The table is rebuilt from scratch on each server call and replaces the previous one.
        htTreeItemIdWithConditionedPermissionIds = new Hashtable();
        VectorOfIntegers vecCurPermIds = new VectorOfIntegers();
        // Runs of consecutive permissions with the same iTreeItemPos become one entry, so equal
        // tree items must be adjacent, which the "sys s" key on iTreeItemPos is set for. Ids 4 and
        // 9 on item 3 followed by 6 on item 8 give 3 → {4,9} and 8 → {6}.
        for (int i = 0; i < arPermissions.length; i++) {
           final BasePermission curPerm = (BasePermission) arPermissions[i];
           vecCurPermIds.add(arPermIds[i]);
           if (i == arPermissions.length - 1 || curPerm.iTreeItemPos != ((BasePermission) arPermissions[i + 1]).iTreeItemPos) {
              htTreeItemIdWithConditionedPermissionIds.put(new Integer(curPerm.iTreeItemPos), vecCurPermIds.getArray());
              vecCurPermIds.clear();
           }
        }
      } else if (htTreeItemIdWithConditionedPermissionIds==null) {
         BaseExplorer.getRMIClient().callAsynchronWithReply("loadConditionedPermissions", new Object[]{new Integer(iUserId)}, new IProcessorWithoutReturn() {
            public void process(Object object) {
               if (object != null) {
                  htTreeItemIdWithConditionedPermissionIds = (Hashtable) object;
                  //fyi schlüssel:Integer BaseTreeItemId
                  int[] arIds = (int[]) htTreeItemIdWithConditionedPermissionIds.get(new Integer(0));
                  if (arIds != null) {
                     try {
                        Object[] arPerm = new BasePermission().getObjects(arIds);
                        for (int i = 0; i < arPerm.length; i++) {
                           final BasePermission p = (BasePermission) arPerm[i];
                           if (p.iAttributePos == 0 && p.iSecondAttributePos == 0 && p.iExcludedPermissionPos==0) {
                            int iDelIndex;
                            // Tokens are split on space, comma and semicolon; "Frame.save" becomes
                            // addPermission("Frame", "save", bExcluded), and the first token
                            // without a dot after its first character ends the remaining tokens of
                            // this permission.
                            for (StringTokenizer st = new StringTokenizer(p.sValue, " ,;"); st.hasMoreTokens();) {
                               String s = st.nextToken().trim();
                               if (!Compiler.isSet(s)) {
                                  continue;
                               }
                               iDelIndex = s.indexOf(".");
                               if (iDelIndex > 0) {
                                  DesignerGuiFrame.addPermission(s.substring(0,iDelIndex),s.substring(iDelIndex+1), p.bExcluded);
                               } else {
                                  break;
                               }
                            }
                         }
                        }
                     } catch (Exception ex) {
                        // A failure is only reported in the status line; the table assigned above
                        // stays in place.
                        BaseExplorer.showStatus(ex);
                     }
                  }
               }
            }
         });
      }
      return htTreeItemIdWithConditionedPermissionIds;
   }

   /**
    * Joins the conditioned permission ids of the action and of each ancestor, following iParentPos
    * until a position of 0 or less; the action's own ids come first. For action 7 under item 3
    * under the root, the entries of 7 and then of 3 are joined.
    */
   public static synchronized int[] getConditionedPermissionIds(int iActionId) throws Exception {
      loadConditionedPermissions(BaseExplorer.getLoggedUserId());
      VectorOfIntegers vecPermIds = new VectorOfIntegers();
      // collect the conditioned permissions of the item and all of its parents
      for (; iActionId > 0; iActionId = BaseTreeItem.getTreeItem(iActionId).iParentPos) {
         Object o = htTreeItemIdWithConditionedPermissionIds.get(new Integer(iActionId));
         if (o != null) {
            vecPermIds.add((int[]) o);
         }
      }
      return vecPermIds.getArray();
   }
   
   private static int[] getPermissionIds(int[] arUserIds) throws Exception {
      return getPermissionIds(arUserIds, null);
   }

   /**
    * Finds the permissions granted to the given users, to their parent entries from getParentPos
    * and to each role those users belong to. When sValue is given, only permissions with exactly
    * that value are returned. The client forwards both arguments unchanged.
    */
   public static int[] getPermissionIds(int[] arUserIds, String sValue) throws Exception {
      if (BaseExplorer.bIsRunningOnServer) {
         arUserIds = new BaseUser().getParentPos(arUserIds, true);
        final IDatabase dbUserToRole = IDatabase.Factory.getDatabase(BaseUserToRole.class);
         Hashtable ht = new Hashtable();
         ht.put("iUserPos", arUserIds);
         int[] arRolePos = (int[]) dbUserToRole.getArrayFromPositions("iRolePos", dbUserToRole.search(ht));
         // The table is reused, so clearing it keeps the role lookup's user criterion from being
         // combined wrongly with the new keys.
         ht.clear();
         ht.put("iRolePos", arRolePos);
         ht.put("iUserPos", arUserIds);
         if (sValue != null) {
            ht.put("sValue", new String[]{sValue});
         }
         // The condition joins the role and user criteria with "or", so a permission matches when
         // it is granted either way.
         ht.put("sys c","iRolePos or iUserPos");
         return new BasePermission().search(ht);
      }
      return (int[]) BaseExplorer.getRMIClient().call(arUserIds,sValue);
   }

   /**
    * On the server, computes the permitted and read-only attributes of each reachable show or
    * add/edit action that belongs to a managable item, keyed by the action id. On the client,
    * requests the same asynchronously, replaces the client cache when a non-null reply comes, and
    * returns null at once.
    */
   public static synchronized Hashtable loadPermittedAndReadonlyAttrIds(int iUserId) throws Exception {
      if (BaseExplorer.bIsRunningOnServer) {
         Hashtable ht = new Hashtable();
         int[] arPermittedIds = new BasePermission().getPermittedTreeItemIds(iUserId);
         Object[] arItems = new BaseTreeItem().getObjects(arPermittedIds);
         // arItems is indexed in parallel with arPermittedIds.
         for (int i = 0; i < arPermittedIds.length; i++) {
            BaseTreeItem curItem = (BaseTreeItem) arItems[i];
            // only show and add/edit actions have attribute permissions
            if (curItem.isAction() && (BaseActionShowTree.class.isAssignableFrom(curItem.getRepresentedClass()) || BaseActionAddEdit.class.isAssignableFrom(curItem.getRepresentedClass()))) {
               int iCurManagableId = BaseTreeItem.getManagableIdFromChild(arPermittedIds[i]);
               // Actions outside any managable item (id 0 or less) have no attributes to restrict.
               if (iCurManagableId > 0) {
                  ht.put(new Integer(arPermittedIds[i]), getPermittedAndReadOnlyAttributeIds(iCurManagableId, arPermittedIds[i], iUserId));
               }
            }
         }
         return ht;
      }
      BaseExplorer.getRMIClient().callAsynchronWithReply("loadPermittedAndReadonlyAttrIds", new Object[]{new Integer(iUserId)}, new IProcessorWithoutReturn() {
         public void process(Object object) {
            if (object != null) {
               htActionIdWithPermittedAndReadonlyAttrIds = (Hashtable) object;
            }
         }
      });
      return null;
   }

   public static int[] getPermittedAttributeIds(int iManagableItemId, int iActionItemId, int iUserId) throws Exception {
      // Only the permitted half of the pair, obtained through the same server branch or client
      // cache.
      return getPermittedAndReadOnlyAttributeIds(iManagableItemId, iActionItemId, iUserId)[0];
   }
   
   /**
    * Returns arPermIds without the permissions cancelled via iExcludedPermissionPos among the
    * user's permissions, looked up with that column named under "sys f".
    */
   private static int[] filterExcludedPermisions(int[] arPermIds, int[] arAllUserPermissionIds) throws Exception {
      IDatabase dbPerm = IDatabase.Factory.getDatabase(BasePermission.class);
      Hashtable ht = new Hashtable();
      ht.put(".", arAllUserPermissionIds);
      ht.put("sys c", "iExcludedPermissionPos>");
      ht.put("sys f", "iExcludedPermissionPos");
      return dbPerm.filterPositions(dbPerm.search(ht),arPermIds);
   }

   public static void addConditionedPermissionToHashtable(Hashtable ht, BasePermission perm) throws Exception {
      // Uses the permission's own attribute, with no second-attribute step taken yet.
      addConditionedPermissionToHashtable(ht, perm, BaseAttribute.getAttribute(perm.iAttributePos), false);
   }

   /**
    * Writes one permission's condition into the search table ht. Keys come from getFreeKey, so
    * several permissions on the same field do not overwrite each other. When the attribute is a
    * link and there is a value to test or the linked attribute lives on another item, the
    * criterion moves into a nested table under the link key, whose "" entry holds an instance of
    * the linked class. A second attribute adds one more nesting step, skipped when bSecondAttrUsed
    * says attr already is that attribute.
    */
   private static void addConditionedPermissionToHashtable(Hashtable ht, BasePermission perm, BaseAttribute attr, boolean bSecondAttrUsed) throws Exception {
      Hashtable htForPerm = ht;
      String sValue = perm.sValue;
      String sCurFieldName;
      String sHtFieldName=DatabaseConnection.getFreeKey(new StringBuffer(String.valueOf(attr.sFieldName)).append(".").toString(), htForPerm);
      if (attr.iLinkedAttributePos>0 && (sValue.length()>0 || attr.iTreeItemPos!=attr.getLinkedAttribute().iTreeItemPos)) {
         Hashtable htLinked = new Hashtable();
         ht.put(sHtFieldName, htLinked);
         attr=attr.getLinkedAttribute();
         htLinked.put("", BaseTreeItem.getTreeItem(attr.iTreeItemPos).getNewClassInstance());
         htForPerm = htLinked;
      }
      if (perm.iSecondAttributePos>0 && !bSecondAttrUsed) {     
         BaseAttribute secondAttr = BaseAttribute.getAttribute(perm.iSecondAttributePos);
         attr=secondAttr;
         if (secondAttr.iLinkedAttributePos>0) {
            Hashtable htLinked = new Hashtable();
            String sSecondFieldName=DatabaseConnection.getFreeKey(new StringBuffer(String.valueOf(secondAttr.sFieldName)).append(".").toString(), htForPerm);
            htForPerm.put(sSecondFieldName, htLinked);
            DatabaseConnection.addCriteria(htForPerm, sSecondFieldName, false);
            attr=attr.getLinkedAttribute();
            htLinked.put("", BaseTreeItem.getTreeItem(attr.iTreeItemPos).getNewClassInstance());
            htForPerm = htLinked;
         }
      }
      if (sValue.length()>0) {
         boolean bReverse=false;
         // Each leading "!" toggles bReverse: "!x" tests x reversed, while "!!x" tests x plainly.
         while (sValue.startsWith("!")) {
            sValue=sValue.substring(1);
            bReverse=!bReverse;
         }
         // Parsed values are cached by permission id, so SYS_USER is resolved to a user name only
         // at the first call for that permission.
         Object oToAdd=htPermissionPosWithValue.get(new Integer(perm.getId()));
         if (oToAdd==null) {
            sValue=getPermissionValue(sValue);
            // Values are comma-separated and parsed according to the attribute's type; a number
            // token that does not parse makes Integer.parseInt and the like throw.
            StringTokenizer st=new StringTokenizer(sValue, ",");
            if (BaseAttributeType.getAttributeType(attr.iTypePos).byType==BaseAttributeType.STRING) {
               if (sValue.length()!=0) {
                  // At least one slot is kept: a value such as "," has no tokens and yields a
                  // one-element array holding null.
                  String[] arValue = new String[Math.max(1,st.countTokens())];
                  int iCounter=0;
                  while (st.hasMoreTokens()) {
                     arValue[iCounter++]=st.nextToken();
                  }
                  oToAdd=arValue;
               } else {
                  // An empty value, such as the one left after stripping "!" from "!", is tested
                  // as "" or null.
                  oToAdd=new String[]{"", null};
               }
            } else  if (BaseAttributeType.getAttributeType(attr.iTypePos).byType==BaseAttributeType.INT) {
               int[] arValue = new int[st.countTokens()];
               int iCounter=0;
               while (st.hasMoreTokens()) {
                  arValue[iCounter++]=Integer.parseInt(st.nextToken());
               }
               oToAdd=arValue;
            } else  if (BaseAttributeType.getAttributeType(attr.iTypePos).byType==BaseAttributeType.BOOLEAN) {
               boolean[] arValue = new boolean[st.countTokens()];
               int iCounter=0;
               while (st.hasMoreTokens()) {
                  arValue[iCounter++]=(new Boolean(st.nextToken())).booleanValue();
               }
               oToAdd=arValue;
            } else  if (BaseAttributeType.getAttributeType(attr.iTypePos).byType==BaseAttributeType.FLOAT) {
               float[] arValue = new float[st.countTokens()];
               int iCounter=0;
               while (st.hasMoreTokens()) {
                  arValue[iCounter++]=(new Float(st.nextToken())).floatValue();
               }
               oToAdd=arValue;
            } else  if (BaseAttributeType.getAttributeType(attr.iTypePos).byType==BaseAttributeType.DOUBLE) {
               double[] arValue = new double[st.countTokens()];
               int iCounter=0;
               while (st.hasMoreTokens()) {
                  arValue[iCounter++]=Compiler.parseNumber(st.nextToken());
               }
               oToAdd=arValue;
            } else  if (BaseAttributeType.getAttributeType(attr.iTypePos).byType==BaseAttributeType.CHAR) {
               char[] arValue = new char[st.countTokens()];
               int iCounter=0;
               while (st.hasMoreTokens()) {
                  arValue[iCounter++]=st.nextToken().charAt(0);
               }
               oToAdd=arValue;
            } else  if (BaseAttributeType.getAttributeType(attr.iTypePos).byType==BaseAttributeType.BYTE) {
               byte[] arValue = new byte[st.countTokens()];
               int iCounter=0;
               while (st.hasMoreTokens()) {
                  arValue[iCounter++]=Byte.parseByte(st.nextToken());
               }
               oToAdd=arValue;
            } else  if (BaseAttributeType.getAttributeType(attr.iTypePos).byType==BaseAttributeType.SHORT) {
               short[] arValue = new short[st.countTokens()];
               int iCounter=0;
               while (st.hasMoreTokens()) {
                  arValue[iCounter++]=Short.parseShort(st.nextToken());
               }
               oToAdd=arValue;
            } else if (BaseAttributeType.getAttributeType(attr.iTypePos).byType==BaseAttributeType.LONG) {
               long[] arValue = new long[st.countTokens()];
               int iCounter=0;
               while (st.hasMoreTokens()) {
                  arValue[iCounter++]=Long.parseLong(st.nextToken());
               }
               oToAdd=arValue;
            } else if (BaseAttributeType.getAttributeType(attr.iTypePos).byType==BaseAttributeType.DATE) {
               Date[] arValue = new Date[st.countTokens()];
               int iCounter=0;
               while (st.hasMoreTokens()) {
                  arValue[iCounter++]=Compiler.parseDate(st.nextToken());
               }
               oToAdd=arValue;
            }
            // Non-empty, non-boolean values are replaced by the distinct stored values
            // getValuesIntern finds for them; for strings this happens only when the text is set.
            if (oToAdd!=null && !(oToAdd instanceof boolean[]) && Array.getLength(oToAdd)>0 && (!(oToAdd instanceof String[]) || Compiler.isSet(sValue))) oToAdd=getValuesIntern(attr.iTreeItemPos, attr.sFieldName, oToAdd);
            htPermissionPosWithValue.put(new Integer(perm.getId()), oToAdd);
         }
         // The value key is "." followed by the field name, unlike the link key, which is the
         // field name followed by ".".
         sCurFieldName=DatabaseConnection.getFreeKey(new StringBuffer(".").append(attr.sFieldName).toString(), htForPerm);
         htForPerm.put(sCurFieldName, oToAdd);
         String sCurCriteria = sCurFieldName;
         // Directly on the item, the criterion is negated when exactly one of bExcluded and
         // bReverse holds: excluded "x" and plain "!x" both become "!(.field)", while excluded
         // "!x" stays positive.
         if (ht==htForPerm){
            if (!perm.bExcluded!=!bReverse) sCurCriteria=new StringBuffer("!(").append(sCurCriteria).append(")").toString();
         } else {
            // Through a link, bExcluded negates the link criterion in the outer table and bReverse
            // negates the value criterion inside the nested one.
            String sHtCriteria=sHtFieldName;
            if (perm.bExcluded) sHtCriteria=new StringBuffer("!(").append(sHtCriteria).append(")").toString();
            DatabaseConnection.addCriteria(ht, sHtCriteria, false);
            if (bReverse) sCurCriteria=new StringBuffer("!(").append(sCurCriteria).append(")").toString();
         }
         DatabaseConnection.addCriteria(htForPerm, sCurCriteria, false);
      }
   }
   
   /**
    * On the server, looks up the stored values of sFieldName on records of the item's class that
    * match oOriginValues, adds records from a second search over the children of those matches,
    * and returns each distinct value once, ordered by the field. Matches holding a, a and b give
    * {a, b}. The client asks the server synchronously.
    */
   public static Object getValuesIntern(int iManagablePos, String sFieldName, Object oOriginValues) throws Exception {
      if (BaseExplorer.bIsRunningOnServer) {
         Hashtable ht = new Hashtable();
         ht.put(sFieldName, oOriginValues);
         BaseObjectWithChilds o1 = (BaseObjectWithChilds) BaseTreeItem.getTreeItem(iManagablePos).getNewClassInstance();
         ht.put("", o1);
         int[] arFoundIds = o1.search(ht);
         final VectorOfIntegers vecIdsToGetValue = new VectorOfIntegers();
         IDatabase db = IDatabase.Factory.getDatabase(o1.getClass());
         IColumn col = db.getColumn(sFieldName);
         if (arFoundIds.length > 0) {
            int[] arChildIds = o1.getChildPos(arFoundIds, false);
            if (arChildIds.length > 0) {
               ht.put(".", arChildIds);
               ht.put("sys c", new StringBuffer(String.valueOf(sFieldName)).append("!").toString());
               arFoundIds = db.mergePositions(arFoundIds, db.search(ht), true);
            }
            // Sorting by the field puts equal values next to each other, so comparing neighbours
            // keeps the first record of each value.
            arFoundIds = db.getSortedPositions(arFoundIds, sFieldName);
            vecIdsToGetValue.add(arFoundIds[0]);
            for (int i = 1; i < arFoundIds.length; i++) {
               if (col.compare(arFoundIds[i - 1], arFoundIds[i]) != 0) {
                  vecIdsToGetValue.add(arFoundIds[i]);
               }
            }
         }
         return col.getArrayFromPositions(vecIdsToGetValue.getArray());
      }
      return BaseExplorer.getRMIClient().callSynchron("", new Integer(iManagablePos), sFieldName, oOriginValues);
   }

   /**
    * Adds to the search table ht the criteria of each conditioned permission that applies to the
    * managable item; an id repeated in the array is handled once. With bCheckOnlyOwnAllowed, a
    * SYS_ONLY_OWN permission restricts iCreatorUserPos to the logged user. An attribute permission
    * applies when its attribute belongs to the item or, failing that, when its second attribute or
    * the attribute its link points to does.
    */
   public static void fillConditionedPermission(int iManagableId, Hashtable ht, int[] arConditionedPermissionIds, boolean bCheckOnlyOwnAllowed) throws Exception {
      if (arConditionedPermissionIds.length > 0) {
         final Hashtable htUsedIds = new Hashtable();
         // arPerm is indexed in parallel with arConditionedPermissionIds.
         Object[] arPerm = new BasePermission().getObjects(arConditionedPermissionIds);
         for (int i = 0; i < arPerm.length; i++) {
            if (!htUsedIds.containsKey(new Integer(arConditionedPermissionIds[i]))) {
               BasePermission curPerm = (BasePermission) arPerm[i];
               if (bCheckOnlyOwnAllowed && Compiler.isSet(curPerm.sValue) && curPerm.sValue.equalsIgnoreCase(ONLY_OWN_ALLOWED_NAME)) {
                  ht.put(DatabaseConnection.getFreeKey("iCreatorUserPos",ht), new int[]{BaseExplorer.getLoggedUserId()});
               } else if (curPerm.iAttributePos > 0) {
                  BaseAttribute curAttr = BaseAttribute.getAttribute(curPerm.iAttributePos);
                  boolean bApplicable=curAttr.iTreeItemPos==iManagableId;
                  boolean bSecondAttrUsed=false;
                  if (!bApplicable && curAttr.iLinkedAttributePos>0){
                     BaseAttribute linkedAttr=curPerm.iSecondAttributePos>0?BaseAttribute.getAttribute(curPerm.iSecondAttributePos):curAttr.getLinkedAttribute();
                     if (linkedAttr.iTreeItemPos==iManagableId) {
                        curAttr=linkedAttr;
                        bApplicable=true;
                        // When the match came through the second attribute,
                        // addConditionedPermissionToHashtable must not take that step again.
                        bSecondAttrUsed=curPerm.iSecondAttributePos>0;
                     }
                  }
                  if (bApplicable) addConditionedPermissionToHashtable(ht, curPerm, curAttr, bSecondAttrUsed);
               }
               htUsedIds.put(new Integer(arConditionedPermissionIds[i]), "");
            }
         }
      }
   }

   /**
    * Throws HandledException when the object breaks a conditioned permission that applies to the
    * managable item, and returns normally otherwise. SYS_ONLY_OWN denies only for stored objects
    * (id above 0) created by another user. Attribute permissions are resolved as in
    * fillConditionedPermission and then tested against the text the attribute shows for the
    * object.
    */
   public static void checkConditionedPermissionDenied(int[] arConditionedPermissionIds, int iManagableId, BaseObjectWithChilds originalObjectToCheck) throws Exception {
      if (arConditionedPermissionIds.length > 0) {
         final DatabaseConnection dbConn = BaseExplorer.getDbConn();
         final Object[] arPermissions = dbConn.getObjects(BasePermission.class, arConditionedPermissionIds);
         final IGuiContainer cont = GuiContainer.createContainer();
         l1:for (int i = 0; i < arPermissions.length; i++) {
            final BasePermission curPerm = (BasePermission) arPermissions[i];
            if (Compiler.isSet(curPerm.sValue) && curPerm.sValue.equalsIgnoreCase(ONLY_OWN_ALLOWED_NAME)) {
               if (originalObjectToCheck.getId()>0 && originalObjectToCheck.iCreatorUserPos!=BaseExplorer.getLoggedUserId()) throw new HandledException(new StringBuffer("Permission denied  (").append(BaseTreeItem.getTreeItem(iManagableId).sName).append(" creator not ").append(BaseUser.getUser(BaseExplorer.getLoggedUserId()).sName).append(")").toString());
            }
            else if (curPerm.iAttributePos > 0) {
               BaseAttribute curAttr = BaseAttribute.getAttribute(curPerm.iAttributePos);
               boolean bApplicable=curAttr.iTreeItemPos==iManagableId;
               if (!bApplicable && curAttr.iLinkedAttributePos>0){
                  BaseAttribute linkedAttr=curPerm.iSecondAttributePos>0?BaseAttribute.getAttribute(curPerm.iSecondAttributePos):curAttr.getLinkedAttribute();
                  if (linkedAttr.iTreeItemPos==iManagableId) {
                     curAttr=linkedAttr;
                     bApplicable=true;
                  }
               }
               if (bApplicable){
                  // With a second attribute, the check follows the link value to the linked record
                  // and, if that attribute is a link too, one step further; a link value of 0
                  // means there is nothing to check, so the next permission is taken.
                  Object objectToCheck=originalObjectToCheck;
                  if (curPerm.iSecondAttributePos>0) {
                     BaseAttribute secondAttr = BaseAttribute.getAttribute(curPerm.iSecondAttributePos);
                     int iLinkedId=(Integer) curAttr.getValue(objectToCheck);
                     if (iLinkedId==0) continue;
                     objectToCheck= BaseExplorer.getDbConn().getObject(BaseTreeItem.getTreeItem(secondAttr.iTreeItemPos).getRepresentedClass(), iLinkedId);
                     curAttr=secondAttr;
                     if (curAttr.iLinkedAttributePos>0){
                       iLinkedId=(Integer) curAttr.getValue(objectToCheck);
                       curAttr=curAttr.getLinkedAttribute();
                       objectToCheck= BaseExplorer.getDbConn().getObject(BaseTreeItem.getTreeItem(curAttr.iTreeItemPos).getRepresentedClass(), iLinkedId);
                     }
                  }
                  // The value is compared as the text rendered by the default GUI component, so
                  // tokens must match that text exactly.
                  BaseActionShowTree.fillGuiDefault(curAttr, objectToCheck, cont);
                  String sCurValue;
                  String sCurToken;
                  boolean bReverse;
                  boolean bAllowedSeen=false;
                  boolean bAllowedMatched=false;
                  for (StringTokenizer st = new StringTokenizer(curPerm.sValue, ","); st.hasMoreTokens();) {
                     sCurValue=cont.getText();
                     sCurToken=st.nextToken();
                     bReverse=sCurToken.startsWith("!");
                     if (bReverse) sCurToken=sCurToken.substring(1);
                     sCurToken=getPermissionValue(sCurToken);
                     // Plain tokens of an allowed permission deny only when none of them matches;
                     // other tokens deny when the match result equals bExcluded xor reversed. For
                     // the single token "x", an allowed permission denies unless the shown text is
                     // "x", an excluded one denies when it is "x", and "!x" flips either case.
                     if (!curPerm.bExcluded && !bReverse) {
                        bAllowedSeen=true;
                        if (sCurValue.equals(sCurToken)) bAllowedMatched=true;
                     } else if ((curPerm.bExcluded^bReverse)==sCurValue.equals(sCurToken)) {
                        BaseExplorer.getDbConn().clearCache(BasePermission.class, new int[]{arConditionedPermissionIds[i]});
                        throw new HandledException(new StringBuffer("Permission denied  (").append(BaseTreeItem.getTreeItem(curAttr.iTreeItemPos).sName).append(") (").append(curAttr.sLabel).append(")").toString());
                     }
                  }
                  // Plain allowed tokens form an either-of list: "a,b" passes when the shown text
                  // is a or b.
                  if (bAllowedSeen && !bAllowedMatched) {
                     BaseExplorer.getDbConn().clearCache(BasePermission.class, new int[]{arConditionedPermissionIds[i]});
                     throw new HandledException(new StringBuffer("Permission denied  (").append(BaseTreeItem.getTreeItem(curAttr.iTreeItemPos).sName).append(") (").append(curAttr.sLabel).append(")").toString());
                  }
               }
            }
         }
      }
   }

   /**
    * Replaces the marker SYS_USER, in any case, with the logged user's name; other values come
    * back unchanged.
    */
   private static String getPermissionValue(String sValue) throws Exception {
     if (Compiler.isSet(sValue) && sValue.equalsIgnoreCase("SYS_USER")) return new StringBuffer().append(BaseUser.getUser(BaseExplorer.getLoggedUserId()).sName).toString();
     return sValue;
   }

   /**
    * Loads the permission stored at position iPos.
    */
   public static BasePermission getPermission(int iPos) throws Exception {
      return (BasePermission) new BasePermission().getObject(iPos);
   }

}
