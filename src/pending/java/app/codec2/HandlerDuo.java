/*
 * Singleton ObjectEncoder for DuoMessage. Loading the class registers two Message.class-keyed maps
 * through AncLogHelper, holding EncoderEntry numbers 1 and 2 with Mode.DEFAULT.
 */
package app.codec2;

import i8.ObjectEncoder;
import i8.ObjectEncoderContext;
import lorvevel.listeners.AncLogHelper;

public final class HandlerDuo implements ObjectEncoder {
  public static final HandlerDuo INSTANCE;
  
  static {
    INSTANCE = new HandlerDuo();
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(1, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(2, Mode.DEFAULT)));
  }
  
  @Override
  public final void apply(Object paramObject1, Object paramObject2) {
    // Arguments of the wrong type fail these casts.
    DuoMessage duoMessage = (DuoMessage)paramObject1;
    ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)paramObject2;
    throw null;
  }
}
