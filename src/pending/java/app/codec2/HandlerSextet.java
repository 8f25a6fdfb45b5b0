/*
 * Singleton ObjectEncoder for SextetMessage. When the class first loads, its static initializer
 * sets INSTANCE and then makes seven AncLogHelper.register calls. Each call passes a map from
 * AncLogHelper.newClassMap that is keyed by Message.class and holds one EncoderEntry.
 */
package app.codec2;

import i8.ObjectEncoder;
import i8.ObjectEncoderContext;
import lorvevel.listeners.AncLogHelper;

public final class HandlerSextet implements ObjectEncoder {
  public static final HandlerSextet INSTANCE;
  
  static {
    INSTANCE = new HandlerSextet();
    // Entries are numbered 1 through 7 in order, each with Mode.DEFAULT.
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(1, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(2, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(3, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(4, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(5, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(6, Mode.DEFAULT)));
    AncLogHelper.register(AncLogHelper.newClassMap(Message.class, new EncoderEntry(7, Mode.DEFAULT)));
  }
  
  @Override
  public final void apply(Object paramObject1, Object paramObject2) {
    // Arguments of other types fail these casts with ClassCastException.
    SextetMessage sextetMessage = (SextetMessage)paramObject1;
    ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext)paramObject2;
    throw null;
  }
}
