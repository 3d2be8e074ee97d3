/*
 * Stand-in for the AdWhirl ad SDK, which no package registry serves. Ads are not rebuilt here: it
 * holds only the callback interface that the app implements.
 */
package com.adwhirl;

public class AdWhirlLayout {

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}
}
