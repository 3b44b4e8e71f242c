/*
 * Supplies report pages as GUI containers, built from properties and a container.
 */
package jalrenix.base.server;

import sellefen.gui.IGuiContainer;

import java.util.Properties;

public interface IBaseReportProvider {

  public IGuiContainer[] getReportPages(Properties props, IGuiContainer container) throws Exception;

}
