/*
 * Persisted imported file holding its raw bytes, encoding, name, error flag and description
 * position; getImportedFile loads one by position.
 */
package jalrenix.base;

public final class BaseImportedFile extends jalrenix.base.BaseObjectWithChilds {
	private static final long serialVersionUID = 1279535405L;
	public int iNumber;
	public String sEncoding;
	public int sFileNumber;
	public byte[] sFileBytes;
	public boolean bWithErrors;
	public int iImportDescriptionPos;
	public String sFile;
	public String sComment;
	public static BaseImportedFile getImportedFile(int iPos) throws java.lang.Exception {
		return (BaseImportedFile)(new BaseImportedFile()).getObject(iPos);
	}
}
