package app.config;

public final class ConfigResources {
	
	public static final int confignotificationsdk;
	
	static {
		// Resource id of the raw JSON config that NotificationSourceManager reads.
		confignotificationsdk = 2131623937;
	}
	
}
