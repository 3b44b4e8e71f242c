/*
 * Persisted log entry holding a text, an error flag and the positions of an imported file and its
 * data; getImportLog loads one.
 */
package jalrenix.base;

public final class BaseImportLog extends jalrenix.base.BaseObjectWithChilds {
	private static final long serialVersionUID = 1279535404L;
	public int iImportedFilePos;
	public boolean bWithErrors;
	public String sText;
	public int iImportedDataPos;
	public static BaseImportLog getImportLog(int iPos) throws java.lang.Exception {
		return (BaseImportLog)(new BaseImportLog()).getObject(iPos);
	}
}
