import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every moving or standing thing in a level: the player on foot or at the wheel, pedestrians,
 * NPCs, parked, traffic and racing cars, pickups and one-shot effects.
 *
 * Units: x, y, z, velocities, speed and stats[2..8] are map pixels in 8.8 fixed point; timers
 * count 100 per update. Facing (attributes[1]) has 16 steps counter-clockwise on screen: 0 east,
 * 4 north, 8 west, 12 south.
 *
 * Table layouts (the /e tables are free for Actor to define):
 * animTable    short per (pose, facing), people first, vehicles from 64:
 *              animTable[(vehicle ? 64 : 0) + pose * 16 + facing] = offset | flip << 8, where the
 *              animation is frameset * 16 + offset. Without a row: people use pose * 4 + quadrant,
 *              vehicles use the facing itself. Poses: 0 idle, 1 move, 2 attack, 3 fall/dead.
 * boundsTable  4 shorts per kind: width, height, anchor x, anchor y in pixels (box measured
 *              facing east; vehicles turn it and keep it centred).
 * typeTable    byte per kind: 1 = vehicle body, 2 = leaves a body, 4 = explodes when destroyed.
 * paramTable   3 ints per kind (speed, weight, hp) for init arguments of -1, then from index 36
 *              4 ints per vehicle model (hp, top speed, acceleration, weight) for typeStats.
 * scriptTable  one row per script: op, argument pairs (see runScript).
 * waypointTable one row per script: x, y pairs in map pixels, the targets of script moves.
 */
final class Actor {
    // Loaded by GameCanvas from "/e".
    static short[] animTable;
    static short[] boundsTable;
    static int[] paramTable;
    static byte[] typeTable;
    static short[][] scriptTable;
    static short[][] waypointTable;
    static Image markerImage;

    // Unit vectors of the 16 facings in 8.8: cos and -sin of facing * 22.5 degrees.
    static final int[] directionTable = {
        256, 0, 237, -98, 181, -181, 98, -237, 0, -256, -98, -237, -181, -181, -237, -98,
        -256, 0, -237, 98, -181, 181, -98, 237, 0, 256, 98, 237, 181, 181, 237, 98
    };
    // Per vehicle model, laid out like stats: [0] hp, [6] top speed, [7] acceleration, [8] weight.
    static short[][] typeStats = { { 40, 40, 0, 0, 0, 0, 4096, 3300, 500, 0 } };
    static final int[] hitBoxX = new int[3];
    static final int[] hitBoxY = new int[3];
    static int hitBoxWidth;
    static int hitBoxHeight;
    static int spawnCount;
    static int viewMode;
    static int activeIndex = -1;
    static int currentType;
    static int targetDirection = -1;
    static boolean accelerating;
    static boolean braking;
    static boolean reversing;
    static boolean drifting;
    static boolean actionRequested;
    static boolean cameraLocked;

    private static final int POSE_IDLE = 0;
    private static final int POSE_MOVE = 1;
    private static final int POSE_ATTACK = 2;
    private static final int POSE_FALL = 3;

    private static final int[] box = new int[4];

    Actor next;
    Sprite sprite;
    int x;
    int y;
    int z;
    int velocityX;
    int velocityY;
    int speed;
    int stateFlags;
    int tag = -1;
    int timer;
    int charge;
    int jumpPower;
    int jumpFrame;
    int angle;
    boolean hardMode;
    boolean needsRedraw;
    boolean awake = true;
    final byte[] attributes = new byte[19];
    final short[] stats = new short[10];

    private int frameset;
    private byte layer = -1;
    private int pose;
    private int anim;
    private int animFrame;
    private int animTick;
    private int flip;
    private boolean animEnded;
    private int moveState;
    private int steering;
    private int actionTimer;
    private int deadTime;
    private boolean expired;
    private int behavior;
    private Actor target;
    private int behaviorTimer;
    // How long an AI car has stood behind something; past 1500 it drives through it.
    private int waitTime;
    private int status;
    private int statusTimer;
    private int itemCount;
    // Walker path (effectLayer) and the map origin of its block.
    private int pathId = -1;
    private int pathPoint;
    private int pathBaseX;
    private int pathBaseY;
    // Road node the car drives to, and the side it arrives from.
    private int routeBlock = -1;
    private int routeNode;
    private int routeFrom;
    // Script move target.
    private boolean goalActive;
    private int goalX;
    private int goalY;
    private int scriptWait;
    private boolean scriptRunning;
    // The last step moveBy took, so a collision can take it back.
    private int lastDX;
    private int lastDY;
    private long updatedFrame = -1;

    // ---------------------------------------------------------------- lifecycle

    static void prepareAll() {
        spawnCount = 0;
        targetDirection = -1;
        activeIndex = -1;
        currentType = 0;
        accelerating = false;
        braking = false;
        reversing = false;
        drifting = false;
        actionRequested = false;
        cameraLocked = false;
        // typeStats is built here from paramTable's vehicle rows; one default row otherwise.
        int models = paramTable == null ? 0 : (paramTable.length - 36) / 4;
        if (models <= 0) {
            typeStats = new short[1][10];
            typeStats[0][0] = 40;
            typeStats[0][6] = 4096;
            typeStats[0][7] = 3300;
            typeStats[0][8] = 500;
        } else {
            typeStats = new short[models][10];
            for (int m = 0; m < models; m++) {
                typeStats[m][0] = (short) paramTable[36 + m * 4];
                typeStats[m][6] = (short) paramTable[36 + m * 4 + 1];
                typeStats[m][7] = (short) paramTable[36 + m * 4 + 2];
                typeStats[m][8] = (short) paramTable[36 + m * 4 + 3];
            }
        }
        typeStats[0][1] = typeStats[0][0];
    }

    static void releaseAll() {
        scriptTable = null;
        waypointTable = null;
        spawnCount = 0;
        targetDirection = -1;
        actionRequested = false;
        cameraLocked = false;
    }

    void init(byte kind, int px, int py, Sprite spr, int anim, byte layer, int flags) {
        init(kind, px, py, spr, anim, layer, flags, -1, -1, -1, -1);
    }

    void init(byte kind, int px, int py, Sprite spr, int anim, byte layer, int flags, int speed, int weight, int hp,
            int script) {
        // A re-used actor leaves its old draw slot first; freeActorSlot ignores list -1 and slot 0.
        if (attributes[10] >= 0 && attributes[9] != 0)
            GameCanvas.freeActorSlot(attributes[10], attributes[9]);
        // attributes[14] (the model) may be set before init (GameCanvas.spawnTraffic).
        byte model = attributes[14];
        for (int i = 0; i < attributes.length; i++)
            attributes[i] = 0;
        for (int i = 0; i < stats.length; i++)
            stats[i] = 0;
        attributes[0] = kind;
        attributes[2] = (byte) script;
        attributes[8] = -1;
        attributes[10] = -1;
        attributes[14] = model;
        x = px << 8;
        y = py << 8;
        z = 0;
        velocityX = 0;
        velocityY = 0;
        this.speed = 0;
        angle = 256 << 8;
        stateFlags = flags;
        tag = -1;
        timer = 0;
        charge = 0;
        jumpPower = 0;
        jumpFrame = 0;
        awake = true;
        needsRedraw = false;
        sprite = spr;
        frameset = anim;
        this.layer = layer;
        pose = POSE_IDLE;
        moveState = 0;
        steering = 0;
        waitTime = 0;
        actionTimer = 0;
        deadTime = 0;
        expired = false;
        behavior = 0;
        target = null;
        status = 0;
        itemCount = 0;
        pathId = -1;
        routeBlock = -1;
        goalActive = false;
        scriptRunning = false;
        if (kind == 2) {
            // Items: the low byte is the event (and the animation), the high byte the amount.
            attributes[12] = (byte) anim;
            stats[9] = (short) (anim >> 8 & 0xff);
            frameset = anim & 0xff;
        }
        if (isVehicle()) {
            short[] row = typeStats[model >= 0 && model < typeStats.length ? model : 0];
            stats[6] = row[6];
            stats[7] = (short) (speed == -1 ? row[7] : speed);
            stats[8] = (short) (weight == -1 ? row[8] : weight);
            hp = hp == -1 ? row[0] : hp;
        } else {
            stats[7] = (short) (speed == -1 ? defaultParam(kind, 0, 768) : speed);
            stats[8] = (short) (weight == -1 ? defaultParam(kind, 1, 256) : weight);
            hp = hp == -1 ? defaultParam(kind, 2, 40) : hp;
        }
        stats[0] = (short) hp;
        stats[1] = (short) hp;
        updateBox();
        // Height of the health bar above the position (drawActorBar); items keep it for the price.
        if (kind != 2)
            stats[9] = stats[3];
        if (layer >= 0) {
            attributes[10] = layer;
            attributes[9] = GameCanvas.addActorToList(layer, this);
        }
        refreshAnimation();
    }

    private static int defaultParam(int kind, int column, int fallback) {
        if (paramTable == null || kind * 3 + column >= paramTable.length)
            return fallback;
        return paramTable[kind * 3 + column];
    }

    int sortKey() {
        return y;
    }

    // ---------------------------------------------------------------- map, paths

    static int waypointX(int cell, int node) {
        return GameCanvas.pathNodes[cell][node * 7] << 8;
    }

    static int waypointY(int cell, int node) {
        return GameCanvas.pathNodes[cell][node * 7 + 1] << 8;
    }

    // The link of exit dir: neighbour block in the high byte, node in the low byte, -1 when none.
    static short waypointLink(int cell, int node, int dir) {
        int links = GameCanvas.pathNodes[cell][node * 7 + 5 + (dir >> 1)];
        return (short) ((dir & 1) == 0 ? links >> 16 : links);
    }

    // Lane offsets: words 3 and 4 pack (x, y) byte pairs for sides 0, 1 and 2, 3, stored + 128.
    private static int laneX(int block, int node, int dir) {
        int lanes = GameCanvas.pathNodes[block][node * 7 + 3 + (dir >> 1)];
        switch (dir) {
            case 0:
                return (lanes >> 16 & 0xff) - 128;
            case 1:
                return (lanes & 0xff) - 128;
            case 2:
                return (lanes >>> 24) - 128;
            default:
                return (lanes >> 8 & 0xff) - 128;
        }
    }

    private static int laneY(int block, int node, int dir) {
        int lanes = GameCanvas.pathNodes[block][node * 7 + 3 + (dir >> 1)];
        switch (dir) {
            case 0:
                return (lanes >>> 24) - 128;
            case 1:
                return (lanes >> 8 & 0xff) - 128;
            case 2:
                return (lanes >> 16 & 0xff) - 128;
            default:
                return (lanes & 0xff) - 128;
        }
    }

    // The lane argument is always 0 at the call sites: the lane stored for the side is used.
    static int cellCenterX(int block, int node, int dir, int lane) {
        return GameCanvas.pathNodes[block][node * 7] + laneX(block, node, dir) << 8;
    }

    static int cellCenterY(int block, int node, int dir, int lane) {
        return GameCanvas.pathNodes[block][node * 7 + 1] + laneY(block, node, dir) << 8;
    }

    // Walker path points: 5 shorts each (x, y inside the block, next point, previous point, spare).
    static int pathOffsetX(int block, int point) {
        return GameCanvas.effectLayer[block][point * 5] << 8;
    }

    static int pathOffsetY(int block, int point) {
        return GameCanvas.effectLayer[block][point * 5 + 1] << 8;
    }

    void placeOnCell(int block, int node, int dir) {
        x = cellCenterX(block, node, dir, 0);
        y = cellCenterY(block, node, dir, 0);
    }

    // The car drives to node from the side dir; at the node it picks another exit.
    void setRoute(int block, int node, int dir) {
        if (block < 0 || node < 0 || GameCanvas.pathNodes == null || GameCanvas.pathNodes[block] == null) {
            routeBlock = -1;
            return;
        }
        routeBlock = block;
        routeNode = node;
        routeFrom = dir;
    }

    // No road node: the car keeps its place and facing.
    void clearRoute(int block, int node) {
        routeBlock = -1;
    }

    void setPath(int path, int point) {
        pathId = path;
        pathPoint = point;
        // The walker stands at its point plus a few pixels of jitter; 8 px keeps the block origin.
        int cell = GameCanvas.cellIndexAt(x - pathOffsetX(path, point) + 2048, y - pathOffsetY(path, point) + 2048);
        pathBaseX = GameCanvas.cellXOf(cell) << 8;
        pathBaseY = GameCanvas.cellYOf(cell) << 8;
    }

    // Traffic starts at its cruising speed (half the top speed) scaled by the frame step.
    void setCruiseSpeed(int step) {
        speed = (stats[6] >> 1) * step / 100;
    }

    // ---------------------------------------------------------------- movement

    void update() {
        // The player is updated both by its slot ring and by GameCanvas's control; once a frame.
        if (updatedFrame == GameCanvas.paintCount)
            return;
        updatedFrame = GameCanvas.paintCount;
        timer += 100;
        statusTimer += 100;
        if (actionTimer > 0)
            actionTimer -= 100;
        byte kind = attributes[0];
        if (stats[0] <= 0 && kind != 1 && kind != 2) {
            updateDead();
        } else if ((stateFlags & 0x400) != 0 && !isVehicle()) {
            tumble();
        } else {
            // The level script may hand a script to an actor and mark it not awake (GameCanvas).
            if (!awake && !scriptRunning)
                loadScript();
            if (scriptRunning)
                runScript();
            switch (kind) {
                case 2:
                    // One-shot effects (layer 2) go once their animation has played.
                    if (layer == 2 && animEnded)
                        expired = true;
                    break;
                case 4:
                    if (this == GameCanvas.player)
                        drivePlayer();
                    else
                        coast();
                    break;
                case 5:
                    walkPlayer();
                    break;
                case 6:
                    coast();
                    break;
                case 7:
                    driveAI();
                    break;
                case 9:
                case 11:
                    walkAI();
                    break;
                default:
                    break;
            }
        }
        animate();
    }

    private void updateDead() {
        deadTime += 100;
        velocityX = velocityX * 3 / 4;
        velocityY = velocityY * 3 / 4;
        speed = 0;
        moveBy(velocityX, velocityY);
        fall();
        // Bodies stay a while, then leave once off screen; the player is left to GameCanvas.
        if (this != GameCanvas.player && deadTime > 6000 && !GameCanvas.isVisible(this))
            expired = true;
    }

    // Knocked back by a blast: fly with the push, then get up when it has died down.
    private void tumble() {
        if (z == 0 && jumpPower == 0 && jumpFrame == 0)
            jumpPower = Math.min(1536, (Math.abs(velocityX) + Math.abs(velocityY)) >> 2);
        jumpFrame++;
        moveBy(velocityX, velocityY);
        velocityX = velocityX * 3 / 4;
        velocityY = velocityY * 3 / 4;
        fall();
        setPose(POSE_FALL);
        if (z == 0 && Math.abs(velocityX) < 64 && Math.abs(velocityY) < 64) {
            velocityX = 0;
            velocityY = 0;
            jumpFrame = 0;
            stateFlags &= ~0x400;
            setPose(POSE_IDLE);
        }
    }

    private void fall() {
        if (z > 0 || jumpPower != 0) {
            z += jumpPower;
            jumpPower -= 128;
            if (z <= 0) {
                z = 0;
                jumpPower = 0;
            }
        }
    }

    private void walkPlayer() {
        // A chase (flag 0x2000000) runs at the walker the player means to punch.
        if ((stateFlags & 0x2000000) != 0 && GameCanvas.chaseSprite != null) {
            faceTowards(GameCanvas.chaseSprite);
            moveState = 1;
        }
        if (moveState != 0) {
            velocityX = directionTable[attributes[1] << 1] * stats[7] >> 8;
            velocityY = directionTable[(attributes[1] << 1) + 1] * stats[7] >> 8;
            moveBy(velocityX, velocityY);
        } else {
            velocityX = 0;
            velocityY = 0;
        }
        if (actionTimer <= 0)
            setPose(moveState != 0 ? POSE_MOVE : POSE_IDLE);
    }

    // The player's car: throttle comes from accelerate(), turning from steer().
    private void drivePlayer() {
        // The model is set after init (attributes[14]); the speedometer reads currentType.
        currentType = attributes[14] >= 0 && attributes[14] < typeStats.length ? attributes[14] : 0;
        stats[6] = typeStats[currentType][6];
        int top = stats[6];
        if (!accelerating && !braking && !reversing)
            speed = approach(speed, 0, stats[7] >> 5);
        drifting = steering != 0 && Math.abs(speed) > top * 3 / 4;
        if (steering != 0 && speed != 0) {
            attributes[17]++;
            setFacing(attributes[1] - steering & 15);
        }
        int oldX = x;
        int oldY = y;
        int impact = Math.abs(speed);
        if (driveForward(true) && impact > top / 2) {
            // A hard crash knocks the car a notch aside; GameCanvas turns it back.
            targetDirection = attributes[1];
            setFacing(attributes[1] + (GameCanvas.randomRange(0, 2) == 0 ? 1 : -1) & 15);
            hurt(impact >> 9, null, false);
        }
        if (drifting)
            GameCanvas.drawStreak(oldX, oldY, x, y, 2, 0x303030);
    }

    // A car nobody drives rolls out its speed and any push.
    private void coast() {
        speed = approach(speed, 0, 128);
        if (speed != 0) {
            driveForward(false);
        } else {
            velocityX = velocityX * 3 / 4;
            velocityY = velocityY * 3 / 4;
            moveBy(velocityX, velocityY);
        }
    }

    // Moves along the facing at speed. Returns true when the map or another car stopped it.
    private boolean driveForward(boolean player) {
        velocityX = directionTable[attributes[1] << 1] * speed >> 8;
        velocityY = directionTable[(attributes[1] << 1) + 1] * speed >> 8;
        boolean blocked = moveBy(velocityX, velocityY);
        Actor other = collider(3);
        if (other != null) {
            // As with tiles, a car that already overlapped the one it touches may move off it.
            x -= lastDX;
            y -= lastDY;
            if (collidesWith(other) || waitTime > 1500)
                other = null;
            x += lastDX;
            y += lastDY;
        }
        if (other != null) {
            undoMove();
            if (player)
                other.damage(Math.abs(speed) >> 9);
            blocked = true;
        }
        if (player && speed != 0) {
            // People in the way are knocked aside.
            for (Actor a = GameCanvas.actorLists[2]; a != null; a = a.next) {
                if (a != this && a.stats[0] > 0 && collidesWith(a)) {
                    a.velocityX += velocityX;
                    a.velocityY += velocityY;
                    a.stateFlags |= 0x400;
                    a.performAction(6 | (Math.abs(speed) >> 8) + 5 << 8, this);
                }
            }
        }
        // An AI car that grazes a wall slides along it; a head-on stop bounces it back.
        if (blocked && (player || lastDX == 0 && lastDY == 0)) {
            speed = -speed / 4;
            velocityX = 0;
            velocityY = 0;
        }
        return blocked;
    }

    private void undoMove() {
        x -= lastDX;
        y -= lastDY;
        lastDX = 0;
        lastDY = 0;
    }

    // Moves axis by axis; a step into a solid tile is taken back, unless it started inside one.
    private boolean moveBy(int dx, int dy) {
        boolean blocked = false;
        lastDX = 0;
        lastDY = 0;
        if (dx != 0) {
            boolean was = isBlocked(false);
            x += dx;
            if (!was && isBlocked(false)) {
                x -= dx;
                blocked = true;
            } else {
                lastDX = dx;
            }
        }
        if (dy != 0) {
            boolean was = isBlocked(false);
            y += dy;
            if (!was && isBlocked(false)) {
                y -= dy;
                blocked = true;
            } else {
                lastDY = dy;
            }
        }
        return blocked;
    }

    private static int approach(int value, int goal, int step) {
        if (value < goal)
            return Math.min(goal, value + step);
        return Math.max(goal, value - step);
    }

    // Traffic follows road nodes, racers their route, scripted cars their waypoints.
    private void driveAI() {
        int cruise = stats[6] >> 1;
        int tx;
        int ty;
        if (GameCanvas.raceActive && attributes[2] >= 0 && GameCanvas.raceRoutes != null) {
            byte[] route = GameCanvas.raceRoutes[attributes[2]];
            if (attributes[16] >= route.length) {
                speed = approach(speed, 0, stats[7] >> 4);
                driveForward(false);
                return;
            }
            int a = route[attributes[16] + 1];
            int b = route[attributes[16] + 2];
            tx = GameCanvas.zonePlaceX(a, b) + (GameCanvas.zonePlaceWidth(a, b) << 7);
            ty = GameCanvas.zonePlaceY(a, b) + (GameCanvas.zonePlaceHeight(a, b) << 7);
            cruise = stats[6];
            if (distance(tx, ty) < 24 * 24) {
                attributes[16] += route[attributes[16]] + 1;
                GameCanvas.updateProgress(this);
            }
        } else if (goalActive) {
            tx = goalX;
            ty = goalY;
            if (distance(tx, ty) < 16 * 16)
                goalActive = false;
        } else if (routeBlock >= 0) {
            tx = cellCenterX(routeBlock, routeNode, routeFrom, 0);
            ty = cellCenterY(routeBlock, routeNode, routeFrom, 0);
            if (distance(tx, ty) <= Math.max(64, (speed >> 8) * (speed >> 8)))
                nextNode();
        } else {
            tx = x + (directionTable[attributes[1] << 1] << 4);
            ty = y + (directionTable[(attributes[1] << 1) + 1] << 4);
        }
        if (behavior == 9) {
            cruise = stats[6];
            if ((behaviorTimer -= 100) <= 0)
                behavior = 0;
        }
        int want = facingTo(tx - x, ty - y);
        if (want != attributes[1])
            setFacing(attributes[1] + turnSign(attributes[1], want) & 15);
        // Slow for bends and stop behind anything in the way.
        if (want != attributes[1])
            cruise = cruise * 2 / 3;
        // Two cars that stop for each other would stand for ever, so one kept waiting drives
        // through what is in its way until it is clear of it.
        if (waitTime > 1500) {
            if (collider(3) == null && !blockedAhead())
                waitTime = 0;
        } else if (blockedAhead()) {
            cruise = 0;
            waitTime += 100;
        } else {
            waitTime = 0;
        }
        speed = approach(speed, cruise, stats[7] >> 4);
        driveForward(false);
    }

    // Picks an exit of the reached node other than the one it came in by, and heads for its link.
    private void nextNode() {
        int exits = GameCanvas.pathNodes[routeBlock][routeNode * 7 + 2];
        int start = GameCanvas.randomRange(0, 4);
        int exit = -1;
        for (int i = 0; i < 4; i++) {
            int e = start + i & 3;
            if (e != routeFrom && (exits & 1 << (e << 1)) != 0 && waypointLink(routeBlock, routeNode, e) >= 0) {
                exit = e;
                break;
            }
        }
        if (exit < 0)
            exit = routeFrom;
        short link = waypointLink(routeBlock, routeNode, exit);
        if (link < 0) {
            routeBlock = -1;
            return;
        }
        routeBlock = link >> 8 & 0xff;
        routeNode = link & 0xff;
        routeFrom = exit ^ 2;
        if (GameCanvas.pathNodes[routeBlock] == null)
            routeBlock = -1;
    }

    private boolean blockedAhead() {
        int ax = directionTable[attributes[1] << 1] * 24;
        int ay = directionTable[(attributes[1] << 1) + 1] * 24;
        x += ax;
        y += ay;
        boolean hit = collider(3) != null || GameCanvas.player != this && collidesWith(GameCanvas.player)
                || collider(2) != null;
        x -= ax;
        y -= ay;
        return hit;
    }

    // The first live actor of list that overlaps this one.
    private Actor collider(int list) {
        for (Actor a = GameCanvas.actorLists[list]; a != null; a = a.next) {
            if (a != this && !a.expired && collidesWith(a))
                return a;
        }
        return null;
    }

    private static int turnSign(int from, int to) {
        int diff = to - from & 15;
        if (diff == 0)
            return 0;
        return diff <= 8 ? 1 : -1;
    }

    // Facing from a vector in map units (y grows down the screen).
    private static int facingTo(int dx, int dy) {
        return GameCanvas.angleOf(dx >> 8, -dy >> 8) + 8 >> 4 & 15;
    }

    private void walkAI() {
        int walk = stats[7];
        int tx = x;
        int ty = y;
        boolean moving = false;
        // Police (flag 0x20) hunt the player while he is wanted, and let him be once he is not.
        if ((stateFlags & 0x20) != 0 && attributes[0] == 9) {
            if (GameCanvas.wantedLevel > 0 && (behavior != 7 || target != GameCanvas.player))
                setBehavior(7, GameCanvas.player);
            else if (GameCanvas.wantedLevel == 0 && behavior == 7 && target == GameCanvas.player)
                setBehavior(0, null);
        }
        if (goalActive) {
            tx = goalX;
            ty = goalY;
            moving = true;
        } else if (behavior == 2 && target != null) {
            // Followers keep about 24 px from whoever they follow.
            if (distanceTo(target) > 24 * 24) {
                tx = target.x;
                ty = target.y;
                moving = true;
                if (distanceTo(target) > 80 * 80)
                    walk = walk * 3 / 2;
            }
        } else if ((behavior == 3 || behavior == 7) && target != null) {
            if (target.isInactive()) {
                setBehavior(0, null);
            } else {
                // At wanted level 1 the police come to arrest, not to shoot (GameCanvas busts).
                boolean arrest = (stateFlags & 0x20) != 0 && GameCanvas.wantedLevel == 1 && target == GameCanvas.player;
                int range = attributes[3] > 0 && !arrest ? 140 : 14;
                if (distanceTo(target) > range * range
                        || (attributes[3] == 0 || arrest) && !GameCanvas.isWithinReach(this, target, 15, 3)) {
                    tx = target.x;
                    ty = target.y;
                    moving = true;
                } else {
                    faceTowards(target);
                    int reload = attributes[3] > 0 ? 1200 : 800;
                    if (hardMode)
                        reload = reload * 2 / 3;
                    if (timer >= reload && !arrest) {
                        timer = 0;
                        performAction(4, target);
                    }
                }
            }
        } else if (behavior == 9 && target != null) {
            tx = x + (x - target.x);
            ty = y + (y - target.y);
            moving = true;
            walk = walk * 3 / 2;
            if ((behaviorTimer -= 100) <= 0)
                setBehavior(0, null);
        } else if (pathId >= 0 && GameCanvas.effectLayer[pathId] != null) {
            tx = pathOffsetX(pathId, pathPoint) + pathBaseX;
            ty = pathOffsetY(pathId, pathPoint) + pathBaseY;
            moving = true;
        } else if (attributes[0] == 11 && GameCanvas.player != null && distanceTo(GameCanvas.player) < 60 * 60) {
            faceTowards(GameCanvas.player);
        }
        if (moving && actionTimer <= 0) {
            if (walkTo(tx, ty, walk)) {
                if (goalActive)
                    goalActive = false;
                else if (behavior == 0 && pathId >= 0)
                    nextPathPoint();
            }
        } else {
            velocityX = 0;
            velocityY = 0;
            moveState = 0;
        }
        if (actionTimer <= 0)
            setPose(moveState != 0 ? POSE_MOVE : POSE_IDLE);
    }

    // Walks towards a point; true once it is reached.
    private boolean walkTo(int tx, int ty, int step) {
        int dx = tx - x;
        int dy = ty - y;
        int dist = GameCanvas.sqrt((dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8));
        if (dist << 8 <= step) {
            moveBy(dx, dy);
            velocityX = 0;
            velocityY = 0;
            moveState = 0;
            return true;
        }
        setFacing(facingTo(dx, dy));
        velocityX = dx / dist * step >> 8;
        velocityY = dy / dist * step >> 8;
        moveState = 1;
        if (moveBy(velocityX, velocityY) && lastDX == 0 && lastDY == 0) {
            // Stuck against a wall: give up this point.
            moveState = 0;
            return true;
        }
        return false;
    }

    private void nextPathPoint() {
        short[] points = GameCanvas.effectLayer[pathId];
        int count = points.length / 5;
        int next = points[pathPoint * 5 + 2];
        int previous = points[pathPoint * 5 + 3];
        if (previous >= 0 && previous < count && (next < 0 || next >= count || GameCanvas.randomRange(0, 4) == 0))
            next = previous;
        if (next < 0 || next >= count)
            next = GameCanvas.randomRange(0, count);
        pathPoint = next;
    }

    void reset() {
        velocityX = 0;
        velocityY = 0;
        speed = 0;
        z = 0;
        jumpPower = 0;
        jumpFrame = 0;
        moveState = 0;
        steering = 0;
        actionTimer = 0;
        attributes[17] = 0;
        if (stats[0] > 0)
            pose = POSE_IDLE;
        updateBox();
        refreshAnimation();
    }

    // Picks the animation for the pose and facing; a change restarts it.
    void refreshAnimation() {
        angle = 256 - (attributes[1] << 4) << 8;
        int a;
        int f = 0;
        if (attributes[0] == 2) {
            a = frameset;
        } else {
            int offset;
            int row = (isVehicle() ? 64 : 0) + pose * 16;
            if (animTable != null && row + 15 < animTable.length) {
                offset = animTable[row + attributes[1]] & 0xff;
                f = animTable[row + attributes[1]] >> 8 & 3;
            } else if (isVehicle()) {
                offset = attributes[1];
            } else {
                offset = pose * 4 + getDirection();
            }
            a = (frameset << 4) + offset;
        }
        if (sprite != null) {
            int count = sprite.getAnimationCount();
            if (a >= count)
                a = frameset << 4 < count ? frameset << 4 : 0;
        }
        if (a != anim || f != flip) {
            anim = a;
            flip = f;
            animFrame = 0;
            animTick = 0;
            animEnded = false;
        }
        updateBox();
    }

    private void animate() {
        if (sprite == null || anim < 0)
            return;
        int duration = sprite.getFrameDuration(anim, animFrame);
        if (duration <= 0)
            return;
        if (++animTick >= duration) {
            animTick = 0;
            if (animFrame + 1 < sprite.getFrameCount(anim)) {
                animFrame++;
            } else {
                animEnded = true;
                // The fall and dead poses hold their last frame.
                if (pose != POSE_FALL)
                    animFrame = 0;
            }
        }
    }

    private void setPoseInternal(int p) {
        if (pose != p) {
            pose = p;
            refreshAnimation();
        }
    }

    // Facing only; the walking state is left alone.
    private void setFacing(int d) {
        if (attributes[1] != (byte) d) {
            attributes[1] = (byte) d;
            refreshAnimation();
        }
    }

    // Facing; people on foot start walking that way (the player's stick sets it every frame).
    void setDirection(int d) {
        setFacing(d & 15);
        if (attributes[0] == 5 || attributes[0] == 9)
            moveState = 1;
    }

    // Quadrant 0..3 (east, north, west, south) of the facing.
    int getDirection() {
        return (attributes[1] + 2 & 15) >> 2;
    }

    void lookAt(int px, int py) {
        if (px != getCenterX() || py != getCenterY())
            setFacing(facingTo(px - getCenterX(), py - getCenterY()));
    }

    void faceTowards(Actor a) {
        lookAt(a.getCenterX(), a.getCenterY());
    }

    // Throttle of a driven car: forward up to the top speed, back brakes and then reverses.
    void accelerate(int sign) {
        int step = stats[7] >> 4;
        if (sign > 0)
            speed = Math.min(stats[6], speed + step);
        else if (speed > 0)
            speed = Math.max(0, speed - step * 2);
        else
            speed = Math.max(-stats[6] / 3, speed - step / 2);
    }

    // -1 turns counter-clockwise, +1 clockwise, 0 straight (and restarts the turn count).
    void steer(int sign) {
        steering = sign;
        if (sign == 0)
            attributes[17] = 0;
    }

    // One notch towards targetDirection, the shorter way round.
    void turn(boolean fast) {
        if (targetDirection < 0)
            return;
        int s = turnSign(attributes[1], targetDirection);
        setFacing(attributes[1] + (fast ? s * 2 : s) & 15);
        if (fast && turnSign(attributes[1], targetDirection) != s)
            setFacing(targetDirection);
        attributes[17]++;
    }

    void halt() {
        moveState = 0;
        velocityX = 0;
        velocityY = 0;
        if (stats[0] > 0 && actionTimer <= 0 && (stateFlags & 0x400) == 0)
            setPoseInternal(POSE_IDLE);
    }

    void halt(int mode) {
        halt();
        speed = 0;
        goalActive = false;
    }

    // Mode 0 is the neutral state: no action, no aim, standing.
    void setMode(int m) {
        actionTimer = 0;
        if (m == 0) {
            halt();
            steering = 0;
        }
    }

    void setMode(int m, Actor a) {
        setMode(m);
        target = a;
    }

    // -1 ends the aiming pose.
    void setPose(int p) {
        setPoseInternal(p < 0 ? POSE_IDLE : p);
    }

    void setFrame(int f) {
        animFrame = f;
        animTick = 0;
        animEnded = false;
    }

    void clearAim() {
        if (pose == POSE_ATTACK)
            setPoseInternal(POSE_IDLE);
        actionTimer = 0;
    }

    void maskFlags(int mask) {
        stateFlags &= mask;
    }

    int getMoveState() {
        return moveState;
    }

    // Whether a step along the facing is free; apply also takes the step.
    boolean checkMove(boolean apply) {
        if (stats[0] <= 0)
            return false;
        int dx = directionTable[attributes[1] << 1] * stats[7] >> 8;
        int dy = directionTable[(attributes[1] << 1) + 1] * stats[7] >> 8;
        x += dx;
        y += dy;
        boolean free = !isBlocked(false);
        if (!apply || !free) {
            x -= dx;
            y -= dy;
        }
        return free;
    }

    // True when an action the player could not steer (attack, knock-back) has ended.
    boolean checkRelease() {
        return actionTimer <= 0 && (stateFlags & 0x400) == 0 && z == 0 && stats[0] > 0;
    }

    // ---------------------------------------------------------------- AI, actions

    /**
     * Low byte: the action; bits 8 and up: its parameter. 1 interact with other, 2 leave the car or
     * stand down, 4 attack other, 6 take damage from other, 8 die, 9 use the chosen hot spot,
     * 10 blast (0 = only a scare), 14 script event.
     */
    void performAction(int action, Actor other) {
        int code = action & 0xff;
        int amount = action >> 8;
        boolean isPlayer = this == GameCanvas.player;
        switch (code) {
            case 1:
                if (other == null)
                    break;
                if (!isPlayer) {
                    setBehavior(2, other);
                    break;
                }
                if (other.isInactive()) {
                    // A wreck is not got into: dropped, it hands the player his control back.
                    GameCanvas.companion = null;
                    break;
                }
                faceTowards(other);
                if (other.isVehicle()) {
                    // Walk up to the car and get in.
                    if (collidesWith(other) || distanceTo(other) < 20 * 20) {
                        halt();
                        GameCanvas.enterVehicle(other, 0);
                    } else {
                        moveState = 1;
                    }
                } else {
                    halt();
                    GameCanvas.onActorEvent(this, 1);
                }
                break;
            case 2:
                halt();
                goalActive = false;
                if (isPlayer) {
                    if (attributes[0] == 4) {
                        speed = 0;
                        GameCanvas.leaveVehicle(this);
                    }
                    GameCanvas.onActorEvent(this, 2);
                } else if (amount == 0) {
                    setBehavior(0, null);
                }
                break;
            case 4:
                attack(other);
                if (isPlayer)
                    GameCanvas.onActorEvent(this, 4);
                break;
            case 6:
                hurt(amount, other, true);
                break;
            case 8:
                if (stats[0] > 0 || pose != POSE_FALL) {
                    stats[0] = 0;
                    die(other);
                }
                break;
            case 9:
                halt();
                break;
            case 10:
                if (amount > 0)
                    hurt(amount, other, false);
                else if (!isPlayer && attributes[0] == 9 && other != null)
                    setBehavior(9, other);
                break;
            case 14:
                if (other != null)
                    faceTowards(other);
                if (isPlayer)
                    GameCanvas.onActorEvent(this, 14);
                break;
            default:
                break;
        }
    }

    // Melee when unarmed (weapon slot 0), otherwise a shot towards the target or along the facing.
    private void attack(Actor other) {
        // One blow or shot at a time: the pose of the last one must end first.
        if (actionTimer > 0)
            return;
        int slot = attributes[3];
        if (this == GameCanvas.player && attributes[0] == 5 && slot != 0) {
            // weaponAmmo[slot]: spare clips in the high 16 bits, rounds left in the low ones. An
            // empty gun is put away; an empty clip waits for GameCanvas's reload (reloadPending).
            if (GameCanvas.weaponAmmo[slot] <= 0) {
                attributes[3] = 0;
                GameCanvas.redrawFlags |= 4;
                return;
            }
            if (GameCanvas.reloadPending || (GameCanvas.weaponAmmo[slot] & 0xffff) == 0)
                return;
            if ((--GameCanvas.weaponAmmo[slot] & 0xffff) == 0) {
                GameCanvas.reloadPending = true;
                timer = 0;
            }
            GameCanvas.redrawFlags |= 4;
        }
        if (other != null && other != this)
            faceTowards(other);
        setPoseInternal(POSE_ATTACK);
        actionTimer = 400;
        animFrame = 0;
        animTick = 0;
        if (attributes[0] == 4 || attributes[3] != 0) {
            int cx = getCenterX();
            int cy = getCenterY();
            int dx;
            int dy;
            if (other != null && other != this) {
                dx = other.getCenterX() - cx;
                dy = other.getCenterY() - cy;
                int dist = Math.max(1, GameCanvas.sqrt((dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8)));
                dx = dx / dist;
                dy = dy / dist;
            } else {
                dx = directionTable[attributes[1] << 1];
                dy = directionTable[(attributes[1] << 1) + 1];
            }
            // A mover covers 100 steps per update: 24 px along the unit vector.
            GameCanvas.addMover(cx, cy, dx * 24 / 100, dy * 24 / 100, this);
        } else if (other != null && GameCanvas.isWithinReach(this, other, 15, 3)) {
            other.performAction(6 | (hardMode ? 15 : 10) << 8, this);
        }
    }

    private void hurt(int amount, Actor source, boolean bleed) {
        // The invincibility cheat (flag 2) spares the player.
        if (stats[0] <= 0 || amount <= 0 || this == GameCanvas.player && GameCanvas.getMissionStatus(2))
            return;
        stats[0] -= amount;
        if (source == GameCanvas.player && this != source) {
            source.charge += amount;
            if (attributes[0] == 9 || attributes[0] == 11)
                GameCanvas.applyLevelCharge(attributes[6] == 2 || attributes[6] == 3 ? 2 : 1);
        }
        if (stats[0] <= 0) {
            stats[0] = 0;
            die(source);
            return;
        }
        if (this == GameCanvas.player || source == null || source == this)
            return;
        // The armed fight back, the rest run; followers of the player ignore its stray shots.
        if ((stateFlags & 0x800000) != 0 && source == GameCanvas.player)
            return;
        if (attributes[0] == 9)
            setBehavior(attributes[3] > 0 || attributes[6] == 2 || attributes[6] == 3 ? 7 : 9, source);
        else if (attributes[0] == 7)
            setBehavior(9, source);
    }

    private void die(Actor killer) {
        stats[0] = 0;
        moveState = 0;
        speed = 0;
        behavior = 0;
        target = null;
        goalActive = false;
        deadTime = 0;
        setPoseInternal(POSE_FALL);
        if ((kindBits() & 4) != 0) {
            GameCanvas.addEffect(x, y, 0);
            GameCanvas.pushNearbyActors(x, y, 20, 12288, this);
        } else if (attributes[0] == 9) {
            GameCanvas.addEffect(x, y - (stats[5] >> 1), 1);
        }
        if (killer == GameCanvas.player && attributes[8] >= 0) {
            // Drop: attributes[8] is the pickup's event (weapons 0..4, 6 cash).
            Actor drop = GameCanvas.obtainActor(0);
            drop.init((byte) 2, x >> 8, y >> 8, GameCanvas.sprites[18], attributes[8], (byte) 0, 0);
            if (attributes[8] == 6)
                drop.stats[9] = (short) GameCanvas.randomRange(10, 60);
        }
        if ((kindBits() & 2) == 0 && this != GameCanvas.player)
            expired = true;
        // A wrecked player car asks GameCanvas to get the driver out.
        if (this == GameCanvas.player && isVehicle())
            actionRequested = true;
        GameCanvas.onActorEvent(this, 8);
    }

    /**
     * The AI state: 0 idle (walk the path), 2 follow target, 3 attack target, 7 hunt target,
     * 9 flee from target (cars speed away).
     */
    void setBehavior(int behavior, Actor target) {
        this.behavior = behavior;
        this.target = behavior == 0 ? null : target;
        behaviorTimer = 3000;
        if (behavior == 0)
            goalActive = false;
    }

    // Moving or busy.
    boolean isActive() {
        return speed != 0 || actionTimer > 0;
    }

    boolean isInactive() {
        return stats[0] <= 0 || expired;
    }

    boolean isDone() {
        return statusTimer >= status * 100;
    }

    int getStatus() {
        return status;
    }

    // A timed status of s updates; isDone() tells when it has run out.
    void setStatus(int s) {
        status = s;
        statusTimer = 0;
    }

    int getItemCount() {
        return itemCount;
    }

    int chargeState() {
        return charge;
    }

    // ---------------------------------------------------------------- combat, geometry

    void damage(int amount) {
        hurt(amount, null, false);
    }

    // Crushed against the map (mode 0) or wrecked.
    void destroy(int mode) {
        if (stats[0] > 0)
            die(null);
        velocityX = 0;
        velocityY = 0;
    }

    private int kindBits() {
        if (typeTable != null && attributes[0] < typeTable.length)
            return typeTable[attributes[0]];
        switch (attributes[0]) {
            case 4:
            case 6:
            case 7:
                return 7;
            case 5:
            case 9:
            case 11:
                return 2;
            default:
                return 0;
        }
    }

    private boolean isVehicle() {
        return (kindBits() & 1) != 0;
    }

    // Solid tiles (type 1, 3 = outside) under the box: people test their feet, cars the corners.
    boolean isBlocked(boolean actorsToo) {
        int l = x - stats[2];
        int t = y - stats[3];
        int r = l + stats[4] - 256;
        int b = t + stats[5] - 256;
        boolean blocked;
        if (isVehicle())
            blocked = solid(l, t) || solid(r, t) || solid(l, b) || solid(r, b);
        else
            blocked = solid(l, b) || solid(r, b);
        if (!blocked && actorsToo)
            blocked = collider(3) != null;
        return blocked;
    }

    private static boolean solid(int px, int py) {
        int type = GameCanvas.tileTypeAt(px, py);
        return type == 1 || type == 3;
    }

    // Box test against l, t, r, b in 8.8; the corners may come in any order, touching counts.
    boolean intersects(int l, int t, int r, int b) {
        int left = x - stats[2];
        int top = y - stats[3];
        return Math.min(l, r) <= left + stats[4] && Math.max(l, r) >= left && Math.min(t, b) <= top + stats[5]
                && Math.max(t, b) >= top;
    }

    boolean collidesWith(Actor a) {
        return a != null && intersects(a.x - a.stats[2], a.y - a.stats[3], a.x - a.stats[2] + a.stats[4],
                a.y - a.stats[3] + a.stats[5]);
    }

    // Box size and anchor from boundsTable (vehicles turn theirs with the facing).
    private void updateBox() {
        int w = 12;
        int h = 20;
        int ax = 6;
        int ay = 20;
        int k = attributes[0] * 4;
        if (boundsTable != null && k + 3 < boundsTable.length) {
            w = boundsTable[k];
            h = boundsTable[k + 1];
            ax = boundsTable[k + 2];
            ay = boundsTable[k + 3];
        } else if (isVehicle()) {
            w = 40;
            h = 20;
        } else if (attributes[0] == 2) {
            w = 14;
            h = 14;
            ax = 7;
            ay = 14;
        }
        if (isVehicle()) {
            int cx = Math.abs(directionTable[attributes[1] << 1]);
            int cy = Math.abs(directionTable[(attributes[1] << 1) + 1]);
            int rw = w * cx + h * cy;
            int rh = w * cy + h * cx;
            stats[4] = (short) rw;
            stats[5] = (short) rh;
            stats[2] = (short) (rw >> 1);
            stats[3] = (short) (rh >> 1);
        } else {
            stats[4] = (short) (w << 8);
            stats[5] = (short) (h << 8);
            stats[2] = (short) (ax << 8);
            stats[3] = (short) (ay << 8);
        }
    }

    // Three square boxes along a car's body (front, middle, back); other actors give their box.
    void computeHitBoxes() {
        if (isVehicle()) {
            int k = attributes[0] * 4;
            int length = 40;
            int width = 20;
            if (boundsTable != null && k + 3 < boundsTable.length) {
                length = boundsTable[k];
                width = boundsTable[k + 1];
            }
            int cx = getCenterX();
            int cy = getCenterY();
            int reach = (length - width) / 2;
            for (int i = 0; i < 3; i++) {
                hitBoxX[i] = cx + directionTable[attributes[1] << 1] * reach * (1 - i) - (width << 7);
                hitBoxY[i] = cy + directionTable[(attributes[1] << 1) + 1] * reach * (1 - i) - (width << 7);
            }
            hitBoxWidth = width << 8;
            hitBoxHeight = width << 8;
        } else {
            for (int i = 0; i < 3; i++) {
                hitBoxX[i] = x - stats[2];
                hitBoxY[i] = y - stats[3];
            }
            hitBoxWidth = stats[4];
            hitBoxHeight = stats[5];
        }
    }

    /**
     * Picks up the items of the list that touch this actor's hit boxes (computeHitBoxes first).
     * Priced items (mission shop, flag 0x800) need the cash; the item type is its event.
     */
    void interact(Actor listHead, boolean pickUp, boolean unused) {
        if (!pickUp || stats[0] <= 0)
            return;
        for (Actor a = listHead; a != null; a = a.next) {
            if (a.attributes[0] != 2 || a.layer != 0 || a.expired || a == this)
                continue;
            boolean touch = false;
            for (int i = 0; i < 3 && !touch; i++)
                touch = a.intersects(hitBoxX[i], hitBoxY[i], hitBoxX[i] + hitBoxWidth, hitBoxY[i] + hitBoxHeight);
            if (!touch)
                continue;
            int amount = a.stats[9] > 0 ? a.stats[9] : 1;
            if ((a.stateFlags & 0x800) != 0) {
                if (a.stats[9] > 0) {
                    if (GameCanvas.cash < a.stats[9])
                        continue;
                    GameCanvas.cash -= a.stats[9];
                    amount = 1;
                }
                itemCount++;
            }
            GameCanvas.triggerEvent(a.attributes[12], amount);
            a.expired = true;
        }
    }

    // Squared distance in whole pixels.
    int distance(int px, int py) {
        int dx = x - px >> 8;
        int dy = y - py >> 8;
        return dx * dx + dy * dy;
    }

    int distanceTo(Actor a) {
        return distance(a.x, a.y);
    }

    int getCenterX() {
        return x - stats[2] + (stats[4] >> 1);
    }

    int getCenterY() {
        return y - stats[3] + (stats[5] >> 1);
    }

    int getX() {
        return x;
    }

    int getY() {
        return y;
    }

    // ---------------------------------------------------------------- rendering

    // Removes the actors that ended during the updates (outside every list walk), then draws
    // the ground shadow of anything in the air.
    static void drawAll() {
        for (int l = 0; l < 4; l++) {
            Actor a = GameCanvas.actorLists[l];
            while (a != null) {
                Actor following = a.next;
                if (a.expired && a != GameCanvas.player)
                    GameCanvas.releaseActor(l, a);
                a = following;
            }
        }
        if (markerImage == null)
            return;
        Graphics g = GameCanvas.screenGraphics;
        for (int l = 0; l < 4; l++) {
            for (Actor a = GameCanvas.actorLists[l]; a != null; a = a.next) {
                if (a.z > 0 && GameCanvas.isVisible(a)) {
                    int sx = (a.x - GameCanvas.cameraOffsetX >> 8) - 8;
                    int sy = (a.y - GameCanvas.cameraOffsetY >> 8) - 2;
                    // The picture is turned: logical (x, y) lands at (240 - y - h, x); ROT90 = 5.
                    g.drawRegion(markerImage, 0, 0, 16, 5, 5, 240 - sy - 5, sx, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    void render() {
        if (sprite == null || expired || !GameCanvas.isVisible(this))
            return;
        int sx;
        int sy;
        // In the scope the world is drawn into the cache at the scope's offset, one tile higher
        // (drawCacheTile).
        if (GameCanvas.inScope) {
            sx = (x >> 8) + GameCanvas.worldShiftX;
            sy = (y - z >> 8) + GameCanvas.worldShiftY - 16;
        } else {
            sx = x - GameCanvas.cameraOffsetX >> 8;
            sy = y - z - GameCanvas.cameraOffsetY >> 8;
        }
        sprite.drawAnimFrame(GameCanvas.screenGraphics, anim, animFrame, sx, sy, flip, 0, 0);
    }

    // A scripted player (flag 0x100) is drawn again above the occluders.
    void drawOverlay() {
        render();
    }

    // Lock-on ring of the aimed special weapon, shrinking towards the target and pulsing.
    void drawChargeRing(int radius, int t) {
        Graphics g = GameCanvas.screenGraphics;
        int cx = getCenterX() - GameCanvas.cameraOffsetX >> 8;
        int cy = getCenterY() - GameCanvas.cameraOffsetY >> 8;
        int r = radius + Math.max(0, 8 - t) * 2 + (t & 2);
        g.setColor((t & 4) != 0 ? 0xFF0000 : 0xFFFF00);
        GameCanvas.drawArcMirrored(g, cx - r, cy - r, r << 1, r << 1, 0, 360);
        GameCanvas.fillRectMirrored(g, cx - r - 3, cy, 6, 1);
        GameCanvas.fillRectMirrored(g, cx + r - 3, cy, 6, 1);
        GameCanvas.fillRectMirrored(g, cx, cy - r - 3, 1, 6);
        GameCanvas.fillRectMirrored(g, cx, cy + r - 3, 1, 6);
    }

    // Corner brackets round the target; they close in over the first frames. -1 flashes.
    void drawChargeBrackets(int color, int size, int t) {
        Graphics g = GameCanvas.screenGraphics;
        if (color == -1)
            color = (t & 2) != 0 ? 0xFF0000 : 0xFFFFFF;
        int gap = Math.max(0, 8 - t) * 2;
        int l = (x - stats[2] - GameCanvas.cameraOffsetX >> 8) - gap - 2;
        int top = (y - stats[3] - z - GameCanvas.cameraOffsetY >> 8) - gap - 2;
        int r = l + (stats[4] >> 8) + (gap << 1) + 4;
        int b = top + (stats[5] >> 8) + (gap << 1) + 4;
        g.setColor(color);
        GameCanvas.fillRectMirrored(g, l, top, size, 1);
        GameCanvas.fillRectMirrored(g, l, top, 1, size);
        GameCanvas.fillRectMirrored(g, r - size, top, size, 1);
        GameCanvas.fillRectMirrored(g, r - 1, top, 1, size);
        GameCanvas.fillRectMirrored(g, l, b - 1, size, 1);
        GameCanvas.fillRectMirrored(g, l, b - size, 1, size);
        GameCanvas.fillRectMirrored(g, r - size, b - 1, size, 1);
        GameCanvas.fillRectMirrored(g, r - 1, b - size, 1, size);
    }

    // ---------------------------------------------------------------- scripting

    // Starts the script attributes[2] (scriptTable) from its start; racers follow raceRoutes.
    void loadScript() {
        attributes[16] = 0;
        scriptWait = 0;
        goalActive = false;
        scriptRunning = true;
        // A racer's route needs no running; it lets the level script go on at once.
        if (GameCanvas.raceActive && attributes[0] == 7) {
            scriptRunning = false;
            sync();
        }
    }

    /**
     * Script ops (shorts): 0 end, 1 w move to waypointTable[script] point w, 2 t wait t updates,
     * 3 d face d, 4 sync (lets the level script go on), 5 b behaviour b towards the player,
     * 6 a action a towards the player, 7 leave the level.
     */
    private void runScript() {
        if (scriptTable == null || attributes[2] < 0 || attributes[2] >= scriptTable.length
                || waypointTable == null || attributes[2] >= waypointTable.length) {
            endScript();
            return;
        }
        short[] script = scriptTable[attributes[2]];
        if (goalActive)
            return;
        if (scriptWait > 0) {
            scriptWait -= 100;
            return;
        }
        // Runs ops until one has to wait.
        for (int guard = 0; guard < 16; guard++) {
            int pc = attributes[16] & 0xff;
            if (pc >= script.length) {
                endScript();
                return;
            }
            int op = script[pc];
            int arg = pc + 1 < script.length ? script[pc + 1] : 0;
            attributes[16] = (byte) (pc + (op == 0 || op == 4 || op == 7 ? 1 : 2));
            switch (op) {
                case 0:
                    endScript();
                    return;
                case 1: {
                    short[] points = waypointTable[attributes[2]];
                    goalX = points[arg * 2] << 8;
                    goalY = points[arg * 2 + 1] << 8;
                    goalActive = true;
                    return;
                }
                case 2:
                    scriptWait = arg * 100;
                    return;
                case 3:
                    setFacing(arg & 15);
                    break;
                case 4:
                    sync();
                    break;
                case 5:
                    setBehavior(arg, GameCanvas.player);
                    break;
                case 6:
                    performAction(arg, GameCanvas.player);
                    break;
                case 7:
                    expired = true;
                    endScript();
                    return;
                default:
                    break;
            }
        }
    }

    private void endScript() {
        scriptRunning = false;
        goalActive = false;
        sync();
    }

    // The level script waits (canDraw false) while actors it marked not awake have not synced.
    private void sync() {
        if (awake)
            return;
        awake = true;
        if (--spawnCount <= 0) {
            spawnCount = 0;
            GameCanvas.canDraw = true;
            // The record that waited for the actors is done.
            GameCanvas.runScript();
        }
    }
}
