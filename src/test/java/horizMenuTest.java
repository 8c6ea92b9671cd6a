/*
 * Tests for the horizMenu applet, with the test class itself acting as the applet's AppletStub and
 * AppletContext. It serves parameters from a map, an image drawn in memory, and two URL bases, and
 * it records status lines and shown documents in lists. start() draws the image, fills in the
 * parameters, puts the applet in an undisplayed frame, calls init and paints into an off-screen
 * image. Each test then calls the applet's mouse handlers, repaints through update(), and checks
 * pixels or the recorded lists. The rule runs every test, with its @Before and @After, on the
 * event thread and rethrows any failure there.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import static org.junit.Assert.assertEquals;

// Plays the host's part, as javaws does: parameters, bases, the image, the status line and the
// documents to show. Every test runs on the event thread, where the host calls the applet.
public class horizMenuTest implements AppletStub, AppletContext {
    /**
     * BAR and HI are the two halves of the bar image, and BG and the ITEM colours match the
     * bg-color and menu colour parameters, so pixels read back can be compared with them directly.
     */
    static final Color BG = new Color(255, 255, 255), BAR = new Color(0, 0, 128),
	HI = new Color(255, 200, 0), ITEM_BG = new Color(200, 200, 200), ITEM_FG = new Color(0, 0, 0),
	ITEM_HI_BG = new Color(0, 128, 0);

    Map<String, String> param = new HashMap<>();
    /**
     * The status list collects each showStatus string in order; shown gets each showDocument call
     * as "url target".
     */
    List<String> status = new ArrayList<>(), shown = new ArrayList<>();
    URL codeBase, docBase;
    // the bar on the left half, its highlighted look on the right half
    BufferedImage bar = new BufferedImage(400, 20, BufferedImage.TYPE_INT_RGB);
    /**
     * The screen image has the same size as the applet's bounds, so its pixel coordinates are
     * applet coordinates.
     */
    BufferedImage screen = new BufferedImage(200, 80, BufferedImage.TYPE_INT_RGB);
    horizMenu applet = new horizMenu();
    Frame frame = new Frame();

    @Rule public TestRule onEventThread = (base, d) -> new Statement() {
	public void evaluate() throws Throwable {
	    // A one-element array lets the lambda hand the Throwable out, because a captured local
	    // must be effectively final. Rethrowing it keeps the original assertion error instead of
	    // the wrapper that invokeAndWait would throw.
	    Throwable fail[] = new Throwable[1];
	    EventQueue.invokeAndWait(() -> {
		try { base.evaluate(); } catch (Throwable t) { fail[0] = t; }
	    });
	    if (fail[0] != null)
		throw fail[0];
	}
    };

    @Before public void start() throws Exception {
	Graphics g = bar.getGraphics();
	g.setColor(BAR);
	// The left 200 pixels are BAR and the right 200 are HI. menu0's first two rectangles start at
	// x 0 and 200, and menu1's at 100 and 300, so each menu has one rectangle in each half.
	g.fillRect(0, 0, 200, 20);
	g.setColor(HI);
	g.fillRect(200, 0, 200, 20);
	// getImage answers only for the code base plus "bar.png", so the image parameter must be
	// resolved against the code base.
	codeBase = new URL("http://127.0.0.1/code/");
	docBase = new URL("http://127.0.0.1/doc/");
	param.put("image", "bar.png");
	param.put("marginh", "2");
	param.put("marginv", "4");
	param.put("bg-color", "255 255 255");
	param.put("fg-menu-color", "0 0 0");
	param.put("fg-hi-menu-color", "255 255 255");
	param.put("bg-menu-color", "200 200 200");
	param.put("bg-hi-menu-color", "0 128 0");
	param.put("font", "SansSerif");
	param.put("font-height", "14");
	param.put("separator", ";");
	param.put("newline", "~");
	param.put("menu0", "0 0 100 20;200 0 100 20;0 0;d;m0.html;One;one.html;Two~lines;two.html");
	// The link "bad:m1" names an unknown protocol, so building its URL throws
	// MalformedURLException.
	param.put("menu1", "100 0 100 20;300 0 100 20;100 0;d;bad:m1");
	applet.setStub(this);
	frame.setLayout(null);
	frame.add(applet);
	applet.setBounds(0, 0, 200, 80);
	// Makes the frame and applet displayable without showing the frame.
	frame.addNotify();
	applet.init();
	applet.paint(screen.getGraphics());
    }

    @After public void stop() {
	frame.dispose();
    }

    Color at(int x, int y) {
	return new Color(screen.getRGB(x, y));
    }

    // What a repaint() of the applet's does in the host
    void update() {
	applet.update(screen.getGraphics());
    }

    String last(List<String> l) {
	// Returning null on an empty list turns a missing event into an assertion failure rather than
	// an exception.
	return l.isEmpty() ? null : l.get(l.size()-1);
    }

    @Test public void barStandsOverBackground() {
	assertEquals(BAR, at(10, 10));
	assertEquals(BAR, at(150, 10));
	assertEquals(BG, at(10, 50));
    }

    @Test public void pointingAtFirstMenuOpensIt() {
	// the pointer comes straight onto menu 0
	applet.mouseEnter(null, 10, 10);
	update();
	assertEquals("m0.html", last(status));
	assertEquals(HI, at(10, 10));
	assertEquals(BAR, at(150, 10));
	Rectangle r = applet.menuItemRect[0];
	// Checks the text colour at the item's left edge and the background colour 2 pixels inside its
	// bottom-right corner.
	assertEquals(ITEM_FG, at(r.x, r.y+r.height/2));
	assertEquals(ITEM_BG, at(r.x+r.width-2, r.y+r.height-2));
    }

    @Test public void itemOfTwoLinesGetsTwoLineHeight() {
	applet.mouseEnter(null, 10, 10);
	int h = applet.fm.getHeight();
	// One line measures h+4. "Two~lines" splits at the newline character '~' into two lines and
	// measures 2h+4.
	assertEquals(h+4, applet.menuItemRect[0].height);
	assertEquals(2*h+4, applet.menuItemRect[1].height);

	// a font-height of 10 or less still measures, with the smallest font
	param.put("font-height", "10");
	// A fresh applet is needed because font-height is read during init; the new applet is never
	// painted.
	applet = new horizMenu();
	applet.setStub(this);
	frame.add(applet);
	applet.setBounds(0, 0, 200, 80);
	applet.init();
	applet.mouseEnter(null, 10, 10);
	assertEquals(11, applet.f.getSize());
    }

    @Test public void pointingAtItemHighlightsIt() {
	applet.mouseEnter(null, 10, 10);
	update();
	Rectangle r = applet.menuItemRect[1];
	applet.mouseMove(null, r.x+r.width/2, r.y+r.height/2);
	update();
	assertEquals("two.html", last(status));
	assertEquals(ITEM_HI_BG, at(r.x+r.width-2, r.y+r.height-2));
	r = applet.menuItemRect[0];
	assertEquals(ITEM_BG, at(r.x+r.width-2, r.y+r.height-2));
    }

    @Test public void clickOpensItemOrMenuUrl() {
	applet.mouseEnter(null, 10, 10);
	update();
	applet.mouseDown(null, 10, 10);
	assertEquals("http://127.0.0.1/doc/m0.html null", last(shown));

	Rectangle r = applet.menuItemRect[1];
	applet.mouseMove(null, r.x+1, r.y+1);
	update();
	applet.mouseDown(null, r.x+1, r.y+1);
	assertEquals("http://127.0.0.1/doc/two.html null", last(shown));

	// target is changed after init, yet the next click uses it.
	param.put("target", "_top");
	applet.mouseDown(null, r.x+1, r.y+1);
	assertEquals("http://127.0.0.1/doc/two.html _top", last(shown));

	// a URL that can't be made is printed and ignored
	applet.mouseMove(null, 150, 10);
	applet.mouseDown(null, 150, 10);
	assertEquals(3, shown.size());
	applet.mouseMove(null, 10, 10);
	applet.mouseDown(null, 10, 10);
	assertEquals("http://127.0.0.1/doc/m0.html _top", last(shown));
    }

    @Test public void leavingClosesMenu() {
	applet.mouseEnter(null, 10, 10);
	update();
	Rectangle r = applet.menuItemRect[0];
	// The exit point lies outside the applet.
	applet.mouseExit(null, 300, 300);
	update();
	assertEquals(BAR, at(10, 10));
	assertEquals(BG, at(r.x+r.width-2, r.y+r.height-2));
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return docBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return param.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}

    // AppletContext
    public Image getImage(URL url) {
	return url.toString().equals("http://127.0.0.1/code/bar.png") ? bar : null;
    }
    public void showStatus(String s) { status.add(s); }
    /**
     * The " null" suffix gives both overloads the same form, so the tests can tell a call without
     * a target from one with a target.
     */
    public void showDocument(URL url) { shown.add(url + " null"); }
    public void showDocument(URL url, String target) { shown.add(url + " " + target); }
    /**
     * The remaining context methods return null, an empty enumeration or nothing.
     */
    public AudioClip getAudioClip(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
    public void setStream(String key, InputStream s) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
