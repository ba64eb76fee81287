/*
 * Holds a mob's client-side state as mutable fields and sorts its numeric state with predicates
 * that build on one another, so each wider check includes the narrower ones. Walk steps pass
 * through a ten-slot ring buffer. Chase fields are set or cleared together so hasValidChase stays
 * consistent, and bit 0x80 of statusFlags marks a hidden mob.
 */
package orsc;

import app.state.Direction;
import npc.Npc;

public final class Mob {
	/**
	 * Starts at 10, which no state predicate matches, so a new mob is neither idle nor busy.
	 */
	public int state = 10;
	public int coordOffset;
	public int statusFlags;
	public int tileX;
	public int tileY;
	public int moveTicks;
	public int direction;
	public int speed;
	public boolean isTalking = false;
	public int animFrame;
	public int animTicks = 0;
	public boolean isRunning = false;
	public int weaponId;
	public int iconId;
	public int combatStyle;
	public int skinColour;
	public int hairColour;
	public int bodyStyle;
	public int level;
	public int combatLevel;
	public int hitpoints;
	public int maxHitpoints;
	public int armour;
	public int flags;
	public int kind;
	public String title;
	public int maxHits;
	public int attackCooldown;
	public String overheadText;
	public int talkCounter;
	Direction facing = Direction.NORTH;
	public int chaseTicks = 0;
	public int chaseIndex = -1;
	public int chaseTargetIndex;
	public int targetCount = 0;
	public boolean isAttacking = false;
	public int hitSplat = 0;
	public int recoilTicks = 0;
	public int weaponTier = 0;
	public int pathLength;
	public int pendingStep = 0;
	public int selectedSlot;
	public int queueHead;
	public int queueTail;
	public int[] queueX = new int[10];
	public int[] queueY = new int[10];
	public int lastHitIndex = -1;
	public int shadowIndex;
	public int fatigue;
	public int[] inventory = new int[12];
	public int bankCount = 0;
	public int coins = 0;
	public int gender;
	public int faceDirection = -1;
	int hopOffset = 0;
	public int interactionId = 0;
	public int walkStep;
	/** The width and height of the sprite as last drawn, in screen pixels. */
	public int width;
	public int height;
	public int dropSlot = 0;
	public int lastTarget = -1;
	public Npc target;
	public int tradeSlot = -1;
	int scrollOffset = 0;
	int phase = 0;
	public int levelOffset;
	public long lastUpdateTime;
	public String displayName;
	int spriteIndex;
	public String statusSuffix;
	public String chatMessage;

	/**
	 * Through the chained predicates this covers states 0, 1, 2, 3, 5, 7 and 9.
	 */
	private boolean isOccupied() {
		return state == 7 || isSkilling() || isRestricted();
	}

	/**
	 * Moves the tail before writing. If the next tail slot would reach the head, the head moves on
	 * and the oldest step is dropped; e.g. head 0, tail 8 gives tail 9 and head 1.
	 */
	public void enqueueStep(int x, int y) {
		this.queueTail = (this.queueTail + 1) % this.queueX.length;
		this.queueX[this.queueTail] = x;
		this.queueY[this.queueTail] = y;
		if ((this.queueTail + 1) % this.queueX.length == this.queueHead) {
			this.queueHead = (1 + this.queueHead) % this.queueX.length;
		}
	}

	public void resetChase() {
		this.chaseTicks = 0;
		this.chaseIndex = -1;
		this.targetCount = 0;
		this.isAttacking = false;
	}

	/**
	 * Clears the bit isHidden tests and forgets the last hit index.
	 */
	public void clearHiddenFlag() {
		this.statusFlags &= ~0x80;
		this.lastHitIndex = -1;
	}

	public String getStatusText() {
		return Messages.prefix(this.state) + this.statusSuffix;
	}

	public boolean hasValidChase() {
		return this.chaseTicks != 0 && this.chaseIndex >= 0 && this.targetCount > 0;
	}

	public boolean isHidden() {
		return (this.statusFlags & 0x80) != 0;
	}

	public boolean isDying() {
		return state == 1 || isIdle();
	}

	public boolean isRestricted() {
		return state == 9 || state == 5 || isDying();
	}

	public boolean isInCombat() {
		return this.facing == Direction.COMBAT_A || this.facing == Direction.COMBAT_B;
	}

	public boolean isSkilling() {
		return this.state == 3 || isEngaged();
	}

	public boolean isIdle() {
		return state == 0;
	}

	public boolean isBusy() {
		return this.isOccupied();
	}

	/**
	 * States 0, 1 and 2; isSkilling adds 3, while isRestricted instead adds 5 and 9.
	 */
	public boolean isEngaged() {
		return this.state == 2 || isDying();
	}

	/**
	 * Zero ticks, a negative index or a non-positive count clears the chase, matching what
	 * hasValidChase rejects; both paths leave isAttacking false.
	 */
	public void setChase(int ticks, int index, int count) {
		if (ticks == 0 || index < 0 || count <= 0) {
			resetChase();
		} else {
			this.chaseTicks = ticks;
			this.chaseIndex = index;
			this.targetCount = count;
			this.isAttacking = false;
		}
	}
}
