/*
 * Static helpers for dates, numbers, files, runtime compilation, strings and bytes, all sharing
 * class-level state. Date and number methods go through shared SimpleDateFormat and DecimalFormat
 * instances: setTimeZone sets the zone of every cached date format, and setNumberFormatSeparators
 * sets the symbols of all three number formats. compile writes new sources and deletes their class
 * files, then gathers every .java file under the common folder of the given paths. It compiles
 * them through compileInternal, executeProcess and runFromCmd, loads the classes, and writes the
 * old bytes back if any step throws. Static blocks run in textual order, so the last one sees
 * every format field already built, sets the paths and clears the transient temp folder.
 */
package sellefen.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Compiler
{
  public static final String VERSION = "8.8.2.5.9";
  /**
   * Defaults for javac's -source and -target; the next static block replaces them from the system
   * properties of the same names, and compileInternal passes at most the first four characters of
   * each.
   */
  public static String SOURCE = "6";
  public static String TARGET = "1.6";

  /**
   * A property that is missing or only whitespace fails isSet, so the default above stays.
   */
  static
  {
    String s = System.getProperty("SOURCE");
    if (isSet(s))
      SOURCE = s;
    s = System.getProperty("TARGET");
    if (isSet(s))
      TARGET = s;
  }

  /**
   * Separator used to join the error lines that executeProcess collects.
   */
  public static String NEW_LINE = System.getProperty("line.separator");

  /**
   * Thresholds checked in this class: above 1 executeProcess prints stderr, above 2 runFromCmd
   * prints each command, above 3 readFile prints missing absolute paths outside HOME_PATH; -1
   * disables all of them.
   */
  public static byte byDebugDepth = -1;
  public static boolean bDebugMode = false;

  /**
   * Both are assigned in the last static block: TEMP_PATH is java.io.tmpdir with a trailing
   * separator, and TEMP_TRANSIENT_PATH is its "transient" subfolder, used by writeToTempAndRun.
   */
  public static final String TEMP_PATH;
  private static final String TEMP_TRANSIENT_PATH;
  /**
   * Working directory plus separator; the base of getPath and getHomeStriped, and the prefix
   * compileInternal cuts off to give javac relative file names.
   */
  public static String HOME_PATH = "";

  public static final String WINDOWS = "WINDOWS";
  public static final String MAC = "MAC";
  public static final String UNIX = "UNIX";

  /**
   * Shared and mutable, so formatNumber, parseNumber, parseLong and parseInt lock on it while
   * setting digits or parsing.
   */
  private static final DecimalFormat nf = new DecimalFormat();
  private static final DecimalFormat nfWithoutGrouping = new DecimalFormat();
  private static final DecimalFormat nfWithoutGroupingLong = new DecimalFormat();
  /**
   * Shared instances; the methods that format with them directly lock on Compiler.class, which is
   * also the monitor of the static synchronized parseDate.
   */
  private static final SimpleDateFormat dfDateTime = new SimpleDateFormat("dd.MM.yy HH:mm");
  private static final SimpleDateFormat dfDate = new SimpleDateFormat("dd.MM.yyyy");
  private static final SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm");
  private static final SimpleDateFormat dfDateTimeWithSeconds = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
  private static final SimpleDateFormat df2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  private static final SimpleDateFormat df3 = new SimpleDateFormat("dd.MM.yyyy HH:mm");
  private static final SimpleDateFormat df4 = new SimpleDateFormat("ddMMyy HH:mm");
  private static final SimpleDateFormat df5 = new SimpleDateFormat("dd.MM.yy HHmm");
  private static final SimpleDateFormat df6 = new SimpleDateFormat("ddMMyy HHmm");
  private static final SimpleDateFormat df7 = new SimpleDateFormat("dd.MM.yy");
  private static final SimpleDateFormat dfTimeWithSec = new SimpleDateFormat("HH:mm:ss");
  private static final SimpleDateFormat dfMonth = new SimpleDateFormat("MM.yyyy");
  private static final SimpleDateFormat df10 = new SimpleDateFormat("ddMMyy");
  private static final SimpleDateFormat df11 = new SimpleDateFormat("MMyy");
  private static final SimpleDateFormat df12 = new SimpleDateFormat("dd/MM/yy");
  private static final SimpleDateFormat df13 = new SimpleDateFormat("dd/MM/yyyy");

  /**
   * Prefixes of the relative forms parseDate accepts; hour and day are matched case-sensitively,
   * month and year case-insensitively.
   */
  public static final String HOUR_SHORT_NAME = "h";
  public static final String DAY_SHORT_NAME = "d";
  private static final String MONTH_SHORT_NAME = "m";
  private static final String YEAR_SHORT_NAME = "y";
  /**
   * parseDate and getCalendar reinstall tzDefault as the JVM default before working, so a default
   * changed elsewhere does not leak into their results.
   */
  private static TimeZone tzDefault = TimeZone.getDefault();
  private static TimeZone tzUTC = null;
  /**
   * Looked up once and used by getCalendar(true) and by parseDate's UTC reparse.
   */
  static
  {
    try
    {
      tzUTC = TimeZone.getTimeZone("UTC");
    }
    catch (Exception ex)
    {
      HandledException.onException(ex);
    }
  }

  /**
   * Applied to the number formats by setNumberFormatSeparators in the last static block; with
   * these, 1234.5 formats as 1'234.5.
   */
  private static char chGroupingSeparator = '\'';
  private static char chDecimalSeparator = '.';

  /**
   * A null or empty id leaves everything unchanged. Otherwise the JVM default and every cached
   * format switch to the new zone, and formats later made by getDateFormat pick it up through
   * tzDefault.
   */
  public static void setTimeZone(final String sTimeZone)
  {
    if (sTimeZone != null && sTimeZone.length() > 0)
    {
      Compiler.tzDefault = TimeZone.getTimeZone(sTimeZone);
      TimeZone.setDefault(Compiler.tzDefault);
      Compiler.dfDateTime.setTimeZone(Compiler.tzDefault);
      Compiler.dfDate.setTimeZone(Compiler.tzDefault);
      Compiler.dfTime.setTimeZone(Compiler.tzDefault);
      Compiler.dfDateTimeWithSeconds.setTimeZone(Compiler.tzDefault);
      Compiler.df2.setTimeZone(Compiler.tzDefault);
      Compiler.df3.setTimeZone(Compiler.tzDefault);
      Compiler.df4.setTimeZone(Compiler.tzDefault);
      Compiler.df5.setTimeZone(Compiler.tzDefault);
      Compiler.df6.setTimeZone(Compiler.tzDefault);
      Compiler.df7.setTimeZone(Compiler.tzDefault);
      Compiler.dfTimeWithSec.setTimeZone(Compiler.tzDefault);
      Compiler.dfMonth.setTimeZone(Compiler.tzDefault);
      Compiler.df10.setTimeZone(Compiler.tzDefault);
      Compiler.df11.setTimeZone(Compiler.tzDefault);
      Compiler.df12.setTimeZone(Compiler.tzDefault);
      Compiler.df13.setTimeZone(Compiler.tzDefault);
    }
  }

  /**
   * Uses the configured zone, not UTC.
   */
  public static SimpleDateFormat getDateFormat(final String sFormat)
  {
    return getDateFormat(sFormat, false);
  }

  /**
   * Each call builds a new instance, so the caller owns it and needs no lock; the UTC zone is
   * looked up anew rather than taken from tzUTC.
   */
  public static SimpleDateFormat getDateFormat(final String sFormat, final boolean bUTC)
  {
    final SimpleDateFormat df = new SimpleDateFormat(sFormat);
    df.setTimeZone(bUTC ? TimeZone.getTimeZone("UTC") : Compiler.tzDefault);

    return df;
  }

  public static Date parseDate(final String sText) throws Exception
  {
    return parseDate(sText, false);
  }

  public static synchronized Date parseDate(final String sText, final boolean bUTC) throws Exception
  {
    // Blank text returns null. Relative forms are handled first, and anything they do not consume
    // falls through to the pattern list below.
    TimeZone.setDefault(Compiler.tzDefault);
    if (!isSet(sText))
      return null;
    else if (sText.startsWith(Compiler.HOUR_SHORT_NAME))
    {
      // A bare "h" means now; "h+3" adds three hours and "h-2" subtracts two. Text with no sign,
      // or an offset of 0, leaves iHoursToAdd at 0 and falls through to the pattern list; a
      // non-numeric offset such as "h+x" throws NumberFormatException out of this method.
      if (sText.equals(Compiler.HOUR_SHORT_NAME))
        return new Date();
      final String sRest = sText.substring(Compiler.HOUR_SHORT_NAME.length()).trim();
      int iHoursToAdd = 0;
      if (sRest.startsWith("+"))
        iHoursToAdd = Integer.parseInt(sRest.substring(1));
      else if (sRest.startsWith("-"))
        iHoursToAdd = -Integer.parseInt(sRest.substring(1));
      if (iHoursToAdd != 0)
      {
        final Calendar cal = getCalendar(bUTC);
        cal.add(Calendar.HOUR_OF_DAY, iHoursToAdd);

        return cal.getTime();
      }
    }
    else if (sText.startsWith(Compiler.DAY_SHORT_NAME))
    {
      // Same rules as the hour branch, in days: "d-1" is this time yesterday, and "d" alone is
      // now.
      if (sText.equals(Compiler.DAY_SHORT_NAME))
        return new Date();
      final String sRest = sText.substring(Compiler.DAY_SHORT_NAME.length()).trim();
      int iDayToAdd = 0;
      if (sRest.startsWith("+"))
        iDayToAdd = Integer.parseInt(sRest.substring(1));
      else if (sRest.startsWith("-"))
        iDayToAdd = -Integer.parseInt(sRest.substring(1));
      if (iDayToAdd != 0)
      {
        final Calendar cal = getCalendar(bUTC);
        cal.add(Calendar.DAY_OF_YEAR, iDayToAdd);

        return cal.getTime();
      }
    }
    else if (sText.toLowerCase().startsWith(Compiler.MONTH_SHORT_NAME))
    {
      // Integer.MAX_VALUE marks "no offset given", so unlike the hour and day branches "m+0" is
      // accepted. A plain "m" sets 0 here and then skips the sign checks because sRest is empty.
      int iMonthToAdd = Integer.MAX_VALUE;
      if (sText.equalsIgnoreCase(Compiler.MONTH_SHORT_NAME))
        iMonthToAdd = 0;
      final String sRest = sText.substring(Compiler.MONTH_SHORT_NAME.length()).trim();
      if (sRest.length() > 0)
      {
        if (sRest.startsWith("+"))
          iMonthToAdd = Integer.parseInt(sRest.substring(1));
        else if (sRest.startsWith("-"))
          iMonthToAdd = -Integer.parseInt(sRest.substring(1));
      }
      if (iMonthToAdd != Integer.MAX_VALUE)
      {
        // The result is midnight on the first day of the month: "m" gives the start of this month
        // and "m+1" the start of next month.
        final Calendar cal = getCalendar(bUTC);
        cal.setTime(getTimeStriped(new Date()));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, iMonthToAdd);

        return cal.getTime();
      }
    }
    else if (sText.toLowerCase().startsWith(Compiler.YEAR_SHORT_NAME))
    {
      // Same sentinel scheme as the month branch; "y" gives the first of January of this year at
      // midnight, and "y-1" the same day of last year.
      int iYearToAdd = Integer.MAX_VALUE;
      if (sText.equalsIgnoreCase(Compiler.YEAR_SHORT_NAME))
        iYearToAdd = 0;
      final String sRest = sText.substring(Compiler.YEAR_SHORT_NAME.length()).trim();
      if (sRest.length() > 0)
      {
        if (sRest.startsWith("+"))
          iYearToAdd = Integer.parseInt(sRest.substring(1));
        else if (sRest.startsWith("-"))
          iYearToAdd = -Integer.parseInt(sRest.substring(1));
      }
      if (iYearToAdd != Integer.MAX_VALUE)
      {
        final Calendar cal = getCalendar(bUTC);
        cal.setTime(getTimeStriped(new Date()));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, 0);
        cal.add(Calendar.YEAR, iYearToAdd);

        return cal.getTime();
      }
    }
    // Order matters: DateFormat.parse(String) accepts a matching prefix and ignores trailing text,
    // so longer patterns are tried before their shorter forms. Otherwise "dd.MM.yy" would take a
    // full date-time and drop its time.
    final SimpleDateFormat[] arFormats = new SimpleDateFormat[]{Compiler.dfDateTimeWithSeconds, Compiler.df2, Compiler.dfDateTime, Compiler.df3, Compiler.df4, Compiler.df5, Compiler.df6, Compiler.df7, Compiler.dfDate, Compiler.dfTimeWithSec, Compiler.dfMonth, Compiler.df10, Compiler.dfTime, Compiler.df11, Compiler.df12, Compiler.df13};

    for (int i = 0; i < arFormats.length; i++)
    {
      try
      {
        // The shared instance only tests whether the pattern fits; the fresh copy parses again in
        // the requested zone, so the shared format's zone is never changed.
        final Date d = arFormats[i].parse(sText);
        final SimpleDateFormat df = new SimpleDateFormat(arFormats[i].toPattern());
        df.setTimeZone(bUTC ? Compiler.tzUTC : Compiler.tzDefault);
        final Date d2 = df.parse(sText);
        // A bare "HH:mm" would parse to a time on the first day of 1970, so today's date is used
        // instead. "14:30" gives today at 14:30:00, with milliseconds taken from the current time.
        if (arFormats[i] == Compiler.dfTime)
        {
          final Calendar cal = getCalendar(bUTC);
          final int iPosOfDelim = sText.indexOf(':');
          cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sText.substring(0, iPosOfDelim)));
          cal.set(Calendar.MINUTE, Integer.parseInt(sText.substring(iPosOfDelim + 1, sText.length())));
          cal.set(Calendar.SECOND, 0);

          return cal.getTime();
        }

        return d2;
      }
      catch (final Exception ex)
      {
      }
    }

    throw new HandledException("Unparsable date " + sText);
  }

  public static String formatNumber(double d, final int iFractionDigits)
  {
    // Setting the digit limits mutates the shared format, so the whole set-and-format step holds
    // its lock.
    synchronized (Compiler.nf)
    {
      Compiler.nf.setMaximumFractionDigits(iFractionDigits);
      // The minimum is 0 for 0 digits, 1 for 1, 2 for 2, and 3 for 3 or more. With the default
      // separators formatNumber(1234.5, 2) gives "1'234.50" and formatNumber(1.5, 4) gives
      // "1.500".
      Compiler.nf.setMinimumFractionDigits(iFractionDigits > 1 ? (iFractionDigits > 2 ? 3 : 2) : iFractionDigits);
      d = round(d, iFractionDigits);

      return Compiler.nf.format(d);
    }
  }

  public static String formatNumberWithoutGrouping(double d, final int iFractionDigits)
  {
    synchronized (Compiler.nfWithoutGrouping)
    {
      Compiler.nfWithoutGrouping.setMaximumFractionDigits(iFractionDigits);
      // The minimum is 0 for up to one digit and 2 above that: (2.5, 1) gives "2.5", (3, 1) gives
      // "3" and (3, 3) gives "3.00".
      Compiler.nfWithoutGrouping.setMinimumFractionDigits(iFractionDigits > 1 ? 2 : 0);
      d = round(d, iFractionDigits);

      return Compiler.nfWithoutGrouping.format(d);
    }
  }

  public static String formatLong(final long l)
  {
    // No lock is taken and grouping is off, so 1234567 formats as "1234567".
    return Compiler.nfWithoutGroupingLong.format(l);
  }

  public static double round(double d, final int iFractionDigits)
  {
    // Math.round rounds halves toward positive infinity: round(2.5, 0) is 3.0, while round(-2.5,
    // 0) is -2.0. Negative digit counts round to tens and hundreds, so round(1234, -2) is 1200.0.
    final double dForRounding = Math.pow(10, iFractionDigits);

    return (Math.round(d * dForRounding)) / dForRounding;
  }

  public static String formatHours(final int iMinutes)
  {
    return formatHours(iMinutes, false);
  }

  public static String formatHours(int iMinutes, final boolean bShowDayAsHours, final float fHoursPerDay)
  {
    // Trace for 1530 minutes with 24 hours per day: iHours is 25, iDays becomes 1, iHours becomes
    // 1 and iMinutes 30, giving "1 day, 1:30". With bShowDayAsHours the same input gives "25:30",
    // and with 8 hours per day 600 minutes gives "1 day, 2:00".
    int iHours = iMinutes / 60;
    int iDays = 0;
    if (!bShowDayAsHours)
    {
      iDays = (int) (iHours / fHoursPerDay);
      if (iDays != 0)
        iHours = (int) (Math.abs(iHours) % fHoursPerDay);
    }
    iMinutes = (int) (iMinutes - ((iDays * fHoursPerDay + iHours) * 60));

    // When days are shown and the hours and minutes are both 0, the time part is omitted, so 1440
    // minutes gives "1 day, ".
    return (iDays != 0 ? iDays + " day" + (Math.abs(iDays) != 1 ? "s" : "") + ", " : "") + (iDays != 0 && iHours == 0 && iMinutes == 0 ? "" : iHours + ":" + (iMinutes < 10 ? "0" : "") + iMinutes);
  }

  public static String formatHours(final int iMinutes, final boolean bShowDayAsHours)
  {
    return formatHours(iMinutes, bShowDayAsHours, 24f);
  }

  public static String formatDate(final Date date)
  {
    return formatDate(date, false);
  }

  public static String formatDate(final Date date, final boolean bUTC)
  {
    // A null date or one at epoch millisecond 0 counts as unset and yields an empty string.
    if (date != null && date.getTime() != 0)
    {
      SimpleDateFormat df = Compiler.dfDate;
      // For UTC a private copy of the pattern is used, so the shared format keeps its zone.
      if (bUTC)
        df = getDateFormat(df.toPattern(), bUTC);

      synchronized (Compiler.class)
      {
        return df.format(date);
      }
    }

    return "";
  }

  public static String formatMonth(final Date date)
  {
    if (date != null && date.getTime() != 0)
      synchronized (Compiler.class)
      {
        return Compiler.dfMonth.format(date);
      }

    return "";
  }

  public static String formatDateTime(final Date date, final boolean bFullFormat)
  {
    return formatDateTime(date, bFullFormat, false);
  }

  public static String formatDateTime(final Date date, final boolean bFullFormat, final boolean bWithSeconds)
  {
    return formatDateTime(date, bFullFormat, bWithSeconds, false);
  }

  public static String formatDateTime(final Date date, final boolean bFullFormat, final boolean bWithSeconds, final boolean bUTC)
  {
    if (date != null && date.getTime() != 0)
    {
      // When bFullFormat is false and the hour, minute and second in the requested zone are all 0,
      // only the date pattern is used; milliseconds are not checked.
      SimpleDateFormat df = bWithSeconds ? Compiler.dfDateTimeWithSeconds : Compiler.dfDateTime;
      if (!bFullFormat)
      {
        final Calendar cal = getCalendar(bUTC);
        cal.setTime(date);
        if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0)
          df = Compiler.dfDate;
      }
      // A fresh instance is always formatted, so no lock is needed. The non-UTC copy takes the JVM
      // default zone, which setTimeZone, parseDate and getCalendar set to tzDefault.
      if (bUTC)
        df = getDateFormat(df.toPattern(), bUTC);
      else
        df = new SimpleDateFormat(df.toPattern());

      return df.format(date);
    }

    return "";
  }

  public static String formatTime(final Date date)
  {
    return formatTime(date, false);
  }

  public static String formatTime(final Date date, final boolean bWithSeconds)
  {
    if (date != null && date.getTime() != 0)
    {
      // Both formats are shared, hence the lock on the class monitor.
      final SimpleDateFormat df = bWithSeconds ? Compiler.dfTimeWithSec : Compiler.dfTime;

      synchronized (Compiler.class)
      {
        return df.format(date);
      }
    }

    return "";
  }

  public static SimpleDateFormat getDateTimeFormat(final boolean bUTC)
  {
    // The non-UTC result is the shared instance itself, so callers that format with it should hold
    // the Compiler.class monitor like the methods here.
    if (bUTC)
      return getDateFormat(Compiler.dfDateTime.toPattern(), bUTC);

    return Compiler.dfDateTime;
  }

  public static double parseNumber(final String s) throws ParseException
  {
    // A null or blank text gives 0 rather than an exception.
    if (s == null || s.trim().length() == 0)
      return 0;
    String sReplaced = s;
    // The separator that is not the decimal one is turned into it unless it is the grouping
    // separator. With the defaults (apostrophe grouping, period decimal), "3,5" parses as 3.5 and
    // "1'234.5" as 1234.5.
    if (getDecimalSeparator() == ',')
    {
      if (getGroupingSeparator() != '.')
        sReplaced = s.replace('.', getDecimalSeparator());
    }
    else if (getDecimalSeparator() == '.')
    {
      if (getGroupingSeparator() != ',')
        sReplaced = s.replace(',', getDecimalSeparator());
    }

    synchronized (Compiler.nf)
    {
      try
      {
        // DecimalFormat.parse(String) reads the longest number prefix and throws ParseException
        // only when no number starts the text.
        return Compiler.nf.parse(sReplaced.trim()).doubleValue();
      }
      catch (final ParseException e)
      {
        return Compiler.nf.parse(sReplaced.trim()).doubleValue();
      }
    }
  }

  public static long parseLong(final String s) throws ParseException
  {
    // Blank input gives 0. Plain digits go through Long.parseLong; anything else goes to the
    // shared format, so "1'234" gives 1234 and "12.9" is cut to 12. No separator swapping is done
    // here.
    if (isSet(s))
    {
      try
      {
        return Long.parseLong(s);
      }
      catch (final NumberFormatException e)
      {
        synchronized (Compiler.nf)
        {
          return Compiler.nf.parse(s).longValue();
        }
      }
    }

    return 0;
  }

  public static int parseInt(final String s) throws ParseException
  {
    // Same scheme as parseLong, narrowing the parsed value with intValue.
    if (isSet(s))
    {
      try
      {
        return Integer.parseInt(s);
      }
      catch (final NumberFormatException e)
      {
        synchronized (Compiler.nf)
        {
          return Compiler.nf.parse(s).intValue();
        }
      }
    }

    return 0;
  }

  static
  {
    // If reading user.dir throws, HOME_PATH stays empty.
    String sPath = "";
    try
    {
      sPath = System.getProperty("user.dir") + File.separatorChar;
    }
    catch (final Exception e)
    {
    }

    HOME_PATH = sPath;

    String sTempTransientPath = "";
    try
    {
      // A trailing separator is added so that file names can be appended directly.
      sPath = System.getProperty("java.io.tmpdir");
      if (sPath == null)
        sPath = "";
      if (!sPath.endsWith("" + File.separatorChar))
        sPath += File.separatorChar;
      sTempTransientPath = sPath + "transient" + File.separatorChar;
      // Removes files left by earlier runs in the transient folder. writeFile's mkdirs recreates
      // the folder on the next write, and any failure here leaves the paths as computed so far.
      writeFile(sTempTransientPath, null); // deletes the transient folder
    }
    catch (final Exception e)
    {
    }

    TEMP_PATH = sPath;
    TEMP_TRANSIENT_PATH = sTempTransientPath;

    // Must come after the format fields are built; textual order of static initializers guarantees
    // that here.
    setNumberFormatSeparators(Compiler.chGroupingSeparator, Compiler.chDecimalSeparator);
  }

  public static String getPath(final String sClassName)
  {
    // "a.b.C" maps to HOME_PATH plus "a/b/C" with the platform separator; getSourcePath and
    // getClassPath append the extension.
    return HOME_PATH + sClassName.replace('.', File.separatorChar);
  }

  public static String getSourcePath(final String sClassName)
  {
    return getPath(sClassName) + ".java";
  }

  public static String getPackage(final String sClassName)
  {
    final int iIndex = sClassName.lastIndexOf('.');

    // "a.b.C" gives "a.b", and a name with no dot gives the empty string.
    return iIndex == -1 ? "" : sClassName.substring(0, iIndex);
  }

  public static String getJavaClassName(final Class cl)
  {
    // Arrays recurse, so String[][] becomes "java.lang.String[][]" instead of the JVM form with
    // leading brackets.
    if (cl.isArray())
      return getJavaClassName(cl.getComponentType()) + "[]";

    return cl.getName();
  }

  public static String getSimpleClassName(final Class cl)
  {
    return getSimpleClassName(getJavaClassName(cl));
  }

  public static String getSimpleClassName(final String sFullClassName)
  {
    final int iPos = sFullClassName.lastIndexOf('.');

    // Keeps text after the last dot, so "java.lang.String[]" becomes "String[]"; a name without a
    // dot is returned whole.
    return iPos == -1 ? sFullClassName : sFullClassName.substring(iPos + 1);
  }

  public static String getHomeStriped(final String sPath)
  {
    // The prefix test ignores case; with HOME_PATH "/app/", "/APP/x/Y.class" becomes "x/Y.class",
    // and null is returned unchanged.
    if (sPath != null && sPath.toLowerCase().startsWith(Compiler.HOME_PATH.toLowerCase()))
      return sPath.substring(Compiler.HOME_PATH.length());
    else
      return sPath;
  }

  public static String getParentFolder(String sPath)
  {
    // Both slash kinds become the platform separator. The result keeps everything up to and
    // including the last separator, so "/a/b/c.txt" gives "/a/b/" and "/a/bc/" gives "/a/"; text
    // with no separator comes back unchanged.
    sPath = sPath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    if (sPath.endsWith("" + File.separatorChar))
      sPath = sPath.substring(0, sPath.length() - 2);
    final int iLastIndex = sPath.lastIndexOf(File.separatorChar);
    if (iLastIndex > -1)
      return sPath.substring(0, iLastIndex + 1);

    return sPath;
  }

  public static String getClassName(String sPath)
  {
    if (sPath == null)
      return sPath;
    // Inverse of getClassPath: HOME_PATH plus "p/q/R.class" becomes "p.q.R", with either slash
    // kind turned into a dot.
    sPath = getHomeStriped(sPath);

    final String sExtension = ".class";
    if (sPath.endsWith(sExtension))
      sPath = sPath.substring(0, sPath.length() - sExtension.length());

    return sPath.replace(File.separatorChar, '.').replace((File.separatorChar == '/') ? '\\' : '/', '.');
  }

  public static String getClassPath(final String sClassName)
  {
    if (sClassName == null)
      return sClassName;

    // Null passes through so that callers can forward unset names.
    return getPath(sClassName) + ".class";
  }

  public static final void compile(final String sClassName, final byte[] arNewSource, final String sPathToCompile) throws Exception
  {
    // Wraps the single class into one-element arrays for the batch version.
    compile(new String[]{sClassName}, new byte[][]{arNewSource}, new String[]{sPathToCompile});
  }

  /**
   * Synchronized compilation of given class definitions - it's done by writing the new class sources and calling the
   * Java compiler for the common folder of the given paths. If there is an error on compilation, the previous sources
   * and class files are restored.
   *
   * @see Compiler#compileInternal
   */
  public static final void compile(final Object[] arClassNames, final Object[] arNewSourceBytes, final Object[] arPathToCompile) throws Exception
  {
    // The three arrays are parallel by index, and null class names are skipped.
    if (arClassNames.length == 0)
      return;
    // String literals are interned, so every synchronized block on "m" anywhere in the JVM shares
    // this monitor, which serializes whole compile runs.
    synchronized ("m")
    {
      // readFile returns null for missing files, so a class that had no source or class file
      // before gets null here. The rollback below then deletes the newly written files rather than
      // restoring them.
      final byte[][] arOldSourceBytes = new byte[arClassNames.length][];
      final byte[][] arOldClassBytes = new byte[arClassNames.length][];
      boolean bClassFound = false;
      for (int i = 0; i < arClassNames.length; i++)
      {
        final String sClassName = (String) arClassNames[i];
        if (sClassName != null)
        {
          bClassFound = true;
          arOldSourceBytes[i] = readFile(getSourcePath(sClassName));
          arOldClassBytes[i] = readFile(getClassPath(sClassName));
          // The old source is deleted before the new bytes are written. Deleting the class file
          // means only a successful javac run can bring the class back.
          writeFile(getSourcePath(sClassName), null);
          writeFile(getSourcePath(sClassName), (byte[]) arNewSourceBytes[i]);
          writeFile(getClassPath(sClassName), null);
        }
      }
      if (bClassFound)
      {
        String sCommonPath = null;
        // Narrows to the longest shared prefix that ends on a folder boundary. "/a/b/c" and
        // "/a/b/d" give "/a/b/", while "/a/bc" followed by "/a/b" gives "/a/", because the
        // character after "/a/b" in "/a/bc" is not a separator. Null paths are skipped.
        for (int i = 0; i < arPathToCompile.length; i++)
        {
          final String sCurPath = (String) arPathToCompile[i];
          if (sCurPath != null)
            if (sCommonPath != null)
            {
              String sCurCommonPath = "";
              final StringTokenizer st = new StringTokenizer(sCurPath, "" + File.separatorChar, true);
              while (st.hasMoreTokens())
              {
                final String s = sCurCommonPath + st.nextToken();
                if (sCommonPath.startsWith(s) && (s.endsWith("" + File.separatorChar) || sCommonPath.length() == s.length() || sCommonPath.charAt(s.length()) == File.separatorChar))
                  sCurCommonPath = s;
                else
                  break;
              }
              sCommonPath = sCurCommonPath;
            }
            else
              sCommonPath = sCurPath;
        }
        // If every path is null, sCommonPath stays null and neither compilation nor rollback
        // happens.
        if (sCommonPath != null)
        {
          try
          {
            final VectorOfObjects vec = new VectorOfObjects();
            // Every .java file below the common folder is compiled, not only the changed ones, so
            // classes depending on them are rebuilt too.
            fillFileNames(new File(sCommonPath), ".java", vec);
            compileInternal(vec.getArray());

            for (int i = 0; i < arClassNames.length; i++)
            {
              final String sClassName = (String) arClassNames[i];
              if (sClassName != null)
                Class.forName(sClassName);
            }
          }
          catch (final Exception ex)
          {
            // Runs for any exception: javac errors reported by executeProcess, a timeout, or a
            // load failure. The old bytes are written back before the exception is rethrown to the
            // caller.
            for (int i = 0; i < arClassNames.length; i++)
            {
              final String sClassName = (String) arClassNames[i];
              if (sClassName != null)
              {
                writeFile(getSourcePath(sClassName), arOldSourceBytes[i]);
                writeFile(getClassPath(sClassName), arOldClassBytes[i]);
              }
            }
            throw ex;
          }

        }
      }
    }
  }

  private static void compileInternal(final Object[] arFileNames) throws Exception
  {
    if (arFileNames.length > 0)
    {
      // Recurses on slices; 250 files are compiled as batches of 100, 100 and 50.
      if (arFileNames.length > 100) // compiles in chunks of at most 100 files
      {
        for (int iCurIndex = 0; iCurIndex < arFileNames.length;)
        {
          Object[] arCurFileNames = new Object[Math.min(100, arFileNames.length - iCurIndex)];
          System.arraycopy(arFileNames, iCurIndex, arCurFileNames, 0, arCurFileNames.length);
          compileInternal(arCurFileNames);
          iCurIndex += arCurFileNames.length;
        }
        return;
      }
      final StringBuffer sbFileNames = new StringBuffer();
      // When HOME_PATH contains a space, each file name and the class path are wrapped in double
      // quotes.
      final String sWrapper = HOME_PATH.indexOf(' ') > -1 ? "\"" : "";
      for (int i = 0; i < arFileNames.length; i++)
      {
        sbFileNames.append(sWrapper);
        // Each path must start with HOME_PATH. Cutting it off leaves a name relative to the JVM
        // working directory, which is also the working directory of the javac process started by
        // Runtime.exec.
        sbFileNames.append(arFileNames[i].toString().substring(HOME_PATH.length()));
        sbFileNames.append(sWrapper + " ");
      }

      System.out.println("compiling " + arFileNames.length + " " + (arFileNames.length == 1 ? "file" : "files") + "...");
      // getOS returns the WINDOWS constant itself, so the identity comparison holds.
      final String sDelim = getOS() == WINDOWS ? ";" : ":";
      final String sExistingClassPath = System.getProperty("java.class.path");
      // The class path is HOME_PATH without its trailing separator, then base.jar relative to the
      // working directory, then the JVM's own class path. The run may take up to 30000 ms before a
      // timeout is reported.
      executeProcess("javac -nowarn -cp " + sWrapper + HOME_PATH.substring(0, HOME_PATH.length() - 1) + sDelim + "base.jar" + (isSet(sExistingClassPath) ? (sDelim + sExistingClassPath) : "") + sWrapper + " -source " + Compiler.SOURCE.substring(0, Math.min(Compiler.SOURCE.length(), 4)) + " -target " + Compiler.TARGET.substring(0, Math.min(Compiler.TARGET.length(), 4)) + " -nowarn " + sbFileNames.toString().trim(), 30000);
    }
  }

  /**
   * Reads a file from given path in file system and returns its content as byte array.
   *
   * @param sPath path to file
   * @return file content as byte array
   * @throws IOException
   */
  public static final byte[] readFile(final String sPath) throws IOException
  {
    // A missing file returns null instead of throwing; the array is sized from the file length,
    // which is cast to int.
    final File f = new File(sPath);
    if (f.exists())
    {
      final byte[] ar = new byte[(int) f.length()];
      final FileInputStream fin = new FileInputStream(f);
      fin.read(ar);
      fin.close();

      return ar;
    }
    else if (Compiler.byDebugDepth > 3 && sPath.startsWith("/") && !sPath.startsWith(Compiler.HOME_PATH))
      System.out.println("reading " + sPath);

    return null;
  }

  /**
   * Writes given byte array to a file with given path in file system. If the byte array is null, the file is deleted.
   *
   * @param sPath
   * @param arBytes
   * @throws IOException
   */
  public static final void writeFile(String sPath, final byte[] arBytes) throws IOException
  {
    // Both slash kinds are normalized first. Parent folders are created as needed, an empty array
    // creates an empty file, and null deletes the file or the whole folder tree.
    sPath = Compiler.validateFilePath(sPath);
    final File f = new File(sPath);
    if (arBytes != null)
    {
      final File parentFile = new File(f.getParent());
      if (!parentFile.exists())
        parentFile.mkdirs();
      int iWritenLength = 0;
      FileOutputStream fout = new FileOutputStream(f);
      while (iWritenLength < arBytes.length)
      {
        // Writes in slices of at most 100000 bytes, flushing after each.
        final int iWriteLength = Math.min(100000, arBytes.length - iWritenLength);
        fout.write(arBytes, iWritenLength, iWriteLength);
        fout.flush();
        iWritenLength += iWriteLength;
      }
      fout.close();
    }
    else
    {
      if (f.exists())
        deleteRecursively(f);
    }
  }

  public static final String validateFilePath(final String sFilePath)
  {
    // On Unix a backslash in a name also becomes a separator, since both kinds are mapped.
    return sFilePath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  public static final String validateFolderPath(String sFolderPath)
  {
    // Null or blank input comes back as given; otherwise the separators are normalized and one
    // trailing separator is ensured.
    if (isSet(sFolderPath))
    {
      sFolderPath = validateFilePath(sFolderPath);
      if (!sFolderPath.endsWith(File.separator))
        sFolderPath += File.separatorChar;
    }

    return sFolderPath;
  }

  public static final void copyFiles(final String sPathFrom, final String sPathTo) throws IOException
  {
    // Copies a file or a folder tree. A missing source does nothing, target folders are created,
    // and existing target files are overwritten. Each file is read fully into memory through
    // readFile and writeFile.
    final File fFrom = new File(sPathFrom);
    if (fFrom.exists())
    {
      final File fTo = new File(sPathTo);
      if (fFrom.isDirectory())
      {
        if (!fTo.exists())
          fTo.mkdirs();
        final String[] arChildFileNames = fFrom.list();
        for (int i = 0; i < arChildFileNames.length; i++)
          copyFiles(fFrom.getPath() + File.separatorChar + arChildFileNames[i], fTo.getPath() + File.separatorChar + arChildFileNames[i]);
      }
      else
        writeFile(sPathTo, readFile(sPathFrom));
    }
  }

  private static void deleteRecursively(final File f) throws IOException
  {
    // Children are removed first because a directory must be empty before it can be deleted; the
    // result of delete is ignored.
    if (f.isDirectory())
    {
      final String[] arChilds = f.list();
      for (int i = 0; i < arChilds.length; i++)
        deleteRecursively(new File(f.getPath() + File.separatorChar + arChilds[i]));
    }
    f.delete();
  }

  private static final void fillFileNames(final File f, final String sExtension, final VectorOfObjects vec)
  {
    // Depth-first walk. The directory itself is also added if its path ends with the extension,
    // and an empty extension collects every file and folder.
    if (sExtension.length() == 0 || f.getPath().endsWith(sExtension))
      vec.addElement(f.getPath());
    if (f.isDirectory())
    {
      final String[] arChildFileNames = f.list();
      for (int i = 0; i < arChildFileNames.length; i++)
        fillFileNames(new File(f.getPath() + File.separatorChar + arChildFileNames[i]), sExtension, vec);
    }
  }

  /**
   * Executes given command in console. Waits max. 10 seconds for process finish.
   *
   * @param sProcess
   * @throws Exception
   */
  public static void executeProcess(final String sProcess) throws Exception
  {
    // Uses a 10000 ms limit.
    executeProcess(sProcess, 10000);
  }

  /**
   * Executes given command in console. Waits max. lMaxWaitTime milliseconds or until stop of process.
   * @param sProcess command to execute
   * @param lMaxWaitTime max. milliseconds to wait for end of process
   * @throws Exception
   */
  public static void executeProcess(final String sProcess, final long lMaxWaitTime) throws Exception
  {
    // The arrays are mutable holders shared with the anonymous Runnable, which can only capture
    // final locals. The worker fills them while this thread polls arExited every 100 ms until the
    // deadline.
    final long lTimeToExit = ThreadsPool.currentTimeMillis() + lMaxWaitTime;
    final String[] arErrorString = new String[]{""};
    final boolean[] arExited = new boolean[1];

    ThreadsPool.runOnes(new Runnable()
    {
      public void run()
      {
        try
        {
          Process proc;
          try
          {
            proc = runFromCmd(sProcess);
          }
          catch (final Error e)
          {
            proc = Runtime.getRuntime().exec(sProcess);
          }
          String sError = "";
          final BufferedReader br = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
          final long lStart = ThreadsPool.currentTimeMillis();
          long lIsNullSince = lStart;
          // readLine blocks, so the limits are checked only between lines. Reading stops 1 s after
          // the last line or 10 s after the start, and lines returned as null at end of stream
          // only let the 1 s limit run out.
          while (Math.abs(ThreadsPool.currentTimeMillis() - lIsNullSince) < 1000 && Math.abs(ThreadsPool.currentTimeMillis() - lStart) < 10000)
          {
            final String sCurLine = br.readLine();
            if (sCurLine != null)
            {
              if (isSet(sCurLine))
                if (!sProcess.startsWith("javac ") || !sCurLine.startsWith("Note:"))
                  sError += sCurLine + Compiler.NEW_LINE;
              lIsNullSince = ThreadsPool.currentTimeMillis();
            }
          }
          arErrorString[0] = sError;

          proc.destroy();
        }
        catch (final Throwable ex)
        {
          // Exceptions in the worker are reported to HandledException.onException and not
          // rethrown; the error text then stays empty and the caller returns normally.
          HandledException.onException(ex);
        }
        finally
        {
          arExited[0] = true;
        }
      }
    });
    while (!arExited[0] && ThreadsPool.currentTimeMillis() < lTimeToExit)
      Thread.sleep(100);
    // Only javac commands turn a timeout into an exception; other commands simply stop being
    // waited for.
    if (!arExited[0] && sProcess.startsWith("javac "))
      throw new HandledException("Process did not finish within " + lMaxWaitTime + " ms: " + sProcess);
    // Any collected stderr text is raised as the exception message, which compile catches to roll
    // back.
    if (arErrorString[0].length() > 0)
      throw new HandledException(arErrorString[0]);
  }

  /**
   * Executes given command in console. Waits max. lMaxWaitTime milliseconds or until stop of process.
   * @param sProcess command to execute
   * @param lMaxWaitTime max. milliseconds to wait for end of process
   * @param sParamLine argument line
   * @throws Exception
   */
  public static void executeProcess(final String sProcess, final long lMaxWaitTime, final String sParamLine) throws Exception
  {
    // Same holder-and-poll scheme as the two-argument version, but the process gets sParamLine on
    // stdin and waitFor runs before stderr is read. A timeout never throws here.
    final long lTimeToExit = ThreadsPool.currentTimeMillis() + lMaxWaitTime;
    final String[] arErrorString = new String[]{""};
    final boolean[] arExited = new boolean[1];

    ThreadsPool.runOnes(new Runnable()
    {
      public void run()
      {
        try
        {
          // A null or empty command does nothing; the finally block still sets arExited so the
          // caller stops waiting.
          if (sProcess != null && sProcess.length() > 0)
          {
            Process proc;
            try
            {
              proc = runFromCmd(sProcess);
            }
            catch (final Error e)
            {
              proc = Runtime.getRuntime().exec(sProcess);
            }
            if (isSet(sParamLine))
            {
              final PrintWriter pw = new PrintWriter(new OutputStreamWriter(proc.getOutputStream()));
              pw.println(sParamLine);
              pw.flush();
            }
            proc.waitFor();
            String sError = "";
            final BufferedReader br = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            long lIsNullSince = ThreadsPool.currentTimeMillis();
            // Only lines already buffered are read (ready()), and reading stops 500 ms after the
            // last line. No lines are filtered here.
            while (ThreadsPool.currentTimeMillis() - lIsNullSince < 500 && br.ready())
            {
              final String sCurLine = br.readLine();
              if (sCurLine != null)
              {
                sError += sCurLine + Compiler.NEW_LINE;
                lIsNullSince = ThreadsPool.currentTimeMillis();
              }
            }
            arErrorString[0] = sError;
            if (sError.trim().length() > 0)
              if (Compiler.byDebugDepth > 1)
                System.out.println("executeProcess: " + sError);

            proc.destroy();
          }
        }
        catch (final Throwable ex)
        {
          HandledException.onException(ex);
        }
        finally
        {
          arExited[0] = true;
        }
      }
    });
    while (!arExited[0] && ThreadsPool.currentTimeMillis() < lTimeToExit)
      Thread.sleep(100);
    if (arErrorString[0].length() > 0)
      throw new HandledException(arErrorString[0]);
  }

  public static File writeToTempAndRun(final byte[] arBytes, final String sExtension) throws Exception
  {
    // Uses "untitled" as the prefix.
    return writeToTempAndRun(arBytes, "untitled", sExtension);
  }

  public static File writeToTempAndRun(final byte[] arBytes, String sPrefix, String sExtension) throws Exception
  {
    // Without an extension, one is taken from the prefix's last dot: ("report.pdf", null) becomes
    // prefix "report" and extension "pdf".
    if (!isSet(sExtension))
    {
      final int iDelPos = sPrefix.lastIndexOf(".");
      if (iDelPos > -1)
      {
        sExtension = sPrefix.substring(iDelPos + 1);
        sPrefix = sPrefix.substring(0, iDelPos);
      }
    }
    // The current millisecond keeps names apart. Spaces become underscores, and characters outside
    // ASCII become '?' through the US-ASCII encoder's replacement byte.
    String sDefaultFileName = sPrefix + "_" + ThreadsPool.currentTimeMillis() + (isSet(sExtension) ? "." + sExtension : "");
    sDefaultFileName = sDefaultFileName.replace(' ', '_');
    if (!sDefaultFileName.equals(new String(sDefaultFileName.getBytes("ASCII"))))
      sDefaultFileName = new String(sDefaultFileName.getBytes("ASCII"));

    String sFileName = TEMP_TRANSIENT_PATH + sDefaultFileName;
    final int iMaxFileNamePrefixCount = 10;
    // Each failed write prefixes the attempt number to the name, giving "0name", then "10name",
    // then "210name". The tenth failure is rethrown.
    for (int i = 0; i < iMaxFileNamePrefixCount; i++)
    {
      try
      {
        writeFile(sFileName, arBytes);
        break;
      }
      catch (final Exception e)
      {
        if (i == iMaxFileNamePrefixCount - 1)
          throw e;
        sDefaultFileName = i + sDefaultFileName;
        sFileName = TEMP_TRANSIENT_PATH + sDefaultFileName;
      }
    }

    // The written file is opened through runFromCmd; the returned File points to it.
    runFromCmd(sFileName);

    return new File(sFileName);
  }

  /**
   * Returns string with current operational system.
   *
   * @return <CODE>Compiler.WINDOWS, Compiler.MAC</CODE> or <CODE>Compiler.UNIX</CODE> if can not resolve operation system
   */
  public static String getOS()
  {
    // Matches on the upper-cased os.name: "Mac OS X" gives MAC, "Windows 10" gives WINDOWS, and
    // anything else, or a missing property, gives UNIX.
    String sOSName = System.getProperty("os.name");
    if (sOSName != null)
    {
      sOSName = sOSName.toUpperCase();
      if (sOSName.indexOf(WINDOWS) > -1)
        return WINDOWS;
      else if (sOSName.indexOf(MAC) > -1)
        return MAC;
    }

    return UNIX;
  }

  /**
   * On Windows the string runs through "cmd /C". Elsewhere, a path starting with a quote or "/" is
   * opened with "open", falling back to "gnome-open" if that throws; any other string runs as a
   * bash command and is waited for, except javac: its error output is read by the caller while it
   * runs, so that a full pipe cannot stop it. Through these shells, the quoting built in
   * compileInternal reaches javac.
   */
  private static Process runFromCmd(final String sFileName) throws Exception
  {
    final String sOSName = getOS();

    Process proc = null;
    // Prints each command when byDebugDepth is above 2.
    if (Compiler.byDebugDepth > 2)
      System.out.println("Starting process '" + sFileName + "'");

    if (sOSName == WINDOWS)
    {
      final String[] arCmd = new String[]{"cmd", "/C", sFileName};
      proc = Runtime.getRuntime().exec(arCmd);
    }
    else
    {
      // The open branch waits for the opener to finish; if exec or waitFor throws, the same
      // arguments are retried with gnome-open, without waiting.
      if (sFileName.startsWith("\"") || sFileName.startsWith("/"))
      {
        final String[] arCmd = new String[]{"open", sFileName};
        try
        {
          proc = Runtime.getRuntime().exec(arCmd);
          proc.waitFor();
        }
        catch (final Exception e)
        {
          arCmd[0] = "gnome-open";
          proc = Runtime.getRuntime().exec(arCmd);
        }
      }
      else
      {
        final String[] arCmd = new String[]{"/bin/bash", "-c", sFileName};
        proc = Runtime.getRuntime().exec(arCmd);
        if (!sFileName.startsWith("javac "))
          proc.waitFor();
      }
    }
    proc.hashCode();

    return proc;
  }

  public static Date getTimeStriped(final Date date)
  {
    return getTimeStriped(date, false);
  }

  public static Date getTimeStriped(final Date date, final boolean bKeepHourOfDay)
  {
    // Works in tzDefault. 14:37:12.500 becomes 00:00:00.000 of the same day, or 14:00:00.000 when
    // bKeepHourOfDay is set; null gives null.
    if (date != null)
    {
      final Calendar cal = getCalendar();
      cal.setTime(date);
      cal.set(Calendar.MINUTE, 0);
      if (!bKeepHourOfDay)
        cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);

      return cal.getTime();
    }

    return null;
  }

  public static Calendar getCalendar()
  {
    return getCalendar(false);
  }

  public static Calendar getCalendar(final boolean bUTC)
  {
    // GregorianCalendar takes the JVM default zone at construction, hence the reset first. The UTC
    // variant switches zone afterwards, so its fields read in UTC.
    TimeZone.setDefault(Compiler.tzDefault);
    final Calendar cal = new GregorianCalendar();
    if (bUTC)
      cal.setTimeZone(Compiler.tzUTC);

    return cal;
  }

  public static Date convertToUTC(final Date dateLocal)
  {
    // Subtracts tzDefault's offset at the current instant, not at dateLocal. With a +1 h offset,
    // 12:00 becomes 11:00.
    return new Date(dateLocal.getTime() - Compiler.tzDefault.getOffset(ThreadsPool.currentTimeMillis()));
  }

  public static void setNumberFormatSeparators(final char chGroupingSeparator, final char chDecimalSeparator)
  {
    // A space as grouping separator turns grouping off instead of grouping with spaces.
    Compiler.nf.setGroupingUsed(chGroupingSeparator != ' ');
    // getDecimalFormatSymbols returns a copy, so the changed symbols must be set back on each
    // format; the same copy is then shared by all three.
    final DecimalFormatSymbols sim = Compiler.nf.getDecimalFormatSymbols();
    sim.setDecimalSeparator(chDecimalSeparator);
    sim.setGroupingSeparator(chGroupingSeparator);
    Compiler.nf.setDecimalFormatSymbols(sim);

    Compiler.chGroupingSeparator = chGroupingSeparator;
    Compiler.chDecimalSeparator = chDecimalSeparator;

    Compiler.nfWithoutGrouping.setGroupingUsed(false);
    Compiler.nfWithoutGrouping.setDecimalFormatSymbols(sim);

    Compiler.nfWithoutGroupingLong.setGroupingUsed(false);
    Compiler.nfWithoutGroupingLong.setDecimalFormatSymbols(sim);
  }

  public static char getGroupingSeparator()
  {
    return Compiler.chGroupingSeparator;
  }

  public static char getDecimalSeparator()
  {
    return Compiler.chDecimalSeparator;
  }

  public static String getXmlElement(final String sTag, final String sContent)
  {
    return getXmlElement(sTag, sContent, "");
  }

  public static String getXmlElement(final String sTag, final String sContent, final String sParam)
  {
    // sContent and sParam go in as given: ("a", "x", "id=\"1\"") gives <a id="1">x</a>.
    return "<" + sTag + (isSet(sParam) ? " " + sParam : "") + ">" + sContent + "</" + sTag + ">";
  }

  public static String getMD5(final String sToEncode) throws Exception
  {
    final MessageDigest md5 = MessageDigest.getInstance("MD5");
    // Uses the platform default charset for the bytes.
    md5.update(sToEncode.getBytes());
    final byte[] arBytes = md5.digest();
    final StringBuffer sbMd5 = new StringBuffer();
    for (int i = 0; i < arBytes.length; i++)
    {
      // The mask maps bytes into 0..255 (-1 gives "ff") and single digits get a leading zero (5
      // gives "05"), so the result is always 32 lowercase hex digits.
      final String sTemp = Integer.toHexString(arBytes[i] & 0xFF);
      if (sTemp.length() == 1)
        sbMd5.append('0');
      sbMd5.append(sTemp);
    }

    return sbMd5.toString();
  }

  public static String replace(final String sSource, final String sOldValue, final String sNewValue)
  {
    // Literal, non-overlapping, left-to-right replacement with no regex: replace("aaa", "aa", "b")
    // gives "ba". A null new value removes matches, and a blank source or an empty old value
    // returns the source unchanged.
    if (isSet(sSource) && sOldValue != null && sOldValue.length() > 0)
    {
      int iIndexNew = sSource.indexOf(sOldValue);
      if (iIndexNew > -1)
      {
        int iIndexOld = 0;
        final StringBuilder sb = new StringBuilder();
        while (iIndexNew > -1)
        {
          sb.append(sSource.substring(iIndexOld, iIndexNew));
          sb.append(sNewValue == null ? "" : sNewValue);
          iIndexOld = iIndexNew + sOldValue.length();
          iIndexNew = sSource.indexOf(sOldValue, iIndexOld);
        }
        sb.append(sSource.substring(iIndexOld));

        return sb.toString();
      }
    }

    return sSource;
  }

  public static String[] split(final String s, final String sDelimiter)
  {
    // Blank text gives an empty array; otherwise the collected pieces are copied into a String
    // array.
    if (isSet(s))
    {
      final VectorOfObjects vec = new VectorOfObjects();
      split(s, sDelimiter, vec);
      final String[] ar = new String[vec.size()];
      System.arraycopy(vec.getArray(), 0, ar, 0, ar.length);

      return ar;
    }
    else
      return new String[0];
  }

  public static void split(final String sText, final String sDelimiter, final VectorOfObjects vecSplited)
  {
    int iTo;
    int iFrom = 0;
    String sCur;

    String sTextLocal = sText;
    // Text wrapped in one pair of quotes with no quote inside loses the outer quotes. sDelimiter
    // must be non-empty, because an empty one never advances iFrom.
    if (sTextLocal.length() > 1 && sTextLocal.charAt(0) == '\"' && sTextLocal.charAt(sTextLocal.length() - 1) == '\"')
      if (sDelimiter.charAt(0) != '\"')
        if (sTextLocal.indexOf('\"', 1) == sTextLocal.length() - 1)
        {
          sTextLocal = sTextLocal.substring(1, sTextLocal.length() - 1);
        }

    while (iFrom < sTextLocal.length())
    {
      iTo = sTextLocal.indexOf(sDelimiter, iFrom);
      if (iTo > -1)
      {
        sCur = sTextLocal.substring(iFrom, iTo);
        // A field that starts with a quote ends at the next quote, or at "" when it starts with
        // "", but only if a delimiter or the end follows. split("a;\"b;c\";d", ";") gives a, b;c
        // and d.
        if (sTextLocal.charAt(iFrom) == '\"')
          if (sDelimiter.charAt(0) != '\"')
          {
            String sToSearch = "\"";
            if (sTextLocal.charAt(iFrom + 1) == '\"')
              if (iFrom + 2 != iTo)
                sToSearch = "\"\"";
            final int iEnd = sTextLocal.indexOf(sToSearch, iFrom + 1);
            if (iEnd > -1)
            {
              if (iEnd == sTextLocal.length() - sToSearch.length() || sTextLocal.charAt(iEnd + sToSearch.length()) == sDelimiter.charAt(0))
              {
                sCur = sTextLocal.substring(iFrom + sToSearch.length(), iEnd);
                iTo = iEnd + sToSearch.length();
              }
            }
          }
        // Pieces are trimmed; a trailing delimiter adds a final empty piece, so "a;" gives "a" and
        // "".
        vecSplited.addElement(sCur.trim());
        iFrom = iTo + sDelimiter.length();
        if (iFrom == sTextLocal.length())
          vecSplited.addElement("");
      }
      else
      {
        vecSplited.addElement(sTextLocal.substring(iFrom).trim());

        return;
      }
    }
  }

  public static boolean isSet(final String s)
  {
    // Whitespace-only text counts as unset.
    if (s != null && s.trim().length() > 0)
      return true;
    else
      return false;
  }

  public static String htmlEncode(String s, final boolean bEncodeQuotes)
  {
    if (isSet(s))
    {
      // "&" goes first so the entities added afterwards are not escaped again. Spaces become
      // "%20", so "a <b>" gives "a%20&lt;b&gt;".
      s = Compiler.replace(s, "&", "&amp;");
      s = Compiler.replace(s, ">", "&gt;");
      s = Compiler.replace(s, "<", "&lt;");
      s = Compiler.replace(s, " ", "%20");
      s = Compiler.replace(s, "'", "&apos;");
      if (bEncodeQuotes)
        s = Compiler.replace(s, "\"", "&quot;");
    }

    return s;
  }

  public static String htmlDecode(String s)
  {
    if (isSet(s))
    {
      // "&amp;" is decoded last so that "&amp;lt;" yields "&lt;" rather than "<"; "&apos" without
      // a semicolon is accepted too.
      s = Compiler.replace(s, "&gt;", ">");
      s = Compiler.replace(s, "&lt;", "<");
      s = Compiler.replace(s, "%20", " ");
      s = Compiler.replace(s, "&apos;", "'");
      s = Compiler.replace(s, "&apos", "'");
      s = Compiler.replace(s, "&quot;", "\"");
      s = Compiler.replace(s, "&amp;", "&");
    }

    return s;
  }

  public static String getHomeParentFolder()
  {
    // With HOME_PATH "/opt/app/" this gives "/opt/".
    return getParentFolder(Compiler.HOME_PATH);
  }

  /**
   * Adds given filler string to given original string until it's length will not be at least iLength. If the new string
   * length will be greater than iLength, chars from the beginning will be omitted.
   *
   * @param sOriginal
   * @param sFiller
   * @param iLength
   * @return Filled string with length iLength
   */
  public static String fillWith(String sOriginal, final String sFiller, final int iLength)
  {
    // The literal text "null" is treated as empty. ("7", "0", 3) gives "007", ("12345", "0", 3)
    // gives "345", and ("7", "ab", 4) pads to "abab7" and then cuts to "bab7". An empty filler
    // with a short original never grows.
    if (sOriginal == null || sOriginal.equals(null + ""))
      sOriginal = "";
    while (sOriginal.length() < iLength)
      sOriginal = sFiller + sOriginal;
    if (sOriginal.length() > iLength)
      sOriginal = sOriginal.substring(sOriginal.length() - iLength, sOriginal.length());

    return sOriginal;
  }

  /**
   * Method zips given file.
   *
   * @param sFileInput
   * @param sFileOutput
   * @throws Exception
   */
  public static void zipFile(final String sFileInput, final String sFileOutput) throws Exception
  {
    // Writes a single zip entry named after the input file, copying through buffers of at most
    // 1000000 bytes. The finally block closes the streams on failure too.
    final File fileInput = new File(sFileInput);
    final BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(sFileOutput));
    BufferedInputStream bin = null;
    try
    {
      bin = new BufferedInputStream(new FileInputStream(fileInput));
      final ZipOutputStream zout = new ZipOutputStream(bout);
      zout.putNextEntry(new ZipEntry(fileInput.getName()));
      int iReadBytes = 0;
      final int iBufferSize = 1000000;
      while (iReadBytes < fileInput.length())
      {
        byte[] arCurBytes = new byte[(int) Math.min(iBufferSize, fileInput.length() - iReadBytes)];
        bin.read(arCurBytes);
        zout.write(arCurBytes);
        iReadBytes += arCurBytes.length;
        arCurBytes = null;
      }
      bin.close();
      zout.closeEntry();
      zout.flush();
      zout.close();
      bout.close();
    }
    finally
    {
      if (bin != null)
        bin.close();
      bout.close();
    }
  }

  public static void copy(final Object[] arFrom, final Object[] arTo)
  {
    // arTo must be at least as long as arFrom.
    System.arraycopy(arFrom, 0, arTo, 0, arFrom.length);
  }

  public static boolean stringIsSame(final String s1, final String s2)
  {
    // Null-safe equality: two nulls are the same, and one null against a value is not.
    if (s1 == s2)
      return true;
    else if (s1 != null && s2 != null && s1.equals(s2))
      return true;
    else
      return false;
  }

  public static boolean isSame(final Object o1, final Object o2)
  {
    if (o1 == o2)
      return true;
    else if (o1 != null && o2 != null && o1.equals(o2))
      return true;
    else
      return false;
  }

  public static boolean fieldIsSaveable(final Field f)
  {
    final int i = f.getModifiers();
    // Only public, non-transient instance fields qualify.
    if (Modifier.isPublic(i) && !Modifier.isTransient(i) && !Modifier.isStatic(i))
      return true;
    else
      return false;
  }

  public static int indexOf(final byte[] arWhereToSearch, final byte[] arToFind)
  {
    // Searches from index 0.
    return indexOf(arWhereToSearch, arToFind, 0);
  }

  public static int indexOf(final byte[] arWhereToSearch, final byte[] arToFind, int iStartIndex)
  {
    int i = iStartIndex;
    // An empty needle always gives 0. After a mismatch at needle position j, i is moved back by j
    // and then stepped once, so the next try starts one byte after the last start. Finding {2,3}
    // in {1,2,2,3} fails from index 1, retries at 2 and returns 2.
    if (arToFind.length == 0)
      return 0;
    while (i < arWhereToSearch.length)
    {
      if (arWhereToSearch[i] == arToFind[0])
      {
        i++;
        int j = 1;
        while (true)
        {
          if (j >= arToFind.length)
            return i - arToFind.length;
          else if (i == arWhereToSearch.length || arWhereToSearch[i] != arToFind[j])
          {
            i -= j;
            break;
          }
          else
          {
            i++;
            j++;
          }
        }
      }
      i++;
    }

    return -1;
  }

  public static byte[] getMultipartBytes(final byte[] post) throws Exception
  {
    final String sNewLine = "\r\n";
    // The boundary is taken as the first iIndex - 1 bytes of the body. The body of the first part
    // starts after the blank line that ends its headers and runs up to the next boundary match,
    // including the line break before it. Null comes back when there is no line break, no blank
    // line or no closing boundary.
    int iIndex = indexOf(post, sNewLine.getBytes());  // first occurrence: new line
    if (iIndex > -1)
    {
      final byte[] arBoundary = new byte[iIndex - 1];
      System.arraycopy(post, 0, arBoundary, 0, arBoundary.length);
      iIndex = indexOf(post, arBoundary, iIndex + arBoundary.length); // second occurrence: boundary
      final byte[] arStartBytes = (sNewLine + sNewLine).getBytes();
      iIndex = indexOf(post, arStartBytes, iIndex + arBoundary.length); // third occurrence: two new lines (after
      // boundary)
      if (iIndex > 0)
      {
        iIndex += arStartBytes.length;
        final int iEndIndex = indexOf(post, arBoundary, iIndex + arBoundary.length);
        if (iEndIndex < 0)
          return null;
        final byte[] arBytes = new byte[iEndIndex - iIndex];
        System.arraycopy(post, iIndex, arBytes, 0, arBytes.length);

        return arBytes;
      }
    }

    return null;
  }

  public static boolean isSet(final int[] ar)
  {
    // Null or zero length counts as unset.
    if (ar != null && ar.length > 0)
      return true;
    else
      return false;
  }

  public static boolean isSet(final byte[] ar)
  {
    // Null or zero length counts as unset.
    if (ar != null && ar.length > 0)
      return true;
    else
      return false;
  }

  public static long getLong(final int iHigh, final int iLow)
  {
    // The mask stops the low word from sign-extending: getLong(1, -1) gives 8589934591.
    return (((long) iHigh << 32) | ((long) iLow & 0xffffffffL));
  }

  public static int getInt(final long l, final boolean bLeft)
  {
    // Inverse of getLong: the upper word when bLeft is set, otherwise the low 32 bits, so
    // 8589934591 gives 1 or -1.
    return (int) (bLeft ? l >> 32 : l);
  }
}
