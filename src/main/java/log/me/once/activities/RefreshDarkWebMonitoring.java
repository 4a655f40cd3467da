/*
 * Callback whose one method tells an implementing screen to reload its list.
 */
package log.me.once.activities;

public interface RefreshDarkWebMonitoring {
    public void refreshList();
}
