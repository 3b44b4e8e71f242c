/*
 * A Date whose toString goes through a shared formatter built once from the "date_format" system
 * property with Compiler.getDateFormat. Without the property, or if building the formatter fails,
 * Date.toString is used.
 */
package sellefen.util;

import java.text.DateFormat;
import java.util.Date;

public final class FormatedDate extends Date {

	/**
	 * This field is public, so other code can replace the formatter or set it to null to get the
	 * default output.
	 */
	public static IProcessorWithReturn formater;

	static {
		String s = System.getProperty("date_format");
		if (Compiler.isSet(s)) {
			try {
				final DateFormat df = Compiler.getDateFormat(s);
				formater = new IProcessorWithReturn() {
					// Synchronized because DateFormat instances are not thread-safe; any input
					// that is not a Date yields "".
					public synchronized Object process(Object o) {
						if (o != null && o instanceof Date)
							return df.format((Date)o);
						return "";
					}
				};
			} catch (Exception e) {
				HandledException.onException(e);
			}
		}
	}

	public FormatedDate(long value) {
		super(value);
	}

	public String toString() {
		if (formater != null) {
			return formater.process(this).toString();
		} else
			return super.toString();
	}
}
