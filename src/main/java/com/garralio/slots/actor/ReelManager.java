/*
 * Runs the slot machine's reels as one scene2d actor: it keeps a grid of icon indices per reel,
 * scrolls it, and draws it clipped to the reel window. startRoll sets every reel moving; stopRoll,
 * or a timeout, moves to stopping, where reels slow down one after another on a timer. When the
 * last reel settles, the visible rows go to the screen through rollStopped. setShowData then
 * cycles the winning paylines over the stopped reels, calling allWinPaylinesShown after each full
 * round.
 */
package com.garralio.slots.actor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.garralio.slots.MachineScreen;
import com.garralio.slots.machine.config.ReelConfig;
import com.garralio.slots.util.CreditManager;

import java.util.Random;

public class ReelManager extends Actor {
	public final static int STATE_STOPPED = 0;
	public final static int STATE_ROLLING = 1;
	public final static int STATE_STOPPING = 2;
	public final static int STATE_SHOWING = 3;
	
	private final boolean WEIGHTED_RANDOM = true;
	
	/**
	 * Speed is in pixels per assumed 17 ms frame, so 70 means about 4100 pixels per second.
	 */
	private final int ROLL_SPEED = 70;
	private final float ROLL_DECELERATE = 1.2f;
	private final float ASSUMED_FRAME_TIME = 17;
	
	public float minigameOddsMod = 1.0f;
	
	private final ReelConfig reelConfig;
	/**
	 * Per reel, icon indices from bottom (index 0) to top. Visible row 0 sits at index
	 * maxIconHeight, with maxIconHeight hidden cells below and above the visible rows.
	 */
	private final int[][] reels;
	private int maxIconHeight = 1;
	/**
	 * Each reel's downward pixel offset, zero or negative; once it passes minus one cell the grid
	 * shifts and the offset resets to 0.
	 */
	private final float[] rollOffset;
	private final float[] rollMove;
	private final Drawable[] reelDrawables;
	private final TextureRegion rectTexture;
	private final Random random;
	private CreditManager.WinInfo[] showData;
	private int showDataInd = 0;
	
	private int state = STATE_STOPPED;
	private int stopReel = 0;
	private long rollStart;
	private long stopStart;
	private long lastFrameTime = 0;
	private long showingTime = 0;
	
	private final Rectangle tmprect = new Rectangle();
	private final Rectangle tmprect2 = new Rectangle();
	private final MachineScreen parent;
	
	Color shade = new Color(0.2f,0.2f,0.2f,0.8f);
	Color freeSpinBg = new Color(0.8f,0.8f,0.8f,0.5f);
	
	public ReelManager(MachineScreen machineScreen) {
		random = new Random();
		parent = machineScreen;
		reelConfig = parent.machineData.reelConfig;
		reelDrawables = new Drawable[reelConfig.reelIcons.length];
		rectTexture = parent.assetMan.getRegion("drawing/pixel");
		rectTexture.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		int i=0;
		for (ReelConfig.ReelIcon icon:reelConfig.reelIcons) {
			reelDrawables[i++] = parent.assetMan.getDrawable("reels/"+icon.name);
		}
		parent.addActor(this);
		
		for (ReelConfig.ReelIcon icon:reelConfig.reelIcons)
			if (icon.rowsTall > maxIconHeight) maxIconHeight = icon.rowsTall;
		// Example: 3 rows and a tallest icon of 2 rows give 7 cells per reel, with visible rows at
		// indices 2 to 4.
		reels = new int[reelConfig.reelData.length][maxIconHeight*2 + reelConfig.rows];
		
		rollOffset = new float[reels.length];
		rollMove = new float[reels.length];
		for (int x=0;x<reels.length;x++)  {
			rollOffset[x] = 0;
			rollMove[x] = 0;
			int limit = reelConfig.reelData[x].iconNameLimit;
			if (limit > reelConfig.reelIcons.length)
				limit = reelConfig.reelIcons.length;
			int val;
			// Fills each column upward, writing a tall icon into rowsTall consecutive cells (cut
			// off at the array end) and then jumping past them.
			for (int y=0;y<reels[x].length;y+=reelConfig.reelIcons[val].rowsTall) {
				val = chooseNextIcon(limit-1);
				for (int i1=0;i1<reelConfig.reelIcons[val].rowsTall;i1++)
					if (reels[x].length > y+i1)
						reels[x][y+i1] = val;
			}
		}
		
		scissors = new Rectangle();
		// Clipping to the visible rows hides the buffer cells above and below while they scroll
		// through.
		clipBounds = new Rectangle(reelConfig.reelData[0].x,reelConfig.startY,reelConfig.reelData[reelConfig.reelData.length-1].x+reelConfig.width,reelConfig.width*reelConfig.rows);
		playKnock = new Runnable() {
			@Override
			public void run() {
				parent.sfxMan.playSound("knock", false);
			}
		};
		
		// This single array is refilled on every stop and passed to rollStopped, so a caller that
		// keeps it sees it change on later stops.
		returningReels = new int[reels.length][reelConfig.rows];
	}

	public void startRoll() {
		// Ignored while rolling or stopping, so repeated presses do not restart a spin.
		if (state == STATE_STOPPED || state == STATE_SHOWING) {
			Gdx.app.log("reels", "startRoll");
			rollStart = System.currentTimeMillis();
			state = STATE_ROLLING;
			
			showData = null;
			
			for (int i=0;i<reels.length;i++)
				rollMove[i] =ROLL_SPEED;
		}
	}
	
	public void stopRoll() {
		// While stopping, a repeat press lets the next reel start slowing down early, if the
		// machine allows instant stop.
		if (state == STATE_STOPPING && stopReel<reels.length-1 && parent.machineData.machineConfig.allowInstantStop)
			stopReel++;
		if (state == STATE_ROLLING) {
			state = STATE_STOPPING;
			stopReel = 0;
			stopStart = System.currentTimeMillis();
		}
	}

	public int getState() {
		return state;
	}

	public void getReelIconPos(int x,int y,	Rectangle rect) {
		getReelPos(x, maxIconHeight+y, rect);
	}
	
	public void setShowData(CreditManager.WinInfo[] winInfos) {
		showData = winInfos;
		state = STATE_SHOWING;
		showDataInd = 0;
		if (winInfos.length > 0)
			showingTime = System.currentTimeMillis();
	}
	
	@Override
	public void act(float delta) {
		super.act(delta);
		
		// Every 700 ms the next win is highlighted; after the last one the index wraps to 0 and
		// the screen is told that a full round was shown. With no wins it is told on every frame
		// while showing.
		if (state == STATE_SHOWING && showData != null) {
			if (showData.length > 0 && showData.length>showDataInd) {
				if (System.currentTimeMillis() - showingTime > 700) {
					showDataInd++;
					if (showDataInd >= showData.length) {
						showDataInd = 0;
						parent.allWinPaylinesShown();
					}
					showingTime = System.currentTimeMillis();
				}
			} else if (showData.length == 0) {
				parent.allWinPaylinesShown();
			}
		}
		
		// Delta in seconds becomes whole milliseconds for the frame-rate scaling in moverFunc.
		moverFunc( (int) (delta * 1000) );
	}

	Runnable playKnock;
	
	Rectangle scissors;
	Rectangle clipBounds;

	@Override
	public void draw(Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
		
		long curFrameTime = System.currentTimeMillis();
		if (lastFrameTime==0) lastFrameTime = curFrameTime;
		
		ScissorStack.calculateScissors(getStage().getCamera(), batch.getTransformMatrix(), clipBounds, scissors);
		
		// Pending sprites are flushed before pushing and before popping the scissor, so each batch
		// is clipped by the right rectangle.
		batch.flush();
	    ScissorStack.pushScissors(scissors);
		
		for (int i = 0; i<reels.length;i++) {
			// free spin mode
			if (parent.getMode() == 2) {
				batch.setColor(freeSpinBg);
				batch.draw(rectTexture, reelConfig.reelData[i].x, reelConfig.startY, reelConfig.width, reelConfig.height);
				batch.setColor(Color.WHITE);
			}
			// Walks from the top cell downward; drawIcon returns how many cells it used, so a tall
			// icon is drawn once, covering its whole run.
			for (int j = reels[i].length-1; j >= 0;) {				
				j -= drawIcon(batch, i, j);
			}
		}
		
		if (state == STATE_SHOWING && showData != null && showData.length>0 && showData.length>showDataInd)
			drawShow(batch, showData[showDataInd].reelcoords, showData[showDataInd].payline, showData[showDataInd].color);
		
		batch.flush();
	    ScissorStack.popScissors();
	    
		lastFrameTime = curFrameTime;
	}
	
	int[][] returningReels;

	/**
	 * Builds a new array of the visible rows, indexed [reel][row], and logs each row.
	 */
	public int[][] getShowingReels() {
		int[][] ret = new int[reels.length][reelConfig.rows];
		
		for (int j=0;j<reelConfig.rows;j++) {
			String dbg = "";
			for (int i=0;i<reels.length;i++) {
				ret[i][j] = reels[i][maxIconHeight+j];
				dbg += ret[i][j] + " ";
			}
			Gdx.app.log("out", dbg);
		}
		
		return ret;
	}
	
	private int drawIcon(Batch batch, int i, int j) {
		int ind = reels[i][j];

		getReelPos(i, j, tmprect);
		// For a tall icon, counts matching cells below j, capped at rowsTall. With rowsTall 2 and
		// equal values at j and j-1, the rectangle becomes two cells high, moves down one cell and
		// uses up both cells.
		int tallness = reelConfig.reelIcons[ind].rowsTall;
		if (tallness>1) {
			// Do I belong to a tall icon?
			int realtallness = 1;
			for (int k=j-1; k>=0;k--) {
				if (ind != reels[i][k]) break;
				realtallness++;
			}
			tallness = realtallness;
		}
		// A run longer than the icon's height is split, so only rowsTall cells are drawn and
		// consumed here.
		if (tallness > reelConfig.reelIcons[ind].rowsTall)
			tallness = reelConfig.reelIcons[ind].rowsTall;
		tmprect.height *= tallness;
		tmprect.y -= reelConfig.width*(tallness-1);
		
		// A run shorter than the icon's height is consumed but not drawn.
		if (tallness == reelConfig.reelIcons[ind].rowsTall) {
			reelDrawables[ind].draw(batch, tmprect.x, tmprect.y, tmprect.width, tmprect.height);
		}
		return tallness;
	}
	
	private void drawShow(Batch batch, int[][] boxes, int[][] lines, Color color) {
		batch.setColor(shade);
		// Dims every visible cell that is not part of the current win.
		for (int i = 0; i<reels.length;i++) {
			for (int j=0;j<reelConfig.rows;j++) {
				if (!findInBoxes(i, j, boxes)) {
					getReelPos(i, maxIconHeight+j, tmprect);
					batch.draw(rectTexture, tmprect.x, tmprect.y, tmprect.width, tmprect.height);
				}
			}
		}
		batch.setColor(Color.WHITE);
		
		for (int[] box:boxes) {
			getReelPos(box[0], box[1]+maxIconHeight, tmprect);
			drawRect(batch, tmprect.x, tmprect.y, tmprect.width, tmprect.height, 5, color);
		}
		
		for (int i=0;i<lines.length-1;i++) {
			getReelPos(lines[i][0], lines[i][1]+maxIconHeight, tmprect);
			getReelPos(lines[i+1][0], lines[i+1][1]+maxIconHeight, tmprect2);
			// A segment that starts on a winning cell starts at that cell's right edge: at the top
			// if the next row index is higher, the middle if it is the same, otherwise the bottom.
			// Segments between two winning cells are not drawn.
			if (findInBoxes(lines[i][0], lines[i][1], boxes)) {
				if (!findInBoxes(lines[i+1][0], lines[i+1][1], boxes)) {
					float y = tmprect.y;
					if (lines[i][1] < lines[i+1][1]) y+=tmprect.height;
					else if (lines[i][1] == lines[i+1][1]) y += tmprect.height/2;
					drawLine(batch, tmprect.x+tmprect.width, y, tmprect2.x+tmprect2.width/2, tmprect2.y+tmprect2.height/2, parent.machineData.machineConfig.paylineStrokeWidth, color);
				}
			} else {
				drawLine(batch, tmprect.x+tmprect.width/2, tmprect.y+tmprect.height/2, tmprect2.x+tmprect2.width/2, tmprect2.y+tmprect2.height/2, parent.machineData.machineConfig.paylineStrokeWidth, color);
			}
		}
	}
	
	private void shiftReels(int x) {
		// Moves every icon down one cell, dropping the bottom one; the top cell still holds its
		// old value until newOnTop overwrites it.
		System.arraycopy(reels[x],1,reels[x],0,reels[x].length-1);
		int limit = reelConfig.reelData[x].iconNameLimit-1;
		if (limit > reelConfig.reelIcons.length)
			limit = reelConfig.reelIcons.length;
		// TODO Ne hozzon egyforma sorokat
		newOnTop(reels[x], limit);
	}
	
	private void newOnTop(int[] reel,int limit) {
		int val = chooseNextIcon(limit);
		// If the cell under the top belongs to a tall icon, the icon is extended upward until its
		// run reaches rowsTall. A full run gets a new top value that differs from it, so two tall
		// icons never merge. Example: rowsTall 3 with a run of 2 copies the icon up; a run of 3
		// draws again until the value differs.
		if (reelConfig.reelIcons[reel[reel.length-2]].rowsTall>1) {
			int cnt = 0;
			int rt = reelConfig.reelIcons[reel[reel.length-2]].rowsTall;
			int i=2;
			while (cnt<rt) {
				if (reel[reel.length-2] == reel[reel.length-i++]) cnt++;
				else break;
			}
			if (cnt == rt) {
				while (val == reel[reel.length-1]) {
					val = chooseNextIcon(limit);
				}
				reel[reel.length-1] = val;
			}
			else
				reel[reel.length-1] = reel[reel.length-2];
		} else {
			reel[reel.length-1] = val;
		}
	}

	private int chooseNextIcon(int limit) {
		int totalWeight=0;
		// Total weight of icons 0 to limit, with minigame icons scaled by minigameOddsMod.
		for (int i=0;i<reelConfig.reelIcons.length && i<=limit;i++) {
			if (reelConfig.reelIcons[i].specialType.equals("minigame"))
				totalWeight += reelConfig.reelIcons[i].odds * minigameOddsMod;
			else
				totalWeight += reelConfig.reelIcons[i].odds;
		}
		// Roulette pick: with odds 10, 5 and 1 the total is 16; a draw of 12.3 stays positive
		// after 10 (2.3) and goes negative after 5, so index 1 is returned.
		float rand = random.nextFloat()*totalWeight;
		for (int i=0;i<reelConfig.reelIcons.length;i++) {
			if (reelConfig.reelIcons[i].name > limit+1) break;
			if (reelConfig.reelIcons[i].specialType.equals("minigame")) {
				rand-=reelConfig.reelIcons[i].odds * minigameOddsMod;
			} else {
				rand-=reelConfig.reelIcons[i].odds;
			}
			if (rand<0) return i;
		}
		
		// Fallback used when no icon takes the draw below zero.
		return reelConfig.reelIcons[limit-1].name-1;
	}
	
	private void moverFunc(long dt) {
		// A reel that keeps rolling past twice spinLength stops by itself.
		if (state == STATE_ROLLING && System.currentTimeMillis() > rollStart + (parent.machineData.machineConfig.spinLength*2)) {
			stopRoll();
		}
		for (int i=0;i<reels.length;i++) {
			if (state == STATE_STOPPING && i <= stopReel) {
				// Dividing by 1.2 each frame takes speed from 70 to 1 or less in 24 frames; after
				// that the leftover offset eases toward 0 in the same way.
				if (rollMove[i] > 1) {
					rollMove[i] /= ROLL_DECELERATE;
				} else {
					rollMove[i] = 0;
					if (rollOffset[i] < -0.01f) {
						rollOffset[i]/=ROLL_DECELERATE;
					} else {
						rollOffset[i]=0;
					}
				}
				// Every spinLength milliseconds one more reel starts to slow down, and a knock
				// sound is queued on the render thread.
				if (System.currentTimeMillis() > stopStart+parent.machineData.machineConfig.spinLength) {
					if (stopReel++ < reels.length)
						Gdx.app.postRunnable(playKnock);
					stopStart = System.currentTimeMillis();
				}
			}
			// Scaling by dt/17 keeps the scroll speed steady when frame times vary.
			rollOffset[i]-=rollMove[i]*(dt/ASSUMED_FRAME_TIME);
			if (rollOffset[i]<-reelConfig.width) {
				rollOffset[i]=0;
				shiftReels(i);
			}
		}
		
		// The roll ends only once every reel has been released and the last reel has nearly no
		// speed or offset left.
		if (state == STATE_STOPPING && stopReel>=reels.length &&
				rollMove[rollOffset.length-1] < 1 && Math.abs(rollOffset[rollOffset.length-1])<0.1f) {
			for (int i=0;i<reels.length;i++) {
				rollMove[i] = 0;
				rollOffset[i] = 0;
			}
			
			stopReel = 0;
			state = STATE_STOPPED;
			
			for (int j=0;j<reelConfig.rows;j++) {
				for (int i=0;i<reels.length;i++)
					returningReels[i][j] = reels[i][maxIconHeight+j]; 
			}
			
			parent.rollStopped(returningReels);
		}
	}
	
	private void drawRect(Batch batch, float x, float y, float width, float height, float thickness, Color color) {
		Color oldcolor = batch.getColor();
		batch.setColor(color);
		// The four strips are drawn inside the given bounds, so the outline does not grow the box.
		batch.draw(rectTexture, x, y, width, thickness);
		batch.draw(rectTexture, x, y, thickness, height);
		batch.draw(rectTexture, x, y+height-thickness, width, thickness);
		batch.draw(rectTexture, x+width-thickness, y, thickness, height);
		batch.setColor(oldcolor);
	}
	
	private void drawLine(Batch batch, float x, float y, float x2, float y2, float thickness, Color color) {
		float dx = x2-x;
		float dy = y2-y;
		float dist = (float) Math.sqrt(dx*dx+dy*dy);
		float rad = (float) Math.atan2(dy, dx);
		Color oldcolor = batch.getColor();
		batch.setColor(color);
		// The one-pixel texture is stretched to the segment length and thickness, then rotated
		// about its start point by the segment's angle.
		batch.draw(rectTexture, x, y, 0, 0, dist, thickness, 1f, 1f, (float)Math.toDegrees(rad));
		batch.setColor(oldcolor);
	}
	
	private boolean findInBoxes(int i,int j,int[][] boxes) {
		for (int[] box:boxes) {
			if (box[0] == i && box[1]==j) return true;
		}
		return false;
	}
	
	private void getReelPos(int x,int y,Rectangle rect) {
		// Cells are square (width by width); index maxIconHeight lands on startY and the reel's
		// current roll offset is added.
		rect.set(reelConfig.reelData[x].x, reelConfig.startY+(y-maxIconHeight)*reelConfig.width+rollOffset[x],
				reelConfig.width,reelConfig.width);
	}
}
