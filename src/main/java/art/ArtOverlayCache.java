/*
 * Fetches, verifies and checks a server-served art overlay, merges it into the client's sprite
 * archive and animation tables, and reports the outcome as a state code. load turns the identity
 * stored by setIdentity into a 32-byte digest. It reads the overlay from a disk cache, or fetches
 * it, using a result prefetched through requestDescriptor and setFetchResult when one is waiting.
 * It then verifies the digest and checks the overlay against the compiled tables. applySprites
 * next adds the missing sprites to the archive, and applyOverlay loads them and builds the
 * appearance map; onMergeFailed undoes the archive additions. All state is static and shared;
 * describe, toJson and writeTo report it.
 */
package art;

import app.definitions.ArtCacheStore;
import app.definitions.ArtFetcher;
import app.definitions.DefinitionsLoader;
import app.defs.ArtOverlay;
import app.defs.DefinitionException;
import app.defs.DefinitionIdentity;
import app.defs.OverlayException;
import app.defs.OverlayReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import content.AppearanceTable;
import data.Definitions;
import net.PacketWriter;
import graphics.Graphics;
import client.ClientContext;
import animation.Animation;
import orsc.ClientConfig;
import orsc.ClientThreadHandle;
import graphics.Sprite;
import util.ArchiveStore;
import util.Clock;

public abstract class ArtOverlayCache {
   /**
    * Runs only when dumpRequested says so. It serialises the sprite table, counts its non-null
    * entries, stores the figures under the class lock, logs them, writes the file and publishes.
    * An IOException or RuntimeException anywhere is only logged, so a failed dump never stops the
    * caller. Example: a table of capacity 4 holding 3 sprites logs capacity=4 sprites=3.
    */
   public static void dumpArt(Sprite[] sprites, ClientContext listener) {
      if (dumpRequested(listener)) {
         try {
            long startMillis = Clock.now();
            byte[] bytes = SpriteDump.dumpSpriteTable(sprites);
            String digest = SpriteDump.hexEncode(bytes);
            int spriteCount = 0;

            for(Sprite sprite : sprites) {
               if (sprite != null) {
                  ++spriteCount;
               }
            }

            // The dump figures are stored together under the class lock, so a reader that takes
            // the same lock sees them as one set. dumpAscii is kept only when sandboxed.
            synchronized(ArtOverlayCache.class) {
               dumpSha256 = digest;
               dumpBytes = bytes.length;
               dumpSpriteCount = spriteCount;
               dumpCapacity = sprites.length;
               dumpMs = Clock.now() - startMillis;
               dumpAscii = ClientConfig.isSandboxed() ? toAscii(bytes) : null;
            }

            System.out.println("VOIDSCAPE_ART_DUMP sha256=" + digest + " bytes=" + bytes.length + " capacity=" + sprites.length + " sprites=" + spriteCount + " ms=" + dumpMs);
            dumpSpriteTable(bytes);
            publishState();
         } catch (IOException | RuntimeException failure) {
            System.out.println("VOIDSCAPE_ART_DUMP failed: " + failure);
         }

      }
   }

   /**
    * A null identity is stored as "", which loadInner treats as "the server serves no art".
    * Nothing here loads anything; the values are read by the next load or requestDescriptor.
    */
   public static void setIdentity(String identity, int artMode) {
      served = identity == null ? "" : identity;
      ArtOverlayCache.artMode = artMode;
   }

   /**
    * Whatever the outcome, the finally block drops any prefetched result, so a result handed over
    * by setFetchResult is used by at most one load.
    */
   public static synchronized void load(ClientThreadHandle handle, ClientContext listener) {
      try {
         loadInner(handle, listener);
      } finally {
         fetchedBytes = null;
         fetchError = null;
         prefetchMs = 0L;
      }
   }

   /**
    * Runs reset first, so each load starts from state 0 and from an empty archive addition. Every
    * failure or skip records its code through setState. Success also leaves stateCode at 0 and
    * publishes nothing: the overlay is stored for applySprites and applyOverlay, and applyOverlay
    * is what sets state 1 and publishes.
    */
   private static void loadInner(ClientThreadHandle handle, ClientContext listener) {
      startMillis = Clock.now();
      artListener = listener;
      reset();
      // The volatile identity and mode are read once here, so a concurrent setIdentity cannot
      // change them halfway through this load.
      String identity = served;
      int mode = artMode;
      if (identity.isEmpty()) {
         setState(0, (byte[])null, "the server serves no art");
      } else {
         byte[] bytes;
         try {
            bytes = parseIdentity(identity);
         } catch (IllegalArgumentException invalid) {
            // A malformed identity is rejected (state 4), and reason carries parseIdentity's
            // message. overlayBytes gets a 32-byte array, so writeTo still sends 32 bytes after
            // the code byte.
            setState(4, new byte[32], invalid.getMessage());
            return;
         }

         // Each skip case records state 2 along with the parsed digest. The overlay is only
         // fetched when art_mode is 1, custom sprites are off, and the definitions come from
         // DefinitionsLoader.
         if (mode != 1) {
            setState(2, bytes, "art_mode " + mode);
         } else if (ClientConfig.S_WANT_CUSTOM_SPRITES) {
            setState(2, bytes, "custom sprites draw no sprite table");
         } else if (!DefinitionsLoader.isLoaded()) {
            setState(2, bytes, "the definitions are the compiled tables");
         } else {
            try {
               ArtOverlay fetched = loadOverlay(handle, listener, bytes);
               // Only a verified overlay that also passes validateOverlay is kept; the first clash
               // it reports becomes the rejection reason.
               String miswiring = validateOverlay(fetched);
               if (miswiring != null) {
                  setState(4, bytes, miswiring);
               } else {
                  overlay = fetched;
                  overlayBytes = bytes;
                  ArtOverlayCache.identity = fetched.signature();
                  temporary = fetched.hasFlag();
                  capacity = fetched.capacity();
                  bindingCount = fetched.bindingCount();
                  appearanceCount = fetched.appearanceCount();
                  iconCount = fetched.countRole(1);
                  frameCount = fetched.countRole(2);
                  reason = "prepared";
                  prepareMs = Clock.now() - startMillis;
               }
            } catch (ArtFetcher.RefusedException refused) {
               // Refusals and missing answers are state 3 (unavailable). Refusal code 2 gets its
               // own rate-limit message.
               setState(3, bytes, refused.code == 2 ? "fetch refused: rate-limited, retry later" : "fetch refused: " + refused.getMessage());
            } catch (ArtFetcher.NoAnswerException noAnswer) {
               setState(3, bytes, "no art here: the server did not answer the fetch");
            } catch (OverlayException broken) {
               setState(4, bytes, "the overlay breaks rule " + broken.getCode() + ": " + broken.getMessage());
            } catch (DefinitionException mismatch) {
               setState(4, bytes, mismatch.getMessage());
            } catch (IOException | RuntimeException failure) {
               setState(3, bytes, "art not loaded: " + failure);
            }

         }
      }
   }

   /**
    * Tries the disk cache first. A cached copy that verifies is returned with source "download".
    * One that fails verification is deleted and the code falls through to fetching. After a fetch,
    * the bytes are verified before they are saved to the cache, so only overlays that verify are
    * ever written.
    */
   private static ArtOverlay loadOverlay(ClientThreadHandle handle, ClientContext listener, byte[] sha256) throws IOException, OverlayException, DefinitionException {
      String shaHex = DefinitionIdentity.toHex(sha256);
      ArtCacheStore cache = cacheStore();
      if (cache != null) {
         byte[] cached = cache.read(shaHex);
         if (cached != null) {
            long startMillis = Clock.now();

            try {
               ArtOverlay verified = verifyOverlay(cached, sha256);
               verifyMs = Clock.now() - startMillis;
               source = "download";
               zipBytes = cached.length;
               pruneDownloads(cache, shaHex);
               return verified;
            } catch (DefinitionException | OverlayException invalid) {
               System.out.println("VOIDSCAPE_ART discarding a downloaded overlay that does not verify: " + invalid.getMessage());
               cache.delete(shaHex);
            }
         }
      }

      byte[] downloaded;
      // No prefetched bytes and no prefetched error means nothing was prefetched, so the overlay
      // is fetched live here. Otherwise the prefetched result is consumed.
      if (fetchedBytes == null && fetchError == null) {
         String host = ClientConfig.SERVER_IP;
         int port;
         // ClientConfig.SERVER_IP takes priority over the listener. With neither set there is
         // nowhere to fetch from, and an IOException is thrown.
         if (host != null) {
            port = ClientConfig.SERVER_PORT;
         } else {
            if (listener == null) {
               throw new IOException("no server endpoint to fetch the overlay from");
            }

            host = listener.getServerHost();
            port = listener.getServerPort();
         }

         if (listener != null) {
            listener.showLoadingProgress(3, "Downloading game art");
         }

         long fetchStartMillis = Clock.now();
         downloaded = ArtFetcher.fetch(handle, host, port, overlayRequest(sha256))[0].data;
         fetchMs = Clock.now() - fetchStartMillis;
         source = "fetch";
      } else {
         // The prefetched fields are cleared before any rethrow, so a prefetched error is reported
         // once. IOException and DefinitionException keep their type, so loadInner maps them to
         // states 3 and 4. Any other error is wrapped as an IOException, which gives state 3.
         fetchMs = prefetchMs;
         Exception failure = fetchError;
         downloaded = fetchedBytes;
         fetchedBytes = null;
         fetchError = null;
         if (failure instanceof IOException) {
            throw (IOException)failure;
         }

         if (failure instanceof DefinitionException) {
            throw (DefinitionException)failure;
         }

         if (failure != null) {
            throw new IOException(failure.toString());
         }

         source = "fetch-with-definitions";
      }

      long verifyStartMillis = Clock.now();
      ArtOverlay fetched = verifyOverlay(downloaded, sha256);
      verifyMs = Clock.now() - verifyStartMillis;
      zipBytes = downloaded.length;
      // A failed cache write or prune is only logged. The fetched overlay is already verified and
      // is still returned.
      if (cache != null) {
         try {
            cache.write(shaHex, downloaded);
            pruneDownloads(cache, shaHex);
         } catch (IOException | RuntimeException failure) {
            System.out.println("VOIDSCAPE_ART could not save the downloaded overlay: " + failure);
         }
      }

      return fetched;
   }

   /**
    * Returns null when sandboxed or when no cache directory is configured. Callers then skip all
    * cache reads and writes. A new store object is built on each call.
    */
   private static ArtCacheStore cacheStore() {
      if (!ClientConfig.isSandboxed() && ClientConfig.F_CACHE_DIR != null && !ClientConfig.F_CACHE_DIR.isEmpty()) {
         return new ArtCacheStore(ClientConfig.F_CACHE_DIR, ArtCacheStore.ART_KIND, 4194304, "VOIDSCAPE_ART");
      } else {
         return null;
      }
   }

   private static void pruneDownloads(ArtCacheStore cache, String keepSha256Hex) {
      // Asks the store to prune older entries while keeping keepSha256Hex; only a positive count
      // is logged.
      int pruned = cache.prune(keepSha256Hex, 2);
      if (pruned > 0) {
         System.out.println("VOIDSCAPE_ART pruned " + pruned + " old downloaded overlay(s)");
      }

   }

   private static ArtFetcher.Request overlayRequest(byte[] sha256) {
      return new ArtFetcher.Request(2, 1, sha256, 4194304, "art overlay");
   }

   /**
    * Builds the request for a fetch that runs ahead of load. It returns null when load would not
    * fetch: art_mode is not 1, custom sprites are on, the identity does not parse, or the overlay
    * is already a file in the cache. The previous prefetched result is cleared first, so a stale
    * one cannot outlive a new request.
    */
   public static ArtFetcher.Request requestDescriptor() {
      synchronized(ArtOverlayCache.class) {
         fetchedBytes = null;
         fetchError = null;
         prefetchMs = 0L;
         if (artMode == 1 && !ClientConfig.S_WANT_CUSTOM_SPRITES) {
            byte[] sha256;
            try {
               sha256 = parseIdentity(served);
            } catch (IllegalArgumentException invalid) {
               return null;
            }

            ArtCacheStore cache = cacheStore();
            if (cache != null && cache.file(DefinitionIdentity.toHex(sha256)).isFile()) {
               return null;
            } else {
               return overlayRequest(sha256);
            }
         } else {
            return null;
         }
      }
   }

   /**
    * Stores the prefetched bytes, error and elapsed time for the next load to consume in
    * loadOverlay.
    */
   public static synchronized void setFetchResult(ArtFetcher.Result result) {
      fetchedBytes = result.data;
      fetchError = result.error;
      prefetchMs = result.elapsedMs;
   }

   /**
    * Parses the bytes, then compares the overlay's own digest with the expected one. On a match it
    * records artBytes and returns the overlay; on a mismatch it throws DefinitionException with
    * both signatures.
    */
   static ArtOverlay verifyOverlay(byte[] bytes, byte[] expectedSha256) throws OverlayException, DefinitionException {
      ArtOverlay fetched = OverlayReader.loadOverlay(bytes);
      byte[] actual = fetched.digest();
      // The XOR of the lengths starts the difference, so digests of different lengths fail even
      // when their shared prefix matches.
      int diff = actual.length ^ expectedSha256.length;

      // Every byte is compared, so the time taken does not tell where the digests differ.
      for(int i = 0; i < Math.min(actual.length, expectedSha256.length); ++i) {
         diff |= actual[i] ^ expectedSha256[i];
      }

      if (diff != 0) {
         throw new DefinitionException("the overlay is " + fetched.signature() + ", not " + ArtOverlay.formatSignature(1, expectedSha256));
      } else {
         artBytes = fetched.byteSize();
         return fetched;
      }
   }

   // Returns why the overlay clashes with this client's tables, or null when it fits.
   static String validateOverlay(ArtOverlay fetched) {
      // Only rows that are both compiled and present count as built-in. Example: 120 compiled rows
      // and 100 loaded rows give 100.
      int builtIn = Math.min(Definitions.compiledAnimationCount(), Definitions.animationCount());

      // A binding may reuse a compiled animation name only when the AppearanceTable has an entry
      // of that name with the same base and frame count. Otherwise it is rejected with the first
      // matching row number.
      for(int bi = 0; bi < fetched.bindingCount(); ++bi) {
         ArtOverlay.Binding block = fetched.binding(bi);

         for(int ours = 0; ours < builtIn; ++ours) {
            if (block.name.equalsIgnoreCase(Definitions.getAnimation(ours).getName())) {
               AppearanceTable.AppearanceEntry intrinsic = AppearanceTable.findByName(block.name);
               if (intrinsic == null || !sameLayout(intrinsic, block)) {
                  return "binding " + block.name + " takes the name of compiled animation row " + ours;
               }
            }
         }

         AppearanceTable.AppearanceEntry managed = AppearanceTable.findByName(block.name);
         if (managed != null && !sameLayout(managed, block)) {
            return "binding " + block.name + " takes the name of managed appearance " + managed.name;
         }
      }

      // Kind 2 appearances are aliases. They must name a compiled animation whose category is not
      // "mount", and any A or F frames they ask for must exist in that animation.
      for(int ai = 0; ai < fetched.appearanceCount(); ++ai) {
         ArtOverlay.Appearance appearance = fetched.appearance(ai);
         if (appearance.kind == 2) {
            Animation alias = findAnimation(appearance.name);
            if (alias == null || "mount".equals(alias.category)) {
               return "appearance " + appearance.id + ": alias must name a compiled non-mount animation";
            }

            if (appearance.hasA && !alias.hasA() || appearance.hasF && !alias.hasF()) {
               return "appearance " + appearance.id + ": alias requests frames its baked animation lacks";
            }
         }

         // An id the AppearanceTable already manages may only be reused by a kind 1 appearance
         // whose binding has the managed entry's layout. An unmanaged id that Definitions calls
         // special is refused outright.
         AppearanceTable.AppearanceEntry managed = AppearanceTable.findById(appearance.id);
         if (managed != null) {
            ArtOverlay.Binding block = fetched.findBinding(appearance.name);
            if (appearance.kind != 1 || block == null || !sameLayout(managed, block)) {
               return "appearance " + appearance.id + " is managed appearance " + managed.name + " in this client";
            }
         } else if (Definitions.isSpecialAppearance(appearance.id)) {
            return "appearance " + appearance.id + " is a special appearance in this client";
         }
      }

      return null;
   }

   /**
    * Layout means the same base and the same frame count; names are compared by the callers.
    */
   private static boolean sameLayout(AppearanceTable.AppearanceEntry managed, ArtOverlay.Binding block) {
      return managed.animation.getBase() == block.base && managed.frames == block.frames;
   }

   /**
    * Case-insensitive search over the same built-in range as validateOverlay; the first matching
    * row wins, and null means no match.
    */
   private static Animation findAnimation(String name) {
      int builtIn = Math.min(Definitions.compiledAnimationCount(), Definitions.animationCount());

      for(int index = 0; index < builtIn; ++index) {
         Animation animation = Definitions.getAnimation(index);
         if (name.equalsIgnoreCase(animation.getName())) {
            return animation;
         }
      }

      return null;
   }

   /**
    * Returns false when there is no overlay. It fails with state 4 when the archive or sprite
    * table is missing or smaller than the overlay's capacity. The first pass only reads, so a
    * conflicting resident entry causes a rejection before anything is written to the archive.
    */
   public static synchronized boolean applySprites(Graphics graphics) {
      ArtOverlay fetched = overlay;
      if (fetched == null) {
         return false;
      } else {
         long startMillis = Clock.now();
         ArchiveStore archive = graphics.getArchive();
         Sprite[] sprites = graphics.sprites;
         if (archive != null && sprites != null && sprites.length >= fetched.capacity()) {
            boolean[] needed = new boolean[fetched.spriteCount()];
            int alreadyServed = 0;

            for(int si = 0; si < needed.length; ++si) {
               ArtOverlay.Sprite entry = fetched.sprite(si);
               // Archive entries are keyed by the slot number as a decimal string. An entry that
               // already holds identical bytes counts as already served and is not written again.
               byte[] resident = archive.get(String.valueOf(entry.slot));
               if (resident == null) {
                  needed[si] = true;
                  continue;
               }

               if (!entry.matchesData(resident)) {
                  setFailure(4, "sprite " + entry.slot + ": the baked archive holds other bytes there");
                  return false;
               }

               ++alreadyServed;
            }

            // Only bindings whose names the AppearanceTable does not manage become served blocks
            // for getServedBlock.
            Map servedBindings = new HashMap();

            for(int bi = 0; bi < fetched.bindingCount(); ++bi) {
               ArtOverlay.Binding block = fetched.binding(bi);
               if (AppearanceTable.findByName(block.name) == null) {
                  servedBindings.put(block.name, block);
               }
            }

            // Every inserted key is recorded as it is added, together with the archive.
            // clearSprites then removes exactly these keys and never touches the baked entries.
            servedSpriteNames = new String[needed.length];
            servedSpriteCount = 0;
            spriteArchive = archive;

            int injected;
            try {
               for(injected = 0; injected < needed.length; ++injected) {
                  if (needed[injected]) {
                     ArtOverlay.Sprite entry = fetched.sprite(injected);
                     String name2 = String.valueOf(entry.slot);
                     archive.put(name2, entry.getData());
                     servedSpriteNames[servedSpriteCount++] = name2;
                  }
               }
            } catch (RuntimeException failure) {
               clearSprites();
               setFailure(5, "could not add the served sprites: " + failure);
               return false;
            }

            // The shared maps and counts are published only after every needed sprite was added.
            ArtOverlayCache.servedBindings = servedBindings;
            boundBindingCount = servedBindings.size();
            identicalCount = alreadyServed;
            injectedCount = servedSpriteCount;
            applyMs = Clock.now() - startMillis;
            return true;
         } else {
            setFailure(4, "the sprite table was not sized for the overlay");
            return false;
         }
      }
   }

   /**
    * Exact, case-sensitive map lookup by name. It returns null for a null name, for an unknown
    * name, or when no blocks are served.
    */
   public static ArtOverlay.Binding getServedBlock(String animationName) {
      Map blocks = servedBindings;
      return !blocks.isEmpty() && animationName != null ? (ArtOverlay.Binding)blocks.get(animationName) : null;
   }

   /**
    * Returns null until applyOverlay has built the map, and for any id the overlay does not
    * define.
    */
   public static ArtOverlayCache.ResolvedAppearance getAppearance(int appearanceId) {
      return (ArtOverlayCache.ResolvedAppearance)appearanceMap.get(appearanceId);
   }

   /**
    * Requires an overlay kept by load and not yet dropped by a failure. Any IllegalStateException
    * thrown here leaves the added archive entries in place; onMergeFailed removes them. State 1 is
    * set only after every check has passed.
    */
   public static synchronized void applyOverlay(Graphics graphics) {
      ArtOverlay fetched = overlay;
      if (fetched == null) {
         throw new IllegalStateException("no overlay is merging");
      } else {
         long startMillis = Clock.now();
         Sprite[] sprites = graphics.sprites;
         int materialised = 0;

         // Slots still empty in the sprite table are loaded from the archive. Role 1 loads as
         // "media.object" and other roles as "entity"; a load that fails stops the merge.
         for(int si = 0; si < fetched.spriteCount(); ++si) {
            ArtOverlay.Sprite entry = fetched.sprite(si);
            if (sprites[entry.slot] == null) {
               if (!graphics.loadSprite(entry.slot, entry.role == 1 ? "media.object" : "entity")) {
                  throw new IllegalStateException("served sprite " + entry.slot + " did not load");
               }

               ++materialised;
            }
         }

         // Each served slot must now hold a sprite whose width and height equal the entry's first
         // and second words.
         for(int si = 0; si < fetched.spriteCount(); ++si) {
            ArtOverlay.Sprite entry = fetched.sprite(si);
            Sprite loaded = sprites[entry.slot];
            if (loaded == null || loaded.getWidth() != entry.getFirstWord() || loaded.getHeight() != entry.getSecondWord()) {
               throw new IllegalStateException("served sprite " + entry.slot + " is not in the sprite table");
            }
         }

         // Rows from the compiled count onward are the non-compiled ones. Any of them named after
         // a served block must start at that block's base.
         for(int i = Definitions.compiledAnimationCount(); i < Definitions.animationCount(); ++i) {
            Animation animation = Definitions.getAnimation(i);
            ArtOverlay.Binding block = getServedBlock(animation.getName());
            if (block != null && animation.getBase() != block.base) {
               throw new IllegalStateException("animation row " + i + " (" + animation.getName() + ") is not drawn from its served block");
            }
         }

         if (injectFailure) {
            throw new IllegalStateException("a failure injected by a test");
         }

         Map appearances = new HashMap();

         for(int ai = 0; ai < fetched.appearanceCount(); ++ai) {
            ArtOverlay.Appearance appearance = fetched.appearance(ai);
            int base;
            int frames;
            // A kind 1 appearance takes its base and length from its binding. An alias takes the
            // compiled animation's base, and its length is 15 plus 3 for A plus 9 for F. Example:
            // an alias with both A and F spans 15 + 3 + 9 = 27 frames.
            if (appearance.kind == 1) {
               ArtOverlay.Binding block = fetched.findBinding(appearance.name);
               base = block.base;
               frames = block.frames;
            } else {
               Animation alias = findAnimation(appearance.name);
               if (alias == null || alias.getBase() < 0) {
                  throw new IllegalStateException("appearance " + appearance.id + ": alias has no baked block");
               }

               base = alias.getBase();
               frames = 15 + (alias.hasA() ? 3 : 0) + (alias.hasF() ? 9 : 0);
            }

            appearances.put(appearance.id, new ArtOverlayCache.ResolvedAppearance(appearance, base, frames));
         }

         appearanceMap = appearances;
         materialisedCount = materialised;
         // When sandboxed or low on memory, the added archive entries and the overlay are dropped
         // once the sprites are loaded. After that, capacityFor falls back to the baked capacity
         // and applySprites returns false.
         if (ClientConfig.isSandboxed() || ClientConfig.isLowMemory()) {
            clearSprites();
            overlay = null;
         }

         // Adds to the time applySprites already recorded, so applyMs covers both steps.
         applyMs += Clock.now() - startMillis;
         stateCode = 1;
         reason = temporary ? "applied (a temporary overlay: pending keys have local numbers)" : "applied";
         publishState();
      }
   }

   /**
    * Removes the sprites applySprites added and records state 5 with the cause. It also drops the
    * overlay and maps through setFailure.
    */
   public static synchronized void onMergeFailed(Throwable cause) {
      clearSprites();
      setFailure(5, "merging failed, the baked art was put back: " + cause);
   }

   /**
    * The larger of the baked and overlay capacities while an overlay is held. Example: baked 1000
    * and overlay 1200 give 1200.
    */
   public static synchronized int capacityFor(int bakedCapacity) {
      ArtOverlay fetched = overlay;
      return fetched != null ? Math.max(bakedCapacity, fetched.capacity()) : bakedCapacity;
   }

   /**
    * True for any recorded nonzero state that carries a digest, including skipped, unavailable and
    * rejected. After a successful load it stays false until applyOverlay sets state 1.
    */
   public static boolean isReady() {
      return stateCode != 0 && overlayBytes != null;
   }

   private static void dumpSpriteTable(byte[] bytes) throws IOException {
      // Writes the dump file only outside the sandbox, and only when the smoke directory holds the
      // flag file.
      if (!ClientConfig.isSandboxed() && hasSmokeFlag(ClientConfig.F_ANDROID_SMOKE_DIR)) {
         File target = new File(ClientConfig.F_ANDROID_SMOKE_DIR, "sprite-table-dump.txt");

         try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(bytes);
         }

      }
   }

   /**
    * A listener request wins, and the sandbox blocks every other source. After that, the system
    * property or the flag file decides. Any RuntimeException, such as a SecurityException while
    * reading the property, counts as not requested.
    */
   private static boolean dumpRequested(ClientContext listener) {
      try {
         if (listener != null && listener.isArtDumpRequested()) {
            return true;
         } else if (ClientConfig.isSandboxed()) {
            return false;
         } else {
            return Boolean.getBoolean("voidscape.art.dump") ? true : hasSmokeFlag(ClientConfig.F_ANDROID_SMOKE_DIR);
         }
      } catch (RuntimeException ignored) {
         return false;
      }
   }

   private static boolean hasSmokeFlag(String smokeDir) {
      return smokeDir != null && !smokeDir.isEmpty() && new File(smokeDir, "art-dump.flag").isFile();
   }

   /**
    * Keeps only the low seven bits of each byte. Example: byte 0xC8 becomes char 0x48.
    */
   private static String toAscii(byte[] bytes) {
      char[] text = new char[bytes.length];

      for(int i = 0; i < bytes.length; ++i) {
         text[i] = (char)(bytes[i] & 127);
      }

      return new String(text);
   }

   /**
    * Accepts only "vart1:" followed by exactly 64 lowercase hex digits, 70 characters in all. Any
    * other "vart" prefix is reported as an unsupported format. Example: digits "a3" at positions 6
    * and 7 give byte 0 = 10 << 4 | 3 = 163, stored as -93.
    */
   static byte[] parseIdentity(String identity) {
      if (identity != null && identity.startsWith("vart")) {
         if (!identity.startsWith("vart1:")) {
            throw new IllegalArgumentException("the served art is " + quoteTruncated(identity) + "; this client reads format 1");
         } else if (identity.length() != 6 + 2 * 32) {
            throw new IllegalArgumentException("an art identity is vart<format>:<64 hex>, not " + quoteTruncated(identity));
         } else {
            byte[] sha256 = new byte[32];

            for(int i = 0; i < sha256.length; ++i) {
               int high = hexDigit(identity.charAt(6 + 2 * i));
               int low = hexDigit(identity.charAt(6 + 2 * i + 1));
               if (high < 0 || low < 0) {
                  throw new IllegalArgumentException("an art digest is 64 lowercase hex digits: " + quoteTruncated(identity));
               }

               sha256[i] = (byte)(high << 4 | low);
            }

            return sha256;
         }
      } else {
         throw new IllegalArgumentException("an art identity is vart<format>:<64 hex>, not " + quoteTruncated(identity));
      }
   }

   /**
    * Returns -1 for anything outside 0-9 and a-f, including uppercase letters, which parseIdentity
    * then rejects.
    */
   private static int hexDigit(char c) {
      if (c >= '0' && c <= '9') {
         return c - 48;
      } else {
         return c >= 'a' && c <= 'f' ? c - 97 + 10 : -1;
      }
   }

   /**
    * Shows at most 80 characters followed by "...", so an overlong identity cannot flood a
    * message.
    */
   private static String quoteTruncated(String value) {
      if (value == null) {
         return "null";
      } else {
         String shown = value.length() > 80 ? value.substring(0, 80) + "..." : value;
         return "\"" + shown + "\"";
      }
   }

   /**
    * Always logs the describe line. A RuntimeException from the listener is swallowed, so
    * reporting can never fail a load or merge.
    */
   private static void publishState() {
      System.out.println("VOIDSCAPE_ART " + describe());
      ClientContext listener = artListener;
      if (listener != null) {
         try {
            listener.publishArtState(toJson(), dumpAscii);
         } catch (RuntimeException ignored) {
         }

      }
   }

   /**
    * Reads each volatile field separately without the lock, so a line built during a load can mix
    * old and new values.
    */
   public static String describe() {
      StringBuilder line = new StringBuilder();
      line.append("state=").append(STATE_NAMES[stateCode]);
      line.append(" served=").append(served.isEmpty() ? "-" : served);
      line.append(" art_mode=").append(artMode);
      line.append(" identity=").append(!identity.isEmpty() ? identity : "-");
      line.append(" source=").append(source);
      line.append(" zipBytes=").append(zipBytes);
      line.append(" artBytes=").append(artBytes);
      line.append(" capacity=").append(capacity);
      line.append(" bindings=").append(bindingCount);
      line.append(" appearances=").append(appearanceCount);
      line.append(" icons=").append(iconCount);
      line.append(" frames=").append(frameCount);
      line.append(" injected=").append(injectedCount);
      line.append(" identical=").append(identicalCount);
      line.append(" materialised=").append(materialisedCount);
      line.append(" fetchMs=").append(fetchMs);
      line.append(" verifyMs=").append(verifyMs);
      line.append(" prepareMs=").append(prepareMs);
      line.append(" applyMs=").append(applyMs);
      line.append(" reason=").append(reason);
      return line.toString();
   }

   public static String toJson() {
      StringBuilder json = new StringBuilder();
      // The state name is looked up by stateCode, so every code set in this class must stay within
      // STATE_NAMES' six entries.
      json.append("{\"state\":").append(quote(STATE_NAMES[stateCode]));
      json.append(",\"code\":").append(stateCode);
      json.append(",\"served\":").append(quote(served));
      json.append(",\"artMode\":").append(artMode);
      json.append(",\"identity\":").append(quote(identity));
      json.append(",\"source\":").append(quote(source));
      json.append(",\"temporary\":").append(temporary);
      json.append(",\"zipBytes\":").append(zipBytes);
      json.append(",\"artBytes\":").append(artBytes);
      json.append(",\"capacity\":").append(capacity);
      json.append(",\"bindings\":").append(bindingCount);
      json.append(",\"boundBindings\":").append(boundBindingCount);
      json.append(",\"appearances\":").append(appearanceCount);
      json.append(",\"icons\":").append(iconCount);
      json.append(",\"frames\":").append(frameCount);
      json.append(",\"injected\":").append(injectedCount);
      json.append(",\"identical\":").append(identicalCount);
      json.append(",\"materialised\":").append(materialisedCount);
      json.append(",\"fetchMs\":").append(fetchMs);
      json.append(",\"verifyMs\":").append(verifyMs);
      json.append(",\"prepareMs\":").append(prepareMs);
      json.append(",\"applyMs\":").append(applyMs);
      json.append(",\"reason\":").append(quote(reason));
      String dump = dumpSha256;
      // "dump" is null until dumpArt has stored a digest, and an object of the dump figures after
      // that.
      json.append(",\"dump\":").append(dump.isEmpty() ? "null" : "{\"sha256\":" + quote(dump) + ",\"bytes\":" + dumpBytes + ",\"capacity\":" + dumpCapacity + ",\"sprites\":" + dumpSpriteCount + ",\"ms\":" + dumpMs + "}");
      return json.append("}").toString();
   }

   private static String quote(String value) {
      StringBuilder out = new StringBuilder("\"");

      for(int i = 0; i < value.length(); ++i) {
         char c = value.charAt(i);
         switch(c) {
         case '"':
         case '\\':
            out.append('\\').append(c);
            break;
         default:
            if (c >= ' ' && c <= '~') {
               out.append(c);
            } else {
               out.append("\\u");

               for(int shift = 12; shift >= 0; shift -= 4) {
                  out.append("0123456789abcdef".charAt(c >> shift & 15));
               }
            }
         }
      }

      return out.append('"').toString();
   }

   /**
    * Writes the state code as one byte, followed by the 32 digest bytes whenever a digest is
    * recorded.
    */
   public static void writeTo(PacketWriter writer) {
      byte[] bytes = overlayBytes;
      writer.writeByte(stateCode);
      if (bytes != null) {
         writer.writeBytes(bytes, bytes.length);
      }
   }

   /**
    * Clears every result field except the dump figures, served and artMode, and removes any
    * sprites a previous applySprites added.
    */
   private static void reset() {
      clearSprites();
      overlay = null;
      servedBindings = new HashMap();
      appearanceMap = new HashMap();
      stateCode = 0;
      overlayBytes = null;
      identity = "";
      source = "none";
      reason = "not loaded yet";
      temporary = false;
      frameCount = iconCount = appearanceCount = boundBindingCount = bindingCount = capacity = artBytes = zipBytes = materialisedCount = identicalCount = injectedCount = 0;
      prepareMs = applyMs = verifyMs = fetchMs = 0L;
   }

   /**
    * Unlike reset, this keeps the counts, but sets the code, digest and reason. It measures
    * prepareMs from the startMillis of the current load and publishes.
    */
   private static void setState(int code, byte[] bytes, String why) {
      overlay = null;
      servedBindings = new HashMap();
      appearanceMap = new HashMap();
      stateCode = code;
      overlayBytes = bytes;
      reason = why;
      prepareMs = Clock.now() - startMillis;
      publishState();
   }

   /**
    * Used after preparation. It keeps the digest and the load counts but zeroes the merge counts,
    * so a failed merge reports no injected or materialised sprites.
    */
   private static void setFailure(int code, String why) {
      overlay = null;
      servedBindings = new HashMap();
      appearanceMap = new HashMap();
      materialisedCount = identicalCount = injectedCount = boundBindingCount = 0;
      stateCode = code;
      reason = why;
      publishState();
   }

   /**
    * Removes only the keys recorded by applySprites, and only from the archive they were added to.
    * It then forgets them, so a second call does nothing.
    */
   private static void clearSprites() {
      ArchiveStore archive = spriteArchive;
      if (archive != null) {
         for(int i = 0; i < servedSpriteCount; ++i) {
            archive.remove(servedSpriteNames[i]);
         }
      }

      servedSpriteCount = 0;
      servedSpriteNames = new String[0];
      spriteArchive = null;
   }

   /**
    * When true, applyOverlay throws after all its checks pass and before it builds the appearance
    * map.
    */
   static volatile boolean injectFailure = false;
   /**
    * Indexed by stateCode: 0 none, 1 applied, 2 skipped, 3 unavailable, 4 rejected, 5 rolled-back.
    */
   private static final String[] STATE_NAMES = new String[]{"none", "applied", "skipped", "unavailable", "rejected", "rolled-back"};
   private static volatile String served = "";
   private static volatile int artMode = 0;
   /**
    * The first servedSpriteCount entries are the archive keys applySprites added to spriteArchive.
    */
   private static String[] servedSpriteNames = new String[0];
   private static int servedSpriteCount = 0;
   private static ArchiveStore spriteArchive;
   /**
    * The verified overlay between a successful load and the end of applyOverlay. It is null after
    * any failure, and in sandboxed or low-memory mode after the merge.
    */
   private static ArtOverlay overlay;
   /**
    * Served blocks keyed by exact binding name, holding only names the AppearanceTable does not
    * manage. These maps are replaced, never changed in place, once published.
    */
   private static volatile Map servedBindings = new HashMap();
   private static volatile Map appearanceMap = new HashMap();
   private static volatile int stateCode;
   private static volatile byte[] overlayBytes;
   private static volatile String identity = "";
   private static volatile String source = "none";
   private static volatile boolean temporary;
   private static volatile int zipBytes;
   private static volatile int artBytes;
   private static volatile int capacity;
   private static volatile int bindingCount;
   private static volatile int boundBindingCount;
   private static volatile int appearanceCount;
   private static volatile int iconCount;
   private static volatile int frameCount;
   private static volatile int injectedCount;
   private static volatile int identicalCount;
   private static volatile int materialisedCount;
   private static volatile long fetchMs;
   private static volatile long verifyMs;
   private static volatile long prepareMs;
   private static volatile long applyMs;
   private static volatile String reason = "not loaded yet";
   private static volatile String dumpSha256 = "";
   private static volatile int dumpBytes;
   private static volatile int dumpSpriteCount;
   private static volatile int dumpCapacity;
   private static volatile long dumpMs;
   private static volatile String dumpAscii;
   /**
    * The prefetched result from setFetchResult, consumed and cleared by loadOverlay or load.
    */
   private static byte[] fetchedBytes;
   private static Exception fetchError;
   private static long prefetchMs;
   private static ClientContext artListener;
   /**
    * The start time of the current load; setState measures prepareMs from it.
    */
   private static volatile long startMillis;

   /**
    * An overlay appearance resolved to a concrete frame block. blockLength is the binding's frame
    * count, or the alias length computed in applyOverlay.
    */
   public static final class ResolvedAppearance {
      public final int appearanceId;
      public final String name;
      public final Animation animation;
      public final int slot;
      public final int blockLength;

      private ResolvedAppearance(ArtOverlay.Appearance appearance, int base, int frames) {
         this.appearanceId = appearance.id;
         this.name = appearance.name;
         this.slot = appearance.slot;
         this.blockLength = frames;
         // category 1 is player, 2 is equipment, and any other value is npc.
         String entity = appearance.category == 1 ? "player" : (appearance.category == 2 ? "equipment" : "npc");
         // The new Animation starts at the resolved base, so its frames come from the served block
         // or the aliased compiled block.
         this.animation = new Animation(this.name, entity, appearance.charColour, appearance.blueMask, appearance.genderModel, appearance.hasA, appearance.hasF, base);
      }
   }
}
