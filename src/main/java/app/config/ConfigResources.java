/*
 * Holds the resource id of the raw notification config file as a constant.
 */
package app.config;

import com.hp.wearable.ferrari.R;

public final class ConfigResources {
	
	public static final int confignotificationsdk;
	
	static {
		confignotificationsdk = R.raw.confignotificationsdk;
	}
	
}
