/*
 * A Runnable that calls BaseActionShowTree.addBackgroundElement and reports any Exception through
 * BaseExplorer.showStatus, because run cannot throw checked exceptions.
 */
package jalrenix.base.actions;

import jalrenix.base.client.BaseExplorer;

public class BaseActionAddBackgroundElement implements Runnable
{
  public BaseActionAddBackgroundElement()
  {
  }

  public void run()
  {
    try
    {
      BaseActionShowTree.addBackgroundElement();
    }
    catch (Exception ex)
    {
      BaseExplorer.showStatus(ex);
    }
  }
}
