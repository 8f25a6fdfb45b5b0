/*
 * Singleton ObjectEncoder for SingleBMessage. Class loading creates INSTANCE and registers one
 * Message.class-keyed map through AncLogHelper, holding EncoderEntry number 1 with Mode.DEFAULT.
 */
package app.codec2;

import i8.ObjectEncoder;
import i8.ObjectEncoderContext;
import lorvevel.listeners.AncLogHelper;

public final class HandlerSingleB implements ObjectEncoder {
  public static final HandlerSingleB INSTANCE;
  
  static {
    INSTANCE = new HandlerSingleB();
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(1, Mode.DEFAULT)));
  }
  
  @Override
  public final void apply(Object paramObject1, Object paramObject2) {
    // Other argument types fail these casts.
    SingleBMessage singleBMessage = (SingleBMessage)paramObject1;
    ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)paramObject2;
    throw null;
  }
}
