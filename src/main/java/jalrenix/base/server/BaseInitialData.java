package jalrenix.base.server;

import sellefen.util.Compiler;
import sellefen.util.VectorOfObjects;

import jalrenix.base.BaseAttribute;
import jalrenix.base.BaseAttributeType;
import jalrenix.base.BaseInitialSettings;
import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.BasePermission;
import jalrenix.base.BaseProperty;
import jalrenix.base.BaseTreeItem;
import jalrenix.base.BaseUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Initial data of a new installation. The server start calls fill() when the database has no
 * BaseInitialSettings record, before any listener is set: the records are added straight to the
 * local database, so no stub class is generated and no stamps or order checks run.
 */
final class BaseInitialData {
public static final String ADMIN_NAME= "admin";
public static final String ADMIN_PASSWORD= "admin123";
private static final String[] TYPE_NAMES= {"String", "int", "float", "boolean", "byte", "char", "short", "long", "double", "Date"};
private static final int[] TYPE_WIDTHS= {150, 70, 70, 40, 40, 30, 50, 90, 80, 120};

static void fill() throws Exception {
  System.out.println("New database: adding the initial data");
  BaseInitialSettings settings= new BaseInitialSettings();
  settings.sMandantName= "Jalrenix";
  settings.sLicence= "0&"; //no licence: the check reports "not valid" and the server stops after about 5 minutes
  settings.sDbSynchronizer= Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
  settings.sExportDelimiter= "\t";
  settings.lMaxAttachmentSize= 10000000; //largest file (bytes) an attachment field reads; 0 refuses every file
  settings.iMinimalPosition= 1; //this installation owns every position, as the database's default range
  settings.iMaximalPosition= Integer.MAX_VALUE;
  settings.add();

  int[] arTypePos= new int[TYPE_NAMES.length];
  for (int i= 0; i < TYPE_NAMES.length; i++) {
    BaseAttributeType type= new BaseAttributeType();
    type.byType= (byte) i;
    type.sName= TYPE_NAMES[i];
    type.iDefaultWidth= TYPE_WIDTHS[i];
    type.bIsNumber= i!= BaseAttributeType.STRING && i!= BaseAttributeType.BOOLEAN && i!= BaseAttributeType.CHAR && i!= BaseAttributeType.DATE;
    arTypePos[i]= type.add();
  }

  BaseUser admin= new BaseUser();
  admin.sName= ADMIN_NAME;
  admin.sPassword= ADMIN_PASSWORD;
  admin.sFullName= "Administrator";
  int iAdminPos= admin.add();

  //---read the tree (leading tabs give the depth), the link and the set lines
  BufferedReader in= new BufferedReader(new InputStreamReader(BaseInitialData.class.getResourceAsStream("BaseInitialData.txt"), "UTF-8"));
  VectorOfObjects vecLines= new VectorOfObjects();
  Hashtable htFieldWithLinkedClass= new Hashtable(), htFieldWithFlag= new Hashtable(), htClassWithListener= new Hashtable(), htFieldWithFunction= new Hashtable();
  for (String sLine= in.readLine(); sLine != null; sLine= in.readLine()) {
    if (sLine.trim().length()== 0 || sLine.startsWith("#")) continue;
    String[] ar= sLine.trim().split("\\s*\\|\\s*");
    if (ar[0].equals("link")) htFieldWithLinkedClass.put(ar[1], ar[2]);
    else if (ar[0].equals("set")) htFieldWithFlag.put(ar[1], ar[2]);
    else if (ar[0].equals("listener")) htClassWithListener.put(ar[1], ar[2]);
    else if (ar[0].equals("function")) htFieldWithFunction.put(ar[1], ar[2]);
    else vecLines.addElement(sLine);
  }
  in.close();
  //the lines under the BaseProperty item are the action template; "*" stands for a copy of it
  VectorOfObjects vecTemplate= new VectorOfObjects();
  for (int i= 0, iPropertyDepth= -1; i < vecLines.size(); i++) {
    String sLine= (String) vecLines.elementAt(i);
    String[] ar= sLine.trim().split("\\s*\\|\\s*");
    if (iPropertyDepth>= 0 && getDepth(sLine)> iPropertyDepth) vecTemplate.addElement(sLine.substring(iPropertyDepth+ 1));
    else iPropertyDepth= ar.length> 1 && ar[1].equals(BaseProperty.class.getName())? getDepth(sLine): -1;
  }

  //---add the tree items, their attributes and the admin's permissions on the root folders
  int[] arParentPos= new int[20], arOrder= new int[20];
  Hashtable htClassWithNamePos= new Hashtable(), htManagedClasses= new Hashtable();
  VectorOfObjects vecLinkAttributes= new VectorOfObjects();
  for (int i= 0; i < vecLines.size(); i++) {
    String sLine= (String) vecLines.elementAt(i);
    int iDepth= getDepth(sLine);
    if (sLine.trim().equals("*")) {
      for (int j= vecTemplate.size()- 1; j>= 0; j--) vecLines.insertElement(sLine.substring(0, iDepth)+ vecTemplate.elementAt(j), i+ 1);
      continue;
    }
    String[] ar= sLine.trim().split("\\s*\\|\\s*");
    BaseTreeItem item= new BaseTreeItem();
    item.sName= ar[0];
    if (ar.length> 1) item.sClass= ar[1];
    if (ar.length> 2) item.sComment= ar[2];
    if (ar.length> 1) item.sListener= (String) htClassWithListener.get(ar[1]);
    item.iParentPos= iDepth== 0? 0: arParentPos[iDepth- 1];
    item.iOrder= ++arOrder[iDepth];
    arOrder[iDepth+ 1]= 0;
    int iItemPos= arParentPos[iDepth]= item.add();
    if (iDepth== 0) {
      BasePermission permission= new BasePermission();
      permission.iUserPos= iAdminPos;
      permission.iTreeItemPos= iItemPos;
      permission.add();
    }
    if (!item.isManagableObject()) continue;
    htManagedClasses.put(item.getRepresentedClass().getSimpleName().substring(4).toLowerCase(), item.sClass);
    Field[] arFields= item.getRepresentedClass().getFields();
    for (int j= 0, iOrder= 0; j < arFields.length; j++) {
      Field f= arFields[j];
      String sName= f.getName();
      int iType= Arrays.asList(TYPE_NAMES).indexOf(f.getType().getSimpleName());
      boolean bIsLink= sName.matches("i[A-Z].*Pos");
      //attachment companions (sXNumber, sXBytes) belong to the attachment field sX; the creator and change stamps get none
      if (!Compiler.fieldIsSaveable(f) || iType< 0 || sName.endsWith("Number") && hasField(arFields, sName.substring(0, sName.length()- 6)+ "Bytes")
        || f.getDeclaringClass().equals(BaseObjectWithChilds.class) && !sName.equals(BaseObjectWithChilds.PARENT_FIELD_NAME)) continue;
      BaseAttribute attr= new BaseAttribute();
      attr.iTreeItemPos= iItemPos;
      attr.sFieldName= sName;
      attr.sLabel= sName.replaceFirst("^[a-z]+", "").replaceFirst("Pos$", "").replaceAll("([a-z])([A-Z])", "$1 $2");
      if (attr.sLabel.length()== 0) attr.sLabel= sName;
      attr.iTypePos= arTypePos[iType];
      attr.bFileDialog= attr.bIsAttachment= hasField(arFields, BaseObjectWithChilds.getBytesFieldName(sName)); //an attachment's file is chosen in a file dialog, which reads its bytes
      attr.iWidth= attr.iWidthInList= sName.equals("sName")? 250: TYPE_WIDTHS[bIsLink? BaseAttributeType.STRING: iType]; //sName: the explorer tree column
      attr.iHeight= 21;
      attr.iOrder= sName.equals("sName")? 0: ++iOrder; //the name first
      if (htFieldWithFlag.containsKey(item.sClass+ "."+ sName)) BaseAttribute.class.getField((String) htFieldWithFlag.get(item.sClass+ "."+ sName)).setBoolean(attr, true);
      attr.sFunction= (String) htFieldWithFunction.get(item.sClass+ "."+ sName); //method of the class's formula interface the field's code makes
      int iAttrPos= attr.add();
      if (sName.equals("sName") || f.getType().equals(String.class) && !htClassWithNamePos.containsKey(item.sClass)) htClassWithNamePos.put(item.sClass, new Integer(iAttrPos));
      if (bIsLink) vecLinkAttributes.addElement(new Object[] {new Integer(iAttrPos), item.sClass, sName});
    }
  }

  //---link the i...Pos attributes to the name attribute of the class they point at
  for (int i= 0; i < vecLinkAttributes.size(); i++) {
    Object[] arLink= (Object[]) vecLinkAttributes.elementAt(i);
    String sName= (String) arLink[2], sStem= sName.substring(1, sName.length()- 3).toLowerCase();
    String sLinkedClass= sName.equals(BaseObjectWithChilds.PARENT_FIELD_NAME)? (String) arLink[1]: (String) htFieldWithLinkedClass.get(arLink[1]+ "."+ sName);
    if (sLinkedClass== null) sLinkedClass= (String) htFieldWithLinkedClass.get(sName);
    String sBest= ""; //else the longest class name (without "Base") the field name ends with
    for (Enumeration e= htManagedClasses.keys(); e.hasMoreElements(); ) {
      String sKey= (String) e.nextElement();
      if (sStem.endsWith(sKey) && sKey.length()> sBest.length()) sBest= sKey;
    }
    if (sLinkedClass== null) sLinkedClass= (String) htManagedClasses.get(sBest);
    Integer namePos= sLinkedClass== null? null: (Integer) htClassWithNamePos.get(sLinkedClass);
    if (namePos== null) continue;
    BaseAttribute attr= new BaseAttribute();
    attr.iLinkedAttributePos= namePos.intValue();
    attr.update(((Integer) arLink[0]).intValue(), "iLinkedAttributePos");
  }
}

private static int getDepth(String sLine) {
  int iDepth= 0;
  while (sLine.charAt(iDepth)== '\t') iDepth++;
  return iDepth;
}

private static boolean hasField(Field[] arFields, String sName) {
  for (int i= 0; i < arFields.length; i++) if (arFields[i].getName().equals(sName)) return true;
  return false;
}
}
