/*
 * Checks InterstitialHelperBase through a subclass whose timing and show result are fixed, and
 * checks its pause receiver against the class's static fields. Helper writes "shown" into the
 * shared events list each time tryShow runs, and the pending action writes "action", so one list
 * records the order of both across several helpers. The receiver test sets awaitingItem itself,
 * because static fields outlive each instance.
 */
package com.mivorio.dev245803.app705674;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    private final List<String> events = new ArrayList<>();

    /**
     * Fixed answers: getState returns the timing, and shows is the result of canShow, isLoaded and
     * tryShow alike.
     */
    private final class Helper extends InterstitialHelperBase {
        final int timing;
        final boolean shows;

        Helper(int timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        @Override
        protected int getState() {
            return timing;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return shows;
        }

        @Override
        protected boolean isLoaded() {
            return shows;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            events.add("shown");
            return shows;
        }
    }

    @Test
    public void thePendingActionRunsOnceAtItsTiming() {
        Runnable action = () -> events.add("action");
        new Helper(PendingActionTiming.BEFORE_SHOW, true).show(null, action);
        new Helper(PendingActionTiming.AFTER_SHOW, true).show(null, action);
        Helper onDismiss = new Helper(PendingActionTiming.ON_DISMISS, true);
        onDismiss.show(null, action);
        events.add("dismissing");
        onDismiss.onDismissed();
        onDismiss.complete();
        assertFalse(new Helper(PendingActionTiming.ON_COMPLETE, false).show(null, action));
        // Traced: BEFORE_SHOW gives action then shown, and AFTER_SHOW gives shown then action.
        // ON_DISMISS shows, waits through "dismissing" and runs the action at onDismissed, with
        // complete() adding nothing after it. ON_COMPLETE with a failed show still calls tryShow,
        // then runs the action, and show returns false.
        assertEquals(List.of("action", "shown", "shown", "action", "shown", "dismissing", "action", "shown", "action"),
                events);
    }

    @Test
    public void theReceiverKeepsTheItemOfTheFirstPauseItAwaits() {
        AudioItem first = new AudioItem("a.wav", "A", "", AudioItem.TrackType.AUDIO);
        InterstitialHelperBase.awaitingItem = true;
        InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
        Intent paused = new Intent("com.mivorio.dev245803.app705674.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev245803.app705674.extra.STATE", "Paused");
        receiver.onReceive(RuntimeEnvironment.getApplication(), paused.putExtra("com.mivorio.dev245803.app705674.extra.CURRENT_ITEM", first));
        // A copy of paused keeps its extras, so this second broadcast differs only in its
        // CURRENT_ITEM.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(paused)
                .putExtra("com.mivorio.dev245803.app705674.extra.CURRENT_ITEM", new AudioItem("b.wav", "B", "", AudioItem.TrackType.AUDIO)));
        // The kept object is the first item itself and awaitingItem is cleared, so the second
        // pause changed nothing.
        assertSame(first, InterstitialHelperBase.currentItem);
        assertFalse(InterstitialHelperBase.awaitingItem);
    }
}
