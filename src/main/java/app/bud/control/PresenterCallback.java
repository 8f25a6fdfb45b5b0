/*
 * A single object that fills all three presenter listener roles, giving the presenter its owning
 * EarphoneViewHolder.
 */
package app.bud.control;

public final class PresenterCallback implements BudControlPresenter.StateListener, BudControlPresenter.GattListener, BudControlPresenter.ViewListener
{
	public final EarphoneViewHolder owner;

	public PresenterCallback(EarphoneViewHolder owner)
	{
		this.owner = owner;
	}
}
