/*
 * Loads a tile map and its per-map content, draws the scene each frame and moves the camera over
 * it. loadMap reads the three tile grids from a map resource and has loadTiles build the two
 * layers from them. It then refills the creatures, NPCs, scene objects and pickups, choosing them
 * by map id, GameView.progress and tutorialMode. update runs the hero, re-scrolls both layers to
 * the negated camera position and probes the exit grid; an exit leads to loadMap followed by
 * placeHero or to a message. paint draws everything in a fixed layer order and also updates NPCs,
 * creatures and projectiles and advances some progress counters. save and load keep the camera,
 * map id and box flags in record 2 of the "bx" record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MapScene {
    /**
     * Map size in tiles, copied from the grid sizes in loadTiles. The cast to byte means a map
     * wider or taller than 127 tiles would wrap to a wrong value.
     */
    private byte mapCols;
    private byte mapRows;
    /**
     * Id of the loaded map. It selects the branches in update and paint, indexes
     * GameConfig.mapNames for the banner and is written by save.
     */
    public byte currentMap;

    /**
     * Pixel position of the top-left corner of the 128x160 view within the map. Both layers are
     * scrolled to the negated values, so a camera at (48, 64) draws map pixel (48, 64) at screen
     * (0, 0).
     */
    private int cameraX;
    private int cameraY;
    /**
     * Camera snapshot that restoreScroll returns to. It is set by placeHero, stepPan, load and at
     * the start of each non-panning update.
     */
    private int savedCameraX;
    private int savedCameraY;

    /**
     * Both layers share tileImages and are drawn ground first, then top. topLayer is also passed
     * to hero, creature and NPC updates.
     */
    private TileMap topLayer;
    private TileMap groundLayer;

    /**
     * Grids indexed [row][col], one byte per 16x16 tile. In exitTiles, 0 means no exit; update
     * reads the other codes as exits, and paint draws arrows for codes 1 to 5 and 7.
     */
    private byte[][] groundTiles;
    private byte[][] topTiles;
    private byte[][] exitTiles;

    /**
     * Held only while loadTiles cuts it into tiles, then released.
     */
    private Image tileSheet;
    /**
     * 77 slots, filled from the front by loadTiles. A sheet with fewer tiles leaves the higher
     * slots holding tiles cut from the previous sheet.
     */
    private Image[] tileImages;

    /**
     * The lists are cleared and refilled by loadMap; pickups is the exception and is kept across
     * maps. The same lists are handed to hero, creature, NPC and projectile updates, so all of
     * them act on shared state.
     */
    private Vector sceneObjects;
    private Vector creatures;
    private Vector effects;
    private Hero hero;
    private Vector staticNpcs;
    private Vector dynamicNpcs;
    private Vector pickups;
    private Vector projectiles;

    /**
     * Written by save and read back by load. Each flag keeps its box pickup, on map 18 or map 56,
     * from being created again.
     */
    public boolean sourceBoxTaken;
    public boolean finalBoxTaken;

    /**
     * Used for drop animations in paintCreatures and for the blinking marker drawn during tutorial
     * progress 115.
     */
    private Image starImage;
    private Vector animations;
    /**
     * Loaded on first use in loadPickups and kept for every later map.
     */
    private Image boxImage;
    /**
     * Loaded only for map 8 and for maps 0/56 in tutorial mode before progress 170. The scripted
     * events in paint draw it on maps 0 and 8.
     */
    private Image npcImage;

    /**
     * Frame counter for the scripted events in paint. It is a byte, so it only stays meaningful
     * while its thresholds stay below 128; the highest used is 100.
     */
    private byte eventOffset;
    /**
     * Frames left for the map-name banner. loadMap sets it to 30, and paint counts it down once
     * per frame outside tutorial mode.
     */
    private byte titleTimer;
    /**
     * While panning is set, update only steps the pan. panX/panY is the point the camera centres
     * on, and it moves 4 px per step on each axis toward panTargetX/panTargetY.
     */
    private boolean panning;
    private int panX;
    private int panY;
    private int panTargetX;
    private int panTargetY;
    private GameView gameView;

    /**
     * Replaces the whole scene with map mapId. It reads the tile grids, builds the layers, then
     * refills scene objects, creatures, NPCs and pickups for that map. It does not move the hero
     * or the camera, so callers that change maps follow it with placeHero. The constructor's save
     * path instead relies on the camera restored by load.
     */
    public final void loadMap(int mapId) {
        LoadingScreen.getInstance().load(true);
        if(GameView.state != 22) {
            this.gameView.refresh();
        }

        GameView.clearKeys();
        this.animations.removeAllElements();
        // The banner shows for 30 painted frames after each map load.
        this.titleTimer = 30;
        this.currentMap = (byte)mapId;
        // Dropping the old grids and collecting before allocating the new ones keeps both maps
        // from being held in memory at once.
        this.groundTiles = null;
        this.topTiles = null;
        this.exitTiles = null;
        System.gc();
        // Resource layout: two big-endian ints, rows then cols, followed by rows*cols bytes each
        // for the ground, top and exit grids in row-major order. A 20x15 map therefore takes 8 +
        // 3*300 = 908 bytes.
        InputStream in = GameView.openResource(this.getClass(), "/mapdata/" + mapId + ".map");
        DataInputStream data = new DataInputStream(in);

        // A read error after the header leaves the rest of the cells at zero. The error is only
        // printed, and loading goes on with the partial grids.
        try {
            int rows = data.readInt();
            int cols = data.readInt();
            this.groundTiles = new byte[rows][cols];
            this.topTiles = new byte[rows][cols];
            this.exitTiles = new byte[rows][cols];

            for(int row = 0; row < rows; ++row) {
                for(int col = 0; col < cols; ++col) {
                    this.groundTiles[row][col] = data.readByte();
                }
            }

            for(int row = 0; row < rows; ++row) {
                for(int col = 0; col < cols; ++col) {
                    this.topTiles[row][col] = data.readByte();
                }
            }

            for(int row = 0; row < rows; ++row) {
                for(int col = 0; col < cols; ++col) {
                    this.exitTiles[row][col] = data.readByte();
                }
            }
        } catch (IOException e) {
            System.out.println("load map error!@");
        } finally {
            try {
                data.close();
            } catch (IOException e) {
                System.out.println("get map data error");
            }
        }

        // Must run after the grids are read, because loadTiles takes the map size from groundTiles
        // and builds the layers over groundTiles and topTiles.
        this.loadTiles(mapId);

        // Only maps 6 and 12 have scene objects. The two sprites on map 12 share one image.
        this.sceneObjects.removeAllElements();
        Image image;
        switch(mapId) {
        case 6:
            image = GraphicsUtil.loadImage("/obj/house");
            this.sceneObjects.addElement(new ImageSprite(image, 0, 144, 96, 48, true, true));
            break;
        case 12:
            image = GraphicsUtil.loadImage("/obj/home");
            this.sceneObjects.addElement(new ImageSprite(image, 64, 16, 68, 26, false, true));
            this.sceneObjects.addElement(new ImageSprite(image, 128, 160, 68, 26, false, true));
            break;
        default:
            break;
        }

        // Projectiles and effects are dropped together with the creatures, so nothing from the
        // previous map keeps acting on the new one. Maps with no case here, such as 6, 7, 11 and
        // 12, have no creatures.
        this.creatures.removeAllElements();
        this.projectiles.removeAllElements();
        this.effects.removeAllElements();
        switch(mapId) {
        case 0:
        case 56:
            // On maps 0/56 the creatures depend on progress[0]: six ships at 0, one ship at 159 or
            // 166, and one ship at 170 in tutorial mode. Any other value gives none.
            if(GameView.progress[0] == 0) {
                image = GraphicsUtil.loadImage("/spx/haidao");
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 7, 6, 20, 32, 99, true, 55));
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 4, -7, 20, 32, 0, false, 1));
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 6, -7, 20, 32, 2, false, 1));
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 7, -8, 20, 32, 1, false, 1));
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 8, -7, 20, 32, 3, false, 1));
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 9, -7, 20, 32, 4, false, 1));
            } else if(GameView.progress[0] == 159 || GameView.progress[0] == 166 && GameView.progress[0] != 170) {
                image = GraphicsUtil.loadImage("/spx/haidao");
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 7, 6, 20, 32, 96, true, 2));
            } else if(GameView.progress[0] == 170 && GameView.tutorialMode) {
                image = GraphicsUtil.loadImage("/spx/haidao");
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 7, 3, 24, 44, 99, true, 55));
            }
            break;
        case 1:
            image = GraphicsUtil.loadImage("/spx/haidao");
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 3, 12, 24, 32, 7, true, 18));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 8, 12, 24, 32, 7, true, 18));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 6, 14, 24, 32, 7, true, 18));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 2, 13, 24, 32, 7, true, 18));
            break;
        case 2:
            image = GraphicsUtil.loadImage("/spx/haidao");
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 3, 2, 24, 32, 7, true, 16));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 8, 5, 24, 32, 7, true, 16));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 6, 6, 24, 32, 7, true, 16));
            break;
        case 3:
            image = GraphicsUtil.loadImage("/spx/haidao");
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 3, 2, 24, 32, 7, true, 14));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 8, 6, 24, 32, 7, true, 14));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 6, 4, 24, 32, 7, true, 14));
            break;
        case 4:
            image = GraphicsUtil.loadImage("/spx/haidao");
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 3, 12, 24, 32, 7, true, 13));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 4, 13, 24, 32, 7, true, 13));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 5, 14, 24, 32, 7, true, 13));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 2, 15, 24, 32, 7, true, 13));
            break;
        case 5:
            image = GraphicsUtil.loadImage("/spx/haidao");
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 3, 8, 24, 32, 7, true, 11));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 8, 8, 24, 32, 7, true, 11));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 6, 4, 24, 32, 7, true, 11));
            break;
        // Map 8 has no creatures while tutorial mode is on.
        case 8:
            if(!GameView.tutorialMode) {
                image = GraphicsUtil.loadImage("/spx/haidao");
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 3, 2, 24, 32, 7, true, 7));
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 8, 11, 24, 32, 7, true, 7));
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 6, 14, 24, 32, 7, true, 7));
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 2, 11, 24, 32, 7, true, 7));
            }
            break;
        case 9:
            image = GraphicsUtil.loadImage("/spx/haidao");
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 4, 8, 24, 32, 7, true, 9));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 6, 8, 24, 32, 7, true, 9));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 3, 4, 24, 32, 7, true, 9));
            break;
        case 10:
            image = GraphicsUtil.loadImage("/spx/haidao");
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 4, 8, 24, 32, 7, true, 9));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 6, 8, 24, 32, 7, true, 9));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 3, 4, 24, 32, 7, true, 9));
            break;
        case 13:
            image = GraphicsUtil.loadImage("/spx/haidao");
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 4, 8, 24, 32, 7, true, 2));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 7, 8, 24, 32, 7, true, 2));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 8, 18, 24, 32, 7, true, 2));
            break;
        case 14:
            image = GraphicsUtil.loadImage("/spx/haidao");
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 9, 8, 24, 32, 7, true, 2));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 8, 18, 24, 32, 7, true, 2));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 7, 4, 24, 32, 7, true, 2));
            break;
        case 15:
            image = GraphicsUtil.loadImage("/spx/haidao");
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 9, 8, 24, 32, 7, true, 4));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 10, 8, 24, 32, 7, true, 4));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 11, 9, 24, 32, 7, true, 4));
            break;
        case 16:
            image = GraphicsUtil.loadImage("/spx/haidao");
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 3, 8, 24, 32, 7, true, 6));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 4, 8, 24, 32, 7, true, 6));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 8, 4, 24, 32, 7, true, 6));
            break;
        case 17:
            image = GraphicsUtil.loadImage("/spx/haidao");
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 4, 8, 24, 32, 7, true, 5));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 6, 8, 24, 32, 7, true, 5));
            this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 6, 5, 24, 32, 7, true, 5));
            break;
        case 18:
            // Map 18 gets a single creature from a different sprite set while progress[0] is 104
            // and progress[3] is not 11. Otherwise it gets the usual three ships.
            if(GameView.progress[0] == 104 && GameView.progress[3] != 11) {
                image = GraphicsUtil.loadImage("/spx/zhangyu");
                this.creatures.addElement(new Ship("/spx/zhangyu.sprite", image, 13, 11, 24, 32, 10, true, 5));
            } else {
                image = GraphicsUtil.loadImage("/spx/haidao");
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 9, 18, 24, 32, 7, true, 6));
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 11, 12, 24, 32, 7, true, 6));
                this.creatures.addElement(new Ship("/spx/haidao.sprite", image, 7, 11, 24, 32, 7, true, 6));
            }
            break;
        default:
            break;
        }

        // NPC lists are rebuilt the same way: GuildSign objects go in staticNpcs, while
        // EnemySprite objects go in dynamicNpcs and are updated during paint.
        this.staticNpcs.removeAllElements();
        this.dynamicNpcs.removeAllElements();
        this.npcImage = null;
        System.gc();
        Image secondImage;
        switch(mapId) {
        case 0:
        case 56:
            // Outside tutorial mode, maps 0/56 get neither the event image nor NPCs. Tutorial mode
            // before progress 170 loads only the image used by the scripted events in paint.
            if(GameView.tutorialMode && GameView.progress[0] != 170) {
                this.npcImage = GraphicsUtil.loadImage("/static_npc/8");
            } else if(GameView.progress[0] == 170 && GameView.tutorialMode) {
                image = GraphicsUtil.loadImage("/dynamic_npc/nvguan");
                this.dynamicNpcs.addElement(new EnemySprite("/dynamic_npc/nvguan.sprite", image, 6, 6, 20, 26, 4));
                secondImage = GraphicsUtil.loadImage("/dynamic_npc/namei");
                this.dynamicNpcs.addElement(new EnemySprite("/dynamic_npc/namei.sprite", secondImage, 8, 6, 20, 24, 2));
            }
            break;
        case 1:
            // The NPC pair appears on map 1 only while progress[0] is below 150. Map 6 uses the
            // limit 132 and map 11 the limit 127.
            if(GameView.progress[0] < 150) {
                image = GraphicsUtil.loadImage("/dynamic_npc/nvguan");
                this.dynamicNpcs.addElement(new EnemySprite("/dynamic_npc/nvguan.sprite", image, 6, 1, 20, 26, 4));
                secondImage = GraphicsUtil.loadImage("/dynamic_npc/namei");
                this.dynamicNpcs.addElement(new EnemySprite("/dynamic_npc/namei.sprite", secondImage, 6, 1, 20, 24, 2));
            }
            break;
        case 6:
            image = GraphicsUtil.loadImage("/obj/matou");
            this.staticNpcs.addElement(new GuildSign(image, 16, 18, 0, 0, -1, false));
            image = GraphicsUtil.loadImage("/static_npc/7");
            this.staticNpcs.addElement(new GuildSign(image, 16, 16, 20, 28, -10, false));
            image = GraphicsUtil.loadImage("/static_npc/1");
            this.staticNpcs.addElement(new GuildSign(image, 8, 6, 20, 25, 0, false));
            if(GameView.progress[0] < 132) {
                image = GraphicsUtil.loadImage("/dynamic_npc/nvguan");
                this.dynamicNpcs.addElement(new EnemySprite("/dynamic_npc/nvguan.sprite", image, 8, 15, 20, 26, 4));
                secondImage = GraphicsUtil.loadImage("/dynamic_npc/namei");
                this.dynamicNpcs.addElement(new EnemySprite("/dynamic_npc/namei.sprite", secondImage, 13, 17, 20, 24, 2));
            }
            break;
        case 8:
            this.npcImage = GraphicsUtil.loadImage("/static_npc/8");
            if(GameView.tutorialMode) {
                image = GraphicsUtil.loadImage("/dynamic_npc/namei");
                this.dynamicNpcs.addElement(new EnemySprite("/dynamic_npc/namei.sprite", image, -3, 13, 20, 24, 2));
            }
            break;
        case 10:
            image = GraphicsUtil.loadImage("/obj/matou");
            this.staticNpcs.addElement(new GuildSign(image, 8, 17, 0, 0, -1, false));
            secondImage = GraphicsUtil.loadImage("/static_npc/7");
            this.staticNpcs.addElement(new GuildSign(secondImage, 9, 15, 20, 26, -10, false));
            break;
        case 11:
            image = GraphicsUtil.loadImage("/static_npc/cunzhang");
            this.staticNpcs.addElement(new GuildSign(image, 7, 8, 20, 26, 3, false));
            if(GameView.progress[0] < 127) {
                secondImage = GraphicsUtil.loadImage("/dynamic_npc/namei");
                this.dynamicNpcs.addElement(new EnemySprite("/dynamic_npc/namei.sprite", secondImage, 5, 9, 20, 24, 2));
            }
            break;
        case 12:
            image = GraphicsUtil.loadImage("/static_npc/1");
            // All three signs on map 12 share the one image loaded just above.
            this.staticNpcs.addElement(new GuildSign(image, 10, 3, 20, 26, 0, false));
            this.staticNpcs.addElement(new GuildSign(image, 4, 8, 20, 26, 16, false));
            this.staticNpcs.addElement(new GuildSign(image, 4, 12, 20, 26, 13, false));
            break;
        default:
            break;
        }

        System.gc();
        // Called last, after the other content of the new map is in place.
        this.loadPickups(mapId);
    }

    /**
     * Rebuilds the pickup list for mapId. The box on map 18 or 56 is added only while neither the
     * local taken flag nor the matching GameView reward flag is set. Leaving map 56 with return
     * instead of break has the same effect, since nothing follows the switch.
     */
    private void loadPickups(int mapId) {
        // Pickups persist across maps; collected ones and those of the map being loaded (added
        // again below) are removed. paint draws only those whose mapId matches the current map.
        for(int i = 0; i < this.pickups.size(); ++i) {
            Pickup pickup;
            if((pickup = (Pickup)this.pickups.elementAt(i)).isCollected() || pickup.getMapId() == mapId) {
                this.pickups.removeElement(pickup);
                // After a removal the later elements shift down one slot, so stepping back makes
                // the loop recheck slot i instead of skipping the element that moved into it.
                --i;
            }
        }

        if(this.boxImage == null) {
            this.boxImage = GraphicsUtil.loadImage("/obj/box");
        }

        // Only maps 18 and 56 have a box.
        switch(mapId) {
        case 18:
            if(!this.sourceBoxTaken && !GameView.sourceRewarded) {
                this.pickups.addElement(new Pickup(this.boxImage, 6, 14, 0, mapId, true));
            }
            break;
        case 56:
            if(!this.finalBoxTaken && !GameView.finalRewarded) {
                this.pickups.addElement(new Pickup(this.boxImage, 7, 3, 2, mapId, false));
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Chooses one of five tile sheets by map id, cuts its top row into 16x16 tiles and builds both
     * layers over the grids that loadMap just read. The old sheet and layers are released first,
     * so only one set is held at a time.
     */
    private void loadTiles(int mapId) {
        this.tileSheet = null;
        this.groundLayer = null;
        this.topLayer = null;
        System.gc();
        switch(mapId) {
        case 0:
        case 1:
        case 2:
        case 8:
        case 9:
        case 10:
        case 12:
        case 31:
        case 49:
        case 56:
            this.tileSheet = GraphicsUtil.loadImage("/maptile/3");
            break;
        case 3:
        case 4:
        case 5:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
            this.tileSheet = GraphicsUtil.loadImage("/maptile/2");
            break;
        case 6:
            this.tileSheet = GraphicsUtil.loadImage("/maptile/1");
            break;
        case 7:
        case 11:
        case 30:
            this.tileSheet = GraphicsUtil.loadImage("/maptile/7");
            break;
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
            this.tileSheet = GraphicsUtil.loadImage("/maptile/6");
            break;
        default:
            break;
        }

        // The sheet is one row of 16 px tiles, so a 320 px wide sheet gives 20 tiles. The count
        // must stay within the 77 slots of tileImages.
        int tileCount = this.tileSheet.getWidth() >> 4;

        // cut the sheet into 16x16 tiles
        for(int i = 0; i < tileCount; ++i) {
            this.tileImages[i] = null;
            // Cuts the region at x = i*16 of the top row with no transform, so tile i of the sheet
            // lands in slot i.
            this.tileImages[i] = Image.createImage(this.tileSheet, i << 4, 0, 16, 16, 0);
        }

        // The column count comes from the first row, so every row of the grid is taken to have the
        // same length.
        this.mapCols = (byte)this.groundTiles[0].length;
        this.mapRows = (byte)this.groundTiles.length;
        this.groundLayer = new TileMap(this.tileImages, this.groundTiles, this.mapCols, this.mapRows);
        this.topLayer = new TileMap(this.tileImages, this.topTiles, this.mapCols, this.mapRows);
        // Once the tile images exist, the sheet is dropped before the collection runs.
        this.tileSheet = null;
        System.gc();
    }

    /**
     * Places the hero at the top-left pixel of tile (col, row) and centres the camera on that
     * point, clamped to the map edges. On a 15x20 map, tile (7, 9) gives hero pixel (112, 144) and
     * camera (48, 64). Tile (1, 15) gives (16, 240); the camera's x clamps to 0 and its y stays at
     * 160, since 160 + 160 does not exceed 320.
     */
    public final void placeHero(Hero player, int col, int row) {
        int mapWidth = this.mapCols << 4;
        int mapHeight = this.mapRows << 4;
        int x = col << 4;
        int y = row << 4;
        player.setPosition(x, y);
        // 80 and 64 are half of the 160x128 view, so the tile's top-left lands in the middle of
        // the screen.
        y -= 80;
        x -= 64;
        if(x < 0) {
            x = 0;
        }

        if(y < 0) {
            y = 0;
        }

        // The far-edge clamps run after the zero clamps. On a map narrower than 128 px, x
        // therefore ends negative and the map is drawn offset to the right.
        if(x + 128 > mapWidth) {
            x = mapWidth - 128;
        }

        if(y + 160 > mapHeight) {
            y = mapHeight - 160;
        }

        this.cameraX = x;
        this.cameraY = y;
        // Both layers are scrolled to the negated camera, which places map pixel cameraX at screen
        // x 0.
        this.groundLayer.scrollTo(-this.cameraX, -this.cameraY);
        this.topLayer.scrollTo(-this.cameraX, -this.cameraY);
        // Saved so restoreScroll returns to this view.
        this.savedCameraX = this.cameraX;
        this.savedCameraY = this.cameraY;
        // Tells the view the camera moved, once the new position is fully set.
        this.gameView.onViewMoved();
    }

    /**
     * Draws one frame in a fixed order: ground, top, exit arrows, drop animations, this map's
     * pickups, static NPCs, dynamic NPCs, scene objects, creatures and hero, scripted events,
     * projectiles, health bars and effects, the banner, and the black overlays. It also updates
     * dynamic NPCs, creatures and projectiles, and advances progress counters, so it carries game
     * logic as well as drawing.
     */
    public final void paint(Graphics g, Image[] statusIcons) {
        this.groundLayer.paint(g);
        this.topLayer.paint(g);
        // The view covers 8x10 tiles, and one more in each direction covers a partly visible tile
        // when the camera is not on a tile boundary. With cameraX 40, columns 2 to 10 are scanned,
        // capped at mapCols.
        int startCol = this.cameraX >> 4;
        int startRow = this.cameraY >> 4;
        int endCol = startCol + 8 + 1 > this.mapCols ? this.mapCols : startCol + 8 + 1;
        int endRow = startRow + 10 + 1 > this.mapRows ? this.mapRows : startRow + 10 + 1;
        g.setColor(16711680);
        if(!GameView.tutorialMode) {
            // exit markers bob in the direction of the exit
            for(int col = startCol; col < endCol; ++col) {
                for(int row = startRow; row < endRow; ++row) {
                    byte exit = this.exitTiles[row][col];
                    // The +2 insets the 11x11 arrow inside its 16x16 tile. animFrame moves each
                    // arrow along its direction: codes 1, 5 and 7 use the frame at x 0 and move
                    // down, 2 the frame at x 11 moving up, 3 the frame at x 22 moving right, and 4
                    // the frame at x 33 moving left.
                    int x = (col << 4) - this.cameraX + 2;
                    int y = (row << 4) - this.cameraY + 2;
                    switch(exit) {
                    case 1:
                    case 5:
                    case 7:
                        GraphicsUtil.drawImageClipped(g, GraphicsUtil.arrowImage, x, y + GameView.animFrame, 0, 0, 11, 11);
                        break;
                    case 2:
                        GraphicsUtil.drawImageClipped(g, GraphicsUtil.arrowImage, x, y - GameView.animFrame, 11, 0, 11, 11);
                        break;
                    case 3:
                        GraphicsUtil.drawImageClipped(g, GraphicsUtil.arrowImage, x + GameView.animFrame, y, 22, 0, 11, 11);
                        break;
                    case 4:
                        GraphicsUtil.drawImageClipped(g, GraphicsUtil.arrowImage, x - GameView.animFrame, y, 33, 0, 11, 11);
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        if(this.animations.size() > 0) {
            for(int i = 0; i < this.animations.size(); ++i) {
                AnimatedEffect animation = (AnimatedEffect)this.animations.elementAt(i);
                animation.draw(g, this);
            }
        }

        int pickupCount;
        if((pickupCount = this.pickups.size()) > 0) {
            for(int i = 0; i < pickupCount; ++i) {
                Pickup pickup;
                // Pickups kept from other maps stay in the list but are not drawn.
                if((pickup = (Pickup)this.pickups.elementAt(i)).getMapId() == this.currentMap) {
                    pickup.draw(g, this);
                }
            }
        }

        int signCount;
        if((signCount = this.staticNpcs.size()) > 0) {
            for(int i = 0; i < signCount; ++i) {
                GuildSign sign = (GuildSign)this.staticNpcs.elementAt(i);
                sign.paint(g, this);
            }
        }

        int npcCount;
        if((npcCount = this.dynamicNpcs.size()) > 0) {
            for(int i = 0; i < npcCount; ++i) {
                EnemySprite npc = (EnemySprite)this.dynamicNpcs.elementAt(i);
                // NPCs, creatures and projectiles are updated inside paint, so their logic runs once
                // per painted frame.
                npc.update(this, this.hero, this.sceneObjects, this.topLayer, this.staticNpcs);
                npc.paint(g, this);
            }
        }

        // objects above the hero's feet are drawn behind the hero
        int objectCount = this.sceneObjects.size();
        for(int i = 0; i < objectCount; ++i) {
            ImageSprite object;
            // Comparing bottom edges gives a depth order: an object whose base is higher on screen
            // than the hero's feet is drawn before the hero.
            if((object = (ImageSprite)this.sceneObjects.elementAt(i)).getBottom() < this.hero.getBottom()) {
                object.draw(g, this);
            }
        }

        // A fixed marker at map pixel (112, 150) cycles through three 17 px frames, with source x
        // 0, 17 and 34.
        if(GameView.tutorialMode && GameView.progress[0] == 115 && !GameView.scriptActive) {
            GraphicsUtil.drawImageClipped(g, this.starImage, 112 - this.cameraX, 150 - this.cameraY, GameView.animFrame % 3 * 17, 0, 17, this.starImage.getHeight());
        }

        // Outside tutorial mode, and in tutorial at progress 10 or below, creatures go under the
        // hero. Later tutorial steps draw the hero first and creatures over it.
        if(!GameView.tutorialMode || GameView.progress[0] <= 10) {
            this.paintCreatures(g, statusIcons);

            for(int i = 0; i < objectCount; ++i) {
                ImageSprite object;
                if((object = (ImageSprite)this.sceneObjects.elementAt(i)).getBottom() < this.hero.getBottom()) {
                    object.draw(g, this);
                }
            }

            this.hero.paint(g, this);
        } else {
            this.hero.paint(g, this);
            this.paintCreatures(g, statusIcons);
        }

        // Objects whose base is level with or below the hero's feet are drawn after the hero, so
        // they cover it.
        for(int i = 0; i < objectCount; ++i) {
            ImageSprite object;
            if((object = (ImageSprite)this.sceneObjects.elementAt(i)).getBottom() >= this.hero.getBottom()) {
                object.draw(g, this);
            }
        }

        // Scripted scenes on maps 0 and 8, keyed on progress[0]. Positions are map pixels minus
        // the camera, so the drawings scroll with the map.
        if(this.currentMap == 0 || this.currentMap == 8) {
            switch(GameView.progress[0]) {
            case 34:
                if(!GameView.scriptActive) {
                    g.drawImage(this.npcImage, 112 - this.cameraX, 160 - this.cameraY, 0);
                }

                this.startPan(7, 9, 7, 14);
                break;
            case 35:
                // The image slides down 3 px per frame. From 0, eventOffset reaches 102 after 34
                // frames and progress moves on to 36, which keeps drawing at that final offset.
                this.eventOffset += 3;
                g.drawImage(this.npcImage, 112 - this.cameraX, 160 - this.cameraY + this.eventOffset, 0);
                if(this.eventOffset > 100) {
                    ++GameView.progress[0];
                }
                break;
            case 36:
                g.drawImage(this.npcImage, 112 - this.cameraX, 160 - this.cameraY + this.eventOffset, 0);
                break;
            case 39:
            case 40:
            case 41:
            case 42:
                // Reset here so the counting in cases 49/50 starts from zero.
                this.eventOffset = 0;
                g.drawImage(this.npcImage, 160 - this.cameraX, 224 - this.cameraY, 0);
                break;
            case 49:
            case 50:
                if(!GameView.scriptActive) {
                    // The scene switches between the event image (when animFrame is a multiple of
                    // 3) and a hero action frame at a fixed spot. eventOffset counts unscripted
                    // frames, and each one after the count passes 10 advances progress[0].
                    if(GameView.animFrame % 3 == 0) {
                        g.drawImage(this.npcImage, 134 - this.cameraX, 208 - this.cameraY, 0);
                    } else {
                        GraphicsUtil.drawImageClipped(g, this.hero.actionImage, 128 - this.cameraX, 208 - this.cameraY, 24, 0, 24, 22);
                    }

                    ++this.eventOffset;
                    if(this.eventOffset > 10) {
                        ++GameView.progress[0];
                    }
                } else {
                    g.drawImage(this.npcImage, 134 - this.cameraX, 208 - this.cameraY, 0);
                }
                break;
            case 51:
            case 52:
                // Cleared again so the slide in case 53 starts from zero.
                this.eventOffset = 0;
                GraphicsUtil.drawImageClipped(g, this.hero.actionImage, 128 - this.cameraX, 208 - this.cameraY, 24, 0, 24, 22);
                break;
            case 53:
                // The hero frame slides right by eventOffset pixels. For offsets 1 to 19 it is
                // drawn every frame, at 20 not at all, and from 21 only on even animFrame values,
                // which makes it blink. At 31, progress[0] advances.
                ++this.eventOffset;
                if(this.eventOffset < 20) {
                    GraphicsUtil.drawImageClipped(g, this.hero.actionImage, 128 - this.cameraX + this.eventOffset, 208 - this.cameraY, 24, 0, 24, 22);
                }

                if(this.eventOffset > 20 && GameView.animFrame % 2 == 0) {
                    GraphicsUtil.drawImageClipped(g, this.hero.actionImage, 128 - this.cameraX + this.eventOffset, 208 - this.cameraY, 24, 0, 24, 22);
                }

                if(this.eventOffset > 30) {
                    ++GameView.progress[0];
                }
                break;
            default:
                break;
            }
        }

        int projectileCount;
        if((projectileCount = this.projectiles.size()) > 0) {
            // The count is fixed before the loop, so update must not add or remove projectiles. Dead
            // ones are removed in the second pass.
            for(int i = 0; i < projectileCount; ++i) {
                Projectile projectile = (Projectile)this.projectiles.elementAt(i);
                projectile.update(this.hero, this.creatures, this.effects);
                projectile.draw(g, this);
            }

            for(int i = 0; i < this.projectiles.size(); ++i) {
                if(!((Projectile)this.projectiles.elementAt(i)).isAlive()) {
                    this.projectiles.removeElementAt(i);
                }
            }
        }

        // Drawn after the scene and projectiles so the bars and damage effects sit on top.
        int creatureCount;
        if((creatureCount = this.creatures.size()) > 0) {
            for(int i = 0; i < creatureCount; ++i) {
                Creature creature = (Creature)this.creatures.elementAt(i);
                creature.drawHealthBar(g, this);
                creature.drawEffect(g, this, creature.getLastDamage());
            }
        }

        // map name banner shown for a short while after entering
        if(this.titleTimer > 0 && !GameView.tutorialMode) {
            --this.titleTimer;
            // The banner is right-aligned: width is the character count times charWidth plus 6.
            // With 4 characters of width 12 it is 54 px wide and starts at x 74, and the text is
            // inset 3 px.
            int width = GameConfig.mapNames[this.currentMap].length() * GameConfig.charWidth + 6;
            GraphicsUtil.drawPanel(g, 128 - width, 0, width, GameConfig.charHeight + 6);
            GraphicsUtil.drawColoredText(g, GameConfig.mapNames[this.currentMap], 128 - width + 3, 3, 4263, 0);
        }

        // progress[1] pairs 14/15, 42/43 and 171/172 black out the whole 128x160 screen. The
        // second value of each pair moves on once no script is active.
        if(GameView.progress[1] == 14 || GameView.progress[1] == 15) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            if(GameView.progress[1] == 15 && !GameView.scriptActive) {
                ++GameView.progress[1];
            }
        }

        // Moves 41 on to 42 once no script is active, which starts the next blackout on the
        // following checks.
        if(GameView.progress[1] == 41 && !GameView.scriptActive) {
            g.setColor(0);
            ++GameView.progress[1];
        }

        if(GameView.progress[1] == 42 || GameView.progress[1] == 43) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            if(GameView.progress[1] == 43 && !GameView.scriptActive) {
                ++GameView.progress[1];
            }
        }

        // During this blackout both GameView flags are cleared on every frame.
        if(GameView.progress[1] == 171 || GameView.progress[1] == 172) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            GameView.dangerFlag = false;
            GameView.safeFlag = false;
            if(GameView.progress[1] == 172 && !GameView.scriptActive) {
                ++GameView.progress[1];
            }
        }
    }

    /**
     * Updates, draws and status-marks every creature, then removes inactive ones in a second pass.
     * Outside tutorial mode each removal spawns drop animations and may count toward the hero's
     * quest. The first loop uses the count taken before it, so creatures added during update are
     * not visited until the next frame.
     */
    private void paintCreatures(Graphics g, Image[] statusIcons) {
        int count;
        if((count = this.creatures.size()) > 0) {
            for(int i = 0; i < count; ++i) {
                Creature creature = (Creature)this.creatures.elementAt(i);
                creature.update(this, this.hero, this.pickups, this.sceneObjects, this.creatures, this.topLayer);
                creature.paint(g, this);
                creature.drawStatusIcons(this, g, statusIcons);
            }

            for(int i = 0; i < this.creatures.size(); ++i) {
                Creature creature;
                if(!(creature = (Creature)this.creatures.elementAt(i)).isActive()) {
                    // defeated creatures leave drops behind
                    if(!GameView.tutorialMode) {
                        // The random bound grows with the map id: on map 5 it is 20, and 5 is
                        // added to the result.
                        int reward = GraphicsUtil.randomInt((this.currentMap << 1) + 10, true) + this.currentMap;
                        if(this.hero.questFlag != 1) {
                            this.animations.addElement(new AnimatedEffect(this.starImage, creature.getX() + 4, creature.getY() + 8, reward, 0));
                            // The chance of the extra drop rises with the map id, 45 on map 5.
                            // When it fails, a second chance of 30 can give a different drop.
                            if(GraphicsUtil.chance(40 + this.currentMap)) {
                                this.animations.addElement(new AnimatedEffect(this.starImage, creature.getX() + 4, creature.getY() + 8, GraphicsUtil.frameOf(this.currentMap), GraphicsUtil.randomInt(3, true) + 1));
                            } else if(GraphicsUtil.chance(30)) {
                                this.animations.addElement(new AnimatedEffect(this.starImage, creature.getX() + 4, creature.getY() + 8, reward, 9));
                            }
                        } else {
                            // With questFlag 1 the drop is always the same fixed one instead of the
                            // random ones.
                            this.animations.addElement(new AnimatedEffect(this.starImage, creature.getX() + 4, creature.getY() + 8, 1, 1));
                        }
                    }

                    this.creatures.removeElementAt(i);
                    // The kill counts only when the creature kind equals the hero's target kind
                    // plus 32. A negative questProgress stops counting.
                    if(creature.getKind() == this.hero.getTargetKind() + 32 && this.hero.questProgress >= 0) {
                        ++this.hero.questProgress;
                    }
                }
            }
        }
    }

    /**
     * Converts a pixel point to the exit code of its tile. The row is clamped to the last row, so
     * a probe at y 330 on a 20-row map reads row 19. The column is not clamped.
     */
    private int getExitCode(int x, int y) {
        return this.exitTiles[y >> 4 > this.mapRows - 1 ? this.mapRows - 1 : y >> 4][x >> 4];
    }

    /**
     * Puts the camera back to the last snapshot and re-scrolls both layers. Unlike placeHero and
     * stepPan, it does not call onViewMoved.
     */
    public final void restoreScroll() {
        this.cameraX = this.savedCameraX;
        this.cameraY = this.savedCameraY;
        this.groundLayer.scrollTo(-this.cameraX, -this.cameraY);
        this.topLayer.scrollTo(-this.cameraX, -this.cameraY);
    }

    /**
     * While a pan runs, only the pan and the hero update happen: no pickup collection, no layer
     * re-scroll from the hero, no exit checks. Otherwise the hero update comes first, so exits are
     * tested at the hero's new position.
     */
    public final void update() {
        if(this.panning) {
            this.stepPan();
            this.hero.updateFrame(this.hero, this, this.creatures, this.effects, this.projectiles, this.topLayer, this.sceneObjects, this.pickups, this.staticNpcs, this.dynamicNpcs);
            return;
        }

        // Saved before the hero update, so restoreScroll can return to the view this frame started
        // with.
        this.savedCameraX = this.cameraX;
        this.savedCameraY = this.cameraY;
        this.hero.updateFrame(this.hero, this, this.creatures, this.effects, this.projectiles, this.topLayer, this.sceneObjects, this.pickups, this.staticNpcs, this.dynamicNpcs);
        this.hero.collectPickups(this.animations);
        // The layers are re-scrolled after the hero update, so any camera change made during it
        // shows in this frame.
        this.groundLayer.scrollTo(-this.cameraX, -this.cameraY);
        this.topLayer.scrollTo(-this.cameraX, -this.cameraY);
        Hero player = this.hero;
        if(!GameView.tutorialMode && !GameView.battleLocked) {
            // Exit checks are skipped in tutorial mode and while GameView.battleLocked is set.
            int firstExit = 0;
            int secondExit = 0;
            int thirdExit = 0;
            int width = player.getBoxW();
            int height = player.getBoxH();
            // probe the exit layer along the edge the hero is facing
            switch(player.getDirection()) {
            case 0:
                firstExit = this.getExitCode(player.getX() + 4, player.getY() + 8);
                secondExit = this.getExitCode(player.getX() + width - 4, player.getY() + 8);
                thirdExit = this.getExitCode(player.getX() + (width >> 1), player.getY() + 8);
                break;
            case 1:
                firstExit = this.getExitCode(player.getX() + 4, player.getY() + height);
                secondExit = this.getExitCode(player.getX() + width - 4, player.getY() + height);
                thirdExit = this.getExitCode(player.getX() + (width >> 1), player.getY() + height);
                break;
            case 2:
                firstExit = this.getExitCode(player.getX(), player.getY() + 8);
                secondExit = this.getExitCode(player.getX(), player.getY() + 8);
                thirdExit = this.getExitCode(player.getX(), player.getY() + height - 4);
                break;
            case 3:
                firstExit = this.getExitCode(player.getX() + width - 4, player.getY() + 8);
                secondExit = this.getExitCode(player.getX() + width - 4, player.getY() + 8);
                thirdExit = this.getExitCode(player.getX() + width - 4, player.getY() + height - 4);
                break;
            default:
                break;
            }

            int exit;
            // The largest of the three codes is the exit taken, and 0 means none. Probes reading
            // 0, 3 and 0 give exit 3; when two different exits are touched, the higher code wins.
            if((exit = firstExit > secondExit ? (firstExit > thirdExit ? firstExit : thirdExit) : (secondExit > thirdExit ? secondExit : thirdExit)) != 0) {
                // Transition table: the current map and the exit code pick the target map and the
                // hero's tile there. Some routes instead show a message or depend on the current
                // quest id and progress.
                switch(this.currentMap) {
                case 0:
                case 56:
                    switch(exit) {
                    case 3:
                        // With quest 11 active at progress 167, this exit only shows a message and
                        // the hero stays on the map.
                        if(player.currentQuest != null && player.currentQuest.getId() == 11 && GameView.progress[0] == 167) {
                            GameView.showMessage("\u5bfb\u627e\u85cf\u5b9d\u56fe");
                            break;
                        }

                        this.loadMap(1);
                        this.placeHero(player, 12, 11);
                        break;
                    default:
                        break;
                    }
                    break;
                case 1:
                    switch(exit) {
                    case 1:
                        this.loadMap(2);
                        this.placeHero(player, 2, 17);
                        break;
                    case 4:
                        // At progress 159 this exit leads to map 56 instead of map 0. Battle is
                        // locked, a pan along row 15 begins, tutorial mode starts and progress
                        // moves on. placeHero runs after startPan, and since panning stays set,
                        // later updates carry the pan on from there.
                        if(GameView.progress[0] == 159) {
                            this.loadMap(56);
                            GameView.setBattleLocked(true);
                            this.startPan(1, 15, 7, 15);
                            this.placeHero(player, 1, 15);
                            GameView.tutorialMode = true;
                            ++GameView.progress[0];
                            break;
                        }

                        this.loadMap(0);
                        this.placeHero(player, 1, 15);
                        break;
                    default:
                        break;
                    }
                    break;
                case 2:
                    switch(exit) {
                    case 1:
                        this.loadMap(3);
                        this.placeHero(player, 2, 17);
                        break;
                    case 2:
                        this.loadMap(1);
                        this.placeHero(player, 6, 1);
                        // Coming back to map 1 with quest 2 active starts tutorial mode and
                        // advances progress.
                        if(player.currentQuest != null && player.currentQuest.getId() == 2) {
                            GameView.tutorialMode = true;
                            ++GameView.progress[0];
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                case 3:
                    switch(exit) {
                    case 2:
                        this.loadMap(2);
                        this.placeHero(player, 6, 2);
                        break;
                    case 4:
                        this.loadMap(4);
                        this.placeHero(player, 2, 2);
                        break;
                    default:
                        break;
                    }
                    break;
                case 4:
                    switch(exit) {
                    case 2:
                        this.loadMap(5);
                        this.placeHero(player, 7, 2);
                        break;
                    case 3:
                        this.loadMap(3);
                        this.placeHero(player, 12, 7);
                        break;
                    default:
                        break;
                    }
                    break;
                case 5:
                    switch(exit) {
                    case 1:
                        this.loadMap(4);
                        this.placeHero(player, 12, 17);
                        break;
                    case 3:
                        this.loadMap(6);
                        this.placeHero(player, 17, 10);
                        break;
                    default:
                        break;
                    }
                    break;
                case 6:
                    switch(exit) {
                    case 1:
                        // Map 6's exit 1 leads to map 38 only while quest 7 is active. Otherwise
                        // it shows a message.
                        if(player.currentQuest != null && player.currentQuest.getId() == 7) {
                            this.loadMap(38);
                            this.placeHero(player, 7, 17);
                            break;
                        }

                        GameView.showMessage("\u524d\u65b9\u8fc7\u4e8e\u5371\u9669\uff0c\u76ee\u524d\u7981\u6b62\u901a\u884c");
                        break;
                    case 4:
                        this.loadMap(5);
                        this.placeHero(player, 2, 16);
                        break;
                    case 5:
                        this.loadMap(7);
                        this.placeHero(player, 7, 17);
                        break;
                    default:
                        break;
                    }
                    break;
                case 7:
                    if(exit == 2) {
                        this.loadMap(6);
                        this.placeHero(player, 2, 17);
                    }
                    break;
                case 8:
                    if(exit == 4) {
                        this.loadMap(9);
                        this.placeHero(player, 1, 3);
                        break;
                    }

                    if(exit == 3) {
                        this.loadMap(12);
                        this.placeHero(player, 12, 3);
                    }
                    break;
                case 9:
                    switch(exit) {
                    case 3:
                        this.loadMap(8);
                        this.placeHero(player, 12, 3);
                        break;
                    case 4:
                        this.loadMap(10);
                        this.placeHero(player, 2, 10);
                        break;
                    default:
                        break;
                    }
                    break;
                case 10:
                    if(exit == 3) {
                        this.loadMap(9);
                        this.placeHero(player, 12, 10);
                    }
                    break;
                case 11:
                    if(exit == 2) {
                        this.loadMap(12);
                        this.placeHero(player, 5, 5);
                    }
                    break;
                case 12:
                    switch(exit) {
                    case 3:
                        this.loadMap(13);
                        this.placeHero(player, 13, 6);
                        break;
                    case 4:
                        // With quest 0 active this exit is closed; the message is shown except at
                        // progress 107. Quest 10 closes it with a different message.
                        if(player.currentQuest != null && player.currentQuest.getId() == 0) {
                            if(GameView.progress[0] != 107) {
                                GameView.showMessage("\u8bf7\u4ece\u6751\u5b50\u5de6\u65b9\u8fdb\u5165\u8bd5\u70bc\u6d1e\u7a9f\u3002");
                            }
                            break;
                        }

                        if(player.currentQuest != null && player.currentQuest.getId() == 10) {
                            GameView.showMessage("\u53bb\u627e\u6751\u957f");
                            break;
                        }

                        this.loadMap(8);
                        this.placeHero(player, 2, 13);
                        break;
                    case 5:
                        this.loadMap(11);
                        // With quest 10 active, entering map 11 starts a pan from tile (7, 18) to
                        // (7, 11), turns on tutorial mode and sets progress to 107.
                        if(player.currentQuest != null && player.currentQuest.getId() == 10) {
                            this.startPan(7, 18, 7, 11);
                            GameView.tutorialMode = true;
                            this.placeHero(player, 7, 18);
                            GameView.progress[0] = 107;
                            break;
                        }

                        this.placeHero(player, 7, 17);
                        break;
                    default:
                        break;
                    }
                    break;
                case 13:
                    switch(exit) {
                    case 1:
                        this.loadMap(14);
                        this.placeHero(player, 7, 17);
                        break;
                    case 3:
                        this.loadMap(15);
                        this.placeHero(player, 12, 7);
                        break;
                    case 4:
                        this.loadMap(12);
                        this.placeHero(player, 2, 11);
                        break;
                    default:
                        break;
                    }
                    break;
                case 14:
                    if(exit == 2) {
                        this.loadMap(13);
                        this.placeHero(player, 7, 2);
                    }
                    break;
                case 15:
                    switch(exit) {
                    case 3:
                        this.loadMap(16);
                        this.placeHero(player, 12, 6);
                        break;
                    case 4:
                        this.loadMap(13);
                        this.placeHero(player, 2, 16);
                        break;
                    default:
                        break;
                    }
                    break;
                case 16:
                    switch(exit) {
                    case 3:
                        this.loadMap(17);
                        this.placeHero(player, 12, 6);
                        break;
                    case 4:
                        this.loadMap(15);
                        this.placeHero(player, 2, 16);
                        break;
                    default:
                        break;
                    }
                    break;
                case 17:
                    switch(exit) {
                    case 2:
                        this.loadMap(18);
                        // loadMap(18) has already run, so it saw progress[3] before this increment
                        // when choosing map 18's creature.
                        if(GameView.progress[0] == 104) {
                            GameView.setBattleLocked(true);
                            this.placeHero(player, 7, 1);
                            GameView.tutorialMode = true;
                            ++GameView.progress[3];
                            GameView.dangerFlag = false;
                            break;
                        }

                        this.placeHero(player, 7, 1);
                        break;
                    case 4:
                        this.loadMap(16);
                        this.placeHero(player, 2, 16);
                        break;
                    default:
                        break;
                    }
                    break;
                case 18:
                    // Map 18 can only be left while quest 10 is active.
                    if(exit == 1 && player.currentQuest != null && player.currentQuest.getId() == 10) {
                        this.loadMap(17);
                        this.placeHero(player, 4, 17);
                    }
                    break;
                default:
                    break;
                }

                // Printed for any nonzero exit, including ones that only showed a message.
                System.out.println(this.currentMap);
            }
        }
    }

    public final int getScrollX() {
        return this.cameraX;
    }

    public final int getScrollY() {
        return this.cameraY;
    }

    public final void setScrollX(int x) {
        // Horizontal camera moves are ignored while GameView is locked. setScrollY has no such
        // check.
        if(GameView.isLocked()) {
            return;
        }

        this.cameraX = x;
    }

    public final void setScrollY(int y) {
        this.cameraY = y;
    }

    /**
     * Checks arrival first, so the call that finds the target clears panning, and it still
     * re-centres the camera. Starts and targets come from tile coordinates, so they are multiples
     * of 16 and 4 px steps land on them exactly. A pan from tile row 14 to row 9 moves y from 224
     * to 144 in 20 steps.
     */
    private void stepPan() {
        if(this.panX == this.panTargetX && this.panY == this.panTargetY) {
            this.panning = false;
        } else {
            this.panning = true;
            if(this.panX < this.panTargetX) {
                this.panX += 4;
            } else if(this.panX > this.panTargetX) {
                this.panX -= 4;
            }

            if(this.panY > this.panTargetY) {
                this.panY -= 4;
            } else if(this.panY < this.panTargetY) {
                this.panY += 4;
            }
        }

        // Centres and clamps the camera on the pan point in the same way placeHero does for the
        // hero.
        int mapWidth = this.mapCols << 4;
        int mapHeight = this.mapRows << 4;
        int x = this.panX - 64;
        int y = this.panY - 80;
        if(x < 0) {
            x = 0;
        }

        if(y < 0) {
            y = 0;
        }

        if(x + 128 > mapWidth) {
            x = mapWidth - 128;
        }

        if(y + 160 > mapHeight) {
            y = mapHeight - 160;
        }

        this.cameraX = x;
        this.cameraY = y;
        this.groundLayer.scrollTo(-this.cameraX, -this.cameraY);
        this.topLayer.scrollTo(-this.cameraX, -this.cameraY);
        // The snapshot follows the pan, so restoreScroll during a pan keeps the current view.
        this.savedCameraX = this.cameraX;
        this.savedCameraY = this.cameraY;
        this.gameView.onViewMoved();
    }

    /**
     * Tile coordinates are turned into pixels, and the first step runs at once, so the camera
     * jumps to the start point during this call.
     */
    public final void startPan(int fromCol, int fromRow, int toCol, int toRow) {
        this.panning = true;
        this.panX = fromCol << 4;
        this.panY = fromRow << 4;
        this.panTargetX = toCol << 4;
        this.panTargetY = toRow << 4;
        this.stepPan();
    }

    /**
     * Reports 0 while GameView is inactive. getPixelWidth has no such check.
     */
    public final int getPixelHeight() {
        if(GameView.isInactive()) {
            return 0;
        }

        return this.mapRows << 4;
    }

    public final int getPixelWidth() {
        return this.mapCols << 4;
    }

    /**
     * The lists and tileImages must exist before loadMap, which clears and fills them. A restored
     * save reloads the saved map with the camera that load set, and does not place the hero. A new
     * game opens map 0 with the hero at tile (7, 9), pans up from row 14 and locks battle.
     */
    public MapScene(Hero hero, GameView view) {
        this.hero = hero;
        this.gameView = view;
        this.sceneObjects = new Vector(10, 2);
        this.staticNpcs = new Vector(10, 2);
        this.pickups = new Vector(4, 1);
        this.projectiles = new Vector(10, 5);
        this.creatures = new Vector(10, 2);
        this.effects = new Vector(5, 1);
        this.dynamicNpcs = new Vector(10, 5);
        this.animations = new Vector(5, 2);
        this.tileImages = new Image[77];
        this.starImage = GraphicsUtil.loadImage("/obj/star");
        if(this.load(GameView.hasSave)) {
            this.loadMap(this.currentMap);
        } else {
            this.loadMap(0);
            this.placeHero(hero, 7, 9);
            this.startPan(7, 14, 7, 9);
            GameView.setBattleLocked(true);
        }

        System.out.println("map single");
    }

    /**
     * Writes the map state to record 2 of store "bx". Any failure is only printed.
     */
    public final void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("bx", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record layout: two ints for the camera, one byte for the map id and two booleans for
            // the box flags, 11 bytes in total. load reads it back in the same order.
            out.writeInt(this.cameraX);
            out.writeInt(this.cameraY);
            out.writeByte(this.currentMap);
            out.writeBoolean(this.sourceBoxTaken);
            out.writeBoolean(this.finalBoxTaken);
            byte[] record = bytes.toByteArray();
            // With fewer than two records the data is appended. In a store whose one record has id
            // 1, the appended record gets id 2, the id load reads.
            if(store.getNumRecords() < 2) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(2, record, 0, record.length);
            }

            bytes.close();
            out.close();
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save map rms error");
        }
    }

    /**
     * Returns false, leaving the fields untouched, when GameView is locked, when there is no save
     * or when the store is empty. Otherwise it reads record 2 in save's order and returns true;
     * any read error gives false.
     */
    private boolean load(boolean hasSave) {
        if(GameView.isLocked()) {
            return false;
        } else if(!hasSave) {
            return false;
        } else {
            RecordStore store = null;
            try {
                if((store = RecordStore.openRecordStore("bx", true)).getNumRecords() == 0) {
                    return false;
                }

                byte[] record = store.getRecord(2);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                // The snapshot is set along with the camera, so restoreScroll returns to the
                // loaded view.
                this.savedCameraX = this.cameraX = in.readInt();
                this.savedCameraY = this.cameraY = in.readInt();
                this.currentMap = in.readByte();
                this.sourceBoxTaken = in.readBoolean();
                this.finalBoxTaken = in.readBoolean();
                bytes.close();
                in.close();
                return true;
            } catch (Exception e) {
                System.out.println("load map rms error");
                return false;
            } finally {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
