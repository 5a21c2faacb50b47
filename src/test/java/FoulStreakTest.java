import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Three fouls in a row by one side in game 2 (nine-ball): updateGame queues its two messages
 * without writing them over the stage number or the assisted target ball.
 */
public class FoulStreakTest {

    @Test
    public void threeFoulsInARowInNineBallQueueTheirMessagesAndLeaveTheStageAlone() throws Exception {
        FlowSteps.startQuickMatch();
        OnCanvas.run(new OnCanvas.Body() {
            public void run() throws Exception {
                OnCanvas.si("GameAssets", "difficulty", 2);
                OnCanvas.si("GameAssets", "stageIndex", 0);
                OnCanvas.si("GameAssets", "targetBall", 0);
                OnCanvas.call("GameAssets", "syncMessageQueue");
                for (int i = 0; i < 3; i++) {
                    OnCanvas.si("GameAssets", "currentSide", 0);
                    OnCanvas.si("GameAssets", "flags", 0x4000 | 0x2);
                    OnCanvas.call("GameAssets", "updateGame");
                }
                // The third foul's two messages are queued; the stage number and the assisted
                // target ball, which buildTargetList indexes the balls by, keep their values.
                assertEquals(0, OnCanvas.gi("GameAssets", "stageIndex"));
                assertEquals(0, OnCanvas.gi("GameAssets", "targetBall"));
                String[] texts = (String[]) MidletHarness.get("GameAssets", "messageTexts");
                int write = OnCanvas.gi("GameAssets", "messageWriteIndex");
                assertEquals(MidletHarness.call("GameAssets", "getString", Integer.valueOf(4325386)), texts[(write + texts.length - 1) % texts.length]);
                OnCanvas.si("GameAssets", "difficulty", 0);
                OnCanvas.si("GameAssets", "currentSide", 0);
                OnCanvas.call("GameAssets", "syncMessageQueue");
            }
        });
    }
}
