/*
 * Persisted value read from an import, with its line, its number and the positions of its
 * description and file; getImportData loads one by position.
 */
package jalrenix.base;

public final class BaseImportedData extends jalrenix.base.BaseObjectWithChilds {
	private static final long serialVersionUID = 1279535406L;
	public String sValue;
	public int iLineNumber;
	public int iNumber;
	public int iImportDescriptionPos;
	public int iImportedFilePos;
	/**
	 * Transient, so these working collections are null after deserialisation.
	 */
	public transient sellefen.util.VectorOfObjects vecChilds;
	public transient sellefen.util.VectorOfObjects vecLogs;
	public transient jalrenix.base.BaseObjectWithChilds oNewObject;
	public static BaseImportedData getImportData(int iPos) throws java.lang.Exception {
		return (BaseImportedData)(new BaseImportedData()).getObject(iPos);
	}
}
