package com.alvelin;

/**
 * Callbacks for ad events. Implementers must supply all five methods, even ones they ignore.
 */
public interface AlveLinListener {

	/**
	 * Call this method when an ad is successfully retrieved from a third parties Ad Network. 
	 */
	public abstract void onReceiveAd();

	/**
	 * Called when an ad request failed. Normally one cause is network connectivity. 
	 */
	public abstract void onFailedReceiveAd();
	
	/**
	 * Called when user click ad banner. 
	 */
	public abstract void onClickAd();
	
	/**
	 * Called when user click close button on ad banner. 
	 */
	public abstract void onCloseAd();
	
	/**
	 * This event is fired when the ad dialog is about to close.
	 */
	public abstract void onCloseMogoDialog();
}
