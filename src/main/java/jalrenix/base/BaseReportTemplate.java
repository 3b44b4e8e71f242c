/*
 * Report template record holding its GUI and provider class names, loaded either by position or by
 * GUI class name. The name lookup loads the first match, or returns null when there is none.
 */
package jalrenix.base;

public final class BaseReportTemplate extends BaseObjectWithChilds {
  public String sReportGUIClass;
  public String sReportProviderClass;
  public int iBaseId;
  
  public static BaseReportTemplate getBaseReportTemplate(int iPos)
      throws Exception
  {
      return (BaseReportTemplate)new BaseReportTemplate().getObject(iPos);
  }
  
  public static BaseReportTemplate getBaseReportTemplate(String sClassName)
    throws Exception
  {
    BaseReportTemplate DRT = new BaseReportTemplate();
    DRT.sReportGUIClass = sClassName;
    int[] arIds = DRT.search("sReportGUIClass",""); 
    return arIds.length>0 ? getBaseReportTemplate(arIds[0]) : null;
  }
  
  private static final long serialVersionUID = 1389709856L;
}
