package jalrenix.base.actions;

/**
* The interface for action that does not require selections.
*/
public interface IActionWithoutSelection extends Runnable {
}
