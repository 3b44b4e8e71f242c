package jalrenix.base.actions;

/**
 * Reference to a class of objects together with the action that asks for it.
 */
public class BaseActionRef implements java.io.Serializable {
	static final long serialVersionUID = 1L;
	public String sClassName;
	public int iActionItemId;

	public BaseActionRef(String sClassName, int iActionItemId) {
		this.sClassName = sClassName;
		this.iActionItemId = iActionItemId;
	}
}
