/*
 * Routes each result to a transport chosen by the config's format. The constructor initializes
 * TransportRuntime with the context before fetching its singleton. It then wraps the
 * default-encoding transport in two Providers, creating the JSON one only if JSON is a supported
 * encoding. onResult builds an event through buildEvent and sends it through the JSON provider
 * when the format is 0, and through the default provider otherwise.
 */
package app.codec2;

import android.content.Context;
import g8.Provider;
import n5.Event;
import n5.EventSender;
import n5.EncodingName;
import n5.Priority;
import o5.Encoding;
import q5.Transport;
import q5.TransportRuntime;
import r6.DefaultTransportSupplier;
import r6.JsonTransportSupplier;

public final class TransportFactory implements ResultCallback {
  public final BarcodeInfo config;

  public final Provider defaultFactory;

  public Provider jsonFactory;

  public TransportFactory(Context paramContext, BarcodeInfo paramBarcodeInfo) {
    this.config = paramBarcodeInfo;
    Encoding encoding = Encoding.DEFAULT;
    TransportRuntime.initialize(paramContext);
    TransportRuntime transportRuntime = TransportRuntime.getInstance();
    Transport transport = transportRuntime.getTransport(encoding);
    if (Encoding.SUPPORTED.contains(new EncodingName("json"))) {
      this.jsonFactory = new Provider(new JsonTransportSupplier(1, transport));
    } else {
      // Without JSON support this stays null, and onResult then drops format-0 results without
      // sending them.
      this.jsonFactory = null;
    }
    this.defaultFactory = new Provider(new DefaultTransportSupplier(transport, 1));
  }

  public static Event buildEvent(BarcodeInfo paramBarcodeInfo, ResultPayload paramResultPayload) {
    int i = paramBarcodeInfo.getFormat();
    LogEventEncoder logEventEncoder = (LogEventEncoder) paramResultPayload;
    // The priority depends on the encoder's own format field, while the bytes depend on the
    // config's format: a nonzero field gives DEFAULT, and zero gives VERY_LOW.
    if (logEventEncoder.format != 0) {
      byte[] arrayOfByte = logEventEncoder.encode(i);
      return new Event(arrayOfByte, Priority.DEFAULT);
    }
    byte[] arrayOfByte = logEventEncoder.encode(i);
    return new Event(arrayOfByte, Priority.VERY_LOW);
  }

  @Override
  public final void onResult(ResultPayload paramResultPayload) {
    BarcodeInfo barcodeInfo = this.config;
    if (barcodeInfo.getFormat() == 0) {
      Provider provider = this.jsonFactory;
      if (provider != null) {
        EventSender eventSender = (EventSender) provider.get();
        Event event = buildEvent(barcodeInfo, paramResultPayload);
        eventSender.send(event);
        return;
      }
      return;
    }
    EventSender eventSender2 = (EventSender) this.defaultFactory.get();
    Event event2 = buildEvent(barcodeInfo, paramResultPayload);
    eventSender2.send(event2);
  }
}
