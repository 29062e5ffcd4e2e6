/*
 * Tests RadialPong by acting as its applet host. A reflective proxy answers both AppletStub and
 * AppletContext calls, recording the status text, the URL of each clip and how often each clip
 * plays. open builds a fresh applet in a Frame, runs init and start, then stops the timer thread,
 * so each test advances frames itself by calling update on an offscreen 400x400 image. Tests feed
 * input as mouse events, place the ball directly with fly, and check field values, play counts and
 * pixel colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Each job of the game, with RadialPong driven as its applet host drives it, one frame at a time. */
public class RadialPongTest {

    /** The host's part: parameters, a code base, the status line and sound clips that count their plays. */
    static class Host implements InvocationHandler {
        final Map<String, String> params = new HashMap<>();
        final Map<String, URL> clips = new HashMap<>();
        /**
         * Keyed by file name and reset to 0 whenever getAudioClip is asked for that name, so two
         * clips with the same file name share one counter.
         */
        final Map<String, Integer> plays = new HashMap<>();
        URL codeBase;
        String status;

        /**
         * One handler serves both interfaces, and getAppletContext returns the proxy itself, so
         * context calls such as showStatus and getAudioClip also arrive here.
         */
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getParameter": return params.get(args[0]);
                case "getCodeBase": case "getDocumentBase": return codeBase;
                case "getAppletContext": return proxy;
                case "isActive": return true;
                case "showStatus": status = (String) args[0]; return null;
                case "getAudioClip":
                    URL url = (URL) args[0];
                    String name = new File(url.getPath()).getName();
                    clips.put(name, url);
                    plays.put(name, 0);
                    // Only play is counted, through merge; every other clip call returns null.
                    return Proxy.newProxyInstance(AudioClip.class.getClassLoader(), new Class<?>[] {AudioClip.class},
                        (clip, call, callArgs) -> call.getName().equals("play") ? plays.merge(name, 1, Integer::sum) : null);
                default: return null;
            }
        }
    }

    Host host;
    RadialPong a;
    BufferedImage screen = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);

    /** Starts the applet in a Frame as the host does, then stops its timer so that frames are stepped here. */
    void open(String... params) throws Exception {
        host = new Host();
        for (int i = 0; i < params.length; i += 2) host.params.put(params[i], params[i + 1]);
        // The code base is the target directory, which getSource falls back to when a sound is not
        // on the class path.
        host.codeBase = new File("target").toURI().toURL();
        a = new RadialPong();
        Frame frame = new Frame();
        frame.setLayout(null);
        frame.add(a);
        a.setBounds(0, 0, 400, 400);
        // addNotify makes the frame and applet displayable without showing them on screen.
        frame.addNotify();
        // The stub has to be set before init, since init reads its parameters and sounds through
        // it.
        a.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {AppletStub.class, AppletContext.class}, host));
        a.init();
        // Hidden, so the timer's last repaint() posts no frame that would land among the test's own.
        a.setVisible(false);
        a.start();
        // The thread is captured before stop so the test can wait up to two seconds for that loop
        // to end.
        Thread loop = a.timer;
        a.stop();
        loop.join(2000);
    }

    void step(int frames) {
        Graphics g = screen.getGraphics();
        // Each update call on the same offscreen Graphics stands for one frame.
        for (int i = 0; i < frames; i++) a.update(g);
    }

    void stepUntil(BooleanSupplier done, int bound) {
        // Stops stepping as soon as done holds, and fails if it still does not hold after bound
        // frames.
        for (int i = 0; i < bound && !done.getAsBoolean(); i++) step(1);
        assertTrue(done.getAsBoolean());
    }

    void mouse(int id, int x, int y) {
        a.dispatchEvent(new MouseEvent(a, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    void fly(int x, int y, float dirX, float dirY) {
        // A value of 0 frees the ball; the tests use 1 while the player holds it and 2 while the
        // computer holds it.
        a.ballAttach = 0;
        a.ballX = x;
        a.ballY = y;
        a.ballDirX = dirX;
        a.ballDirY = dirY;
    }

    int plays(String sound) {
        return host.plays.get(sound);
    }

    boolean shows(Color c, int x0, int y0, int x1, int y1) {
        // Scans the half-open rectangle from x0,y0 up to x1,y1 and returns on the first exact RGB
        // match.
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if (screen.getRGB(x, y) == c.getRGB()) return true;
        return false;
    }

    @Test
    public void startShowsTheVersionWithTheBallOnThePlayersBatAndNoPoints() throws Exception {
        open();
        assertEquals(a.myVersion, host.status);
        step(1);
        assertEquals(180, a.playerPos, 0);
        assertEquals(1, a.ballAttach);
        // The ball sits at radius 191 from the centre (200,200): 200 + 191·cos 180° = 9, and 200 −
        // 191·sin 180° is just under 200, which truncates to 199.
        assertEquals(9, a.ballX);
        assertEquals(199, a.ballY);
        assertEquals(0, a.playerWins);
        assertEquals(0, a.compWins);
        // Each side's score is drawn in its own top corner.
        assertTrue(shows(a.playerColor, 0, 0, 20, 16));
        assertTrue(shows(a.compColor, 380, 0, 400, 16));
    }

    void assertColours(int player, int comp, int background) {
        step(1);
        // Thin strips at the left and right edges near y 200, where the bats rest at 180 and 0
        // degrees; (200,300) samples the background.
        assertTrue(shows(new Color(player), 2, 190, 4, 210));
        assertTrue(shows(new Color(comp), 396, 190, 400, 210));
        assertEquals(new Color(background).getRGB(), screen.getRGB(200, 300));
    }

    @Test
    public void coloursComeFromTheParametersOrTheDefaults() throws Exception {
        open("playerColor", "#ff0000", "compColor", "#00ff00", "bgColor", "#0000ff");
        assertColours(0xff0000, 0x00ff00, 0x0000ff);
        open();
        assertColours(0xc8e8ff, 0xc0c0ff, 0x000000);
    }

    @Test
    public void soundsAreFoundOnTheClassPathBeforeTheCodeBase() throws Exception {
        open();
        assertEquals(RadialPong.class.getResource("rpHit.au"), host.clips.get("rpHit.au"));
        assertEquals(RadialPong.class.getResource("rpOut.au"), host.clips.get("rpOut.au"));
        // open has already played each clip once.
        assertEquals(1, plays("rpHit.au"));
        assertEquals(1, plays("rpOut.au"));
        assertEquals(new URL(host.codeBase, "missing.au"), a.getSource("missing.au"));
    }

    @Test
    public void theMouseTurnsTheBatAndTheBallItHolds() throws Exception {
        open();
        // (200,100) is straight above the centre, so the bat turns to 90° and the held ball to 200
        // + 191·cos 90° = 200, 200 − 191 = 9.
        mouse(MouseEvent.MOUSE_MOVED, 200, 100);
        step(1);
        assertEquals(90, a.playerPos, 0.001);
        assertEquals(200, a.ballX);
        assertEquals(9, a.ballY);
        assertTrue(shows(a.playerColor, 230, 0, 240, 10));
    }

    @Test
    public void aClickServesTowardTheCentreOnlyWhileThePlayerHoldsTheBall() throws Exception {
        open();
        mouse(MouseEvent.MOUSE_PRESSED, 9, 200);
        // Ten frames move the ball 4 pixels each, from 9 to 49, with no hit sound for the serve.
        step(10);
        assertEquals(0, a.ballAttach);
        assertEquals(49, a.ballX);
        assertEquals(199, a.ballY);
        assertEquals(1, plays("rpHit.au"));
        mouse(MouseEvent.MOUSE_MOVED, 200, 100);
        // The ball is no longer held, so this press is ignored and the ball simply moves on by 4.
        mouse(MouseEvent.MOUSE_PRESSED, 200, 100);
        step(1);
        assertEquals(53, a.ballX);
        assertEquals(199, a.ballY);
        // A serve from 30 degrees keeps the bat's angle and the whole speed in its direction.
        open();
        // (287,150) lies 87 right of and 50 above the centre, so atan2(50,87) is about 30°.
        mouse(MouseEvent.MOUSE_MOVED, 287, 150);
        mouse(MouseEvent.MOUSE_PRESSED, 287, 150);
        assertEquals(-4 * Math.cos(Math.toRadians(a.playerPos)), a.ballDirX, 0.0001);
        assertEquals(4 * Math.sin(Math.toRadians(a.playerPos)), a.ballDirY, 0.0001);
    }

    @Test
    public void theBallBouncesOffABatBackThroughTheCentreAtAnAngleFromWhereItHit() throws Exception {
        open();
        mouse(MouseEvent.MOUSE_PRESSED, 9, 200);
        // The computer's return is the second hit sound, and the ball takes on the hitter's
        // colour.
        stepUntil(() -> plays("rpHit.au") == 2, 100);
        assertSame(a.compColor, a.ballColor);
        assertTrue(a.ballDirX < 0);
        step(70);
        assertTrue(a.ballX < 200);
        assertEquals(2, plays("rpHit.au"));
        // The player's bat 15 degrees above where the ball meets it turns the ball upward.
        mouse(MouseEvent.MOUSE_MOVED, 103, 174);
        stepUntil(() -> plays("rpHit.au") == 3, 100);
        assertSame(a.playerColor, a.ballColor);
        assertTrue(a.ballDirX > 0);
        assertTrue(a.ballDirY < -0.5);
    }

    @Test
    public void batsMeetTheBallAcrossTheWrapAt180Degrees() throws Exception {
        open();
        mouse(MouseEvent.MOUSE_MOVED, 100, 209);
        a.ballColor = a.compColor;
        // Heading along y 217, the ball meets the ring about 5° below the horizontal, near 185° on
        // the left, where the mouse has put the player's bat, and near 355° on the right, where
        // compPos is then set.
        fly(200, 217, -4, 0);
        stepUntil(() -> a.ballColor == a.playerColor, 60);
        a.compPos = 355;
        fly(200, 217, 4, 0);
        stepUntil(() -> a.ballColor == a.compColor, 60);
    }

    @Test
    public void aBallCrossingTheRingFromOutsideBouncesOffNoBat() throws Exception {
        open();
        mouse(MouseEvent.MOUSE_MOVED, 200, 100);
        // The ball enters from the top edge past the bat at 90° and keeps going, 4 pixels a frame
        // to y 80, with no hit.
        fly(200, 0, 0, 4);
        step(20);
        assertEquals(1, plays("rpHit.au"));
        assertEquals(80, a.ballY);
    }

    @Test
    public void aPointGoesToWhoeverHitLastThenTheScreenRollsUp() throws Exception {
        open();
        mouse(MouseEvent.MOUSE_MOVED, 200, 100);
        // Marking the computer as the last hitter means the ball's exit past the player's bat
        // scores for the computer and hands it the ball.
        a.ballColor = a.compColor;
        fly(200, 200, -4, 0);
        stepUntil(() -> a.compWins == 1, 100);
        assertEquals(1, plays("rpHit.au"));
        assertEquals(2, plays("rpOut.au"));
        assertEquals(0, a.playerWins);
        assertEquals(2, a.ballAttach);
        // Half way through the roll the new frame's scores stand half way down, below the last frame
        // before the point, whose computer's bat at the right has slid up to the top.
        step(33);
        assertTrue(shows(a.playerColor, 0, 200, 16, 216));
        assertFalse(shows(a.playerColor, 0, 0, 16, 16));
        assertTrue(shows(a.compColor, 390, 0, 400, 30));
        double held = Math.toRadians(a.compPos);
        // While the screen rolls, the ball stays on the computer's bat at radius 191, within 12
        // pixels.
        assertEquals(200 + 191 * Math.cos(held), a.ballX, 12);
        assertEquals(200 - 191 * Math.sin(held), a.ballY, 12);

        mouse(MouseEvent.MOUSE_MOVED, 200, 300);
        a.ballColor = a.playerColor;
        a.compPos = 270;
        // The player's bat is now at the bottom and the computer's at 270°, so a ball leaving at
        // the top scores for the player, who last hit it.
        fly(200, 60, 0, -4);
        stepUntil(() -> a.playerWins == 1, 100);
        assertEquals(3, plays("rpOut.au"));
        assertEquals(3.2f, a.compMaxVelocity, 0.0001f);
        assertEquals(4.125f, a.ballInitSpeed, 0.0001f);
        step(1);
        // 200 + 191 = 391: the ball is back on the player's bat at 270°.
        assertEquals(391, a.ballY);
        // The game speeds up no more from the player's tenth point on.
        a.playerWins = 9;
        a.compPos = 270;
        fly(200, 60, 0, -4);
        stepUntil(() -> a.playerWins == 10, 100);
        assertEquals(3.2f, a.compMaxVelocity, 0.0001f);
        assertEquals(4.125f, a.ballInitSpeed, 0.0001f);
    }

    @Test
    public void theComputerFollowsTheBallAndServesWhenItHoldsIt() throws Exception {
        open();
        mouse(MouseEvent.MOUSE_MOVED, 200, 100);
        step(150);
        // The player holds the ball at the top, so the computer settles opposite it at 270°.
        assertEquals(270, a.compPos, 2.5);
        // After the player's hit it heads for the crossing; after its own, for the opposite side.
        a.compPos = 90;
        fly(200, 200, -1, 0);
        step(150);
        assertEquals(180, a.compPos, 2.5);
        a.ballColor = a.compColor;
        a.compPos = 90;
        fly(200, 200, -1, 0);
        step(150);
        assertEquals(0, a.compPos, 2.5);

        a.ballAttach = 2;
        // A ball held by the computer is served after some delay, waited for here for up to 3000
        // frames.
        stepUntil(() -> a.ballAttach == 0, 3000);
        step(20);
        assertEquals(1, plays("rpHit.au"));
        // The serve plays no hit sound, and the ball then heads inward toward the centre.
        assertTrue(Math.hypot(a.ballX - 200, a.ballY - 200) < 150);
    }

    @Test
    public void stopEndsTheFrameLoopAndASecondStartMakesNoSecondLoop() throws Exception {
        open();
        // open already stopped its loop, so this start makes a new one; the second start must
        // reuse that thread.
        a.start();
        Thread loop = a.timer;
        a.start();
        assertSame(loop, a.timer);
        a.stop();
        loop.join(2000);
        assertFalse(loop.isAlive());
    }
}
