/*
 * Example of the DMX library, run under Robolectric: a three-channel colour set through
 * ChannelModifierFactory is streamed by the Controller, and the frame it sent is printed.
 */
import android.graphics.Color;

import com.jaldanex.dmx.Controller;
import com.jaldanex.dmx.messages.states.State;
import com.jaldanex.dmx.messages.states.modifiers.ChannelModifierFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import audio.KeptAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptAudioTrack.class)
public class DmxExample {

    @Test
    public void streamAColour() throws Exception {
        State state = new State(3);
        ChannelModifierFactory.createColorChannel(state, 0).setValue(Color.rgb(255, 128, 0), null);

        Controller controller = new Controller();
        Controller.sendSignal = true;
        controller.setState(state);
        controller.start();
        while (KeptAudioTrack.packages().size() < 3) {
            Thread.sleep(10);
        }
        controller.stop();

        for (java.util.List<Integer> sent : KeptAudioTrack.packages().subList(0, 3)) {
            System.out.println("streamed package: " + sent);
        }
    }
}
