/*
 * Runnable with separate user-creation and license steps that may throw.
 */
package com.calvodex.erp.server.migration;

public interface UserCreation extends Runnable {
	public void startUserCreation() throws Exception;
	public void applyLicense() throws Exception;
	@Override
	public void run();
}
