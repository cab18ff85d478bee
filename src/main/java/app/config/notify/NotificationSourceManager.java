/*
 * Loads a JSON config from a raw resource that lists package names per notification category:
 * dialer, sms, messenger, email, social and system. It caches the names of installed packages and
 * intersects each configured set with that cache, so it reports only configured apps that are
 * actually present. loadConfig must run before the get*Packages methods, or they return empty
 * sets. It also finds packages that still need a category: ones that receive push messages or were
 * saved earlier, minus every classified one. It maps surrogate keys to display labels and reads
 * notification flags from shared preferences.
 */
package app.config.notify;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.ConfigResources;
import com.hp.wearable.ferrari.R;
import app.util.LogHelper;

public class NotificationSourceManager {
    /**
     * Created lazily by getInstance and shared by every caller, so the sets below are shared
     * state.
     */
    public static NotificationSourceManager instance;
    public static final Object lock = new Object();
    /**
     * Null until the first getInstalledPackageNames call; reset sets it back to null and rebuilds
     * it.
     */
    public Set<String> installedPackages;
    /**
     * loadConfig clears and refills each of these sets per category; a category absent from the
     * config keeps its earlier contents.
     */
    public Set<String> dialerPackages = new HashSet(); // call dialers of interest
    public Set<String> smsPackages = new HashSet(); // SMS clients
    public Set<String> messengerPackages = new HashSet(); // messengers
    public Set<String> emailPackages = new HashSet(); // email clients
    public Set<String> socialPackages = new HashSet(); // social media
    public Set<String> systemPackages = new HashSet(); // system packages

    // Method to get the singleton instance
    public static NotificationSourceManager getInstance() {
        // The null check and the creation happen together under the lock, so two threads cannot
        // each create an instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new NotificationSourceManager();
            }
        }
        return instance;
    }

    /**
     * Adds the "PackageName" of each object in order; a malformed entry throws and ends the loop,
     * so [{"PackageName":"a"},{},{"PackageName":"b"}] adds only "a".
     */
    public final void addPackageNames(Set<String> targetSet, JSONArray packagesArray) {
        try {
            for (int index = 0; index < packagesArray.length(); index++) {
                JSONObject packageObject = packagesArray.getJSONObject(index);
                String packageName = packageObject.getString("PackageName");

                targetSet.add(packageName);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * @return The keys relating to SMS messages, such as {@code ans_sms}
     */
    public Set<String> getSmsKeys() {
        // Returns a copy, so a caller can change the result without touching
        // NotificationKeys.smsKeys.
        return new HashSet(NotificationKeys.smsKeys);
    }

    public Set<String> getMessengerPackages(Context context) {
        return intersectMessenger(getInstalledPackageNames(context));
    }

    /**
     * Gets a {@code Set} of packages which could be sources of notifications but need to be classified manually
     * @param context used to get package manager
     * @return The {@code Set} of packages that still need to be classified
     */
    public Set<String> getUnclassifiedPackages(Context context) {
        return findUnclassifiedPackages(context, getInstalledPackageNames(context));
    }

    public Set<String> getSmsPackages(Context context) {
        return intersectSms(getInstalledPackageNames(context));
    }

    public Set<String> getSocialPackages(Context context) {
        return intersectSocial(getInstalledPackageNames(context));
    }

    // Reads the raw config resource; null if the stream is missing, empty on failure
    private static String getFileContent(Context context) {
        try {
            InputStream stream = context.getResources().openRawResource(ConfigResources.confignotificationsdk);

            if (stream == null) {
                Log.e("c", "getFileContent, content is null ");

                return null;
            }

            Writer writer = new StringWriter();
            char[] buffer = new char[1024];

            try {
                Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                int read;

                while ((read = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, read);
                }
            } catch (IOException e) {
                Log.e("c", "getFileContent() -> IOException : " + e.getMessage());
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e("c", "getFileContent() -> IOException : " + e.getMessage());
                }
            }

            return writer.toString();
        } catch (Exception e) {
            LogHelper.logException(e, LogHelper.buildMessage("getFileContent() -> Exception : "), "c");

            // Returning an empty string makes loadConfig fail to parse it, and that failure is
            // caught and printed there.
            return "";
        }
    }

    /**
     * Reads and stores the config lists of pakages to ignore or act on notifications from
     * @param context used to access the config file
     */
    public void loadConfig(Context context) {
        // With no context, the config sets are left unchanged.
        if (context == null) {
            Log.e("c", "initialize, context is NULL ");

            return;
        }

        String content;

        content = getFileContent(context);

        // An empty or partial string still reaches the parser; a parse failure is caught at the
        // end and the sets stay as they were.
        if (content == null) {
            Log.e("c", "Failed to load the config file.");

            return;
        } else {
            try {
                JSONObject root = new JSONObject(content);
                JSONArray categories = root.getJSONArray("NotificationCategories");

                if ((categories != null) && (categories.length() > 0)) {
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject item = categories.getJSONObject(i);
                        JSONArray packages = item.getJSONArray("Packages");
                        // Lower-casing lets "SMS" and "sms" match the same case; unknown
                        // categories are skipped. Because each case clears its set first, a
                        // category listed twice keeps only the packages of its last entry.
                        String category = item.getString("Category").toLowerCase();

                        switch (category) {
                            case "dialer":
                                dialerPackages.clear();
                                // store packages to match with dialers on the device later
                                addPackageNames(dialerPackages, packages);
                                
                                break;
								
							case "sms":
                                smsPackages.clear();
                                addPackageNames(smsPackages, packages);
                                
                                break;
								
							case "messenger":
                                messengerPackages.clear();
                                addPackageNames(messengerPackages, packages);
                                
                                break;
								
							case "email":
                                emailPackages.clear();
                                addPackageNames(emailPackages, packages);
                                
                                break;
								
							case "social":
                                socialPackages.clear();
                                addPackageNames(socialPackages, packages);
                                
                                break;
								
							case "system":
                                systemPackages.clear();
                                addPackageNames(systemPackages, packages);
								
                                break;
								
							default:
								
								break;
						}
					}
				}
			} catch (Exception e) {
				// A failure partway through the array leaves the categories already processed
				// applied and the later ones untouched.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clears out the cached list of installed packages.
	 * @param context used to get package manager
	 */
	public synchronized void reset(Context context) {
		// Clearing empties the cached set object itself, so a caller still holding a set returned
		// earlier by getInstalledPackageNames sees it empty. Both methods use the same monitor, so
		// no lookup runs while the cache is being rebuilt.
		if (installedPackages != null) {
			installedPackages.clear();
			installedPackages = null;
		}
		
		getInstalledPackageNames(context);
	}
	
	/**
	 * Copies the configured set before retainAll so messengerPackages is not shrunk; for example,
	 * messenger {a, b} and installed {b, c} give {b}.
	 */
	public final Set intersectMessenger(Set installed) {
        Set matchedSet = new HashSet();
        Set intersection = new HashSet(messengerPackages);
		
        intersection.retainAll(installed);
        matchedSet.addAll(intersection);
		
        return matchedSet;
	}
	
	public final Set intersectSocial(Set installed) {
        Set matchedSet = new HashSet();
        Set intersection = new HashSet(socialPackages);
		
        intersection.retainAll(installed);
        matchedSet.addAll(intersection);
		
        return matchedSet;
	}
	
	/**
	 * Does the same intersection as intersectMessenger, inline, with dialerPackages; it refreshes
	 * the installed cache only when the cache is null.
	 */
	public Set<String> getDialerPackages(Context context) {
		Set<String> installed = getInstalledPackageNames(context);
        Set matchedSet = new HashSet();
        Set intersection = new HashSet(dialerPackages);
		
        intersection.retainAll(installed);
        matchedSet.addAll(intersection);
		
        return matchedSet;
	}
	
	/**
	 * Returns the cached set itself, not a copy, so changes made by a caller alter the cache. The
	 * app's own package is always included, even if the package list omits it.
	 */
	public final synchronized Set<String> getInstalledPackageNames(Context context) {
		if (installedPackages == null) {
			Set<String> packageNames = new HashSet();
			
			PackageManager packageManager = context.getPackageManager();
			boolean containsOwn = false;
			
			for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
				packageNames.add(packageInfo.packageName);
				
				// Checked after each add, so containsOwn becomes true as soon as the own package
				// appears in the list.
				if (packageNames.contains(context.getPackageName()))
					containsOwn = true;
			}
			
			if (! containsOwn)
				packageNames.add(context.getPackageName());
			
			installedPackages = packageNames;
		}
		
		return installedPackages;
	}
	
	public Set<String> getEmailPackages(Context context) {
		return intersectEmail(getInstalledPackageNames(context));
	}
	
	/**
	 * The three surrogate keys map to string resources; any other value is treated as a package
	 * name and its application label is looked up. A package that cannot be found yields null.
	 */
	public String getSourceLabel(Context context, String sourceIdentity) {
		String sourceLabel = null;
		
		if ("ans_incoming_call".equals(sourceIdentity)) {
			sourceLabel = context.getString(R.string.title_incoming_call);
		}
		else if ("ans_missed_call".equals(sourceIdentity)) {
			sourceLabel = context.getString(R.string.title_missed_call);
		}
		else if ("ans_sms".equals(sourceIdentity)) {
			sourceLabel = context.getString(R.string.title_unread_sms);
		}
		else { // may be a package name
			// NameNotFoundException is swallowed, so the method returns null for a package that is
			// not installed.
			try {
				sourceLabel = context.getPackageManager()
				.getApplicationLabel(context.getPackageManager().getApplicationInfo(sourceIdentity, 0 )).toString();
			}
			catch (PackageManager.NameNotFoundException exception) {
				// may not be installed or it may have been uninstalled at this point
			}
		}
		
		return sourceLabel;
	}
	
	public Set<String> getCallKeys() {
		// Returns a copy of the call key set, for the same reason as getSmsKeys.
		return new HashSet(NotificationKeys.callKeys);
	}

	public String getIncomingCallKey() {
		return NotificationKeys.incomingCallKey;
	}

	public String getMissedCallKey() {
		return NotificationKeys.missedCallKey;
	}

	public String getSmsKey() {
		return NotificationKeys.smsKey;
	}

	public Set<String> getSystemPackages() {
		// Returns the live set, so a later loadConfig clear and refill is visible to anyone
		// holding it.
		return systemPackages;
	}

	/**
	 * The label shown for a package or surrogate key, null when it cannot be found.
	 */
	public String getAppName(Context context, String sourceIdentity) {
		return getSourceLabel(context, sourceIdentity);
	}

	/**
	 * These flags live in "notification_settings" (mode 4, MODE_MULTI_PROCESS), where pairing
	 * writes them. Calls and SMS are mirrored until told otherwise; the three sync flags stay off
	 * until set, as pairing leaves them.
	 */
	public boolean getCallSurrogateEnabled(Context context) {
		return context.getSharedPreferences("notification_settings", 4).getBoolean("call_surrogate_enabled", true);
	}

	public boolean getSmsSurrogateEnabled(Context context) {
		return context.getSharedPreferences("notification_settings", 4).getBoolean("sms_surrogate_enabled", true);
	}

	public boolean getListenerChangeNotificationSyncEnabled(Context context) {
		return context.getSharedPreferences("notification_settings", 4).getBoolean("listener_change_notification_sync_enabled", false);
	}

	public boolean getConnectionChangeNotificationSyncEnabled(Context context) {
		return context.getSharedPreferences("notification_settings", 4).getBoolean("connection_change_notification_sync_enabled", false);
	}

	public boolean getFilterChangeNotificationSyncEnabled(Context context) {
		return context.getSharedPreferences("notification_settings", 4).getBoolean("filter_change_notification_sync_enabled", false);
	}

	/**
	 * The UUID the notification GATT service is published under, null for the built-in one.
	 */
	public String getNotificationSourceServiceUuid(Context context) {
		return context.getSharedPreferences("notification_settings", 4).getString("notification_source_service_uuid", null);
	}
	
	/**
	 * Works the same way as intersectMessenger, using emailPackages.
	 */
	public final Set intersectEmail(Set installed) {
        Set matchedSet = new HashSet();
        Set intersection = new HashSet(emailPackages);
		
        intersection.retainAll(installed);
        matchedSet.addAll(intersection);
		
        return matchedSet;
	}
	
	/**
	 * Works the same way as intersectMessenger, using smsPackages.
	 */
	public final Set intersectSms(Set installed) {
        Set matchedSet = new HashSet();
        Set intersection = new HashSet(smsPackages);
		
        intersection.retainAll(installed);
        matchedSet.addAll(intersection);
		
        return matchedSet;
	}
	
	/**
	 * Candidates come only from packages currently installed: non-system ones that declare a
	 * permission whose name contains "C2D_MESSAGE", plus any package saved through saveSource.
	 * Then every installed configured package except the system category is removed, along with
	 * the surrogate keys and the app itself. For example, a non-system "x" that declares
	 * "x.permission.C2D_MESSAGE" is returned, unless "x" is also in messengerPackages.
	 */
	public final Set<String> findUnclassifiedPackages(Context context, Set<String> installed) {
		Set<String> unclassified = new HashSet();
		// Only the keys matter here; saveSource writes each package name as a key, and the stored
		// values are ignored.
		Set<String> previouslySeen = context.getSharedPreferences("notification_sources",
		Context.MODE_MULTI_PROCESS).getAll().keySet();
		PackageManager packageManager = context.getPackageManager();
		// GET_PERMISSIONS fills PackageInfo.permissions; without it the array would not be filled
		// and no C2D_MESSAGE match could happen.
		List<PackageInfo> receivers = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		
		// from the installed applications narrow down the ones that receive notifications
		for (PackageInfo receiver : receivers) {
			// exclude system packages
			if ((receiver.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				PermissionInfo[] permissions = receiver.permissions;
				
				if (permissions != null) {
					for (PermissionInfo permission : permissions) {
						if (permission.name.contains("C2D_MESSAGE")) {
							unclassified.add(receiver.packageName);

							break;
						}
					}
				}
			}
			// This check sits outside the system-flag test, so a saved system package is still
			// listed.
			if (previouslySeen.contains(receiver.packageName))
				unclassified.add(receiver.packageName);
		}

		// remove the packages which have already been classified
		Set knownPackages = new HashSet();
		Set dialers = new HashSet(dialerPackages);
		
		dialers.retainAll(installed);
		knownPackages.addAll(dialers);
		unclassified.removeAll(knownPackages);
		// Removes the surrogate keys as well, so they never show up as unclassified packages.
		unclassified.removeAll(getCallKeys());
		unclassified.removeAll(intersectSms(installed));
		unclassified.removeAll(getSmsKeys());
		unclassified.removeAll(intersectMessenger(installed));
		unclassified.removeAll(intersectEmail(installed));
		unclassified.removeAll(intersectSocial(installed));
		unclassified.remove(context.getPackageName());
		
		return unclassified;
	}
	
	public void saveSource(Context context, String packageName) {
        // Marks the package as seen; apply() writes in the background. From then on
        // findUnclassifiedPackages lists the package while it stays installed and unclassified.
        context.getSharedPreferences("notification_sources",
		Context.MODE_MULTI_PROCESS).edit().putBoolean(packageName, true).apply();
	}
}
