/*
 * Persisted language with a short and a full name; getLanguagePos finds a language by its short
 * name.
 */
package jalrenix.base;

public final class BaseLanguage extends jalrenix.base.BaseObjectWithChilds {
	private static final long serialVersionUID = 1171621263L;
	public String sShortName;
	public String sName;
	public static BaseLanguage getLanguage(int iPos) throws java.lang.Exception {
		return (BaseLanguage)(new BaseLanguage()).getObject(iPos);
	}
	public static int getLanguagePos(String sLanguageShortName) throws java.lang.Exception {
		if(sLanguageShortName != null) {
			BaseLanguage lang = new BaseLanguage();
			lang.sShortName = sLanguageShortName;
			int[] arLangPos = lang.search("sShortName", "");
			if(arLangPos.length > 0) {
				return arLangPos[0];
			}else {
				// On a miss it retries once in upper case, for example "de" and then "DE"; a name
				// already in upper case, or null, returns 0.
				String sORIG = sLanguageShortName;
				sLanguageShortName = sLanguageShortName.toUpperCase();
				if(!sORIG.equals(sLanguageShortName)) {
					return getLanguagePos(sLanguageShortName);
				}
			}
		}
		return 0;
	}
}
