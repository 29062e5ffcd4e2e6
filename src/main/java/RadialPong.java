import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;

public class RadialPong extends Applet implements Runnable, MouseListener, MouseMotionListener {
    // Mathematical constants.
    static final double PI         = Math.PI;
    static final double HalfPI     = PI / 2.0;
    static final double RightAngle = 90.0;
    static final double LevelAngle = 180.0;
    static final double CircleAngle = 360.0;


    Thread timer = null;

    // Version string displayed in status line.
    String myVersion = "RadialPong v1.03, by Alex Example, revised by Sam Sample";
    // The sounds for a hit and a miss.
    AudioClip hitSound, outSound;


    /** 
     * Attempt to locate a resource two ways: through the class loaders first,
     * then relative to the code base. Errors are printed as stack traces.
     */
    public URL getSource(String path) {
	// Class-loader lookups first, then the code base; may still return null.
	URL u = getLoaderSource(path);
	if ( u == null) return getCodeBaseSource(path);
	else return u;
    }

    private URL getCodeBaseSource(String path) {
      try { return new URL( getCodeBase(), path ); }
      catch (MalformedURLException e) { e.printStackTrace(); return null; }
    }

    private URL getLoaderSource(String path) {
      URL u = null;
      // Try one way or another and report errors.

      try { u = getClass().getResource(path); }
      catch (Exception e) { e.printStackTrace(); }

      if (u == null) {
	try { u = ClassLoader.getSystemResource(path); }
	catch (Exception e) { u = null; e.printStackTrace(); }
      }

      return u;
    }

    public void init() {
    	// Color.decode accepts forms such as "#rrggbb" and throws NumberFormatException on other
    	// text.
    	if (getParameter("playerColor")!=null) playerColor=Color.decode(getParameter("playerColor"));
    	if (getParameter("compColor")!=null) compColor=Color.decode(getParameter("compColor"));
    	if (getParameter("bgColor")!=null) bgColor=Color.decode(getParameter("bgColor"));
    	setBackground(bgColor);
    	showStatus("Loading sounds...");
	hitSound = getAudioClip(getSource("rpHit.au"));
	outSound = getAudioClip(getSource("rpOut.au"));
    	//play and stop each clip once so it is loaded up front
    	hitSound.play(); hitSound.stop(); outSound.play(); outSound.stop();
    	
    	offFrame=createImage(getSize().width,getSize().height);
    	offG=offFrame.getGraphics();
    	offG.setFont(new Font("SansSerif",Font.BOLD,10));
    	oldFrame=createImage(getSize().width,getSize().height);
    	oldG=oldFrame.getGraphics();
    	trackWidth=getSize().width-2*edgeX; trackHeight=getSize().height-2*edgeY;
    	trackX=trackWidth/2+edgeX;
    	trackY=trackHeight/2+edgeY;
		addMouseListener(this);
		addMouseMotionListener(this);
    }
    
    public void start() {
    	//set attach mode to player
    	ballAttach=1;
    	ballColor=playerColor;
    	//Put ball at start position (with an "old" position for repeating).
    	double radTemp=(playerPos/LevelAngle)*PI;
    	// Ring radius is based on trackWidth for both axes, and y is negated because screen y
    	// grows downward.
    	ballY=(int)(0-(trackWidth-ballSize)/2*Math.sin(radTemp)+trackY);
    	ballLastY = ballY;
    	ballLastLastY = ballY;
    	ballX=(int)((trackWidth-ballSize)/2*Math.cos(radTemp)+trackX);
    	ballLastX = ballX;
    	ballLastLastX = ballX;
    	// Reuses a running thread, so start after start never makes a second loop.
    	if (timer==null) {
			timer=new Thread(this);
			timer.start();
		}
    }
    
    /**
     * run checks timer, so its loop ends after the current sleep.
     */
    public void stop() { timer=null; }
    
    public void run() {
		showStatus(myVersion);
		while (timer==Thread.currentThread()) {
			try {
				// 1000/60 = 16 ms per frame.
				Thread.sleep(1000/fps);
			} catch (InterruptedException e) { e.printStackTrace(); }
	    	repaint();
		}
    }

    public void mouseMoved(MouseEvent e) {
    	int x=e.getX(), y=e.getY();
    	// Degrees from -180 to 180, counterclockwise from the right, which matches drawArc's start
    	// angle.
    	playerPos=(float)(Math.atan2(trackY-y,x-trackX)/PI*LevelAngle);
    }
    
    public void mouseDragged(MouseEvent e) {}
    public void mouseClicked(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    
    public void mousePressed(MouseEvent e) {
    	if (ballAttach==1) {
    		//Got a mouse click, so fling the ball at the current position.
    		ballAttach=0;
    		double radTemp=(playerPos/LevelAngle)*PI;
	    	ballDirX=(float)(0-Math.cos(radTemp))*ballInitSpeed;
	    	ballDirY=(float)Math.sin(radTemp)*ballInitSpeed;
    	}
    }

    /**
     * Overriding update skips the default background clear. Synchronized with itself so frames
     * never interleave.
     */
    public synchronized void update(Graphics g) {
	// Tell the world about our successes.
    	String playerWinString=Integer.toString(playerWins);
    	String compWinString=Integer.toString(compWins);
    	// On the first roll frame, offFrame still holds the last frame before the point, so it
    	// becomes the outgoing image.
    	if (rollCount==rollMoves) oldG.drawImage(offFrame,0,0,this);
    	//Clear for next frame
		offG.setColor(bgColor);
		offG.fillRect(0,0,getSize().width,getSize().height);
		//show current # wins
		offG.setColor(playerColor);
		offG.drawString(playerWinString,5,offG.getFontMetrics().getHeight());
		offG.setColor(compColor);
		offG.drawString(compWinString,getSize().width-offG.getFontMetrics().stringWidth(compWinString)-5,offG.getFontMetrics().getHeight());
		// Draw the two previous ball positions in faded colors, then the ball itself, for a motion blur
		int b2 = ballSize/2 - 2;
		// Faded trail at 25% and then 50% of the ball colour blended into the background.
		offG.setColor(new Color((int)(ballColor.getRed()*0.25f+bgColor.getRed()*0.75f),(int)(ballColor.getGreen()*0.25f+bgColor.getGreen()*0.75f),(int)(ballColor.getBlue()*0.25f+bgColor.getBlue()*0.75f)));
		offG.fillOval(ballLastLastX - b2 - 1,ballLastLastY - b2 - 1,ballSize,ballSize);
		offG.setColor(new Color((int)(ballColor.getRed()*0.5f+bgColor.getRed()*0.5f),(int)(ballColor.getGreen()*0.5f+bgColor.getGreen()*0.5f),(int)(ballColor.getBlue()*0.5f+bgColor.getBlue()*0.5f)));
		offG.fillOval(ballLastX - b2 - 1,ballLastY - b2 - 1,ballSize,ballSize);
		offG.setColor(ballColor);
		offG.fillOval(ballX - b2 - 1,ballY - b2 - 1,ballSize,ballSize);
		
	//Draw bats.
	int compPosInt=(int)(compPos-compLength/2);
	int playerPosInt=(int)(playerPos-playerLength/2);
	offG.setColor(compColor);
	// Four overlapping arcs one pixel apart make a 2-pixel-thick bat.
	offG.drawArc(edgeX,edgeY,trackWidth,trackHeight,compPosInt,compLength);
	offG.drawArc(edgeX,edgeY+1,trackWidth,trackHeight,compPosInt,compLength);
	offG.drawArc(edgeX+1,edgeY,trackWidth,trackHeight,compPosInt,compLength);
	offG.drawArc(edgeX+1,edgeY+1,trackWidth,trackHeight,compPosInt,compLength);
	offG.setColor(playerColor);
	offG.drawArc(edgeX,edgeY,trackWidth,trackHeight,playerPosInt,playerLength);
	offG.drawArc(edgeX,edgeY+1,trackWidth,trackHeight,playerPosInt,playerLength);
	offG.drawArc(edgeX+1,edgeY,trackWidth,trackHeight,playerPosInt,playerLength);
	offG.drawArc(edgeX+1,edgeY+1,trackWidth,trackHeight,playerPosInt,playerLength);
	
	//Not in roll mode. Simply draw current image regularly.
	if (rollCount==0) g.drawImage(offFrame,0,0,this);
	else {
	    // In a frame roll; draw old image below and new image above and
	    //  slide according to scroll delay.
	    float rollY = (float)getSize().height*rollCount/rollMoves;
	    // rollY falls from the full height toward 0, so the new frame slides up from the bottom
	    // over the old one.
	    g.drawImage(oldFrame,0,(int)(rollY-getSize().height),this);
	    g.drawImage(offFrame,0,(int)rollY,this);

	    rollCount--;
	}

	ballLastLastX = ballLastX;
	ballLastLastY = ballLastY;
	ballLastX = ballX;
	ballLastY = ballY;
	//Calculate ball movement
	if (ballAttach==0) {
		ballX+=(int)ballDirX;
		ballY+=(int)ballDirY;
		if (ballX<-(2*ballSize) || ballY<-(2*ballSize) ||
			ballX>getSize().width+(2*ballSize) ||
			ballY>getSize().height+(2*ballSize)) {
			//Ball out of bounds. Ouch...
			outSound.play();
			// A reference comparison; ballColor is always assigned one of these two objects, so it
			// records who hit last.
			if (ballColor==playerColor) {
				//player won.
				playerWins++;
				consecutiveWins++;
				//ask for new ball
				ballAttach=1;
				//increase difficulty
				if (playerWins<10) {
					compMaxVelocity+=0.2f;
					ballInitSpeed+=0.125f;
				}
			} else {
				//computer won.
				compWins++;
				// Once the streak reaches 6, a computer point no longer resets it.
				if (consecutiveWins<6) consecutiveWins=0;
				//auto ball attach
				ballAttach=2;
			}
			showStatus(myVersion);
			if (rollCount==0) rollCount=rollMoves;
		}
		//Now test for collisions with player/comp.
		double ballDist=Math.sqrt((trackX-ballX)*(trackX-ballX)+(trackY-ballY)*(trackY-ballY))+ballSize/2.0-2.0;
		double ballLastDist=Math.sqrt((trackX-ballLastX)*(trackX-ballLastX)+(trackY-ballLastY)*(trackY-ballLastY))+ballSize/2.0-3.0;
		double collideDist=trackWidth/2.0;
		// To take the ball radius into account, we require that the
		// ball is collided if it is within collideDist + ballSize/2...
		// But also that it is not within collideCriteria prior to that.
		// (without this clause it would collide on the near side as well;
		// with this clause it just collides on the far side as it should be)
		if (ballDist>=collideDist && ballLastDist<collideDist) {
			// Angle of the ball from the centre in radians, measured counterclockwise from the
			// right with y pointing up; the result runs from -PI/2 to 3PI/2, so the degree
			// differences below are wrapped into -180..180.
			double collideAngle = HalfPI-Math.atan2(ballX-trackX, trackY-ballY);
			double collideAngleDegrees = (collideAngle/PI)*LevelAngle;
			//angle that ball is traveling
			double ballAngle=HalfPI-Math.atan2(ballDirX,0-ballDirY);
			double playerDiff = collideAngleDegrees-playerPos;
			if (playerDiff>LevelAngle) playerDiff-=CircleAngle;
			else if (playerDiff<-LevelAngle) playerDiff+=CircleAngle;
			double compDiff = collideAngleDegrees-compPos;
			if (compDiff>LevelAngle) compDiff-=CircleAngle;
			else if (compDiff<-LevelAngle) compDiff+=CircleAngle;
			// Tolerance in degrees with integer halves: 23/2 + 12/2 = 17 degrees either side of
			// the bat centre.
			if (Math.abs(playerDiff)<=playerLength/2+ballSize/2) {
				hitSound.play();
				ballColor=playerColor;
				// Mirrors the incoming direction about the radius at the hit point, then adds the
				// offset from the bat centre. A hit 9 degrees off centre turns the ball by a
				// further PI/20.
				double newAngle=collideAngle+PI+(collideAngle-ballAngle)+(playerDiff/LevelAngle)*PI;
				ballDirX=(float)Math.cos(newAngle)*ballInitSpeed;
				ballDirY=(float)(0-Math.sin(newAngle))*ballInitSpeed;
				// Takes one step along the new direction at once, so the ball leaves the ring on
				// this frame.
				ballX = (int)(ballX + ballDirX);
				ballY = (int)(ballY + ballDirY);
			} else if (Math.abs(compDiff)<=compLength/2+ballSize/2) {
				hitSound.play();
				ballColor=compColor;
				//ball angle compensation
				double newAngle=collideAngle+PI+(collideAngle-ballAngle)+(compDiff/LevelAngle)*PI;
				ballDirX=(float)Math.cos(newAngle)*ballInitSpeed;
				ballDirY=(float)(0-Math.sin(newAngle))*ballInitSpeed;
				ballX = (int)(ballX + ballDirX);
				ballY = (int)(ballY + ballDirY);
			}
			showStatus(myVersion);
		}
	} else if (ballAttach==1) {
		//Attached to player bat.
		double radTemp=(playerPos/LevelAngle)*PI;
		ballY=(int)(0-(trackWidth-ballSize)/2*Math.sin(radTemp)+trackY);
		ballX=(int)((trackWidth-ballSize)/2*Math.cos(radTemp)+trackX);
	} else {
		//Attached to comp bat.
		double radTemp=(compPos/LevelAngle)*PI;
		ballY=(int)(0-(trackWidth-ballSize)/2*Math.sin(radTemp)+trackY);
		ballX=(int)((trackWidth-ballSize)/2*Math.cos(radTemp)+trackX);
	}
	//move comp bat towards computed destination... one frame at a time!
	compPos+=compVelocity;
	// Keeps compPos in [0, 360).
	if (compPos>=CircleAngle) compPos-=CircleAngle;
	else if (compPos<0) compPos+=CircleAngle;
	//use AI to compute new comp destination based on ball position and motion
	// vector.

        double motionX = ballDirX;
	double motionY = 0-ballDirY;
        double ballOffsetX = ballX - trackX;
        double ballOffsetY = trackY - ballY;
        double compR = trackWidth / 2;
	double compPosControl = 0.0;

	if (ballAttach==0) {
            // Calculate collision.
	    // Solve for t in the quadratic equation
	    //   r=C
            // where
            // r(t) = rBall + t (dR/dt)Ball = trackRadius
            // Using formula for intersection of line and circle:
            double bigRootTemp = Math.sqrt(4*(motionX*(ballOffsetY*(2*ballOffsetX*motionY-motionX*ballOffsetY)+motionX*(compR*compR))+motionY*motionY*(compR*compR-ballOffsetX*ballOffsetX)));
            // Positive root of the line-circle intersection, with y up.
            double bigRoot=-0.5*((-1*bigRootTemp)+2*ballOffsetX*motionX+2*ballOffsetY*motionY);

            double t = bigRoot/(motionX*motionX + motionY*motionY);
	    // t is in frames until the ball reaches radius compR. NaN means the path misses the
	    // circle, infinite means the ball is not moving, and t <= 0 means the crossing is behind
	    // it. All three leave compPosControl at 0.
	    if (t>0 && !Double.isNaN(t) && !Double.isInfinite(t)) {
                double collideX = ballOffsetX + t * motionX;
                double collideY = ballOffsetY + t * motionY;
		double collideAngle = HalfPI-Math.atan2(collideX, collideY);
		double collideAngleDegrees = (collideAngle/PI)*LevelAngle;
		// Ball last hit by the player: head for the predicted hit point. Ball last hit by the
		// computer: head for the opposite side.
		if (ballColor==playerColor) compPosControl = collideAngleDegrees-compPos;
		else if (ballColor==compColor) compPosControl = LevelAngle+collideAngleDegrees-compPos;
	    }
	} else {
	    // Move to follow.
	    double dir = HalfPI-Math.atan2(ballOffsetX, ballOffsetY);
	    double followAngle = (dir/PI)*LevelAngle;
	    if (ballAttach==1) compPosControl = LevelAngle+followAngle-compPos;
            else if (ballAttach==2) {
		// Release ball.
		if ((int)(Math.random()*fps*4)==1 && rollCount==0) {
		    ballAttach=0;
		    double radTemp=(compPos/LevelAngle)*PI;
		    ballDirX=(float)(0-Math.cos(radTemp))*ballInitSpeed;
		    ballDirY=(float)Math.sin(radTemp)*ballInitSpeed;
		} else if ((int)(Math.random()*fps)==1)
		    compVelocity=(float)(2*Math.random()*compMaxVelocity)-compMaxVelocity;
	    }
	}

        // A value of exactly 0 keeps the previous velocity. Otherwise speed is proportional to the
        // gap, e.g. 45 degrees gives 45/180*3*2 = 1.5 at the starting maximum. Gaps of 90 degrees
        // or more use full speed, and gaps within 2 degrees stop the bat.
        if (compPosControl != 0.0) {
	    // Apply a direction vector to the comp bat.
	    if (compPosControl > LevelAngle)
		compPosControl -= CircleAngle;
	    else if (compPosControl < -LevelAngle)
		compPosControl += CircleAngle;
	    if (Math.abs(compPosControl) <= 2.0)
		// Stop moving.
		compVelocity=0.0f;
	    else if (compPosControl >= RightAngle)
		compVelocity = compMaxVelocity;
	    else if (compPosControl <= -RightAngle)
		compVelocity = -1.0f*compMaxVelocity;
	    else
		compVelocity =
		    (float)((compPosControl/LevelAngle)*compMaxVelocity*2.0);
	}
    }

	int playerLength=23,compLength=23,ballSize=12,ballX,ballY,ballLastX,ballLastY,ballLastLastX,ballLastLastY;
	float playerPos=180,compPos=0,compVelocity=0,compMaxVelocity=3;
	float ballDirX,ballDirY;
	Color playerColor=new Color(0xc8e8ff),compColor=new Color(0xc0c0ff),bgColor=new Color(0x000000);
	int fps=60;
	float ballInitSpeed=4;
	int rollMoves=64;
	int ballAttach=1;
	int rollCount=0;
	int playerWins=0;
	int consecutiveWins=0;
	int compWins=0;
    	int trackX,trackY,trackWidth,trackHeight;
    	int edgeX=3,edgeY=3;
    	Color ballColor;
    	Image offFrame,oldFrame;
    	Graphics offG,oldG;

}
