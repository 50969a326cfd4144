import javax.microedition.lcdui.Graphics;

/**
 * Steps through frames of one animation in a Sprite. A negative tick switches painting to a
 * whole animation, or to a single module if frame is also negative.
 */
final class AnimatedSprite 
{
 	int x;
 	int y;
    public Sprite tiles;
    int frame;
    int column;
    int tick;
    int[] bounds;
		 
    AnimatedSprite() {
    	this.x = 0;
    	this.y = 0;
    	this.bounds = new int[4];
    }
 
 	AnimatedSprite(Sprite tiles, int x, int y) {
 		this.x = x;
 		this.y = y;
  		this.tiles = tiles;
  		this.bounds = new int[4];
  	}

 	final void setTiles(Sprite tiles) {
  		this.tiles = tiles;
  		this.frame = 0;
		this.column = 0;
		this.tick = 0;
   	}

 	final void setFrame(int frame) 
 	{
 		// Out of range indexes are ignored, and picking the current frame again does not restart
 		// it.
 		if(frame < 0 || frame >= tiles.getAnimationCount())
 			return;
			  
		if(frame != this.frame) 
		{
  			this.frame = frame;
  			this.column = 0;
   			this.tick = 0;
   		}
   	}

   	final boolean isLastFrame()
  	{
   		if(column != tiles.getFrameCount(frame) - 1)
   			return false;
			  
 		int frameTime = tiles.getFrameDuration(frame, column);
 
 		// A zero duration frame counts as finished at once.
 		if(frameTime == 0)
 			return true;
   			
   		return 
   			tick >= frameTime - 1 ? true : false;
   	}
 
   	final void paint(Graphics graphics) 
   	{
 		if(tiles == null)
   			return;
			  
 		if(tick >= 0)
 			tiles.drawAnimFrame(graphics, frame, column, x, y, 0, 0, 0);
 		else if(frame >= 0)
 			tiles.drawAnimation(graphics, frame, x, y, 0);
 		else if(column >= 0)
 			tiles.drawModule(graphics, column, x, y, 0, 0, 0);
   	}
 
    // advance the animation
    final void advance() {
        if (tiles == null || GameCanvas.paused)
            return;
 
 		if (tick >= 0) {
 			int frameTime = tiles.getFrameDuration(frame, column);
    			// A zero duration holds the current column forever, since advance never moves past
    			// it.
    			if (frameTime == 0)
    				return;
				 
    			tick++;
    			if (frameTime > tick)
    				return;
 
 			tick = 0;
    			column++;
    			// Wraps back to the first column, so the animation loops.
    			if (column >= tiles.getFrameCount(frame))
    				column = 0;
    		}
    	}
    }
