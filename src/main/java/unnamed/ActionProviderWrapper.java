/*
 * Adapts a platform ActionProvider to the BaseActionProviderWrapper contract by forwarding
 * visibility, action-view creation and the visibility override to the wrapped provider.
 * Registering a VisibilityCallback also registers this wrapper as the provider's own listener.
 * Provider visibility changes then come back through onActionProviderVisibilityChanged, which
 * marks the owning MenuModel's visible items stale.
 */
package unnamed;

import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.View;

public final class ActionProviderWrapper extends BaseActionProviderWrapper implements ActionProvider.VisibilityListener {
    /**
     * Set by setVisibilityListener; while it is null, visibility change events are ignored.
     */
    public VisibilityCallback listener;

    public ActionProviderWrapper(MenuItemWrapper context, ActionProvider actionProvider) {
        super(context, actionProvider);
    }

    @Override // unnamed.BaseActionProviderWrapper
    public final boolean isVisible() {
        return this.provider.isVisible();
    }

    @Override // unnamed.BaseActionProviderWrapper
    public final View onCreateActionView(MenuItem menuItem) {
        return this.provider.onCreateActionView(menuItem);
    }

    @Override // unnamed.BaseActionProviderWrapper
    public final boolean overridesItemVisibility() {
        return this.provider.overridesItemVisibility();
    }

    @Override // unnamed.BaseActionProviderWrapper
    public final void setVisibilityListener(VisibilityCallback callback) {
        this.listener = callback;
        // Passes this wrapper rather than the callback, so every event is routed through
        // onActionProviderVisibilityChanged.
        this.provider.setVisibilityListener(this);
    }

    @Override // android.view.ActionProvider.VisibilityListener
    public final void onActionProviderVisibilityChanged(boolean visible) {
        VisibilityCallback callback = this.listener;
        if (callback != null) {
            // Mark the owning menu's visible items as stale and refresh it
            MenuModel menu = ((MenuItemModel) callback.owner).menu;
            menu.visibleItemsStale = true;
            menu.onItemsChanged(true);
        }
    }
}
