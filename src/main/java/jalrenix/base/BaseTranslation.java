/*
 * Translation record for one key in one language, plus a synchronized cache that maps language
 * positions to Properties holding their translations. The cache is rebuilt whenever the
 * translation database's last-changed value differs from the one stored at the last build.
 */
package jalrenix.base;

import sellefen.db.client.IDatabase;
import sellefen.util.VectorOfIntegers;

import java.util.Date;
import java.util.Properties;

public final class BaseTranslation extends BaseObjectWithChilds {
	
	public int iLanguagePos;
	public String	sKey;
	public String sValue;
	public Date dateLastUsed;
	
	private static final long serialVersionUID=1171634177L;
	
	public static BaseTranslation getBaseTranslation(final int iPos) throws Exception {
		return (BaseTranslation)new BaseTranslation().getObject(iPos);
	}
	
	
	static private Properties[] arLangPosToProp;
	static private long lLastChangedTime = 0;

	public static final synchronized Properties getTranslations(final int iLanguagePos) throws Exception { 	
		if (arLangPosToProp==null||IDatabase.Factory.getDatabase(translationClass==null?(translationClass=jalrenix.base.BaseTranslation.class):translationClass).getLastChanged()!=lLastChangedTime) {
			lLastChangedTime = IDatabase.Factory.getDatabase(translationClass==null?(translationClass=jalrenix.base.BaseTranslation.class):translationClass).getLastChanged();
			final int[] arLangPos = (new BaseLanguage()).search();
			// Indexed directly by language position, so the array is sized to the maximum position
			// plus 1; positions 1 and 4 give length 5 with nulls at 0, 2 and 3. A position missing
			// at the last build returns null, and one beyond the length throws.
			arLangPosToProp = new Properties[VectorOfIntegers.getMax(arLangPos)+1];
			for(int i=0;i<arLangPos.length;i++){
				BaseTranslation trans = new BaseTranslation();
				trans.iLanguagePos = arLangPos[i];
				Properties prop = new Properties();
				final Object[] arTrans = trans.getObjects(trans.search());
				for(int j=0;j<arTrans.length;j++){
					trans = (BaseTranslation) arTrans[j];
					prop.put(trans.sKey,trans.sValue);	
				}
				arLangPosToProp[arLangPos[i]] = prop;
			}
		}
		return arLangPosToProp[iLanguagePos];
	}
		
	
	static Class translationClass;
	
}
