/*
 * Runnable that branches on kind. Kind 0 treats the payload as a DispatchContext and runs a
 * TailorConfig built from it on that context's TaskHandler. Any other kind executes the payload as
 * PendingWork.
 */
package upload;

import tailor.TailorConfig;

import work.PendingWork;

public final class DispatchTask implements Runnable {
    public final Object payload;
    public final int kind;

    public DispatchTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                  DispatchContext context = (DispatchContext) payload;
                  context.callbacks.run(new TailorConfig(6, context));
                  return;
            // A payload of the wrong type for its kind throws ClassCastException here.
            default:
                  PendingWork holder = (PendingWork) payload;
                  holder.execute();
                  return;
        }
    }
}
