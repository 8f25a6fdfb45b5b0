package gaia;

import android.content.Context;

import config.TailorConfig;
import qtil.QtilConfig;
import transport.TransportBinding;

/**
 * Stand-in for the GAIA client library's service (GaiaClientService): the single instance that
 * App creates and the GAIA code reaches statically. It holds the task scheduler and the GAIA
 * manager with its link configuration, the publication manager (subscribers) and the request
 * manager (requests over the link). Frames are written with GAIA protocol version 3 until the
 * device has told its own.
 */
public final class GaiaClient {
    public static GaiaClient instance;

    public final TailorConfig tailorConfig = new TailorConfig();
    public final GaiaManager gaiaManager = new GaiaManager(new QtilConfig(new TransportBinding(3)));
    public final PublicationManager publicationManager = new PublicationManager();
    public final RequestManager requestManager = new RequestManager(gaiaManager, publicationManager);

    public GaiaClient(Context context) {
    }

    public static TailorConfig getTailorConfig() {
        GaiaClient client = instance;
        if (client == null)
            throw new RuntimeException("GaiaClient.getTailorConfig: must create the GaiaClient first");
        return client.tailorConfig;
    }

    public static PublicationManager getPublicationManager() {
        GaiaClient client = instance;
        if (client == null)
            throw new RuntimeException("GaiaClient.getPublicationManager: must create the GaiaClient first");
        return client.publicationManager;
    }
}
