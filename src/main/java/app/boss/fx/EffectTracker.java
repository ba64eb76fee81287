/*
 * Queues short chain effects announced by @vsvr@ messages and draws each as a glow on the first
 * sprite followed by jagged links to up to two further sprites. ingestMessage checks a message
 * against the Mob array and queues a batch of linked sprites; renderBatches expires old batches,
 * refreshes sprite positions for the current render key and draws each 40 ms stage. State is per
 * instance, and reset drops it all.
 */
package app.boss.fx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import graphics.Graphics;
import orsc.Mob;

public final class EffectTracker{
  private final ArrayDeque<EffectBatch> batches=new ArrayDeque<>();
  private int batchCounter;
  private int lastRenderKey=-1;
  private int renderedCount;
  /**
   * The random generator is seeded from seed and stage/2, so the bolt keeps its shape for two
   * stages and then changes. There is about one segment per 9 pixels, at least 6, and each inner
   * point shifts sideways by up to half of min(18, len/5).
   */
  private static void drawJaggedLine(Graphics g, int ax, int ay, int bx, int by, int stage, int seed, double alpha){
    Random rng=new Random((long)seed*7919L+(long)(stage/2));
    double dx=(double)(bx-ax), dy=(double)(by-ay);
    double len=Math.max(1.0,Math.hypot(dx,dy));
    double perpX=-dy/len, perpY=dx/len;
    int segments=Math.max(6,(int)(len/9.0));
    int[] px=new int[segments+1], py=new int[segments+1];
    // Endpoints stay fixed, inner points are jittered perpendicular to the line
    for(int i=0;i<=segments;i++){
      double t=(double)i/(double)segments;
      double offset=(i==0||i==segments)?0:(rng.nextDouble()-0.5)*Math.min(18.0,len/5.0);
      px[i]=(int)((double)ax+dx*t+perpX*offset);
      py[i]=(int)((double)ay+dy*t+perpY*offset);
    }
    final int outer=0x4A148C, mid=0x9B4DFF, hot=0xE9DDFF;
    for(int i=0;i<segments;i++){
      int x1=px[i],y1=py[i],x2=px[i+1],y2=py[i+1];
      for(int t=-2;t<=2;t++) g.drawLine(x1,y1+t,x2,y2+t,outer,(int)(70.0*alpha));
      g.drawLine(x1,y1-1,x2,y2-1,mid,(int)(200.0*alpha));
      g.drawLine(x1,y1+1,x2,y2+1,mid,(int)(200.0*alpha));
      g.drawLine(x1,y1,x2,y2,hot,(int)(245.0*alpha));
      if(rng.nextInt(4)==0) g.drawLine(x2,y2,x2+(int)((rng.nextDouble()-0.5)*16.0),y2+(int)((rng.nextDouble()-0.5)*16.0),mid,(int)(170.0*alpha));
    }
  }
  /**
   * Over stages 0 to 16 everything fades linearly while a flattened ring widens from 0.8 to 3
   * times the base radius and eight sparks spread out and drift up to 8 pixels.
   */
  private static void drawGlowDot(Graphics g, int cx, int cy, int stage, boolean first){
    if(stage<0 || stage>16) return;
    double t=(double)stage/16.0;
    double fade=1.0-t;
    double base=first?14.0:10.0;
    final int outer=0x14001F, mid=0x9B4DFF, hot=0xE9DDFF;

    g.drawCircle(cx,cy,(int)(base*(1.1-0.4*t)),outer,(int)(110.0*fade),0);
    g.drawCircle(cx,cy,(int)(base*0.7),mid,(int)(120.0*fade),0);

    double ringRx=base*(0.8+2.2*t), ringRy=ringRx*0.45;
    drawRingSegments(g,cx,cy,ringRx,ringRy,mid,(int)(230.0*fade));

    for(int i=0;i<8;i++){
      double ang=(double)i*2.39996;
      double R=base*(0.5+2.0*t);
      int px=cx+(int)(Math.cos(ang)*R), py=cy+(int)(Math.sin(ang)*R*0.6)-(int)(8.0*t);
      drawDot(g,px,py,1,i%2==0?hot:mid,(int)(240.0*fade));
    }
  }
  private static void drawRingSegments(Graphics g, int cx, int cy, double rx, double ry, int color, int alpha){
    int prevX=cx+(int)rx, prevY=cy;
    for(int i=1;i<=24;i++){
      double ang=(double)i*Math.PI/12.0;
      int x=cx+(int)(Math.cos(ang)*rx), y=cy+(int)(Math.sin(ang)*ry);
      g.drawLine(prevX,prevY,x,y,color,alpha);
      g.drawLine(prevX,prevY+1,x,y+1,color,alpha);
      prevX=x; prevY=y;
    }
  }
  private static void drawDot(Graphics g, int cx, int cy, int r, int color, int alpha){
    int d=r*2+1;
    g.fillRect(cx-r,cy-r,d,d,color,alpha/4);
    g.fillRect(cx,cy,Math.max(1,r),Math.max(1,r),color,alpha);
  }
  public boolean ingestMessage(String message, long nowMs, Mob[] sprites){
    if(message==null || !message.startsWith("@vsvr@")) return false;
    if(message.length()>80) return true;
    try{
      // Expected: @vsvr@v1|index|hits|index|hits|index|hits
      String[] parts=message.split("\\|",-1);
      if(parts.length!=7 || !"@vsvr@v1".equals(parts[0])) return true;
      List<SpriteSlot> slots=new ArrayList<>(3);
      for(int i=0;i<3;i++){
        int spriteId=parseSlotIndex(parts[i*2+1]);
        int spawnHealth=parseSlotIndex(parts[i*2+2]);
        if(i>0 && spriteId==-1 && spawnHealth==-1) continue;

        if(spriteId<0 || spawnHealth<0 || spriteId>=sprites.length) return true;
        Mob sprite=sprites[spriteId];
        if(sprite==null || sprite.maxHits!=spawnHealth){
          if(i==0) return true;
          continue;
        }
        SpriteSlot slot=new SpriteSlot();
        slot.sprite=sprite; slot.slotIndex=spawnHealth;
        // lastUpdateTime is kept so renderBatches stops following a sprite whose data has changed.
        slot.spriteKey=sprite.lastUpdateTime;
        if(sprite.lastTarget>=0) positionSlot(slot,sprite);
        slots.add(slot);
      }
      if(slots.size()<2) return true;
      EffectBatch batch=new EffectBatch();
      batch.startTime=nowMs; batch.batchId=++batchCounter;
      batch.slots=slots.toArray(new SpriteSlot[0]);
      if(batches.size()>=16) batches.removeFirst();
      batches.addLast(batch);
    }catch(RuntimeException ignored){ }
    return true;
  }
  private static int parseSlotIndex(String raw){
    // Allows -1, 0, or up to five digits without a leading zero, so parseInt cannot overflow.
    if(!raw.matches("-1|0|[1-9][0-9]{0,4}")) throw new IllegalArgumentException();
    return Integer.parseInt(raw);
  }
  private static void positionSlot(SpriteSlot slot, Mob sprite){
    slot.x=sprite.walkStep+sprite.width/2;
    slot.y=sprite.animFrame+sprite.height*2/5;
    slot.ready=true;
  }
  /**
   * Batches last 1040 ms, 26 stages. A slot is repositioned only while its sprite matches the
   * render key, hit count and update time; otherwise it keeps its last spot. Link i spans stages
   * 2+4i to 12+4i, and the glow on its far sprite trails by two stages, so link 1 runs from stage
   * 6 to 16.
   */
  public void renderBatches(Graphics g, int renderKey, long nowMs){
    if(renderKey!=lastRenderKey){ lastRenderKey=renderKey; renderedCount=0; }
    batches.removeIf(b -> nowMs-b.startTime>1040L || nowMs<b.startTime);
    for(EffectBatch b:batches){
      for(SpriteSlot slot:b.slots){
        Mob sprite=slot.sprite;
        if(sprite.lastTarget==renderKey && sprite.maxHits==slot.slotIndex && sprite.lastUpdateTime==slot.spriteKey) positionSlot(slot,sprite);
      }
      SpriteSlot[] slots=b.slots;
      SpriteSlot main=slots[0];
      if(!main.ready) continue;
      int stage=(int)((nowMs-b.startTime)/40L);
      renderedCount++;
      drawGlowDot(g,main.x,main.y,stage,true);

      for(int i=0;i<slots.length-1;i++){
        int childStage=stage-(2+i*4);
        if(!slots[i].ready || !slots[i+1].ready) continue;
        if(childStage>=0 && childStage<=10){
          int ax=slots[i].x,ay=slots[i].y,bx=slots[i+1].x,by=slots[i+1].y;
          int seed=i+b.batchId*3;
          // Full strength for stages 0 to 6, then a fifth less per stage: 0.8 at stage 7, 0.2 at
          // stage 10.
          double fade=childStage<6?1.0:1.0-(double)(childStage-6)/5.0;
          drawJaggedLine(g,ax,ay,bx,by,childStage,seed,fade);
        }
        drawGlowDot(g,slots[i+1].x,slots[i+1].y,childStage-2,false);
      }
    }
  }
  public String toDebugJson(int renderKey){
    return "{\"tracked\":"+batches.size()+",\"rendered\":"+(renderKey==lastRenderKey?renderedCount:0)+"}";
  }
  public void reset(){ batches.clear(); lastRenderKey=-1; renderedCount=0; }
  private static final class SpriteSlot{ Mob sprite; int slotIndex; long spriteKey; int x,y; boolean ready; }
  private static final class EffectBatch{ long startTime; int batchId; SpriteSlot[] slots; }
}
