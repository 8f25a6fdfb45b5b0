/*
 * Static pass-throughs to Android APIs: three forward flags, a link URI and extras to a
 * ContentInfo.Builder, and one registers MIME types on a view with a null receive-content
 * listener.
 */
package app.file;

import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.View;

public final class ContentInfoHelper {

    public static void setFlags(ContentInfo.Builder contentInfoBuilder, int flags) {
        contentInfoBuilder.setFlags(flags);
    }

    public static void setLinkUri(ContentInfo.Builder contentInfoBuilder, Uri linkUri) {
        contentInfoBuilder.setLinkUri(linkUri);
    }

    public static void setExtras(ContentInfo.Builder contentInfoBuilder, Bundle extras) {
        contentInfoBuilder.setExtras(extras);
    }

    public static void setReceiveContentTypes(View view, String[] types) {
        view.setOnReceiveContentListener(types, null);
    }

}
