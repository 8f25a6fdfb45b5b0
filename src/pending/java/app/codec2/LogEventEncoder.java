/*
 * Serializes a LogSink, wrapped in a LogWriter, to bytes. encode sets formatting options on the
 * config and hands the derived BarcodeOptions to the sink. It then picks a path from its argument:
 * a nonzero value runs an EncodingEngine built from a registry, and zero writes pretty-printed
 * JSON that is returned as UTF-8.
 */
package app.codec2;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import k8.JsonConfig;
import k8.JsonWriter;
import r6.ByteArrays;

public final class LogEventEncoder implements ResultPayload {
  public EncoderConfig config = new EncoderConfig();
  
  /**
   * TransportFactory.buildEvent reads this to choose the event priority.
   */
  public final int format;
  
  public final LogSink sink;
  
  public LogEventEncoder(LogSink paramLogSink, int paramInt) {
    this.sink = paramLogSink;
    Guard.check();
    this.format = paramInt;
  }
  
  public final byte[] encode(int paramInt) {
    EncoderConfig encoderConfig = this.config;
    boolean bool = false;
    // true only when paramInt is 0
    if (1 == (paramInt ^ 0x1))
      bool = true; 
    // Example: encode(0) gives 0^1 = 1, so indented is true; encode(1) gives 0 and encode(2) gives
    // 3, so both are false.
    encoderConfig.indented = bool;
    encoderConfig.debug = Boolean.valueOf(false);
    BarcodeOptions barcodeOptions = new BarcodeOptions(this.config);
    LogSink logSink = this.sink;
    // This overwrites the sink's options on every call, before any encoding step can fail.
    logSink.options = barcodeOptions;
    try {
      Guard.check();
      ByteArrays byteArrays = ByteArrays.INSTANCE;
      if (paramInt != 0) {
        LogWriter logWriter = new LogWriter(logSink);
        EncoderRegistry encoderRegistry = new EncoderRegistry();
        byteArrays.accept(encoderRegistry);
        // The copies keep the engine's maps separate from the registry's maps.
        return new EncodingEngine(new HashMap<>(encoderRegistry.encoders), new HashMap<>(encoderRegistry.lazyEncoders), encoderRegistry.fallbackEncoder, 0).encode(logWriter);
      } 
      LogWriter logWriter = new LogWriter(logSink);
      JsonConfig jsonConfig = new JsonConfig();
      byteArrays.accept(jsonConfig);
      jsonConfig.prettyPrint = true;
      StringWriter stringWriter = new StringWriter();
      try {
        JsonWriter jsonWriter = new JsonWriter(stringWriter, jsonConfig.indent, jsonConfig.lineSeparator, jsonConfig.ignoreNull, jsonConfig.prettyPrint);
        jsonWriter.writeObject(logWriter);
        jsonWriter.finish();
        jsonWriter.out.flush();
      } catch (IOException iOException) {}
      return stringWriter.toString().getBytes("utf-8");
    } catch (UnsupportedEncodingException unsupportedEncodingException) {
      throw new UnsupportedOperationException("Failed to covert logging to UTF-8 byte array", unsupportedEncodingException);
    } 
  }
}
