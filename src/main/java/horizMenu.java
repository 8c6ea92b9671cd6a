import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;
import java.util.StringTokenizer;

public class horizMenu extends Applet {
    // image manipulation stuff to prevent flicker
    Image image;
    Image bbuf;
    Graphics bbufG;
    boolean imageDone;

    // the main menu stuff
    Rectangle hitArea[];
    Rectangle srcRect[];
    Point dstPt[];
    boolean down[];
    String url[];

    // our submenu stuff -- the url is for the overall menu
    // the itemUrl[] is for the itemized item
    String itemUrl[][];
    String item[][];

    // the applet's region limit -- to determine when we need
    // more than one row when the sub menu pops up
    int rightLimit, bottomLimit;

    // the current menu, the highlighted sub menu item and the item areas
    int curMenu = -1;
    int curMenuItem = -1;
    Rectangle menuItemRect[];

    // the background and font stuff
    Color bgColor;
    Color fgMenuColor[] = new Color[2];
    Color bgMenuColor[] = new Color[2];
    int marginH, marginV;
    Font f;
    FontMetrics fm;

    public void init() {
	// Get the image to create the menu bar from
	image = getImage(getCodeBase(), getParameter("image"));

	// margin for the sub menu items
	marginH = Integer.parseInt(getParameter("marginh"));
	marginV = Integer.parseInt(getParameter("marginv"));

	// Background color of the menu
	int clrs[] = parseInt(getParameter("bg-color"), " ");
	bgColor = new Color(clrs[0], clrs[1], clrs[2]);

	// Foreground color for the menu item
	clrs = parseInt(getParameter("fg-menu-color"), " ");
	fgMenuColor[0] = new Color(clrs[0], clrs[1], clrs[2]);

	// Highlighted foreground color for the menu item
	clrs = parseInt(getParameter("fg-hi-menu-color"), " ");
	fgMenuColor[1] = new Color(clrs[0], clrs[1], clrs[2]);

	// Background color for the menu
	clrs = parseInt(getParameter("bg-menu-color"), " ");
	bgMenuColor[0] = new Color(clrs[0], clrs[1], clrs[2]);

	// Highlighted background color for the menu
	clrs = parseInt(getParameter("bg-hi-menu-color"), " ");
        bgMenuColor[1] = new Color(clrs[0], clrs[1], clrs[2]);

	// Image manipulation
	bbuf = createImage(size().width, size().height);
	bbufG = bbuf.getGraphics();

	// Sub menu font
        int maxHeight = Integer.parseInt(getParameter("font-height"));
        // Shrinks from font-height until the line height fits, stopping at 11; a font-height of
        // 10 or less gets 11.
        for (int i=Math.max(maxHeight, 11); i>10; i--) {
            f = new Font(getParameter("font"), Font.PLAIN, i);
            fm = getFontMetrics(f);
            if (fm.getHeight() <= maxHeight)
                break;
        }
    
	// Count the menu0, menu1, ... parameters
	int n = 0;
	// Counting stops at the first missing index, so later menus after a gap are ignored.
	while (getParameter("menu"+n) != null)
	    n++;

	hitArea = new Rectangle[n];
	srcRect = new Rectangle[n];
	dstPt = new Point[n];
	url = new String[n];
	down = new boolean[n];
	itemUrl = new String[n][];
	item = new String[n][];
	for (int i=0; i< hitArea.length; i++) {
	    // A simple interpreter
	    String s[] = parse(getParameter("menu"+i), getParameter("separator"));
	    
	    // Hit area
	    int a[] = parseInt(s[0], " ");
	    hitArea[i] = new Rectangle(a[0], a[1], a[2], a[3]);

	    // The limits that we will use later
	    rightLimit = a[0]+a[2];
	    bottomLimit = a[1]+a[3];

	    // The area to draw on the image
	    a = parseInt(s[1], " ");
	    srcRect[i] = new Rectangle(a[0], a[1], a[2], a[3]);

	    // The upper/lower left corner point
	    a = parseInt(s[2], " ");
	    dstPt[i] = new Point(a[0], a[1]);

	    // Is that popup up or down ?
	    down[i] = s[3].equals("d");

	    // Where to go ?
	    url[i] = s[4];

            // We may or may not have any item to the popup menu 
            item[i] = new String[(s.length-5)/2];
            itemUrl[i] = new String[(s.length-5)/2];

            for(int j=0; j<item[i].length; j++) {
                item[i][j]= s[j*2+5];
                itemUrl[i][j]= s[j*2+6];
            }
	}
    }

    // A simple string parser
    String[] parse(String s, String d) {
	StringTokenizer st = new StringTokenizer(s, d);
	String result[] = new String[st.countTokens()];
	for (int i=0; i<result.length; i++)
	    result[i] = st.nextToken();
	return result;
    }

    // A simple integer parser
    int[] parseInt(String s, String d) {
	StringTokenizer st = new StringTokenizer(s, d);
	int result[] = new int[st.countTokens()];
	for (int i=0; i<result.length; i++) {
	    result[i] = Integer.parseInt(st.nextToken());
	}
	return result;
    }

    public void paint(Graphics g) {
	// Forces the first-time branch, which only sets imageDone once the image has loaded.
	imageDone = false;
	update(g);
    }

    // Use background manipulation to draw the popped menu
    public void update(Graphics g) {
	if (imageDone) {
	    bbufG.setColor(bgColor);
	    bbufG.fillRect(0, 0, size().width, size().height);
	    bbufG.drawImage(image, 0, 0, this);

	    // Draw the menu in a separate background
	    if (curMenu >= 0) {
		Graphics bgDraw = bbuf.getGraphics();
		for (int i=0; i<menuItemRect.length; i++)
		    drawMenuItem(bgDraw, i);
		bgDraw.dispose();
	      
		// Paint the hit area on the background
		bgDraw = bbuf.getGraphics();
		// Clip to the destination box and offset the image so srcRect's pixels land at dstPt. For
		// example, src x 100 and dst x 20 draw the image at -80.
		bgDraw.clipRect(dstPt[curMenu].x, dstPt[curMenu].y, 
				srcRect[curMenu].width, srcRect[curMenu].height);
		bgDraw.drawImage(image,
				 dstPt[curMenu].x-srcRect[curMenu].x,
				 dstPt[curMenu].y-srcRect[curMenu].y,
				 this);
		bgDraw.dispose();
	    }
	    // Copy the background to the foreground
	    g.drawImage(bbuf, 0, 0, this);
	}
	else {
	    // Draw the top menu for the first time
	    g.setColor(bgColor);
	    g.fillRect(0, 0, rightLimit, bottomLimit*4);
	    // drawImage returns false until the image is fully loaded, so this branch repeats on later
	    // updates until then.
	    imageDone = g.drawImage(image, 0, 0, this);
	}
    }

    /**
     * Also moves every item rectangle, so after a repaint mouseMove hit-tests the positions set
     * here, not the stacked ones it built.
     */
    void drawMenuItem(Graphics g, int i) {
	String s[] = parse(item[curMenu][i], getParameter("newline"));
	int rowShift = 0;

	// Determine if we need to reposition the menu due to the limit of the window
	int newX = 0;

	// Check that limit
	if (dstPt[curMenu].x + menuItemRect[i].width*menuItemRect.length > rightLimit)
	    newX = rightLimit - menuItemRect.length*menuItemRect[i].width - 1;
	else
	    newX = dstPt[curMenu].x;

        // In the case where we're trying to pop up to the left of the window of
        // the main menu item
        if (newX < 0) 
            newX = 0;

	menuItemRect[i].x = newX+menuItemRect[i].width*i;
	menuItemRect[i].y = bottomLimit;

	// Items past the right limit wrap to the next row
	if (menuItemRect[i].x + menuItemRect[i].width > rightLimit) {
	    // An item that still overflows moves one row down, to the column its overflow reaches. For
	    // example, x 350, width 100 and limit 400 give ix 50, column 0.
	    int ix = (menuItemRect[i].x+menuItemRect[i].width) % rightLimit % rightLimit;
	    int ixDiv = (ix-ix%menuItemRect[i].width)/menuItemRect[i].width;
	    rowShift = menuItemRect[i].height;
	    menuItemRect[i].x = ixDiv * menuItemRect[i].width;
	    menuItemRect[i].y += menuItemRect[i].height;  // row+1
	}

        // Highlight the current item
	int colorIdx = 0;
	if (i == curMenuItem) {
	    colorIdx = 1;

	    // Show the item's url in the status line
	    getAppletContext().showStatus(itemUrl[curMenu][i]);
	}

	// Draw the background
	g.setColor(bgMenuColor[colorIdx]);
	g.fillRect(menuItemRect[i].x, menuItemRect[i].y, menuItemRect[i].width,
		   menuItemRect[i].height);
	g.setColor(fgMenuColor[colorIdx]);
	g.drawRect(menuItemRect[i].x, menuItemRect[i].y, menuItemRect[i].width,
		   menuItemRect[i].height);
	
	// Draw the text
	g.setFont(f);
	int ix = menuItemRect[i].x+2;
	// Baselines step a fixed 24 px from 26, shifted by one item height for a wrapped item.
	int iy = rowShift + 24 + 2;
	for (int j=0; j<s.length; j++)
	    g.drawString(s[j], ix, iy+j*24);
    }

    public boolean mouseExit(Event evt, int x, int y) {
	curMenu = -1;
	curMenuItem = -1;
	repaint();
	return true;
    }

    public boolean mouseEnter(Event evt, int x, int y) {
	curMenuItem = -1;
	return mouseMove(evt, x, y);
    }

    // What happens when we click the mouse
    public boolean mouseDown(Event evt, int x, int y) {
	try {
	    String u = null;


	    // Got some url to go
	    if (curMenuItem >= 0 && itemUrl[curMenu].length > 0)
		u = itemUrl[curMenu][curMenuItem];
	    else if (curMenu >= 0)
		u = url[curMenu];

	    if (u != null) {
		// Relative urls resolve against the document base; a bad url is printed and ignored.
		URL n = new URL(getDocumentBase(), u);
            
		if (getParameter("target") != null)
		    getAppletContext().showDocument(n, getParameter("target"));
		else
		    getAppletContext().showDocument(n);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return true;
    }

    public boolean mouseMove(Event evt, int x, int y) {
	// Still need to pop up the menu item
	if (curMenu >= 0) {
	    // While a submenu is open, its items take priority; the top bar is checked only when no
	    // item is hit.
	    int i = inMenu(menuItemRect, x , y);
	    
	    if (curMenuItem != i) {
		curMenuItem = i;
		repaint();
	    }

	    if (i >= 0) 
		return true;
	}

	int i = inMenu(hitArea, x, y);

	// Layout is rebuilt only when the pointer enters a different top menu.
	if (i != curMenu) {
	    curMenu = i;
	    
	    if (i >= 0) {
		int maxWidth = 50;
		int y2 = 0;

                // Set up the item areas for the newly entered menu
                curMenuItem = -1;
                menuItemRect = new Rectangle[item[curMenu].length];

                for (int j=0; j<menuItemRect.length; j++) {
                    String lines[] = parse(item[curMenu][j], getParameter("newline"));
                    for (int l=0; l<lines.length; l++) {
                        int width = fm.stringWidth(lines[l]);
                        if (width > maxWidth)
                            maxWidth = width;
                    }
		  
                    menuItemRect[j] = new Rectangle();
                    // For example, 2 lines of height 15 with marginV 4 give 34.
                    menuItemRect[j].height=lines.length*fm.getHeight()+marginV;
                    y2 += menuItemRect[j].height;
                }
		int xtra = 2 * marginH + 1;
		// One width for all items: the widest line, at least 50, plus 2*marginH+1. For example, 80
		// and marginH 5 give 91.
		int x2 = maxWidth+xtra;
		int y1;

		if (down[i]) {
		    // Keep the menu inside the applet's height
		    int bottomY = dstPt[curMenu].y+srcRect[curMenu].height-1;
		    // Clamped so the stack fits the applet height; if it is taller than the applet, it
		    // starts at 0.
		    y1 = Math.max(0, Math.min(size().height-y2-1, bottomY));
		}
		else {
		    int topY = dstPt[curMenu].y-y2;
		    y1 =  Math.max(0, Math.min(size().height-y2-1, topY));
		}
		// Right-aligns the items with the right edge of the menu's image region.
		int ix1 = 
		    dstPt[curMenu].x+
		    srcRect[curMenu].width-x2-1;
		for (int j=0; j<item[curMenu].length; j++) {
		    menuItemRect[j].x = ix1;
		    menuItemRect[j].y = y1;
		    menuItemRect[j].width = x2;
		    y1 += menuItemRect[j].height;
		}

		// This is the main menu item that we go to
		getAppletContext().showStatus(url[curMenu]);
	    }

	    repaint();
	}

	return true;
    }

    /**
     * Returns the first rectangle containing the point, or -1 when none does or r is null.
     */
    int inMenu(Rectangle r[], int x, int y) {
	if (r != null) {
	    for (int i=0; i<r.length; i++) {
		if (r[i].inside(x, y))
		    return i;
	    }
	    return -1;
	} else
	    return -1;
    }
}
