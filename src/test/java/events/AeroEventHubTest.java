package events;

import static org.junit.Assert.assertEquals;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AeroEventHubTest {

    @Test
    public void listenerThatRemovesItselfStillLetsTheOthersHearTheEvent() {
        AeroEventHub hub = new AeroEventHub();
        List<String> heard = new ArrayList<>();
        Object first = new Object();
        Object second = new Object();
        hub.references.add(new WeakReference<>(first));
        hub.references.add(new WeakReference<>(second));

        AeroEventHub.Event event = listener -> {
            heard.add(listener == first ? "first" : "second");
            hub.remove(listener);
        };
        hub.dispatch(event);
        hub.dispatch(event);

        assertEquals(List.of("first", "second"), heard);
        assertEquals(0, hub.references.size());
    }
}
