package lorvevel.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A hierarchical state machine on its own handler thread, in the manner of Android's internal
 * StateMachine. Messages go to the state on top of the stack, then to its parents until one
 * handles them. transitionTo takes effect after the current message: the states left are exited
 * from the top down, the states entered are entered from the bottom up, and deferred messages
 * go back to the front of the queue. The subclass adds its states and starts the handler with
 * the init message (what -2, obj initObject).
 */
public class LorvevelStateBase {

    /**
     * Shared by every machine; a host sets it to its own logger.
     */
    public static LorvevelLogger logger = LorvevelLogger.getInstance();

    public final String name;
    public final StateHandler smHandler;

    public LorvevelStateBase(String name) {
        this.name = name;
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        this.smHandler = new StateHandler(thread.getLooper());
    }

    /**
     * One state: enter and exit run on transitions, processMessage returns false to pass the
     * message to the parent state.
     */
    public static class State {
        public void enter() {
        }

        public void exit() {
        }

        public boolean processMessage(Message message) {
            return false;
        }

        public String getName() {
            String className = getClass().getName();
            return className.substring(className.lastIndexOf('$') + 1);
        }
    }

    public final void addState(State state) {
        smHandler.addState(state, null);
    }

    public final void transitionTo(State state) {
        smHandler.destState = state;
    }

    public final void deferMessage(Message message) {
        Message copy = smHandler.obtainMessage();
        copy.copyFrom(message);
        smHandler.deferredMessages.add(copy);
    }

    public final Message createMessage(int what) {
        return Message.obtain(smHandler, what);
    }

    public final void sendMessage(Message message) {
        smHandler.sendMessage(message);
    }

    public final void sendCommand(int what) {
        sendMessage(createMessage(what));
    }

    public final class StateHandler extends Handler {

        public static final Object initObject = new Object();

        public final HashMap<State, StateInfo> stateInfo = new HashMap<>();
        public StateInfo[] stateStack;
        public StateInfo[] tempStateStack;
        public int tempStateStackCount;
        public int stateStackTopIndex = -1;
        public State initialState;
        public State destState;
        public final ArrayList<Message> deferredMessages = new ArrayList<>();
        public boolean constructionCompleted;

        public final class StateInfo {
            public final State state;
            public final StateInfo parent;
            public boolean active;

            StateInfo(State state, StateInfo parent) {
                this.state = state;
                this.parent = parent;
            }
        }

        StateHandler(Looper looper) {
            super(looper);
        }

        final StateInfo addState(State state, State parent) {
            StateInfo parentInfo = null;
            if (parent != null) {
                parentInfo = stateInfo.get(parent);
                if (parentInfo == null) {
                    parentInfo = addState(parent, null);
                }
            }
            StateInfo info = stateInfo.get(state);
            if (info == null) {
                info = new StateInfo(state, parentInfo);
                stateInfo.put(state, info);
            }
            return info;
        }

        @Override
        public void handleMessage(Message message) {
            if (!constructionCompleted) {
                if (message.what == -2 && message.obj == initObject) {
                    constructionCompleted = true;
                    invokeEnterMethods(0);
                } else {
                    logger.e(name, "message " + message.what + " before the machine started");
                    return;
                }
            } else {
                StateInfo current = stateStack[stateStackTopIndex];
                while (!current.state.processMessage(message)) {
                    current = current.parent;
                    if (current == null) {
                        logger.d(name, "unhandled message " + message.what);
                        break;
                    }
                }
            }
            performTransitions();
        }

        final void performTransitions() {
            State target = destState;
            while (target != null) {
                destState = null;
                // Walk from the target up to the first active state; those states are entered.
                tempStateStackCount = 0;
                StateInfo info = stateInfo.get(target);
                while (info != null && !info.active) {
                    tempStateStack[tempStateStackCount++] = info;
                    info = info.parent;
                }
                // Exit every state above the common ancestor.
                while (stateStackTopIndex >= 0 && stateStack[stateStackTopIndex] != info) {
                    StateInfo top = stateStack[stateStackTopIndex];
                    top.state.exit();
                    top.active = false;
                    stateStackTopIndex--;
                }
                invokeEnterMethods(applyTempStateStack());
                // Deferred messages go back in front, in the order they were deferred.
                for (int i = deferredMessages.size() - 1; i >= 0; i--) {
                    sendMessageAtFrontOfQueue(deferredMessages.get(i));
                }
                deferredMessages.clear();
                target = destState;
            }
        }

        /**
         * Moves tempStateStack (which holds the states to enter, deepest first) onto stateStack
         * and returns the index of the first state moved.
         */
        public final int applyTempStateStack() {
            int start = stateStackTopIndex + 1;
            int j = start;
            for (int i = tempStateStackCount - 1; i >= 0; i--) {
                stateStack[j++] = tempStateStack[i];
            }
            stateStackTopIndex = j - 1;
            return start;
        }

        final void invokeEnterMethods(int start) {
            for (int i = start; i <= stateStackTopIndex; i++) {
                stateStack[i].state.enter();
                stateStack[i].active = true;
            }
        }
    }
}
