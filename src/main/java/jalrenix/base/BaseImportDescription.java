/*
 * Persisted import description holding settings fields and transient runtime state. It also
 * declares the IMigrationListener callbacks, which implementations plug in through the two
 * transient listener fields.
 */
package jalrenix.base;

public final class BaseImportDescription extends jalrenix.base.BaseObjectWithChilds {
	private static final long serialVersionUID = 1279543528L;
	public String sName;
	public int iNumber;
	public boolean bIsNewLine;
	public int iOrder;
	public int iValueStart;
	public int iMaxCount;
	public String sFilterValue;
	public int iFilterStart;
	public int iValueLength;
	public int iValueEnd;
	public int iFilterEnd;
	public int iMinCount;
	public boolean bAddAllowed;
	public boolean bIsDefault;
	public String sComment;
	public int iNewTreeItemPos;
	public String sAttributeListenerClass;
	public String sAllowedValues;
	public int iLinkedAttributePos;
	/**
	 * Transient runtime fields such as this one, the listeners, the translation properties and the
	 * column objects are not serialised and are left null after deserialisation.
	 */
	public transient BaseAttribute linkedAttribute;
	public String sTranslation;
	public String sNewListenerClass;
	public boolean bValueMandatory;
	public boolean bMandatory;
	public boolean bIsLocked;
	public transient java.lang.Class newClass;
	public boolean bIgnore;
	public String sDateFormat;
	public transient IMigrationListener listenerForAddingObject;
	public transient IMigrationListener listenerForSettingValue;
	public transient java.util.Properties propTranslation;
	public transient Object oColumn;
	public transient Object oLinkedColumn;
	public static BaseImportDescription getImportDescription(int iPos) throws java.lang.Exception {
		return (BaseImportDescription)(new BaseImportDescription()).getObject(iPos);
	}
	/**
	 * Callbacks for customising an import: prepareObjectForSaving receives the parent, the new
	 * object, the source data and a positions vector, and setValue receives the raw string value
	 * together with its description.
	 */
	public interface IMigrationListener {
		void prepareObjectForSaving(BaseObjectWithChilds oParent, BaseObjectWithChilds oObject, BaseImportedData importedData, sellefen.util.VectorOfIntegers arPositions) throws java.lang.Exception;
		void setValue(BaseImportedData importedData, String sValue, BaseImportDescription importDescription) throws java.lang.Exception;
	}
}
