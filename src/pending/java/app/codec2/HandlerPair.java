/*
 * Singleton ObjectEncoder for PairMessage. Its static initializer creates INSTANCE first, then
 * registers two Message.class-keyed maps through AncLogHelper, with EncoderEntry numbers 1 and 2
 * and Mode.DEFAULT.
 */
package app.codec2;

import i8.ObjectEncoder;
import i8.ObjectEncoderContext;
import lorvevel.listeners.AncLogHelper;

public final class HandlerPair implements ObjectEncoder {
  public static final HandlerPair INSTANCE;
  
  static {
    INSTANCE = new HandlerPair();
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(1, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(2, Mode.DEFAULT)));
  }
  
  @Override
  public final void apply(Object paramObject1, Object paramObject2) {
    // An argument that is not a PairMessage fails this cast.
    PairMessage pairMessage = (PairMessage)paramObject1;
    ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)paramObject2;
    throw null;
  }
}
