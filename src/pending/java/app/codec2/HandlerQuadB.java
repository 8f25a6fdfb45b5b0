/*
 * Singleton ObjectEncoder for QuadBMessage. When the class first loads, it creates INSTANCE and
 * then registers four maps keyed by Message.class through AncLogHelper, carrying EncoderEntry
 * numbers 1 through 4 with Mode.DEFAULT.
 */
package app.codec2;

import i8.ObjectEncoder;
import i8.ObjectEncoderContext;
import lorvevel.listeners.AncLogHelper;

public final class HandlerQuadB implements ObjectEncoder {
  public static final HandlerQuadB INSTANCE;
  
  static {
    INSTANCE = new HandlerQuadB();
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(1, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(2, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(3, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(4, Mode.DEFAULT)));
  }
  
  @Override
  public final void apply(Object paramObject1, Object paramObject2) {
    // Both casts throw ClassCastException on arguments of other types.
    QuadBMessage quadBMessage = (QuadBMessage)paramObject1;
    ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)paramObject2;
    throw null;
  }
}
