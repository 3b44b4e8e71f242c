/*
 * Stores tooltip key and value records and installs the GUI's dictionary and tooltip providers.
 * setDictionaryProvider reads all language short names, sets the logged user's language as the
 * default on a client, and serves dictionaries for each language from two caches: one in the
 * provider and one in getDictionary. getDictionary builds Properties from the byte stream of
 * getDictionaryBytes and records the translation position of every key that is looked up and
 * found. On client exit with a debug depth above 3, those recorded positions get dateLastUsed set
 * to server time.
 */
package jalrenix.base;

import sellefen.gui.GuiContainer;
import sellefen.util.VectorOfIntegers;

import jalrenix.base.client.BaseExplorer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public final class BaseTooltip extends BaseObjectWithChilds {
	
	public String sKey;
	public String sValue;
	
	
	private static final long serialVersionUID=1291238323L;
	
	public static BaseTooltip getBaseTooltip(final int iPos) throws Exception {
		return (BaseTooltip)new BaseTooltip().getObject(iPos);
	}
	
	
	/**
	 * Set of translation positions whose keys were found through a dictionary, stored with the
	 * same Integer as key and value; getDictionary's Properties fill it and the exit runnable
	 * reads it.
	 */
	static transient Hashtable htUserTranslationPos = new Hashtable();
	static {
		if (!BaseExplorer.bIsRunningOnServer) {
			BaseExplorer.addExitRunnable(new Runnable() {
				public void run() {
					try {
						if (sellefen.util.Compiler.byDebugDepth>3) {
							VectorOfIntegers vecPos = new VectorOfIntegers();
							for(Enumeration e=htUserTranslationPos.keys();e.hasMoreElements();) {
								vecPos.add(((Integer)e.nextElement()).intValue());
							}
							// A template translation that carries only the new dateLastUsed is
							// applied to every recorded position in one update call.
							BaseTranslation trans = new BaseTranslation();
							trans.dateLastUsed = BaseExplorer.getServerTime();
							BaseExplorer.getDbConn().update(trans,vecPos.getArray(),"",true);
						}
					} catch (Exception exc) {}
				}
			});
		}
	}
	
	
	static public void setDictionaryProvider() throws Exception {
		GuiContainer.setDictionaryProvider(new GuiContainer.IDictionaryProvider() {
			
			private String[] arLanguages;
			private Hashtable htLanguageWithDictionary = new Hashtable();
			
			{
				BaseLanguage lang = new BaseLanguage();
				// Language short names come in the order returned by searching on sShortName.
				final Object[] ar = lang.getObjects(lang.search("","sShortName"));
				arLanguages = new String[ar.length];
				for(int i=0;i<ar.length;i++) {
					arLanguages[i] = ((BaseLanguage)ar[i]).sShortName; 
				}
				if (!BaseExplorer.bIsRunningOnServer) {
					// On a client the default language is taken from the logged user's
					// iLanguagePos.
					final String sDefaultLanguage = BaseLanguage.getLanguage(BaseUser.getUser(BaseExplorer.getLoggedUserId()).iLanguagePos).sShortName;
					GuiContainer.setDefaultLanguage(sDefaultLanguage);
				}
			}
			
			public String[] getAvailableLanguages() {
				return arLanguages;
			}
			
			public Properties getDictionary(final String sLanguage) {
				Object o = htLanguageWithDictionary.get(sLanguage);
				// A failed load caches an empty Properties for that language, so the error is
				// shown once through showStatus and that language then shows no translations for
				// this provider's lifetime.
				if (o==null) {
					try {
						o = BaseTooltip.getDictionary(sLanguage);
					} catch (Exception ex) {
						o = new Properties();
						BaseExplorer.showStatus(ex);
					}
					htLanguageWithDictionary.put(sLanguage,o);
				}
				return (Properties) o;
			}
			
			
		});
		// A tooltip provider is installed only when at least one tooltip record exists; records
		// with an unset key or value are skipped, and a later record with the same key overwrites
		// an earlier one.
		final int[] arTooltipPos = new BaseTooltip().search();
		if (arTooltipPos.length>0) {
			final Hashtable htKeyWithTooltip = new Hashtable();
			final Object[] arTooltips = new BaseTooltip().getObjects(arTooltipPos);
			for(int i=0;i<arTooltips.length;i++) {
				final BaseTooltip t = (BaseTooltip) arTooltips[i];
				if (sellefen.util.Compiler.isSet(t.sKey) && sellefen.util.Compiler.isSet(t.sValue)) {
					htKeyWithTooltip.put(t.sKey,t.sValue);
				}
			}
			GuiContainer.setTooltipProvider(new GuiContainer.ITooltipProvider() {
				public String getTooltip(final String sText) {
					// Returns null for text that has no tooltip.
					return (String) htKeyWithTooltip.get(sText);
				}
			});
		}		
 }
	
	private static transient Hashtable htLanguageWithDict = new Hashtable();
	
	public static Properties getDictionary(final String sLanguageShortName) throws Exception {
		Object o = htLanguageWithDict.get(sLanguageShortName);
		if (o==null) {
			byte[] arBytes = getDictionaryBytes(sLanguageShortName);
			final Hashtable htKeyWithPos = new Hashtable();
			Properties prop = new Properties() {
				// Only hits are tracked: a key that has a value records its translation position,
				// and a miss records nothing.
				public String getProperty(final String sKey) {
					final String s = super.getProperty(sKey);
					if (s!=null) {
						final Object oPos = htKeyWithPos.get(sKey);
						if (oPos!=null) {
							htUserTranslationPos.put(oPos,oPos);
						}
					}
					return s;
				}
				// Delegates to the one-argument getProperty so lookups with a default are tracked
				// as well.
				public String getProperty(final String sKey, final String sDefValue) {
					String s = getProperty(sKey);
					return s==null?sDefValue:s;
				}
			};
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(arBytes));
			// Each entry is an int position followed by key and value in modified UTF-8, read
			// until the buffer is used up; this must match what getDictionaryBytes writes.
			while (din.available()>0) {
				final int iPos = din.readInt();
				final String sKey = din.readUTF();
				final String sValue = din.readUTF();
				htKeyWithPos.put(sKey,new Integer(iPos));
				prop.put(sKey,sValue);
			}
			// Cached per short name with no expiry, so later calls return this same object.
			htLanguageWithDict.put(sLanguageShortName,prop);
			o = prop;
		}
		return (Properties) o;
	}
	

	public static byte[] getDictionaryBytes(final String sLanguageShortName) throws Exception {
		if (BaseExplorer.bIsRunningOnServer) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			final int iLangPos = BaseLanguage.getLanguagePos(sLanguageShortName);
			// An unknown language, with a position of 0 or less, yields an empty byte array, which
			// getDictionary turns into an empty Properties.
			if (iLangPos>0) {
				BaseTranslation trans = new BaseTranslation();
				trans.iLanguagePos = iLangPos;
				// The loop below relies on this search returning rows with equal sKey next to each
				// other.
				final int[] arPos = trans.search("iLanguagePos",".,sKey");
				Object[] arTranslations = trans.getObjects(arPos);
				for(int i=0;i<arTranslations.length;i++) {
					final BaseTranslation curTrans = (BaseTranslation) arTranslations[i];
					// Only the last row of each run of equal keys is written; for example, rows
					// with keys A, A, B write the second A and then B.
					if (i==arTranslations.length-1 || !curTrans.sKey.equals(((BaseTranslation)arTranslations[i+1]).sKey)){
						dout.writeInt(arPos[i]);
						dout.writeUTF(((BaseTranslation)arTranslations[i]).sKey);
						dout.writeUTF(((BaseTranslation)arTranslations[i]).sValue);
					}
				}
				dout.flush();
			}
			return bout.toByteArray(); 
		} else {
			return (byte[]) BaseExplorer.getRMIClient().call(sLanguageShortName);
		}
		 
	}
	

	
}
