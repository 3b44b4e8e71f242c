package sellefen.db.server;

import sellefen.util.FormatedDate;

import java.util.Date;

/**
* Implementation of a column that handles dates. Uses a long array to
* work and only wraps for access purposes.
* Default value is a zero long value.
*/
public class ColumnDate extends ColumnLong {

    /**
     * "sellefen.db.server.ColumnDate" has 27 chars, giving 246291639.
     */
    static final long serialVersionUID = 246291612 + ColumnDate.class.getName().length();

    protected long getLong(Object objectValues) throws Exception{
        Object o = field.get(objectValues);

        // A null date and a Date at millisecond 0 both store 0, and setLong writes 0 back as null.
        return o == null ? 0 : ((Date) o).getTime();
    }

    protected void setLong(Object objectValues, long value) throws Exception {
        field.set(objectValues, value == 0 ? null : FormatedDate.formater == null ?
                new Date(value) : new FormatedDate(value));
    }

    public String getStringFromPosition(int iPos, Object o){
        long[] array = (long[]) o;
        return array[iPos] != 0 ? FormatedDate.formater != null ?
                new StringBuffer().append(FormatedDate.formater.process(new Date(array[iPos]))).toString() :
            sellefen.util.Compiler.formatDateTime(new Date(array[iPos]), true, true) : "";
    }

    /**
     *  Uses the passed string to set the appropriate value in the passed object
     *
     *@param                 object target object
     *@param               sValue The string value
     *@exception                    java.lang.Exception
     */
    public void writeValuesFromString(Object object, String sValue) throws Exception {
        // sValue must not be null; empty text stores null.
        field.set(object, sValue.length() == 0 ? null : sellefen.util.Compiler.parseDate(sValue));
    }

    protected long getLongFromString(String sValue) throws Exception{
        return sellefen.util.Compiler.isSet(sValue) ? sellefen.util.Compiler.parseDate(sValue).getTime() : 0;
    }

}
