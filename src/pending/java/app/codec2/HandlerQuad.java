/*
 * Singleton ObjectEncoder for QuadMessage. The static initializer runs once, on first use of the
 * class. It creates INSTANCE, then registers four Message.class-keyed maps through AncLogHelper,
 * with EncoderEntry numbers running 1 to 4, all with Mode.DEFAULT.
 */
package app.codec2;

import i8.ObjectEncoder;
import i8.ObjectEncoderContext;
import lorvevel.listeners.AncLogHelper;

public final class HandlerQuad implements ObjectEncoder {
  public static final HandlerQuad INSTANCE;
  
  static {
    INSTANCE = new HandlerQuad();
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(1, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(2, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(3, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(4, Mode.DEFAULT)));
  }
  
  @Override
  public final void apply(Object paramObject1, Object paramObject2) {
    // Arguments of the wrong type fail these casts with ClassCastException.
    QuadMessage quadMessage = (QuadMessage)paramObject1;
    ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)paramObject2;
    throw null;
  }
}
