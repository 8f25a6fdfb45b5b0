/*
 * Sends queued items one at a time from three priority queues, choosing the next queue by weight
 * counters. The item being sent sits in currentTxData, and every check and change of it and of the
 * counters happens under lock. A Low item is released as soon as it is written. Any other item
 * stays in flight until GeneralHost releases or replaces it by locker key, or until a 20 second
 * timer reports a timeout to the data listeners. Each release leads to another dispatchNextTx
 * pass, and a short-lived TxSenderThread runs a further pass when items remain but nothing is in
 * flight.
 */
package app.host;

import priority.Priority;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class TxScheduler {


    /**
     * Gives access to the host whose writePacket sends each item and whose data listeners hear
     * about timeouts.
     */
    public final TxHostCallback host;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public final ConcurrentLinkedQueue<TxData> highQueue = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<TxData> middleQueue = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<TxData> lowQueue = new ConcurrentLinkedQueue<>();
    /**
     * Weights for dispatchNextTx: a queue's counter resets to its start value when that queue is
     * served, and grows while it waits with items, so lower priorities eventually get a turn.
     */
    public int highCounter = 10;
    public int middleCounter = 5;
    public int lowCounter = 1;
    /**
     * Guards currentTxData, the counters and the timer swap; GeneralHost takes it too when it
     * releases or replaces an item.
     */
    public final Object lock = new Object();
    /**
     * The item sent and awaiting release; while it is non-null, dispatchNextTx sends nothing.
     */
    public TxData currentTxData;
    public Timer timeoutTimer;

    /**
     * Fires 20 seconds after a non-Low item is sent without being released. Listeners get
     * onHostScheduleTimeout with that item, then it is cleared and the next item is dispatched.
     */
    public final class ScheduleTimeoutTask
            extends TimerTask {

        @Override
        public void run() {
            TxScheduler.this.logger.d("LorvevelTxScheduler", "state = TimeoutTask()");
            TxScheduler txScheduler = TxScheduler.this;
            TxData txData = txScheduler.currentTxData;

            AbstractHost owner = txScheduler.host.getHost();
            owner.logger.d("AbstractHost", "function = onScheduleTimeout");
            HostDataListenerMgr dataListeners = owner.dataListeners;
            dataListeners.logger.d("HostDataListenerMgr", "function = onHostScheduleTimeout()");
            synchronized (dataListeners) {
                for (Map.Entry<String, HostDataListener> entry : dataListeners.listeners.entrySet()) {
                    entry.getValue().onHostScheduleTimeout(txData);
                }
            }

            TxScheduler txScheduler1;
            synchronized (TxScheduler.this.lock) {
                txScheduler1 = TxScheduler.this;
                txScheduler1.currentTxData = null;
            }

            txScheduler1.dispatchNextTx();
        }
    }

    /**
     * Runs one more dispatch pass after a 1 ms pause, on its own thread and outside the caller's
     * lock.
     */
    public final class TxSenderThread
            extends Thread {

        @Override
        public void run() {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
                TxScheduler.this.logger.e(e);
            }

            TxScheduler.this.dispatchNextTx();
        }
    }


    public TxScheduler(TxHostCallback host) {
        super();
        this.host = host;
    }

    public void dispatchNextTx() {

        synchronized (this.lock) {
            if (this.currentTxData != null) {
                this.logger.d("LorvevelTxScheduler", "state = mCurrentTxData is not null");
                return;
            } else {
                TxData txData;
                byte[] dataByte;
                // Weighted pick: a queue that is skipped while holding data gains weight for the next round
                if (!this.highQueue.isEmpty() && this.highCounter >= this.middleCounter && this.highCounter >= this.lowCounter) {
                    this.currentTxData = this.highQueue.poll();
                    this.highCounter = 10;
                    if (!this.middleQueue.isEmpty()) {
                        ++this.middleCounter;
                    }

                    if (!this.lowQueue.isEmpty()) {
                        ++this.lowCounter;
                    }
                } else if (this.middleQueue.isEmpty() || !this.lowQueue.isEmpty() && (!this.highQueue.isEmpty() && this.middleCounter < this.highCounter || this.middleCounter < this.lowCounter)) {
                    if (!this.lowQueue.isEmpty()) {
                        this.currentTxData = this.lowQueue.poll();
                        if (!this.highQueue.isEmpty()) {
                            // A passed-over High queue gains 5, more than the 1 Middle and Low
                            // gain, so it soon leads again.
                            this.highCounter += 5;
                        }

                        if (!this.middleQueue.isEmpty()) {
                            ++this.middleCounter;
                        }

                        this.lowCounter = 1;
                    }
                } else {
                    this.currentTxData = this.middleQueue.poll();
                    if (!this.highQueue.isEmpty()) {
                        this.highCounter += 5;
                    }

                    this.middleCounter = 5;
                    if (!this.lowQueue.isEmpty()) {
                        ++this.lowCounter;
                    }
                }

                txData = this.currentTxData;
                if (txData != null) {
                    dataByte = txData.getData();
                    if (dataByte != null) {
                        // The write happens while the lock is held, so no other item can start
                        // until writePacket returns.
                        this.host.getHost().writePacket(dataByte);
                        // Low items are released right after writing and never time out. Other
                        // items get a fresh 20000 ms timer, and any earlier timer is cancelled
                        // first.
                        if (this.currentTxData.getPriority() == Priority.Low) {
                            this.currentTxData = null;
                        } else {
                            Timer timer = this.timeoutTimer;
                            if (timer != null) {
                                timer.cancel();
                            }

                            this.timeoutTimer = new Timer();

                            this.timeoutTimer.schedule(new ScheduleTimeoutTask(), 20000L);
                        }
                    } else {
                        // An item whose data is null is dropped without being sent.
                        this.logger.d("LorvevelTxScheduler", "state = txData is null");
                        this.currentTxData = null;
                    }
                }

                // When nothing is in flight after this pass but a queue still holds items, for
                // instance right after a Low item is written, a TxSenderThread runs another pass
                // so the queues keep draining without a new caller.
                if (this.currentTxData == null && (!this.highQueue.isEmpty() || !this.middleQueue.isEmpty() || !this.lowQueue.isEmpty())) {
                    new TxSenderThread().start();
                }

            }
        }


    }

    public interface TxHostCallback {
        AbstractHost getHost();
    }


    public interface TxData {
        public Priority getPriority();

        /**
         * GeneralHost compares this key against the in-flight item to release it or to replace it
         * with a new High item.
         */
        public String getLockerKey();

        public byte[] getData();
    }
}
