/*
 * Singleton ObjectEncoder for TrioCMessage. On first use of the class, it creates INSTANCE and
 * registers three Message.class-keyed maps through AncLogHelper, with EncoderEntry numbers 1 to 3
 * and Mode.DEFAULT.
 */
package app.codec2;

import i8.ObjectEncoder;
import i8.ObjectEncoderContext;
import lorvevel.listeners.AncLogHelper;

public final class HandlerTrioC implements ObjectEncoder {
  public static final HandlerTrioC INSTANCE;
  
  static {
    INSTANCE = new HandlerTrioC();
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(1, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(2, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(3, Mode.DEFAULT)));
  }
  
  @Override
  public final void apply(Object paramObject1, Object paramObject2) {
    // Arguments of the wrong type fail these casts with ClassCastException.
    TrioCMessage trioCMessage = (TrioCMessage)paramObject1;
    ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)paramObject2;
    throw null;
  }
}
