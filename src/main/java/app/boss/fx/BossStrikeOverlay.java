/*
 * Chooses strike pose numbers and draws strike effects for a boss sprite, keeping all state in
 * static fields shared by every caller. The resolvers turn a BossState and the current time into
 * pose numbers, mostly 15 to 20 for strikes, and the draw methods place sprite frames, lines and
 * circles around the boss or a tile. drawFrame draws nothing until loadFrames accepts a frame set.
 * setRenderFrame starts a frame by clearing the counters that toDebugJson reports for it.
 */
package app.boss.fx;

import graphics.Graphics;
import orsc.GameClient;
import graphics.Sprite;

public abstract class BossStrikeOverlay{
  private static long startTime;
  private static boolean wasActive;
  private static Sprite[] frames;
  private static int targetOffset;
  private static double startOffset;
  private static double currentOffset;
  private static long offsetStartTime;
  private static int tileCalls;
  private static int npcCalls;
  private static int assetDrawCalls;
  private static int strikeAnchorX;
  private static int strikeAnchorY;
  private static boolean mirrored;
  public static final String[] assetNames=new String[]{"chain.png","embers.png","impact.png"};
  /**
   * One anchor point per pose 15 to 20, indexed by pose-15, in a 288 by 220 reference box that is
   * scaled to the drawn size.
   */
  private static final int[][] poseOffsets=new int[][]{{106,106},{97,83},{189,113},{185,127},{183,140},{132,92}};
  /**
   * Milliseconds each pose 15 to 20 is held on the older protocol; together they make a 2560 ms
   * cycle.
   */
  private static final int[] poseDurations=new int[]{1380,560,80,100,160,280};
  /**
   * Each key pair belongs to one resolver, which resets its own remembered state when the boss
   * life or actor changes.
   */
  private static String lastSceneKey="";
  private static int lastSceneId=-1;
  private static String lastRushKey="";
  private static int lastRushId=-1;
  private static int lastPoseChoice=-1;
  private static final GaitAnimator spriteCache=new GaitAnimator();
  private static String lastOffsetKey="";
  private static int lastOffsetId=-1;
  private static int pose=-1;
  private static int renderFrame=-1;
  private static void drawFrame(Graphics g, int idx, int cx, int baseY, int size, boolean mirror){
    if(frames==null || size<1) return;
    g.drawSprite(frames[idx],cx-size/2,baseY-size,size,size,mirror,0,-1);
    assetDrawCalls++;
  }
  public static void setRenderFrame(int frame){
    if(renderFrame==frame) return;
    renderFrame=frame;
    assetDrawCalls=0;
    npcCalls=0;
    tileCalls=0;
    pose=-1;
  }
  /**
   * Returns a pose from 15 to 20. The cycle start is dropped when the boss changes or time runs
   * backward, so a new strike restarts at the first pose. Version 2 states use melee timing
   * instead: a hit under 540 ms old gives 18, 19, then 20, otherwise meleeTicks selects 17 or 16.
   */
  public static int resolveStrikeFrame(BossState s, boolean strikePose, long now){
    if(!lastSceneKey.equals(s.life) || s.actor!=lastSceneId || now<startTime){
      lastSceneKey=s.life;
      lastSceneId=s.actor;
      wasActive=false;
    }
    if(strikePose && !wasActive) startTime=now;
    wasActive=strikePose;
    if(!strikePose) return 15;
    if(s.version>=2){
      long age=now-s.meleeTime;
      if(s.meleeTime>0L && age>=0L && age<540L){
        return age<100L?18:(age<260L?19:20);
      }
      if(s.meleeTicks==0) return 17;
      if(s.meleeTicks==1) return now-s.lastSeenTime<560L?16:17;
      return 15;
    }
    // Older protocol: cycle through the strike poses by elapsed time
    int total=0;
    int[] allDurations=poseDurations;
    int i=0;
    int len=allDurations.length;
    while(i<len){
      int d=allDurations[i];
      total+=d;
      ++i;
    }
    // Example: 2000 ms into a strike, 2000-1380=620, then 620-560=60, which is under 80, so pose
    // 17 is returned.
    long elapsed=(now-startTime)%total;
    int[] durations=poseDurations;
    int idx=0;
    int len2=durations.length;
    while(idx<len2){
      int d=durations[idx];
      if(elapsed<d){
        return 15+idx;
      }
      elapsed-=d;
      ++idx;
    }
    return 15;
  }
  /**
   * While version 2 tick data is present, a requested rush pose 8 or 9 replaces the given pose and
   * is remembered. When meleeTicks is negative, a version 2 melee hit under 540 ms old keeps
   * showing that remembered pose.
   */
  public static int resolvePoseOverride(BossState s, int pose, int requestedRushPose, long now){
    if(!lastRushKey.equals(s.life) || s.actor!=lastRushId){
      lastRushKey=s.life;
      lastRushId=s.actor;
      lastPoseChoice=-1;
    }
    if(s.version>=2 && s.meleeTicks>=0){
      int p=pose;
      if(requestedRushPose==8 || requestedRushPose==9) p=requestedRushPose;
      if(p==8 || p==9){
        lastPoseChoice=p;
        return p;
      }
      return p;
    }
    long age=now-s.meleeTime;
    if(s.version>=2 && s.meleeTime>0L && age>=0L && age<540L){
      if(lastPoseChoice>=8){
        return lastPoseChoice;
      }
    }
    return pose;
  }
  /**
   * Needs one sprite per asset name, each 64 by 64 with 4096 pixels and at least one nonzero alpha
   * byte. frames is cleared first, so any rejection leaves nothing drawable.
   */
  public static boolean loadFrames(Sprite[] loaded){
    frames=null;
    if(loaded==null || loaded.length!=assetNames.length) return false;
    for(Sprite s:loaded){
      if(s==null || s.getWidth()!=64 || s.getHeight()!=64 || s.getPixels()==null || s.getPixels().length!=4096) return false;
      // Reject fully transparent images
      boolean used=false;
      int[] arr=s.getPixels();
      int i=0;
      int len=arr.length;
      while(i<len){
        int p=arr[i];
        if(p>>>24!=0){
          used=true;
          break;
        }
        ++i;
      }
      if(!used) return false;
    }
    frames=loaded.clone();
    return true;
  }
  public static String toDebugJson(int frame){
    boolean current=frame==renderFrame;
    return "{\"assetsReady\":"+(frames!=null)+",\"renderFrame\":"+renderFrame+",\"npcCalls\":"+(current?npcCalls:0)+",\"tileCalls\":"+(current?tileCalls:0)+",\"assetDrawCalls\":"+(current?assetDrawCalls:0)+",\"pose\":"+(current?pose:-1)+",\"meleeOffset\":"+(current?(int)Math.round(currentOffset):0)+",\"mirrored\":"+mirrored+",\"strikeAnchor\":["+strikeAnchorX+","+strikeAnchorY+"]}";
  }
  /**
   * Eases toward target with smoothstep and returns the rounded value. A new target starts a fresh
   * 320 ms move from the value already reached, so retargeting never jumps. Example: 0 to 40,
   * after 160 ms d=0.5, 0.25*(3-1)=0.5, giving 20.
   */
  public static int smoothMeleeOffset(BossState s, int target, long now){
    if(!lastOffsetKey.equals(s.life) || s.actor!=lastOffsetId || now<offsetStartTime){
      lastOffsetKey=s.life;
      lastOffsetId=s.actor;
      targetOffset=0;
      startOffset=currentOffset=0.0d;
      offsetStartTime=now;
    }
    if(targetOffset!=target){
      startOffset=currentOffset;
      targetOffset=target;
      offsetStartTime=now;
    }
    // Smoothstep easing over 320 ms
    double d=Math.max(0.0d,Math.min(1.0d,(double)(now-offsetStartTime)/320.0d));
    return (int)Math.round(currentOffset=startOffset+(double)(targetOffset-startOffset)*d*d*((double)3-d*(double)2));
  }
  public static void drawStrikeEffects(Graphics g, BossState s, int pose, boolean mirrored, int drawX, int drawY, int drawWidth, int drawHeight, int unmirroredAttackOffset, long now){
    if(!"vharok".equals(s.key) || !s.isActive(now) || "WAITING".equals(s.phase)) return;
    ++npcCalls;
    BossStrikeOverlay.pose=pose;
    BossStrikeOverlay.mirrored=mirrored;
    if("RUSH_ACTIVE".equals(s.phase)){
      int embersSize=Math.max(10,Math.min(28,drawHeight/7));
      drawFrame(g,1,drawX+drawWidth/2,drawY+drawHeight,embersSize,mirrored);
    }
    if(pose<15 || pose>20) return;
    // Reference x is mirrored as 288 minus x, scaled by drawWidth/288, then shifted by the attack
    // offset weighted by (220-y)/220. Example: pose 15 at width 144 gives 106*144/288=53, or
    // 182*144/288=91 mirrored, and an offset of 22 adds 114*22/220=11.
    int impactX=drawX+(mirrored?(288-poseOffsets[pose-15][0]):poseOffsets[pose-15][0])*drawWidth/288+(220-poseOffsets[pose-15][1])*unmirroredAttackOffset/220;
    int impactY=drawY+poseOffsets[pose-15][1]*drawHeight/220;
    strikeAnchorX=impactX;
    strikeAnchorY=impactY;
    int burst=Math.max(10,Math.min(34,drawHeight/5));
    if("RUSH_ACTIVE".equals(s.phase) || "CHAIN_ACTIVE".equals(s.phase)){
      long age=Math.max(0L,now-s.lastChangeTime);
      int cycle=GameClient.tickDuration();
      if(age%cycle<cycle*3/8) drawFrame(g,2,impactX+(mirrored?-1:1)*burst/3,impactY+burst/2,burst,mirrored);
      for(int i=0;i<2;++i){
        // Two ember frames, 380 ms apart in phase, drift up to burst pixels away from the facing
        // side and a third of that upward over a 1000 ms loop.
        double t=(double)(((long)(i*380)+age)%1000L)/1000.0d*(double)burst;
        drawFrame(g,1,impactX-(mirrored?-1:1)*(int)t,impactY-(int)(t/3.0d),Math.max(7,burst/3),mirrored);
      }
    }else if("WHITE_WARN".equals(s.phase)){
      g.drawCircle(impactX,impactY,Math.max(5,burst/3),12378111,115,0);
      g.drawCircle(impactX,impactY,Math.max(3,burst/5),16777215,230,0);
    }else if(pose==16 && ("RUSH_WARN".equals(s.phase) || "CHAIN_WARN".equals(s.phase))){
      g.drawCircle(impactX,impactY,Math.max(3,burst/6),16087840,65+(int)(Math.sin((double)(now-s.lastChangeTime)/170.0d)*25.0d),0);
    }
  }
  /**
   * Priority order: a fresh version 2 melee hit, then a shot within one tick while ENGAGED for
   * poses below 15, then phase rules. Shot timing steps 17, 18, 19, 20 at 80, 180 and 340 ms, so
   * ticks shorter than 340 ms never reach 20.
   */
  public static int resolveDisplayPose(BossState s, int pose, long now){
    long age=now-s.meleeTime;
    if(s.version>=2 && s.meleeTime>0L && age>=0L && age<540L) return age<100L?18:(age<260L?19:20);
    if(s.shotTime>0L && "ENGAGED".equals(s.phase) && pose<15){
      long cast=now-s.shotTime;
      int cycle=GameClient.tickDuration();
      if(cast>=0L && cast<(long)cycle) return cast<80L?17:(cast<180L?18:(cast<340L?19:20));
    }
    if("RUSH_WARN".equals(s.phase) || "RECOVERY".equals(s.phase) || "REGENERATING".equals(s.phase)){
      if(pose<15) pose-=pose%3;
    }else if("CHAIN_WARN".equals(s.phase) || "WHITE_WARN".equals(s.phase) || "TRAP_WARN".equals(s.phase)){
      return s.remaining<=1?17:16;
    }else if("RUSH_ACTIVE".equals(s.phase)){
    }else if("CHAIN_ACTIVE".equals(s.phase)){
      return s.remaining>=2?18:19;
    }
    return pose;
  }
  /**
   * Moves a marker in a straight line from the source to the target point over one tick and draws
   * nothing outside it. For a rush the tick begins lastRemaining-1 ticks after the last change:
   * with 600 ms ticks and lastRemaining 3 it runs 1200 to 1800 ms after. Otherwise it begins at
   * shotTime, and a zero shotTime draws nothing.
   */
  public static void drawMovingMarker(Graphics g, BossState s, int sx, int sy, int tx, int ty, long now, boolean rush){
    int cycle=GameClient.tickDuration();
    long age=rush?now-s.lastChangeTime-(long)(s.lastRemaining-1)*cycle:now-s.shotTime;
    if(age<0L || age>(long)cycle || !rush && s.shotTime==0L) return;
    double t=Math.min(1.0d,(double)age/(double)cycle);
    int x=(int)((double)sx+(double)(tx-sx)*t);
    int y=(int)((double)sy+(double)(ty-sy)*t);
    if(rush){
      g.drawCircle(x,y,9,12312063,110,0);
      g.drawCircle(x,y,5,16777215,250,0);
    }else{
      g.drawLine(x-8,y-6,x-3,y-2,10800108,170);
      g.drawLine(x-3,y-2,x-2,y+3,14742527,240);
      g.drawLine(x-2,y+3,x-7,y+7,14742527,240);
    }
  }
  public static void drawAttackBurst(Graphics g, BossState s, int pattern, int row, int col, int[] topLeft, int[] topRight, int[] bottomLeft, int[] bottomRight, long now){
    if(!"vharok".equals(s.key) || !s.isActive(now)) return;
    ++tileCalls;
    int cx=(topLeft[0]+topRight[0]+bottomLeft[0]+bottomRight[0])/4;
    int cy=(topLeft[1]+topRight[1]+bottomLeft[1]+bottomRight[1])/4;
    int size=Math.max(10,Math.min(38,(Math.abs(topLeft[0]-bottomLeft[0])+Math.abs(topRight[0]-bottomRight[0]))/2));
    // Per-tile hash used to vary the effect between tiles
    long n=row*53L+col*97L;
    // Example: row 1, col 1 gives n=150, even with bit 1 set, so frame 0 is drawn mirrored; 150 is
    // a multiple of 3, so a rising frame 1 is added, unmirrored.
    if(pattern==1){
      if((n&1L)==0L) drawFrame(g,0,cx,cy+size/3,size,(n&2L)!=0L);
      if(n%3L==0L) drawFrame(g,1,cx,cy+3-(int)((double)((now+n)%1100L)/1100.0d*(double)size/3.0d),Math.max(9,size*2/3),(n&1L)!=0L);
    }else if(pattern==7 || pattern==8){
      int radius=Math.max(5,size/3);
      int color=pattern==8?16730197:16031910;
      g.drawLine(cx-radius,cy-3,cx,cy-radius/2,color,220);
      g.drawLine(cx,cy-radius/2,cx+radius,cy-3,color,220);
      g.drawLine(cx-radius,cy+3,cx,cy+radius/2,color,220);
      g.drawLine(cx,cy+radius/2,cx+radius,cy+3,color,220);
      for(int i=-1;i<=1;++i){
        int x=cx+i*radius/2;
        g.drawLine(x,cy-radius/2,x+2,cy-1,color,230);
        g.drawLine(x,cy+radius/2,x-2,cy+1,color,230);
      }
    }else if(pattern==6){
      g.drawCircle(cx,cy,Math.max(3,size/6),16318463,170,0);
    }else if(pattern==0){
      g.drawCircle(cx,cy,Math.max(2,size/12),16769440,115+(int)(Math.sin((double)(now-s.lastChangeTime)/180.0d)*40.0d),0);
    }
  }
  public static int resolveCachedPose(BossState s, int pose, int dx, int dy, long now){
    return pose*3+spriteCache.nextFrame(s.life,s.actor,dx,dy,now,64);
  }
}
