/*
 * Holds one content URI, parsed once at class load, for shared reuse.
 */
package app.mms.uri;

import android.net.Uri;

public final class   MmsUris {

    public  static final Uri mmsSmsUri = Uri.parse("content://mms-sms/");

}
