import javax.microedition.lcdui.Graphics;

/**
 * Steps through frames of one animation in a Sprite. A negative tick switches painting to a
 * whole animation, or to a single module if currentAnimation is also negative.
 */
final class AnimatedSprite 
{
 	int x;
 	int y;
    public Sprite spriteSheet;
    int currentAnimation;
    int animationFrame;
    int tick;
    int[] bounds;
		 
    AnimatedSprite() {
    	this.x = 0;
    	this.y = 0;
    	this.bounds = new int[4];
    }
 
 	AnimatedSprite(Sprite spriteSheet, int x, int y) {
 		this.x = x;
 		this.y = y;
  		this.spriteSheet = spriteSheet;
  		this.bounds = new int[4];
  	}

 	final void setSpriteSheet(Sprite spriteSheet) {
  		this.spriteSheet = spriteSheet;
  		this.currentAnimation = 0;
		this.animationFrame = 0;
		this.tick = 0;
   	}

 	final void setAnimation(int animation) 
 	{
 		// Out of range indexes are ignored, and picking the current animation again does not restart
 		// it.
 		if(animation < 0 || animation >= spriteSheet.getAnimationCount())
 			return;
			  
		if(animation != this.currentAnimation) 
		{
  			this.currentAnimation = animation;
  			this.animationFrame = 0;
   			this.tick = 0;
   		}
   	}

   	final boolean isLastFrame()
  	{
   		if(animationFrame != spriteSheet.getFrameCount(currentAnimation) - 1)
   			return false;
			  
 		int frameTime = spriteSheet.getFrameDuration(currentAnimation, animationFrame);
 
 		// A zero duration frame counts as finished at once.
 		if(frameTime == 0)
 			return true;
   			
   		return 
   			tick >= frameTime - 1 ? true : false;
   	}
 
   	final void paint(Graphics graphics) 
   	{
 		if(spriteSheet == null)
   			return;
			  
 		if(tick >= 0)
 			spriteSheet.drawAnimFrame(graphics, currentAnimation, animationFrame, x, y, 0, 0, 0);
 		else if(currentAnimation >= 0)
 			spriteSheet.drawAnimation(graphics, currentAnimation, x, y, 0);
 		else if(animationFrame >= 0)
 			spriteSheet.drawModule(graphics, animationFrame, x, y, 0, 0, 0);
   	}
 
    // advance the animation
    final void advance() {
        if (spriteSheet == null || GameCanvas.paused)
            return;
 
 		if (tick >= 0) {
 			int frameTime = spriteSheet.getFrameDuration(currentAnimation, animationFrame);
    			// A zero duration holds the current frame forever, since advance never moves past
    			// it.
    			if (frameTime == 0)
    				return;
				 
    			tick++;
    			if (frameTime > tick)
    				return;
 
 			tick = 0;
    			animationFrame++;
    			// Wraps back to the first frame, so the animation loops.
    			if (animationFrame >= spriteSheet.getFrameCount(currentAnimation))
    				animationFrame = 0;
    		}
    	}
    }
